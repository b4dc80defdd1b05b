/*
 * Provides the methods a web page in BrowserActivity calls to open or close pages, start the
 * scanner, and set the bar and menu flags. Pages can also add menu entries, use the shared
 * key-value cache, and save images from the app's server into Pictures. open and saveimage resolve
 * a possibly relative URL against the WebView's current URL in the same steps. All page state
 * lives in BrowserActivity fields (hidebar, hidemenu, menu_keys, menu_urls, _auth), which these
 * methods only set.
 */
package com.welravel.app;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class BrowserBridge {
	
	
	private BrowserActivity browser;
	
	public BrowserBridge(BrowserActivity browser){
		 this.browser = browser;
	 }
	
	/**
	 * Web页调用，开启新页面
	 * @param url
	 */
	public void open(String url){
		URI buri = URI.create(browser.mWebView.getUrl());
		URI turi = URI.create(url);
		String scheme = "";
		if(turi.getScheme() != null){
			scheme = turi.getScheme();
		}else{
			scheme = buri.getScheme();
		}
		String host = "";
		if(turi.getHost() != null){
			host = turi.getHost();
		}else{
			host = buri.getHost();
		}
		if(host == null){
			host = "";
		}
		String bpath = buri.getPath();
		bpath = bpath.substring(0,bpath.lastIndexOf("/"));
		String path = turi.getPath().replace("\\", "/");
		if(path.indexOf("/") != 0){
		   path = bpath+"/"+path; 	
		}
		url = scheme+"://"+host+path+(turi.getQuery() == null ? "" : "?"+turi.getQuery());		
		Intent intent = new Intent(browser,BrowserActivity.class);
		intent.putExtra("url",url);
		// The new page inherits the current page's auth value.
		intent.putExtra("auth",browser._auth);
		browser.startActivity(intent);
	}
	
	/**
	 * Web页调用，关闭页面
	 */
	public void close(){
		browser.finish();
	}
	
	/**
	 * Web页调用，跳转扫描界面
	 */
	public void scan(String callback){
		Intent intent = new Intent(browser, ScannerActivity.class);// 扫描
		intent.putExtra("callback",callback);
		// The callback name travels to ScannerActivity in the extras; the request code is always
		// 0.
		browser.startActivityForResult(intent, 0);
	};
	
	/**
	 * Web页调用，隐藏顶部Bar
	 */
	public void hidebar(){
		// Only sets the flag; nothing here redraws the bar.
		browser.hidebar = true;
	}
	
	/**
	 * Web页调用，显示顶部Bar
	 */
	public void showbar(){
		browser.hidebar = false;
	}
	
	/**
	 * Web页调用，隐藏顶部菜单
	 */
	public void hidemenu(){
		browser.hidemenu = true;
	}
	
	/**
	 * Web页调用，显示顶部菜单
	 */
	public void showmenu(){
		browser.hidemenu = false;
	}
	
	/**
	 * Web页调用，添加菜单
	 */
	public void addmenu(String key,String url){
		// 先遍历是否存在
		for(int i=0;i<browser.menu_keys.size();i++){
			if(browser.menu_keys.get(i).equals(key)){
				return; // 如果存在，直接跳出
			}
		}
		// Storing at index size appends at the next position, so keys and URLs share the same
		// index as long as both collections grow together.
		browser.menu_keys.put(browser.menu_keys.size(),key);
		browser.menu_urls.put(browser.menu_urls.size(), url);
	}
	
	
	/**
	 * 获取本地数据
	 * @param key
	 * @return
	 */
	public String cache(String key){
        // Reads from the same data.db and cache table as AdminApp.cache, returning "" for an
        // absent key.
        String value="";
        AdminApp app = (AdminApp)browser.getApplication();
        // 打开数据库(内部存储)
        SQLiteDatabase comdb = SQLiteDatabase.openOrCreateDatabase(app.data_path+"/data.db",null);
        if(comdb != null) {
            // 判断存在此KEY
            Cursor c;
            c = comdb.rawQuery("SELECT * FROM cache WHERE k=?", new String[] { key });
            if(c.getCount() > 0){
                c.moveToNext();
                value = c.getString(c.getColumnIndex("v"));
            } 
            c.close();
            comdb.close();
        }
        return value;
        
    }
	
	/**
     * 写入本地数据
     * @param key
     * @param value
     * @return
     */
    public String cache(String key,String value){
    	// Writes by deleting any rows for the key and inserting one, matching AdminApp.cache; it
    	// returns the argument.
    	AdminApp app = (AdminApp)browser.getApplication();
        SQLiteDatabase comdb = SQLiteDatabase.openOrCreateDatabase(app.data_path+"/data.db",null);
        if(comdb != null) {
            // 判断存在此KEY
            Cursor c;
            c = comdb.rawQuery("SELECT * FROM cache WHERE k=?", new String[] { key });
            if(c.getCount() > 0){
                comdb.execSQL("DELETE FROM cache WHERE k=?", new String[] { key });
            } 
            c.close();
            ContentValues cv = new ContentValues();
            cv.put("k", key);
            cv.put("v", value);
            comdb.insert("cache", null, cv);
            comdb.close();
        }
        return value;
    }
    
    /**
	 * 从服务器上下载图片
	 * @param url
	 * @param name
	 */
	@SuppressLint("ShowToast")
	public boolean saveimage(String url,String name){
		// Returns true only when the resolved host equals server_host, the target path stays
		// inside Pictures, and HttpDown succeeds. A relative URL takes the current page's host, so
		// pages from the server host can use relative paths.
		AdminApp app = (AdminApp)browser.getApplication();
		boolean result = false;
		// 判断域名是否允许
		URI buri = URI.create(browser.mWebView.getUrl());
		URI turi = URI.create(url);
		String scheme = "";
		if(turi.getScheme() != null){
			scheme = turi.getScheme();
		}else{
			scheme = buri.getScheme();
		}
		String host = "";
		if(turi.getHost() != null){
			host = turi.getHost();
		}else{
			host = buri.getHost();
		}
		if(host == null){
			host = "";
		}
		if(!host.equals(app.server_host)){
			Toast.makeText(browser.getApplicationContext(), "不允许下载外部文件！", 1000).show();
		}else{
			String bpath = buri.getPath();
			bpath = bpath.substring(0,bpath.lastIndexOf("/"));
			String path = turi.getPath().replace("\\", "/");
			if(path.indexOf("/") != 0){
			   path = bpath+"/"+path; 	
			}
			url = scheme+"://"+host+path+(turi.getQuery() == null ? "" : "?"+turi.getQuery());
			HttpClient http = new HttpClient(app);
			String filepath = Environment.getExternalStorageDirectory().getPath()+"/Pictures";// 图片保存目录
			File destDir = new File(filepath); // 将信息添加到的SDcard上的某个路径下
			if (!destDir.exists()) { // 检查某个路径是否存在。如果不存在。创建
				destDir.mkdirs();
			}
			filepath = filepath+"/"+name;
			// A name such as "../a.jpg" resolves outside Pictures, fails the check, and is not
			// downloaded.
			if(!isInsideDir(destDir, new File(filepath))){
				Toast.makeText(browser.getApplicationContext(), "保存失败！", 1000).show();
			}else if(http.HttpDown(url, filepath)){
				 Toast.makeText(browser.getApplicationContext(), "保存成功！", 1000).show();
				 // 通知媒体库更新文件夹
				 browser.sendBroadcast(new Intent(
			                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filepath))));
				 result = true;
			 }else{
				 Toast.makeText(browser.getApplicationContext(), "保存失败！", 1000).show();
			 }
		}
		return result;
	}
	
	/**
	 * Adding the separator means a sibling such as "Pictures2" does not match "Pictures", and the
	 * directory itself counts as outside. Canonical paths resolve "..", and an IOException yields
	 * false.
	 */
	private static boolean isInsideDir(File baseDir, File target){
		try{
			String base = baseDir.getCanonicalPath();
			String path = target.getCanonicalPath();
			return path.startsWith(base + File.separator);
		}catch(IOException e){
			return false;
		}
	}
	
}
