/*
 * Tests the QR scan screen end to end and its camera permission handling. StartQRScan, called on
 * an engine thread, starts CaptureActivity for a result. The test builds that activity from the
 * recorded intent and plays the surface callbacks, auto-focus and preview frames by hand through
 * Robolectric shadows until the activity finishes. Its result is then handed back to the main
 * activity, which shows the decoded text as a toast. The second test checks that no camera opens
 * before permission is granted, and that a denial finishes the screen.
 */
package com.jaltatra.mobile.amp.qr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jaltatra.mobile.amp.TestApp;

import de.sf.sf.MainActivity;
import de.sf.sf.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

	/** The viewfinder drawn at 200x200 (frame 150 square at 25), the colour at (x, y). */
	private static int pixel(View v, int x, int y) {
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// A view created but never attached has no size, so it is laid out at 200x200 here before
		// drawing.
		v.layout(0, 0, 200, 200);
		v.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	@Test
	public void scannedCodeEndsInSetQRCode() throws Exception {
		TestApp app = TestApp.start();
		// onEngineThread keeps running the main looper while it waits. A call that posts to the
		// main thread and waits on it can therefore return.
		TestApp.onEngineThread(() -> {
			app.activity.StartQRScan();
			return null;
		});
		TestApp.idle();
		IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
		// The permission is granted before setup, so the screen can open the camera once its
		// surface exists.
		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		View finder = capture.findViewById(R.id.viewfinder_view);
		// Pixel (0,0) lies outside the 150-square frame and shows the translucent mask. Pixel
		// (26,100) sits just inside the frame's left edge at 25 and shows its white border.
		assertEquals(0x60000000, pixel(finder, 0, 0));
		assertEquals(0xFFFFFFFF, pixel(finder, 26, 100));

		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		// Robolectric never creates the surface by itself. The test calls surfaceCreated on every
		// registered callback, and the camera is opened in response.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(preview.getHolder());
		}
		TestApp.idle();
		Camera camera = capture.mCameraManager.mCamera;
		// auto focus only: the preview is focused, and again a while after each focus ends
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// The focus request is consumed when its callback fires. Only after 2 seconds of looper
		// time is the next one made.
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A preview frame holds a luminance plane of width*height bytes followed by half as much
		// chroma. A 640x480 preview, for example, needs 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// A frame without a code: the screen has to ask for the next frame to get the code below.
		shadowOf(camera).invokePreviewCallback(frame.clone());

		BitMatrix code = new QRCodeWriter().encode("jaltatra:42", BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Only the luminance plane is written, with 0 for set modules and 255 for the
				// rest; the chroma bytes stay zero.
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		long end = System.currentTimeMillis() + 10000;
		// Each round advances the looper by 100 ms, so queued decode results and frame requests
		// run, and then offers the coded frame again.
		while (!capture.isFinishing()) {
			assertTrue("no result in time", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			shadowOf(camera).invokePreviewCallback(frame);
			Thread.sleep(5);
		}
		// After a successful decode, the viewfinder centre is covered by the darker 0xB0000000
		// mask.
		assertEquals(0xB0000000, pixel(finder, 100, 100));
		assertTrue(shadowOf(capture.mSoundPool).wasResourcePlayed(R.raw.beep));

		// The result code and intent are passed back to the main activity by hand, and the toast
		// shows the decoded text.
		shadowOf(app.activity).receiveResult(started.intent, shadowOf(capture).getResultCode(),
				shadowOf(capture).getResultIntent());
		assertEquals("jaltatra:42", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraWaitsForPermissionAndDenialCloses() throws Exception {
		Intent intent = new Intent().putExtra(CaptureActivity.EXTRA_IDS,
				Robolectric.buildActivity(MainActivity.class).get().GetResourceID());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		String[] asked = shadowOf(capture).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked);
		// Without the permission, surfaceCreated opens no camera and the screen keeps waiting.
		capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
		assertNull(capture.mCameraManager.mCamera);
		assertFalse(capture.isFinishing());
		capture.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(capture.isFinishing());
	}
}
