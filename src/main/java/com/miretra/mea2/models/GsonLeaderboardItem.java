package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

/**
 * One leaderboard row, read by Gson from the festival's "leaderboard" or made for the player's
 * own result.
 */
public class GsonLeaderboardItem implements LeaderboardItem {

	@SerializedName("name")
	private String name;

	@SerializedName("score")
	private int score;

	public GsonLeaderboardItem() {
	}

	public GsonLeaderboardItem(String name, int score) {
		this.name = name;
		this.score = score;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getScore() {
		return score;
	}
}
