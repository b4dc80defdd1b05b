/*
 * Home screen with two entry points. The agent-center view checks a cached agent token against the
 * server. If the server confirms it, the agent page opens in BrowserActivity with the token;
 * otherwise the login screen opens. The scan icon opens ScannerActivity.
 */
package com.welravel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.welravel.xmxa.R;

public class MainActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
	
		View v_agent_center = findViewById(R.id.agent_center);
		v_agent_center.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AdminApp app = (AdminApp)getApplication();
				if(!app.cache("agent_auth").equals(""))
				{
					// The check blocks the UI thread until HttpClient returns. Any reply other
					// than exactly "success", including "" when offline, falls through to the
					// login screen.
					if( (new HttpClient(app)).HttpGet("http://" + app.server_host + "/app.php?m=Agent&c=Login&a=check&auth=" + app.cache("agent_auth") + "&devi=" + app.device_id + "&type=android").equals("success") )
					{
						Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
						intent.putExtra("url", "http://" + app.server_host + "/app.php?m=Agent");
						intent.putExtra("auth", app.cache("agent_auth"));
						startActivity(intent);
						return;
					}
				}
				Intent intent = new Intent(MainActivity.this, AgentLoginActivity.class);
				startActivity(intent);
			}
		});
		
		View v_saoyisao = findViewById(R.id.imageView2);
		v_saoyisao.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
				startActivity(intent);
			}
		});
	}
}
