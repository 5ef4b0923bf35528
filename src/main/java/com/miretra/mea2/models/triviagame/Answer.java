/*
 * Read-only view of a trivia answer, linked to its question id.
 */
package com.miretra.mea2.models.triviagame;

public interface Answer {

    long getId();

    boolean isCorrect();

    String getText();

    long getParentQuestionId();

    Integer getValue();

}
