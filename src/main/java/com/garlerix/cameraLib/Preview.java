package com.garlerix.cameraLib;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The live camera preview. It opens the camera once its surface exists and tells the listener
 * when the preview runs (event 0) or when the camera can't be opened (event 1, with the message).
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	public interface ICamPreviewListener {
		void handleEvent(int eId, String msg);
	}

	private static final int EVENT_PREVIEW_STARTED = 0;
	private static final int EVENT_ERROR = 1;

	public Camera camera;
	private final ICamPreviewListener _listener;

	public Preview(Context context, ICamPreviewListener listener) {
		super(context);
		_listener = listener;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			onDestroy();
			_listener.handleEvent(EVENT_ERROR, "Can't open the camera: " + e.getMessage());
			return;
		}
		_listener.handleEvent(EVENT_PREVIEW_STARTED, null);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		onDestroy();
	}

	public void onDestroy() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
