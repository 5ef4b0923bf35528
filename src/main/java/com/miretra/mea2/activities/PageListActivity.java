/*
 * Shows the list of pages behind one menu button, filtered by the button's tags, by pages already
 * scanned by QR code and by the checked-in user's tag, with a filter bar, a search bar and
 * optional delegate or per-page chat. onCreate sets the orientation and asks AppState to load
 * data, and onAppDataLoad then builds the adapter, chat header, filter bar and search bar from the
 * button's configuration. onAppDataLoad is called again after a check-in or a group chat
 * registration so the screen is rebuilt in the new mode. Delegate check-in and check-out send a
 * tag update for the delegate's own page to the CMS, update the in-memory AppData, and store or
 * clear the check-in info in AppState. Login, chat and QR scan results all come back through
 * onActivityResult, told apart by request code.
 */
package com.miretra.mea2.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.miretra.mea2.adapters.FilteredPageListAdapter;
import com.miretra.mea2.adapters.PageListItemProvider;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.ButtonFilterItem;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.JsonPage;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.services.CmsService;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.services.DelegateMessagesService;
import com.miretra.mea2.services.StringConverter;
import com.miretra.mea2.services.TypedJsonString;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.FilterBarItemClickListener;
import com.miretra.mea2.views.FilterBarView;
import com.miretra.mea2.views.SlideshowLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Receives data load and data change callbacks from AppState and tab clicks from the filter bar;
 * it is registered with AppState only between onStart and onStop.
 */
public class PageListActivity extends ActionBarFragmentActivity implements AppData.AppDataListener,
        AppState.OnAppDataLoadedListener, FilterBarItemClickListener {
    private static final String TAG = PageListActivity.class.getCanonicalName();
    public static final String EXTRA_BUTTON_ID = "buttonId";
    /**
     * Request codes let onActivityResult tell a login result from a returning chat screen; any
     * other code is handed to the QR scanner's result parser.
     */
    private static final int REQUEST_DELEGATE_LOGIN = 10;
    private static final int REQUEST_CODE_START_CHAT = 11;
    /**
     * Bundle key that keeps lastChatPageId across recreation, so the chat page can still be marked
     * read when the chat screen returns to a new instance.
     */
    private static final String STATE_LAST_CHAT_PAGE_ID = "lastChatPageId";

    private AppState appState;
    private AppData appData;
    private Festival festival;
    private Button button;
    /**
     * Null means the list has no chat, and a tapped page then opens its details screen instead of
     * a chat.
     */
    private PageListButtonConfig.ChatType chatType;
    /**
     * Header colours stay null until onAppDataLoad finds the button; they are passed to the item
     * provider and to PageDetailsActivity.
     */
    private Integer headerBgndColor;
    private Integer headerTextColor;
    private FilteredPageListAdapter pageListAdapter;
    private EditText searchBar;
    /**
     * Toggled by the search menu item and reset by the back key, which closes the search before
     * leaving the screen.
     */
    private boolean searching;
    /**
     * The one dialog dismissDialog can close; opening another dialog replaces this reference, so
     * only the latest one is tracked.
     */
    private Dialog dialog;
    private BannerView banners;
    private String screenTitle;
    /**
     * Besides showing the scan menu item, this flag makes loadPages restrict the list to pages
     * that were scanned before.
     */
    private boolean isScanMenuItemVisible;
    /**
     * Loaded lazily by getScannedPages; the same list object is added to and then saved back to
     * AppState.
     */
    private List<Long> scannedPagesList;
    /**
     * Cached check-in info; getCheckinInfo fills it from AppState and finishDelegateCheckout
     * clears it.
     */
    private DelegatesChatCheckInInfo checkInInfo;
    private android.widget.Button delegateLoginButton;
    /**
     * Id of the page whose chat was opened last; it is marked read again when the chat screen
     * returns, so messages that came in during the chat do not stay unread.
     */
    private long lastChatPageId;
    private android.widget.Button groupChatRegisterButton;
    /**
     * Cached chat identity for per-page chat, taken from the delegate check-in if there is one,
     * otherwise from the saved group chat name.
     */
    private DelegatesChatCheckInInfo groupChatRegistration;

    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        appState = new AppState(this);

        // The slideshow flag decides whether rotation is allowed; without it the screen is locked
        // to portrait, so onConfigurationChanged never sees landscape.
        final boolean hasSlideshow = getIntent().getBooleanExtra(
                SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
        if (hasSlideshow) {
            // Allow any orientation when there is a slideshow
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            // Set portrait orientation regardless
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_pagelist);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only portrait builds the list: banners start and data loading begins. In landscape the
        // slideshow opens and this instance does not load data.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (banners != null) {
                banners.stop();
            }
            banners = (BannerView) findViewById(R.id.banners);
            banners.start();

            // Loading finishes in onAppDataLoad, which this activity implements as the load
            // listener.
            appState.loadData(this);
        } else {
            SlideshowActivity.startActivity(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        appState.initLanguage();
        // Registers for data change callbacks, which arrive in onAppDataChanged while the screen
        // is visible.
        appState.addListener(this);
        // The synchroniser service is started each time the screen becomes visible; data it brings
        // in can reach onAppDataChanged.
        startService(new Intent(getApplicationContext(), DataSynchronizer.class));
        // Banners are null when onCreate took the landscape path.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a progress or alert dialog still open so it is not left attached to the destroyed
        // window.
        dismissDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "Switching orientation on the page list screen: " + newConfig.orientation);
        // Only a switch to landscape opens the slideshow; returning to portrait needs no action
        // here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SlideshowActivity.startActivity(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_pagelist, menu);
        // The scan item follows isScanMenuItemVisible; onAppDataLoad calls invalidateOptionsMenu
        // so this runs again once the button is known.
        menu.findItem(R.id.menu_scan).setVisible(isScanMenuItemVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean res = true;
        // The up button finishes this screen rather than navigating to a parent screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_search:
                if (searching)
                    stopSearch();
                else
                    startSearch();
                break;
            case R.id.menu_scan:
                this.onButtonScanQrClicked();
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    private void onButtonScanQrClicked() {
        // IntentIntegrator launches the barcode scanner; its result returns to onActivityResult
        // under the scanner's own request code.
        final IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled or failed login leaves the check-in state as it is.
        if (requestCode == REQUEST_DELEGATE_LOGIN) {
            if (resultCode == RESULT_OK) {
                handleDelegateLoginResult(intent);
            }
        } else if (requestCode == REQUEST_CODE_START_CHAT) {
            // Mark last chatted page as read
            final DelegateMessagesService service = DelegateMessagesService.getInstance(getApplicationContext());
            service.markAsRead(lastChatPageId);

            // Refresh page list items
            if (pageListAdapter != null) {
                pageListAdapter.refresh();
            }
        } else {
            // parseActivityResult returns null for a request code that is not the scanner's, so
            // unknown results are dropped.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                    intent);
            if (scanResult != null) {
                onQrScanned(scanResult);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Written before the superclass call; onRestoreInstanceState reads it back with the same
        // key.
        outBundle.putLong(STATE_LAST_CHAT_PAGE_ID, lastChatPageId);
        super.onSaveInstanceState(outBundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            lastChatPageId = savedInstanceState.getLong(STATE_LAST_CHAT_PAGE_ID);
        }
    }

    /**
     * Reads the login extras; a page id of 0 means the login returned no page. Check-in only runs
     * when the returned page differs from the current one: checked in as 42 and logging in as 42
     * does nothing, logging in as 57 checks in page 57.
     */
    private void handleDelegateLoginResult(Intent data) {
        boolean isShowMe = data.getBooleanExtra(DelegateInternalLoginActivity.EXTRA_IS_SHOW_ME, false);
        boolean isShowMyProfilePic = data.getBooleanExtra("is_show_my_profile_pic", false);
        String delegateProfilePicUrl = null;
        if (isShowMyProfilePic) {
            delegateProfilePicUrl = data.getStringExtra("profile_pic_url");
        }
        long pageId = data.getLongExtra("page_id", 0);
        DelegatesChatCheckInInfo ci = getCheckinInfo();
        long checkedInPageId = ci != null ? ci.getSelfPageId() : 0;
        if (pageId != 0 && pageId != checkedInPageId) {
            checkInDelegate(pageId, isShowMe, delegateProfilePicUrl);
        }
    }

    private void checkInDelegate(final long delegatePageId, final boolean isShowMe,
                                 final String delegateProfilePicUrl) {
        // Looks up the delegate's own page in the in-memory data before building the CMS update.
        final Page selfPage = appData.findPageById(delegatePageId);
        checkInDelegateInCMS(selfPage, isShowMe, delegateProfilePicUrl);
    }

    private void checkInDelegateInCMS(final Page selfPage, final boolean isShowMe,
                                      final String delegateProfilePicUrl) {

        // Builds a partial page update that carries only tagIds and profileImageUrl.
        final JSONObject pageUpdateObj = new JSONObject();

        // Without a checked-in tag in the data, no tag list is sent and only the profile image URL
        // is updated.
        final PageTag checkedInTag = appData.getPageTag("checkedin"); // TODO: remove this
                                                                      // magic string
        if (checkedInTag != null) {
            final List<Long> pageTagIds = selfPage.getTagIds();
            final JSONArray newPageTagIds = new JSONArray();
            boolean reallyCheckedIn = false;
            // Copies the page's tags, dropping the checked-in tag unless isShowMe is set, then
            // appends it when it was missing and isShowMe is set. Example with checked-in tag 7:
            // tags [3, 7] and isShowMe false give [3]; tags [3] and isShowMe true give [3, 7].
            for (final Long tagId : pageTagIds) {
                if (tagId != null) {
                    if (tagId == checkedInTag.getId()) {
                        // already checked in as a delegate
                        reallyCheckedIn = true;
                        if (isShowMe) {
                            // keep the existing page tag
                            newPageTagIds.put(tagId);
                        }
                    } else {
                        newPageTagIds.put(tagId);
                    }
                }
            }
            if (!reallyCheckedIn && isShowMe) {
                // add the checkedin tag to the page
                newPageTagIds.put(checkedInTag.getId());
            }

            // A failed put shows a toast, but the request below is still sent, without tagIds.
            try {
                pageUpdateObj.put("tagIds", newPageTagIds);
            } catch (JSONException e) {
                Crashlytics.logException(e);
                Toast.makeText(this, "Check in failed: " + e.toString(), Toast.LENGTH_LONG).show();
            }
        }

        // attempt to add the profile pic url
        // we'll be adding it regardless if isShowMe is checked or not
        try {
            // An empty string is sent instead of leaving the key out, so a hidden profile picture
            // clears the stored URL.
            pageUpdateObj.put("profileImageUrl",
                    delegateProfilePicUrl == null ? "" : delegateProfilePicUrl);
        } catch (JSONException e) {
        }

        // The StringConverter makes Retrofit hand the raw response body to the callback as a
        // String, which onCmsCheckinComplete parses itself.
        RestAdapter restAdapter = new RestAdapter.Builder().setConverter(new StringConverter())
                .setEndpoint("https://cms.example").build();
        final CmsService cmsService = restAdapter.create(CmsService.class);
        // Indeterminate, non-cancelable progress dialog kept in the dialog field so both callbacks
        // can close it.
        dialog = ProgressDialog.show(this,
                getString(R.string.page_details_checkin_progress_title),
                getString(R.string.page_details_checkin_progress), true, false, null);
        final TypedJsonString sendData = new TypedJsonString(pageUpdateObj.toString());
        // Retrofit calls back asynchronously; both callbacks close the progress dialog before
        // acting on the outcome.
        cmsService.updatePage(appState.getAppId(), AppState.API_VERSION, selfPage.getId(),
                sendData, new retrofit.Callback<String>() {
                    @Override
                    public void failure(RetrofitError error) {
                        dismissDialog();
                        onCmsCheckinFailed();
                        Crashlytics.log(Log.ERROR, TAG, "Faield to check-in: " + error.getMessage());
                    }

                    @Override
                    public void success(String jsonPage, Response response) {
                        dismissDialog();
                        onCmsCheckinComplete(jsonPage, selfPage, delegateProfilePicUrl, isShowMe);
                    }
                });
    }

    /**
     * A null body means the CMS returned no page, so the checked-in tag is added to the in-memory
     * page only when isShowMe is set; otherwise the returned JSON replaces the page in AppData.
     * Then the check-in info is saved and the screen is rebuilt.
     */
    private void onCmsCheckinComplete(final String pageJson, final Page page,
                                      final String selfPagePhotoUrl, final boolean isShowMe) {
        if (pageJson == null) {
            // No page json received: so proceeding as usual
            if (isShowMe) {
                // add in-memory tag to page
                PageTag checkedInTag = appData.getPageTag("checkedin"); // TODO: Remove this magic
                                                                        // string
                if (checkedInTag != null) {
                    page.addTag(checkedInTag.getId());
                    appData.updatePage(page);
                }
            }
        } else {
            /*
             * New page data was received: so replacing the page data object with the latest
             * (in-memory storage)
             */
            try {
                final Page newPage = new JsonPage(new JSONObject(pageJson), appData);
                appData.updatePage(newPage);
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }

        // The stored info takes id and title from the page passed in, not from the parsed JSON.
        final DelegatesChatCheckInInfo ci = new DelegatesChatCheckInInfo();
        ci.setSelfPageId(page.getId());
        ci.setPageTitle(page.getTitle());
        ci.setProfileImageUrl(selfPagePhotoUrl);

        // AppState holds the check-in that getCheckinInfo reads; alert subscriptions are then
        // updated for the new delegate.
        appState.setDelegatesChatCheckInInfo(ci);
        appState.updateAlertChannelSubscriptions();
        // Rebuilding through onAppDataLoad switches the header, the list filter and the unread tab
        // to checked-in mode.
        onAppDataLoad(appData);
    }

    private void onCmsCheckinFailed() {
        showErrorMessage(getString(R.string.page_details_checkin_failed));
    }

    /**
     * Error alert whose OK button only closes it; it is not kept in the dialog field.
     */
    protected void showErrorMessage(String errorMessageToShow) {
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMessageToShow)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with normal flow
                    }
                }).show();
    }

    /**
     * A vCard scan is matched by finding a page's QR value inside the card text; any other scan
     * must equal a page's QR value exactly. An empty or null scan is ignored.
     */
    private void onQrScanned(final IntentResult scanResult) {

        if (scanResult != null) {
            final String scannedValue = scanResult.getContents();
            if (scannedValue != null && !scannedValue.isEmpty()) {
                final Page page;
                if (scannedValue.contains("BEGIN:VCARD")) {
                    // load locally from data
                    page = appData.findPage(new PageSearchByVCardCriteria()
                            .setScannedValue(scannedValue));

                } else {
                    page = appData.findPage(new DefaultPageSearchByQrCriteria()
                            .setScannedValue(scannedValue));
                }

                if (page == null) {
                    showScannedInfoNotFoundDialog();
                } else {
                    // The page is saved to the scanned list and the list reloaded before opening
                    // it, so the scanned-pages filter already contains it.
                    saveScannedPage(page);
                    pageListAdapter.setData(loadPages());
                    // Opens the page as if it had been tapped, so the chat type decides between
                    // chat and details.
                    onPageListItemClicked(page);
                }
            }
        }
    }

    /**
     * Ids already in the list are not added or saved again; the list is stored under the default
     * app id.
     */
    private void saveScannedPage(Page page) {
        final List<Long> scannedPages = getScannedPages();
        if (!scannedPages.contains(page.getId())) {
            scannedPages.add(page.getId());
            appState.setScannedPagesList(AppState.DEFAULT_APP_ID, scannedPages);
        }
    }

    /**
     * Reads the stored list from AppState only on first use; later calls return the cached list.
     */
    private List<Long> getScannedPages() {
        if (scannedPagesList == null) {
            scannedPagesList = appState.getScannedPageIds(AppState.DEFAULT_APP_ID);
        }
        return scannedPagesList;
    }

    private void showScannedInfoNotFoundDialog() {
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.scanned_value_not_found)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Setting the field to null makes a second call do nothing.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search and only leaves the screen when no search is open.
        if (searching)
            stopSearch();
        else
            super.onBackPressed();
    }

    /**
     * Reloads only when pages changed and the adapter exists, that is, after onAppDataLoad has
     * run; the toast uses screenTitle in a string resource format.
     */
    @Override
    public void onAppDataChanged(DataUpdateResult dataDiff) {
        if (dataDiff != null) {
            boolean pagesChanged = dataDiff.isPagesChanged();
            if (pagesChanged && pageListAdapter != null) {
                pageListAdapter.setData(loadPages());

                String msg = String.format(getString(R.string.PageListDataUpdated), screenTitle);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * searchBar is assigned in initSearchBar, so search must not start before onAppDataLoad has
     * built the screen.
     */
    private void startSearch() {
        searching = true;

        searchBar.setVisibility(View.VISIBLE);
        searchBar.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(searchBar, 0);
    }

    /**
     * Hides and empties the search field, then resets the adapter's search.
     */
    private void stopSearch() {
        searching = false;

        searchBar.setVisibility(View.GONE);
        searchBar.setText("");
        searchBar.clearFocus();
        closeKeyboard();

        // setText above already triggered the text watcher with an empty string; passing null here
        // resets the adapter's search.
        pageListAdapter.search(null);
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        this.appData = appData;
        festival = appData.getFestival();

        // The intent must carry extras; a missing button id reads as 0.
        final Bundle extras = getIntent().getExtras();

        // Screen title
        this.screenTitle = extras.getString("title");
        setTitle(screenTitle != null ? screenTitle : "");

        final long buttonId = extras.getLong(EXTRA_BUTTON_ID);
        button = appData.findButton(buttonId);

        // If the button is not found, nothing is built and the list stays empty.
        if (button != null) {
            isScanMenuItemVisible = button.isConnections();

            // Page list configuration
            final PageListButtonConfig pageListCfg = button.getPageListConfig();

            // Colors
            headerBgndColor = Color.BLACK;
            headerTextColor = Color.WHITE;
            StateListDrawable tabBackground = null;
            ColorStateList tabTextColors = null;
            // If an IllegalArgumentException is thrown, the black and white defaults stay for
            // whatever was not yet assigned and the tab drawables may stay null.
            try {
                headerBgndColor = button.getHeaderBackground();
                headerTextColor = getResources().getColor(android.R.color.white);

                // Tab background is the header colour when selected and white otherwise; text
                // colours are the reverse, so a selected tab shows white text on the header
                // colour.
                tabBackground = new StateListDrawable();
                tabBackground.addState(new int[] { android.R.attr.state_selected },
                        new ColorDrawable(headerBgndColor));
                tabBackground.addState(new int[] {}, new ColorDrawable(getResources().getColor(
                        android.R.color.white)));
                tabTextColors = new ColorStateList(

                new int[][] { new int[] { android.R.attr.state_selected }, new int[] {}

                }, new int[] { getResources().getColor(android.R.color.white),
                        headerBgndColor, });

            } catch (IllegalArgumentException e) {
            }

            // Chat
            chatType = null;
            // Chat is only read from configuration for page-list buttons that have a config;
            // otherwise chatType stays null.
            if (button.getFunction() == Button.Function.PAGE_LIST && pageListCfg != null) {
                chatType = pageListCfg.getChat();
            }

            PageTag checkedInTag = null;
            DelegateMessagesService delegateMessagesService = null;
            long selfPageId = 0;
            // Delegate chat shows the login container; a checked-in delegate starts the message
            // service under their own page and is greeted by name.
            if (chatType == PageListButtonConfig.ChatType.DELEGATES) {
                findViewById(R.id.delegate_login_container).setVisibility(View.VISIBLE);
                Festival festival = appData.getFestival();
                TextView welcomeText = (TextView) findViewById(R.id.delegate_welcome_text);
                // TODO: Remove this magic string
                checkedInTag = appData.getPageTag("checkedin");

                // Start chat service
                checkInInfo = getCheckinInfo();
                if (checkInInfo != null) {
                    selfPageId = checkInInfo.getSelfPageId();
                    delegateMessagesService = DelegateMessagesService.getInstance(this);
                    delegateMessagesService.start(checkInInfo.getSelfPageId(),
                            checkInInfo.getPageTitle());
                    String welcomeMessageTemplate = festival.getAuthWelcomeMessage();
                    if (welcomeMessageTemplate == null || welcomeMessageTemplate.isEmpty()) {
                        welcomeMessageTemplate = getString(R.string.delegate_default_welcome_message);
                    }
                    // Greeting is the festival template or the default string, a space, then the
                    // page title, e.g. "Welcome" and "Booth 12" give "Welcome Booth 12".
                    final String welcomeMessage = String.format("%s %s", welcomeMessageTemplate,
                            checkInInfo.getPageTitle());
                    welcomeText.setText(welcomeMessage);
                } else {
                    welcomeText.setText(getString(R.string.delegate_default_guest_welcome_message));
                }
                // The label reflects the check-in state, and the same button both logs in and
                // checks out through onButtonDelegateLoginClicked.
                setDelegateLoginButtonLabel(checkInInfo != null);
                getDelegateLoginButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onButtonDelegateLoginClicked();
                    }
                });
            } else if (chatType == PageListButtonConfig.ChatType.PER_PAGE) {
                // Per-page chat shows the group chat header; with a known chat identity it greets
                // that name and starts the message service under its id.
                findViewById(R.id.group_chat_name_container).setVisibility(View.VISIBLE);
                findViewById(R.id.group_chat_register_button).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onButtonRegisterGroupChatUserClicked();
                            }
                        });
                final DelegatesChatCheckInInfo ci = getGroupChatRegistration();
                if (ci != null) {
                    String welcomeMessageTemplate = getString(R.string.gorupChatWelcomeMessage);
                    final String welcomeMessage = String.format("%s %s", welcomeMessageTemplate,
                            ci.getPageTitle());
                    TextView welcomeText = (TextView) findViewById(R.id.group_chat_welcome_text);
                    welcomeText.setText(welcomeMessage);
                    selfPageId = ci.getSelfPageId();
                    delegateMessagesService = DelegateMessagesService.getInstance(this);
                    delegateMessagesService.start(ci.getSelfPageId(), ci.getPageTitle());

                    // Show register button only if not checked in. Otherwise, always use checked
                    // in user name
                    if (getCheckinInfo() != null) {
                        // Checked in user: hide register button
                        getGroupChatRegisterButton().setVisibility(View.GONE);
                    } else {
                        // Anonymous user: show register button
                        getGroupChatRegisterButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onButtonGroupChatRegisterClicked();
                            }
                        });
                    }
                }
            }

            // Without a page list config the list is sorted alphabetically in ascending order.
            PageListButtonConfig.Ordering ordering = null;
            if (pageListCfg == null) {
                // Use alphabetical in ascending order by default
                ordering = PageListButtonConfig.Ordering.ALPHABETICAL.setAscending(true);
            } else {
                ordering = pageListCfg.getOrdering();
            }

            // The festival's favourites feature controls the favourites tab in both the item
            // provider and the filter bar.
            boolean enableFavoriteTab = festival.featureEnabled(Festival.Feature.FAVORITE_PAGES);
            PageListItemProvider pageListItemProvider = new PageListItemProvider(this,
                    getLayoutInflater(), headerTextColor, headerBgndColor, chatType,
                    enableFavoriteTab, checkedInTag, delegateMessagesService, selfPageId);
            // loadPages reads button and isScanMenuItemVisible, so it must run after both are set
            // above.
            final List<Page> pageList = loadPages();
            // Group headers are off when there is no page list config.
            pageListAdapter = new FilteredPageListAdapter(pageListItemProvider, pageList, null, ordering,
                    appState, delegateMessagesService, (pageListCfg == null) ? false
                            : pageListCfg.isDisplayGroupHeaders());
            final ListView list = (ListView) findViewById(R.id.page_list);
            list.setAdapter(pageListAdapter);

            // Each tap goes through onPageListItemClicked, which ignores items that are not pages.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Object item = pageListAdapter.getItem(position);
                    onPageListItemClicked(item);
                }
            });

            // A running message service refreshes the list when unread messages arrive, so unread
            // counts stay current.
            if (delegateMessagesService != null) {
                // Set listener for message updates
                delegateMessagesService
                        .setListener(new DelegateMessagesService.UpdateListener() {
                            @Override
                            public void onNewUnreadMessages() {
                                pageListAdapter.refresh();
                            }
                        });
            }

            // initFilterBar applies the first tab, so the adapter must exist before it runs; the
            // menu is then rebuilt to show or hide the scan item.
            initFilterBar(tabTextColors, tabBackground, enableFavoriteTab);
            initSearchBar();
            invalidateOptionsMenu();
        }
    }

    /**
     * Both register entry points open the same name dialog.
     */
    protected void onButtonRegisterGroupChatUserClicked() {
        showGroupChatUserNameEntryDialog();
    }

    protected void onButtonGroupChatRegisterClicked() {
        showGroupChatUserNameEntryDialog();
    }

    /**
     * OK passes the raw text to onGroupChatUserNameEntered, which trims and checks it; Cancel only
     * closes the dialog.
     */
    private void showGroupChatUserNameEntryDialog() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(R.string.gorupChatUserNameEntryDialogTitle);
        final View dialogView = getLayoutInflater().inflate(R.layout.string_entry_view, null);
        final EditText edit = (EditText) dialogView.findViewById(R.id.stringEditText);
        dlgBuilder.setView(dialogView);
        dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onGroupChatUserNameEntered(edit.getText().toString());
            }
        });
        dlgBuilder.setNegativeButton(R.string.cancel, null);
        dlgBuilder.show();
    }

    /**
     * A blank name only shows a toast. Otherwise a random id from 1000 up to but not including
     * 100000 is drawn: nextDouble 0.5 gives 1000 + 0.5 * 99000 = 50500. The name and id are saved
     * as the group chat registration and the screen is rebuilt.
     */
    protected void onGroupChatUserNameEntered(String enteredUserName) {
        enteredUserName = enteredUserName.trim();
        if (enteredUserName.isEmpty()) {
            // No user entered
            Toast.makeText(this, "No user name was entered", Toast.LENGTH_LONG).show();
        } else {
            // Register user and show chat
            final long minId = 1000;
            final long maxId = 100000;
            final Random random = new Random();
            final long userId = minId + (long) (random.nextDouble() * (maxId - minId));
            final DelegatesChatCheckInInfo ci = new DelegatesChatCheckInInfo();
            ci.setPageTitle(enteredUserName);
            ci.setSelfPageId(userId);
            appState.saveGroupChatRegistration(ci);
            onAppDataLoad(appData);
        }
    }

    /**
     * Delegate check-in wins over the saved group chat name; once found, the result is cached in
     * the field.
     */
    private DelegatesChatCheckInInfo getGroupChatRegistration() {
        if (groupChatRegistration == null) {
            groupChatRegistration = getCheckinInfo();
            if (groupChatRegistration == null) {
                // No checkin: try saved user as chat user
                groupChatRegistration = appState.getSavedGroupChatRegistration();
            }
        }
        return groupChatRegistration;
    }

    /**
     * Reads AppState only while the cache is empty; finishDelegateCheckout empties it again.
     */
    private DelegatesChatCheckInInfo getCheckinInfo() {
        if (checkInInfo == null) {
            checkInInfo = appState.getDelegatesChatCheckInInfo();
        }
        return checkInInfo;
    }

    private boolean isCheckedIn() {
        return getCheckinInfo() != null;
    }

    /**
     * Checked-in users are checked out; others go to the internal or external login screen chosen
     * by the festival's auth type, and both return under REQUEST_DELEGATE_LOGIN.
     */
    protected void onButtonDelegateLoginClicked() {
        if (isCheckedIn()) {
            checkOutDelegate();
        } else {
            if (festival.getAuthType() == Festival.AuthType.INTERNAL) {
                Intent intent = new Intent(this, DelegateInternalLoginActivity.class);
                startActivityForResult(intent, REQUEST_DELEGATE_LOGIN);
            } else {
                Intent intent = new Intent(this, DelegateExternalLoginActivity.class);
                intent.putExtra(DelegateExternalLoginActivity.EXTRA_ASK_FOR_EMAIL,
                        festival.isAuthAskForEmail());
                startActivityForResult(intent, REQUEST_DELEGATE_LOGIN);
            }
        }
    }

    /**
     * If the self page no longer carries the checked-in tag, or the festival has none, the
     * check-out finishes locally without a CMS update.
     */
    private void checkOutDelegate() {
        DelegatesChatCheckInInfo ci = getCheckinInfo();
        // Does nothing when no check-in info is stored.
        if (ci != null) {
            Page selfPage = appData.findPageById(ci.getSelfPageId());
            PageTag checkedInTag = appData.getPageTag("checkedin"); // TODO: remove this magic
                                                                    // string
            if (checkedInTag != null && selfPage.hasTag(checkedInTag.getId())) {
                // The page is really checked in
                checkOutDelegateInCms(selfPage, checkedInTag);
            } else {
                // No action necessary after checkout: clearing local savings and
                // ending services
                finishDelegateCheckout();
            }
        }
    }

    /**
     * Sends the page's tags without the checked-in tag: tags [3, 7] with checked-in tag 7 become
     * [3].
     */
    private void checkOutDelegateInCms(final Page selfPage, PageTag checkedInTag) {
        final List<Long> pageTagIds = selfPage.getTagIds();
        final JSONArray newPageTagIds = new JSONArray();
        for (final Long tagId : pageTagIds) {
            if (tagId != null) {
                if (tagId == checkedInTag.getId()) {
                    // Do not add checkedin tag when updating the checked in info
                    // to the page
                } else {
                    newPageTagIds.put(tagId);
                }
            }
        }
        final JSONObject pageUpdateObj = new JSONObject();
        try {
            pageUpdateObj.put("tagIds", newPageTagIds);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            Toast.makeText(this, "Check out failed: " + e.toString(), Toast.LENGTH_LONG).show();
            // Unlike check-in, a failed put stops here and no request is sent.
            return;
        }

        RestAdapter restAdapter = new RestAdapter.Builder().setConverter(new StringConverter())
                .setEndpoint("https://cms.example").build();
        final CmsService cmsService = restAdapter.create(CmsService.class);
        dialog = ProgressDialog.show(this,
                getString(R.string.page_details_checkout_progress_title),
                getString(R.string.page_details_checkout_progress), true, false, null);
        final TypedJsonString sendData = new TypedJsonString(pageUpdateObj.toString());
        // Same CMS update call as check-in, with only the tag list in the body.
        cmsService.updatePage(appState.getAppId(), AppState.API_VERSION,
                selfPage.getId(), sendData, new retrofit.Callback<String>() {

                    @Override
                    public void failure(RetrofitError error) {
                        Crashlytics.log(Log.ERROR, TAG, "Faield to check-out: " + error);
                        dismissDialog();
                        onCmsCheckoutFailed();
                    }

                    @Override
                    public void success(String jsonPage, Response response) {
                        dismissDialog();
                        onCmsCheckoutComplete(jsonPage, selfPage);
                    }
                });
    }

    private void onCmsCheckoutFailed() {
        showErrorMessage(getString(R.string.page_details_checkout_failed));
    }

    /**
     * Mirrors check-in: a null body removes the checked-in tag in memory, a returned page replaces
     * the stored one. In both cases the check-out then finishes locally.
     */
    private void onCmsCheckoutComplete(final String pageJson, final Page page) {
        if (pageJson != null) {
            /*
             * New page data was received: so replacing the page data object with the latest
             * (in-memory storage)
             */
            try {
                final Page newPage = new JsonPage(new JSONObject(pageJson), appData);
                appData.updatePage(newPage);
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }

        } else {
            // remove in-memory tag from page
            PageTag checkedInTag = appData.getPageTag("checkedin"); // TODO: Remove this magic
                                                                    // string
            if (checkedInTag != null) {
                page.removeTag(checkedInTag.getId());
                appData.updatePage(page);
            }
        }
        finishDelegateCheckout();
    }

    /**
     * Clears the check-in in AppState and the cache, updates alert subscriptions, stops the
     * message service and closes this screen.
     */
    private void finishDelegateCheckout() {
        // Clear checkin info
        appState.setDelegatesChatCheckInInfo(null);
        checkInInfo = null;
        appState.updateAlertChannelSubscriptions();

        final DelegateMessagesService delegateMessagesService = DelegateMessagesService
                .getInstance(getApplicationContext());
        delegateMessagesService.stop();

        finish();
    }

    /**
     * Uses the festival's login or logout label, falling back to the default string resource when
     * it is null or empty.
     */
    private void setDelegateLoginButtonLabel(boolean isLoggedIn) {
        String loginLogoutButtonLabel = null;
        if (isLoggedIn) {
            loginLogoutButtonLabel = festival.getAuthLogoutLabel();
        } else {
            loginLogoutButtonLabel = festival.getAuthLoginLabel();
        }

        if (loginLogoutButtonLabel == null || loginLogoutButtonLabel.isEmpty()) {
            loginLogoutButtonLabel = getString(isLoggedIn ? R.string.delegate_default_logout_button_label
                    : R.string.delegate_default_login_button_label);
        }

        getDelegateLoginButton().setText(loginLogoutButtonLabel);
    }

    /**
     * Lazy view lookup so the button is found once and reused across rebuilds.
     */
    private android.widget.Button getDelegateLoginButton() {
        if (delegateLoginButton == null) {
            delegateLoginButton = (android.widget.Button) findViewById(R.id.delegate_login_button);
        }
        return delegateLoginButton;
    }

    /**
     * Lazy view lookup, as for the login button.
     */
    private android.widget.Button getGroupChatRegisterButton() {
        if (groupChatRegisterButton == null) {
            groupChatRegisterButton = (android.widget.Button) findViewById(R.id.group_chat_register_button);
        }
        return groupChatRegisterButton;
    }

    /**
     * Combines three filters: the button's configured tags, the scanned pages when scanning is on,
     * and the tag of the checked-in user's page. When none applies, null criteria are passed to
     * findPages.
     */
    private List<Page> loadPages() {
        final PageListButtonConfig pageListCfg = button.getPageListConfig();
        long[] filterTagIds = null;
        if (pageListCfg != null) {
            filterTagIds = pageListCfg.getTagIds();
        }

        DelegatesChatCheckInInfo ci = getCheckinInfo();
        final PageTag authedUserTag = ci == null ? null : getAuthedUserTag(ci.getSelfPageId());

        Criteria<Page> pageFilteringCriteria = null;
        if ((filterTagIds != null && filterTagIds.length > 0) || isScanMenuItemVisible
                || authedUserTag != null) {
            pageFilteringCriteria = new PageFilterCriteria().setFilterTags(filterTagIds)
                    .setAuthedUserTag(authedUserTag)
                    .setScannedPageIds(isScanMenuItemVisible ? getScannedPages() : null);
        }

        return appData.findPages(pageFilteringCriteria);
    }

    /**
     * Returns the first tag on the user's own page whose name starts with the button's prefix,
     * e.g. prefix "room-" and tags "speaker", "room-b" give "room-b". Without a prefix the result
     * is null.
     */
    private PageTag getAuthedUserTag(final long pageId) {
        PageTag result = null;
        if (button != null) {
            final String tagPrefix = button.authUserTagPrefix();
            if (tagPrefix != null && !tagPrefix.isEmpty()) {
                final Page selfPage = appData.findPageById(pageId);

                List<PageTag> pageTags = null;
                // A missing own page shows up as a NullPointerException here; it is logged with
                // the page id and thrown again.
                try {
                    pageTags = selfPage.getTags();
                } catch (NullPointerException e) {
                    Crashlytics.log(Log.ERROR, TAG, "Checked in user page not found: " + pageId);
                    throw e;
                }

                if (pageTags != null) {
                    for (final PageTag tag : pageTags) {
                        final String tagName = tag.getName();
                        if (tagName != null && tagName.startsWith(tagPrefix)) {
                            result = tag;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Chat type decides the action: delegate chat, group chat, or the details screen when there is
     * no chat.
     */
    protected void onPageListItemClicked(Object item) {
        if (item instanceof Page) {
            final Page page = (Page) item;
            if (chatType == PageListButtonConfig.ChatType.DELEGATES) {
                startDelegateChat(page);
            } else if (chatType == PageListButtonConfig.ChatType.PER_PAGE) {
                startGroupChat(page);
            } else {
                showPageDetails(page);
            }
        }

    }

    /**
     * Matches a page only when every condition that is set holds: listed among scanned ids, having
     * the filter tags, and having the user's tag. Each later check is skipped once res is false.
     */
    private static class PageFilterCriteria implements Criteria<Page> {

        private long[] filterTags;
        private List<Long> scannedPageIds;
        private PageTag authedUserTag;

        public PageFilterCriteria setFilterTags(final long[] matchIds) {
            this.filterTags = matchIds;
            return this;
        }

        public PageFilterCriteria setScannedPageIds(final List<Long> scannedPagesIds) {
            this.scannedPageIds = scannedPagesIds;
            return this;
        }

        @Override
        public boolean matches(Page candidate) {
            boolean res = true;
            // A scanned list that is set but empty matches no page, so a new user with scanning on
            // sees an empty list.
            if (scannedPageIds != null) {
                res = scannedPageIds.contains(candidate.getId());
            }
            // An empty tag array counts as no tag filter.
            if (filterTags != null && filterTags.length > 0 && res) {
                res = candidate.hasTags(filterTags);
            }

            if (authedUserTag != null && res) {
                res = candidate.hasTag(authedUserTag.getId());
            }
            return res;
        }

        public PageFilterCriteria setAuthedUserTag(PageTag authedUserTag) {
            this.authedUserTag = authedUserTag;
            return this;
        }
    }

    /**
     * Opens the chat only when a non-empty name is known; otherwise the name dialog is shown
     * first.
     */
    private void startGroupChat(final Page page) {
        // Get user name
        DelegatesChatCheckInInfo ci = getGroupChatRegistration();
        if (ci != null && ci.getPageTitle() != null && !ci.getPageTitle().isEmpty()) {
            // Valid user name was entered: start chat
            openGroupChatActivity(ci, page);
        } else {
            // No user was entered: ask for a user name now
            showGroupChatUserNameEntryDialog();
        }

    }

    /**
     * The room URL is built from the user's id, the page id, the user's name and the app id, and
     * opens in the in-app browser. The page is marked read at once and remembered for
     * onActivityResult.
     */
    void openGroupChatActivity(DelegatesChatCheckInInfo ci, Page page) {
        final String chatRoomUrl = AppState.createGroupChatRoomUrl(ci.getSelfPageId(),
                page.getId(), ci.getPageTitle(), appState.getAppId());

        final Intent intent = new Intent(this, WebBrowserActivity.class);
        intent.putExtra(WebBrowserActivity.EXTRA_TITLE, "Chat");
        intent.putExtra(WebBrowserActivity.EXTRA_URL, chatRoomUrl);
        startActivityForResult(intent, REQUEST_CODE_START_CHAT);

        // Mark as read
        final DelegateMessagesService service = DelegateMessagesService
                .getInstance(getApplicationContext());
        lastChatPageId = page.getId();
        service.markAsRead(lastChatPageId);
    }

    /**
     * Reads check-in info from AppState directly rather than the cache. Tapping one's own page
     * does nothing, and without a check-in an explanation dialog is shown.
     */
    private void startDelegateChat(final Page page) {
        final DelegatesChatCheckInInfo ci = appState.getDelegatesChatCheckInInfo();
        if (ci != null) {
            if (page.getId() != ci.getSelfPageId()) {
                final String chatRoomUrl = AppState.createChatRoomUrl(ci.getSelfPageId(),
                        page.getId(), ci.getPageTitle(), appState.getAppId());

                final Intent intent = new Intent(this, WebBrowserActivity.class);
                intent.putExtra(WebBrowserActivity.EXTRA_TITLE, "Chat");
                intent.putExtra(WebBrowserActivity.EXTRA_URL, chatRoomUrl);
                startActivityForResult(intent, REQUEST_CODE_START_CHAT);

                // Mark as read
                final DelegateMessagesService service = DelegateMessagesService
                        .getInstance(getApplicationContext());
                lastChatPageId = page.getId();
                service.markAsRead(lastChatPageId);
            }
        } else {
            showChatInfoMessage();
        }
    }

    /**
     * Info dialog kept in the dialog field so dismissDialog closes it on destroy; its button only
     * closes it.
     */
    private void showChatInfoMessage() {
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.page_details_delegate_chat_info_title)
                .setMessage(getString(R.string.page_details_delegate_chat_info)).setPositiveButton(
                        android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
    }

    /**
     * Passes the title, header colours, page id and chat type name, or null when there is no chat,
     * to the details screen.
     */
    private void showPageDetails(final Page page) {
        final Intent intent = new Intent(this, PageDetailsActivity.class);

        intent.putExtra("title", screenTitle);
        intent.putExtra(PageDetailsActivity.EXTRA_BACKGROUND_COLOR, headerBgndColor);
        intent.putExtra(PageDetailsActivity.EXTRA_TEXT_COLOR, headerTextColor);
        intent.putExtra(PageDetailsActivity.EXTRA_PAGE_ID, page.getId());
        intent.putExtra(PageDetailsActivity.EXTRA_CHAT_TYPE, chatType != null ? chatType
                .toString() : null);

        startActivity(intent);
    }

    /**
     * Every edit searches the adapter with the lowercased text; the keyboard's search action only
     * hides the keyboard, because results are already current.
     */
    private void initSearchBar() {
        searchBar = (EditText) findViewById(R.id.search_bar);
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onSearchSubmitted(s.toString().toLowerCase());
            }
        });
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    closeKeyboard();
                    consumed = true;
                }
                return consumed;
            }
        });
        // A rebuild leaves search closed, matching the hidden search field.
        searching = false;
    }

    private void onSearchSubmitted(final String searchedString) {
        pageListAdapter.search(searchedString);
    }

    /**
     * Clears and rebuilds the tabs. Without filters there is an All tab plus the unread tab; with
     * filters they are sorted by ascending weight and the unread tab goes after the first. The
     * favourites tab comes last, and the first tab is applied at the end.
     */
    private void initFilterBar(final ColorStateList tabTextColors,
            final StateListDrawable tabBackground, final boolean enableFavoriteTab) {
        final List<ButtonFilter> filters = button.getFilters();
        final FilterBarView filterBarView = (FilterBarView) findViewById(R.id.filter_bar);
        filterBarView.clearTabs();
        filterBarView.setTextColors(tabTextColors);
        filterBarView.setTabBackground(tabBackground);

        if (filters == null || filters.isEmpty()) {
            filterBarView.addAllFilter(getText(R.string.tab_all_title));
            addUnreadFilter(filterBarView);
        } else {
            // Example: weights 5, 1 and 3 give the order 1, 3, 5, and the unread tab is inserted
            // after the weight 1 tab.
            Collections.sort(filters, new Comparator<ButtonFilter>() {
                @Override
                public int compare(ButtonFilter lhs, ButtonFilter rhs) {
                    return lhs.getWeight() - rhs.getWeight();
                }
            });

            boolean isFirst = true;
            for (final ButtonFilter eachFilter : filters) {
                filterBarView.addFilter(eachFilter);

                // The unread filter, if any, goes right after the first filter
                if (isFirst) {
                    addUnreadFilter(filterBarView);
                    isFirst = false;
                }
            }

        }

        if (enableFavoriteTab) {
            CharSequence favoritesTabTitle = button.getFavoritesLabel();
            if (favoritesTabTitle == null || favoritesTabTitle.length() == 0) {
                // An empty or missing favourites label falls back to the default string resource.
                favoritesTabTitle = getText(R.string.tab_favourite_title);
            }
            filterBarView.addFavoriteFilter(favoritesTabTitle);
        }

        filterBarView.setFilterClickListener(this);

        filterBarView.applyFilter(0);
    }

    /**
     * Adds an unread tab only for a checked-in delegate in delegate chat or a known chat identity
     * in per-page chat, each with its own adapter filter key.
     */
    private void addUnreadFilter(final FilterBarView filterBarView) {
        if (isCheckedIn() && chatType == PageListButtonConfig.ChatType.DELEGATES) {
            filterBarView.addCustomFilter(getString(R.string.tab_unread_title),
                    FilteredPageListAdapter.FILTER_UNREAD_DELEGATE_MESSAGES);

        } else if (getGroupChatRegistration() != null && chatType == PageListButtonConfig.ChatType.PER_PAGE) {
            filterBarView.addCustomFilter(getString(R.string.tab_unread_title),
                    FilteredPageListAdapter.FILTER_UNREAD_GROUP_CHAT_MESSAGES);
        }
    }

    /**
     * A filter with match ids filters by them. Without ids, one that has sub-items shows all pages
     * and one without shows none. A null filter shows all pages. The subfilter is always applied
     * after, and null clears it.
     */
    @Override
    public void onFilterClicked(final ButtonFilter filter, final ButtonFilterItem subfilter) {
        if (filter != null) {
            final long[] filterTagIds = filter.getMatchingIds();
            if (filterTagIds != null && filterTagIds.length != 0) {
                pageListAdapter.filter(filterTagIds);
            } else {
                List<ButtonFilterItem> currFilters = filter.getItems();
                if (currFilters != null && currFilters.size() > 0) {
                    // No match ids but subfilters exist: show all items
                    pageListAdapter.filter(null);
                } else {
                    // No match, and no subfilters: show nothing
                    pageListAdapter.filter(new long[] {});
                }
            }
        } else {
            pageListAdapter.filter(null);
        }
        long[] subfilterTags = null;
        if (subfilter != null)
            subfilterTags = subfilter.getTagIds();

        pageListAdapter.subfilter(subfilterTags);
    }

    @Override
    public void onFavoriteFilterClicked() {
        pageListAdapter.filterFavorites();
    }

    @Override
    public void onCustomFilterClicked(Object filter) {
        pageListAdapter.applyCustomFilter(filter);
    }

    /**
     * Matches when the page's QR value is non-empty and appears inside the scanned vCard text.
     */
    private static class PageSearchByVCardCriteria implements Criteria<Page> {

        private String scannedValue;

        @Override
        public boolean matches(final Page candidate) {
            final String pageQrValue = candidate != null ? candidate.getQrValue() : null;
            return pageQrValue != null && !pageQrValue.isEmpty()
                    && scannedValue.contains(pageQrValue);
        }

        public Criteria<Page> setScannedValue(final String qrExpression) {
            this.scannedValue = qrExpression;
            return this;
        }

    }

    /**
     * Matches when the scanned value equals the page's QR value exactly; a null page never
     * matches.
     */
    private static class DefaultPageSearchByQrCriteria implements Criteria<Page> {

        private String scannedValue;

        @Override
        public boolean matches(final Page candidate) {
            return candidate != null && scannedValue.compareTo(candidate.getQrValue()) == 0;
        }

        public Criteria<Page> setScannedValue(final String scannedValue) {
            this.scannedValue = scannedValue;
            return this;
        }
    }

}
