/*
 * Read-only view of a trivia question and its list of answers.
 */
package com.miretra.mea2.models.triviagame;

import java.util.List;

public interface Question {

    long getId();

    boolean isSingleChoice();

    boolean isRandomized();

    String getText();

    List<Answer> getAnswers();

}
