/*
 * Bitmap helpers for photos: rotating images that are at least as wide as tall by the EXIF
 * orientation of their source file, scaling to a target width or height, decoding with a sample
 * size, and measuring an activity's visible window area. rotateAndResizeBitmap rotates first and
 * then calls resizeBitmap, which recycles its input whenever it returns a different bitmap.
 */
package kr.galsavo.m_teresa.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.view.Window;

import java.io.IOException;

/**
 * 이미지 관리 클래스
 */
public class ImageUtil {

	/**
	 * 이미지 회전 처리
	 * @param path
	 * @param origin
	 * @return
	 */
	public static Bitmap rotateBitmap(String path, Bitmap origin) {
		Bitmap targetBitmap = null;
		if (origin == null) {
			return null;
		}
		// Bitmaps taller than wide are returned unchanged, and EXIF is never read for them.
		if (origin.getWidth() >= origin.getHeight()) {
			int angle = 0;

			try {
				// If reading EXIF throws, the angle stays 0 and the bitmap is still copied through
				// createBitmap.
				ExifInterface exif = new ExifInterface(path);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						angle = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						angle = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						angle = 270;
						break;
					default:
						angle = 0;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			Matrix matrix = new Matrix();
			if (angle == 0 && origin.getHeight() > origin.getWidth()) {
				matrix.postRotate(90);
			} else {
				matrix.postRotate(angle);
			}

			// A 90 or 270 degree turn swaps the sides, so 4000x3000 becomes 3000x4000.
			targetBitmap = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
		} else {
			targetBitmap = origin;
		}
		return targetBitmap;
	}

	/**
	 * 세로 방향 크기 계산법에 의해 비트맵 크기 변경
	 * 가로가 더 큰 사진은 가로처리
	 * @param origin
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	public static Bitmap resizeBitmap(Bitmap origin, int maxWidth, int maxHeight) {
		
		Bitmap resizedBitmap = null;
		
		if (origin == null) {
			return null;
		}

		int width = origin.getWidth();
		int height = origin.getHeight();
		
		// Wide or square images scale to maxWidth and tall ones to maxHeight, keeping the aspect
		// ratio; 4000x3000 with maxWidth 1000 uses factor 0.25 and gives 1000x750. A factor above
		// 1 enlarges.
		if (width >= height) {
			float resizedWidth = (float)maxWidth / width;
			Matrix mt = new Matrix();
			mt.postScale(resizedWidth, resizedWidth);
			resizedBitmap = Bitmap.createBitmap(origin, 0, 0, width, height, mt, true);
			// The input is recycled unless it is returned itself, so callers must use only the returned bitmap.
			if (resizedBitmap != origin) {
				origin.recycle();
			}
		} else {
			float resizedHeight = (float)maxHeight / height;

			Matrix mt = new Matrix();
			mt.postScale(resizedHeight, resizedHeight);

			resizedBitmap = Bitmap.createBitmap(origin, 0, 0, width, height, mt, true);
			if (resizedBitmap != origin) {
				origin.recycle();
			}
		}
		
		return resizedBitmap;
	}
	
	public static Bitmap createBitmap(String path, int inSampleSize)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// An inSampleSize of 4 decodes at a quarter of each side; decodeFile returns null when the
		// file cannot be decoded.
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap resizeBitmapFixedHeight(Bitmap origin, int newHeight)
	{
		if (origin == null) {
			return null;
		}
		
		if(newHeight > 0)
		{
			// Integer arithmetic: 4000x3000 scaled to height 600 gives 4000*600/3000 = 800 wide. A
			// height of zero or less returns the input unchanged.
			int newWidth = origin.getWidth() * newHeight / origin.getHeight();
			origin = Bitmap.createScaledBitmap(origin, newWidth, newHeight, true);
		}
		return origin;
	}

	public static Bitmap resizeBitmapFixedWidth(Bitmap origin, int newWidth)
	{
		if (origin == null) {
			return null;
		}

		if(newWidth > 0)
		{
			// Same rule for a fixed width: 4000x3000 at width 1000 gives 3000*1000/4000 = 750
			// high.
			int newHeight = origin.getHeight() * newWidth / origin.getWidth();
			origin = Bitmap.createScaledBitmap(origin, newWidth, newHeight, true);
		}
		return origin;
	}

	public static Bitmap rotateAndResizeBitmap (String path, Bitmap bitmap, int maxWidth, int maxHeight)
	{
		if ( bitmap == null)
		{
			return null;
		}

		bitmap = ImageUtil.rotateBitmap(path, bitmap);
		bitmap = ImageUtil.resizeBitmap(bitmap, maxWidth, maxHeight);
		
		return bitmap;
	}	
	
	public static int getScreenWidth(Activity activity)
	{
		Rect displayRectangle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // The visible display frame leaves out areas covered by system bars, so the value can be
        // smaller than the physical screen.
        return displayRectangle.width();
	}
	
	public static int getScreenHeight(Activity activity)
	{
		Rect displayRectangle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        return displayRectangle.height();
	}
	
	
}
