/*
 * Starts ContinuousCaptureActivity with the scanner configuration and title of the sample's Scan
 * button, then feeds it decoded codes without a camera. scan() gets the BarcodeView's private
 * result handler by reflection, posts one decode-succeeded message per text, and idles that
 * handler's looper so the messages are handled in order. The single test checks the status text
 * and scan count, the stats file written for the checked-in page, the opening of a web address,
 * and that destroying the screen ends its beep player.
 */
package com.miretra.mea2.delegates;

import static com.miretra.mea2.delegates.Delegates.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.ContinuousCaptureActivity;
import com.miretra.mea2.activities.WebBrowserActivity;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 8: the QR scanner, started with the intent LandingActivity builds for the sample "Scan" button (2021). */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest
{
	/**
	 * Set once the activity is up; scan() needs it to reach the result handler.
	 */
	private BarcodeView barcodeView;

	/** Hands decoded texts to the scanner the way the library's decoder thread does, one right after the other. */
	private void scan(String... texts) throws Exception
	{
		// resultHandler is a private field of the library class, so it can only be reached by
		// reflection; if the library renames it, getDeclaredField throws.
		Field field = BarcodeView.class.getDeclaredField("resultHandler");
		field.setAccessible(true);
		Handler resultHandler = (Handler) field.get(barcodeView);
		for (String text : texts) {
			BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
			// Each message only joins the handler's queue; none of them runs until the idle below.
			Message.obtain(resultHandler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
		}
		// One idle after all the posts means repeated texts arrive back to back, the way a fast
		// decoder would deliver them.
		shadowOf(resultHandler.getLooper()).idle();
	}

	@Test
	public void scansAreShownCountedAndOpened() throws Exception
	{
		Delegates.install();
		Application app = RuntimeEnvironment.getApplication();
		AppState appState = new AppState(app);
		// Checking in as page 701 gives the scan stats their page id, which the assertions below
		// look for as :701:.
		DelegatesChatCheckInInfo checkedIn = new DelegatesChatCheckInInfo();
		checkedIn.setSelfPageId(701);
		appState.setDelegatesChatCheckInInfo(checkedIn);

		Button button = appState.loadData().findButton(2021);
		Intent intent = new Intent(app, ContinuousCaptureActivity.class);
		intent.putExtra("qr_scanner_button_config", button.getScannerConfig());
		intent.putExtra("title", button.getTitle());
		// The device can play the app's beep sound
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.beep),
				new ShadowMediaPlayer.MediaInfo());
		// The media info is registered before setup, so the player the activity creates can load
		// the beep resource.
		ActivityController<ContinuousCaptureActivity> screen = Robolectric.buildActivity(ContinuousCaptureActivity.class, intent).setup();
		final ContinuousCaptureActivity activity = screen.get();
		final TextView topText = (TextView) activity.findViewById(R.id.scanner_top_text);
		// The top text becoming visible marks the screen as ready for scans.
		waitFor(() -> topText.getVisibility() == View.VISIBLE);
		assertEquals("Scan a badge", topText.getText().toString());
		CompoundBarcodeView scanner = (CompoundBarcodeView) activity.findViewById(R.id.barcode_scanner);
		barcodeView = scanner.getBarcodeView();

		scan("Hello", "Hello");
		// Two identical texts in a row count once: the status shows the text and a count of 1.
		assertEquals("Hello\nScanned: 1", scanner.getStatusView().getText().toString());

		scan("BEGIN:VCARD\nVERSION:3.0\nN:Tester;Casey\nFN:Casey Tester\nTEL:555-0100\nEMAIL:casey@example.org\nEND:VCARD");
		// A vCard is shown as its N family name, TEL and EMAIL on separate lines, and the count
		// rises to 2.
		assertEquals("Tester\n555-0100\ncasey@example.org\nScanned: 2", scanner.getStatusView().getText().toString());

		// A field value may hold a colon itself (vCard 4 TEL is a URI)
		scan("BEGIN:VCARD\nVERSION:4.0\nN:Lee;Robin\nTEL:tel:+1-555-0199\nEND:VCARD");
		// Only the field name before the first colon is dropped, so the tel: prefix of the value
		// stays, and the count reaches 3.
		assertEquals("Lee\ntel:+1-555-0199\nTester\nScanned: 3", scanner.getStatusView().getText().toString());

		String stats = new String(Files.readAllBytes(new File(app.getFilesDir(), "stats_1561.json").toPath()), StandardCharsets.UTF_8);
		// Each scan is stored as qrscan, a number, the page id 701 and the shown fields joined by
		// spaces, with a count of 1; the regex accepts any digits in the number slot.
		assertTrue(stats, stats.matches(".*\"qrscan:\\d+:701:Hello \":1.*"));
		assertTrue(stats, stats.contains(":701:Tester 555-0100 casey@example.org \":1"));

		scan("https://cms.example/files/about.html");
		// A scanned web address starts WebBrowserActivity with that address as EXTRA_URL.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebBrowserActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("https://cms.example/files/about.html", opened.getStringExtra(WebBrowserActivity.EXTRA_URL));

		// Closing the screen releases its beep player
		Field player = ContinuousCaptureActivity.class.getDeclaredField("mediaPlayer");
		// The player is read through reflection while the activity is still alive; END is the
		// state ShadowMediaPlayer reports after release().
		player.setAccessible(true);
		MediaPlayer beep = (MediaPlayer) player.get(activity);
		screen.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(beep).getState());
	}
}
