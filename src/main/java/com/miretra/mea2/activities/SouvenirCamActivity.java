package com.miretra.mea2.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.JsonMedia;
import com.miretra.mea2.models.Media;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.util.IOUtils;
import com.miretra.util.ImageLoader;
import com.miretra.util.network.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Shows the last camera picture merged with a frame, saves it, and offers gallery, share and
 * contest-email actions. Each OK return from SouvenirCameraPreview starts a new overlay task.
 */
public class SouvenirCamActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, MediaScannerConnection.MediaScannerConnectionClient, AppState.OnAppDataLoadedListener {

    /** The delay used for displaying the shake picture on the screen (in milliseconds) */
    protected static final long SHAKE_PICTURE_DISPLAY_DELAY = 3000; // 3 seconds

    /**
     * Request code for SouvenirCameraPreview, matched in onActivityResult.
     */
    private static final int SOUVENIR_CAM_RESULT = 0;

    private static final String TAG = SouvenirCamActivity.class.getCanonicalName();

    /** image view displaying the framed picture */
    private ImageView imageView = null ;

    /** Uri of the image previously taken with the camera */
    private Uri cameraImageUri = null;

    /** Uri of the saved image */
    private Uri savedImageUri = null;

    /** Progress dialog when scaling & overlaying image */
    private ProgressDialog dialog = null;

    /** MediaScanner used to scan for the latest saved picture */
    private MediaScannerConnection mediaScanner;

    /** Path used by the media scanner to find the latest picture */
    private String mediaScannerPath;

    /** Selected Frame */
    private Media frameMedia;

    private AppState appState;

    /** Used in order to be able to cancel Shake auto return to  Camera Preview activity if user does anything that should cancel it */
    private boolean autoReturnToPhotoPreviewCanceled;

    private int currentPortraitFrameIdx;

    private int currentLandscapeFrameIdx;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appState = new AppState(this);
        setContentView(R.layout.activity_souvenir);

        // Setup ActionBar title
        String title = getIntent().getExtras().getString("title");
        if (title == null) {
            title = getString(R.string.souvenir_cam_title);
        }

        setTitle(title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Hide the status bar while the camera preview is shown
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Retrieve the image view displaying the framed picture
        imageView = (ImageView) findViewById(R.id.framed_image);

        // Computed on every creation. The preview writes the photo to this Uri through
        // EXTRA_OUTPUT, and the overlay task reads it back from its path.
        cameraImageUri = IOUtils.getOutputMediaFileUri(this, IOUtils.MediaType.IMAGE, true);

        // Opens the preview only on a fresh start, so recreating the activity does not start a
        // second camera session.
        if(savedInstanceState == null) {
            //Launch the preview frame
            launchCameraActivity();
        }
    }

    // This hook is called whenever an item in your options menu is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Any menu action, even one the switch does not handle, cancels the pending automatic
        // return after a shake.
        autoReturnToPhotoPreviewCanceled = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            case R.id.share:
                if(savedImageUri != null) {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // media type and associated extra
                    shareIntent.setType("image/jpeg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, savedImageUri);

                    // Clear the shared activity from the task when it is reset
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                    // The photo share message is optional. It is attached only when the festival
                    // defines one.
                    String shareMessage = appState.loadData().getFestival().getPhotoShareMessage();

                    if (shareMessage != null) {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    }
                    
                    // Popup a Chooser
                    String chooserTitle = getString(R.string.dialog_share_photo);
                    Intent chooserIntent = Intent.createChooser(shareIntent, chooserTitle);
                    
                    startActivity(chooserIntent);
                    
                    // increment statistics
                    appState.getStats().getCounter(Counter.Type.PHOTO_SHARE_OTHER).increment();
                } else {
                    Toast.makeText(this, getString(R.string.message_error_photo_share), Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.open_gallery:
                saveLastTakenPhotoToGallery(); 
                break;
            case R.id.camera:
                launchCameraActivity(); 
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void saveLastTakenPhotoToGallery() {
        // Displays progress dialog while looking up the last saved picture
        dialog = ProgressDialog.show(this, null, getString(R.string.dialog_processing_photo), true, false);

        File imagesFolder = IOUtils.getOutputMediaFolder(this, false);

        if (!imagesFolder.exists()) {
            // No folder, meaning no picture has been saved yet
            dialog.cancel();
        } else {
            String[] allImageFiles = imagesFolder.list();

            if(allImageFiles == null || allImageFiles.length == 0) {
                // No pictures saved yet
                dialog.cancel();
            } else {
                // Open last picture in the list of pictures in app folder (names are timestamps)
                Arrays.sort(allImageFiles);
                mediaScannerPath = imagesFolder.getAbsolutePath() + "/" + allImageFiles[allImageFiles.length - 1];

                // This activity is the client. The scan starts in onMediaScannerConnected, and the
                // viewer opens from onScanCompleted.
                mediaScanner = new MediaScannerConnection(this, this);
                mediaScanner.connect();
            }
        }
    }

    public void onMediaScannerConnected() {
        mediaScanner.scanFile(mediaScannerPath, "image/jpeg");
    }

    public void onScanCompleted(String path, Uri uri) {
        dialog.cancel();
        try {
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    // Displays message if no other app can handle opening the image (this runs on
                    // the media scanner's thread)
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SouvenirCamActivity.this, R.string.message_gallery_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } finally {
            // Disconnects even if opening the viewer throws something other than
            // ActivityNotFoundException.
            mediaScanner.disconnect();
            mediaScanner = null;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_souvenir, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Re-apply the app language
        appState.initLanguage();

        // Any result other than OK, including backing out of the preview, closes this screen.
        if (resultCode == RESULT_OK) {
            //Return from the camera preview frame
            switch (requestCode) {
                case SOUVENIR_CAM_RESULT:
                    // Without a result intent, frameMedia keeps the frame from the previous round
                    // and the defaults below apply.
                    if (intent != null) {
                        //retrieve selected frame
                        frameMedia = intent.getParcelableExtra(SouvenirCameraPreview.EXTRA_SELECTED_FRAME);
                    } else {
                        intent = new Intent();
                    }

                    //bring back the status bar
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                    // Triggers onAppDataLoad, which attaches the app data to the selected frame
                    // and counts one PHOTO_ADD.
                    appState.loadData(this); //needed to get selected frame

                    // Retrieve the device rotation and the camera orientation and facing
                    int deviceRotation = intent.getIntExtra(SouvenirCameraPreview.EXTRA_DEVICE_ROTATION, 0);
                    // The camera orientation defaults to 90 when the preview supplies none.
                    int cameraOrientation = intent.getIntExtra(SouvenirCameraPreview.EXTRA_CAMERA_ROTATION, 90);
                    int cameraFacing = intent.getIntExtra(SouvenirCameraPreview.EXTRA_CAMERA_FACING, 0);

                    // Removes image views while we create our picture
                    imageView.setVisibility(View.INVISIBLE);

                    // Displays progress dialog while the picture is processed
                    dialog = ProgressDialog.show(this, null, getString(R.string.dialog_processing_photo), true, false);
                    
                    // 1 : Portrait
                    // 2 : Landscape
                    int deviceOrientation;
                    
                    // Only 0 and 180 count as portrait (1). Every other value, including
                    // unexpected ones, is treated as landscape (2).
                    if (deviceRotation == 0 || deviceRotation == 180) {
                        deviceOrientation = 1;
                    } else {
                        deviceOrientation = 2;
                    }
                    
                    // Horizontally flip the orientation value of the image if front camera is used
                    if(cameraFacing == 1) {
                        // The front camera's orientation is mirrored before it is added to the
                        // device rotation. For example, 270 becomes 90. The % 360 keeps 0 at 0
                        // instead of turning it into 360.
                        cameraOrientation = (360 - cameraOrientation) % 360;
                    }
                    
                    // Total rotation applied to the picture, kept in 0..359. For example, device
                    // rotation 90 with camera orientation 90 gives 180, and 270 with 90 gives 0.
                    int rotation = (deviceRotation + cameraOrientation) % 360;

                    // The frame indices are sent back to the preview by launchCameraActivity, so
                    // the same frames stay selected between shots.
                    currentPortraitFrameIdx = intent.getIntExtra(SouvenirCameraPreview.EXTRA_CURRENT_PORTRAIT_FRAME_INDEX, 0);
                    currentLandscapeFrameIdx = intent.getIntExtra(SouvenirCameraPreview.EXTRA_CURRENT_LANDSCAPE_FRAME_INDEX, 0);

                    
                    // Shake mode saves the result to the gallery and returns to the preview after
                    // SHAKE_PICTURE_DISPLAY_DELAY unless a menu action intervenes or the screen is left.
                    if (intent.getBooleanExtra(SouvenirCameraPreview.EXTRA_TAKE_PHOTO_ACTION_IS_SHAKE, false)) {
                        // Activity NOT cancelled if user is shaking the device to returned to PhotoPreviewFrame
                        autoReturnToPhotoPreviewCanceled = false;
                        ImageOverlayAsyncTask task = new ImageOverlayAsyncTask(cameraImageUri.getPath(), deviceOrientation, rotation, cameraFacing) {

                            protected void onPostExecute(Bitmap result) {
                                // The base class hides the dialog and shows the bitmap before it
                                // is saved to the gallery.
                                super.onPostExecute(result);

                                // Saves picture to the device gallery
                                savePhotoToGallery(result);

                                // Created in onPostExecute, so the delayed Runnable runs on the
                                // main thread.
                                Handler handler = new Handler();
                                handler.postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                // Automatically return to PhotoPreviewFrame unless the user canceled it or left
                                                if(!autoReturnToPhotoPreviewCanceled && !isFinishing()) {
                                                    launchCameraActivity();
                                                }
                                            }
                                        }
                                        , SHAKE_PICTURE_DISPLAY_DELAY);
                            };
                        };

                        task.execute();

                    } else {
                        new ImageOverlayAsyncTask(cameraImageUri.getPath(), deviceOrientation, rotation, cameraFacing).execute();
                    }
                    
                    break;
                default:
                    break;
            }
        } else {
            // close activity if nothing was taken
            finish();
        }
    }

    protected void savePhotoToGallery(Bitmap result) {
        // Every insertion uses the same title, "shake_1".
        MediaStore.Images.Media.insertImage(getContentResolver(), result, "shake_" + 1, "Canal");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onStart() {
        super.onStart();

        appState.initLanguage();
        appState.addListener(this);

        // Starts the synchronizer on every onStart.
        startService(new Intent(getApplicationContext(), DataSynchronizer.class));
    }

    public void onStop() {
        super.onStop();
        appState.removeListener(this);
    }

    private void launchCameraActivity() {
        Intent intentCamera = new Intent(this, SouvenirCameraPreview.class);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        intentCamera.putExtra(SouvenirCameraPreview.EXTRA_CURRENT_PORTRAIT_FRAME_INDEX,  currentPortraitFrameIdx);
        intentCamera.putExtra(SouvenirCameraPreview.EXTRA_CURRENT_LANDSCAPE_FRAME_INDEX, currentLandscapeFrameIdx);

        startActivityForResult(intentCamera, SOUVENIR_CAM_RESULT);
    }

    /**
     * Async task that will overlay any Frame the user selected over the camera picture
     * The frame to use needs to be set before calling excecute, as the frameMedia is
     * retrieve from background thread. 
     */
    private class ImageOverlayAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        private int deviceOrientation;

        private String path;

        private int rotation;
        
        /** Opened Frame image (should be a PNG with alpha channel). */
        private Bitmap frame;

        private MediaTag mediaTag;
        
        private Image frameImage;

        private int cameraFacing;

        /**
         * Initialize the async task with the given picture path and orientation info.
         */
        public ImageOverlayAsyncTask(String path, int deviceOrientation, int rotation, int cameraFacing) {
            super();
            this.path = path;
            this.deviceOrientation = deviceOrientation;
            this.rotation = rotation;
            this.cameraFacing = cameraFacing;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            if (frameMedia == null) {
                Log.w(TAG, "Unable to find Frame");
            }
            Bitmap cameraImage = loadCameraImage();
            if(cameraImage != null) {
                // The output size comes from the frame, not the photo. The photo is centered
                // inside it and may be cropped or padded.
                final Bitmap mergingPicture = Bitmap.createBitmap(getFrameWidth(), getFrameHeight(), cameraImage.getConfig());
                Canvas canvas = new Canvas(mergingPicture);

                // Centers the camera picture on the frame
                float picturePaddingH = (getFrameWidth() - cameraImage.getWidth()) / 2;
                float picturePaddingV = (getFrameHeight() - cameraImage.getHeight()) / 2;
                canvas.drawBitmap(cameraImage, picturePaddingH, picturePaddingV, null);
                // The pixels are already copied onto mergingPicture, so the camera bitmap can be
                // released before the frame is loaded.
                cameraImage.recycle();
                
                // The frame is drawn over the picture only if it is set by the time loadFrame
                // returns. This includes a value set from the ImageLoader callback.
                loadFrame();
                
                // Overlays the alpha frame on top of the camera picture
                if (frame != null) {
                    // An identity matrix draws the frame unscaled at the top-left, so it only
                    // lines up when its size matches mergingPicture.
                    canvas.drawBitmap(frame, new Matrix(), null);
                    frame.recycle();
                    frame = null;
                } else {
                    Log.e(TAG, "Unable to load frame image");
                }
                
                // Runs on the background thread and replaces savedImageUri, which share and the
                // contest button read on the UI thread.
                savePicture(mergingPicture);
                
                return mergingPicture;
            }
            return null;
        } 

        private void loadFrame() {
            if (frameMedia == null) {
                frame = loadDefaultFrame();
            } else {
                URL imgUrl = getFrameImage().getSafeURL();

                if (imgUrl == null) {
                    Log.w(TAG, "Media does not have an associated image url");
                    frame = loadDefaultFrame();
                } else {
                    // Loads the frame image from its url

                    ImageLoader loader = new ImageLoader(SouvenirCamActivity.this, false);
                    loader.load(imgUrl, new ImageLoader.LoadListener() {
                        @Override
                        public void onLoaded(URL url, Bitmap result) {
                            if (result != null) {
                                frame = result;
                            } else {
                                // load default frame
                                frame = loadDefaultFrame();
                            }
                        }
                    });
                }
            }
        }

        /**
         * The chosen image is cached for the task's lifetime, so the best-fit lookup against the
         * display size happens at most once per task.
         */
        private Image getFrameImage() {

            if (frameMedia == null) {
                return null;
            }
            
            if (frameImage == null) {
                // get the real size of the display (we dont want to allocate memory needlessly)
                Display display = getWindowManager().getDefaultDisplay();
                // Retrieve an image from the media matching the actual screen size
                frameImage = ImageLoader.findBestFit(frameMedia.getImageList(), display.getWidth(), display.getHeight());
            }
            
            return frameImage;
        }

        private Bitmap loadDefaultFrame() {
                // Offline or fallback frame. Only deviceOrientation == 1 selects the portrait
                // drawable.
                return deviceOrientation == 1 ? BitmapFactory.decodeResource(getResources(), R.drawable.portrait_frame) : BitmapFactory.decodeResource(getResources(), R.drawable.landscape_frame);
        }
        
        private Bitmap loadCameraImage() {
            Bitmap scaledPhoto = null;
            try {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;
                InputStream fis = new FileInputStream(path);
                BitmapFactory.decodeStream(fis, null, bitmapOptions);
                fis.close();

                int scale = 1;

                int pictureWidth = bitmapOptions.outWidth;
                int pictureHeight = bitmapOptions.outHeight;
                
                // Fallback frame size, used when no frame is selected or no tagged frame media is
                // found. It matches the landscape fallback in getFrameWidth/getFrameHeight.
                int frameWidth = SouvenirCameraPreview.DEFAULT_FRAME_WIDTH;
                int frameHeight = SouvenirCameraPreview.DEFAULT_FRAME_HEIGHT;
                
                if (deviceOrientation == 1) {
                    final MediaTag portraitFrameMediaTag = appState.loadData().getMediaTag("frame_portrait");

                    if (portraitFrameMediaTag != null) {
                        Media frame = appState.loadData().findMedia(new Criteria<Media>() {
                            public boolean matches(Media m) {
                                return m.getTags().contains(portraitFrameMediaTag); 
                            }
                        });

                        if (frame != null && frameMedia != null) {
                            Image frameImage = getFrameImage();
                            
                            // In portrait the frame width comes from the image height and the
                            // height from the image width. The swap below may exchange them again.
                            frameWidth = frameImage.getHeight();
                            frameHeight = frameImage.getWidth();
                        }
                    }
                } else {
                    final MediaTag landscapeFrameMediaTag = appState.loadData().getMediaTag("frame_landscape");

                    if (landscapeFrameMediaTag != null) {
                        Media frame = appState.loadData().findMedia(new Criteria<Media>() {
                            public boolean matches(Media m) {
                                return m.getTags().contains(landscapeFrameMediaTag); 
                            }
                        });

                        if (frame != null && frameMedia != null) {
                            Image frameImage = getFrameImage();
                            
                            frameWidth = frameImage.getWidth();
                            frameHeight = frameImage.getHeight();
                        }
                    }
                }

                // If picture is in portrait mode, frame dimensions are swapped
                if(pictureHeight > pictureWidth) {
                    int temp = frameWidth;

                    frameWidth = frameHeight;
                    frameHeight = temp;
                }

                // Adjusts photo size to fit the size of the frame
                while (pictureWidth > scale*frameWidth*2 || pictureHeight > scale*frameHeight*2) {
                    scale *= 2;
                    pictureWidth /= 2;
                    pictureHeight /= 2;
                }

                // Decodes the picture file with the computed sample size
                bitmapOptions.inJustDecodeBounds = false;
                bitmapOptions.inSampleSize = scale;

                InputStream imageStream = new FileInputStream(path);
                scaledPhoto = BitmapFactory.decodeStream(imageStream, null, bitmapOptions);
                imageStream.close();

                // Resize the final picture relative to the frame size
                Matrix matrix = new Matrix();
                // After the second decode, outWidth/outHeight hold the sampled size, not the file
                // size. CENTER keeps the aspect ratio while fitting it inside frameWidth x
                // frameHeight.
                matrix.setRectToRect(new RectF(0, 0, bitmapOptions.outWidth, bitmapOptions.outHeight), new RectF(0, 0, frameWidth, frameHeight), Matrix.ScaleToFit.CENTER);

                if (rotation != 0) {
                    matrix.postRotate(rotation);
                }
                
                // Horizontally flipping the picture if taken with the front camera, in order to match the original scene
                if(cameraFacing == 1) {
                    Matrix mirror = new Matrix();
                    mirror.preScale(-1, 1);
                    // preConcat makes the mirror apply to the source pixels first, before the
                    // scale and rotation already in the matrix.
                    matrix.preConcat(mirror);
                }
                
                // createBitmap sizes the result to the transformed bounds, so a 90 or 270 rotation
                // exchanges its width and height.
                scaledPhoto = Bitmap.createBitmap(scaledPhoto, 0, 0, bitmapOptions.outWidth, bitmapOptions.outHeight, matrix, true);

            } catch(Exception e) {
                Log.e(TAG, "Unable to scale photo", e);
                Crashlytics.logException(e);
                scaledPhoto = null;
            }
            return scaledPhoto;
        }
        
        private void savePicture(Bitmap bitmap) {
            FileOutputStream outputStream = null;
            
            
            try {                  
                savedImageUri = IOUtils.getOutputMediaFileUri(SouvenirCamActivity.this, IOUtils.MediaType.IMAGE, false); 
                File photoFile = new File(savedImageUri.getPath());
                outputStream = new FileOutputStream(photoFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100 /* quality */, outputStream);
                outputStream.flush();
            } catch(Exception e) {
                Log.e("SouvenirCamActivity", "Could not write image to disk", e);
                Crashlytics.logException(e);
            } finally {
                if(outputStream != null) {
                    try {
                        outputStream.close();
                    } catch(IOException ex) {
                        // ignored
                    }
                }
            }
        }
        
        private int getFrameWidth() {
            // The frame media's own size is used only while a network is available. Otherwise a
            // fixed 513x682 (portrait) or 682x513 (landscape) size applies.
            if(frameMedia != null && NetworkUtils.isNetworkAvailable(SouvenirCamActivity.this)) {
                //returns width of most suitable image
                return getFrameImage().getWidth();
            } else {
                return deviceOrientation == 2 ? SouvenirCameraPreview.DEFAULT_FRAME_WIDTH : SouvenirCameraPreview.DEFAULT_FRAME_HEIGHT;
            }
        }
        
        /** @return final height of the photo (depending on the size of the PNG file used as a frame)  */
        private int getFrameHeight() {

            if(frameMedia != null && NetworkUtils.isNetworkAvailable(SouvenirCamActivity.this)) {
                //if there is a frame Media, returns the height of the most suitable image
                return getFrameImage().getHeight();
            } else {
                // otherwise returns either 513 (landscape) or 682 (portrait), the most suitable image size
                return deviceOrientation == 2 ? SouvenirCameraPreview.DEFAULT_FRAME_HEIGHT : SouvenirCameraPreview.DEFAULT_FRAME_WIDTH;
            }
        }
        
        /** Called after doInBackground is finished processing. */
        protected void onPostExecute(Bitmap bmp) {
            
            // Cancels whichever dialog was shown last, because the field is reused by the gallery
            // lookup.
            dialog.cancel();
            
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
                imageView.setVisibility(View.VISIBLE);
            }
        
        }
    }
    
    /**
     * Runs after each loadData(this). Every call counts one PHOTO_ADD and sets up the contest
     * button again.
     */
    public void onAppDataLoad(AppData appData) {
        // Gives the selected frame access to the loaded app data
        if (frameMedia != null && frameMedia instanceof JsonMedia) {
            ((JsonMedia) frameMedia).setAppData(appData);
        }

        // increment statistics
        appState.getStats().getCounter(Counter.Type.PHOTO_ADD).increment();

        final Festival festival = appData.getFestival();

        // Displays button to allow a user to send the taken photo to a given email address
        if (festival.isSouvenirCamContestEnabled()) {
            // The button only appears when the contest is enabled, and it does nothing until a
            // picture has been saved.
            Button souvenirContestButton = (Button) findViewById(R.id.button_souvenir_cam_contest);
            souvenirContestButton.setText(festival.getSouvenirCamContestButtonText());
            souvenirContestButton.setVisibility(View.VISIBLE);

            souvenirContestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks if an image has been saved by the app
                    if (savedImageUri != null) { 
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        // media type and associated extra
                        intent.setType("message/rfc822");

                        // EXTRA_EMAIL takes an array of addresses, even for a single recipient.
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {festival.getSouvenirCamContestDestinationEmail()});
                        intent.putExtra(Intent.EXTRA_SUBJECT, festival.getSouvenirCamContestEmailSubject());
                        // The body is stored as HTML and passed as styled text.
                        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(festival.getSouvenirCamContestEmailBody()));

                        // Defines the image to be shared along
                        intent.putExtra(Intent.EXTRA_STREAM, savedImageUri);

                        // Clear the email activity from the task when it is reset
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                        // Starts the email app
                        try {
                            // The counter only increases when an app accepts the email intent.
                            startActivity(intent);
                            appState.getStats().getCounter(Counter.Type.PHOTO_SHARE_EMAIL).increment();
                        } catch (ActivityNotFoundException exception) {
                            Log.e(TAG, "Could not find an email app for photo contest");
                            Crashlytics.logException(exception);
                        }
                    }
                }

            });
        }
    }

    public void onAppDataChanged(DataUpdateResult result) {
    }
}
