/*
 * Robolectric tests of ScannerActivity. open plays the surface lifecycle by hand so that SFHCamera
 * opens the shadow camera, and show builds a camera frame holding a QR code and hands it to
 * whatever preview callback is set. The tests check what each kind of code leads to, and that
 * closing stops frame handling.
 */
package com.welravel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welravel.xmxa.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest
{
	ScannerActivity scanner;
	SFHCamera camera;

	/** Opens the scanner and plays the device: the surface comes up and the preview starts. */
	void open(Intent intent)
	{
		scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
		SurfaceView view = (SurfaceView)scanner.findViewById(R.id.sfvCamera);
		SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) // SFHCamera
		{
			callback.surfaceCreated(holder);
			// Sets camera.width and camera.height from the preview size, which show then uses.
			callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
			camera = (SFHCamera)callback;
		}
		// Runs the work the activity posted to the main looper before any frame comes.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** A landscape NV21 frame whose portrait view holds a QR code of text in its middle. */
	void show(String text) throws Exception
	{
		int w = camera.width, h = camera.height;
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200,
			Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		// NV21 holds a w×h luma plane followed by half as many bytes of chroma. Filling with 255
		// makes the luma white, and only luma is written below.
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte)255);
		for (int r = 0; r < 200; r++) // row and column of the portrait view
			for (int c = 0; c < 200; c++)
				if (qr.get(c, r))
					frame[(w / 2 - 100 + r) + (h - 1 - (h / 2 - 100 + c)) * w] = 0;
		// Frames go to the camera's current preview callback, so none are handled once that
		// callback is cleared.
		shadowOf(camera.camera).invokePreviewCallback(frame);
	}

	@Test
	public void urlCodeOpensBrowserAndPlaysTheTone() throws Exception
	{
		open(new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class));
		show("https://server.example/app.php?m=Agent");
		Intent intent = shadowOf(scanner).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("https://server.example/app.php?m=Agent", intent.getStringExtra("url"));
		// The tone is R.raw.msg, played on Util's shared pool.
		assertTrue(shadowOf(Util.soundPool).wasResourcePlayed(R.raw.msg));
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void textCodeIsToasted() throws Exception
	{
		open(new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class));
		show("订单 42");
		assertEquals("订单 42", ShadowToast.getTextOfLatestToast());
		// Plain text starts no activity.
		assertEquals(null, shadowOf(scanner).getNextStartedActivity());
	}

	@Test
	public void codeGoesBackToTheCallingPage() throws Exception
	{
		open(new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class).putExtra("callback", "onScan"));
		show("http://server.example/x");
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals("onScan", shadowOf(scanner).getResultIntent().getStringExtra("callback"));
		assertEquals("http://server.example/x", shadowOf(scanner).getResultIntent().getStringExtra("result"));
		// With a callback extra, the code goes back to the caller instead of opening the browser.
		assertEquals(null, shadowOf(scanner).getNextStartedActivity());
	}

	@Test
	public void closeIconStopsFramesAndFinishes() throws Exception
	{
		open(new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class));
		scanner.findViewById(R.id.imageView1).performClick();
		assertTrue(scanner.isFinishing());
		show("plain");
		// Toasts are cleared between tests, so null means this frame produced none.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(Util.soundPool).wasResourcePlayed(R.raw.msg));
	}
}
