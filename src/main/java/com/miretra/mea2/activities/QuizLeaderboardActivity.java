/*
 * Shows the festival leaderboard together with a quiz result. onCreate takes the title and the
 * GsonQuizResult from saved state or the launching intent, then starts loading app data through
 * AppState. onAppDataLoad then hands the leaderboard items, the result and the number 10 to
 * QuizLeaderboardAdapter, which fills the score list.
 */
package com.miretra.mea2.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.QuizLeaderboardAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.GsonQuizResult;
import com.miretra.mea2.models.LeaderboardItem;

import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class QuizLeaderboardActivity extends ActionBarFragmentActivity
		implements AppState.OnAppDataLoadedListener {
	
	private static final String STATE_TITLE = "title";
	/**
	 * The saved-state key and the intent extra key use the same string, "quizResult".
	 */
	private static final String STATE_QUIZ_RESULT = "quizResult";
	
	public static final String EXTRA_QUIZ_RESULT = "quizResult";
	
	private String screenTitle;
	private GsonQuizResult quizResult;
	
	private AppState appState;	
	private ListView scoreListView;

	@Override
	public void onCreate(Bundle savedInstance) {
		
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_quiz_leaderboard);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Load state (if available)
		
		if (savedInstance != null) {

			// Restore state
			
			screenTitle = savedInstance.getString(STATE_TITLE);
			// Restored state takes precedence; intent extras are read only on first creation.
			quizResult = savedInstance.getParcelable(STATE_QUIZ_RESULT);
			
		} else {

			// Load the state from the intent (if any)
			
			Bundle extras = getIntent().getExtras();
			
			if (extras != null) {
				screenTitle = extras.getString("title");
				quizResult = extras.getParcelable(EXTRA_QUIZ_RESULT);
			} else {
				screenTitle = "";
				// Without extras, the adapter receives a null quiz result.
				quizResult = null;
			}
		}

		// Set the title of the activity
		
		setTitle(screenTitle);


		// Start initializing app data
		
		appState = new AppState(this);
		// The list stays empty until AppState calls onAppDataLoad.
		appState.loadData(this);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		// Save the state
		
		savedInstanceState.putString(STATE_TITLE, screenTitle);
		savedInstanceState.putParcelable(STATE_QUIZ_RESULT, quizResult);
		
		super.onSaveInstanceState(savedInstanceState);
	}

	// Implementation of AppState.OnAppDataLoadedListener
	
	@Override
	public void onAppDataLoad(AppData loadedAppData) {
		
		// Initialize the score list
		
		List<LeaderboardItem> leaderboardItems = loadedAppData.getFestival().getLeaderboard();
		// Items come from the loaded festival; the result and the number 10 are passed to the
		// adapter unchanged.
		QuizLeaderboardAdapter adapter = new QuizLeaderboardAdapter(
				this, leaderboardItems, quizResult, 10);
		getScoreListView().setAdapter(adapter);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button closes this screen rather than navigating to a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private ListView getScoreListView() {
		// Looks the list up once and caches it for later calls.
		if (scoreListView == null) {
			scoreListView = (ListView) findViewById(R.id.quiz_leaderboard_score_list);
		}
		return scoreListView;
	}

}
