/*
 * Scans a code with the camera and returns its text to the calling activity. The camera is opened
 * in onResume and released in onPause. The preview starts on whichever comes second: the camera
 * opening or the surface being created, which hasSurface and the null check on camera decide
 * between. Each preview frame goes through onPreviewFrame. A failed decode waits for the next
 * frame, and the first success closes the camera, sets RESULT_OK and finishes.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.calbetor.client.phone.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zenmebex.common.activity.BaseActivity;

import java.io.IOException;

import org.xutils.view.annotation.ViewInject;

/**
 * 扫描二维码. Each preview frame the camera hands over is decoded; the first code found is returned
 * to the caller as the extra "result" with RESULT_OK.
 */
public class MipcaCaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    @ViewInject(R.id.preview_view)
    private SurfaceView previewView;

    private Camera camera;
    /**
     * Read when the camera opens; onPreviewFrame needs it for the frame's width and height, and
     * skips frames while it is null.
     */
    private Camera.Size previewSize;
    /**
     * True between surfaceCreated and surfaceDestroyed, so openCamera can start the preview when
     * the surface already exists.
     */
    private boolean hasSurface = false;
    /**
     * One reader reused for every frame and reset after each decode attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    public int getLayoutId() {
        return R.layout.activity_mipca_capture;
    }

    @Override
    public void initControl() {
        setTitle("扫一扫");
        previewView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        // A camera already open is kept as it is, since a second open would fail while this one
        // holds the camera.
        if (camera != null) {
            return;
        }
        // Camera.open throws when the camera is in use or unavailable, and returns null when the
        // device has no back-facing camera; both cases end in the toast below.
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        // Rotates only what is shown on the surface; the frames handed to onPreviewFrame keep the
        // sensor's orientation.
        camera.setDisplayOrientation(90);
        // Frames are delivered through the looper of the thread that opened the camera, here the
        // main thread.
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview(previewView.getHolder());
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is removed before stopping so no frame reaches onPreviewFrame for a
            // released camera, and camera is nulled so the next openCamera opens it again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * The frame is NV21, whose first width x height bytes are the luminance the reader needs.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // Example: a 640 x 480 preview needs at least 307200 bytes of luminance; a shorter buffer
        // is skipped.
        if (data == null || previewSize == null || data.length < previewSize.width * previewSize.height) {
            return;
        }
        // The crop covers the whole frame, and the final false means the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            // no code in this frame: wait for the next one
            return;
        } finally {
            // Runs on both the found and the not-found path, clearing the reader's state before
            // the next frame.
            reader.reset();
        }
        // Closing first stops further frames from decoding again and finishing a second time.
        closeCamera();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result", result.getText());
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
