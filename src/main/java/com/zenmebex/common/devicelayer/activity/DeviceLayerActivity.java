/*
 * Runs a camera or gallery pick chosen by the intent action ("camera" or "picture", any case) and
 * hands the outcome to the DeviceLayer singleton. For the camera it creates a random .jpg path in
 * a project folder on external storage, remembers that path, and asks a capture app to write
 * there. For pictures it opens the album list with the "image_num" limit. When the child returns,
 * this activity finishes itself. It then post-processes the file paths under
 * "device_layout_result" and forwards the request code, result code and intent to DeviceLayer.
 */
package com.zenmebex.common.devicelayer.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.application.BaseApplication;
import com.zenmebex.common.devicelayer.DeviceLayer;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.SysUtils;

import java.io.File;
import java.io.IOException;

public class DeviceLayerActivity extends BaseActivity {
	
	private String action;
	/**
	 * Absolute path of the capture target; startCamera sets it and processCameraResult reads it
	 * back.
	 */
	private String cameraFile;
	private String cameraFileName;
	
	@Override
	public int getLayoutId() {
		return 0;
	}

	@Override
	public void initControl() {
		
		action = getIntent().getAction();
		
		// Any action other than these two starts no child activity.
		if (action.equalsIgnoreCase("camera")) {
			startCamera();
		} else if (action.equalsIgnoreCase("picture")) {
			startPicture();
		}
	}
	
	private void startPicture() {
		// Defaults to 1 when the caller gave no limit, and is passed on unchanged.
		int picNum = getIntent().getIntExtra("image_num", 1);
		Intent intent = new Intent(this, DeviceLayerGalleryListActivity.class);
		intent.putExtra("image_num", picNum);
		startActivityForResult(intent, DeviceLayer.PICTURE_REQUEST_CODE);
	}
	
	private void startCamera() {
		File file = new File(Environment.getExternalStorageDirectory(), SysUtils.getProjectDirectory(BaseApplication
				.getInstance()));

		// mkdir creates only the final folder, so its parent, the external storage root, must
		// already exist.
		if (!file.exists()) {
			file.mkdir();
		}

		cameraFileName = SysUtils.getRandomString() + ".jpg";
		File out = new File(file, cameraFileName);
		Uri uri = Uri.fromFile(out);
		// The path is kept because the capture app writes to the URI and may return a null intent,
		// so this field is the only way to find the photo later.
		cameraFile = out.getAbsolutePath();

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, DeviceLayer.CAMERA_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// finish only schedules closing, so the rest of this method still runs and the result is
		// forwarded in every branch.
		finish();
		// A cancel from either flow reports null data; request codes other than the two known ones
		// are not forwarded at all.
		if (resultCode == RESULT_CANCELED) {
			DeviceLayer.getInstance().onActivityResult(requestCode, resultCode, null);
		} else if (requestCode == DeviceLayer.CAMERA_REQUEST_CODE) {
			DeviceLayer.getInstance().onActivityResult(requestCode, resultCode, processCameraResult(data));
		} else if (requestCode == DeviceLayer.PICTURE_REQUEST_CODE) {
			DeviceLayer.getInstance().onActivityResult(requestCode, resultCode, processPictureResult(data));
		}
	}

	private Intent processPictureResult(Intent data) {
		String[] files = data.getStringArrayExtra("device_layout_result");
		for (int i = 0; i < files.length; i++) {
			try {
				// Each path is replaced by toJpg's result; on IOException the original path stays
				// in the array.
				files[i] = BitmapHelper.toJpg(this, files[i]);
			} catch (IOException e) {
			}
		}
		
		data.putExtra("device_layout_result", files);
		
		return data;
	}
	
	private Intent processCameraResult(Intent data) {
		
		if (data == null) {
			data = new Intent();
		}
		
		try {
			
			// The steps run in this order: adjust the bitmap, broadcast a media scan, then
			// convert. If any step throws, the raw camera path is returned instead.
			BitmapHelper.horizontalBitmap(cameraFile, 50);
			
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
					.parse("file://" + cameraFile)));
			String result = BitmapHelper.toJpg(this, cameraFile);
			data.putExtra("device_layout_result", result);
			
		} catch (IOException e) {
			e.printStackTrace();
			data.putExtra("device_layout_result", cameraFile);
		}
		
		return data;
	}

}
