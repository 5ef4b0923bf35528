/*
 * Drives the souvenir camera flow under Robolectric. SouvenirCamActivity starts
 * SouvenirCameraPreview for a result; the test builds that preview itself from the started intent,
 * presses its shutter and hands the preview's result back with receiveResult. The shadowed camera
 * supplies the photo bytes, and setUp registers a back camera, an accelerometer and a rotated
 * display for the preview to read. Each test checks which frame the preview shows, which frame the
 * shot returns and the size of the composed photo, and the first also follows the share chooser
 * and the contest mail. Waits go through QuizTestSupport.waitFor because frames and the composed
 * photo appear only after queued work has run.
 */
package com.miretra.mea2.quiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.SouvenirCamActivity;
import com.miretra.mea2.activities.SouvenirCameraPreview;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.Media;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.SampleData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/** The SOUVENIR_CAM button's screens: the preview with the frames, the shutter, the framed photo, share and contest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SouvenirCamJobTest.PhotoCamera.class)
public class SouvenirCamJobTest {

	/** The camera device: Robolectric's camera, whose shutter delivers a 640x480 JPEG. */
	@Implements(Camera.class)
	public static class PhotoCamera extends ShadowCamera {
		/**
		 * Replaces the shadow camera's capture with a synchronous one. Only the jpeg callback is
		 * called, with a fixed image, so every shot in these tests is 640 wide by 480 high
		 * whatever the preview's orientation. The shutter and raw callbacks are ignored, and a
		 * null jpeg callback would fail here.
		 */
		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			try {
				// The JPEG is encoded into memory, so the bytes reach onPictureTaken without
				// touching a file.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// A fresh TYPE_INT_RGB image has all pixels zero, which makes the shot a plain
				// black 640x480 picture; the tests check sizes, not content.
				ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
				// The second argument is the Camera object the callback would normally receive;
				// these tests pass null.
				jpeg.onPictureTaken(out.toByteArray(), null);
			} catch (java.io.IOException e) {
				// The stream is in memory, so an IOException can only come from the encoder; it is
				// rethrown unchecked because takePicture cannot declare it.
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Kept so the first test can address its sensor event to this sensor; it is registered with
	 * the SensorManager in setUp.
	 */
	private Sensor accelerometer;

	/**
	 * Runs before each test: empties the fake backend, installs the sample data for the sample app
	 * and selects it, then sets up the device the preview expects.
	 */
	@Before
	public void setUp() {
		Backend.reset();
		SampleData.install(SampleData.APP_ID);
		new AppState(RuntimeEnvironment.getApplication()).setAppId(SampleData.APP_ID);
		// Camera 0 is a back camera mounted at 90 degrees, the usual sensor orientation for a
		// phone, so the preview has a camera to open and a mounting angle to turn the picture by.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// The preview follows how the phone is held through the accelerometer, so the sensor must
		// be registered before the preview is created.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
		// The preview runs landscape (the phone turned on its side)
		WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// With the display turned 90 degrees, the preview's first frame is the landscape one until
		// a sensor event says otherwise.
		shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
	}

	/**
	 * Walks the whole flow with a frame chosen from the media: the landscape frame first, the
	 * portrait frame after an upright reading, a shot returning frame 803, a portrait photo 513
	 * wide by 682 high, and the same picture saved, shared and attached to the contest mail.
	 */
	@Test
	public void theFramedPhotoIsComposedInTheHeldOrientationAndCanBeSharedAndEntered() throws Exception {
		Button button = QuizTestSupport.button(Button.Function.SOUVENIR_CAM);
		SouvenirCamActivity souvenir = Robolectric.buildActivity(SouvenirCamActivity.class,
				QuizTestSupport.landingIntent(SouvenirCamActivity.class, button)).setup().get();
		// The title comes from the title extra the landing intent carries, taken from the
		// SOUVENIR_CAM button.
		assertEquals("Photo frame", souvenir.getTitle().toString());
		// The souvenir screen opens the preview at once and waits for its result; the test takes
		// that intent and builds the preview itself.
		Intent previewIntent = shadowOf(souvenir).getNextStartedActivityForResult().intent;
		assertEquals(SouvenirCameraPreview.class.getName(), previewIntent.getComponent().getClassName());

		SouvenirCameraPreview preview = Robolectric.buildActivity(SouvenirCameraPreview.class, previewIntent).setup().get();
		ImageView frame = (ImageView) preview.findViewById(R.id.camera_frame_outline);
		// Held landscape: the landscape frame is shown
		QuizTestSupport.waitFor(() -> frame.getDrawable() instanceof BitmapDrawable);
		Bitmap landscapeFrame = ((BitmapDrawable) frame.getDrawable()).getBitmap();
		// 682 pixels wide is the landscape frame; the no-media test expects the same width from
		// the built-in frame.
		assertEquals(682, landscapeFrame.getWidth());
		// Turned upright: the portrait frame is shown instead
		SensorManager sensors = (SensorManager) preview.getSystemService(Context.SENSOR_SERVICE);
		// Gravity along the y axis, 9.8 on y and 0 elsewhere, is the reading of a phone held
		// upright, which makes the preview switch to the portrait frame.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0f, 9.8f, 0f }).build());
		// Waits for a different bitmap object rather than a different size, so any replacement of
		// the landscape frame ends the wait.
		QuizTestSupport.waitFor(() -> ((BitmapDrawable) frame.getDrawable()).getBitmap() != landscapeFrame);
		// turned on its side to cover the landscape preview
		Bitmap portraitFrame = ((BitmapDrawable) frame.getDrawable()).getBitmap();
		// The portrait frame is drawn turned a quarter turn, so over the landscape-rotated preview
		// it is wider than high.
		assertTrue(portraitFrame.getWidth() > portraitFrame.getHeight());

		// The shutter ends in PhotoCamera.takePicture; the preview finishes once the shot is
		// stored, which the next line waits for.
		preview.findViewById(R.id.camera_shutter).performClick();
		QuizTestSupport.waitFor(preview::isFinishing);
		Intent shot = shadowOf(preview).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		// The result carries the Media the user was framing with; 803 is the frame media in the
		// sample data.
		assertEquals(803, ((Media) shot.getParcelableExtra(SouvenirCameraPreview.EXTRA_SELECTED_FRAME)).getId());

		// Returns the preview's result to the souvenir screen as Android would, which makes it
		// compose the shot with the chosen frame.
		shadowOf(souvenir).receiveResult(previewIntent, Activity.RESULT_OK, shot);
		Bitmap photo = framedPhoto(souvenir);
		// Held upright, the composed photo is portrait: 513 wide and 682 high, the 640x480 shot
		// composed with the portrait frame.
		assertEquals(513, photo.getWidth());
		assertEquals(682, photo.getHeight());

		// clickMenuItem returns false if the share item is not in the options menu, so the
		// assertion also checks that the item exists.
		assertTrue(shadowOf(souvenir).clickMenuItem(R.id.share));
		Intent chooser = shadowOf(souvenir).getNextStartedActivity();
		// The share screen starts a chooser; the real ACTION_SEND intent is wrapped in its
		// EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri saved = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is a file URI whose path is read directly; the URI is the failure message,
		// and a non-empty file shows the photo was written before sharing.
		assertTrue(saved.toString(), new File(saved.getPath()).length() > 0);
		BufferedImage savedImage = ImageIO.read(new File(saved.getPath()));
		assertNotNull(savedImage);
		// Reading the file back with ImageIO shows it is a decodable image at the on-screen width
		// of 513.
		assertEquals(513, savedImage.getWidth());

		android.widget.Button contest = (android.widget.Button) souvenir.findViewById(R.id.button_souvenir_cam_contest);
		// The contest button is shown for this sample button's configuration, with the label it
		// sets.
		assertEquals(View.VISIBLE, contest.getVisibility());
		assertEquals("Enter the contest", contest.getText().toString());
		contest.performClick();
		Intent mail = shadowOf(souvenir).getNextStartedActivity();
		// The message/rfc822 type makes the chooser offer mail apps only; address and subject come
		// from the sample data.
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "contest@cms.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("My festival photo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The contest mail attaches the same saved file URI that sharing used, so the photo is
		// written once.
		assertEquals(saved, mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Without any frame media the preview falls back to the built-in frame, returns no frame in
	 * its result, and the composed photo stays landscape.
	 */
	@Test
	public void withoutFrameMediaTheBuiltInFrameIsUsed() throws Exception {
		// The frame tags exist, but no media carries them
		Backend.put(1561, "media", "[]");
		// Installed again because setUp installed the data before media was emptied; installing
		// after the change is what leaves the app without frame media.
		SampleData.install(SampleData.APP_ID);
		SouvenirCamActivity souvenir = Robolectric.buildActivity(SouvenirCamActivity.class,
				QuizTestSupport.landingIntent(SouvenirCamActivity.class, QuizTestSupport.button(Button.Function.SOUVENIR_CAM))).setup().get();
		Intent previewIntent = shadowOf(souvenir).getNextStartedActivityForResult().intent;
		SouvenirCameraPreview preview = Robolectric.buildActivity(SouvenirCameraPreview.class, previewIntent).setup().get();
		ImageView frame = (ImageView) preview.findViewById(R.id.camera_frame_outline);
		QuizTestSupport.waitFor(() -> frame.getDrawable() instanceof BitmapDrawable);
		// The built-in landscape frame has the same 682-pixel width as the media frame in the
		// first test.
		assertEquals(682, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());

		preview.findViewById(R.id.camera_shutter).performClick();
		QuizTestSupport.waitFor(preview::isFinishing);
		Intent shot = shadowOf(preview).getResultIntent();
		// With no frame media, EXTRA_SELECTED_FRAME is absent and the souvenir screen must use its
		// built-in frame.
		assertNull(shot.getParcelableExtra(SouvenirCameraPreview.EXTRA_SELECTED_FRAME));

		shadowOf(souvenir).receiveResult(previewIntent, Activity.RESULT_OK, shot);
		Bitmap photo = framedPhoto(souvenir);
		// No sensor event was sent, so the display's 90-degree rotation still counts and the photo
		// is landscape: 682 wide and 513 high.
		assertEquals(682, photo.getWidth());
		assertEquals(513, photo.getHeight());
	}

	/** The framed photo, once the souvenir screen shows it. */
	private static Bitmap framedPhoto(SouvenirCamActivity souvenir) {
		// The framed image view stays hidden until a photo has been composed.
		ImageView framed = (ImageView) souvenir.findViewById(R.id.framed_image);
		// Both conditions are needed: the view can become visible before its drawable is set, and
		// a stale drawable may be left from an earlier shot.
		QuizTestSupport.waitFor(() -> framed.getVisibility() == View.VISIBLE && framed.getDrawable() != null);
		return ((BitmapDrawable) framed.getDrawable()).getBitmap();
	}

	/** Opens the preview the souvenir screen launched and takes a shot: the preview's result intent. */
	private static Intent shoot(Intent previewIntent) throws Exception {
		// The same steps the first two tests spell out; the frame must be loaded before the
		// shutter is pressed.
		SouvenirCameraPreview preview = Robolectric.buildActivity(SouvenirCameraPreview.class, previewIntent).setup().get();
		ImageView frame = (ImageView) preview.findViewById(R.id.camera_frame_outline);
		QuizTestSupport.waitFor(() -> frame.getDrawable() instanceof BitmapDrawable);
		preview.findViewById(R.id.camera_shutter).performClick();
		QuizTestSupport.waitFor(preview::isFinishing);
		return shadowOf(preview).getResultIntent();
	}

	/**
	 * Covers two returns: a RESULT_OK with no data intent still yields a framed photo, and a shot
	 * flagged as taken by shaking leads back to the preview only if the souvenir screen is still
	 * open 3 s later.
	 */
	@Test
	public void aShotReturnedWithoutDataIsFramedAndLeavingAfterAShakeShotStaysLeft() throws Exception {
		SouvenirCamActivity souvenir = Robolectric.buildActivity(SouvenirCamActivity.class,
				QuizTestSupport.landingIntent(SouvenirCamActivity.class, QuizTestSupport.button(Button.Function.SOUVENIR_CAM))).setup().get();
		Intent previewIntent = shadowOf(souvenir).getNextStartedActivityForResult().intent;
		// The shot is taken so the stored photo exists, but its result intent is dropped to test
		// the null-data path.
		shoot(previewIntent);
		// OK without a result intent: no frame chosen, held upright, so the built-in portrait frame
		shadowOf(souvenir).receiveResult(previewIntent, Activity.RESULT_OK, null);
		// With no intent, no frame is chosen and the built-in portrait frame is used, giving 513
		// by 682.
		Bitmap photo = framedPhoto(souvenir);
		assertEquals(513, photo.getWidth());
		assertEquals(682, photo.getHeight());

		// A shake shot returns to the preview after 3 s, unless the user has gone back meanwhile
		assertTrue(shadowOf(souvenir).clickMenuItem(R.id.camera));
		previewIntent = shadowOf(souvenir).getNextStartedActivityForResult().intent;
		// The shake flag is added to the result as the preview would set it for a shot triggered
		// by shaking.
		Intent shot = shoot(previewIntent).putExtra(SouvenirCameraPreview.EXTRA_TAKE_PHOTO_ACTION_IS_SHAKE, true);
		((ImageView) souvenir.findViewById(R.id.framed_image)).setImageDrawable(null);
		// The drawable was cleared just before this, so framedPhoto below waits for the new
		// composition instead of returning the old photo.
		shadowOf(souvenir).receiveResult(previewIntent, Activity.RESULT_OK, shot);
		framedPhoto(souvenir);
		// Going back before the 3 s delay has run is the case under test.
		souvenir.onBackPressed();
		// 4 s of looper time passes the 3 s delay, so any pending restart of the preview would
		// have run by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(souvenir.isFinishing());
		// No preview was started after the delay, because the screen was already finishing.
		assertNull(shadowOf(souvenir).getNextStartedActivityForResult());
	}
}
