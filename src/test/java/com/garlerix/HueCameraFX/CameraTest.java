/*
 * Drives the capture path from the main screen's camera button through the camera screen's mode
 * controls and shutter to the hand-off of the saved picture to the editor. Device shadows Camera
 * with fixed lists of modes, switches that make the open or the capture fail, and a small real
 * JPEG; DeviceParameters keeps parameter values as strings. The switches are static, so each test
 * sets them first and resetTheDevice restores them afterwards. Robolectric creates no surface, so
 * startPreview fires surfaceCreated by hand to open the camera.
 */
package com.garlerix.HueCameraFX;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlerix.cameraLib.Preview;
import com.garlerix.cameraLib.TheCamera;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CameraTest.Device.class, CameraTest.DeviceParameters.class })
public class CameraTest {
	/** The device's part: its modes, and a real JPEG from takePicture. */
	@Implements(Camera.class)
	public static class Device extends ShadowCamera {
		/**
		 * Static because Robolectric creates the shadow instances itself; broken makes open throw,
		 * and refuses makes takePicture throw.
		 */
		static boolean broken, refuses;
		/**
		 * A comma-separated WxH list in the form used for picture-size-values.
		 */
		static String pictureSizes = "2592x1944,1600x1200,640x480";

		@Implementation
		protected static Camera open() {
			if (broken)
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open();
		}

		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters p = super.getParameters();
			// An unset flash mode marks parameters that haven't had the device's modes filled in
			// yet.
			if (p.getFlashMode() == null) {
				for (String[] kv : new String[][] { { "flash-mode", "auto" }, { "flash-mode-values", "auto,off,on" },
						{ "focus-mode", "auto" }, { "focus-mode-values", "auto,macro" },
						{ "picture-size-values", pictureSizes },
						{ "preview-size-values", "640x480,1280x960" }, { "whitebalance", "auto" },
						{ "whitebalance-values", "auto,daylight,shade" }, { "meter-mode", "meter-average" },
						{ "meter-mode-values", "meter-average,meter-center" }, { "iso", "auto" },
						{ "iso-values", "auto,100,200" } })
					p.set(kv[0], kv[1]);
			}
			return p;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (refuses)
				throw new RuntimeException("takePicture failed");
			// A 40x30 bitmap compressed to JPEG, so the saved file can be checked by its height of
			// 30.
			Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// Only the JPEG callback is called; the shutter and raw callbacks are never used.
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	/** Parameters that keep their values as strings and list them in flatten(), as a device's do. */
	@Implements(Camera.Parameters.class)
	public static class DeviceParameters {
		/**
		 * set and get share this map, keyed by strings such as flash-mode that getParameters
		 * fills.
		 */
		private final Map<String, String> values = new HashMap<>();

		@Implementation
		protected void set(String key, String value) {
			values.put(key, value);
		}

		@Implementation
		protected String get(String key) {
			return values.get(key);
		}

		@Implementation
		protected String flatten() {
			StringBuilder b = new StringBuilder();
			// Key=value pairs joined by semicolons, in the map's iteration order.
			values.forEach((k, v) -> b.append(k).append('=').append(v).append(';'));
			return b.toString();
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void resetTheDevice() {
		// The switches are static and outlive a test, so they go back to a working device with its
		// three sizes.
		Device.broken = Device.refuses = false;
		Device.pictureSizes = "2592x1944,1600x1200,640x480";
	}

	// The Preview is the first child of the cam_preview container. Calling surfaceCreated on each
	// registered callback opens the camera and starts the preview as a real surface would.
	private static Preview startPreview(TheCamera cam) {
		Preview preview = (Preview) ((ViewGroup) cam.findViewById(R.id.cam_preview)).getChildAt(0);
		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(holder);
		return preview;
	}

	@Test
	public void controlsShutterAndHandOnToTheEditor() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HueCameraFXActivity main = Support.startMain();
		main.findViewById(R.id.camButt).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(TheCamera.class.getName(), request.getComponent().getClassName());
		// The camera screen is started for a result, with the capture path on external storage as
		// its data.
		assertEquals("/mnt/sdcard/HueCameraFX/capture.jpg", request.getDataString());

		// the test saves under its own folder, not the machine's /mnt
		File out = new File(tmp.getRoot(), "HueCameraFX/capture.jpg");
		// Copying the request keeps its component and extras and replaces only the data.
		ActivityController<TheCamera> controller = Robolectric.buildActivity(TheCamera.class,
			new Intent(request).setData(Uri.parse(out.getPath()))).setup();
		TheCamera cam = controller.get();
		Camera.Parameters p = startPreview(cam).camera.getParameters();
		// The first size shown is 1600x1200, not the list's first entry, 2592x1944.
		assertEquals("1600x1200", ((TextView) cam.findViewById(R.id.txt_size)).getText().toString());
		assertEquals(1600, p.getPictureSize().width);
		assertEquals("auto", ((TextView) cam.findViewById(R.id.iso_text)).getText().toString());

		cam.findViewById(R.id.flash_butt).performClick();
		cam.findViewById(R.id.wb_butt).performClick();
		cam.findViewById(R.id.af_butt).performClick();
		cam.findViewById(R.id.meter_butt).performClick();
		cam.findViewById(R.id.txt_size).performClick(); // size and ISO keep their own places
		cam.findViewById(R.id.iso_text).performClick();
		cam.findViewById(R.id.txt_size).performClick();
		// One click each moved flash from auto to off, white balance from auto to daylight, focus
		// from auto to macro, metering from average to center, and ISO from auto to 100: the next
		// entry of each list.
		assertEquals(640, p.getPictureSize().width);
		assertEquals("off", p.getFlashMode());
		assertEquals("daylight", p.getWhiteBalance());
		assertEquals("macro", p.getFocusMode());
		assertEquals("meter-center", p.get("meter-mode"));
		assertEquals("100", p.get("iso"));
		controller.pause().resume(); // leaving and coming back opens the camera again
		// Parameters are read again from the camera that the resume reopened.
		p = startPreview(cam).camera.getParameters();
		cam.findViewById(R.id.meter_butt).performClick();
		assertEquals("meter-average", p.get("meter-mode"));
		AudioManager audio = (AudioManager) cam.getSystemService(Context.AUDIO_SERVICE);
		cam.findViewById(R.id.sound_butt).performClick();
		// The sound button puts the ringer into silent mode.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

		cam.findViewById(R.id.shutter).performClick();
		// The shutter wrote the device's 40x30 JPEG to the requested path.
		assertEquals(30, android.graphics.BitmapFactory.decodeFile(out.getPath()).getHeight());
		assertTrue(cam.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
		// Feeds the camera's result back to the main screen, which starts the editor on the same
		// file.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(cam).getResultIntent());
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(EditPicture.class.getName(), edit.getComponent().getClassName());
		assertEquals(out.getPath(), edit.getData().getPath());
	}

	@Test
	public void aCameraThatFailsToOpenShowsTheError() {
		Device.broken = true;
		ActivityController<TheCamera> controller = Robolectric.buildActivity(TheCamera.class).setup();
		TheCamera cam = controller.get();
		// When open throws, Preview's catch leaves the field null.
		assertNull(startPreview(cam).camera);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		// The dialog's message carries the exception text from the failed open.
		assertTrue(shadowOf(error).getMessage().toString().contains("Fail to connect to camera service"));
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Its OK button finishes the camera screen once the looper has run.
		assertTrue(cam.isFinishing());
		controller.pause(); // the ringer mode stays as it was
		AudioManager audio = (AudioManager) cam.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void largePictureSizesAndARefusedCaptureLeaveTheCameraRunning() {
		Device.pictureSizes = "3264x2448,2592x1944";
		Device.refuses = true;
		TheCamera cam = Robolectric.buildActivity(TheCamera.class).setup().get();
		startPreview(cam);
		cam.findViewById(R.id.txt_size).performClick(); // no size within the limit: it stays
		assertEquals("3264x2448", ((TextView) cam.findViewById(R.id.txt_size)).getText().toString());
		cam.findViewById(R.id.af_butt).performClick(); // macro: the capture is taken at once
		cam.findViewById(R.id.shutter).performClick();
		// The capture's exception message is shown as a toast.
		assertEquals("takePicture failed", ShadowToast.getTextOfLatestToast());
	}
}
