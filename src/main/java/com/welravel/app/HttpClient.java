/*
 * Makes blocking HTTP GET, POST and file-download calls for the app. Each public method first asks
 * AdminApp's connectivity service whether a network is active, then runs the request on a new
 * worker thread and joins it, so the caller waits for the answer. The worker hands its outcome
 * back through the shared fields strResult and isdown, which the caller reads only after join
 * returns. Errors never propagate: no network, an interrupted wait or a failed request all come
 * back as "" or false.
 */
package com.welravel.app;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient
{
	/**
	 * Handoff from the GET/POST worker thread to the waiting caller; join makes the worker's write
	 * visible before the caller reads it.
	 */
	String strResult;
	/**
	 * Download outcome, handed back the same way as strResult.
	 */
	boolean isdown =false;
	AdminApp ctapp;	
	public HttpClient(AdminApp app)
	{
		this.ctapp = app;
	}
	
	/**
	 * Returns the response body, or "" when there is no active network, the request fails, the
	 * wait is interrupted or the body is empty.
	 */
	public String HttpGet(String url)
	{
		ConnectivityManager conMan = (ConnectivityManager) this.ctapp.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when there is no default network, so the null test
	    // must come before isAvailable.
	    if (conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().isAvailable()) 
	    {
			Thread httpThread;
			
			httpThread = new Thread(new Runnable() 
			{
			    @Override
			    public void run() 
			    {
			    	strResult = executeHttpGet(url);
			    }
			});
			httpThread.start();
			try   
			{  
				// The caller is blocked here until the worker ends, so running the request on a
				// separate thread does not make this method asynchronous.
				httpThread.join();
				if(strResult==null || strResult.equals(""))
				{
					return "";
				}
				else
				{
					return strResult;
				}
			}   
			catch (InterruptedException e)    
			{  
			    e.printStackTrace();  
			}
		}
		else
		{
			return "";
		}
		// Reached only when join is interrupted; the interruption is printed and treated as an
		// empty response.
		return "";
	}
	
	/**
	 * Sends content as form-urlencoded, so the caller must pass text that is already encoded.
	 */
	public String HttpPost(String url, String content)
	{
		return HttpPost(url, content, "application/x-www-form-urlencoded");
	}
	
	public String HttpPost(String url, String content, String content_type)
	{
		ConnectivityManager conMan = (ConnectivityManager) this.ctapp.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().isAvailable()) 
	    {
			Thread httpThread;
			
			httpThread = new Thread(new Runnable() 
			{
			    @Override
			    public void run() 
			    {
			    	strResult = executeHttpPost(url, content, content_type);
			    }
			});
			httpThread.start();
			try   
			{  
				httpThread.join();
				if(strResult==null || strResult.equals(""))
				{
					return "";
				}
				else
				{
					return strResult;
				}
			}   
			catch (InterruptedException e)    
			{  
			    e.printStackTrace();  
			}
		}
		else
		{
			return "";
		}
		return "";
	}
	
	/**
	 * Returns true when the file at path exists once the worker ends, including when it was
	 * already there before the call.
	 */
	public boolean HttpDown(String url, String path)
	{
		ConnectivityManager conMan = (ConnectivityManager) this.ctapp.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().isAvailable()) 
	    {
			
			Thread httpThread;
			
			httpThread = new Thread(new Runnable() 
			{
			    @Override
			    public void run() 
			    {
			    	isdown = executeHttpDown(url, path);
			    }
			});
			httpThread.start();
			try   
			{  
				httpThread.join();
				if(isdown)
				{
					return true;
				}
				else
				{
					return false;
				}
			}   
			catch (InterruptedException e)    
			{  
			    e.printStackTrace();  
			}
		}
		else
		{
			return false;
		}
		return false;
		
	}
	
	/**
	 * An existing file at filePath counts as already downloaded and is never fetched again.
	 */
	private boolean executeHttpDown(String httpUrl, String filePath)
	{
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		File f = new File(filePath);
		if(f.exists())
		{
			return true;
		}
		try    
	    {  
	    	URL url = new URL(httpUrl); 
	    	conn = (HttpURLConnection)url.openConnection();
	    	conn.setRequestProperty("App-Version", "1.0.1");
	    	is = conn.getInputStream();
	    	f.createNewFile();
	    	os = new FileOutputStream(f); 
	    	// Copies in 4096-byte chunks and sleeps 50 ms after each one; for example, a 1 MB file
	    	// is 256 chunks and takes at least 12.8 s.
	    	byte[] buffer = new byte[4096];
	    	int r = 0;
	    	while ((r = is.read(buffer)) > 0) 
	    	{
	    	    os.write(buffer, 0, r);
	    	    Thread.sleep(50);
	    	}
	    	os.flush();
	    }   
	    catch(Exception e)   
	    {   
	    	// writing error to Log  
	    	e.printStackTrace();
	    	// Deletes the partly written file so a later call does not skip it as already
	    	// downloaded.
	    	try
	    	{
	    		os.close();
	    		f.delete();
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
	    }
	    finally 
	    {
	    	// This return inside finally becomes the result whenever the input stream was opened:
	    	// true after a full copy, false if the catch deleted the file.
	    	if(is != null)
	    	{
	    		try 
	    		{
	                is.close();
	            	os.close();
	                conn.disconnect(); 
	                return f.exists(); // the catch above deletes a broken download
	            } 
	    		catch (Exception e1) 
	    		{
	                e1.printStackTrace();
	            }
	    	}
	    	if(conn != null)
	    	{
	    		conn.disconnect();
	    	}
	    }
		// Reached only when no input stream was ever obtained.
		return false;
	}
	
	/**
	 * Connects within 3 s and allows 5 s per read, bypassing caches. On an error it returns
	 * whatever was read before the failure.
	 */
	private String executeHttpGet(String httpUrl)
	{
		HttpURLConnection conn = null;
		InputStream is = null;
		String resultData = "";
		try    
	    {  
			URL url = new URL(httpUrl);
	    	conn = (HttpURLConnection)url.openConnection();
	    	conn.setDoInput(true);
	    	conn.setUseCaches(false);
	    	conn.setConnectTimeout(3000);
	    	conn.setReadTimeout(5000);
	    	conn.setRequestMethod("GET");
	    	conn.setRequestProperty("App-Version", "1.0.1");
	    	is = conn.getInputStream();
	    	InputStreamReader isr = new InputStreamReader(is);
	    	BufferedReader bufferReader = new BufferedReader(isr);
	    	String inputLine = "";  
	    	while ((inputLine = bufferReader.readLine()) != null)
	    	{  
	    	    // readLine strips line endings and the lines are rejoined with "\n" and no
	    	    // trailing newline; for example, "a\r\nb\n" becomes "a\nb".
	    	    resultData += (resultData.equals("") ? "" : "\n") + inputLine;  
	    	}
	    }   
	    catch(Exception e)   
	    {   
	    	// writing error to Log  
	    	e.printStackTrace();  
	    }
	    finally 
	    {
	        if (is != null) 
	        {
	            try 
	            {
	                is.close(); 
	            }
	            catch (Exception e) 
	            {
	                e.printStackTrace();
	            }
	        }
	        if (conn != null) 
	        {
	            try 
	            {
	            	conn.disconnect();
	            }
	            catch (Exception e) 
	            { 
	                e.printStackTrace(); 
	            }
	        } 
	    }
		
		return resultData;
	}
	
	/**
	 * Uses the same timeouts and line joining as executeHttpGet, but sends content as the request
	 * body first.
	 */
	private String executeHttpPost(String httpUrl, String content, String content_type)
	{
		HttpURLConnection conn = null;
		InputStream is = null;
		String resultData = "";
		try    
	    {  
			URL url = new URL(httpUrl);
			conn = (HttpURLConnection)url.openConnection();
	    	conn.setDoInput(true);
	    	conn.setDoOutput(true);
	    	conn.setUseCaches(false);
	    	conn.setConnectTimeout(3000);
	    	conn.setReadTimeout(5000);
	    	conn.setRequestMethod("POST");
	    	conn.setRequestProperty("Content-Type",content_type);
	    	conn.setRequestProperty("App-Version", "1.0.1");
	    	conn.connect();
	    	
	    	DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
			// writeBytes keeps only the low byte of each char, so content must be plain ASCII,
			// such as URL-encoded form data.
			outStream.writeBytes(content);
			outStream.flush();
			outStream.close();
			
			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
	    	BufferedReader bufferReader = new BufferedReader(isr);
	    	String inputLine = "";  
	    	while ((inputLine = bufferReader.readLine()) != null)
	    	{  
	    	    resultData += (resultData.equals("") ? "" : "\n") + inputLine;  
	    	} 
	    }   
	    catch(Exception e)   
	    {   
	    	// writing error to Log  
	    	e.printStackTrace();  
	    }
	    finally 
	    {
	        if (is != null) 
	        {
	            try 
	            {
	                is.close(); 
	            }
	            catch (Exception e) 
	            {
	                e.printStackTrace();
	            }
	        }
	        if (conn != null) 
	        {
	            try 
	            {
	            	conn.disconnect();
	            }
	            catch (Exception e) 
	            { 
	                e.printStackTrace(); 
	            }
	        } 
	    }
		return resultData;
	}
}
