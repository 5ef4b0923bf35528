package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.Preview;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.Media;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.util.ImageLoader;
import com.miretra.util.ShakeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;

public class SouvenirCameraPreview extends Activity {
	private static final String TAG = SouvenirCameraPreview.class.getCanonicalName();

	/**
	 * Start value of the timer/countdown textview on view, in preparation for a take photo event initiated by a shake 
	 */
	private static final int SHAKE_PHOTO_TAKE_MAX_COUNTDOWN_VALUE = 3;

	/**
	 * Landscape default frame size; portrait defaults use the same two values swapped, 513 by 682.
	 */
	public static final int DEFAULT_FRAME_WIDTH = 682;

	public static final int DEFAULT_FRAME_HEIGHT = 513;

	private AppState appState;
	
	private Preview mPreview;
	private RelativeLayout cameraLayout;
	private ImageView shutter;
	private ImageView cameraSwitch;
	private ImageView frameView;

	/**
	 * Stores the value being displayed on the countdown/timer view, in preparation for a take photo event initiated by a shake
	 */
	private int currentCountdownValue;
	
	private boolean photoTakingShakeEnabled;
	private DisplayFrameTask frameTask;

	private List<Media> framesPortrait;
	private List<Media> framesLandscape;
	private int currentPortraitFrameIdx;
	private int currentLandscapeFrameIdx;
	private View framesNavigationButtonNext;
	private View framesNavigationButtonPrev;
	private Image imagePortrait;
	private Image imageLandscape;
	private Media resultFrame;
	
	private Uri outputFileUri;
	
	private ShakeListener shakeListener;
	/**
	 * Last known rotation angle in degrees. 
	 */
	protected int lastRotation;

	private TextView shakeToPhotoCountdownView;
	private TextView shakeToPhotoMessageView;
	
	/**
	 * True while a shutter countdown is in progress  
	 */
	private boolean isShutterCountdownInProgress;

	int numberOfCameras;
	int cameraCurrentlyLocked;
	int cameraRotation;
	int cameraFacing;

	private MediaTag landscapeMediaTag;

	private MediaTag portraitMediaTag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Create an instance of AppState
        this.appState = new AppState(this);

		// Make sure the UI language is correct
		appState.refreshLocale();

		// Requests full screen without a title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Retrieve the URI where the photo will be stored
		this.outputFileUri = getIntent().getParcelableExtra(
				MediaStore.EXTRA_OUTPUT);

		setContentView(R.layout.activity_souvenir_camera_preview);

	    numberOfCameras = Camera.getNumberOfCameras();
	    CameraInfo cameraInfo = new CameraInfo();
	    
	    // Camera 0 is read first so that a device with only one camera, whatever its facing, still
	    // has values.
	    try {
	    	
	    	// Reads the info of the first camera
	    	Camera.getCameraInfo(0, cameraInfo);
	    	
	    } catch (RuntimeException e) {
	    	// Informs Crashlytics of the number of cameras
	    	Crashlytics.log("Number of camers: "+numberOfCameras);
	    	// Rethrown after logging the camera count, so the crash report carries it.
	    	throw e;
	    }
	    
	    // Default to the camera first encountered - index 0
	    cameraCurrentlyLocked = 0;
	    cameraRotation = cameraInfo.orientation;
	    cameraFacing = cameraInfo.facing;

	    // Later back-facing cameras overwrite earlier ones, so the last back camera at index 1 or
	    // above wins. Camera 0 stays only when none of them faces back.
	    for (int i=1; i<numberOfCameras; i++) {
		    Camera.getCameraInfo(i, cameraInfo);
		    // Finds a camera that points backwards to replace the first camera if any
		    if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
		    	cameraCurrentlyLocked = i;
			    cameraRotation = cameraInfo.orientation;
			    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
		    }
	    }
	    
		mPreview = (Preview)findViewById(R.id.camera_preview);
		
		// Layout on which the camera fills itself up
		this.cameraLayout = (RelativeLayout) findViewById(R.id.camera_layout);

		// Camera shutter
		this.shutter = (ImageView) findViewById(R.id.camera_shutter);
		this.shutter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onShutterClicked(false);
			}
		});
		
		// Camera switch button
    	this.cameraSwitch = (ImageView) findViewById(R.id.camera_switch);

    	// The switch is shown only when there is another camera to cycle to.
    	if (numberOfCameras > 1) {
			
			cameraSwitch.setVisibility(View.VISIBLE);
			cameraSwitch.bringToFront();
			
			cameraSwitch.setOnClickListener(new View.OnClickListener() {
							
				public void onClick(View v) {
					switchCamera();
				}
			});
			
		} else {
			
			cameraSwitch.setVisibility(View.INVISIBLE);
		}
    	
		// Gets the frame outline view
		this.frameView = (ImageView) findViewById(R.id.camera_frame_outline);

		// The listener is not removed, so onLayoutComplete runs after every layout pass and must
		// guard itself.
		this.frameView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				onLayoutComplete();
			}
		});
		
		// Resolves whether shake photo taking is enabled or not for the current festival context
		try {
			// Any failure loading the festival turns shake capture off.
			this.photoTakingShakeEnabled = appState.loadData().getFestival().featureEnabled(Festival.Feature.PHOTO_TAKING_SHAKE);
		} catch (Exception e) {
			this.photoTakingShakeEnabled = false;
		}
		
		this.setFramesNavigationButtonHandlers();
		
		showShakeToTakePictureDialog();
		
	}

	/**
	 * Global layout callbacks fire on every layout pass. The null check makes this one-time setup,
	 * which runs only once the views have sizes, since DisplayFrameTask scales the frame to the
	 * camera layout.
	 */
	private void onLayoutComplete() {
		
		if (shakeListener == null) {
			
			// Start listening for shakes only after layout processing is complete
			prepareFrames();
			
			shakeListener = new ShakeListener(this);
			
			shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
				
				@Override
				public void onShake() {
					
					// Shake detected, waits x seconds and launches the shutter.
					startShutterCountdown();
				}
				
				@Override
				public void onFlick(int direction, float x, float y, float z) {
				}
				
				@SuppressLint("NewApi")
				@Override
				public void onRotationChange(int rotation) {
					
					onRotationChanged(rotation);
				}
	    		
	    	});
			
			// Failures when registering the shake sensor are ignored, so shake capture is simply
			// off.
			try {
				
				// register the listener
				if (shakeListener != null) {
					shakeListener.resume();
				}
				
			} catch (Exception e) {
			}
		}

	}

	
	/**
	 * Rotation is in degrees from the shake listener. Only 0, 90, 180 and 270 change the preview
	 * and the navigation buttons; the button angle counters the device rotation.
	 */
	@SuppressLint("NewApi")
	private void onRotationChanged(int rotation) {
		
		this.lastRotation = rotation;
		
		// Default button rotation
		int degreeOfButtonRotation = 0;

		if (rotation == 0) {
			mPreview.onOrientationChange(getLandscapeFrameWidth(), getLandscapeFrameHeight());
			
			setLandscapeFramesNavigationButtonsVisibility();
			
		} else if (rotation == 180) {
			
			mPreview.onOrientationChange(getLandscapeFrameWidth(), getLandscapeFrameHeight());
			
			degreeOfButtonRotation = 180;
			
			setLandscapeFramesNavigationButtonsVisibility();
			
		} else if(rotation == 90) {
			// In portrait the frame's height is passed as the width, so the preview always gets a
			// landscape-shaped size.
			mPreview.onOrientationChange(getPortraitFrameHeight(), getPortraitFrameWidth());
			
			// The switch button is turned opposite to the device: 90 maps to 270 and 270 maps to
			// 90.
			degreeOfButtonRotation = 270;
			
			setPortraitFramesNavigationButtonsVisibility();
			
		} else if (rotation == 270) {
			mPreview.onOrientationChange(getPortraitFrameHeight(), getPortraitFrameWidth());
			
			degreeOfButtonRotation = 90;

			setPortraitFramesNavigationButtonsVisibility();
		}
		
		// View.setRotation exists only from API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			TextView counter = getShakeToPhotoCountdownView();
			counter.setRotation(-rotation);
	
			TextView message = getShakeToPhotoMessageView();
			message.setRotation(-rotation);
		}
		
		// Rotates the switch button
		Matrix matrix = new Matrix();
		int scaledWidth = cameraSwitch.getWidth();
		int scaledHeight = cameraSwitch.getHeight();
		
	    // Before the switch button is measured its size is 0, and rotating about 0,0 would move
	    // the icon, so the rotation is skipped.
	    if (scaledWidth != 0 && scaledHeight != 0) {
	    	matrix.postRotate(degreeOfButtonRotation, scaledWidth/2,scaledHeight/2);
	
	    	cameraSwitch.setScaleType(ScaleType.MATRIX);   //required
	    	cameraSwitch.setImageMatrix(matrix);
	    	cameraSwitch.invalidate();
	    }
		
		if (this.frameTask == null) {

			this.frameTask = new DisplayFrameTask(rotation);
			this.frameTask.execute();
			
		} else {
			
			if(this.frameTask.getRotation() != rotation) {

				// A task for the same rotation is kept so repeated sensor callbacks do not restart
				// the download.
				this.frameTask.cancel(false);

				// Restart loading and downsizing
				this.frameTask = new DisplayFrameTask(rotation);
				this.frameTask.execute();
			}
		}
	}


	private void setFramesNavigationButtonHandlers() {

		// Buttons that switch to the next or previous frame
		getFramesNavigationButtonNext().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				SouvenirCameraPreview.this.onFramesNavigationButtonNextClicked();
			}
		});
		getFramesNavigationButtonPrevious().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				SouvenirCameraPreview.this.onFramesNavigationButtonPreviousClicked();
			}
		});
		
	}
	
	protected void onFramesNavigationButtonPreviousClicked() {
		
		// Identify which frame to display based on the last known rotation value
		if (this.lastRotation == 0 || this.lastRotation == 180) {
			
			if (this.framesLandscape != null && this.framesLandscape.size() > 1) {
				
				// Java's % keeps the sign of the dividend. With 3 frames at index 0, --idx gives
				// -1, -1 % 3 is -1, and the next line adds 3 to get 2.
				this.currentLandscapeFrameIdx = --this.currentLandscapeFrameIdx % this.framesLandscape.size();
				
				// In case of negative numbers (java modulo really is more like a remainder)
				this.currentLandscapeFrameIdx = (this.currentLandscapeFrameIdx < 0) ? this.framesLandscape.size() + this.currentLandscapeFrameIdx : this.currentLandscapeFrameIdx;

				// Cancel any previous ongoing task and starts a new one
				runFrameTask(this.lastRotation);
			}
			
		} else {
			
			if (this.framesPortrait != null && this.framesPortrait.size() > 1) {
				
				this.currentPortraitFrameIdx = --this.currentPortraitFrameIdx % this.framesPortrait.size();
				
				// In case of negative numbers (java modulo really is more like a remainder)
				this.currentPortraitFrameIdx = (this.currentPortraitFrameIdx < 0) ? this.framesPortrait.size() + this.currentPortraitFrameIdx : this.currentPortraitFrameIdx;

				// Cancel any previous ongoing task and starts a new one
				runFrameTask(this.lastRotation);
			}
		}
		
	}

	protected void onFramesNavigationButtonNextClicked() {

		if (this.lastRotation == 0 || this.lastRotation == 180) {

			if (this.framesLandscape != null && this.framesLandscape.size() > 1) {
				
				// Incrementing then taking % size wraps the index, e.g. index 2 of 3 becomes 0.
				// The result is never negative here, so the check below never changes it.
				this.currentLandscapeFrameIdx = ++this.currentLandscapeFrameIdx % this.framesLandscape.size();

				// In case of negative numbers (java modulo really is more like a remainder)
				this.currentLandscapeFrameIdx = (this.currentLandscapeFrameIdx < 0) ? this.framesLandscape.size() + this.currentLandscapeFrameIdx : this.currentLandscapeFrameIdx;
				
				// Cancel any previous ongoing task and starts a new one
				runFrameTask(this.lastRotation);
			}
			
		} else {
			
			if (this.framesPortrait != null && this.framesPortrait.size() > 1) {
				
				this.currentPortraitFrameIdx = ++this.currentPortraitFrameIdx % this.framesPortrait.size();
				
				// In case of negative numbers (java modulo really is more like a remainder)
				this.currentPortraitFrameIdx = (this.currentPortraitFrameIdx < 0) ? this.framesPortrait.size() + this.currentPortraitFrameIdx : this.currentPortraitFrameIdx;
				
				// Cancel any previous ongoing task and starts a new one
				runFrameTask(this.lastRotation);
			}
		}
		
	}


	/**
	 * cancel(false) only flags the old task; it keeps running in the background but will not show
	 * its bitmap.
	 */
	private void runFrameTask(int rotation) {
		// Cancel any existing task for the frame
		if (this.frameTask != null) {

			this.frameTask.cancel(false);
		}
		this.frameTask = new DisplayFrameTask(rotation);
		this.frameTask.execute();
	}


	/**
	 * Cycles through cameras in index order, e.g. with 2 cameras 1 becomes 0. The index advances
	 * even if opening fails, while rotation and facing keep the last opened camera's values.
	 */
	private void switchCamera() {

		mPreview.stopPreviewAndFreeCamera();
		
		cameraCurrentlyLocked = ++cameraCurrentlyLocked % numberOfCameras;
		boolean isCameraSet = setCamera(cameraCurrentlyLocked);
	    if (isCameraSet) {
	    
	    	CameraInfo cameraInfo = new CameraInfo();
	    	Camera.getCameraInfo(cameraCurrentlyLocked, cameraInfo);
	    	cameraRotation = cameraInfo.orientation;
	    	cameraFacing = cameraInfo.facing;
	    }
	}

	
	/**
	 * Returns false and shows a toast when the camera cannot be opened; the preview keeps no
	 * camera.
	 */
	private boolean setCamera(int id) {
		boolean isCameraSet = true;
		try {
		    Camera camera = Camera.open(id);
		    mPreview.setCamera(camera);
		} catch (Exception e) {
		    Toast.makeText(SouvenirCameraPreview.this, "Camera is busy or doesn't exist", Toast.LENGTH_LONG).show();
		    
			// Informs Crashlytics of the non existing camera
			Crashlytics.logException(e);
		    isCameraSet = false;
		}
		
		return isCameraSet;
	}

	private void showShakeToTakePictureDialog() {
		
		if (this.photoTakingShakeEnabled) {

			final TextView message = getShakeToPhotoMessageView();
			message.setVisibility(View.VISIBLE);
			message.bringToFront();
			
			// The hint is hidden after 4 seconds. The ticks are not used.
			new CountDownTimer(4000, 1000) {

			     public void onTick(long millisUntilFinished) {
			     }

			     public void onFinish() {
			    	 message.setVisibility(View.GONE);
			     }
			  }.start();
		}
	}

	/**
	 * Timeline: 3 is shown at once, 2 after 1.5 s, 1 after 3 s, and the shutter fires after 4.5 s.
	 * The flag makes shakes during a countdown do nothing.
	 */
	protected void startShutterCountdown() {
		
		// Checks user preference and already, ongoing countdown in progress
		if (this.photoTakingShakeEnabled && !this.isShutterCountdownInProgress) {
			
			this.isShutterCountdownInProgress = true;
			
			this.currentCountdownValue = SHAKE_PHOTO_TAKE_MAX_COUNTDOWN_VALUE;

			setShakePhotoTakeCountdownValue(this.currentCountdownValue);

	    	final Handler handler = new Handler();
	    	
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					SouvenirCameraPreview.this.currentCountdownValue--;

					if (SouvenirCameraPreview.this.currentCountdownValue > 0) {
						setShakePhotoTakeCountdownValue(SouvenirCameraPreview.this.currentCountdownValue);
						handler.postDelayed(this, 1500);
						
					} else {
						
						TextView counter = getShakeToPhotoCountdownView();
						if (counter != null) {
							counter.setVisibility(View.GONE);							
						}
						
						// The flag is cleared before the shot so a later shake can start a new
						// countdown.
						SouvenirCameraPreview.this.isShutterCountdownInProgress = false;
						onShutterClicked(true);
					}
				}
			}, 1500);
			
		}
	}

	private void setShakePhotoTakeCountdownValue(int value) {
		TextView counter = getShakeToPhotoCountdownView();
		if (counter != null) {
			counter.setVisibility(View.VISIBLE);
			counter.bringToFront();
			counter.setText(Integer.toString(value));
		}
	}


	private TextView getShakeToPhotoCountdownView() {
		if(this.shakeToPhotoCountdownView == null) {
			this.shakeToPhotoCountdownView = (TextView) findViewById(R.id.shake_to_photo_countdown);
		}
		return this.shakeToPhotoCountdownView;
	}


	private TextView getShakeToPhotoMessageView() {
		if(this.shakeToPhotoMessageView == null) {
			this.shakeToPhotoMessageView = (TextView) findViewById(R.id.shake_to_photo_message);
		}
		return this.shakeToPhotoMessageView;
	}

	private void onShutterClicked(final boolean isShake) {

		// Disabled so a second tap cannot start a second takePicture while the first capture is
		// saved; the activity finishes after the save.
		this.shutter.setClickable(false);
		
		// Replace the camera shutter by an open one
		this.shutter.setImageDrawable(getResources().getDrawable(R.drawable.shutter_open));
		this.shutter.invalidate();
		
		// With no open camera nothing is taken, and the shutter stays in its open, disabled state.
		if (mPreview != null && mPreview.getCamera() != null) {
			
			mPreview.getCamera().takePicture(null, null, new Camera.PictureCallback() {
				
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					
					// Sets the result frame
					setResultFrame();
					
					// Processes the created picture
					if (isShake) {
						// Shot triggered by the shake countdown
						new SaveShakePhotoTask().execute(data);
						
					} else {
						// Shot triggered by the user
						new SavePhotoTask().execute(data);
					}
					
				}
			});
		}
	}

	/**
	 * Associates the result frame of the last rotation orientation (null without frames: the
	 * default drawable frame is used then)
	 */
	private void setResultFrame() {
		
		// Verifies if the image is in portrait or landscape
		if (this.lastRotation == 0 || this.lastRotation == 180) {
			
			this.resultFrame = this.framesLandscape == null ? null : this.framesLandscape.get(this.currentLandscapeFrameIdx);
			
		} else {
			
			this.resultFrame = this.framesPortrait == null ? null : this.framesPortrait.get(this.currentPortraitFrameIdx);
		}
	}
	
	/**
	 * Looked up once and cached; a null result is looked up again on the next call.
	 */
	private MediaTag getPortraitFrameMediaTag() {
		
		if (this.portraitMediaTag == null) {
			this.portraitMediaTag = this.appState.loadData().getMediaTag("frame_portrait");
		}
		
		return this.portraitMediaTag;
	}
	
	private MediaTag getLandscapeFrameMediaTag() {
		
		if (this.landscapeMediaTag == null) {
			this.landscapeMediaTag = this.appState.loadData().getMediaTag("frame_landscape");			
		}
		
		return this.landscapeMediaTag;
	}

	/**
	 * A missing tag or an empty result leaves the list null, and the default drawable frame is
	 * shown. The frame index from the intent is kept only while it fits the list.
	 */
	private void prepareFrames() {

		// Finds the list of portrait frames
		final MediaTag portraitFrameMediaTag = this.getPortraitFrameMediaTag();
		if (portraitFrameMediaTag == null) {
			
			Log.w(TAG, "No portrait frame media tag. Using the default portrait frame instead");
			
		} else {
			
			this.framesPortrait = this.appState.loadData().findMedias(new Criteria<Media>() {

				@Override
				public boolean matches(Media candidate) {
					return candidate.getTags().contains(portraitFrameMediaTag);
				}
			}); 
			if (this.framesPortrait == null || this.framesPortrait.isEmpty()) {
				
				Log.w(TAG, "No portrait frames were found. Using the default portrait frame instead");
				this.framesPortrait = null;
				
			} else {
				
				// Reopening at the frame the caller got back from a previous capture.
				this.currentPortraitFrameIdx = this.getIntent().getIntExtra(EXTRA_CURRENT_PORTRAIT_FRAME_INDEX, 0);
				if(this.currentPortraitFrameIdx >= this.framesPortrait.size()) {
					this.currentPortraitFrameIdx = 0;
				}
			}
		}
		
		// Finds the list of landscape frames
		final MediaTag landscapeFrameMediaTag = this.getLandscapeFrameMediaTag();
		if(landscapeFrameMediaTag == null) {
			
			Log.w(TAG, "No landscape frame media tag. Using the default landscape frame instead");
			
		} else {
			
			this.framesLandscape = this.appState.loadData().findMedias(new Criteria<Media>() {
				
				@Override
				public boolean matches(Media candidate) {
					return  candidate.getTags().contains(landscapeFrameMediaTag);
				}
			});
			if (this.framesLandscape == null || this.framesLandscape.isEmpty()) {
				
				Log.w(TAG, "No landscape frame. Using the default landscape frame instead");
				this.framesLandscape = null;
			} else {
				
				this.currentLandscapeFrameIdx = this.getIntent().getIntExtra(EXTRA_CURRENT_LANDSCAPE_FRAME_INDEX, 0);
				if(this.currentLandscapeFrameIdx >=  this.framesLandscape.size()) {
					this.currentLandscapeFrameIdx = 0;
				}
			}
		}
		
		
		
		// The preview is sized for landscape first, since the first frame task assumes rotation 0.
		mPreview.setOptimalWidth(this.getLandscapeFrameWidth());
		mPreview.setOptimalHeight(this.getLandscapeFrameHeight());
		
		// Immediately display the frame if possible
		this.frameTask = new DisplayFrameTask(0);	
		// Rotation 0 is assumed until the shake listener reports one.
		this.frameTask.execute();
		
		// Shows the navigation buttons if there are several landscape frames
		setLandscapeFramesNavigationButtonsVisibility();
	}

	private void setLandscapeFramesNavigationButtonsVisibility() {
		boolean isNavigationVisible = this.framesLandscape != null && this.framesLandscape.size() > 1;
		setFramesNavigationButtonsVisibility(isNavigationVisible);
	}

	private void setPortraitFramesNavigationButtonsVisibility() {
		boolean isNavigationVisible = this.framesPortrait != null && this.framesPortrait.size() > 1;
		setFramesNavigationButtonsVisibility(isNavigationVisible);
	}

	/**
	 * Sets the navigation buttons visibility - previous and next
	 * @param isNavigationVisible true if the buttons are visible, false if they are hidden
	 */
	private void setFramesNavigationButtonsVisibility(
			boolean isNavigationVisible) {
		
		getFramesNavigationButtonNext().setVisibility(isNavigationVisible ? View.VISIBLE : View.INVISIBLE);
		getFramesNavigationButtonPrevious().setVisibility(isNavigationVisible ? View.VISIBLE:View.INVISIBLE);
	}

	private View getFramesNavigationButtonNext() {
		if(this.framesNavigationButtonNext == null) {
			this.framesNavigationButtonNext = this.findViewById(R.id.camera_next_frame_button);
		}
		
		return this.framesNavigationButtonNext;
	}

	private View getFramesNavigationButtonPrevious() {
		if(this.framesNavigationButtonPrev == null) {
			this.framesNavigationButtonPrev = this.findViewById(R.id.camera_prev_frame_button);
		}
		
		return this.framesNavigationButtonPrev;
	}

	private int getLandscapeFrameWidth() {
		return this.framesLandscape == null ? DEFAULT_FRAME_WIDTH : this.getImageLandscape().getWidth();
	}

	private int getLandscapeFrameHeight() {
		return this.framesLandscape == null ? DEFAULT_FRAME_HEIGHT : this.getImageLandscape().getHeight();
	}
	
	/**
	 * With no portrait frames these return the default landscape size swapped.
	 */
	private int getPortraitFrameWidth() {
		return this.framesPortrait == null ? DEFAULT_FRAME_HEIGHT : this.getImagePortrait().getWidth();
	}

	private int getPortraitFrameHeight() {
		return this.framesPortrait == null ? DEFAULT_FRAME_WIDTH : this.getImagePortrait().getHeight();
	}

	/**
	 * The best-fit image is found again on each call, for the frame at the current index, so it
	 * follows navigation.
	 */
	private Image getImagePortrait() {
		
		if (this.framesPortrait == null) {
			
			return null;
			
		} else {
			
			Display display = getWindowManager().getDefaultDisplay();
			this.imagePortrait = ImageLoader.findBestFit(this.framesPortrait.get(this.currentPortraitFrameIdx).getImageList(), display.getWidth(), display.getHeight());
			return this.imagePortrait;
		}
	}
	
	private Image getImageLandscape() {
		
		if (this.framesLandscape == null) {
			
			return null;
			
		} else {
			
			Display display = getWindowManager().getDefaultDisplay();
			this.imageLandscape = ImageLoader.findBestFit(this.framesLandscape.get(this.currentLandscapeFrameIdx).getImageList(), display.getWidth(), display.getHeight());
			return this.imageLandscape;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		
		super.onStart();
		
		this.appState.initLanguage();

		// Dims the system bars
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The low-profile system UI flag exists only from API 14.
			frameView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The camera is opened here and freed in onPause, so another app can use it while this
		// activity is paused.
		this.setCamera(this.cameraCurrentlyLocked);
		
		try {
			// re-register the listener
			if (shakeListener != null) {
				shakeListener.resume();
			}

		} catch (Exception e) {
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mPreview.stopPreviewAndFreeCamera();
		
		// stop listening
		if (shakeListener != null) {
			shakeListener.pause();
		}
		
	}

	/**
	 * Same as SavePhotoTask, but marks the shot as shake-triggered.
	 */
	class SaveShakePhotoTask extends SavePhotoTask {

		@Override
		protected void onPostExecute(String result) {
			
			Intent resultIntent = getResultIntent();

			resultIntent.putExtra(EXTRA_SELECTED_FRAME, resultFrame);
			// This replaces the false put by getResultIntent under the same key.
			resultIntent.putExtra(EXTRA_TAKE_PHOTO_ACTION_IS_SHAKE, true);
			resultIntent.putExtra(EXTRA_CURRENT_PORTRAIT_FRAME_INDEX, currentPortraitFrameIdx);
			resultIntent.putExtra(EXTRA_CURRENT_LANDSCAPE_FRAME_INDEX, currentLandscapeFrameIdx);

			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}
	

	/**
	 * Writes the JPEG to the caller's EXTRA_OUTPUT path, then returns the result and finishes.
	 */
	class SavePhotoTask extends AsyncTask<byte[], String, String> {
	    @Override
	    protected String doInBackground(byte[]... jpeg) {
	        File photo=new File(outputFileUri.getPath());

	        // An existing file is removed so the new JPEG replaces it.
	        if (photo.exists()) {
	            photo.delete();
	        }
	        
	        try {
	            FileOutputStream fos=new FileOutputStream(photo.getPath());

	            fos.write(jpeg[0]);
	            fos.close();
	        }
	        catch (IOException e) {
				// A write failure is only logged; onPostExecute still finishes with RESULT_OK.
				Log.e(TAG, "Exception in photoCallback", e);
				
				// Informs Crashlytics of the failed photo write
				Crashlytics.logException(e);
	        }

	        return(null);
	    }
	    
		@Override
		protected void onPostExecute(String result) {
			
			Intent resultIntent = getResultIntent();
			
			resultIntent.putExtra(EXTRA_SELECTED_FRAME, resultFrame);
			resultIntent.putExtra(EXTRA_CURRENT_PORTRAIT_FRAME_INDEX, currentPortraitFrameIdx);
			resultIntent.putExtra(EXTRA_CURRENT_LANDSCAPE_FRAME_INDEX, currentLandscapeFrameIdx);

			setResult(RESULT_OK, resultIntent);
			finish();
		}

		protected Intent getResultIntent() {

			/*
			 * Converts the screen rotation constant into degrees:
			 *  0 =  0 + 0
			 * 90 =  0 + 1 * 90
			 * 180 = 0 + 2 * 90
			 * 270 = 0 + 3 * 90
			 */
	    	Display display = getWindowManager().getDefaultDisplay();
			// e.g. Surface.ROTATION_270 is 3, giving 270 degrees.
			int screenRotationAngle = display.getRotation() * 90;
			
			Intent resultIntent = new Intent();
			// Device rotation relative to the screen. A shake rotation of 270 with a screen at 90
			// gives 180; the value can be negative, e.g. 0 - 90 = -90.
			resultIntent.putExtra(EXTRA_DEVICE_ROTATION, shakeListener.getRotation() - screenRotationAngle);
			resultIntent.putExtra(EXTRA_CAMERA_ROTATION, cameraRotation);
			resultIntent.putExtra(EXTRA_CAMERA_FACING, cameraFacing);
			resultIntent.putExtra(EXTRA_COVERS_OPTIMALLY, mPreview.isCoveredOptimally());
			resultIntent.putExtra(EXTRA_TAKE_PHOTO_ACTION_IS_SHAKE, false);
			
			return resultIntent;
		}
	}
	
	/**
	 * Downloads and resizes the frame image to the right dimension.
	 */
	class DisplayFrameTask extends AsyncTask<Void, Void, Void> {

		private Bitmap frameBitmap;
		private int rotation;
		
		public DisplayFrameTask(int rotation) {
			this.rotation = rotation;
			frameBitmap = null;
		}
		
		public int getRotation() {
			return rotation;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Downloading decoding and resizing are async to help the UI remain responsive
			if ( ! isCancelled()) {
				
		    	ImageLoader loader = new ImageLoader(SouvenirCameraPreview.this, false);
		    	// A per-task lock, so a load listener wakes only the task that started that load.
		    	final Object semaphore = new Object();
		    	final boolean[] waiting = {false};

		    	if (rotation == 0 || rotation == 180) {
		    		if (framesLandscape == null) {
		    			
		    			// Loading of the landscape frame is not necessary, since the default landscape frame is already available on the drawable directory;
		    			
		    			frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.landscape_frame);
		    			
		    		} else {
		    			// Loading of a landscape frame
				    	waiting[0] = true;
	    		    	// The flag is raised before load() so that a listener called at once, for
	    		    	// example from a cached response, clears it before the wait loop checks
	    		    	// it.
	    		    	loader.load(SouvenirCameraPreview.this.getImageLandscape().getURL(), new ImageLoader.LoadListener() {

	    					@Override
	    					public void onLoaded(URL url, Bitmap bmp) {
	    						frameBitmap = bmp;	
	    						// The flag is cleared before notifyAll, so the woken thread sees
	    						// false and leaves the loop.
	    						waiting[0] = false;
	    						synchronized(semaphore) {
	    							semaphore.notifyAll();
	    						}
	    					}
	    				});		    			
		    		}
		    		
		    	} else if (rotation == 90 || rotation == 270) {
		    		if (framesPortrait == null) {
		    			
		    			// Loading of the portrait frame is not necessary, since the default portrait frame is already available on the drawable directory;

		    			Bitmap bitmapNotRotated = BitmapFactory.decodeResource(getResources(), R.drawable.portrait_frame);
		    			rotatePortraitFrame(bitmapNotRotated);

		    		} else {
		    			// Loading of a portrait frame
				    	waiting[0] = true;
	    		    	loader.load(SouvenirCameraPreview.this.getImagePortrait().getURL(), new ImageLoader.LoadListener() {
	
	    					@Override
	    					public void onLoaded(URL url, Bitmap bmp) {
	    						// With no bitmap, frameBitmap stays null and onPostExecute leaves
	    						// the current frame on screen.
	    						if (bmp == null) {
	    							
	    							Crashlytics.log(Log.ERROR, TAG, "Failed to load frame image: "+url);
	    							
	    						} else {
	    							rotatePortraitFrame(bmp);
	    						}
	    						waiting[0] = false;
	    						synchronized(semaphore) {
	    							semaphore.notifyAll();
	    						}
	    					}
	    					
	    				});		    			
		    		}
		    	}		    

		    	// A cancelled task drops its bitmap so onPostExecute does not show a frame for a
		    	// stale rotation or index.
		    	if (isCancelled()) {
		    		
		    		// Lost the race: we are too late
		    		frameBitmap = null;
		    	}
		    	
		    	// Waits for the bitmap to be loaded
		    	// Monitor is checked before going into wait in case the load was called immediately (e.g. due to cached response)
		    	synchronized(semaphore) {
		    		// The flag, not the notify, decides when to stop waiting, so a wake-up that
		    		// comes early or spuriously just waits again.
		    		while(waiting[0]) {	// Guards against spurious wake-ups.
			    		try {
			    			// Each wait gives up after 30 seconds, but the loop waits again until
			    			// a listener clears the flag, so this thread stays here until the load
			    			// reports back.
			    			semaphore.wait(30000);
			    		} catch (InterruptedException e) {
							// Ignore
			    		}
		    		}
		    	}
		    }
			
			return null;
		}

		/**
		 * Scales the portrait frame to fit the layout with its sides swapped, then turns it 90
		 * degrees, so a portrait image covers the landscape-shaped preview. A null bitmap throws
		 * IllegalArgumentException.
		 */
		private void rotatePortraitFrame(Bitmap bitmapNotRotated) {
			if (bitmapNotRotated == null) {
				
				throw new IllegalArgumentException("bitmapNotRotated is null");
			}
			
			Matrix matrix = new Matrix();

	    	// Identifies the portrait frame original width/height 
			int frameWidth = getPortraitFrameWidth();
	    	int frameHeight = getPortraitFrameHeight();
			
	    	// Identifies the camera layout size
	    	int measuredWidth = cameraLayout.getWidth();
	    	int measuredHeight = cameraLayout.getHeight();
	    	
	    	// Creates a transposed matrix so the image is rotated as the width is landscape but the image is made for portrait dimension
	    	// Therefore the width/height need to be switched around.
			matrix.setRectToRect(
					new RectF(0, 0, frameWidth, frameHeight), 
					new RectF(0, 0, measuredHeight, measuredWidth), 
					ScaleToFit.CENTER);
	        // The rotation is about the origin; createBitmap shifts the transformed bounds back to
	        // start at 0,0.
	        matrix.postRotate(90);
	        

        	try {
				// The source bitmap must be at least frameWidth by frameHeight. If not,
				// createBitmap throws, the failure is only logged, and frameBitmap keeps its
				// previous value.
				frameBitmap = Bitmap.createBitmap(bitmapNotRotated, 0, 0, frameWidth, frameHeight, matrix, true);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Failed to create a bitmap", e);
				Crashlytics.logException(e);
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A null bitmap (failed load, cancellation or a bitmap that could not be created)
			// leaves the view as it was.
			if(frameBitmap != null) {
		    	frameView.setImageBitmap(frameBitmap);
		
		    	// Resizing the bitmap to match the camera preview dimensions
		    	Matrix matrix = new Matrix();
		    	
		    	// Transforming the original dimensions to the dimensions of the camera layout
		    	matrix.setRectToRect(
		    			new RectF(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight()),
		    			new RectF(0, 0, cameraLayout.getWidth(), cameraLayout.getHeight()),
		    			ScaleToFit.CENTER);
		    	
		    	// Rotates the frame if upside down
		    	if (rotation == 180 || rotation == 90) {
		    		
			    	// Portrait bitmaps were already turned 90 degrees in rotatePortraitFrame, so
			    	// at 90 this adds 180 for 270 in total. At 180 the landscape frame is turned
			    	// upside down.
			    	matrix.postRotate(180, cameraLayout.getWidth()/2, cameraLayout.getHeight()/2);
		    	}
		    	
		    	frameView.setImageMatrix(matrix);
		    	frameView.invalidate();
		    	
				// Flushes the bitmap from memory so that the next bitmap can be setup
		    	frameBitmap = null;
			}
		}

		/**
		 * Only called instead of onPostExecute, so a cancelled task never shows its bitmap.
		 */
		@Override
		protected void onCancelled(Void result) {
			// Flushes the bitmap from memory so that the next bitmap can be setup
			frameBitmap = null;
		}
		
	}

	public static final String EXTRA_SELECTED_FRAME = "com.miretra.mea2.activities.SouvenirCameraPreview.selectedFrame";
	/**
	 * These short keys are read in prepareFrames and written back in the result, so the caller can
	 * reopen at the same frame.
	 */
	public static final String EXTRA_CURRENT_PORTRAIT_FRAME_INDEX = "currentPortraitFrameIdx";
	public static final String EXTRA_CURRENT_LANDSCAPE_FRAME_INDEX = "currentLandscapeFrameIdx";

	public static final String EXTRA_DEVICE_ROTATION = "com.miretra.mea2.activities.SouvenirCameraPreview.rotation";
	public static final String EXTRA_CAMERA_ROTATION = "com.miretra.mea2.activities.SouvenirCameraPreview.cameraOrientation";
	public static final String EXTRA_CAMERA_FACING = "com.miretra.mea2.activities.SouvenirCameraPreview.cameraFacing";
	public static final String EXTRA_COVERS_OPTIMALLY = "com.miretra.mea2.activities.SouvenirCameraPreview.coversOptimally";
	public static final String EXTRA_TAKE_PHOTO_ACTION_IS_SHAKE = "com.miretra.mea2.activities.SouvenirCameraPreview.actionShake";

}
