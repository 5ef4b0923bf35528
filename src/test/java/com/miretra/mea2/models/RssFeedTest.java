/*
 * Checks that the feed URL of the sample app's RSS button downloads and parses into messages
 * carrying title, link, description and date. It also checks that an RssNewsItem with no link and
 * an unparseable date survives a Parcel round trip and sorts after a dated item under
 * NewsItem.SORT_PUBLISH_DATE. Backend.reset runs before each test.
 */
package com.miretra.mea2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.miretra.mea2.AppState;
import com.miretra.mea2.rss.DownloadRssFeedTask;
import com.miretra.mea2.rss.RssMessage;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.SampleData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the RSS button's feed is read into messages. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the backend state it sets up itself.
        Backend.reset();
    }

    @Test
    public void theRssButtonsFeedIsReadIntoMessages() throws Exception {
        SampleData.install(SampleData.APP_ID);
        // Stays null if no button has the RSS function. If several do, the loop keeps the last
        // one's URL.
        String feedUrl = null;
        for (Button button : new AppState(RuntimeEnvironment.getApplication()).loadData().getButtons()) {
            if (button.getFunction() == Button.Function.RSS) {
                feedUrl = button.getRssConfig().getFeedUrl();
            }
        }
        // The empty braces make an anonymous subclass that adds no behaviour, so the task runs as
        // DownloadRssFeedTask defines it.
        DownloadRssFeedTask task = new DownloadRssFeedTask() {
        };
        // Blocks for the background result. If the download has not finished within 20 seconds,
        // get throws and the test fails.
        List<RssMessage> messages = task.execute(feedUrl).get(20, TimeUnit.SECONDS);

        // Exactly two messages are expected, in the order the feed lists them.
        assertEquals(2, messages.size());
        RssMessage first = messages.get(0);
        assertEquals("Night market opens", first.getTitle());
        assertEquals("https://cms.example/files/about.html", first.getLink().toString());
        assertEquals("<p>Thirty stalls by the water.</p>", first.getDescription());
        // Compared as epoch milliseconds, so the time zone in the feed's date text has to be
        // applied when parsing.
        assertEquals(1719828000000L, first.getDate().getTime());
        assertEquals("Ferry timetable", messages.get(1).getTitle());
    }

    @Test
    public void anItemWithoutLinkOrReadableDateCrossesAParcelAndSortsLast() {
        // setLink is never called, and "yesterday" is not a date the parser can read.
        RssMessage undated = new RssMessage();
        undated.setTitle("No link");
        undated.setDate("yesterday");
        RssMessage dated = new RssMessage();
        dated.setTitle("Dated");
        dated.setLink("https://cms.example/files/about.html");
        dated.setDate("Mon, 01 Jul 2024 10:00:00 +0000");

        Parcel parcel = Parcel.obtain();
        new RssNewsItem(undated).writeToParcel(parcel, 0);
        // Rewinds the parcel after writing; without this, createFromParcel would start reading at
        // the end of the written data.
        parcel.setDataPosition(0);
        NewsItem restored = RssNewsItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("No link", restored.getTitle());
        // An item that never had a link comes back with a null source URL.
        assertNull(restored.getSourceUrl());

        // The undated item is listed first, so the sort has to move it to pass.
        List<NewsItem> items = new ArrayList<NewsItem>(Arrays.asList(restored, new RssNewsItem(dated)));
        Collections.sort(items, NewsItem.SORT_PUBLISH_DATE);
        assertEquals("Dated", items.get(0).getTitle());
    }
}
