/*
 * Prepares process-wide state when the application starts and keeps it in public fields that
 * activities and BrowserBridge read. It hashes a device identifier and creates the cache
 * directory. It then creates a SQLite key-value table in data.db and starts PushService, logging
 * in with a callback. That callback either vibrates and rings while the app is in front, or posts
 * a status-bar notification. The two cache methods read and write the same data.db created here,
 * so they rely on onCreate having set data_path first. File, notification, exit and MD5 helpers
 * complete the class.
 */
package com.welravel.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.welravel.xmxa.R;
import com.lanmera.push.PushCallBack;
import com.lanmera.push.PushService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminApp extends Application {
	/**
	 * Set in onCreate to a 32-character lowercase hex MD5 string; it stays empty until then.
	 */
	public String device_id = ""; // 设备ID
	/**
	 * Serves as both the notification id and the PendingIntent request code, and grows by one
	 * after each notification, so every notification gets its own entry.
	 */
	public int notify_id = 0; // 消息通知ID
	public String cache_path = ""; // 缓存根目录
	/**
	 * Directory holding data.db; both cache methods here and in BrowserBridge build their database
	 * path from it.
	 */
	public String data_path = ""; // 数据库根目录
	public String server_host = "server.example"; // 服务器域名
	@Override
	public void onCreate() {
		super.onCreate();
		
		/**
		 * 获取设备相关信息
		 */
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The package name is appended before hashing, so the same device gives a different id for
        // each package; a null device id becomes the text "null" in the concatenation.
        device_id = md5(tm.getDeviceId()+getPackageName());
        
        /**
         * 缓存目录
         */
        String dbpath = "";
        // The second assignment replaces the internal path when external cache exists; if
        // getExternalCacheDir returns null, toString throws, the catch runs, and dbpath keeps the
        // internal cache path.
        try{
            dbpath = getCacheDir().toString(); // 内部存储
            dbpath = getExternalCacheDir().toString(); // 外部存储
        }catch(Exception e){
            e.printStackTrace();
        }
        // 建立缓存目录
        File destDir = new File(dbpath); 
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        cache_path = dbpath;
        
        /**
        * 应用程序数据库目录
        */
        // 内部存储
        dbpath = getDatabasePath("root").getPath();
        // The path returned for the name "root" is used as a directory, and data.db is created
        // inside it.
        data_path = dbpath;// 将路径放到全局变量
        
        
        /**
         * 应用数据及设备缓存数据Key-Value对
         */
        dbpath = getDatabasePath("root").getPath(); 
       
        // 创建此库所在目录
        destDir = new File(dbpath); 
        // Creating "root" as a directory lets openOrCreateDatabase create data.db inside it below.
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        
        SQLiteDatabase comdb = SQLiteDatabase.openOrCreateDatabase(dbpath+"/data.db",null);
        if(comdb == null) {
            System.exit(0); // 如打不开文件，则直接退出程序
        }
        
        // 创建Key-Value缓存表（已存在时忽略错误）
        String cresql = "CREATE TABLE `cache` (`k` text NULL ,`v` text NULL)";
        // Without IF NOT EXISTS the statement throws on every start after the first; catching it
        // keeps the existing table and its rows.
        try{
            comdb.execSQL(cresql);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Closed at once; every cache call reopens the file itself.
        comdb.close();//关闭数据库
        
        /**
         * 应用消息服务
         */
        Intent pm = new Intent(this, PushService.class);
        startService(pm); // 开启推送服务
        // Each pushed message is expected to be JSON with string fields "page" and "alert"; a
        // missing field throws JSONException, which is caught, and the message is dropped.
        PushService.Login(server_host, 6080, device_id, new PushCallBack() {
            @Override
            public void onNotifyRecv(JSONObject msg) {
                try {
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
                    // If the top task's activity belongs to this package, the app counts as in the
                    // foreground and no notification is posted.
                    ComponentName cn = am.getRunningTasks(1).get(0).topActivity;  
                    String currentPackageName = cn.getPackageName();
                    if(!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(getPackageName())){  
                        // 非挂起状态
                    	// 震动
                    	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    	long[] pattern = {100, 200}; 
                    	// The pattern waits 100 ms and then vibrates for 200 ms; a repeat index of
                    	// -1 plays it once.
                    	vibrator.vibrate(pattern,-1); 
                    	// 响铃
                    	Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    	Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();
                        Log.d("AdminApp", "运行中"+msg.getString("page"));
                    }else{
                        // 挂起状态，推送消息栏通知
                        Intent intent = new Intent(getApplicationContext(),WelcomeActivity.class);
                        // Tapping the notification opens WelcomeActivity with the pushed "page" in
                        // the extras.
                        intent.putExtra("page",msg.getString("page"));
                        setMsgNotification(msg.getString("alert"), getText(R.string.app_name), msg.getString("alert"), intent);
                        Log.d("AdminApp", "非运行"+msg.getString("page"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
		
	}
	
	/**
	 * 获取本地数据
	 * @param key
	 * @return
	 */
	public String cache(String key){
        // Returns the stored value for key, or "" when the key is absent; the database is opened
        // and closed on each call.
        String value="";
        // 打开数据库(内部存储)
        SQLiteDatabase comdb = SQLiteDatabase.openOrCreateDatabase(data_path+"/data.db",null);
        if(comdb != null) {
            // 判断存在此KEY
            Cursor c;
            c = comdb.rawQuery("SELECT * FROM cache WHERE k=?", new String[] { key });
            // The cursor starts before the first row, so moveToNext lands on the first match; if
            // duplicate rows exist, only that first one is returned.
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
        // Writes by deleting every row with this key and inserting one new row, so the key has a
        // single row afterwards. The return value is the argument, not a value read back, and the
        // result of insert is not checked.
        SQLiteDatabase comdb = SQLiteDatabase.openOrCreateDatabase(data_path+"/data.db",null);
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
     * 写入文件（覆盖原文件）
     * @param file 
     * @param stringToWrite
     */
    public void writeFile(String file,String stringToWrite){
        // Replaces any existing file and writes the text as UTF-8; exceptions are printed and
        // swallowed, so the caller gets no failure signal.
        File targetFile = new File(file);
        if(targetFile != null){
            if(targetFile.exists()){
                targetFile.delete();
             }
            try{
                OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(targetFile),"utf-8");
                try{
                    osw.write(stringToWrite);
                    osw.flush();
                    osw.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 读取文件
     * @param filepath
     * @return
     */
    public String readFile(String filepath){
        // Returns "" for a null path, a missing file, or a file that cannot be opened or sized; an
        // empty file yields a zero-capacity buffer and also "".
        if(filepath == null){
            return "";
        }
        String filecontent="";
        File f = new File(filepath);
        if(f != null){
            if(f.exists()){
                CharBuffer cb;
                FileInputStream fis;
                try { //读文件
                    fis = new FileInputStream(f);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return "";
                }
                try {
                    // Buffer size is the byte count; UTF-8 never decodes to more chars than bytes,
                    // so it fits (e.g. 6 bytes of two CJK characters use 2 of 6 chars).
                    cb = CharBuffer.allocate(fis.available());
                } catch (Exception e1) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    e1.printStackTrace();
                    return "";
                }
                InputStreamReader isr;
                try {
                    isr = new InputStreamReader(fis,"utf-8");
                    try{
                        if(cb != null){
                            while(isr.read(cb) > 0); // 一次读取可能不完整
                        }
                        // position is the number of chars actually decoded, so only the filled
                        // part of the buffer becomes the string.
                        filecontent = new String(cb.array(), 0, cb.position());
                        isr.close();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return filecontent;
    }
    
	/**
     * 发送消息提醒
     * @param tickerText
     * @param contentTitle
     * @param contentText
     * @param notificationIntent
     */
    public void setMsgNotification(CharSequence tickerText,CharSequence contentTitle,CharSequence contentText,Intent notificationIntent){
    	NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The defaults add sound, vibration and lights, and auto-cancel removes the notification
        // once it is tapped.
        Notification notification=new Notification(R.drawable.ic_launcher, tickerText, System.currentTimeMillis());
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Context context = getApplicationContext();
        // A distinct request code for each notification keeps an earlier PendingIntent, with its
        // own "page" extra, from being matched and reused for a later one.
        PendingIntent contentIntent=PendingIntent.getActivity(this,notify_id,notificationIntent,0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        mNotificationManager.notify (notify_id, notification);
        notify_id++;
    }
    
    
    /**
	 * 完全退出程序，强制终止
	 */
	public void AppEnd() {
		// Stops PushService first, then kills the current process; no code after killProcess runs.
		stopService(new Intent(this, PushService.class));
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Hex-encodes the MD5 digest of the UTF-8 bytes, two lowercase digits per byte, so the result
	 * is always 32 characters; a null argument throws NullPointerException.
	 */
	public static String md5(String string) {
	    byte[] hash;
	
	    try {
	        hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
	    } catch (NoSuchAlgorithmException e) {
	        throw new RuntimeException("Huh, MD5 should be supported?", e);
	    } catch (UnsupportedEncodingException e) {
	        throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	    }
	
	    StringBuilder hex = new StringBuilder(hash.length * 2);
	
	    for (byte b : hash) {
	        // Pads single-digit bytes, e.g. 0x0A gives "a" from toHexString and becomes "0a".
	        if ((b & 0xFF) < 0x10) hex.append("0");
	        hex.append(Integer.toHexString(b & 0xFF));
	    }
	
	    return hex.toString();
	}
}
