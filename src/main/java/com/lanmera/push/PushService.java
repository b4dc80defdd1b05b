/*
 * Keeps a TCP link to a push server and hands pushed JSON messages to the callback registered
 * through Login. Each frame in both directions is a 10-digit, zero-padded character count followed
 * by JSON text. One Timer reads the socket every second, collects the text in ret_str and cuts out
 * complete frames. The other Timer sends an "alive" frame every 50 seconds. Both timers reconnect
 * when there is no live socket, and the receive timer also reconnects after 60 connected ticks
 * without an "alive" reply.
 */
package com.lanmera.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PushService extends Service
{
    private static String TAG = "PushService";

    private Socket socket = null;
    /**
     * These are static so Login can set them from outside the service instance; ConnectServer
     * reads them on each attempt.
     */
    private static String _host = "";
    private static int _port = 0;
    private static String _device = "";

    /**
     * Set by the connection thread in ConnectServer; used only while socket is non-null and
     * connected.
     */
    protected BufferedWriter out;
    protected BufferedReader in;
    private Timer timer_alive = new Timer();
    private Timer timer_recv = new Timer();
    /**
     * Counts down once per connected receive tick. An incoming "alive" frame resets it to 60, and
     * reaching 0 forces a reconnect, so about 60 seconds without a reply drops the link.
     */
    protected int alive_time = 60;
    //收包的缓冲区
    protected String ret_str = "";

    @Override
    public IBinder onBind(Intent intent)
    {
        return null; // started only, never bound
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "Service Create!");
        // The first connection is made on the receive timer's thread, not on the main thread.
        timer_recv.schedule(new TimerTask() {
            @Override
            public void run()
            {
                ConnectServer();
            }
        }, 0);

        // Sends a keepalive every 50 seconds after a 50-second delay, inside the 60-tick window of
        // alive_time, or reconnects when no live socket exists.
        timer_alive.schedule(new TimerTask() {
            @Override
            public void run()
            {
                if (socket != null && socket.isConnected())
                {
                    try
                    {
                        JSONObject form = new JSONObject();
                        form.put("device", _device);
                        form.put("ctrl", "alive");
                        String content = form.toString();
                        Send(content);
                    } catch (Exception e)
                    {
                        Log.e(TAG, "");
                    }

                } else
                {
                    //检查网络
                    ConnectServer();
                }
            };
        }, 50000, 50000);

        //每秒钟检查一次,有没有新的数据
        timer_recv.schedule(new TimerTask() {
            @Override
            public void run()
            {
                if (socket != null && socket.isConnected())
                {
                    // Decremented before reading, so the count also falls on ticks that receive
                    // nothing.
                    alive_time--;

                    char[] buffer = new char[1024];
                    try
                    {
                        int length = 0;
                        // Drains all available text. read blocks up to the 1-second socket
                        // timeout, and the resulting exception or a non-positive count ends the
                        // loop; anything read before that is already kept in ret_str.
                        do
                        {
                            length = in.read(buffer);
                            if(length > 0)
                            {
                                Log.d(TAG, "input:" + length);
                                //保存
                                ret_str += new String(buffer, 0, length);
                            }else
                            {
                                break;
                            }

                        }while(true);
                    }catch(Exception e)
                    {


                    }

                    //loop较多，socket可能有断掉的风险
                    if(alive_time == 0)
                    {
                        // The countdown is restored before reconnecting, so the new link gets a
                        // full 60 ticks.
                        alive_time = 60;
                        ConnectServer();
                    }

                    //开始解析buffer队列
                    while (ret_str.length() > 10)
                    {
                        int msglen;
                        try
                        {
                            // The first 10 characters are the decimal length. For example,
                            // "0000000042" gives 42, so a complete frame needs 52 characters in
                            // the buffer.
                            msglen = Integer.parseInt(ret_str.substring(0, 10));
                        } catch (NumberFormatException e)
                        {
                            // A header that is not a number is handled like a negative length.
                            msglen = -1;
                        }
                        if (msglen < 0)
                        {
                            //长度头无效,丢弃缓冲区
                            Log.e(TAG, "invalid length");
                            // Without a usable header the next frame boundary cannot be found, so
                            // all buffered text is dropped.
                            ret_str = "";
                            break;
                        }
                        // A partial frame stays buffered until later reads complete it.
                        if (ret_str.length() < (msglen + 10))
                        {
                            //开始数据并不完整
                            break;
                        }
                        // For "0000000005" followed by five characters of JSON, line takes indices
                        // 10 to 15 and ret_str keeps whatever follows.
                        String line = ret_str.substring(10, (msglen + 10));
                        ret_str = ret_str.substring(msglen + 10);

                        //转换成JSON
                        JSONTokener jtk = new JSONTokener(line);
                        try
                        {
                            // A missing "ctrl" key raises JSONException, which is printed, and the
                            // loop moves on to the next buffered frame.
                            JSONObject ret = (JSONObject) jtk.nextValue();
                            //drop it
                            if (ret.get("ctrl").equals("alive"))
                            {
                                // Each of the four ctrl values handled here breaks out of the
                                // parse loop, so one recognised frame is handled per tick and
                                // later frames wait in ret_str. An unrecognised ctrl value does
                                // not break, and parsing continues.
                                alive_time = 60;
                                Log.d(TAG, "alive!");
                                break;
                            }

                            // "recv_need" signals pending data and is answered with a "recv"
                            // request; the data comes back later in a "recv" frame whose "data"
                            // object is passed to the callback.
                            if (ret.get("ctrl").equals("recv_need"))
                            {
                                //requre get
                                try
                                {
                                    JSONObject form = new JSONObject();
                                    form.put("device", _device);
                                    form.put("ctrl", "recv");
                                    String content = form.toString();
                                    Send(content);
                                } catch (Exception e)
                                {
                                    Log.e(TAG, "");
                                }
                                break;
                            } else if (ret.get("ctrl").equals("recv"))
                            {
                                // Called on the Timer's thread, not the main thread.
                                if (_cb != null)
                                    _cb.onNotifyRecv(ret.getJSONObject("data"));
                                break;
                            } else if (ret.get("ctrl").equals("error"))
                            {
                                break;
                            }
                        } catch (JSONException e1)
                        {
                            e1.printStackTrace();
                        }
                    }
                } else
                {
                    //检查网络
                    ConnectServer();
                }
            };
        }, 1000, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        //START_STICKY，service被杀掉后会重新启动
        return START_STICKY;
    }

    /**
     * Connects only after Login has set host, port and device and a network is active; otherwise
     * it returns false and the timers retry on their next tick. Synchronized, as both timers call it.
     */
    private synchronized boolean ConnectServer()
    {
        // ret becomes true once the connection thread finishes, whether or not a socket was
        // opened; failures inside that thread are only logged.
        boolean ret = false;

        Log.d(TAG, "ConnectServer Start");
        // The previous link is closed, then cleared so the timers treat the link as down until the
        // new socket exists.
        try
        {
            if (socket != null)
                socket.close();
        } catch (Exception e)
        {
            Log.e(TAG, "Close Error");
        }
        socket = null;
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every condition must hold: an available active network, a non-empty device and host, and
        // a positive port from Login.
        if ((conMan.getActiveNetworkInfo() != null) && (conMan.getActiveNetworkInfo().isAvailable()) && _device != null && !_device.equals("") && _host != null && !_host.equals("") && _port > 0)
        {
            //连接服务器
            Thread httpThread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        socket = new Socket(_host, _port);
                        // The 1-second read timeout stops the receive task's read loop from
                        // blocking past one tick.
                        socket.setSoTimeout(1000);//1秒钟
                        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                        JSONObject form = new JSONObject();
                        form.put("device", _device);
                        form.put("ctrl", "alive");

                        String content = form.toString();
                        // The first frame on a new link announces the device with an alive
                        // message.
                        Send(content);

                    } catch (Exception e)
                    {
                        Log.e(TAG, "ConnectServer Error");
                    }
                }
            });
            httpThread.start();

            try
            {
                // join makes ConnectServer wait for the attempt, so the lock stays held and the
                // calling timer is blocked until the socket opens or the attempt fails.
                httpThread.join();
                ret = true;
            } catch (Exception e1)
            {
                Log.e(TAG, "ConnectServer Error");
            }
        }

        return ret;
    }

    private boolean Send(String buffer)
    {
        boolean ret = false;
        //加开头
        buffer = toUnicodeString(buffer);
        String length = String.valueOf(buffer.length());
        // Left-pads to 10 digits; for example, length 42 becomes "0000000042".
        length = "0000000000".substring(0, 10 - length.length()) + length;
        if (socket != null && socket.isConnected())
        {
            try
            {
                out.write(length + buffer);
                out.flush();
                ret = true;
            } catch (Exception e)
            {
                Log.e(TAG, "Send Error");
            }
        }
        return ret;
    }

    private static PushCallBack _cb = null;
    /**
     * Only stores the settings and callback, and always returns true; the service's timers use
     * them on their next connect attempt.
     */
    static public boolean Login(String host, int port, String device, PushCallBack cb)
    {
        _host = host;
        _port = port;
        _device = device;
        _cb = cb;

        return true;
    }

    private static String toUnicodeString(String s)
    {
        StringBuffer sb= new StringBuffer();
        for(int i=0; i < s.length(); i++)
        {
            char c= s.charAt(i);
            //这个主要是为了避免json的\引导符号变成\\
            if(c >= 0 && c  <= 255)
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }
}
