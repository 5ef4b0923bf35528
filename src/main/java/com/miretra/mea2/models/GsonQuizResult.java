/*
 * Collects a player's quiz answers as GsonQuestionResult entries, together with a delegate id and
 * player name, and flattens them into a JSON payload for the CMS. Methods that touch the answer
 * list are synchronized on the instance, so adds and reads of the list do not interleave; the
 * setters and getPlayerName are not synchronized. To pass it in an Android Parcel, the whole
 * object is written as one Gson JSON string, and CREATOR rebuilds it from that string.
 */
package com.miretra.mea2.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GsonQuizResult implements Parcelable {
    @SerializedName("delegateId")
    private long delegateId;
    @SerializedName("playerName")
    private String playerName;
    @SerializedName("answers")
    private List<GsonQuestionResult> answers = new ArrayList<GsonQuestionResult>();

    public synchronized void addQuestionResult(GsonQuestionResult result) {
        answers.add(result);
    }

    public void setDelegateId(long delegateId) {
        this.delegateId = delegateId;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    /**
     * Returns the first entry with the given question id, skipping null entries; returns null when
     * no entry matches.
     */
    public synchronized GsonQuestionResult findResultByQuestionId(long questionId) {
        GsonQuestionResult result = null;
        for (GsonQuestionResult r : answers) {
            if (null != r && r.getQuestionId() == questionId) {
                result = r;
                break;
            }
        }
        return result;
    }

    /**
     * Sums the scores of the non-null entries; an empty list gives 0.
     */
    public synchronized int getTotalScore() {
        int res = 0;
        for (GsonQuestionResult r : answers) {
            if (null != r)
                res += r.getScore();
        }
        return res;
    }

    /**
     * Example: delegateId 9, name "Ann" and one result with id 7, score 2 and answer ids [3, 5]
     * give {"delegateId":9,"name":"Ann","q1.id":7,"q1.score":2,"q1.answerIds":"3,5"}.
     */
    public synchronized JSONObject toCmsPayload() {
        JSONObject res = new JSONObject();
        try {
            res.put("delegateId", this.delegateId);

            if (null != this.playerName && !this.playerName.isEmpty()) {
                res.put("name", playerName);
            }

            for (int i = 0; i < answers.size(); i++) {
                GsonQuestionResult result = answers.get(i);
                if (null != result) {
                    // Keys use the list position plus one, so a null entry still uses up its
                    // number: a list of [null, r] writes only q2 keys.
                    String questionIdKey = String.format("q%d.id", i + 1);
                    res.put(questionIdKey, result.getQuestionId());

                    String scoreKey = String.format("q%d.score", i + 1);
                    res.put(scoreKey, result.getScore());

                    List<Long> answerIds = result.getAnswerIds();
                    if (null == answerIds) {
                        continue;
                    }
                    String answerIdsStrValue = "";
                    // A null id adds nothing but keeps its comma, so [3, null, 5] joins to "3,,5".
                    for (int j = 0; j < answerIds.size(); j++) {
                        Long ansId = answerIds.get(j);
                        if (null != ansId) {
                            answerIdsStrValue += ansId;
                        }

                        if (j < answerIds.size() - 1) {
                            answerIdsStrValue += ",";
                        }
                    }

                    // When the list of answer ids is empty, no q<n>.answerIds key is written.
                    if (!answerIdsStrValue.isEmpty()) {
                        String answerIdsKey = String.format("q%d.answerIds", i + 1);
                        res.put(answerIdsKey, answerIdsStrValue);
                    }
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            // Any failure in put discards the partly built object, so callers get null.
            res = null;
        }

        return res;
    }

    public int describeContents(){
        return 0;
    }

    public void writeToParcel(Parcel out, int flags){
        // Must stay paired with createFromParcel, which reads this single string back with Gson.
        String json = new Gson().toJson(this);
        out.writeString(json);
    }

    public static final Parcelable.Creator<GsonQuizResult> CREATOR = new Parcelable.Creator<GsonQuizResult>() {
        public GsonQuizResult createFromParcel(Parcel in) {
            String json = in.readString();
            Gson gson = new Gson();
            GsonQuizResult res = gson.fromJson(json, GsonQuizResult.class);
            return res;
        }

        @Override
        public GsonQuizResult[] newArray(int size) {
            return new GsonQuizResult[size];
        }
    };

}
