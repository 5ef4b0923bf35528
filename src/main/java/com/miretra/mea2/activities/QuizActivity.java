/*
 * Runs a trivia quiz once AppState has loaded the app data: it reads the button configuration,
 * walks the question list with an iterator, draws each question's answers as radio or check
 * buttons, and scores the checked ones on each submit. A submit comes from the Next button, from a
 * checked change when that button is hidden, or from the per-question countdown running out; all
 * three go through onButtonSubmitClicked, which cancels the timer, adds to the score and the
 * per-question results, then moves on. After the last question a summary dialog that can only be
 * closed with OK uploads the result and opens the leaderboard, and returning from it closes this
 * screen. Only the title, config, player name and delegate id survive recreation, so a recreated
 * screen starts the quiz again from its first question.
 */
package com.miretra.mea2.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.GsonQuestionResult;
import com.miretra.mea2.models.GsonQuizResult;
import com.miretra.mea2.models.configurations.QuizButtonConfig;
import com.miretra.mea2.models.triviagame.Answer;
import com.miretra.mea2.models.triviagame.Question;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class QuizActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener {

    /**
     * Holds the last dialog shown, so onDestroy can dismiss it.
     */
    private Dialog dialog;

    public static final String EXTRA_BUTTON_CONFIG = "quizButtonConfig";
    public static final String EXTRA_PLAYER_NAME = "playerName";
    
    private static final String STATE_TITLE = "title";
    private static final String STATE_BUTTON_CONFIG = "buttonConfig";
    private static final String STATE_PLAYER_NAME = "playerName";
    private static final String STATE_DELEGATE_ID = "delegateId";
    private static final int REQUEST_SHOW_LEADERBOARD = 100;
    private static final String TAG = "QuizActivity";

    /**
     * Stays false when there is no config, so the multi-choice layout is used by default.
     */
    private boolean isSingleChoice;
    /**
     * When false the button is hidden and any checked change submits the question at once.
     */
    private boolean nextQuestionRequiresButton;
    private QuizButtonConfig config;
    private TextView questionTextView;
    private ViewGroup singleChoiceAnswersContainer;
    private ViewGroup multiChoiceAnswersContainer;
    private ScrollView singleChoiceAnswersContainerScrollView;
    private ScrollView multiChoiceAnswersContainerScrollView;
    private Button submitButton;
    private TextView timerTextView;
    private TextView questionNumberTextView;
    private ProgressBar timerProgressBar;
    /**
     * Holds only the current question's answers and their buttons; it is cleared in showQuestion
     * and read by calculateScore.
     */
    private Map<Answer, CompoundButton> answerViewMap = new Hashtable<Answer, CompoundButton>();
    private List<Question> questions;
    private Iterator<Question> questionsIterator;
    private Question currentQuestion;
    private String screenTitle;
    private CountDownTimer timer;
    private boolean quizFinished;
    /**
     * One-based number of the question on screen, shown with the total.
     */
    private int currentQuestionNumber;
    private int score;
    private AppState appState;
    private String playerName;
    private GsonQuizResult quizResult;
    /**
     * Points for an answer with no value of its own, chosen by whether it is correct; null means
     * such an answer adds nothing.
     */
    private Integer defaultValueOfCorrect;
    private Integer defaultValueOfIncorrect;
    /**
     * Seconds allowed per question; null or zero or less means no timer.
     */
    private Integer timeout;
    private boolean isOneTimeQuiz;
    private ViewGroup timerContainer;
    private long delegateId;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_quiz);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Saved state wins over the intent, because the intent still holds the launch values after
        // recreation.
        if(savedInstance != null) {
            // Reloading the activity
            screenTitle = savedInstance.getString(STATE_TITLE);
            config = savedInstance.getParcelable(STATE_BUTTON_CONFIG);
            playerName = savedInstance.getString(STATE_PLAYER_NAME);
            delegateId = savedInstance.getLong(STATE_DELEGATE_ID);
        } else {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                // The title and delegate id are read with the STATE_ keys, so callers must use
                // "title" and "delegateId" as extra names.
                screenTitle = extras.getString(STATE_TITLE);
                config = extras.getParcelable(EXTRA_BUTTON_CONFIG);
                playerName = extras.getString(EXTRA_PLAYER_NAME);
                delegateId = extras.getLong(STATE_DELEGATE_ID);
            } else {
                // With no extras the config is null, so every setting stays at its default
                // (multi-choice, no button, no timer) and the player name stays null.
                screenTitle = "";
                config = null;
                delegateId = 0;
            }
        }

        setTitle(screenTitle);
        getSubmitButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onButtonSubmitClicked(v);
            }

        });

        appState = new AppState(this);
        // The quiz starts only in the onAppDataLoad callback; until then no question is shown.
        appState.loadData(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the leaderboard returns, coming back from it closes the quiz.
        if (requestCode == REQUEST_SHOW_LEADERBOARD) {
            this.finish();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Quiz progress and score are not saved; after recreation onAppDataLoad starts over from
        // the first question.
        savedInstanceState.putString(STATE_TITLE, screenTitle);
        savedInstanceState.putString(STATE_PLAYER_NAME, playerName);
        savedInstanceState.putLong(STATE_DELEGATE_ID, delegateId);
        savedInstanceState.putParcelable(STATE_BUTTON_CONFIG, config);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void onButtonSubmitClicked(View v) {
        // Cancelling first keeps the countdown from firing a second submit for the same question.
        if(timer != null) {
            timer.cancel();
        }
        onSubmitConfirmed();
    }

    private void onSubmitConfirmed() {
        // showQuestion enables the button again for the next question.
        getSubmitButton().setEnabled(false); // Prevent user from clicking twice
        calculateScore();
        showNextQuestion();
    }

    /**
     * Only checked buttons count, and each adds its own value or else the default for its
     * correctness. E.g. a checked correct answer with no value and a default of 10 adds 10 to
     * score, creates the question's result at 0 if it does not exist yet, raises it by 10 and
     * records the answer id. With both values null, score is unchanged but the result and answer
     * id are still recorded; a question with nothing checked gets no result entry.
     */
    private void calculateScore() {
        for(Answer answer : answerViewMap.keySet()) {
            CompoundButton button = answerViewMap.get(answer);
            if(button.isChecked()) {
                Integer value = answer.getValue();
                if(value == null) {
                    value= answer.isCorrect() ? defaultValueOfCorrect : defaultValueOfIncorrect;
                }
                if(value != null) {
                    score += value;
                }
                
                GsonQuestionResult questionResult = quizResult.findResultByQuestionId(
                        answer.getParentQuestionId());
                if (questionResult == null) {
                    questionResult = new GsonQuestionResult(
                            answer.getParentQuestionId(),
                            0);
                    quizResult.addQuestionResult(questionResult);
                }
                questionResult.incrementScore(value == null ? 0 : value);
                questionResult.addAnswerId(answer.getId());
            }
        }
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        // Get the details for this quiz
        String submitButtonText = "";
        if(config != null) {
            // The config gets the app data before any of its settings are read.
            config.setAppData(appData);
            isSingleChoice = !config.supportMultipleAnswers();
            nextQuestionRequiresButton = config.showNextQuestionButton();
            defaultValueOfCorrect = config.getDefaultValueOfCorrect();
            defaultValueOfIncorrect = config.getDefaultValueOfIncorrect();
            isOneTimeQuiz = config.isOneTimeQuiz();
            timeout = config.getQuestionTimer();
            submitButtonText = config.getNextQuestionButtonLabel();
        }
        // Get the questions
        questions = appData.getQuestions();
        if(questions != null && !questions.isEmpty()) {
            // Prepare submit button
            getSubmitButton().setText(submitButtonText);
            // The button is hidden when the act of choosing an answer submits it.
            getSubmitButton().setVisibility(nextQuestionRequiresButton?View.VISIBLE:View.GONE);
            startQuiz();
        } else {
            // Nothing to load
            quizFinished = true;
        }
    }

    private void startQuiz() {
        quizFinished = false;
        currentQuestionNumber = 0;
        // A fresh result carries the player name and delegate id to the upload and the
        // leaderboard.
        quizResult = new GsonQuizResult();
        quizResult.setPlayerName(playerName);
        quizResult.setDelegateId(delegateId);
        
        // Show the first question
        questionsIterator = questions.iterator();
        showNextQuestion();
    }

    private void showNextQuestion() {
        if(questionsIterator.hasNext()) {
            currentQuestion = questionsIterator.next();
            showQuestion(currentQuestion);
            // Pre-increment makes the first question show as 1; with 5 questions the text is
            // formatted from 1 and 5.
            String text = String.format(getString(R.string.quiz_question_number_text), ++currentQuestionNumber, questions.size());
            getQuestionNumberTextView().setText(text);
        } else {
            onQuizFinished();
        }
    }

    private void onQuizFinished() {
        quizFinished = true;
        // Show a summary
        showQuizSummary();
        // A one-time quiz is marked taken as soon as it ends, before the summary is closed and the
        // result uploaded.
        if(isOneTimeQuiz) {
            appState.setQuizTaken(appState.getAppId());
        }
    }

    private void showQuizSummary() {
        String messageFormat = getString(R.string.quiz_summary_text);
        String message = String.format(messageFormat, score);
        // Only OK closes the summary, so the result is always uploaded
        dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.quiz_summary_title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onQuizSummaryDismissed();
            }

        }).show();
    }

    private void onQuizSummaryDismissed() {
        // Upload comes before opening the leaderboard, which also receives the same result object.
        appState.uploadQuizResult(appState.getAppId(), quizResult);
        showLeaderBoard();
    }

    private void showLeaderBoard() {
        // Show the leaderboard
        Intent intent = new Intent(QuizActivity.this, QuizLeaderboardActivity.class);
        intent.putExtra(STATE_TITLE, screenTitle);
        intent.putExtra(QuizLeaderboardActivity.EXTRA_QUIZ_RESULT, quizResult);
        startActivityForResult(intent, REQUEST_SHOW_LEADERBOARD);
        
    }

    /**
     * Exactly one of the two scroll views is shown per question, chosen by isSingleChoice.
     */
    private void showQuestion(Question question) {
        /* Populate controls with question details */

        // Question text
        getQuestionTextView().setText(question.getText());
        
        // Answers
        ViewGroup container;
        int layoutId;
        if(isSingleChoice) {
            container = getSingleChoiceAnswersContainer();
            getSingleChoiceAnswersContainerScrollView().setVisibility(View.VISIBLE);
            getMultiChoiceAnswersContainerScrollView().setVisibility(View.GONE);
            layoutId = R.layout.quiz_singlechoice_answer_view;
        } else {
            container = getMultiChoiceAnswersContainer();
            getMultiChoiceAnswersContainerScrollView().setVisibility(View.VISIBLE);
            getSingleChoiceAnswersContainerScrollView().setVisibility(View.GONE);
            layoutId = R.layout.quiz_multichoice_answer_view;
        }
        container.removeAllViews();
        if(isSingleChoice) {
            // The group still holds the checked id of the removed answers, and ids are reused below
            ((RadioGroup) container).clearCheck();
        }
        answerViewMap.clear();
        // Ids restart at 200 for every question, which is why the radio group's old checked id is
        // cleared above.
        int id = 200;
        List<Answer> answers = question.getAnswers();
        if(question.isRandomized()) {
            // Collections.shuffle reorders the list returned by getAnswers in place.
            Collections.shuffle(answers);
        }
        for(Answer answer : answers) {
            View view = getLayoutInflater().inflate(layoutId, container, false);
            CompoundButton button = (CompoundButton) view.findViewById(R.id.quiz_answer_button);
            
            // All button ids must be unique, hence this counter is used to generate them
            button.setId(id++);
            button.setText(answer.getText());
            container.addView(view);
            answerViewMap.put(answer, button);
            // Without a Next button, the first change to any answer button submits the question,
            // so only that one selection is scored.
            if(!nextQuestionRequiresButton) {
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        onButtonSubmitClicked(buttonView);
                    }
                });
            }
            View separator = new View(this);
            // A 2-pixel-high gray divider follows each answer.
            separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2));
            separator.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
            container.addView(separator);
        }
        getSubmitButton().setEnabled(true);
        
        // Timer (if any)
        if(timeout != null && timeout.intValue() > 0) {
            
            getTimerContainer().setVisibility(View.VISIBLE);
            // Seconds become milliseconds here, e.g. a timeout of 15 starts a 15000 ms countdown.
            startTimer(timeout * 1000);
            
        } else {
            getTimerContainer().setVisibility(View.GONE);
        }
    }

    /**
     * Ticks every 50 ms. The bar shows the percentage of time left and the label shows whole
     * seconds rounded up, changed only when the number changes. E.g. with 15000 ms total and 7500
     * ms left the bar is at 50 and the label reads 8.
     */
    private void startTimer(final long timerValue) {
        getTimerProgressBar().setProgress(100);
        if(timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(timerValue, 50) {

            // Starts at 0, so the first tick always sets the label.
            private int lastValue;

            @Override
            public void onTick(long millisUntilFinished) {
                getTimerProgressBar().setProgress((int)(100 * millisUntilFinished / timerValue));
                int value = (int)(millisUntilFinished / 1000) + 1;
                if(lastValue != value) {
                    lastValue = value;
                    getTimerTextView().setText(Integer.toString(lastValue));
                }
            }

            @Override
            public void onFinish() {
                getTimerProgressBar().setProgress(100);
                getTimerTextView().setText("0");
                // Running out of time submits whatever is checked; the null view is never read.
                onButtonSubmitClicked(null);
            }

        };
        
        timer.start();
    }

    @Override
    public void onBackPressed() {
        // While a quiz is in progress, back asks for confirmation; after the end, or when there
        // were no questions, it behaves normally.
        if(quizFinished) {
            super.onBackPressed();
        } else {
            showQuizExitConfirmation();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves the quiz the same way as back
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each view getter looks up its view on first use and caches it in its field.
     */
    private TextView getQuestionTextView() {
        if(questionTextView == null) {
            questionTextView = (TextView) findViewById(R.id.quiz_qustion_text);
        }
        return questionTextView;
    }
    
    private TextView getQuestionNumberTextView() {
        if(questionNumberTextView == null) {
            questionNumberTextView = (TextView) findViewById(R.id.quiz_question_number);
        }
        return questionNumberTextView;
    }

    private TextView getTimerTextView() {
        if(timerTextView == null) {
            timerTextView = (TextView) findViewById(R.id.quiz_timer_text);
        }
        return timerTextView;
    }

    private ProgressBar getTimerProgressBar() {
        if(timerProgressBar == null) {
            timerProgressBar = (ProgressBar) findViewById(R.id.quiz_timer_progress);
        }
        return timerProgressBar;
    }
    
    private ViewGroup getTimerContainer() {
        if(timerContainer == null) {
            timerContainer = (ViewGroup) findViewById(R.id.quiz_timer_container);
        }
        return timerContainer;
    }
    
    private ScrollView getSingleChoiceAnswersContainerScrollView() {
        if(singleChoiceAnswersContainerScrollView == null) {
            singleChoiceAnswersContainerScrollView = (ScrollView) findViewById(R.id.quiz_singlechoice_answers_scroll);
        }
        return singleChoiceAnswersContainerScrollView;
    }

    private ScrollView getMultiChoiceAnswersContainerScrollView() {
        if(multiChoiceAnswersContainerScrollView == null) {
            multiChoiceAnswersContainerScrollView = (ScrollView) findViewById(R.id.quiz_multichoice_answers_scroll);
        }
        return multiChoiceAnswersContainerScrollView;
    }

    private ViewGroup getSingleChoiceAnswersContainer() {
        if(singleChoiceAnswersContainer == null) {
            singleChoiceAnswersContainer = (ViewGroup) findViewById(R.id.quiz_singlechoice_answers_container);
        }
        return singleChoiceAnswersContainer;
    }

    private ViewGroup getMultiChoiceAnswersContainer() {
        if(multiChoiceAnswersContainer == null) {
            multiChoiceAnswersContainer = (ViewGroup) findViewById(R.id.quiz_multichoice_answers_container);
        }
        return multiChoiceAnswersContainer;
    }

    private Button getSubmitButton() {
        if(submitButton == null) {
            submitButton = (Button) findViewById(R.id.quiz_submit);
        }
        return submitButton;
    }
    
    /**
     * Clearing the field afterwards makes a second call do nothing.
     */
    private void dismissDialog() {
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showSubmitConfirmation() {
        dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.quiz_submit_confirmation_title)
        .setMessage(R.string.quiz_submit_confirmation_text)
        .setNegativeButton(R.string.no, null)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onSubmitConfirmed();
            }

        }).show();
    }
    
    private void showQuizExitConfirmation() {
        // Choosing No only closes the dialog and the quiz goes on.
        dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.quiz_exit_confirmation_title)
        .setMessage(R.string.quiz_exit_confirmation_text)
        .setNegativeButton(R.string.no, null)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onQuizExitConfirmed();
            }

        }).show();
    }
    
    private void onQuizExitConfirmed() {
        // Leaves without uploading the result or marking the quiz taken.
        finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
        // Cancelling keeps a pending countdown from submitting against a destroyed activity.
        if(timer != null) {
            timer.cancel();
        }
    }
}
