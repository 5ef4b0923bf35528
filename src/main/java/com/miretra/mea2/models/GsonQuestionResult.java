/*
 * A Gson-serialisable result for one quiz question: its id, the chosen answer ids and a running
 * score. It is built with a starting score, then answer ids are appended and the score raised
 * through incrementScore.
 */
package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GsonQuestionResult {
    @SerializedName("questionId")
    private long questionId;
    @SerializedName("answerIds")
    private List<Long> answerIds = new ArrayList<Long>();
    @SerializedName("score")
    private int score;

    public GsonQuestionResult(long questionId, int score) {
        this.questionId = questionId;
        this.score = score;
    }

    public void addAnswerId(long id) {
        this.answerIds.add(id);
    }

    public void incrementScore(int by) {
        this.score += by;
    }

    public long getQuestionId() {
        return this.questionId;
    }
    public int getScore() {
        return this.score;
    }
    public List<Long> getAnswerIds() {
        // Returns the internal list, so a caller's changes alter this result and any payload built
        // from it.
        return this.answerIds;
    }

}
