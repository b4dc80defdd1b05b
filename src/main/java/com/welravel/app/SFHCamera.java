/*
 * The holder calls surfaceCreated, surfaceChanged and surfaceDestroyed in turn, and camera is null
 * outside that span, so the two AutoFocus methods may run only while the surface exists. Frames
 * reach previewCallback only between Start and End, or until the surface is destroyed.
 */
package com.welravel.app;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 相机预览：随SurfaceView的生命周期打开和释放相机，竖屏预览
 */
public class SFHCamera implements SurfaceHolder.Callback
{
	public int width, height; // 预览尺寸，未开始预览时为0
	Camera camera;
	private Camera.PreviewCallback previewCallback;

	public SFHCamera(SurfaceHolder holder, Camera.PreviewCallback previewCallback)
	{
		this.previewCallback = previewCallback;
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		camera = Camera.open();
		try
		{
			camera.setPreviewDisplay(holder);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		// The size comes from the camera's preview settings; the surface's w and h are ignored.
		Camera.Size size = camera.getParameters().getPreviewSize();
		width = size.width;
		height = size.height;
		// This turns only the display; preview frames keep the camera's landscape layout.
		camera.setDisplayOrientation(90); // 竖屏
		camera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	public void StartAutoFocusAndPreviewCallback()
	{
		camera.setPreviewCallback(previewCallback);
		camera.autoFocus(null);
	}

	public void EndAutoFocusAndPreviewCallback()
	{
		camera.setPreviewCallback(null);
		camera.cancelAutoFocus();
	}
}
