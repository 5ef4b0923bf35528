/*
 * Read-only view of a leaderboard entry: a display name and an integer score.
 */
package com.miretra.mea2.models;

public interface LeaderboardItem {

    String getName();

    int getScore();
}
