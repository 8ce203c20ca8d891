/*
 * Image helpers for ImageViews and image files: binding local or remote paths through the xUtils
 * image loader, with DefaultImageCallback applying a fallback resource and forwarding results to a
 * Callback. Other methods size a decoded file to a view's width, mask bitmaps with rounded corners
 * or a nine-patch shape, and rewrite files in place for quality, EXIF rotation or JPEG conversion.
 * Several methods recycle the bitmaps they are given, so callers must not reuse those inputs
 * afterwards.
 */
package com.zenmebex.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xutils.common.Callback.CommonCallback;
import org.xutils.image.ImageOptions;
import org.xutils.x;

@SuppressLint("NewApi")
public class BitmapHelper {

	public static void setLocalBitmap(ImageView imgview, String filepath) {
		x.image().bind(imgview, filepath);
	}

	public static void createScaleImage(Context context, ImageView imgview,
			String filepath) {

		// The view must already be measured; a width of 0 makes the target height 0, and the
		// method then returns without setting an image.
		float imgwidth = imgview.getWidth();

		// 计算按比例新图片的高度
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;// 宽和高提前知道

		options.inJustDecodeBounds = true;// 这个很重要，使我们在不放到内存中解析图片，马上返回
		BitmapFactory.decodeFile(filepath, options);

		// Target height keeps the file's aspect ratio at the view width, e.g. a 2000x3000 file in
		// a 400-pixel-wide view gives 600.
		float imgheight = ((float) options.outHeight * imgwidth) /
				(float) options.outWidth;

		// For that example the sample size becomes 4, so the file decodes at 500x750 before the
		// exact scale to 400x600 below.
		options.inSampleSize = calculateInSampleSize(options, imgwidth,
				imgheight);
		options.inJustDecodeBounds = false;

		Bitmap pre_bitmap = BitmapFactory.decodeFile(filepath, options);
		if (pre_bitmap == null || (int) imgwidth <= 0 || (int) imgheight <= 0)
			return;

		Bitmap bitmap = null;
		bitmap = Bitmap.createScaledBitmap(pre_bitmap, (int) imgwidth,
				(int) imgheight, false);
		pre_bitmap.recycle();
		pre_bitmap = null;
		imgview.setImageBitmap(bitmap);
	}

	private static final int DEFAULT_RADIUS = 14;

	public static void setAsyncBitmap(ImageView imgview, String filepath,
			final int res) {

		if (imgview.getTag() != null) {

			ImageOptions imageOptions = new ImageOptions.Builder()
					.setRadius(DEFAULT_RADIUS).build();
			CommonCallback<Drawable> drawcallback = new DefaultImageCallback(
					res, imgview);
			x.image().bind(imgview, filepath, imageOptions, drawcallback);

		} else {
			// 本地路径需要加上 file:// 前缀
			if (!TextUtils.isEmpty(filepath)
					&& (!filepath.startsWith("http://")
							&& !filepath.startsWith("https://") && !filepath
								.startsWith("file:/")))
				filepath = "file://" + filepath;
			CommonCallback<Drawable> drawcallback = new DefaultImageCallback(
					res, imgview);
			x.image().bind(imgview, filepath, drawcallback);
		}

	}

	/**
	 * Only the untagged branch hands the caller's callback to DefaultImageCallback, so results
	 * reach it only in that branch.
	 */
	public static void setAsyncBitmap(ImageView imgview, final String filepath,
			final int res, final Callback<Drawable> callback) {
		if (imgview.getTag() != null) {
			ImageOptions imageOptions = new ImageOptions.Builder()
					.setRadius(DEFAULT_RADIUS).build();
			CommonCallback<Drawable> drawcallback = new DefaultImageCallback(
					res, imgview);
			x.image().bind(imgview, filepath, imageOptions, drawcallback);
		} else {
			String url = filepath;
			if (!TextUtils.isEmpty(filepath)
					&& !filepath.startsWith("http://")
					&& !filepath.startsWith("https://")
					&& !filepath.startsWith("file:/"))
				url = "file://" + filepath;
			CommonCallback<Drawable> drawcallback = new DefaultImageCallback(
					res, imgview, callback);
			x.image().bind(imgview, url, drawcallback);
		}
	}

	/**
	 * Rounds the corners by first painting an opaque rounded rectangle, then drawing the source
	 * with SRC_IN, which keeps source pixels only where that shape is opaque. On any exception the
	 * input bitmap is returned unchanged.
	 */
	public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
		try {
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff000000;
			final Paint paint = new Paint();
			// 원본을 가져옴
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			// 변경할 것을 가져옴
			final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight()));
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, DEFAULT_RADIUS, DEFAULT_RADIUS, paint);

			paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
			final Rect src = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			canvas.drawBitmap(bitmap, src, rect, paint);
			return output;
		} catch (Exception e) {
			// 失败时返回原图
		}
		return bitmap;
	}

	/**
	 * Stretches the nine-patch resource over the bitmap's full size to build a same-sized mask,
	 * then cuts the bitmap to it; the decoded resource and the given bitmap both end up recycled.
	 */
	public static Bitmap getMaskBitmap(Resources resources, Bitmap bitmap,
			int resMask) {

		Bitmap sourbitmap = BitmapFactory.decodeResource(resources, resMask);

		byte[] ninpatch = sourbitmap.getNinePatchChunk();
		NinePatchDrawable chatbubble = new NinePatchDrawable(sourbitmap,
				ninpatch, new Rect(), null);
		chatbubble.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Bitmap dstbmp = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Config.ARGB_8888);
		Canvas dstcanvas = new Canvas(dstbmp);

		chatbubble.draw(dstcanvas);
		sourbitmap.recycle();
		return getMaskBitmap(bitmap, dstbmp);
	}

	public static Bitmap getMaskBitmap(Bitmap bitmap, Bitmap mask) {

		Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Config.ARGB_8888);
		Canvas mCanvas = new Canvas(newBitmap);

		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the already drawn bitmap only where the mask has alpha, so transparent mask
		// areas become transparent in the result.
		mPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));

		mCanvas.drawBitmap(bitmap, 0, 0, null);
		mCanvas.drawBitmap(mask, 0, 0, mPaint);

		mPaint.setXfermode(null);

		// Both inputs are recycled here, so afterwards the caller owns only the returned bitmap.
		bitmap.recycle();
		mask.recycle();

		bitmap = null;
		mask = null;

		return newBitmap;

	}

	/**
	 * Doubles the sample size while both halved dimensions divided by it stay above the request.
	 * For 2000x3000 against 400x600, the halves 1000 and 1500 allow 2 and then 4, and the loop
	 * stops at 4 because 375 is not above 600. Images no larger than the request keep 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			float reqWidth, float reqHeight) {

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2
			// and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;

			}

		}
		return inSampleSize;
	}

	/**
	 * Reads the whole file into memory and decodes it with BitmapUtil.Bytes2Bitmap; a missing file
	 * or any exception while reading yields null.
	 */
	public static Bitmap getBitmapFromSdCard(String sd) {
		File file = new File(sd);
		Bitmap bitmap = null;
		if (file != null && file.exists()) {

			InputStream in = null;

			try {
				in = new FileInputStream(file);
				int len = in.available();
				byte[] b = new byte[len];
				in.read(b);
				bitmap = BitmapUtil.Bytes2Bitmap(b);
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}
		return null;
	}

	public static class DefaultImageCallback implements
			org.xutils.common.Callback.CommonCallback<Drawable> {

		/**
		 * -1 means no fallback; on error only positive resource ids are applied.
		 */
		private int res = -1;

		private ImageView image;

		private Callback<Drawable> callback = null;

		public DefaultImageCallback(int res, ImageView image) {
			this.res = res;
			this.image = image;
		}

		public DefaultImageCallback(int res, ImageView image,
				Callback<Drawable> callback) {
			this(res, image);
			this.callback = callback;
		}

		@Override
		public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
		}

		/**
		 * On a load failure, shows the fallback resource if there is one, then reports Fail with
		 * no result or message to the optional callback, which posts it through its handler.
		 */
		@Override
		public void onError(Throwable ex, boolean isOnCallback) {
			if (res > 0) {
				image.setImageResource(res);
			}
			if (callback != null)
				callback.Fail(null, ex, null);
		}

		@Override
		public void onFinished() {

		}

		@Override
		public void onSuccess(Drawable result) {
			image.setImageDrawable(result);
			if (callback != null)
				callback.Success(result);

		}
	}

	/**
	 * Returns the path of a JPEG version of the image. An empty or missing path or an undecodable
	 * file gives null, and a .jpg path in any letter case is returned as is. A .jpeg path goes
	 * through FileUtils. Any other image is written at quality 100 next to the original, which is
	 * left in place.
	 */
	public static String toJpg(Context context, String imagepath)
			throws IOException {
		if (imagepath == null || "".equals(imagepath))
			return null;

		File file = new File(imagepath);

		if (!file.exists())
			return null;

		String lowerPath = imagepath.toLowerCase();
		if (lowerPath.endsWith(".jpg")) {
			return imagepath;
		}

		if (lowerPath.endsWith(".jpeg")) {
			return FileUtils.renameJpegToJpg(context, imagepath);
		}

		Bitmap image = BitmapFactory.decodeFile(imagepath);
		if (image == null)
			return null;

		// Only the final extension is replaced, and only when no slash follows the dot:
		// /a.b/pic.png becomes /a.b/pic.jpg and /dir.x/pic becomes /dir.x/pic.jpg.
		String dest = imagepath.replaceFirst("\\.[^./]*$", "") + ".jpg";
		FileOutputStream fOut = new FileOutputStream(dest);

		image.compress(CompressFormat.JPEG, 100, fOut);
		fOut.flush();
		fOut.close();
		image.recycle();

		return dest;
	}

	/**
	 * Re-encodes the file in place at the given quality: PNG only for a lowercase .png suffix,
	 * JPEG otherwise.
	 */
	public static void compressBitmap(String path, final int quality) {
		File file = new File(path);
		if (!file.exists())
			return;

		Bitmap image = BitmapFactory.decodeFile(path);
		if (image == null)
			return;

		try {
			// The orientation tag is read before overwriting because the re-encoded file carries
			// no EXIF data; it is copied back afterwards so viewers still rotate the image.
			ExifInterface exifInterface = new ExifInterface(path);
			FileOutputStream fOut = new FileOutputStream(file);
			CompressFormat mformat = CompressFormat.JPEG;
			if (path.endsWith(".png")) {
				mformat = CompressFormat.PNG;
			}
			image.compress(mformat, quality, fOut);
			fOut.flush();
			fOut.close();
			image.recycle();

			ExifInterface newexif = new ExifInterface(path);
			newexif.setAttribute(ExifInterface.TAG_ORIENTATION,
					exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
			newexif.saveAttributes();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bakes the EXIF rotation into the pixels. Orientations of 90, 180 or 270 degrees rotate the
	 * image and overwrite the file; normal, missing or flipped orientations leave the file
	 * untouched. The rewritten file has no orientation tag, so the image shows upright without
	 * one.
	 */
	public static void horizontalBitmap(String path, final int quality)
			throws IOException {
		File file = new File(path);
		if (!file.exists())
			return;

		Bitmap image = BitmapFactory.decodeFile(path);
		if (image == null)
			return;

		ExifInterface exifInterface = new ExifInterface(path);
		// 按 EXIF 方向旋转，无需旋转时不重写文件
		int mOrientation = exifInterface.getAttributeInt(
				ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch (mOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			image = rotateImage(image, 90);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			image = rotateImage(image, 180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			image = rotateImage(image, 270);
			break;
		default:
			image.recycle();
			return;
		}

		FileOutputStream fOut = new FileOutputStream(file);
		CompressFormat mformat = CompressFormat.JPEG;
		if (path.endsWith(".png")) {
			mformat = CompressFormat.PNG;
		}

		image.compress(mformat, quality, fOut);
		fOut.flush();
		fOut.close();
		image.recycle();
	}

	/**
	 * Returns a new, filtered, rotated bitmap and recycles the input, so only the result stays
	 * usable.
	 */
	private static Bitmap rotateImage(Bitmap bitmap, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap image = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		bitmap.recycle();
		return image;
	}

	/**
	 * Case-insensitive check of the extension only; the path must not be null.
	 */
	public static boolean isImagePath(String path) {
		path = path.toLowerCase();
		return path.endsWith(".png") || path.endsWith(".jpg")
				|| path.endsWith(".jpeg") || path.endsWith(".gif");
	}
}
