/*
 * Sizes an activity's window as a dialog from the current screen metrics, and adds orientation and
 * screen-size checks plus two validation patterns. Both sizing methods use one branch rule: a
 * large-or-bigger screen or a landscape configuration gets a width fraction with height wrapping
 * content; otherwise the phone-portrait sizes apply.
 */
package com.draviza.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;

public class DialogLayoutUtils {
	
	/**
	 * Needs the activity's window to exist. Example on a 1080x1920 portrait phone: width
	 * 1080*0.85=918 and height 1920*0.4=768 pixels.
	 */
	public static void setDialogBounds(Activity a) {
		int currentOrientation = a.getResources().getConfiguration().orientation;
		if(isTablet(a) || currentOrientation ==  Configuration.ORIENTATION_LANDSCAPE){//平板，横屏
			DisplayMetrics dm = a.getResources().getDisplayMetrics();
			int width = (int) (dm.widthPixels * 0.5);
			int height =(int) (dm.heightPixels * 0.7);
			a.getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
		}else{
			DisplayMetrics dm = a.getResources().getDisplayMetrics();
			int width = (int) (dm.widthPixels * 0.85);
			int height = (int) (dm.heightPixels * 0.4);
			a.getWindow().setLayout(width, height);
		}
	}

	/**
	 * On a portrait phone the window fills the screen; otherwise it takes 60% of the width, e.g.
	 * 1200 pixels on a 2000-pixel-wide tablet.
	 */
	public static void setFullscreenDialog(Activity a) {
		int currentOrientation = a.getResources().getConfiguration().orientation;
		if(isTablet(a) || currentOrientation ==  Configuration.ORIENTATION_LANDSCAPE){//平板，横屏
			DisplayMetrics dm = a.getResources().getDisplayMetrics();
			int width = (int) (dm.widthPixels * 0.6);
			int height =(int) (dm.heightPixels * 0.8);
			a.getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
		}else{
			DisplayMetrics dm = a.getResources().getDisplayMetrics();
			int width = (int) (dm.widthPixels * 0.8);
			int height = (int) (dm.heightPixels * 0.4);
			a.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		
	}

	/**
	 * Reads the requested orientation, not the current configuration, so sensor or reverse
	 * landscape values return false.
	 */
	public static boolean isLandscape(Activity ctx) {
		return ctx.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}
	
	public static boolean isPortrait(Activity ctx) {
		return ctx.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/**
	 * True for the large and xlarge size buckets.
	 */
	public static boolean isTablet(Context ctx) {
		return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	
	/**
	 * A letter followed by 5 to 17 word characters, so 6 to 18 characters in all.
	 */
	public static final String USERNAME_PATTERN = "^[a-zA-Z]\\w{5,17}$";
    /**
     * Leading and trailing whitespace is accepted around the address.
     */
    public static final String EMAIL_PATTERN = "^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";

}
