/*
 * Shows the details of one calendar event. The activity takes an event id from saved state or the
 * launching intent and passes itself to AppState.loadData. The onAppDataLoad callback then fills
 * in the title, date, location and a ViewPager of detail fragments. The detail buttons of the last
 * landing button are kept only when the event has the data each needs, grouped by position,
 * sorted, and placed as icons in four corner containers, each with a click handler for its
 * function. ASSOCIATED_PAGES and inline LINK buttons get no icon; they set fields that the
 * fragment adapter reads, so the buttons must be processed before the adapter is built.
 */
package com.miretra.mea2.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.CalendarDetailsFragmentAdapter;
import com.miretra.mea2.activities.fragments.DisplayPhoneNumberDialog;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.EventSchedule;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.IDetailButton;
import com.miretra.mea2.models.IDetailButton.Function;
import com.miretra.mea2.models.IDetailButton.Position;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.Page.PageTitleComparator;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.BannerView;
import com.miretra.util.date.DateFormatter;
import com.miretra.util.date.DateTimeFormatter;
import com.miretra.util.date.Formatter;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class CalendarDetailsActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {

    /**
     * Tag used for both Logcat and Crashlytics log lines.
     */
    private static final String TAG = CalendarDetailsActivity.class.getCanonicalName();
    /**
     * Bundle key under which eventId survives activity recreation.
     */
    private static final String STATE_EVENT_ID = "eventId";
    /**
     * Optional intent extras read in onAppDataLoad; when absent, the layout's default title,
     * colours and text colours stay.
     */
    public static final String EXTRA_SCREEN_TITLE = "screenTitle";
    public static final String EXTRA_BACKGROUND_COLOR = "backgroundColor";
    public static final String EXTRA_TEXT_COLOR = "textColor";
    
    /**
     * Set by splitDetailButtons when an ASSOCIATED_PAGES button passes hasInfoForButton; the
     * adapter enables linked pages only when this and hasLinkedPages are both true.
     */
    private boolean associatedPagesButtonPresent;
    /**
     * Boxed so that null means "not yet computed"; hasLinkedPages fills it once and reuses it.
     */
    private Boolean linkedPagesEnabled;
    /**
     * Title of the ASSOCIATED_PAGES button, captured in hasInfoForButton and handed to the
     * fragment adapter.
     */
    private String linkedPagesButtonTitle;
    /**
     * HTML for an inline link, built only for a BOTTOM_INLINE LINK button; otherwise it stays null
     * when passed to the adapter.
     */
    private String linkButtonHtml;

    /**
     * Holds -1 when neither saved state nor the intent supplies an id.
     */
    private long eventId;

    private AppState appState;
    
    private Event event = null;
    /**
     * Image view of the FAVORITE button, kept so the star drawable can be swapped after toggling;
     * null when no such button was created.
     */
    private ImageView favouriteIcon = null;
    /**
     * Null unless the background colour extra is present; addDetailButton then passes 0 to the
     * link HTML builder instead.
     */
    private Integer backgroundColor;


	/**
	 * These row and corner containers are looked up lazily through their getters and cached here.
	 */
	private ViewGroup bottomButtonContainer;
	private ViewGroup topButtonContainer;

	private ViewGroup topLeftButtonContainer;
	private ViewGroup topRightButtonContainer;
	private ViewGroup bottomLeftButtonContainer;
	private ViewGroup bottomRightButtonContainer;

	/**
	 * May be null if the layout lacks the view, hence the null checks in onStart and onStop.
	 */
	private BannerView banners = null;

    @Override
    public void onCreate(Bundle savedInstance) {
        
        super.onCreate(savedInstance);
        
        // A saved id takes priority, so a recreated activity shows the same event it showed
        // before.
        if (savedInstance != null) {
            eventId = savedInstance.getLong(STATE_EVENT_ID);
        } else {
            Bundle bundle = getIntent().getExtras();
            eventId = bundle != null ? bundle.getLong("id", -1) : -1;
        }
        
        // The layout must be inflated before data loading, because onAppDataLoad looks up views by
        // id.
        setContentView(R.layout.activity_calendar_details);
        banners = (BannerView)findViewById(R.id.banners);

        appState = new AppState(this);
        appState.loadData(this);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putLong(STATE_EVENT_ID, eventId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        // When the id is unknown, the user sees a toast and the activity finishes; the else branch
        // relies on event being non-null.
        event = appData.findEventById(eventId);
        if (event == null) {
            Log.d(TAG, "Event not found: " + eventId);
            Toast.makeText(this, R.string.EvenDetailsEventNotFound, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Increment view counter
            appState.getStats().getCounter(Counter.Type.EVENT_VIEW, eventId).increment();
            
            // The screen title is only replaced when the caller supplied one.
            String eventTitle = getIntent().getStringExtra(EXTRA_SCREEN_TITLE);
            if (eventTitle != null) {
                setTitle(eventTitle);
            }
            // The Color.WHITE fallback is never used, since hasExtra is checked first; the colour
            // is also passed to the adapter and used for the link HTML.
            backgroundColor = null;
            if (getIntent().hasExtra(EXTRA_BACKGROUND_COLOR)) {
                backgroundColor = getIntent().getIntExtra(EXTRA_BACKGROUND_COLOR, Color.WHITE);
                View view = findViewById(R.id.event_title_container);
                view.setBackgroundColor(backgroundColor);
            }
            Integer textColor = null;
            if (getIntent().hasExtra(EXTRA_TEXT_COLOR)) {
                // A null textColor means every text view keeps its layout colour.
                textColor = getIntent().getIntExtra(EXTRA_TEXT_COLOR, 0);
            }
 
            setDateTime(appData, textColor);
 
            TextView titleText = (TextView) findViewById(R.id.event_title_text);
            titleText.setText(event.getTitle());
            if (textColor != null) {
                titleText.setTextColor(textColor);
            }
            
            // This must run before the adapter is built, since it fills linkButtonHtml,
            // associatedPagesButtonPresent and linkedPagesButtonTitle. It may call finish(), but
            // the rest of this method still runs.
            setDetailButtons(appData);

            TextView locationText = (TextView) findViewById(R.id.event_location_text);
            Place eventPlace = event.getPlace();
            if (eventPlace != null) {
                String eventLocation = eventPlace.getTitle();
                locationText.setText(eventLocation);
                if (textColor != null) {
                    locationText.setTextColor(textColor);
                }
            }
            
            // Both checks must pass for the linked pages tab: a present ASSOCIATED_PAGES button
            // and at least one page tagged with this event. hasLinkedPages is cached, so this
            // second call does not query again.
            CalendarDetailsFragmentAdapter detailsAdapter = new CalendarDetailsFragmentAdapter(getSupportFragmentManager(), 
                    this, eventId, associatedPagesButtonPresent && hasLinkedPages(), linkedPagesButtonTitle, textColor, backgroundColor, linkButtonHtml);
            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(detailsAdapter);
            
            // The indicator is bound after the adapter is set, so it can read the page titles.
            PageIndicator pageTabIndicator = (TabPageIndicator) findViewById(R.id.titles);
            pageTabIndicator.setViewPager(pager);
           
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    
    /**
     * Looks up the landing button by the id AppState last stored. If it is missing, the id goes to
     * Crashlytics and the activity finishes; the button rows then stay empty.
     */
    private void setDetailButtons(AppData appData) {
    	final Button landingButton = appData.findButton(AppState.getLastButtonId());
    	if (landingButton == null) {
    		Crashlytics.log(Log.DEBUG, TAG, "Button id: " + AppState.getLastButtonId());
            finish();
    	} else {
    		List<IDetailButton> detailButtons = landingButton.getDetailButtons();
	        if (detailButtons != null) {
	        	Map<IDetailButton.Position, List<IDetailButton>> detailButtonsMap = splitDetailButtons(detailButtons, appData);
	        	// The Hashtable gives no fixed order over positions; order within a container
	        	// comes from the sort in createDetailButtons.
	        	for (Position position : detailButtonsMap.keySet()) {
	        		createDetailButtons(position, detailButtonsMap.get(position));
	        	}
	        }
    	}

	}

	/**
	 * Sorts the list in place by IDetailButton's natural ordering before adding; null or empty
	 * lists are skipped.
	 */
	private void createDetailButtons(Position position, List<IDetailButton> detailButtons) {
		if (detailButtons != null && !detailButtons.isEmpty()) {
			Collections.sort(detailButtons);
			for (IDetailButton button : detailButtons) {
				addDetailButton(position, button);
			}
		}
	}

	/**
	 * A LINK at BOTTOM_INLINE becomes HTML for the fragment instead of an icon. Every other button
	 * gets an icon view and a click handler; for example, a LINK at TOP_LEFT becomes an icon that
	 * opens WebBrowserActivity.
	 */
	private void addDetailButton(Position position, IDetailButton button) {
		if ((position == IDetailButton.Position.BOTTOM_INLINE) &&
			(button.getFunction() == IDetailButton.Function.LINK))
		{
			linkButtonHtml = PageDetailsActivity.buildLinkButtonHtml(event.getURL(), button.getTitle(), (backgroundColor != null) ? backgroundColor : 0);
		} else {
			View buttonView = createDetailButtonView(button);
			addDetailButton(position, buttonView);
			// The FAVORITE handler setup also sets the initial star, which relies on favouriteIcon
			// being assigned in createDetailButtonView just above.
			setDetailButtonClickHandler(button.getFunction(), buttonView);
		}
	}
	
	/**
	 * Positions without a corner container, such as BOTTOM_INLINE, get null from
	 * getButtonContainer, so the view is silently not added.
	 */
	private void addDetailButton(Position position, View buttonView) {
		ViewGroup container = getButtonContainer(position);
		if (container != null) {
			int buttonSize = (int) getResources().getDimension(R.dimen.detail_button_height);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
			int marginHorizontal = (int) getResources().getDimension(R.dimen.detail_button_margin_horizontal);
			int marginVertical = (int) getResources().getDimension(R.dimen.detail_button_margin_vertical);
			// Right-hand containers insert at index 0 while left-hand ones append. For sorted
			// buttons A then B at TOP_RIGHT the row ends as [B, A]; at TOP_LEFT it ends as [A, B].
			if (position == IDetailButton.Position.BOTTOM_RIGHT || position == IDetailButton.Position.TOP_RIGHT) {
				layoutParams.setMargins(0, marginVertical, marginHorizontal, marginVertical);
				container.addView(buttonView, 0, layoutParams);
			} else if (position == IDetailButton.Position.BOTTOM_LEFT || position == IDetailButton.Position.TOP_LEFT) {
				layoutParams.setMargins(marginHorizontal, marginVertical, 0, marginVertical);
				container.addView(buttonView, layoutParams);
			}
			// Showing a corner container also shows its top or bottom row, so a row appears only
			// when at least one button landed in it.
			container.setVisibility(View.VISIBLE);
			if (position == IDetailButton.Position.TOP_LEFT || position == IDetailButton.Position.TOP_RIGHT) {
				getTopButtonContainer().setVisibility(View.VISIBLE);
			} else if (position == IDetailButton.Position.BOTTOM_LEFT || position == IDetailButton.Position.BOTTOM_RIGHT) {
				getBottomButtonContainer().setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Maps the four corner positions to their containers; any other position yields null.
	 */
	private ViewGroup getButtonContainer(Position position) {
		ViewGroup container = null;
		switch (position) {
		case BOTTOM_LEFT:
			container = getBottomLeftButtonContainer();
			break;
		case BOTTOM_RIGHT:
			container = getBottomRightButtonContainer();
			break;
		case TOP_LEFT:
			container = getTopLeftButtonContainer();
			break;
		case TOP_RIGHT:
			container = getTopRightButtonContainer();
			break;

		default:
			break;
		}
		return container;
	}
	
	/**
	 * Each container getter calls findViewById only until a non-null result has been cached.
	 */
	private ViewGroup getTopLeftButtonContainer() {
		if (topLeftButtonContainer == null) {
			topLeftButtonContainer = (ViewGroup) findViewById(R.id.top_left_button_container);
		}
		return topLeftButtonContainer;
	}

	private ViewGroup getTopRightButtonContainer() {
		if (topRightButtonContainer == null) {
			topRightButtonContainer = (ViewGroup) findViewById(R.id.top_right_button_container);
		}
		return topRightButtonContainer;
	}

	private ViewGroup getBottomLeftButtonContainer() {
		if (bottomLeftButtonContainer == null) {
			bottomLeftButtonContainer = (ViewGroup) findViewById(R.id.bottom_left_button_container);
		}
		return bottomLeftButtonContainer;
	}

	private ViewGroup getBottomRightButtonContainer() {
		if (bottomRightButtonContainer == null) {
			bottomRightButtonContainer = (ViewGroup) findViewById(R.id.bottom_right_button_container);
		}
		return bottomRightButtonContainer;
	}
	
	private ViewGroup getBottomButtonContainer() {
		if (bottomButtonContainer == null) {
			bottomButtonContainer = (ViewGroup) findViewById(R.id.bottom_button_container);
		}
		return bottomButtonContainer;
	}

	private ViewGroup getTopButtonContainer() {
		if (topButtonContainer == null) {
			topButtonContainer = (ViewGroup) findViewById(R.id.top_button_container);
		}
		return topButtonContainer;
	}

	/**
	 * The icon comes from the function's resource id, scaled to fit the square set in
	 * addDetailButton.
	 */
	private View createDetailButtonView(IDetailButton button) {
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(button.getFunction().getIconResourceId());
		imageView.setScaleType(ScaleType.FIT_CENTER);
		if (button.getFunction() == IDetailButton.Function.FAVORITE) {
			favouriteIcon = imageView;
		}
		return imageView;
	}

	/**
	 * ASSOCIATED_PAGES, FREE and any other function get no listener. A FREE icon is display-only,
	 * and ASSOCIATED_PAGES never reaches here because splitDetailButtons keeps it out of the map.
	 */
	private void setDetailButtonClickHandler(IDetailButton.Function function,
			View buttonView) {
		switch (function) {
		case EMAIL_US:
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDetailButtonEmailUsClicked();
				}
			});
			break;
		case FAVORITE:
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDetailButtonFavouriteClicked();
				}
			});
			// Sets the star to the user's current favourite state as soon as the button is
			// created.
			updateFavouriteIcon();
			break;
		case MAP:
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDetailButtonMapClicked();
				}
			});
			break;
		case NOTES:
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDetailButtonNotesClicked();
				}
			});
			break;
		case TWITTER_SHARE:
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDetailButtonShareClicked();
				}

			});
			break;
		case TICKET_PHONE:
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDetailButtonTicketPhoneClicked();
				}
			});
			break;
		case TICKET_WEBSITE:
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDetailButtonTicketWebsiteClicked();
				}
			});
			break;
		case LINK:
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDetailButtonLinkClicked();
				}
			});
			break;
		case ASSOCIATED_PAGES:
		case FREE:
		default:
			break;
		}
	}

    /**
     * The event URL is non-null here, because hasInfoForButton admits LINK buttons only when
     * getURL returns a value.
     */
    protected void onDetailButtonLinkClicked() {
      	Intent intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
    	intent.putExtra(WebBrowserActivity.EXTRA_URL, event.getURL().toString());
    	startActivityForResult(intent, 0);
	}

	private void onDetailButtonTicketWebsiteClicked() {
        // The ticket URL was checked non-null in hasInfoForButton.
        WebBrowserActivity.startActivityForUrl(this, getString(R.string.buy_tickets), event.getTicketUrl().toString());
	}

	/**
	 * Shares the tweet message as plain text through a chooser; hasInfoForButton ensures it is
	 * non-empty.
	 */
	private void onDetailButtonShareClicked() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, event.getTweetMessage());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_share_description)));
	}

	private void onDetailButtonMapClicked() {
        // hasInfoForButton only admits MAP when the place exists and both coordinates are not NaN.
        MapDisplayActivity.startActivity(this, event.getTitle(), event.getPlace().getId(), null);
	}

	/**
	 * The single recipient goes in a one-element array as EXTRA_EMAIL requires, and the HTML body
	 * is converted with Html.fromHtml. With no mail app, the failure is only logged.
	 */
	private void onDetailButtonEmailUsClicked() {
		String emailRecipient = event.getEmailRecipient();
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailRecipient});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, event.getEmailSubject());
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(event.getEmailBody()));
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Could not find an app that sends emails");
        }
	}

	/**
	 * toggleFavouriteEvent returns the new state, which drives the icon directly without another
	 * lookup.
	 */
	private void onDetailButtonFavouriteClicked() {
		boolean favourited = appState.getUser().toggleFavouriteEvent(event, this, appState.getStats());
        updateFavouriteIcon(favourited);
	}

	/**
	 * Devices without telephony show the number in a dialog instead of opening the dialler.
	 */
	private void onDetailButtonTicketPhoneClicked() {
		String phoneNumber = event.getTicketPhoneNumber();
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "Could not find an app that handles telephone intents");
            }
        } else {
            DisplayPhoneNumberDialog.showDialog(this, phoneNumber);
        }
	}

	/**
	 * Picks the same formatter as setDateTime: date only for full-day events, date and time
	 * otherwise.
	 */
	private void onDetailButtonNotesClicked() {
		Formatter formatter;
        if (event.isFullDay()) {
            formatter = new DateFormatter(getResources());
        } else {
            formatter = new DateTimeFormatter(getResources());
        }
        String dateString = formatter.format(event.getStart().toDate());

        String notesLocation = null;
        Place place = event.getPlace();
        if (place != null) {
            notesLocation = place.getTitle();
        }

        String eventTitle = event.getTitle();
        NotesActivity.startActivity(this, eventTitle, "event", event.getId(), 
                NotesActivity.generateEmailDetails(eventTitle, dateString, notesLocation, event.getDescription()));
	}

	/**
	 * Groups the buttons that have data by position. ASSOCIATED_PAGES buttons only raise
	 * associatedPagesButtonPresent and are never placed in the map.
	 */
	private Map<Position, List<IDetailButton>> splitDetailButtons(List<IDetailButton> detailButtons,
			AppData appData) {
		Map<Position, List<IDetailButton>> res = new Hashtable<IDetailButton.Position, List<IDetailButton>>();
		List<IDetailButton> list;
		for (IDetailButton button : detailButtons) {
			if (hasInfoForButton(button, appData)) {
				if (button.getFunction() == IDetailButton.Function.ASSOCIATED_PAGES) {
					associatedPagesButtonPresent = true;
				} else {
					list = res.get(button.getPosition());
					if (list == null) {
						list = new ArrayList<IDetailButton>();
						res.put(button.getPosition(), list);
					}
					list.add(button);
				}
			}
		}
		return res;
	}

	/**
	 * Decides per function whether the event can back a button. For example, EMAIL_US with an
	 * empty recipient gives false, a MAP place with a NaN latitude gives false, FAVORITE is always
	 * true, and unknown functions give false.
	 */
	private boolean hasInfoForButton(IDetailButton button, AppData appData) {
		boolean res = false;
		String value;
		switch (button.getFunction()) {
		case EMAIL_US:
			value = event.getEmailRecipient();
			res = value != null && !value.isEmpty();
			break;
		case TWITTER_SHARE:
			value = event.getTweetMessage();
			res = value != null && !value.isEmpty();
			break;
		case TICKET_PHONE:
			value = event.getTicketPhoneNumber();
			res = value != null && !value.isEmpty();
			break;
		case TICKET_WEBSITE:
			res = event.getTicketUrl() != null;
			break;
		case FREE:
			res = event.isFree();
			break;
		case FAVORITE:
			res = true;
			break;
		case LINK:
			URL url = event.getURL();
			res = (url != null);
			break;
		case ASSOCIATED_PAGES:
			res = hasLinkedPages();
			break;
		case MAP:
			Place place = event.getPlace();
			res = place != null;
			if (res) {
				res = !Double.isNaN(place.getLatitude()) &&
					  !Double.isNaN(place.getLongitude());
			}
			break;
		case NOTES:
			res = appData.getFestival().featureEnabled(Festival.Feature.MOBILE_NOTES);
			break;
		default:
			break;
		}
		// Side effect: when an ASSOCIATED_PAGES button qualifies, its title is kept for the
		// adapter's tab.
		if (res && button.getFunction() == Function.ASSOCIATED_PAGES) {
			linkedPagesButtonTitle = button.getTitle();
		}
		return res;
	}
	
	/**
	 * Uses the no-argument loadData to find pages tagged with this event id, then caches whether
	 * any exist in linkedPagesEnabled.
	 */
	private boolean hasLinkedPages() {
        if (linkedPagesEnabled == null) {
            List<Page> linkedPages = appState.loadData().findPagesByEventTags(
                    new long[] { event.getId() }, new PageTitleComparator(true));
            linkedPagesEnabled = (linkedPages != null && !linkedPages.isEmpty());
        }
        return linkedPagesEnabled;
	}
    
    /**
     * Formats the event start, then appends the time in the event's own zone when that zone's
     * offset differs from the device's. A device on UTC+1 viewing a UTC-5 event shows "<date>
     * (<time> <zone abbreviation>)".
     */
    private void setDateTime(AppData appData, Integer textColor) {
        TextView dateText = (TextView) findViewById(R.id.event_date_text);
        Formatter formatter;
        if (event.isFullDay()) {
            formatter = new DateFormatter(getResources());
        } else {
            formatter = new DateTimeFormatter(getResources());
        }
        String dateString = formatter.format(event.getStart().toDate());
        
        // Ensure the timezone is set for the first schedule item.
        EventSchedule schedule = event.getScheduleList().get(0);
        // The festival timezone is applied as the default zone before the start and zone are read,
        // so getStartForTimezone has a zone to work with.
        schedule.setDefaultTimeZone(appData.getFestival().getTimezone());
        
        DateTime startInTimeZone = schedule.getStartForTimezone();
        DateTimeZone eventTimeZone = schedule.getTimeZone();
        DateTime now = new DateTime();
        
        // Offsets are compared at the current instant, so zones that share today's offset are
        // treated as the same and no suffix is added.
        if (DateTimeZone.getDefault().getOffset(now) != eventTimeZone.getOffset(now)) {
            
            org.joda.time.format.DateTimeFormatter timeFormatter = DateTimeFormat.forPattern(getString(R.string.format_time));
            dateString = String.format("%s (%s %s)", dateString, startInTimeZone.toString(timeFormatter), startInTimeZone.getZone().getShortName(startInTimeZone.getMillis()));
        }
        
        dateText.setText(dateString);
        if (textColor != null) {
            dateText.setTextColor(textColor);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        
        switch (item.getItemId()) {
            // The up arrow just finishes, returning to whichever screen launched this one.
            case android.R.id.home: {
                    finish();
                    handled = true;
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

	/**
	 * Left empty, so data updates arriving after the first load do not refresh this screen.
	 */
	@Override
	public void onAppDataChanged(DataUpdateResult result) {
	}
	
	/**
	 * Yellow star for favourited, white otherwise; does nothing if no FAVORITE icon exists.
	 */
	private void updateFavouriteIcon(boolean favourited) {
		if (favouriteIcon != null) {
			if (favourited) {
				favouriteIcon.setImageResource(R.drawable.button_star_yellow);
			} else {
				favouriteIcon.setImageResource(R.drawable.button_star_white);
			}
        }
	}
	
	/**
	 * Reads the stored favourite state; skips the update when the event has not been loaded yet.
	 */
	private void updateFavouriteIcon() {
        if (event != null) {
            boolean favourited = appState.getUser().isFavouriteEvent(event);
            updateFavouriteIcon(favourited);
        }
	}

    /**
     * The listener added here is removed in onStop. DataSynchronizer is started each time the
     * activity becomes visible, and banners rotate only while it is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        appState.initLanguage();
        appState.addListener(this);
        startService(new Intent(getApplicationContext(), DataSynchronizer.class));
        if (banners != null) {
        	banners.start();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        appState.removeListener(this);
        if (banners != null) {
        	banners.stop();
        }
    }
    

}
