/*
 * Shows the online videos of one event or one page as embedded players in a web view. A factory
 * method stores the event id or the page id in the fragment arguments. onActivityCreated asks
 * AppState to load the app data with this fragment as the listener. onAppDataLoad then finds the
 * event or page, sorts its videos by weight, and either shows the empty text or builds an HTML
 * page of iframes. frame is set in onCreateView and must exist before onAppDataLoad runs, because
 * that method looks up its views in it.
 */
package com.miretra.mea2.activities.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.OnlineVideo;
import com.miretra.mea2.models.Page;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideosFragment extends Fragment implements AppState.OnAppDataLoadedListener {

    private static final String TAG = ImagesFragment.class.getCanonicalName();
    private static final String BUNDLE_KEY_EVENT_ID = TAG + ".eventId";
    private static final String BUNDLE_KEY_PAGE_ID = TAG + ".pageId";

    /**
     * Set in onAppDataLoad from the event or the page; it stays null when neither is found.
     */
    private List<OnlineVideo> videos;
    private View frame;

    /**
     * If the arguments held both ids, the event id would win, because onAppDataLoad checks it
     * first.
     */
    public static VideosFragment newFragmentInstanceForEvent(long eventId) {
        VideosFragment fragment = new VideosFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putLong(BUNDLE_KEY_EVENT_ID, eventId);
        fragment.setArguments(fragmentArguments);
        return fragment;
    }

    public static VideosFragment newFragmentInstanceForPage(long pageId) {
        VideosFragment fragment = new VideosFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putLong(BUNDLE_KEY_PAGE_ID, pageId);
        fragment.setArguments(fragmentArguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent and kept in frame so that onAppDataLoad can find
        // its views later.
        frame = inflater.inflate(R.layout.fragment_videos_grid, null);
        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppState appState = new AppState(getActivity());
        // The loaded data comes back to this fragment through onAppDataLoad.
        appState.loadData(this);
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        Bundle arguments = getArguments();
        // The event key is checked first; the page key is read only when there is no event key.
        if ((arguments != null) && (arguments.containsKey(BUNDLE_KEY_EVENT_ID))) {
            long eventId = arguments.getLong(BUNDLE_KEY_EVENT_ID);
            Event event = appData.findEventById(eventId);
            if (event != null) {
                videos = event.getVideos();
            }
        } else if ((arguments != null) && arguments.containsKey(BUNDLE_KEY_PAGE_ID)) {
            long pageId = arguments.getLong(BUNDLE_KEY_PAGE_ID);
            Page page = appData.findPageById(pageId);
            if (page != null) {
                videos = page.getVideos();
            }
        }
        // No event or page found: show the empty state instead of crashing
        if (videos != null) {
            // Sorts the event's or page's own list in place, lowest weight first: weights 3, 1, 2
            // become 1, 2, 3. Collections.sort is stable, so videos with equal weights keep their
            // order.
            Collections.sort(videos, new Comparator<OnlineVideo>() {
                @Override
                public int compare(OnlineVideo lhs, OnlineVideo rhs) {
                    return (lhs.getWeight() < rhs.getWeight()) ? -1 : ((lhs.getWeight() > rhs.getWeight()) ? 1 : 0);
                }
            });
        }
        // An empty list is treated like a missing one: the empty text is shown and the web view is
        // hidden.
        if (videos == null || videos.isEmpty()) {
            ((TextView) frame.findViewById(R.id.videos_empty_text)).setVisibility(View.VISIBLE);
            frame.findViewById(R.id.web_view).setVisibility(View.GONE);
        } else {
            initWebView(videos);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(List<OnlineVideo> videos) {
        // Repeats the caller's check, so an empty or null list leaves the web view untouched.
        if ((videos != null) && !videos.isEmpty()) {

            WebView webView = (WebView) frame.findViewById(R.id.web_view);
            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            // JavaScript, DOM storage, database and app cache are all enabled before the page is
            // loaded.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");

            String htmlPage = buildHtmlContent(videos);
            // The page is loaded from a string with no base URL, so the iframes rely on their
            // absolute src addresses.
            webView.loadDataWithBaseURL(null, htmlPage, "text/html", "utf-8", null);

        }
    }

    private String buildHtmlContent(List<OnlineVideo> videos) {
        StringBuilder content = new StringBuilder();
        content.append("<html><head><title></title></head><body>");

        for (OnlineVideo video : videos) {
            String videoObject = null;
            URL url = video.getURL();
            if (url != null) {
                String strUrl = url.toString();
                if (strUrl.contains("vimeo.com")) {
                    String pattern = "<iframe src='http://player.vimeo.com/video/VIDEO_ID?title=0&amp;byline=0&amp;portrait=0' width='100%' height='100%' frameborder='0'></iframe>";
                    videoObject = pattern.replace("VIDEO_ID", htmlAttribute(video.getHash()));
                } else if (strUrl.contains("imdb.com")) {
                    videoObject = "<iframe src='VIDEO_URL' width='100%' height='100%' allowfullscreen='true' mozallowfullscreen'true' webkitallowfullscreen='true' frameborder='no' scrolling='no'></iframe>"
                            .replace("VIDEO_URL", htmlAttribute(strUrl));
                } else if (strUrl.contains("youtube.com")) {
                    String pattern = "<iframe type='text/html' width=' 100% ' height=' 100% ' src='http://www.youtube.com/embed/VIDEO_ID?autoplay=0' frameborder='0'/>";
                    videoObject = pattern.replace("VIDEO_ID", htmlAttribute(video.getHash()));
                }
            }
            if (videoObject != null) {
                content.append(videoObject);
                content.append("<br>");
            }
        }

        content.append("</body></html>");
        return content.toString();
    }

    private static String htmlAttribute(String value) {
        // A null value becomes the literal text "null". Any other value is HTML-encoded, so
        // quotes, ampersands and angle brackets cannot break out of the quoted attribute.
        return (value == null) ? "null" : TextUtils.htmlEncode(value);
    }

}
