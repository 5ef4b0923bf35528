package com.miretra.mea2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.WebBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The shared screens of issue 4, each started with the intent its caller builds. */
@RunWith(RobolectricTestRunner.class)
public class SharedScreensTest {

	private static final String BROWSER = "com.miretra.mea2.activities.WebBrowserActivity";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void linkOpensInTheInAppBrowserWithItsTitle() {
		// LandingActivity, LINK button opened internally
		Intent intent = new Intent(app, WebBrowserActivity.class);
		intent.putExtra(BROWSER + ".url", "https://cms.example/files/about.html");
		intent.putExtra("title", "About us");
		WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();

		assertEquals("About us", browser.getTitle().toString());
		WebView webView = (WebView) browser.findViewById(R.id.web_view);
		assertEquals("https://cms.example/files/about.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.GONE, browser.findViewById(R.id.ticket_buttons).getVisibility());
	}

	@Test
	public void admissionShowsItsTextTicketPhoneAndTicketWebsite() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		// LandingActivity, ADMISSION button
		Intent intent = new Intent(app, WebBrowserActivity.class);
		intent.putExtra(BROWSER + ".html", "<p>Day pass 20 EUR</p>");
		intent.putExtra(BROWSER + ".ticket_phone", "+1 555 0100");
		intent.putExtra(BROWSER + ".ticket_url", "https://cms.example/files/tickets.html");
		intent.putExtra("title", "Admission");
		WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();

		WebView webView = (WebView) browser.findViewById(R.id.web_view);
		assertEquals("<p>Day pass 20 EUR</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);

		Button phone = (Button) browser.findViewById(R.id.ticket_phone_button);
		assertEquals(View.VISIBLE, phone.getVisibility());
		assertTrue(phone.getText().toString().contains("+1 555 0100"));
		phone.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("+1 555 0100", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.dismiss();

		browser.findViewById(R.id.ticket_url_button).performClick();
		Intent next = shadowOf(browser).getNextStartedActivity();
		assertEquals(WebBrowserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("https://cms.example/files/tickets.html", next.getStringExtra(BROWSER + ".url"));
		assertEquals(app.getString(R.string.buy_tickets), next.getStringExtra("title"));
	}
}
