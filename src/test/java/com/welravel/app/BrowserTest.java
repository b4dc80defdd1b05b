/*
 * Robolectric tests of BrowserActivity, driven the way its page would drive it. JUnit builds a
 * fresh activity for each test, loaded with a page URL and an auth token, and the tests call the
 * bridge that the activity gave its WebView. Tests that need the server, such as the saveimage
 * test, start StandIn first.
 */
package com.welravel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welravel.xmxa.R;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest
{
	/**
	 * setup() runs the activity through onCreate, onStart and onResume before the test body.
	 */
	BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
		.putExtra("url", "http://server.example/shop/list.php?p=1").putExtra("auth", "token")).setup().get();
	/** The page's side: the interface that the activity gave the WebView. */
	BrowserBridge page = (BrowserBridge)shadowOf(browser.mWebView).getJavascriptInterface("app");

	Intent next()
	{
		// Each call takes one started activity off the queue and gives null once the queue is
		// empty.
		return shadowOf(browser).getNextStartedActivity();
	}

	@Test
	public void loadsUrlWithAuthAndOpensPagesRelativeToIt()
	{
		assertEquals("http://server.example/shop/list.php?p=1", shadowOf(browser.mWebView).getLastLoadedUrl());
		// The auth is not empty, so the first load went through the overload that takes headers.
		assertEquals("token", shadowOf(browser.mWebView).getLastAdditionalHttpHeaders().get("auth"));
		page.open("item.php?id=7");
		Intent intent = next();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		// Resolved against the page's URL: item.php?id=7 replaces list.php?p=1 inside /shop/, and
		// the token is passed on.
		assertEquals("http://server.example/shop/item.php?id=7", intent.getStringExtra("url"));
		assertEquals("token", intent.getStringExtra("auth"));
		page.open("https://other.example/a");
		assertEquals("https://other.example/a", next().getStringExtra("url"));
	}

	@Test
	public void closeAndBackIconFinish()
	{
		page.close();
		assertTrue(browser.isFinishing());
		// With no extras, _auth is null and this activity loads without headers; only its back
		// icon matters here.
		BrowserActivity other = Robolectric.setupActivity(BrowserActivity.class);
		other.findViewById(R.id.imageView2).performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void scanResultReachesThePagesCallback()
	{
		page.scan("onScan");
		Intent scan = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("onScan", scan.getStringExtra("callback"));
		// Delivers a result the way ScannerActivity would; the quote in a"b must come back escaped
		// so it cannot end the JavaScript string.
		shadowOf(browser).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("callback", "onScan").putExtra("result", "a\"b"));
		assertEquals("javascript:onScan(\"a\\\"b\")", shadowOf(browser.mWebView).getLastLoadedUrl());
	}

	void pageFinished()
	{
		// WebViews load nothing under Robolectric, so the test fires the client's onPageFinished
		// itself.
		shadowOf(browser.mWebView).getWebViewClient().onPageFinished(browser.mWebView, browser.mWebView.getUrl());
	}

	@Test
	public void barAndMenuFollowThePageWhenItFinishes()
	{
		View bar = browser.findViewById(R.id.menubar), menu = browser.findViewById(R.id.imageView4);
		page.hidebar();
		page.hidemenu();
		assertEquals(View.VISIBLE, bar.getVisibility());
		pageFinished();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.GONE, menu.getVisibility());
		page.showbar();
		page.showmenu();
		pageFinished();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.VISIBLE, menu.getVisibility());
	}

	@Test
	public void addedMenuEntriesShowAndOpen()
	{
		page.addmenu("订单", "order.php");
		// The repeated name leaves two entries in all, as the count below shows.
		page.addmenu("订单", "twice.php");
		page.addmenu("Help", "/help.html?x=1");
		FrameLayout parent = (FrameLayout)browser.findViewById(R.id.parent_layout);
		browser.findViewById(R.id.imageView4).performClick();
		// The opened menu is taken to be the parent's last child.
		ViewGroup entries = (ViewGroup)parent.getChildAt(parent.getChildCount() - 1);
		assertEquals(4, entries.getChildCount()); // a line above each entry
		// The children run: line, 订单, line, Help.
		View help = entries.getChildAt(3);
		// DOWN comes first because the entry's listener acts only on UP.
		help.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		help.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		// A path that starts with / keeps only the scheme and host of the page URL.
		assertEquals("http://server.example/help.html?x=1", next().getStringExtra("url"));
		assertEquals(1, parent.getChildCount()); // the menu is hidden
	}

	@Test
	public void pageCacheIsTheAppsStore()
	{
		page.cache("cart", "3");
		assertEquals("3", page.cache("cart"));
		assertEquals("3", ((AdminApp)browser.getApplication()).cache("cart"));
	}

	@Test
	public void saveimageTakesOnlyTheServersImagesIntoPictures() throws Exception
	{
		File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
		assertFalse(page.saveimage("http://other.example/a.png", "a.png"));
		assertEquals("不允许下载外部文件！", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(pictures, "a.png").exists());

		StandIn.start();
		byte[] image = { (byte)0x89, 'P', 'N', 'G', 0, 1, 2 };
		// The relative URL "/a.png" is fetched from this folder through the server.
		Files.write(StandIn.files.resolve("a.png"), image);
		assertFalse(page.saveimage("/a.png", "../a.png"));
		assertTrue(page.saveimage("/a.png", "a.png"));
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(image, Files.readAllBytes(new File(pictures, "a.png").toPath()));

		try (ServerSocket broken = new ServerSocket(0)) // a download that breaks off partway
		{
			new Thread(() -> {
				try (Socket s = broken.accept())
				{
					s.getInputStream().read(new byte[4096]);
					// One 3-byte chunk is sent, then the socket closes without the closing
					// zero-size chunk, so the body is cut short.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nPNG\r\n".getBytes());
				}
				catch (Exception e) {}
			}).start();
			File b = new File(pictures, "b.png");
			assertFalse(new HttpClient((AdminApp)browser.getApplication()).HttpDown("http://localhost:" + broken.getLocalPort() + "/b.png", b.getPath()));
			assertFalse(b.exists());
		}
	}
}
