/*
 * Wraps a question's JSON object. It reads id, text and a randomized flag that defaults to false,
 * and builds JsonAnswer objects from the answers array, each tagged with this question's id.
 */
package com.miretra.mea2.models.triviagame;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.JsonObjectArrayIterator;
import com.miretra.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonQuestion extends AbstractJsonObject implements Question {

    private static final String TEXT = "text";
    private static final String RANDOMIZED = "randomized";
    private static final String ANSWERS = "answers";

    public JsonQuestion(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public long getId() {
        return getLong("id");
    }

    @Override
    public boolean isSingleChoice() {
        // Questions are always single choice
        return true;
    }

    @Override
    public boolean isRandomized() {
        return getBoolean(RANDOMIZED, false);
    }

    @Override
    public String getText() {
        return getString(TEXT);
    }

    @Override
    public List<Answer> getAnswers() {
        // A new list on each call; it stays empty when the answers property is absent or
        // JSONUtils.hasValidProperty rejects it.
        List<Answer> answers = new ArrayList<Answer>();
        if (JSONUtils.hasValidProperty(json, ANSWERS)) {
            try {
                for (JSONObject answerJson : new JsonObjectArrayIterator(json.getJSONArray(ANSWERS))) {
                    // getId() is read again for each answer to set that answer's parent question
                    // id.
                    answers.add(new JsonAnswer(answerJson, appData, getId()));
                }
            } catch (JSONException joe) {
                // The exception is reported, and the answers parsed before it are still returned.
                Crashlytics.logException(joe);
            }
        }

        return answers;
    }
}
