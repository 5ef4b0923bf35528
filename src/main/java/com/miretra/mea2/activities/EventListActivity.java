/*
 * Shows a filterable, searchable list of events for one calendar button, plus a gallery dialog of
 * featured events. onCreate takes the button id, featured tag id and title from saved state or
 * from the intent. In portrait it starts the banners and asks AppState to load data, and the
 * onAppDataLoad callback then builds the list adapter, filter bar and search bar; in landscape it
 * opens the slideshow screen instead. Filter tabs, search text and the favorites tab all narrow
 * one shared FilteredEventListAdapter, and data-change notifications reload events into it. The
 * gallery is built on demand and its adapter is published through a shared manager until the
 * screen finishes.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.FeaturedEventsGalleryDialog;
import com.miretra.mea2.adapters.EventListItemProvider;
import com.miretra.mea2.adapters.FeaturedEventsImageAdapter;
import com.miretra.mea2.adapters.FeaturedEventsImageAdapterManager;
import com.miretra.mea2.adapters.FilteredEventListAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.ButtonFilterItem;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;
import com.miretra.mea2.models.tags.EventTag;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.FilterBarItemClickListener;
import com.miretra.mea2.views.FilterBarView;
import com.miretra.mea2.views.SlideshowLayout;
import com.miretra.util.date.DateFormatter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Registers itself with AppState in onStart and removes itself in onStop, so onAppDataChanged is
 * only delivered while the screen is started.
 */
public class EventListActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, AppState.OnAppDataLoadedListener, FilterBarItemClickListener 
{

	/**
	 * Read only on first creation. If the intent has no extras at all, both ids become -1; if it
	 * has extras but not this key, Bundle.getLong yields 0.
	 */
	public static final String EXTRA_BUTTON_ID = "buttonId";
	public static final String EXTRA_FEATURED_TAG_ID = "featuredTagId";
	/**
	 * onActivityResult refreshes the list for this code whatever the result code is.
	 */
	private static final int REQUEST_EVENT_DETAILS = 10;
	private static final String STATE_SCREEN_TITLE = "screenTitle";
	/**
	 * Has the same key text as EXTRA_BUTTON_ID, but this one is only used with the saved-state
	 * bundle.
	 */
	private static final String STATE_BUTTON_ID = "buttonId";
	private static final String STATE_FEATURED_EVENTS_TAG_ID = "featuredTagId";

	private static final String TAG = "EventListActivity";


	private AppState appState;
	private AppData appData;
	/**
	 * Looked up with appData.findButton; when no button matches, the list screen is never built.
	 */
	private long buttonId;
	/**
	 * -1 means no featured tag, and getFeaturedEvents then returns null.
	 */
	private long featuredEventsTagId;
	private String screenTitle;
	private BannerView banners;
	private FilteredEventListAdapter eventListAdapter;
	/**
	 * Set by startSearch and cleared by stopSearch; the search menu item and the back key both
	 * read it.
	 */
	private boolean searching;
	/**
	 * Stays null until onAppDataLoad finds the button; it is sent to the details screen together
	 * with the text color.
	 */
	private Integer listHeaderBackgroundColor;
	private Integer listHeaderTextColor;
	private Button button;
	/**
	 * Filled lazily by getCheckinInfo.
	 */
	private DelegatesChatCheckInInfo checkInInfo;
	private EditText searchBar;
	/**
	 * Non-null only once a gallery with at least one event has been built; after that it is shown
	 * again without reloading data.
	 */
	private FeaturedEventsGalleryDialog featuredEventsDialog;

	/**
	 * Assigned in onCreateOptionsMenu and hidden when there are no featured events.
	 */
	private MenuItem featuredEventsMenuItem;

	
	@Override
	public void onCreate(Bundle savedInstance) 
	{
		super.onCreate(savedInstance);

		appState = new AppState(this);

		// Saved state takes precedence over intent extras, so a recreated screen keeps the button
		// and title it already had.
		if (savedInstance != null)
		{
			screenTitle = savedInstance.getString(STATE_SCREEN_TITLE);
			buttonId = savedInstance.getLong(STATE_BUTTON_ID);
			featuredEventsTagId = savedInstance.getLong(STATE_FEATURED_EVENTS_TAG_ID);
		}
		else
		{
			Bundle bundle = getIntent().getExtras();
			screenTitle = bundle == null ? null : bundle.getString("title");
			buttonId = bundle == null ? -1 : bundle.getLong(EXTRA_BUTTON_ID);
			featuredEventsTagId = bundle == null ? -1 : bundle.getLong(EXTRA_FEATURED_TAG_ID);
		}

		if (screenTitle != null)
		{
			setTitle(screenTitle);
		}

		// Only screens flagged as having a slideshow may rotate; all others are pinned to
		// portrait.
		boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);

		if (hasSlideshow)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_calendar_1);

		// Only the portrait branch loads data. In landscape the slideshow screen opens and
		// eventListAdapter stays null, which is why later handlers check it.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (banners != null)
			{
				banners.stop();
			}

			banners = (BannerView)findViewById(R.id.banners);

			banners.start();

			// This activity is the load listener, so the list is built in onAppDataLoad.
			appState.loadData(this);
		}
		else
		{
			SlideshowActivity.startActivity(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		// Stores the three values that onCreate restores.
		savedInstanceState.putString(STATE_SCREEN_TITLE, screenTitle);
		savedInstanceState.putLong(STATE_BUTTON_ID, buttonId);
		savedInstanceState.putLong(STATE_FEATURED_EVENTS_TAG_ID, featuredEventsTagId);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Redraws the existing rows without reloading the events.
		if (requestCode == REQUEST_EVENT_DETAILS && eventListAdapter != null)
		{
			eventListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAppDataLoad(AppData data) 
	{
		this.appData = data;

		// Each data load counts once toward the calendar counter.
		appState.getStats().getCounter(Counter.Type.CALENDAR).increment();

		// If no button matches, nothing below runs, so the adapter, filter bar, search bar and up
		// button are never set up.
		button = appData.findButton(buttonId);

		if (button != null)
		{
			CalendarButtonConfig buttonConfig = button.getCalendarConfig();

			CalendarButtonConfig.Ordering ordering = buttonConfig.getOrdering();
			// Copies the ascending flag from the config into the ordering before the adapter uses
			// it.
			ordering.setAscending(buttonConfig.isAscending());

			// These defaults remain if reading the header color throws IllegalArgumentException;
			// the tab drawable and tab colors then stay null.
			listHeaderBackgroundColor = Color.BLACK;
			listHeaderTextColor = Color.WHITE;


			StateListDrawable tabBackground = null;
			ColorStateList tabTextColor= null;

			try{
				final int headerBackgroundColor = button.getHeaderBackground();

				listHeaderBackgroundColor = headerBackgroundColor;
				listHeaderTextColor = getResources().getColor(android.R.color.white);

				tabBackground = new StateListDrawable();
				// The selected tab gets the header color with white text, and other tabs get white
				// with header-colored text, so the two colors swap on selection.
				tabBackground.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(headerBackgroundColor));			
				tabBackground.addState(new int[] {}, new ColorDrawable(getResources().getColor(android.R.color.white)));
				tabTextColor = new ColorStateList(
						new int[][] {
								new int[] {android.R.attr.state_selected}, // selected
								new int[] {} // default
						},
						new int[] {
								getResources().getColor(android.R.color.white), // selected
								headerBackgroundColor // default
						}
						);

			} catch (IllegalArgumentException e)
			{
				// Keep the default black and white colors.
			}

			// Headers use DateFormatter; event times use the format_time pattern with the
			// festival's timezone.
			final DateFormatter headerDateFormatter = new DateFormatter(getResources());
			DateTimeFormatter eventDateFormatter = DateTimeFormat.forPattern(getString(R.string.format_time));

			Festival festival = appData.getFestival();
			// This one flag controls both the item provider and whether a favorites tab is added.
			boolean favoritesEnabled = festival.featureEnabled(Festival.Feature.FAVORITE_EVENTS);
			EventListItemProvider eventItemProvider = new EventListItemProvider(this, getLayoutInflater(),headerDateFormatter, listHeaderTextColor, listHeaderBackgroundColor, null,
					eventDateFormatter, festival.getTimezone(), favoritesEnabled);



			List<Event> events = loadEvents();

			// The adapter starts with everything loadEvents returns; tabs and search narrow it
			// from there.
			eventListAdapter = new FilteredEventListAdapter(eventItemProvider, events, null, ordering, appState);

			ListView eventList = (ListView)findViewById(R.id.event_list);
			eventList.setAdapter(eventListAdapter);
			eventList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Items that are not Event instances are ignored by onEventListItemClicked.
					Object item = eventListAdapter.getItem(position);
					onEventListItemClicked(item);
				}

			});

			// Set up after the adapter, because the filter callbacks triggered from the bar use
			// eventListAdapter.
			initFilterBar(tabTextColor,tabBackground, favoritesEnabled);
			initSearchBar();

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}


	/**
	 * Combines the button's filter tags with the checked-in user's tag into one criteria object,
	 * or passes null criteria to findEvents when neither applies.
	 */
	private List<Event> loadEvents()
	{

		CalendarButtonConfig config = button.getCalendarConfig();

		long[] filterTagIds = config != null ? config.getFilterTagIds() : null;

		DelegatesChatCheckInInfo checkin = getCheckinInfo();

		EventTag authedUserTag = checkin == null ? null : getAuthedUserTag(checkin.getSelfPageId());

		Criteria<Event> criteria = null;

		// Example: filter tags {} and no user tag give null criteria, while filter tags {5} give
		// an EventFilterCriteria that requires hasTags({5}).
		if ((filterTagIds != null && filterTagIds.length > 0) || authedUserTag != null)
		{
			criteria = new EventFilterCriteria().setFilterTags(filterTagIds).setAuthedUserTag(authedUserTag);
		}

		List<Event> events = appData.findEvents(criteria);

		return events;
	}

	/**
	 * Maps the user's prefixed page tag to the event tag with the same name, returning null as
	 * soon as any step yields nothing.
	 */
	private EventTag getAuthedUserTag(long pageId)
	{
		PageTag pageTag = getAuthedUserPageTag(pageId);

		if (pageTag == null)
		{
			return null;
		}

		String pageTagName = pageTag.getName();

		if (pageTagName == null)
		{
			return null;
		}

		List<EventTag> eventTags = appData.getEventTags();

		if (eventTags == null) 
		{
			return null;
		}

		for (EventTag tag : eventTags)
		{
			if (tag == null)
			{
				continue;
			}

			String tagName = tag.getName();

			if (tagName == null)
			{
				continue;
			}

			// Names must be equal character for character, case included, and the first matching
			// tag in list order is returned.
			if (tagName.compareTo(pageTagName) == 0)
			{
				return tag;
			}
		}

		return null;
	}

	/**
	 * Returns the first page tag whose name starts with the button's auth prefix; it returns null
	 * when no prefix is configured.
	 */
	private PageTag getAuthedUserPageTag(long pageId)
	{
		if (button == null)
		{
			return null;
		}

		String prefix = button.authUserTagPrefix();

		if (prefix == null || prefix.isEmpty())
		{
			return null;
		}

		Page authedUserPage = appData.findPageById(pageId);

		List<PageTag> authedUserTags;
		// A missing page makes getTags throw. The page id is logged to Crashlytics and the
		// exception is rethrown, so the failure still propagates with context.
		try{
			authedUserTags = authedUserPage.getTags();
		}
		catch (NullPointerException npe)
		{

			Crashlytics.log(Log.ERROR, TAG,"Checked in user page not found: " + pageId);
			throw npe;
		}

		if (authedUserTags == null)
		{
			return null;
		}

		// The order of the page's tags decides which prefixed tag wins.
		for (PageTag tag : authedUserTags)
		{

			String tagName = tag.getName();

			if (tagName == null)
			{
				continue;
			}
			else if (tagName.startsWith(prefix))
			{
				return tag;
			}

		}							

		return null;
	}

	private DelegatesChatCheckInInfo getCheckinInfo()
	{
		// Only a non-null result is cached; a null result is fetched again on the next call.
		if (checkInInfo == null)
		{
			checkInInfo = appState.getDelegatesChatCheckInInfo();			
		}

		return checkInInfo;
	}

	private void initFilterBar(ColorStateList tabTextColor, StateListDrawable tabBackground, boolean shouldAddFavoriteTab)
	{
		List<ButtonFilter> filters = button.getFilters();

		FilterBarView filterBar = (FilterBarView)findViewById(R.id.filter_bar);
		filterBar.setTextColors(tabTextColor);
		filterBar.setTabBackground(tabBackground);

		// With no configured filters, the bar gets a single "all" tab.
		if (filters == null || filters.isEmpty())
		{
			filterBar.addAllFilter(getText(R.string.tab_all_title));	
		}
		else
		{
			// Sorts the list returned by getFilters in place by ascending weight; for example,
			// weights 3, 1, 2 become 1, 2, 3.
			Collections.sort(filters, new Comparator<ButtonFilter>()
			{
				@Override
				public int compare(ButtonFilter lhs, ButtonFilter rhs)
				{
					return lhs.getWeight() - rhs.getWeight();
				}
			});

			for (ButtonFilter eachFilter : filters)
			{
				filterBar.addFilter(eachFilter);
			}
		}

		if (shouldAddFavoriteTab)
		{
			String favoriteTabTitle = button.getFavoritesLabel();
			// Uses the button's favorites label unless it is null or empty, in which case it falls
			// back to the string resource.
			filterBar.addFavoriteFilter(favoriteTabTitle != null && !favoriteTabTitle.isEmpty() ? favoriteTabTitle : getText(R.string.tab_favourite_title));
		}


		filterBar.setFilterClickListener(this);
		// Selects the first tab.
		filterBar.applyFilter(0);
	}

	/**
	 * Maps the chosen tab to adapter filters. A null filter gives filter(null); a filter with
	 * matching ids gives those ids; a filter with no ids but with sub-items gives filter(null),
	 * leaving the narrowing to the subfilter; a filter with neither gives an empty array. Example:
	 * ids {2,3} give filter({2,3}), then subfilter(null) when no subfilter was picked.
	 */
	@Override
	public void onFilterClicked(ButtonFilter filter, ButtonFilterItem subfilter)
	{
		long[] tagIds = null;

		if (filter != null)
		{
			tagIds = filter.getMatchingIds(); 

			if (tagIds == null || tagIds.length == 0)
			{
				List<ButtonFilterItem> subFilters = filter.getItems();

				if (subFilters != null && subFilters.size() > 0)
				{
					eventListAdapter.filter(null);	
				}
				else
				{
					eventListAdapter.filter(new long[0]);					
				}
			}
			else
			{
				eventListAdapter.filter(tagIds);	
			}
		}
		else
		{
			eventListAdapter.filter(tagIds);	
		}


		long[] subTagIds = null;


		if (subfilter != null)
		{
			subTagIds = subfilter.getTagIds();
		}


		// Always called, so picking a tab without a subfilter clears any earlier subfilter.
		eventListAdapter.subfilter(subTagIds);
	}

	@Override
	public void onFavoriteFilterClicked()
	{
		eventListAdapter.filterFavorites();

	}

	@Override
	public void onCustomFilterClicked(Object customTabData)
	{
		//not supported here yet.
	}

	protected void onEventListItemClicked(Object item)
	{
		if (item instanceof Event)
		{
			showEventDetails((Event) item);
		}
	}


	/**
	 * The details screen receives the event id, the title and the header colors; on return,
	 * onActivityResult refreshes the list.
	 */
	private void showEventDetails(Event event)
	{
		Intent intent = new Intent(this, CalendarDetailsActivity.class);
		intent.putExtra("id", event.getId());
		intent.putExtra(CalendarDetailsActivity.EXTRA_SCREEN_TITLE, screenTitle);
		intent.putExtra(CalendarDetailsActivity.EXTRA_BACKGROUND_COLOR, listHeaderBackgroundColor);
		intent.putExtra(CalendarDetailsActivity.EXTRA_TEXT_COLOR, listHeaderTextColor);
		startActivityForResult(intent, REQUEST_EVENT_DETAILS);
	}

	/**
	 * The search is live: each text change searches with the lowercased text, so the IME search
	 * action only has to close the keyboard.
	 */
	private void initSearchBar() 
	{
		searchBar = (EditText)findViewById(R.id.search_bar);
		searchBar.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void afterTextChanged(Editable s) 
			{
				// Lowercased with the default locale before being passed to the adapter.
				onSearchSubmitted(s.toString().toLowerCase());
			}
		});

		searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
				{
					closeKeyboard();
					handled = true;
				}

				return handled;
			}
		});

		searching = false;
	}

	private void onSearchSubmitted(String searchString) 
	{
		eventListAdapter.search(searchString);
	}


	/**
	 * The first call loads data and builds the gallery. When there are no featured events, it
	 * hides the menu item and clears the manager, and since the dialog stays null the next call
	 * loads again.
	 */
	private void showFeaturedEventsDialog()
	{

		if(featuredEventsDialog != null)
		{

			featuredEventsDialog.show(getSupportFragmentManager(), "featured events gallery");
		}
		else				
		{

			appState.loadData(new AppState.OnAppDataLoadedListener(){

				@Override
				public void onAppDataLoad(AppData appData) {

					List<Event> featuredEvents = getFeaturedEvents(appData);

					FeaturedEventsImageAdapter adapter = new FeaturedEventsImageAdapter(EventListActivity.this, featuredEvents);

					if(adapter.getCount() > 0)
					{
						// The adapter is published through the shared manager before the dialog is
						// created and shown.
						FeaturedEventsImageAdapterManager.getInstance().setAdapter(adapter);
						featuredEventsDialog = new FeaturedEventsGalleryDialog();

						adapter.setResultListener(new FeaturedEventsImageAdapter.FeaturedEventsImageAdapterClickListener() {

							@Override
							public void onFeaturedEventsImageAdapterEventSwipeUp(Event event) {
								// Swiping up only dismisses the dialog, while a click also opens
								// the event details.
								featuredEventsDialog.dismiss();

							}

							@Override
							public void onFeaturedEventsImageAdapterEventClicked(Event event) {
								featuredEventsDialog.dismiss();
								showEventDetails(event);

							}
						});
						// The menu item can be null if data arrives before the options menu
						// exists.
						if(featuredEventsMenuItem != null)
						{
							featuredEventsMenuItem.setVisible(true);
						}
						featuredEventsDialog.show(getSupportFragmentManager(), "featured events gallery");

					}
					else
					{
						featuredEventsDialog = null;
						FeaturedEventsImageAdapterManager.getInstance().setAdapter(null);
						if(featuredEventsMenuItem != null)
						{
							featuredEventsMenuItem.setVisible(false);
						}
					}
				}


			});

		}
	}

	/**
	 * Returns the events carrying the featured tag, sorted with EventStartDateComparator(true); it
	 * returns null when the tag id is -1 or no event matches.
	 */
	private List<Event> getFeaturedEvents(AppData appData)
	{

		List<Event> featuredEvents = null;

		if (featuredEventsTagId != -1)
		{

			final long[] filterTagIds = {featuredEventsTagId};

			Criteria<Event> criteria = new Criteria<Event>()
			{
				@Override public boolean matches(Event event){return event.hasTags(filterTagIds);}
			};
			featuredEvents = appData.findEvents(criteria, new Event.EventStartDateComparator(true));

			if(featuredEvents.size() < 1)
			{
				featuredEvents = null;
			}
		}

		return featuredEvents;
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		// Language setup, listener registration and the DataSynchronizer start all repeat on every
		// start.
		appState.initLanguage();
		appState.addListener(this);
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
		if (banners != null)
		{
			banners.start();
		}
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		// Mirrors onStart, so data-change callbacks stop while the screen is not visible.
		appState.removeListener(this);
		if (banners != null)
		{
			banners.stop();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The gallery's adapter is kept for a recreated screen only
		if (isFinishing())
		{
			FeaturedEventsImageAdapterManager.getInstance().setAdapter(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_calendar, menu);
		featuredEventsMenuItem = menu.findItem(R.id.menu_featured_events);
		// Building the menu also loads the gallery, so the dialog opens as soon as the menu is
		// created if featured events exist.
		showFeaturedEventsDialog();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = true;


		switch (item.getItemId())
		{
		// The up button just finishes this screen.
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_search: 
			// The same menu item both opens and closes the search bar.
			if (searching)
			{
				stopSearch();
			}
			else
			{
				startSearch();
			}

			break;
		case R.id.menu_featured_events: 
			showFeaturedEventsDialog();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onBackPressed() 
	{
		// While searching, back closes the search instead of leaving the screen.
		if (searching)
		{
			stopSearch();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "Switching orientation on the calendar screen: " + newConfig.orientation);

		// Switching to landscape opens the slideshow screen; switching back to portrait does
		// nothing here.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			SlideshowActivity.startActivity(this);
		}
	}

	

	@Override
	public void onAppDataChanged(DataUpdateResult result)
	{
		// Reloads only when events changed and the list exists, then shows a toast built from the
		// screen title.
		if (result != null && result.isEventsChanged() && eventListAdapter != null)
		{
			eventListAdapter.setData(loadEvents());
			String text = String.format(getString(R.string.EventListDataUpdated), screenTitle);
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
	}

	private void startSearch()
	{
		searching = true;
		searchBar.setVisibility(View.VISIBLE);
		// The bar is focused before showSoftInput so that the keyboard targets it.
		searchBar.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		if (inputManager != null)
		{
			inputManager.showSoftInput(searchBar, 0);			
		}
	}

	private void stopSearch()
	{
		searching = false;
		searchBar.setVisibility(View.GONE);
		// Clearing the text fires the watcher, which runs search(""); the search(null) call below
		// then clears the search entirely.
		searchBar.setText("");
		searchBar.clearFocus();
		closeKeyboard();
		eventListAdapter.search(null);
	}

	private void closeKeyboard() 
	{
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		if (inputManager != null)
		{
			// Uses the search bar's window token, so this works whether or not the bar still has
			// focus.
			inputManager.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);		
			
		}
	}
	
	

	/**
	 * An event matches only if it passes hasTags for the filter tags and hasTag for the user's
	 * tag; a null or empty tag array, or a null user tag, skips that check. Example: tags {4,7}
	 * with user tag id 9 require hasTags({4,7}) and hasTag(9).
	 */
	private static class EventFilterCriteria implements Criteria<Event>
	{
		private long[] filterTags;
		private EventTag authedUserTag;

		/**
		 * Returns this so that the setters can be chained, as loadEvents does.
		 */
		public EventFilterCriteria setFilterTags(long[] filterTags) 
		{
			this.filterTags = filterTags;
			return this;
		}

		@Override
		public boolean matches(Event candidate)
		{
			boolean res = true;
			if (filterTags != null && filterTags.length > 0 && res)
			{
				res &= candidate.hasTags(filterTags);
			}
			if (authedUserTag != null && res)
			{
				res &= candidate.hasTag(authedUserTag.getId());
			}
			return res;
		}

		public EventFilterCriteria setAuthedUserTag(EventTag authedUserTag)
		{
			this.authedUserTag = authedUserTag;
			return this;
		}
	}


	
}
