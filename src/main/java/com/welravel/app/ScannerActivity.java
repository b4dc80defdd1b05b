/*
 * Scans codes from the camera preview. SFHCamera drives a SurfaceView, and initView checks every
 * 100 ms until the preview size is known. It then resizes the surface to keep the preview's aspect
 * ratio, maps the on-screen centerView frame into preview coordinates and starts autofocus and
 * frame callbacks. Each frame is rotated a quarter turn, and only the mapped area is decoded with
 * ZXing. On the first hit it plays a sound, acts on the text, stops the camera and closes.
 */
package com.welravel.app;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.welravel.xmxa.R;

import java.util.Hashtable;

public class ScannerActivity extends Activity 
{
	private SFHCamera sfhCamera; 
	private View centerView;
	private SurfaceView sfvCamera;
	/**
	 * Preview frame size copied from sfhCamera; while width is still 0, frames are ignored.
	 */
	int width = 0;
	int height = 0;
	/**
	 * Crop rectangle for decoding, in the coordinates of the rotated frame.
	 */
	int dstHeight,dstWidth,dstTop,dstLeft;
	
	/**
	 * Stops camera callbacks on any key press, including back, before the default handling; errors
	 * are ignored.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try
		{
			sfhCamera.EndAutoFocusAndPreviewCallback();
		}
		catch(Exception e)
		{}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scanner);
		setTitle("扫一扫");
		ImageView iv = (ImageView)findViewById(R.id.imageView1);
		iv.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try
				{
					sfhCamera.EndAutoFocusAndPreviewCallback();
				}
				catch(Exception e)
				{}
				finish();
			}
		});
		
		centerView = findViewById(R.id.centerView);
		sfvCamera = (SurfaceView) findViewById(R.id.sfvCamera);
		sfhCamera = new SFHCamera(sfvCamera.getHolder(), previewCallback);
		Util.initSoundPool(this);
		initView();

	}
	
	private void initView()
	{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Reschedules itself 100 ms later until sfhCamera reports a preview width.
				if(sfhCamera.width==0)
				{
					initView();
				}
				else
				{
					// The layout and crop are computed only while dstLeft is still 0.
					if(dstLeft==0)
					{
						width = sfhCamera.width;
						height = sfhCamera.height;
						// 横屏时要改 
						int width_t = height;
						int height_t = width;
						ViewGroup.LayoutParams lp = sfvCamera.getLayoutParams();
						lp.width = sfvCamera.getWidth();
						// Sizes the surface to the view width with height following the frame
						// ratio; for example, a 1280x720 frame on a view 1080 wide gives
						// 1080*1280/720 = 1920 tall. If that is taller than the view, the surface
						// is shifted up to centre it; otherwise the height is fitted and it is
						// centred horizontally.
						lp.height = sfvCamera.getWidth() * width / height;
						if(lp.height > sfvCamera.getHeight())
						{
							sfvCamera.setTop((sfvCamera.getHeight() - lp.height)/2);
						}
						else
						{
							lp.height = sfvCamera.getHeight();
							lp.width = sfvCamera.getHeight() * height / width;
							sfvCamera.setLeft((sfvCamera.getWidth() - lp.width)/2);
						}
						sfvCamera.setLayoutParams(lp);
						// Scales centerView's position from surface pixels to rotated-frame
						// pixels; for example, a top of 600 on a 1920-tall surface with a
						// 1280-tall rotated frame gives 400.
						dstTop = centerView.getTop() * height_t / lp.height;
					    dstLeft = centerView.getLeft() * width_t / lp.width;
					    dstHeight = (centerView.getBottom() - centerView.getTop()) * height_t / lp.height;
					    dstWidth = (centerView.getRight() - centerView.getLeft()) * width_t/ lp.width;
					}
					
					sfhCamera.StartAutoFocusAndPreviewCallback();
				}
			}
		}, 100);
	}
	
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
	@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Frames that arrive before initView has copied the preview size are skipped.
			if(width==0){
				return;
			}
			int width_t  = height;
			int height_t = width;
			// Rotates the luminance plane clockwise: pixel (x, y) moves to row x, column
			// height-1-y of a frame that is height wide. Only the first width*height bytes are
			// filled, which are the only bytes PlanarYUVLuminanceSource reads.
			byte[] rotatedData = new byte[data.length];
			for (int y = 0; y < height; y++) {
			   for (int x = 0; x < width; x++)
			      rotatedData[x * height + height - y - 1] = data[x + y * width];
			}
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotatedData, width_t,
					height_t, dstLeft, dstTop, dstWidth, dstHeight, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			MultiFormatReader reader = new MultiFormatReader();
			Result result = null;
			try {
				Hashtable hints = new Hashtable();
				hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
				// decode throws when a frame holds no code; the empty catch drops it and the next
				// frame is tried.
				result = reader.decode(bitmap,hints); 
				if(result.getText()!=""){
					Util.play(1, 0);
					if( getIntent().getStringExtra("callback") != null )
					{
						Intent intent=new Intent();
						intent.putExtra("callback", getIntent().getStringExtra("callback"));
						intent.putExtra("result", result.getText());
						ScannerActivity.this.setResult(RESULT_OK, intent);
					}
					else if( result.getText().indexOf("http://") != 0 && result.getText().indexOf("https://") != 0  )
					{
						Toast.makeText(getApplicationContext(), result.getText(), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Intent intent = new Intent(ScannerActivity.this, BrowserActivity.class);
						intent.putExtra("url", result.getText());
						intent.putExtra("params", "");
						startActivity(intent);
					}
					// 关闭扫描器
					sfhCamera.EndAutoFocusAndPreviewCallback();
					finish();
				}
			} catch (Exception e) {}
		}};
}
