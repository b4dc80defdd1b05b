/*
 * Shows a full-screen splash for 2 s, then runs the same cached agent-token check as MainActivity.
 * On success it opens the agent page in BrowserActivity; otherwise it opens the login screen.
 * Either way it finishes itself, so back does not return to the splash.
 */
package com.welravel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.welravel.xmxa.R;

public class WelcomeActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() 
			{
				final Context c = WelcomeActivity.this;
				AdminApp app = (AdminApp)getApplication();
				if(!app.cache("agent_auth").equals(""))
				{
					// The delayed runnable runs on the main thread, so this HttpGet blocks the UI
					// until the server replies or the request fails.
					if( (new HttpClient(app)).HttpGet("http://" + app.server_host + "/app.php?m=Agent&c=Login&a=check&auth=" + app.cache("agent_auth") + "&devi=" + app.device_id + "&type=android").equals("success") )
					{
						Intent intent = new Intent(c, BrowserActivity.class);
						intent.putExtra("url", "http://" + app.server_host + "/app.php?m=Agent");
						intent.putExtra("auth", app.cache("agent_auth"));
						startActivity(intent);
						finish();
						return;
					}
				}
				Intent intent = new Intent(c, AgentLoginActivity.class);
				startActivity(intent);
				finish();
				
			}
		}, 2000);
	}
}
