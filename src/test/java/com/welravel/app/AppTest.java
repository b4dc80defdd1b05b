/*
 * Robolectric tests of AdminApp: what its startup leaves behind, AppEnd, file round trips, and how
 * PushService turns messages queued through StandIn into a notification when another package is on
 * top, or into a vibration when the app is.
 */
package com.welravel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.lanmera.push.PushService;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	/**
	 * Robolectric has already created this application, so its startup has run before each test.
	 */
	AdminApp app = (AdminApp)RuntimeEnvironment.getApplication();

	@Test
	public void startMakesDeviceIdAndStoreAndStartsPush()
	{
		// String concatenation turns the missing id into the text "null" before hashing.
		assertEquals(AdminApp.md5("null" + app.getPackageName()), app.device_id); // the host has no device id
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", AdminApp.md5(""));
		app.cache("k", "v1");
		// The second write replaces the first; a key that was never written reads as "", not null.
		app.cache("k", "v2");
		assertEquals("v2", app.cache("k"));
		assertEquals("", app.cache("missing"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void appEndStopsPushAndEndsTheProcess()
	{
		app.AppEnd();
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Robolectric records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void readFileGivesBackWhatWriteFileWrote()
	{
		String file = new File(app.cache_path, "note.txt").getPath();
		app.writeFile(file, "代理中心 ok");
		assertEquals("代理中心 ok", app.readFile(file));
	}

	@Test
	public void pushMessageNotifiesWhenBehindAndVibratesInFront() throws Exception
	{
		StandIn.start();
		ActivityManager am = (ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE);
		// With another package on top, the app is treated as being in the background.
		shadowOf(am).setTasks(Collections.singletonList(task("com.other")));
		Robolectric.setupService(PushService.class);

		StandIn.push(app.device_id, "orders", "新订单");
		final NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Delivery happens off the test thread, so the check is polled.
		await(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新订单", n.tickerText.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("orders", open.getStringExtra("page"));
		StandIn.push(app.device_id, "refunds", "退款");
		// The second message adds a notification instead of replacing the first, and each keeps
		// its own page.
		await(() -> shadowOf(nm).getAllNotifications().size() == 2);
		assertEquals("refunds", shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getStringExtra("page"));

		shadowOf(am).setTasks(Collections.singletonList(task(app.getPackageName())));
		StandIn.push(app.device_id, "orders", "again");
		final Vibrator vibrator = (Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE);
		await(() -> shadowOf(vibrator).getPattern() != null);
		// An Android vibration pattern: wait 100 ms, then vibrate 200 ms. With the app in front,
		// no notification is added.
		assertArrayEquals(new long[] { 100, 200 }, shadowOf(vibrator).getPattern());
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
	}

	/**
	 * Puts pkg's activity on top of the only task that the shadowed ActivityManager reports.
	 */
	static ActivityManager.RunningTaskInfo task(String pkg)
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Top");
		return task;
	}

	static void await(Callable<Boolean> done) throws Exception
	{
		// Polls up to 100 times, 100 ms apart (about 10 s), then asserts once more so that a
		// timeout fails the test.
		for (int i = 0; i < 100 && !done.call(); i++)
			Thread.sleep(100);
		assertTrue(done.call());
	}
}
