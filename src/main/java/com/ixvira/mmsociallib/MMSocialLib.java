package com.ixvira.mmsociallib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Share Android Bitmap image to Social applications (such as Twitter, Facebook,
 * LINE, and more) with attached text.
 */
public class MMSocialLib
{
	/**
	 * Tag for debug.
	 */
	private static final String TAG = "MMSocialLib";

	/**
	 * MIME type for all images. Share to Android Social apps.
	 */
	private static final String ALL_IMAGE_TYPE = "image/*";

	/**
	 * Share image with a text.
	 * The image is shared by a temporary file.
	 *
	 * @param imageData
	 *            The image data. The image is saved temporary and uploaded to
	 *            social network (such as Twitter).
	 * @param text
	 *            Text to be uploaded to social network. If the social network
	 *            does not support texts, this can be null.
	 */
	public static void share(String imageData, String text)
	{
		// App is Unity app. Get the current Activity from Unity library.
		Activity currentActivity = UnityPlayer.currentActivity;
		share(imageData, text, currentActivity);
	}

	/**
	 * Convert Base64 image data to Android Bitmap, save the Bitmap to a
	 * temporary file, and share the file to Social network with a text.
	 *
	 * @param imageData
	 *            The image data in Base64. The image is saved temporary and
	 *            uploaded to social network (such as Twitter).
	 * @param text
	 *            Text to be uploaded to social network. If the social network
	 *            does not support texts, this can be null.
	 * @param currentActivity
	 *            The Android Activity. If the application is not Unity app,
	 *            this parameter can be used to pass an Android Activity to
	 *            MMSocialLib.
	 */
	public static void share(String imageData, String text, Activity currentActivity)
	{
		Bitmap bitmap = convertBitmap(imageData);

		String imageType = "png";
		File imageFile = getTempFile(currentActivity, imageType);
		CompressFormat imageFormat = CompressFormat.PNG;

		if (!saveImage(imageFile, bitmap, imageFormat))
		{
			// Nothing is shared when the image could not be written.
			return;
		}

		// Setup an Intent to share with different Social apps.
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		// Wildcard type so any app accepting images appears in the chooser.
		shareIntent.setType(ALL_IMAGE_TYPE);

		// Same arguments as the file just written, so this resolves to that path while the storage
		// state is unchanged. The app's FileProvider serves it, and the app that is chosen is
		// granted reading it.
		Uri uri = FileProvider.getUriForFile(currentActivity, currentActivity.getPackageName() + ".fileprovider", getTempFile(currentActivity, imageType));
		Log.d(TAG, "Share: uri=" + uri);
		shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

		currentActivity.startActivity(Intent.createChooser(shareIntent, "Share to"));
	}

	/**
	 * Temporary file to save the Bitmap to, which is uploaded to Social network
	 * apps.
	 *
	 * @param currentActivity
	 *            From currentActivity, get the path of the temporary file.
	 * @param type
	 *            Type of the temporary file (such as "png").
	 * @return A file.
	 */
	private static File getTempFile(Activity currentActivity, String type)
	{
		File file;
		if (isExternalReady())
		{
			// Use the external cache directory for the file to share.
			file = new File(currentActivity.getExternalCacheDir(), "ss." + type);
		}
		else
		{
			Log.e(TAG, "External storage not ready");
			// Fallback to a temporary file.
			file = new File(getFilePath(currentActivity.getFilesDir(), type));
		}

		return file;
	}

	private static boolean isExternalReady()
	{
		// Get the value of external storage.
		String state = Environment.getExternalStorageState();
		boolean isReady = state.equals(Environment.MEDIA_MOUNTED);
		return isReady;
	}

	private static String getFilePath(File currentActivityDir, String fileType)
	{
		String path = currentActivityDir.getAbsolutePath() + "/";
		String file = "tmp." + fileType;
		return path + file;
	}

	private static Bitmap convertBitmap(String base64EncodeStr)
	{
		// Read image from Base64 string and convert to Android Bitmap.
		byte[] b = Base64.decode(base64EncodeStr, Base64.DEFAULT);
		// decodeByteArray returns null for bytes that are not a decodable image, and the size
		// reads below then throw.
		Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);

		int limitSize = 300;	//縮小するときの基準となる pixel 数

		BitmapFactory.Options option = new BitmapFactory.Options();

		float scaleW = (float) bitmap.getWidth() / limitSize;
		float scaleH = (float) bitmap.getHeight() / limitSize;
		// Downsamples only when both sides exceed limitSize; otherwise the first full-size decode
		// is kept.
		if (scaleW > 1 && scaleH > 1) //縮小 (2 の累乗で間引く)
		{
			// Use the smaller of the two scales.
			float mx = scaleW;
			mx = (mx > scaleH)?scaleH:mx;
			int sizeScale = (int) Math.floor(mx);

			// Leaves inSampleSize at the largest power of two not above sizeScale. For 2000x1400,
			// the smaller scale 4.67 floors to 4, giving 500x350.
			for (int i = 2; i <= sizeScale; i *= 2)
			{
				option.inSampleSize = i;
			}

			bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, option);
		}

		Log.v("BITMAPSIZE", bitmap.getWidth() + ":" + bitmap.getHeight());
		return bitmap;
	}

	private static boolean saveImage(File path, Bitmap bmp, CompressFormat imagetype)
	{
		Log.d(TAG, "saveImage: path=" + path);

		if (path.exists())
		{
			// ファイルがすでに存在する場合、削除する。
			Log.d(TAG, "  already exists, delete");
			// A failed delete is only logged; opening the stream below truncates the old file
			// anyway.
			if (!path.delete())
			{
				Log.e(TAG, "Cannot delete file: " + path);
			}
		}

		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(path);
			// PNG is lossless, so the quality value 100 has no effect here.
			boolean saved = bmp.compress(imagetype, 100, out);
			out.flush();
			return saved;
		}
		catch (Exception e)
		{
			// Failures are logged and returned, so share stops instead of sending whatever the
			// file holds.
			Log.e(TAG, "saveImage [" + path + "] failed: " + e);
			return false;
		}
		finally
		{
			try
			{
				if (out != null)
				{
					out.close();
				}
			}
			catch (IOException e0)
			{
				// Ignore exception.
			}
		}
	}
}
