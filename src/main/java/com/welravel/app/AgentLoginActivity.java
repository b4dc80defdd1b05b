/*
 * Agent login screen that checks both fields are non-empty and posts the user, password, device id
 * and platform as JSON to the server. When status is 1, it stores the returned info under
 * "agent_auth" in the app cache and opens BrowserActivity on the agent page with that info as
 * "auth". Any other status shows the server's info as a toast. Cancel closes the screen, and
 * tapping the background toggles the soft keyboard.
 */
package com.welravel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.welravel.xmxa.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AgentLoginActivity extends Activity {
	/**
	 * Application object supplying device_id, server_host and the cache used after login.
	 */
	private AdminApp app;
	private TextView i_user;
	private TextView i_pswd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 把程序中的title去掉
		setContentView(R.layout.activity_agent_login);
		
		i_user = (TextView)findViewById(R.id.i_user);//用户名 
		i_pswd = (TextView)findViewById(R.id.i_pswd);//密码
		app=((AdminApp) this.getApplication());// 获取程序全局
		
		// 登录
		findViewById(R.id.b_login).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String user = i_user.getText().toString(); 
				if(user.equals("")){
					Toast.makeText(getApplicationContext(), "请输入账号", Toast.LENGTH_SHORT).show();
				}else{
					String pswd = i_pswd.getText().toString();
					if(pswd.equals("")){
						Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
					}else{
						// 登录请求
						try{
				            JSONObject form = new JSONObject();
				            form.put("user", user);
				            form.put("pswd", pswd);
				            form.put("devi",app.device_id);
				            form.put("type","android");  //设备类型【android，ios】
				            String content = form.toString();
				            // Characters outside Latin-1 are escaped so the posted body keeps the
				            // same JSON meaning in a narrower character range.
				            content = toUnicodeString(content);
				            
				            // 以文本方式发送表单
				            String strResult = new HttpClient(app).HttpPost("http://"+app.server_host+"/app.php?m=Agent&c=Login",content,"application/json");
				            JSONTokener jtk = new JSONTokener(strResult);
				            try{
				                // A response that is not a JSON object throws ClassCastException,
				                // which the outer catch reports as a connection failure; a missing
				                // "status" or "info" throws JSONException and shows the data-error
				                // toast.
				                JSONObject ret = (JSONObject) jtk.nextValue();
				                // Compares against Integer 1, so only a numeric 1 passes; a string
				                // "1" or 1.0 is treated as a refusal.
				                if(ret.get("status").equals(1)){//通过
				                	
				                	app.cache("agent_auth", ret.getString("info"));
				                	Intent intent = new Intent(AgentLoginActivity.this,BrowserActivity.class);
				                    intent.putExtra("url", "http://"+app.server_host+"/app.php?m=Agent");//设置跳转后初始地址
				                    intent.putExtra("auth", ret.getString("info"));
				                    startActivity(intent);
				                	
				                }else{//拒绝
				                	Toast.makeText(getApplicationContext(), ret.getString("info"), Toast.LENGTH_SHORT).show();
				                }
				            }catch(JSONException e){
				            	e.printStackTrace();
				                Toast.makeText(getApplicationContext(), "数据返回错误", Toast.LENGTH_SHORT).show();
				            }
				        }catch(Exception e){
				            e.printStackTrace();
				            Toast.makeText(getApplicationContext(), "连接服务器失败", Toast.LENGTH_SHORT).show();
				        }
					}
				}
				
			}
			
		});
		// 取消
		findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish(); //关闭页面
			}
			
		});
		
		// 点击其他位置收起键盘
		findViewById(R.id.l_parent).setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    			// Toggles rather than only hides, so a tap while the keyboard is hidden can bring
    			// it up.
    			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    		}
    	});
	}
	
	// 将Latin-1以外的字符转为 \\uXXXX 转义
	private static String toUnicodeString(String s) {  
        StringBuffer sb = new StringBuffer();  
        for (int i=0; i<s.length(); i++) {  
            char c = s.charAt(i);  
            if(c >= 0 && c <= 0xff) {      
                sb.append(c);  
            } else {
            	sb.append(String.format("\\u%04x", (int) c));      
            }
        }  
        return sb.toString();  
    }
}
