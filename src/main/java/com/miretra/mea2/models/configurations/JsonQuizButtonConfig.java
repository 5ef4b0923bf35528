/*
 * Reads quiz button settings from a JSONObject, with false as the fallback for every boolean flag,
 * and supports Parcelable so an instance can travel in a Parcel. Only the JSON text is written to
 * the parcel. The parcel constructor passes the parcel on to AbstractJsonObject, and CREATOR turns
 * a JSONException there into a null result. The AppData given to the JSON constructor is not
 * written, so it is not carried across a parcel.
 */
package com.miretra.mea2.models.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonQuizButtonConfig extends AbstractJsonObject implements QuizButtonConfig {
	private static final String ONE_TIME_QUIZ = "oneTimeQuiz";
	private static final String ASK_FOR_NAME = "askForName";
	private static final String DISPLAY_CORRECT_ANSWERS = "displayCorrectAnswers";
	private static final String DISPLAY_ANSWER_INFO = "displayAnswerInfo";
	private static final String SUPPORT_MULTIPLE_ANSWERS = "supportMultipleAnswers";
	private static final String DEFAULT_VALUE_OF_CORRECT = "defaultValueOfCorrect";
	private static final String DEFAULT_VALUE_OF_INCORRECT = "defaultValueOfIncorrect";
	private static final String RANDOM_QUESTION_ORDER = "randomQuestionOrder";
	private static final String RANDOM_ANSWER_ORDER = "randomAnswerOrder";
	private static final String INFO_PAGE = "infoPage";
	private static final String QUESTION_TIMER = "questionTimer";
	private static final String SHOW_NEXT_QUESTION_BUTTON = "showNextQuestionButton";
	private static final String NEXT_QUESTION_BUTTON_LABEL = "nextQuestionButtonLabel";
	private static final String NAME_PROMPT = "namePrompt";
	private static final String START_QUIZ_BUTTON_LABEL = "startQuizButtonLabel";

	public JsonQuizButtonConfig(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public boolean isOneTimeQuiz() {
		return getBoolean(ONE_TIME_QUIZ, false);
	}

	@Override
	public boolean askForName() {
		return getBoolean(ASK_FOR_NAME, false);
	}

	@Override
	public boolean displayCorrectAnswers() {
		return getBoolean(DISPLAY_CORRECT_ANSWERS, false);
	}

	@Override
	public boolean displayAnswerInfo() {
		return getBoolean(DISPLAY_ANSWER_INFO, false);
	}

	@Override
	public boolean supportMultipleAnswers() {
		return getBoolean(SUPPORT_MULTIPLE_ANSWERS, false);
	}

	@Override
	public Integer getDefaultValueOfCorrect() {
		return getInteger(DEFAULT_VALUE_OF_CORRECT);
	}

	@Override
	public Integer getDefaultValueOfIncorrect() {
		return getInteger(DEFAULT_VALUE_OF_INCORRECT);
	}

	@Override
	public String getInfoPage() {
		return getString(INFO_PAGE);
	}

	@Override
	public Integer getQuestionTimer() {
		// The timer is read as text and parsed here. "30" gives 30, while "30s" throws
		// NumberFormatException, which is logged to Crashlytics and leaves the result null. A null
		// string skips parsing and also gives null.
		Integer timer = null;
		String strVal = getString(QUESTION_TIMER);

		if (strVal != null) {
			try {
				timer = Integer.valueOf(strVal);
			} catch (NumberFormatException nfe) {
				Crashlytics.logException(nfe);
			}
		}

		return timer;
	}

	@Override
	public boolean showNextQuestionButton() {
		return getBoolean(SHOW_NEXT_QUESTION_BUTTON, false);
	}

	@Override
	public String getNextQuestionButtonLabel() {
		return getString(NEXT_QUESTION_BUTTON_LABEL);
	}

	@Override
	public String getNamePrompt() {
		return getString(NAME_PROMPT);
	}

	@Override
	public String getStartQuizButtonLabel() {
		return getString(START_QUIZ_BUTTON_LABEL);
	}

	protected JsonQuizButtonConfig(Parcel parcel) throws JSONException {
		super(parcel);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so the content flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// When json is null, nothing at all is written to the parcel.
		if (json != null) {
			dest.writeString(json.toString());
		}
	}

	public static final Parcelable.Creator<JsonQuizButtonConfig> CREATOR = new Parcelable.Creator<JsonQuizButtonConfig>() {
		@Override
		public JsonQuizButtonConfig createFromParcel(Parcel in) {
			// A JSONException from the parcel constructor is swallowed, so this returns null
			// instead of throwing. Code that receives the restored object has to allow for null.
			JsonQuizButtonConfig result = null;

			try {
				result = new JsonQuizButtonConfig(in);
			} catch (JSONException e) {}

			return result;
		}

		@Override
		public JsonQuizButtonConfig[] newArray(int size) {
			// Parcelable.Creator requires this method for typed arrays, and every slot starts
			// null.
			return new JsonQuizButtonConfig[size];
		}
	};
}
