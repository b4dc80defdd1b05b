/*
 * Robolectric tests of the login, splash and home screens, starting StandIn where the server must
 * answer. The token saved under the cache key "agent_auth" links them: an accepted login stores
 * it, and the splash and the agent tile open the agent centre when the server accepts it, or the
 * login screen otherwise.
 */
package com.welravel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.welravel.xmxa.R;

import java.util.concurrent.TimeUnit;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	AdminApp app = (AdminApp)RuntimeEnvironment.getApplication();

	AgentLoginActivity login(String user, String pswd)
	{
		// Builds, fills and submits a fresh login screen, and returns it so the caller can read
		// what it started.
		AgentLoginActivity a = Robolectric.setupActivity(AgentLoginActivity.class);
		((TextView)a.findViewById(R.id.i_user)).setText(user);
		((TextView)a.findViewById(R.id.i_pswd)).setText(pswd);
		a.findViewById(R.id.b_login).performClick();
		return a;
	}

	static Intent next(Activity a)
	{
		return shadowOf(a).getNextStartedActivity();
	}

	static void assertOpens(Class<?> screen, Intent intent)
	{
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** The splash after its 2 s, and the home menu's agent tile, each for the saved auth. */
	Intent splash()
	{
		WelcomeActivity a = Robolectric.setupActivity(WelcomeActivity.class);
		// Lets the splash's delayed start run.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(a.isFinishing());
		return next(a);
	}

	Intent agentTile()
	{
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		a.findViewById(R.id.agent_center).performClick();
		return next(a);
	}

	@Test
	public void splashWithoutAuthOpensLogin()
	{
		WelcomeActivity a = Robolectric.setupActivity(WelcomeActivity.class);
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		// Nothing has started by 1.9 s; by 2 s the splash has opened login, because no auth is
		// saved.
		assertEquals(null, next(a));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(a.isFinishing());
		assertOpens(AgentLoginActivity.class, next(a));
	}

	@Test
	public void loginChecksFieldsTogglesKeyboardAndCancelCloses()
	{
		login("", "x");
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		AgentLoginActivity a = login("agent", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		assertEquals(null, next(a));
		// The keyboard starts hidden, so one tap on the background shows it.
		a.findViewById(R.id.l_parent).performClick();
		assertTrue(shadowOf((InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		a.findViewById(R.id.b_cancel).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginAcceptedSavesAuthAndOpensAgentCentre() throws Exception
	{
		StandIn.start();
		Intent intent = next(login("agent", "secret"));
		assertOpens(BrowserActivity.class, intent);
		assertEquals("http://server.example/app.php?m=Agent", intent.getStringExtra("url"));
		assertEquals(app.cache("agent_auth"), intent.getStringExtra("auth"));
		// The server's token is a UUID without dashes: 32 hex digits.
		assertEquals(32, app.cache("agent_auth").length());
	}

	@Test
	public void loginRefusedOrUnansweredToasts() throws Exception
	{
		StandIn.start();
		// A wrong password for the account agent:secret.
		assertEquals(null, next(login("agent", "密码")));
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		app.server_host = "localhost:1"; // nothing listens there
		login("agent", "secret");
		// A request that gets no answer shows a toast and saves no token, so the cache reads back
		// "".
		assertEquals("数据返回错误", ShadowToast.getTextOfLatestToast());
		assertEquals("", app.cache("agent_auth"));
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("", new HttpClient(app).HttpPost("http://server.example/app.php?m=Agent&c=Login", "{}")); // no network: no post
	}

	@Test
	public void splashAndAgentTileFollowTheServersCheck() throws Exception
	{
		StandIn.start();
		// Saves a token that the server issued for this device.
		login("agent", "secret");
		assertOpens(BrowserActivity.class, splash());
		assertOpens(BrowserActivity.class, agentTile());
		// The server never issued this token, so its check fails and both paths fall back to
		// login.
		app.cache("agent_auth", "forged");
		assertOpens(AgentLoginActivity.class, splash());
		assertOpens(AgentLoginActivity.class, agentTile());
	}

	@Test
	public void scanTileOpensScanner()
	{
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		// imageView2 on the home screen is the scan tile.
		a.findViewById(R.id.imageView2).performClick();
		assertOpens(ScannerActivity.class, next(a));
	}
}
