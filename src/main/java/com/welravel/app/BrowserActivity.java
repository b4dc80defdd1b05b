/*
 * Shows a web page in a WebView under a top bar and hands the page a BrowserBridge as the
 * JavaScript object "app". The page's wishes, kept in hidebar, hidemenu, menu_keys and menu_urls,
 * take effect only when a load finishes (bar and menu visibility) or when the menu button is
 * tapped (the entries). Scan results come back through onActivityResult into a page function.
 */
package com.welravel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.welravel.xmxa.R;

import java.util.HashMap;

import org.json.JSONObject;

public class BrowserActivity extends Activity
{
	public WebView mWebView;
	public String _auth = "";
	public boolean hidebar = false; // 页面要求隐藏顶部Bar
	public boolean hidemenu = false; // 页面要求隐藏顶部菜单
	public SparseArray<String> menu_keys = new SparseArray<String>(); // 菜单名
	public SparseArray<String> menu_urls = new SparseArray<String>(); // 菜单地址

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_browser);

		final FrameLayout parent = (FrameLayout)findViewById(R.id.parent_layout);
		final View menubar = findViewById(R.id.menubar);
		final View menu = findViewById(R.id.imageView4);
		final BrowserBridge bridge = new BrowserBridge(this);
		String url = getIntent().getStringExtra("url");
		// Null when the intent has no "auth" extra; the check below then loads without headers.
		_auth = getIntent().getStringExtra("auth");

		mWebView = (WebView)findViewById(R.id.webView1);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(bridge, "app");
		// 链接在本页面内打开，页面加载完后按要求显示或隐藏顶部Bar和菜单
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Runs after each load, so flag changes made while a page is shown apply only at
				// the next finished load.
				menubar.setVisibility(hidebar ? View.GONE : View.VISIBLE);
				menu.setVisibility(hidemenu ? View.GONE : View.VISIBLE);
			}
		});
		if(_auth != null && !_auth.equals(""))
		{
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("auth", _auth);
			mWebView.loadUrl(url, headers);
		}
		else
		{
			mWebView.loadUrl(url);
		}

		// 返回
		findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// 菜单
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				final ModalMenu modal = new ModalMenu(parent, BrowserActivity.this, 150);
				// get(i) looks up key i, not position i, so entries must sit under keys 0 to
				// size()-1.
				for(int i = 0; i < menu_keys.size(); i++)
				{
					final String menu_url = menu_urls.get(i);
					modal.add(menu_keys.get(i), new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							// Returning true for ACTION_DOWN too keeps the touch stream coming to
							// this listener, so UP arrives and the entry fires once per tap.
							if(event.getAction() == MotionEvent.ACTION_UP)
							{
								modal.hide();
								bridge.open(menu_url);
							}
							return true;
						}
					});
				}
				modal.show();
			}
		});
	}

	/**
	 * 扫描结果回传给页面的回调函数
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK)
		{
			// requestCode is not checked. For example, callback onScan and result a"b give
			// javascript:onScan("a\"b").
			mWebView.loadUrl("javascript:" + data.getStringExtra("callback") + "(" + JSONObject.quote(data.getStringExtra("result")) + ")");
		}
	}
}
