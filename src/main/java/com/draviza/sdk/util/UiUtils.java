/*
 * Shows toasts on the UI thread, rate-limits calls through one timestamp shared by all callers,
 * and saves a PNG screenshot of an activity's root view to app-private storage.
 */
package com.draviza.sdk.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UiUtils {

	/**
	 * 普通短时Toast
	 * @param toastStr
	 */
	public static void showToast(final Activity ctx, final String toastStr) {
		// Posting through runOnUiThread lets callers use this from any thread.
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, toastStr, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 普通短时Toast，居中显示
	 * @param toastStr
	 */
	public static void showToastCentered(final Activity ctx, final String toastStr) {
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(ctx, toastStr, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	private static long lastCallTime = 0;

	/**
	 * 默认时间: 1000ms
	 */
	private static final int THROTTLE_INTERVAL_MS = 1000;

	/**
	 * The timestamp is updated even on a rejected call, so steady calls keep failing. Example:
	 * calls at 0, 500 and 1200 ms pass, fail and fail, since 1200-500=700 is under 1000.
	 */
	public static synchronized boolean passesThrottle() {
		long currentTime = System.currentTimeMillis();
		boolean passes = currentTime - lastCallTime >= THROTTLE_INTERVAL_MS;

		lastCallTime = currentTime;
		return passes;
	}

	/**
	 * <p>
	 *  将当前页面的截屏图片保存至internalStorage.
	 * 默认文件名为: screenshot + timeInMillis + .png
	 * @return 文件保存的URI, 如为null表示截图失败;
	 */
	public static String takeScreenshot(Activity ac) {
		// Returns a file: URI string, or null on an IOException; PNG ignores the quality of 100.
		Window window = ac.getWindow();
		View dv = window.getDecorView();
		View v = dv.findViewById(android.R.id.content).getRootView();
		
		v.setDrawingCacheEnabled(true); //enable an drawing-cache to take screenshot.
		v.buildDrawingCache(true);
		
		Bitmap bmp = v.getDrawingCache(true);
		String picFileName = "screenshot" + System.currentTimeMillis() + ".png"; 
		String resultUri = null;
		try {
			File picFile = new File(ac.getFilesDir(), picFileName);
			picFile.createNewFile();
			
			resultUri = picFile.toURI().toString();
			OutputStream out = new FileOutputStream(picFile);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			
			out.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			resultUri = null;
		}
		
		// Disables the cache afterward so the view does not keep the drawing cache.
		v.setDrawingCacheEnabled(false);
		return resultUri;
	}

}
