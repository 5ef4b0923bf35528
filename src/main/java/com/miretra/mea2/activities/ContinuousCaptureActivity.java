/*
 * Runs a continuous barcode scanner. For each accepted value it plays an optional beep, reports
 * the value to the stats tracker, shows the latest lines on screen and can open scanned URLs.
 * Settings come from a ScannerButtonConfig passed in the intent and are applied only after
 * AppState delivers the app data, which is also when decoding starts. Each decoded result goes
 * through onScanComplete, which drops repeats of the same text within the duplicate timeout, and
 * then on to onScanAccepted. scanMap holds the last accept time for each text, and scanQueue holds
 * the recent results for display.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.configurations.ScannerButtonConfig;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class ContinuousCaptureActivity extends ActionBarFragmentActivity
    implements AppState.OnAppDataLoadedListener {

    public static final String EXTRA_BUTTON_CONFIG = "qr_scanner_button_config";
    private static final String TAG = ContinuousCaptureActivity.class.getSimpleName();
    /**
     * Caps both the number of queued results and the total number of lines shown in the status
     * text.
     */
    private static final int NUMOF_LAST_SCANS_TO_DISPLAY = 3;
    /**
     * Milliseconds; also used when the config gives no timeout or gives 0.
     */
    private static final int DEFAULT_PAUSE = 3500;
    
    private CompoundBarcodeView barcodeView;
    private MediaPlayer mediaPlayer;
    
    private ScannerButtonConfig config;
    private AppState appState;
    /**
     * These keep their defaults when no config is passed: no beep, no URL opening, and all lines
     * of every scan kept.
     */
    private boolean beepEnabled;
    private boolean openUrlsEnabled;
    private boolean openUrlsExternally;
    private Integer duplicateTimeout;
    private List<String> vCardFields;
    /**
     * Counts accepted scans only; dropped duplicates are not part of the "Scanned" total.
     */
    private int scanCount;
    
    /**
     * Maps the text of each recently accepted scan to the time it was accepted; entries older than
     * duplicateTimeout are pruned on every scan.
     */
    private Map<String, DateTime> scanMap = new Hashtable<String, DateTime>();
    /**
     * Accepted results, oldest first; displayLastScans trims it to NUMOF_LAST_SCANS_TO_DISPLAY.
     */
    private LinkedList<BarcodeResult> scanQueue = new LinkedList<BarcodeResult>();
    private DelegatesChatCheckInInfo checkInInfo;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare UI
        setContentView(R.layout.continuous_scan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	String title = getIntent().getStringExtra("title");
        if (title == null)
        	title = getString(R.string.scanner_screen_title);
        setTitle(title);
        
        // Prepare mediaPlayer
        int resID = getResources().getIdentifier("beep",
    					  "raw", getPackageName());
        // The beep is looked up by name in the raw resources; it is started on each accepted scan
        // when beeping is enabled, and released in onDestroy.
        mediaPlayer = MediaPlayer.create(this, resID);
        // Default until onAppDataLoad applies the config.
        duplicateTimeout = DEFAULT_PAUSE;
        
        appState = new AppState(this);
        appState.loadData(this);
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        // Use appData to modify UI
        config = getIntent().getParcelableExtra(EXTRA_BUTTON_CONFIG);
        
        // Without a config the screen keeps the layout's colours and texts.
        if (config != null) {
        	
        	// Give config access to the app data
        	config.setAppData(appData);
        	
        	// Background color
        	Integer color = config.getBgColor();
        	if (color != null)
        		findViewById(R.id.scanner_root).setBackgroundColor(color);
        	
        	// Title text
        	String titleText = config.getTopTitle();
        	if (titleText != null) {
	        	TextView topTitleView = (TextView) findViewById(R.id.scanner_top_text);
	        	topTitleView.setVisibility(View.VISIBLE);
	        	topTitleView.setText(titleText);
	        	// Title font color
	        	color = config.getTopTitleColor();
	        	if (color != null)
	        		topTitleView.setTextColor(color);
        	}
        	
        	// Bottom text
        	String bottomText = config.getBottomText();
        	if (bottomText != null) {
        		TextView bottomTitleView = (TextView) findViewById(R.id.scanner_bottom_text);
        		bottomTitleView.setVisibility(View.VISIBLE);
        		bottomTitleView.setText(bottomText);
	        	// Bottom title font color
	        	color = config.getBottomTextColor();
	        	if (color != null)
	        		bottomTitleView.setTextColor(color);
	        	
        	}
        	
        	// Timeout
        	duplicateTimeout = config.getDuplicateTimeout();
        	// Both null and 0 fall back to DEFAULT_PAUSE, so a config cannot turn duplicate
        	// suppression off.
        	if (duplicateTimeout == null || duplicateTimeout == 0)
        		duplicateTimeout = DEFAULT_PAUSE;
        	
        	// Beep sound
        	beepEnabled = config.isSoundEnabled();
        	
        	// Open urls
        	openUrlsEnabled = config.openUrlsEnabled();
        	openUrlsExternally = config.openUrlsExternally();
        	
        	vCardFields = config.getVcardFields();
        }
        
        // Start the preview
        barcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText("");    // Clear the status text
        // Decoding starts only here, after data has loaded; until then barcodeView is null, which
        // is why onResume, onPause and onKeyDown check it.
        barcodeView.decodeContinuous(new BarcodeCallback() {

        	@Override
			public void possibleResultPoints(List<ResultPoint> resultPoints) {
			}

        	@Override
			public void barcodeResult(BarcodeResult result) {
        		onScanComplete(result);
        	}
        });
        
    }

    /**
     * A repeat of the same text is accepted only when more than duplicateTimeout ms have passed
     * since it was last accepted. With 3500 ms: text A at t=0 is accepted. A at t=2000 gives an
     * interval of 2000, not above 3500, so it is dropped and the stored time stays 0. A at t=4000
     * gives 4000 and is accepted, storing 4000.
     */
    protected void onScanComplete(BarcodeResult result) {
    	String text = result.getText();
    	
    	// look up the last scan time of this value to skip duplicates
    	DateTime time = scanMap.get(text);
    	if (time != null) {
    		DateTime currentTime = new DateTime();
    		long interval = currentTime.getMillis() - time.getMillis();
    		if (interval > duplicateTimeout) {
    			scanMap.put(text, currentTime);
    			cleanScanMap();
    			onScanAccepted(result);
    		}
    		else {
    			// Cleanup runs for a dropped scan too, so expired entries for other values are
    			// removed.
    			cleanScanMap();
    		}
    	}
    	else {
			// The time is stored before onScanAccepted, so a second callback with the same text
			// counts as a repeat.
			scanMap.put(text, new DateTime());
			cleanScanMap();
   			onScanAccepted(result);
    	}
    }
    
    /**
     * Keys are collected first and removed after the loop, because changing the map while
     * iterating its key set fails. An entry exactly duplicateTimeout ms old is kept; an older one
     * is removed.
     */
    private void cleanScanMap() {
    	List<String> keysToRemove = new ArrayList<String>();
		DateTime currentTime = new DateTime();
		for (String key : scanMap.keySet()) {
			DateTime time = scanMap.get(key);
			if (time == null) {
				keysToRemove.add(key);
				Log.w(TAG, "Removed NULL value entry from the scan hash table: " + key);
				continue;
			}
			long interval = currentTime.getMillis() - time.getMillis();
			if (interval > duplicateTimeout)
				keysToRemove.add(key);
		}
		for (String key : keysToRemove) {
			scanMap.remove(key);
			Log.v(TAG, "Removed entry from the scan hash table: " + key);
		}
    }

    /**
     * Only the beep depends on beepEnabled; stats and on-screen lines follow for each accepted
     * scan, and URL opening follows when enabled. The result is queued before displayLastScans so
     * it shows as the newest entry.
     */
    protected void onScanAccepted(BarcodeResult result) {
    	scanCount++;
    	scanQueue.add(result);
    	if (beepEnabled)
    		mediaPlayer.start();
   		sendScannedValue(result);
   		displayLastScans();
   		if (openUrlsEnabled)
   			openScannedUrl(result);
    }
    
    /**
     * Text that java.net.URL cannot parse, such as plain words, is ignored. Otherwise it opens in
     * the system browser or in WebBrowserActivity, depending on openUrlsExternally.
     */
    private void openScannedUrl(BarcodeResult result) {
    	String scannedValue = result.getText();
    	URL url = null;
    	try {
    		url = new URL(scannedValue);
    	} catch (MalformedURLException e) {
    		// not a URL - exit immediately
    		return;
    	}
        Intent intent;
    	if (openUrlsExternally) {
    		// Open URL in external browser
        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
    	} else {
    		// Open URL in embedded browser
            intent = new Intent(getApplicationContext(), 
            		WebBrowserActivity.class);
            intent.putExtra(WebBrowserActivity.EXTRA_URL, url.toString());
    	}
        startActivityForResult(intent, 0);
    }
    
    /*
     * Sends the value that has been scanned to the stats tracker.
     */
    private void sendScannedValue(BarcodeResult result) {
    	String scannedValue = result.getText();
    	
    	if (scannedValue == null || scannedValue.isEmpty()) {
    		return;
    	}
    	
        List<String> lines = processVCard(scannedValue);
        
        if (lines == null || lines.isEmpty())
        	return;
        
        String res = "";
    	for (String line : lines)
    		res += line + " ";
    	
    	DelegatesChatCheckInInfo info = this.getCheckinInfo();
    	long selfPageId = (info != null) ? info.getSelfPageId() : 0L;
    	Log.v(TAG, "Sending scan result: " + res);
    	appState.getStats().trackQrCodeScan(res, selfPageId);
    }
    
    /**
     * Refreshes the cached checkInInfo from appState on each call, so every scan uses the current
     * check-in.
     */
    private DelegatesChatCheckInInfo getCheckinInfo() {
    	checkInInfo = appState.getDelegatesChatCheckInInfo();
    	return checkInInfo;
    }
    
    /**
     * Splits the text on \n or \r\n. If the text is not a vCard, or no fields are configured,
     * every line is returned. Otherwise, for each configured field in order, the first line
     * starting with the field and a colon gives the text after that colon up to the first
     * semicolon. With fields [N, TITLE], "N:Lee;Ann" gives "Lee" and "TITLE:Chair" gives "Chair".
     * Matching is case-sensitive, so a field written with parameters, as in "N;X=1:", does not
     * match.
     */
    private List<String> processVCard(String data) {
    	List<String> res = new ArrayList<String>();
    	if (data == null || data.isEmpty())
    		return res;
    	
        List<String> lines = Arrays.asList(data.split("\\r?\\n"));
    	if (!data.contains("BEGIN:VCARD") || 
    		vCardFields == null || vCardFields.isEmpty()) 
        	res = lines;
    	else {
	    	for (String field : vCardFields) {
	    		for (String line : lines) {
	    			if (line.startsWith(field + ":")) {
	    				int startIdx = line.indexOf(':') + 1;
	    				int lastIdx = line.indexOf(';', startIdx);
	    				if (lastIdx == -1) {
	    					res.add(line.substring(startIdx));
	    					break;
	    				}
	    				res.add(line.substring(startIdx, lastIdx));
	    				break;
	    			}
	    		}
	    	}
    	}
    	return res;
    }
    
    /**
     * Shows at most three lines in total, starting from the newest scan. If the newest scan yields
     * two lines and the one before also yields two, the status shows both lines of the newest
     * scan, then the first line of the older one, then "Scanned: N".
     */
    protected void displayLastScans() {
    	
    	// Shorten queue if necessary
    	while (scanQueue.size() > NUMOF_LAST_SCANS_TO_DISPLAY) {
    		scanQueue.remove();
    	}
    	
        // Run starting from end of scanQueue
    	int numOfProcessedLines = 0;
        String statusText = "";
        for (int j = scanQueue.size(); j > 0
        		&& numOfProcessedLines < NUMOF_LAST_SCANS_TO_DISPLAY; j--) {
        	BarcodeResult result = scanQueue.get(j-1);
        	if (result == null) continue;
        	String scanText = result.getText();
        	if (scanText == null) continue;
        	List<String> lines = processVCard(scanText);
        	int linesToProcess = Math.min(lines.size(), NUMOF_LAST_SCANS_TO_DISPLAY);
        	int i;
        	for (i = 0; i < linesToProcess
        			&& numOfProcessedLines < NUMOF_LAST_SCANS_TO_DISPLAY; i++, numOfProcessedLines++) {
        		String currentLineText = lines.get(i);
    			statusText += currentLineText + "\n";
        	}
        }
        String text = String.format("%sScanned: %d", statusText, scanCount);
        barcodeView.setStatusText(text);
        Log.v(TAG, "Scanner status text set: " + text);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (barcodeView != null)
        	barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (barcodeView != null)
        	barcodeView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null)
        	mediaPlayer.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view handles the key first; the activity's default handling runs only when
        // the view does not consume it.
        return (barcodeView != null && barcodeView.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
