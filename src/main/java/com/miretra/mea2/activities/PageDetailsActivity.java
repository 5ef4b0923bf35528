/*
 * Shows one page's details in a tabbed pager, with a row of action buttons and an optional
 * previous/next bar for stepping through a sequence of page ids passed in the launching intent.
 * onCreate reads the chat type and the bar's placement, starts the banners and asks AppState to
 * load data. onAppDataLoad then finds the page, keeps only the landing button's detail buttons
 * that the page has data for, places them into left and right containers at the top or bottom, and
 * builds the fragment adapter. Button taps open other screens or system intents, or drive the chat
 * check-in flow. That flow rewrites the page's tag list on the server through Retrofit callbacks
 * and then mirrors the result in AppState, AppData and the message service. One dialog field holds
 * the current progress or alert dialog so that callbacks and onDestroy can dismiss it.
 */
package com.miretra.mea2.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.DisplayPhoneNumberDialog;
import com.miretra.mea2.activities.fragments.PageDetailsFragmentAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.IDetailButton;
import com.miretra.mea2.models.IDetailButton.Function;
import com.miretra.mea2.models.IDetailButton.Position;
import com.miretra.mea2.models.JsonPage;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.models.checkin.DelegateCheckinMethod;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.services.CmsService;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.services.DelegateMessagesService;
import com.miretra.mea2.services.StringConverter;
import com.miretra.mea2.services.TypedJsonString;
import com.miretra.mea2.views.BannerView;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * UI to show details about a page
 */
public class PageDetailsActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {

	private static final String TAG = PageDetailsActivity.class.getCanonicalName();
	/**
	 * Request code used when opening a chat in the web view; onActivityResult matches it to mark
	 * that page's messages as read.
	 */
	private static final int REQUEST_CODE_START_CHAT = 200;
	/**
	 * Bundle key for chatType, so the value survives recreation; onCreate prefers it over the
	 * intent extra when a saved state exists.
	 */
	private static final String STATE_CHAT_TYPE = "chatType";

	public static final String EXTRA_PAGE_ID = "pageId";
	public static final String EXTRA_ACTION_NOTES = "actionNotes";
	public static final String EXTRA_PAGE_ID_LIST = "pageIds"; // A sequence of related page ids
	public static final String EXTRA_TEXT_COLOR = "textColor";
	public static final String EXTRA_BACKGROUND_COLOR = "backgroundColor";
	/**
	 * String extra that ChatType.fromStringValue turns into the chat mode.
	 */
	public static final String EXTRA_CHAT_TYPE = "chatType";
	/**
	 * Carries a NavigationButtonGroupLocation as a Serializable extra; when it is absent, onCreate
	 * falls back to the default declared below.
	 */
	public static final String EXTRA_NAVIGATION_BUTTON_GROUP_LOCATION = "navigationButtonGroupLocation";
	public enum NavigationButtonGroupLocation { Top, Bottom }
	public static final NavigationButtonGroupLocation defaultNavigationButtonGroupLocation =
			NavigationButtonGroupLocation.Top;

	/**
	 * These containers are found lazily by the getters further down, and each is cached after its
	 * first findViewById.
	 */
	private ViewGroup bottomButtonContainer;
	private ViewGroup bottomLeftButtonContainer;
	private ViewGroup bottomRightButtonContainer;
	private ViewGroup topButtonContainer;
	private ViewGroup topLeftButtonContainer;
	private ViewGroup topRightButtonContainer;
	/**
	 * Boxed so that null means not yet computed; isFavoritePagesFeatureEnabled fills it on first
	 * use from the festival's features.
	 */
	private Boolean favoritePagesFeatureEnabled;
	/**
	 * Boxed for the same reason; hasLinkedEvents fills it from the page's related event ids.
	 */
	private Boolean linkedEventsEnabled;
	/**
	 * Set by splitDetailButtons when an ASSOCIATED_EVENTS button passes its check. Such buttons
	 * are never placed in containers; the adapter gets this flag and linkedEventsButtonTitle
	 * instead.
	 */
	private boolean associatedEventsButtonPresent;
	private String linkedEventsButtonTitle;
	/**
	 * Read from the intent in onAppDataLoad and null when no colour extra was given. In that case
	 * openPage forwards no colour and the inline link button is built with 0.
	 */
	private Integer backgroundColor;

    /**
     * Chooses between a per-page group chat (PER_PAGE) and a one-to-one delegate chat. It also
     * decides whether a CHAT button is shown at all, through hasInfoForButton.
     */
    private PageListButtonConfig.ChatType chatType;
	/**
	 * HTML for an inline link button, built only for a BOTTOM_INLINE LINK button. It stays null
	 * otherwise and is passed to the adapter in both cases.
	 */
	private String linkButtonHtml;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// AppState has to exist before anything below uses it; loadData at the end calls back
		// onAppDataLoad through this activity's listener.
		appState = new AppState(this);

		setContentView(R.layout.activity_pagelist_details);


		// After recreation the saved chat type wins over the intent extra, restoring what
		// onSaveInstanceState wrote.
		if (savedInstance == null)
			chatType = PageListButtonConfig.ChatType.fromStringValue(getIntent().getStringExtra(EXTRA_CHAT_TYPE));
		else
            chatType = PageListButtonConfig.ChatType.fromStringValue(savedInstance.getString(STATE_CHAT_TYPE));
		// The bar location is not saved in the bundle; it is re-read from the intent every time,
		// which is kept across recreation.
		navigationButtonGroupLocation = (NavigationButtonGroupLocation)
				getIntent().getSerializableExtra(EXTRA_NAVIGATION_BUTTON_GROUP_LOCATION);
		if (navigationButtonGroupLocation == null)
			navigationButtonGroupLocation = defaultNavigationButtonGroupLocation;

		// Both groups are hidden first so that only the chosen one becomes visible;
		// configureLayoutForSinglePage may hide it again once the page list is known.
		View bottomGroup = findViewById(R.id.page_buttons_bottom);
		bottomGroup.setVisibility(View.GONE);
		View topGroup = findViewById(R.id.page_buttons_top);
		topGroup.setVisibility(View.GONE);

		if (navigationButtonGroupLocation == NavigationButtonGroupLocation.Bottom)
			navigationButtonGroupView = bottomGroup;
		else
			navigationButtonGroupView = topGroup;
		navigationButtonGroupView.setVisibility(View.VISIBLE);

		// banners is null on a fresh instance; stopping any earlier one before rebinding keeps a
		// single banner rotation running.
		if (banners != null)
			banners.stop();
		banners = (BannerView)findViewById(R.id.banners);
		banners.start();

		// Loading starts last, so the views, chatType and navigation bar that onAppDataLoad uses
		// are ready before the callback runs.
		appState.loadData(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        // Nothing is written when chatType is null, so the next onCreate passes a missing value to
        // fromStringValue.
        if (chatType != null)
            savedInstanceState.putString(STATE_CHAT_TYPE, chatType.toString());
        super.onSaveInstanceState(savedInstanceState);
    }

	private BannerView banners;
	private NavigationButtonGroupLocation navigationButtonGroupLocation;
	private View navigationButtonGroupView;

	/**
	 * Displays the detailed information for the next or previous page
	 * in the part of a sequence of related pages.
	 */
	private void openPage(long[] pageIds, String sequenceTitle, int pageIndex) {
		// Open next page
		Intent intent = new Intent(getApplicationContext(), PageDetailsActivity.class);
		// The whole id list and sequence title are forwarded so the new instance can rebuild the
		// same bar. pageIndex must lie within pageIds; the callers only offer Previous when the
		// index is above 0 and Next when the current id is not the last.
		intent.putExtra(EXTRA_PAGE_ID, pageIds[pageIndex]);
		intent.putExtra(EXTRA_PAGE_ID_LIST, pageIds);
		intent.putExtra("title", sequenceTitle);
		if (backgroundColor != null) intent.putExtra(EXTRA_BACKGROUND_COLOR, backgroundColor);
		intent.putExtra(EXTRA_NAVIGATION_BUTTON_GROUP_LOCATION, navigationButtonGroupLocation);
		startActivity(intent);
		// This intent should appear to be the same activity instance rather
		// than a newly started activity. Animating both the enter and
		// exit transitions to no-op displays just the new activity, while
		// making it appear to be the same instance as just launched it.
		overridePendingTransition(0, 0);
		// Finishing this instance keeps a single details screen on the back stack while paging, so
		// Back returns to whatever opened the sequence.
		finish();
	}

	/**
	 * The page argument is not used; a lone page only needs the navigation bar hidden.
	 */
	private void configureLayoutForSinglePage(Page page) {
		navigationButtonGroupView.setVisibility(View.GONE);
	}

    @Override
    public void onStart() {
        super.onStart();

        // messageService is set only once updateChatButtonIcon has started it for a checked-in
        // user, so no listener exists on a first start. On later starts, new unread messages
        // refresh the chat icon.
        if (messageService != null) {
            messageService.setListener(new DelegateMessagesService.UpdateListener() {
                @Override
                public void onNewUnreadMessages() {
                    updateChatButtonIcon();
                }
            });
        }

		// The listener added here is removed in onStop, which ties the registration to the visible
		// part of the lifecycle.
		appState.initLanguage();
		appState.addListener(this);

		// The synchronizer service is started on every start so that data can refresh while this
		// screen is visible.
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));

		// Restarts the banner rotation that onStop paused.
		if (banners != null)
			banners.start();
    }

	@Override
	public void onStop() {
		super.onStop();
		appState.removeListener(this);
		if (banners != null)
			banners.stop();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the tracked dialog keeps its window from outliving the activity; the network
        // callbacks check the field for null before touching it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "Switching orientation on the page details screen: " + newConfig.orientation);
        // Turning to landscape launches the slideshow screen on top of this one; this activity is
        // not finished.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            SlideshowActivity.startActivity(this);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;

		switch (item.getItemId()) {
            // The action bar's home arrow, enabled in onAppDataLoad, simply closes this screen.
            case android.R.id.home:
				finish();
				res = true;
				break;
            default:
            	res = super.onOptionsItemSelected(item);
                break;
		}
		return res;
	}

	/**
	 * Data changes are ignored here; the page stays as it was first loaded.
	 */
	@Override
	public void onAppDataChanged(DataUpdateResult dataUpdateResult) {
	}

	private AppData appData;
	private AppState appState;
	private PageDetailsFragmentAdapter adapter;
	private ViewPager pager;
	private PageIndicator pageIndicator;

	/**
	 * pageIndicator is assigned only after onAppDataLoad binds the pager, so this must not be
	 * called earlier.
	 */
	public void notifyDataSetChanged() {
		pageIndicator.notifyDataSetChanged();
	}

	/**
	 * favouriteIcon is null until a FAVORITE detail button is created, so on pages without one
	 * this does nothing.
	 */
	private void updateFavouriteIcon(boolean favourited) {
		if (favouriteIcon != null) {
			if (favourited)
				favouriteIcon.setImageResource(R.drawable.button_star_yellow);
			else
				favouriteIcon.setImageResource(R.drawable.button_star_white);
		}
	}

	/**
	 * Reads the stored favourite status from the user object; page is null until data has loaded.
	 */
	private void updateFavouriteIcon() {
		if (page != null) {
			boolean favourited = appState.getUser().isFavouritePage(page);
			updateFavouriteIcon(favourited);
		}
	}

	/**
	 * The details layout comes from the button last tapped on the landing screen, whose id
	 * AppState keeps statically.
	 */
	private long getLandingButtonId() {
		return AppState.getLastButtonId();
	}

	/**
	 * Buttons are first filtered and grouped by position, then each group is sorted and added. The
	 * looked-up landing button is used directly, so its id has to match a button in appData.
	 */
	private void setDetailButtons(AppData appData) {
		Button landingButton = appData.findButton(getLandingButtonId());
		List<IDetailButton> detailButtons = landingButton.getDetailButtons();

		Map<IDetailButton.Position, List<IDetailButton>> detailButtonsMap = splitDetailButtons(detailButtons, appData);
		for (Position position:detailButtonsMap.keySet())
			createDetailButtons(position, detailButtonsMap.get(position));
	}

	private void createDetailButtons(Position position, List<IDetailButton> detailButtons) {
		if (detailButtons == null || detailButtons.isEmpty())
			return;
		// Sorts in place by IDetailButton's natural order. Left buttons are appended and right
		// buttons are inserted at index 0, so on both sides the first sorted button ends up
		// nearest the outer edge.
		Collections.sort(detailButtons);
		for (IDetailButton button:detailButtons)
			addDetailButton(position, button);
	}

	private void addDetailButton(Position position, IDetailButton button) {
		// A BOTTOM_INLINE LINK button becomes HTML shown inside the page content rather than a
		// view. With no background colour the value 0 is used, giving a fill of #000000 and a
		// border of #000000.
		if (position == Position.BOTTOM_INLINE && button.getFunction() == IDetailButton.Function.LINK)
			linkButtonHtml = buildLinkButtonHtml(page.getUrl(), button.getTitle(),
					(backgroundColor != null) ? backgroundColor : 0);
		else {
			View buttonView = createDetailButtonView(button);
			addDetailButton(position, buttonView);
			setDetailButtonClickHandler(button.getFunction(), buttonView);
			// The chat icon is set only after the view exists, because updateChatButtonIcon writes
			// into chatIcon, which createDetailButtonView has just assigned.
			switch (button.getFunction()) {
			case CHAT:
				updateChatButtonIcon();
				break;
			}
		}
	}


	/**
	 * Fills numbered placeholders in an HTML template: {1} is the link, {2} the background as
	 * #RRGGBB, {3} a border at 80% of each channel, and {4} the title text as given. A null url
	 * yields an empty string, so the caller can embed the result in every case.
	 */
	public static String buildLinkButtonHtml(URL url, String buttonTitle, int buttonBackColor) {
		String linkButtonHtml;
		if (url == null)
			linkButtonHtml = "";
		else {
			String buttonHtml = "<br/>"
					+ " <a href=\"{1}\" style=\"text-decoration: none; color: inherit; font-weight: bold; font-family: helvetica;\">"
					+ "<div style=\"background-color: {2}; border: 1px solid {3}; padding: 0px 0px 10px 0px; height: 40px; -webkit-border-radius: 10px; margin-left: auto; margin-right:auto; width:70%; text-align: center; font-weight: bold; color: #ffffff; \">"
					+ "<p>{4}</p>"
					+ "</div>"
					+ "</a>";
			buttonHtml = buttonHtml.replace("{1}", url.toString());
			// Compute the darker border color
			buttonHtml = buttonHtml.replace("{2}", String.format("#%06X", (0xFFFFFF & buttonBackColor)));
			// Each channel is scaled by 0.8 and truncated. For #FF0000, red 255 becomes 204 while
			// green and blue stay 0, giving a border of #CC0000.
			int borderColor = Color.rgb((int)(0.8 * Color.red(buttonBackColor)), (int)(0.8 * Color.green(buttonBackColor)), (int)(0.8 * Color.blue(buttonBackColor)));
			buttonHtml = buttonHtml.replace("{3}", String.format("#%06X", (0xFFFFFF & borderColor)));
			buttonHtml = buttonHtml.replace("{4}", buttonTitle);

			linkButtonHtml = buttonHtml;
		}
		return linkButtonHtml;
	}

	/**
	 * Positions without a container, such as BOTTOM_INLINE, add nothing here.
	 */
	private void addDetailButton(Position position, View buttonView) {
		ViewGroup container = getButtonContainer(position);

		// TODO: Look up desired button size
		if (container != null) {
			// Buttons are square: the detail_button_height dimension is used for both width and
			// height.
			int buttonSize = (int) getResources().getDimension(R.dimen.detail_button_height);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					buttonSize, buttonSize);

			int marginHorizontal = (int) getResources().getDimension(R.dimen.detail_button_margin_horizontal);
			int marginVertical = (int) getResources().getDimension(R.dimen.detail_button_margin_vertical);
			// TODO: Adjust spaces between buttons

			if (position == IDetailButton.Position.BOTTOM_RIGHT
					|| position == IDetailButton.Position.TOP_RIGHT) {
				// Right-hand buttons take their horizontal margin on the right and are prepended,
				// so each later button sits to the left of the earlier ones.
				layoutParams.setMargins(0, marginVertical, marginHorizontal, marginVertical);
				container.addView(buttonView, 0, layoutParams); // Buttons on the right are inserted at the front
			}
			else
			if (position == IDetailButton.Position.BOTTOM_LEFT
					|| position == IDetailButton.Position.TOP_LEFT) {
				layoutParams.setMargins(marginHorizontal, marginVertical, 0, marginVertical);
				container.addView(buttonView, layoutParams);
			}

			// The side container and its parent row are made visible when a button is added to
			// them, so rows with no buttons keep whatever visibility the layout gave them.
			container.setVisibility(View.VISIBLE);

			if (position == IDetailButton.Position.TOP_LEFT || position == IDetailButton.Position.TOP_RIGHT)
				getTopButtonContainer().setVisibility(View.VISIBLE);
			else
			if (position == IDetailButton.Position.BOTTOM_LEFT || position == IDetailButton.Position.BOTTOM_RIGHT)
				getBottomButtonContainer().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps a position to its lazily found container; BOTTOM_INLINE gives null.
	 */
	private ViewGroup getButtonContainer(Position position) {
		ViewGroup container = null;

		switch (position) {
			case BOTTOM_INLINE:
				break;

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
		}

		return container;
	}

	/**
	 * Each container getter caches the findViewById result in its field on first use, so later
	 * calls skip the view lookup.
	 */
	private ViewGroup getTopLeftButtonContainer() {
		if (topLeftButtonContainer == null)
			topLeftButtonContainer = (ViewGroup)findViewById(R.id.top_left_button_container);
		return topLeftButtonContainer;
	}

	private ViewGroup getTopRightButtonContainer() {
		if (topRightButtonContainer == null)
			topRightButtonContainer = (ViewGroup)findViewById(R.id.top_right_button_container);
		return topRightButtonContainer;
	}

	private ViewGroup getBottomLeftButtonContainer() {
		if (bottomLeftButtonContainer == null)
			bottomLeftButtonContainer = (ViewGroup)findViewById(R.id.bottom_left_button_container);
		return bottomLeftButtonContainer;
	}

	private ViewGroup getBottomRightButtonContainer() {
		if (bottomRightButtonContainer == null)
			bottomRightButtonContainer = (ViewGroup)findViewById(R.id.bottom_right_button_container);
		return bottomRightButtonContainer;
	}

	private ViewGroup getBottomButtonContainer() {
		if (bottomButtonContainer == null)
			bottomButtonContainer = (ViewGroup)findViewById(R.id.bottom_button_container);
		return bottomButtonContainer;
	}

	private ViewGroup getTopButtonContainer() {
		if (topButtonContainer == null)
			topButtonContainer = (ViewGroup)findViewById(R.id.top_button_container);
		return topButtonContainer;
	}

	/**
	 * Assigned by createDetailButtonView for FAVORITE and CHAT buttons, and null on pages where no
	 * such button was created.
	 */
	private ImageView favouriteIcon;
	private ImageView chatIcon;

	private View createDetailButtonView(final IDetailButton button) {
		ImageView imageView = new ImageView(this);
		// The icon comes from the button's function, so two buttons with the same function look
		// the same.
		imageView.setImageResource(button.getFunction().getIconResourceId());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		switch (button.getFunction()) {
			case CHAT:
				chatIcon = imageView;
				break;

			case FAVORITE:
				favouriteIcon = imageView;
				break;
		}

		return imageView;
	}

	/**
	 * ASSOCIATED_EVENTS and FREE views get no click handler; a FREE view is display only.
	 */
	private void setDetailButtonClickHandler(IDetailButton.Function function, View buttonView) {
		switch (function) {
			case ASSOCIATED_EVENTS:
				break;

			case CHAT:
				buttonView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onDetailButtonChatClicked();
					}
				});
				break;

			case EMAIL_US:
				buttonView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onDetailButtonEmailUsClicked();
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

			case FAVORITE:
				buttonView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onDetailButtonFavouriteClicked();
					}
				});

				// The star has to show the stored status as soon as the button exists, not only
				// after the first tap.
				updateFavouriteIcon();
				break;

			case CHECKIN_ATTENDEE:
				buttonView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onDetailButtonCheckinAttendeeClicked();
					}
				});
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

			case TWITTER_SHARE:
				buttonView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onDetailButtonShareClicked();
					}
				});
				break;

			case FREE:
				break;
		}
	}

	/**
	 * Reached only through a LINK button, which hasInfoForButton shows only when the page URL is
	 * non-null. Request code 0 is not handled in onActivityResult.
	 */
	protected void onDetailButtonLinkClicked() {
		Intent intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
		intent.putExtra(WebBrowserActivity.EXTRA_URL, page.getUrl().toString());
		startActivityForResult(intent, 0);
	}

	/**
	 * There are four cases. A user checked in as this page is offered check-out. With nothing
	 * pending, the check-in confirmation starts. A pending email confirmation for this page has
	 * its status polled, while one for another page prompts before it is dropped. A check-in as
	 * some other page throws IllegalStateException.
	 */
	protected void onDetailButtonCheckinAttendeeClicked() {
		DelegatesChatCheckInInfo checkinInfo = appState.getDelegatesChatCheckInInfo();
		if (checkinInfo != null) {
			if (page.getId() == checkinInfo.getSelfPageId())
				dialog = showAttendeeCheckoutDialog();
			else
				throw new IllegalStateException("Shouldn't get here");
		}
		else {
			AppState.EmailConfirmationData pendingVerificationData = appState.getEmailConfirmationData();

			if (pendingVerificationData == null)
                dialog = showUserCheckInConfirmationDialog(appData);
			else
			if (page.getId() == pendingVerificationData.getDelegatePageId())
				checkEmailVerificationStatus(pendingVerificationData.getConfirmationCode(),
						pendingVerificationData.getEmail(), appData);
			else
				dialog = showEmailVerificationIsInProgressForDifferentUserDialog(pendingVerificationData, appData);
		}
	}

	/**
	 * The shown dialog is returned so the caller can keep it in dialog; only Yes sends the
	 * check-out request.
	 */
	private Dialog showAttendeeCheckoutDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(getString(R.string.page_details_checkout_confirmation_title))
				.setMessage(getString(R.string.page_details_checkout_confirmation_body))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						checkOutDelegatesChatUser(appData);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	protected void onDetailButtonTicketWebsiteClicked() {
		// Internal ticket pages open in the in-app browser under the buy-tickets title. Others go
		// to any app that handles ACTION_VIEW, and if there is none only a warning is logged.
		if (page.isInternal())
			WebBrowserActivity.startActivityForUrl(this, getString(R.string.buy_tickets), page.getTicketUrl().toString());
		else {
			URL ticketUrl = page.getTicketUrl();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ticketUrl.toExternalForm()));
			try {
				startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				Log.w(TAG, "Could not find a web browser app");
			}
		}
	}

	protected void onDetailButtonEmailUsClicked() {
		// The message/rfc822 type narrows the targets to mail apps, and the body HTML is turned
		// into styled text. FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET drops the composer when the task
		// is reset from the launcher.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		String emailRecipient = page.getEmailRecipient();
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailRecipient});
    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, page.getEmailSubject());
    	Spanned emailBodyFormatted = Html.fromHtml(page.getEmailBody());
    	emailIntent.putExtra(Intent.EXTRA_TEXT, emailBodyFormatted);
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
			startActivity(emailIntent);
		}
		catch (ActivityNotFoundException e) {
			Log.w(TAG, "Could not find an app that sends emails");
    }
	}

	protected void onDetailButtonTicketPhoneClicked() {
		PackageManager pm = getPackageManager();
		String phoneNumber = page.getTicketPhoneNumber();
		// Devices without telephony cannot dial, so the number is shown in a dialog instead.
		if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber));
			try {
				startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				Log.w(TAG, "Could not find an app that handles telephone intents");
			}
		}
		else
			DisplayPhoneNumberDialog.showDialog(this, phoneNumber);
	}

	protected void onDetailButtonNotesClicked() {
    	// Opening notes on a page also marks it as a favourite when favourites are enabled, and
    	// the star is refreshed to match.
    	if (isFavoritePagesFeatureEnabled()) {
    		appState.getUser().setPageFavouriteStatus(page, true);
    		updateFavouriteIcon();
    	}

    	String pageTitle = page.getTitle();
    	NotesActivity.startActivity(this, pageTitle, "page", page.getId(),
				NotesActivity.generateEmailDetails(pageTitle, page.getBody()));
	}

	protected void onDetailButtonMapClicked() {
		// page.getPlace() is non-null here because MAP buttons only appear when hasInfoForButton
		// found a place whose coordinates are not NaN.
		MapDisplayActivity.startActivity(this, page.getTitle(), page.getPlace().getId(), null);
	}

	protected void onDetailButtonShareClicked() {
		// Shares the page's tweet text through the system chooser, so any app that accepts plain
		// text can receive it.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, page.getTweetMessage());
		sendIntent.setType("text/plain");
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_share_description)));
	}

	protected void onDetailButtonFavouriteClicked() {
		// toggleFavouritePage returns the new state, which sets the star directly without reading
		// the status again.
		boolean favourited = appState.getUser().toggleFavouritePage(page);
		updateFavouriteIcon(favourited);
	}

	private Page page;

	@Override
	public void onAppDataLoad(AppData appData) {
		this.appData = appData;

		Bundle extras = getIntent().getExtras();
		Festival festival = appData.getFestival();

		// -1 is used when the extra is missing. If findPageById finds no page for it, the screen
		// closes with a toast.
		final long pageId = extras.getLong(EXTRA_PAGE_ID, -1); // TODO - remove bad id constant
		page = appData.findPageById(pageId);

		if (page == null) {
			Log.d(TAG, "Page not found: "+pageId);
			Toast.makeText(this, R.string.PageDetailsPageNotFound, Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			final String screenTitle = getIntent().getStringExtra("title");
			if (screenTitle != null)
				setTitle(screenTitle);
			TextView view = (TextView) findViewById(R.id.page_title_text);
			view.setText(page.getTitle());

			// Reset on each load, so a missing extra leaves the title colour unchanged. The -1
			// default is never used because hasExtra is checked first.
			backgroundColor = null;
			if (getIntent().hasExtra(EXTRA_BACKGROUND_COLOR)) {
				backgroundColor = getIntent().getIntExtra(EXTRA_BACKGROUND_COLOR, -1);
				view.setBackgroundColor(backgroundColor);
			}
			Integer textColor = null;
			if (getIntent().hasExtra(EXTRA_TEXT_COLOR)) {
				textColor = getIntent().getIntExtra(EXTRA_TEXT_COLOR, 0);
				view.setTextColor(textColor);
			}
			
			// Buttons must be set before the adapter is built, because setDetailButtons fills
			// associatedEventsButtonPresent, linkedEventsButtonTitle and linkButtonHtml, which the
			// adapter receives.
			setDetailButtons(appData);
			adapter = new PageDetailsFragmentAdapter(
					getSupportFragmentManager(), this, page, festival.getTimezone(),
					associatedEventsButtonPresent && hasLinkedEvents(), linkedEventsButtonTitle,
					textColor, backgroundColor, linkButtonHtml);

			if (getIntent().hasExtra(EXTRA_PAGE_ID_LIST)) {
				final long[] pageIds = getIntent().getExtras().getLongArray(EXTRA_PAGE_ID_LIST);
				// A list of zero or one ids hides the bar, as for a lone page.
				if (pageIds.length <= 1)
					configureLayoutForSinglePage(page);
				else {
					TextView titleTextView = (TextView)navigationButtonGroupView.findViewById(R.id.sequence_page_title);
					titleTextView.setText(page.getTitle());

					// Linear search for the current id; if it is absent, index ends at
					// pageIds.length. Example: with ids [5, 8, 9] and page 8 the index is 1, so
					// Previous opens 5 and Next opens 9.
					int index = 0;
					while (index < pageIds.length && pageIds[index] != pageId)
						index++;
					final int pageIndex = index;

					View prevButton = navigationButtonGroupView.findViewById(R.id.previous_page_button);
					if (index == 0)
						prevButton.setVisibility(View.GONE);
					else
						prevButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openPage(pageIds, screenTitle, pageIndex - 1);
							}
						});

					View nextButton = navigationButtonGroupView.findViewById(R.id.next_page_button);
					// Next is hidden when the current page is the last id in the list; otherwise
					// it opens the entry after pageIndex.
					if (pageIds[pageIds.length - 1] == pageId)
						nextButton.setVisibility(View.GONE);
					else
						nextButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openPage(pageIds, screenTitle, pageIndex + 1);
							}
						});
				}
			}
			else
				configureLayoutForSinglePage(page);

			// Binding the tab indicator to the pager keeps the tab titles in step with swipes.
			if (adapter != null) {
				pager = (ViewPager) findViewById(R.id.pager);
				pager.setAdapter(adapter);
				pageIndicator = (TabPageIndicator) findViewById(R.id.titles);
				pageIndicator.setViewPager(pager);
			}

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// The notes flag is cleared in the intent after use, so a later data load on the same
			// intent does not open notes again.
			if (getIntent().getBooleanExtra(EXTRA_ACTION_NOTES, false)) {
				getIntent().putExtra(EXTRA_ACTION_NOTES, false);
				onButtonNotesClicked(page.getTitle());
			}
		}
	}

	/**
	 * Opens notes for the page without the favourite marking that onDetailButtonNotesClicked does.
	 */
	private void onButtonNotesClicked(String pageTitle) {
		NotesActivity.startActivity(this, pageTitle, "page", page.getId(),
				NotesActivity.generateEmailDetails(pageTitle, page.getBody()));
	}

	/**
	 * Obtained through getInstance in updateChatButtonIcon and null until then.
	 */
	private DelegateMessagesService messageService;
    /**
     * Holds the single progress or alert dialog this screen currently tracks. Each network
     * callback dismisses and clears it before it shows the next one.
     */
    private Dialog dialog;


	/**
	 * Shown when a delegate chat is tapped without a check-in; the button only closes the dialog.
	 */
	private void showChatInfoMessage() {
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.page_details_delegate_chat_info_title)
				.setMessage(getString(R.string.page_details_delegate_chat_info))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

    /**
     * In PER_PAGE mode the icon is always plain green. Otherwise a checked-in user has the message
     * service started for their own page, and the icon shows a checkmark on that page, a red dot
     * on a checked-in page with unread messages, green on other checked-in pages and grey
     * elsewhere. Without a check-in, checked-in pages show green and the rest grey.
     */
    private void updateChatButtonIcon() {
		if (chatType == PageListButtonConfig.ChatType.PER_PAGE)
			chatIcon.setImageResource(R.drawable.chat_green);
		else {
			DelegatesChatCheckInInfo checkinInfo = appState.getDelegatesChatCheckInInfo();
			PageTag checkedInTag = appData.getPageTag("checkedin");
			if (checkinInfo != null) {
				messageService = DelegateMessagesService.getInstance(getApplicationContext());
				messageService.start(checkinInfo.getSelfPageId(), checkinInfo.getPageTitle());

				if (page.getId() == checkinInfo.getSelfPageId())
					chatIcon.setImageResource(R.drawable.green_chat_grey_checkmark);
				else
					if (checkedInTag != null && page.hasTag(checkedInTag.getId())) {
						if (messageService.hasUnreadUserMessages(page.getId()))
							chatIcon.setImageResource(R.drawable.green_chat_w_red_dot_sq);
						else
							chatIcon.setImageResource(R.drawable.chat_green);
					} else
						chatIcon.setImageResource(R.drawable.chat_grey);
			} else if (checkedInTag != null && page.hasTag(checkedInTag.getId()))
				chatIcon.setImageResource(R.drawable.chat_green);
			else
				chatIcon.setImageResource(R.drawable.chat_grey);
		}
	}

	/**
	 * Dispatches on the chat mode read in onCreate.
	 */
	protected void onDetailButtonChatClicked() {
		if (chatType == PageListButtonConfig.ChatType.PER_PAGE)
			startGroupChat();
		else
			startDelegateChat();
	}

	private void startGroupChat() {
		// A delegate check-in is reused as the group chat identity, then a saved name
		// registration. If neither exists, the user is asked for a name.
		DelegatesChatCheckInInfo checkinInfo = appState.getDelegatesChatCheckInInfo();
		if (checkinInfo == null)
			checkinInfo = appState.getSavedGroupChatRegistration();

		if (checkinInfo != null)
			openGroupChatActivity(checkinInfo);
		else
			showUserNameEntryDialog();
	}

	void openGroupChatActivity(DelegatesChatCheckInInfo registration) {
		// The room URL combines the user's id, this page's id, the display name and the app id.
		// The result comes back to onActivityResult under REQUEST_CODE_START_CHAT.
		String chatRoomUrl = AppState
				.createGroupChatRoomUrl(registration.getSelfPageId(), page.getId(),
						registration.getPageTitle(), appState.getAppId());
		Intent intent = new Intent(this, WebBrowserActivity.class);
		intent.putExtra(WebBrowserActivity.EXTRA_TITLE, "Chat"); // TODO - get from resources
		intent.putExtra(WebBrowserActivity.EXTRA_URL, chatRoomUrl);
		startActivityForResult(intent, REQUEST_CODE_START_CHAT);
	}

	private void showUserNameEntryDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.gorupChatUserNameEntryDialogTitle);

		View view = getLayoutInflater().inflate(R.layout.string_entry_view, null);
		final EditText edit = (EditText)view.findViewById(R.id.stringEditText);
		builder.setView(view);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener( ) {
			public void onClick(DialogInterface dialog, int clickedIndex) {
				onUserNameEntered(edit.getText().toString());
			}
		});
		// A null listener on Cancel just closes the dialog.
		builder.setNegativeButton(R.string.cancel, null );

		builder.show();
	}

	protected void onUserNameEntered(String userName) {
		// A name made only of whitespace counts as empty after trimming.
		userName = userName.trim();
		if (userName.isEmpty())
			Toast.makeText(this, "No user name was entered", Toast.LENGTH_LONG).show();
		else {
			// Generate a random ID
			long minId = 1000L;
			long maxId = 100000L;
			Random random = new SecureRandom();

			// nextDouble lies in [0, 1), so the ids fall between 1000 and 99999. A draw of 0.5
			// gives 1000 + 0.5 × 99000 = 50500. The registration is saved and found again by
			// startGroupChat, so later chats reuse this id.
			long id = minId + (long)(random.nextDouble() * (maxId - minId));
			// Creates a registration using the randomly generated id
			DelegatesChatCheckInInfo registration = new DelegatesChatCheckInInfo();
			registration.setPageTitle(userName);
			registration.setSelfPageId(id);

			appState.saveGroupChatRegistration(registration);

			openGroupChatActivity(registration);
		}
	}

	/**
	 * Starts an individual messaging session between two app users.
	 */
	void startDelegateChat() {
		DelegatesChatCheckInInfo checkinInfo = appState.getDelegatesChatCheckInInfo();
		// Chatting with one's own page does nothing. For another page, its messages are marked
		// read when the chat opens and again when it returns.
		if (checkinInfo != null) {
    		if (page.getId() != checkinInfo.getSelfPageId()) {
    			String chatRoomUrl = AppState.createChatRoomUrl(checkinInfo.getSelfPageId(), page.getId(),
    				checkinInfo.getPageTitle(), appState.getAppId());
    			Intent intent = new Intent(this, WebBrowserActivity.class);
    			intent.putExtra(WebBrowserActivity.EXTRA_TITLE, "Chat"); // TODO - get from resources
    			intent.putExtra(WebBrowserActivity.EXTRA_URL, chatRoomUrl);
    			startActivityForResult(intent, REQUEST_CODE_START_CHAT);
    			DelegateMessagesService service = DelegateMessagesService.getInstance(getApplicationContext());
    			service.markAsRead(page.getId());
    		}
		}
		else
			showChatInfoMessage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only chat returns are handled, and the result code is ignored, so closing the chat by
		// any means marks the page as read.
		switch (requestCode) {
		case REQUEST_CODE_START_CHAT:
			DelegateMessagesService service = DelegateMessagesService.getInstance(getApplicationContext());
			service.markAsRead(page.getId());
			break;
        }
	}

	private Dialog showEmailVerificationIsInProgressForDifferentUserDialog(
			AppState.EmailConfirmationData pendingVerificationData, final AppData appData) {
		String bodyFormat = getString(R.string.delegateEmailVerificationInProgressForDifferentUserDialogBody);
		// The format gets, in order, the pending user's page title, the pending email and this
		// page's title; Html.fromHtml then renders any markup in the string resource.
		String body = String.format(bodyFormat, pendingVerificationData.getDelegatePageTitle(), pendingVerificationData.getEmail(), page.getTitle());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(Html.fromHtml(body));

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Yes discards the other pending confirmation before offering check-in for this
				// page.
				appState.clearEmailConfirmationData();
				showCheckinOptions(appData);
			}
		});

		builder.setNegativeButton(R.string.no, null);

		return builder.show();
	}

	private Dialog showUserCheckInConfirmationDialog(final AppData appData) {
		// Yes leads on to showCheckinOptions; No leaves all state unchanged.
		return new AlertDialog.Builder(this)
			.setTitle("Check In")
			.setMessage(String.format("Do you want to check in as '%s'?", page.getTitle()))
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showCheckinOptions(appData);
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			})
			.show();
	}

	private void showCheckinOptions(AppData appData) {
		List<DelegateCheckinMethod> checkinMethods = getCheckinMethods(appData);
		// Check-in happens at once only when TRUSTED is the single method. getCheckinMethods
		// always returns EMAIL, preceded by TRUSTED when trust is enabled, so the picker is shown
		// in both of its results.
		if (checkinMethods == null
				|| (checkinMethods.size() == 1 && checkinMethods.get(0) == DelegateCheckinMethod.TRUSTED))
			checkInDelegatesChatUser(appData);
		else
			showDelegateCheckInMethodSelectionDialog(checkinMethods, appData);
	}

	private List<DelegateCheckinMethod> getCheckinMethods(AppData appData) {
		List<DelegateCheckinMethod> res = new ArrayList<DelegateCheckinMethod>();
		if (appData.getFestival().isChatAuthByTrustEnabled())
			res.add(DelegateCheckinMethod.TRUSTED);
		res.add(DelegateCheckinMethod.EMAIL);
		return res;
	}

	private AlertDialog showDelegateCheckInMethodSelectionDialog(
			final List<DelegateCheckinMethod> methods, final AppData appData) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delegateCheckinMethodSelectionDialogTitle);
		List<String> listItems = new ArrayList<String>();
		for (DelegateCheckinMethod checkinMethod:methods)
			listItems.add(getString(checkinMethod.getDescriptionResId()));

		// Item indices follow methods, so selectedIndex maps straight back to the chosen method.
		final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInstance, int selectedIndex) {
				onDelegateCheckinMethodSelected(methods.get(selectedIndex), appData);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		return builder.show();
	}

	/**
	 * Shows a progress dialog the user cannot cancel, then asks the server whether the code sent
	 * to email has been confirmed. A reply with confirmed true clears the pending data and checks
	 * the user in. False keeps the data and shows a dialog whose No clears it. Unparsable JSON
	 * clears the data and shows an error.
	 */
	protected void checkEmailVerificationStatus(String confirmationCode, final String email, final AppData appData) {
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setConverter(new StringConverter())
				.setEndpoint("https://cms.example")
				.build();

		CmsService cmsService = restAdapter.create(CmsService.class);
		final long appId = appState.getAppId();

		dialog = ProgressDialog.show(this,
				getString(R.string.delegateEmailVerificationStatusDialogTitle),
				getString(R.string.delegateEmailVerificationStatusDialogBody),
				/* indeterminate */ true, /* cancelable */ false, null);

		cmsService.checkEmailConfirmationStatus(appId, confirmationCode, email, new retrofit.Callback<String>() {
			@Override
			public void success(String data, Response response) {
				// The progress dialog is dropped before parsing, so whichever dialog follows
				// becomes the tracked one.
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}

				try {
					JSONObject jsonResult = new JSONObject(data);

					boolean confirmed = jsonResult.getBoolean("confirmed");
					if (confirmed) {
						appState.clearEmailConfirmationData();
						checkInDelegatesChatUser(appData);
					}
					else
						dialog = showEmailVerificationStatusUnconfirmed();
				} catch (JSONException e) {
					appState.clearEmailConfirmationData();
					showErrorMessage(getString(R.string.delegateEmailVerificationStatusErrorDialogBody));
					Crashlytics.log(Log.ERROR, TAG, "Email confirmation status check failed: " + e.getMessage());
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// A network failure keeps the pending confirmation. The follow-up dialog appears
				// only if the progress dialog was still tracked, and its No button clears the
				// data.
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
					dialog = showEmailVerificationStatusCheckFailed();
				}
			}
		});
	}

	/**
	 * Yes keeps the pending data for a later retry; No discards it.
	 */
	protected Dialog showEmailVerificationStatusCheckFailed() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.delegateEmailVerificationStatusCheckFailedDialogBody)
				.setPositiveButton(android.R.string.yes, null)
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						appState.clearEmailConfirmationData();
					}
				})
				.show();
	}

	protected Dialog showEmailVerificationStatusUnconfirmed() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.delegateEmailVerificationStatusUnconfirmedDialogTitle)
				.setMessage(R.string.delegateEmailVerificationStatusUnconfirmedDialogBody)
				.setPositiveButton(R.string.yes, null)
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						appState.clearEmailConfirmationData();
					}
				})
				.show();
	}

	/**
	 * EMAIL first collects an address, while TRUSTED checks in straight away.
	 */
	protected void onDelegateCheckinMethodSelected(
			DelegateCheckinMethod delegateCheckinMethod, final AppData appData) {
		switch (delegateCheckinMethod) {
			case EMAIL:
				showEmailEntryDialog();
				break;

			case TRUSTED:
				checkInDelegatesChatUser(appData);
				break;
		}
	}

	private Dialog showEmailEntryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delegateEmailEntryDialogTitle);

		View view = getLayoutInflater().inflate(R.layout.email_entry_view, null);
		final EditText edit = (EditText)view.findViewById(R.id.emailEntryViewEmailEditText);
		builder.setView(view);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener( ) {
			public void onClick(DialogInterface dialog, int clickedIndex) {
				// The address is sent as typed, with no trimming or format check here.
				requestEmailConfirmation(edit.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.cancel, null );

		return builder.show();
	}

	/**
	 * Posts {"email": address} and expects a JSON reply holding a code. On success the code, the
	 * email and this page's id and title are stored as pending data, which
	 * onDetailButtonCheckinAttendeeClicked later uses to poll the status.
	 */
	private void requestEmailConfirmation(final String email) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("email", email);
		} catch (JSONException e) {
			Crashlytics.logException(e);
			return;
		}

		RestAdapter restAdapter = new RestAdapter.Builder()
				.setConverter(new StringConverter())
				.setEndpoint("https://cms.example")
				.build();

		CmsService cmsService = restAdapter.create(CmsService.class);
		final long appId = appState.getAppId();

		dialog = ProgressDialog.show(this,
				getString(R.string.delegateEmailVerificationRequestDialogTitle),
				getString(R.string.delegateEmailVerificationRequestDialogBody),
				/* indeterminate */ true, /* cancelable */ false, null);

		TypedJsonString sendData = new TypedJsonString(payload.toString());
		cmsService.requestEmailConfirmation(appId, sendData, new retrofit.Callback<String>() {
			@Override
			public void success(String data, Response response) {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}

				String confirmationCode;
				try {
					JSONObject jsonResult = new JSONObject(data);
					confirmationCode = jsonResult.getString("code");
				} catch (JSONException e) {
					showErrorMessage(getString(R.string.delegateEmailVerificationRequestErrorDialogBody));
					Crashlytics.log(Log.ERROR, TAG, "Email confirmation request failed: " + e.getMessage());
					return;
				}

				appState.setEmailConfirmationData(confirmationCode, email, page.getId(), page.getTitle());

				dialog = new AlertDialog.Builder(PageDetailsActivity.this)
						.setTitle(R.string.success)
						.setMessage(R.string.delegateEmailVerificationRequestSuccessDialogBody)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}

			@Override
			public void failure(RetrofitError e) {
				// The error dialog appears only if the progress dialog was still tracked; the
				// failure is logged either way.
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
					showErrorMessage(getString(R.string.delegateEmailVerificationRequestErrorDialogBody));
				}
				Crashlytics.log(Log.ERROR, TAG, "Email confirmation request failed: " + e.getMessage());
			}
		});
	}

	/**
	 * Sends the page's tag ids as its new tagIds with the checked-in tag added if it is missing;
	 * null ids are dropped. Example: tags [3, 7] with checked-in tag 9 become [3, 7, 9], while [3,
	 * 9] stays [3, 9].
	 */
	protected void checkInDelegatesChatUser(AppData appData) {
		PageTag checkedInTag = appData.getPageTag("checkedin");
		List<Long> pageTagIds = page.getTagIds();
		JSONArray newPageTagIds = new JSONArray();
		boolean checkedInTagFound = false;
		for (Long tagId:pageTagIds) {
			if (tagId != null)
				if (tagId == checkedInTag.getId()) {
					checkedInTagFound = true;
					newPageTagIds.put(tagId);
				}
				else
					newPageTagIds.put(tagId);
		}

		if (!checkedInTagFound)
			newPageTagIds.put(checkedInTag.getId());

		JSONObject pageUpdateObj = new JSONObject();
		try {
			pageUpdateObj.put("tagIds", newPageTagIds);
		} catch (JSONException e) {
			Crashlytics.logException(e);
			Toast.makeText(this, "Check in failed: " + e.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		RestAdapter restAdapter = new RestAdapter.Builder()
			.setConverter(new StringConverter())
			.setEndpoint("https://cms.example")
			.build();

		CmsService cmsService = restAdapter.create(CmsService.class);

		dialog = ProgressDialog.show(this,
				getString(R.string.page_details_checkin_progress_title),
				getString(R.string.page_details_checkin_progress),
				/* indeterminate */ true, /* cancelable */ false, null);

		TypedJsonString sendData = new TypedJsonString(pageUpdateObj.toString());
		// The reply body goes to onCmsCheckinComplete, which records the check-in locally.
		cmsService.updatePage(appState.getAppId(), AppState.API_VERSION, page.getId(), sendData, new retrofit.Callback<String>() {
			@Override
			public void failure(RetrofitError error) {
				Crashlytics.log(Log.ERROR, TAG, "Faield to check-in: " + error.getMessage());
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
					showErrorMessage(getString(R.string.page_details_checkin_failed));
				}
			}

			@Override
			public void success(String data, Response response) {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				onCmsCheckinComplete(data, page, true);
			}
		});
	}

	/**
	 * Saves this page as the user's check-in identity, shows the checkmark icon, and then
	 * refreshes the cached page. A null body adds the checked-in tag locally when
	 * publishCheckinStatus is set, and a JSON body replaces the page with the parsed one. The
	 * message service is then started for the resulting page.
	 */
	private void onCmsCheckinComplete(String data, Page page, boolean publishCheckinStatus) {
		// Update the user data in cache
		DelegatesChatCheckInInfo checkinInfo = new DelegatesChatCheckInInfo();
		checkinInfo.setSelfPageId(page.getId());
		checkinInfo.setPageTitle(page.getTitle());
		appState.setDelegatesChatCheckInInfo(checkinInfo);

		chatIcon.setImageResource(R.drawable.green_chat_grey_checkmark);

		Page newPage = null;
		if (data == null) {
			// Update page appData
			if (publishCheckinStatus) {
				PageTag checkedInTag = appData.getPageTag("checkedin");
				if (checkedInTag != null) {
					page.addTag(checkedInTag.getId());
					appData.updatePage(page);
				}
			}
			newPage = page;
		} else
			try {
				JSONObject updatedObj = new JSONObject(data);
				newPage = new JsonPage(updatedObj, appData);
				appData.updatePage(newPage);
			} catch (JSONException e) {
				Crashlytics.logException(e);
				// The page as it was is used when the response is not a page
				newPage = page;
			}

		DelegateMessagesService service =
				DelegateMessagesService.getInstance(getApplicationContext());
		service.start(newPage.getId(), newPage.getTitle());
	}

	/**
	 * Sends the page's tag ids with every copy of the checked-in tag removed, dropping nulls.
	 * Example: [3, 9, 7] with tag 9 becomes [3, 7].
	 */
	protected void checkOutDelegatesChatUser(AppData appData) {
		PageTag checkedInTag = appData.getPageTag("checkedin");
		List<Long> pageTagIds = page.getTagIds();
		JSONArray newPageTagIds = new JSONArray();
		for (Long tagId:pageTagIds) {
			if (tagId != null)
				if (tagId != checkedInTag.getId())
					newPageTagIds.put(tagId);
		}

		JSONObject pageUpdateObj = new JSONObject();
		try {
			pageUpdateObj.put("tagIds", newPageTagIds);
		} catch (JSONException e) {
			Crashlytics.logException(e);
			Toast.makeText(this, "Check out failed: " + e.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		RestAdapter restAdapter = new RestAdapter.Builder()
			.setConverter(new StringConverter())
			.setEndpoint("https://cms.example")
			.build();

		CmsService cmsService = restAdapter.create(CmsService.class);

		dialog = ProgressDialog.show(this,
				getString(R.string.page_details_checkout_progress_title),
				getString(R.string.page_details_checkout_progress),
				/* indeterminate */ true, /* cancelable */ false, null);

		TypedJsonString sendData = new TypedJsonString(pageUpdateObj.toString());
		cmsService.updatePage(appState.getAppId(), AppState.API_VERSION, page.getId(), sendData, new retrofit.Callback<String>() {
			@Override
			public void failure(RetrofitError error) {
				Crashlytics.log(Log.ERROR, TAG, "Faield to check-out: " + error);
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
					showErrorMessage(getString(R.string.page_details_checkout_failed));
				}
			}

			@Override
			public void success(String data, Response response) {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}

				// Update the user data in cache
				onCmsCheckoutComplete(data, page);
			}
		});
	}

	/**
	 * Clears the stored check-in and greys the chat icon. The cached page is updated from the
	 * reply, or the tag is removed locally when there is no body, and the message service is
	 * stopped.
	 */
	private void onCmsCheckoutComplete(String data, Page page) {
		appState.setDelegatesChatCheckInInfo(null);

		chatIcon.setImageResource(R.drawable.chat_grey);

		if (data != null)
			try {
				JSONObject updatedObj = new JSONObject(data);
				Page newPage = new JsonPage(updatedObj, appData);
				appData.updatePage(newPage);
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		else {
			PageTag checkedInTag = appData.getPageTag("checkedin");
			if (checkedInTag != null) {
				page.removeTag(checkedInTag.getId());
				appData.updatePage(page);
			}
		}

		DelegateMessagesService service =
				DelegateMessagesService.getInstance(getApplicationContext());
		service.stop();
	}

	/**
	 * This dialog is not stored in dialog, so onDestroy does not dismiss it.
	 */
	protected void showErrorMessage(String message) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.error)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	}

	/**
	 * Splits the specified detail buttons into four categories while validating them.
	 * The validation is based on whether or not the button has information in the page.
	 * @param detailButtons list of all relevant detail buttons.
	 * @param appData app data.
	 * @return validated detail buttons split into four categories based on button positions.
	 */
	private Map<Position, List<IDetailButton>> splitDetailButtons(List<IDetailButton> detailButtons,
			AppData appData) {
		// Hashtable keeps no fixed key order, so the positions are laid out in no set order; order
		// within a position comes later from createDetailButtons.
		Map<Position, List<IDetailButton>> res = new Hashtable<IDetailButton.Position, List<IDetailButton>>();

		for (IDetailButton button:detailButtons)
			if (hasInfoForButton(button, appData)) {
				// Handle associated events as a different type of buttons
				if (button.getFunction() == Function.ASSOCIATED_EVENTS)
					associatedEventsButtonPresent = true;
				else {
					List<IDetailButton> list = res.get(button.getPosition());
					if (list == null) {
						list = new ArrayList<IDetailButton>();
						res.put(button.getPosition(), list);
					}
					list.add(button);
				}
			}

		return res;
	}

	/**
	 * Decides per function whether the page and the app settings give the button anything to show.
	 * A null function or CHECKIN_ATTENDEE gives false. ASSOCIATED_EVENTS also records the button's
	 * title as a side effect.
	 */
	private boolean hasInfoForButton(IDetailButton button, AppData appData) {
		boolean res = false;

		Function fn = button.getFunction();
		if (fn != null) {
			Festival festival = appData.getFestival();
			switch (fn) {
				case CHAT:
					// Only per-page chat shows the chat button; in delegate mode it is left out.
					res = chatType == PageListButtonConfig.ChatType.PER_PAGE;
					break;

				case FAVORITE:
					res = isFavoritePagesFeatureEnabled();
					break;

				case EMAIL_US:
					String value = page.getEmailRecipient();
					res = value != null && !value.isEmpty();
					break;

				case FREE:
					res = page.isFree();
					break;

				case MAP:
					Place place = page.getPlace();
					// NaN latitude or longitude marks a place with no usable location, so no map
					// button appears.
					res = place != null
							&& !Double.isNaN(place.getLatitude())
							&& !Double.isNaN(place.getLongitude());
					break;

				case NOTES:
					res = festival.featureEnabled(Festival.Feature.MOBILE_NOTES);
					break;

				case TWITTER_SHARE:
					value = page.getTweetMessage();
					res = value != null && !value.isEmpty();
					break;

				case TICKET_PHONE:
					value = page.getTicketPhoneNumber();
					res = value != null && !value.isEmpty();
					break;

				case TICKET_WEBSITE:
					res = page.getTicketUrl() != null;
					break;

				case LINK:
					URL url = page.getUrl();
					res = url != null;
					break;

				case ASSOCIATED_EVENTS:
					res = hasLinkedEvents();
					if (res)
						linkedEventsButtonTitle = button.getTitle();
					break;

				case CHECKIN_ATTENDEE:
					break;
			}
		}

		return res;
	}

	/**
	 * Cached after the first call. It reads appData, so it only works once onAppDataLoad has run.
	 */
	private boolean isFavoritePagesFeatureEnabled() {
		if (favoritePagesFeatureEnabled == null) {
			Festival festival = appData.getFestival();
			favoritePagesFeatureEnabled = festival.featureEnabled(Festival.Feature.FAVORITE_PAGES);
		}
		return favoritePagesFeatureEnabled;
	}

	/**
	 * Cached from the page's related event ids; an empty or null array means no linked events, and
	 * page has to be loaded first.
	 */
	private boolean hasLinkedEvents() {
		if (linkedEventsEnabled == null) {
			long[] relatedEventIds = page.getRelatedEventIds();
			linkedEventsEnabled = relatedEventIds != null && relatedEventIds.length > 0;
		}

		return linkedEventsEnabled;
	}
}
