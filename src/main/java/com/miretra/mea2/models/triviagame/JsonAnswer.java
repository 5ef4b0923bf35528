/*
 * Reads one trivia answer from its JSON object: id, text, an integer value and a correct flag that
 * defaults to false. The parent question id is not read from the JSON; it comes from the
 * constructor.
 */
package com.miretra.mea2.models.triviagame;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

public class JsonAnswer extends AbstractJsonObject implements Answer {

    private static final String CORRECT = "correct";
    private static final String VALUE = "value";
    private static final String TEXT = "text";

    private long parentQuestionId;

    public JsonAnswer(JSONObject json, AppData appData) {
        super(json, appData);
    }

    /**
     * JsonQuestion uses this constructor; the two-argument one leaves the parent id at 0.
     */
    public JsonAnswer(JSONObject json, AppData appData, long parentQuestionId) {
        this(json, appData);
        this.parentQuestionId = parentQuestionId;
    }

    @Override
    public long getId() {
        return getLong("id");
    }

    @Override
    public boolean isCorrect() {
        return getBoolean(CORRECT, false);
    }

    @Override
    public Integer getValue() {
        return getInteger(VALUE);
    }

    @Override
    public String getText() {
        return getString(TEXT);
    }

    @Override
    public long getParentQuestionId() {
        return parentQuestionId;
    }
}
