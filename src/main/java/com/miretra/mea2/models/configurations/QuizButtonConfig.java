/*
 * Defines the contract for quiz button settings. It extends Parcelable so a quiz config can be
 * written to a Parcel, and setAppData lets a caller attach an AppData to an instance.
 */
package com.miretra.mea2.models.configurations;

import android.os.Parcelable;

import com.miretra.mea2.models.AppData;

public interface QuizButtonConfig extends Parcelable {
	public boolean isOneTimeQuiz();

	public boolean askForName();

	public boolean displayCorrectAnswers();

	public boolean displayAnswerInfo();

	public boolean supportMultipleAnswers();

	public Integer getDefaultValueOfCorrect();

	public Integer getDefaultValueOfIncorrect();

	public String getInfoPage();

	/**
	 * This method lacks the public modifier, but interface methods are public anyway.
	 */
	Integer getQuestionTimer();

	public boolean showNextQuestionButton();

	public String getNextQuestionButtonLabel();

	public String getNamePrompt();

	public String getStartQuizButtonLabel();

	public void setAppData(AppData appData);
}
