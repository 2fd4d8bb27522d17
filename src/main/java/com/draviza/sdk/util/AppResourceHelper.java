/*
 * Resolves the calling app's own resource ids by name at run time and reads entries from its
 * manifest meta-data. Each id lookup passes a fixed resource type and the context's package name
 * to Resources.getIdentifier. getStyleableIntArray instead reads a static field of the package's
 * generated R$styleable class. The two meta-data readers ask PackageManager for the application
 * info with GET_META_DATA and read one key from its Bundle.
 */
package com.draviza.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class AppResourceHelper {

    /** 获取layout中的资源id */
    public static int getLayoutId(Context context, String layoutName) {
        // getIdentifier returns 0 when no resource of this name and type exists in the package, so
        // callers must check for 0 before passing the id on; the other id getters below behave the
        // same way.
        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    /** 获取string中的资源id */
    public static int getStringId(Context context, String stringName) {
        return context.getResources().getIdentifier(stringName, "string", context.getPackageName());
    }

    /** 获取drawable中的资源id */
    public static int getDrawableId(Context context, String drawableName) {
        return context.getResources().getIdentifier(drawableName, "drawable",
                context.getPackageName());
    }

    /** 获取style中的资源id */
    public static int getStyleId(Context context, String styleName) {
        return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
    }

    /** 获取id中的资源id */
    public static int getIdId(Context context, String idName) {
        return context.getResources().getIdentifier(idName, "id", context.getPackageName());
    }

    /** 获取color中的资源id */
    public static int getColorId(Context context, String colorName) {
        return context.getResources().getIdentifier(colorName, "color", context.getPackageName());
    }

    /** 获取dimen中的资源id */
    public static int getDimenId(Context context, String dimenName) {
        return context.getResources().getIdentifier(dimenName, "dimen", context.getPackageName());
    }

    /** 获取anim中的资源id */
    public static int getAnimId(Context context, String animName) {
        return context.getResources().getIdentifier(animName, "anim", context.getPackageName());
    }

    /** 获取array[xml形式数组]中的资源id */
    public static int getArrayId(Context context, String arrayName) {
        return context.getResources().getIdentifier(arrayName, "array", context.getPackageName());
    }

    /** 获取styleable中的资源id */
    public static int getStyleableId(Context context, String arrayName) {
        return context.getResources().getIdentifier(arrayName, "styleable", context.getPackageName());
    }

    /** 获取styleable资源对应的Int数组 */
    public static int[] getStyleableIntArray(Context context, String arrayName) {
        // Styleables are not resources at run time: each array is a field of the package's
        // R.styleable, and a name that has none throws Resources.NotFoundException.
        try {
            return (int[]) Class.forName(context.getPackageName() + ".R$styleable").getField(arrayName).get(null);
        } catch (Exception e) {
            // The catch takes any reflective failure, including a missing class, a missing field
            // or a field that is not an int[], and rethrows it as one NotFoundException that
            // carries only the name.
            throw new Resources.NotFoundException(arrayName);
        }
    }

    /** 获取Application中的子节点meta-data */
    public static String getMetaDataString(Context context, String key) {
        try {
            // Bundle.getString returns null for a key the manifest does not declare, so a missing
            // entry comes back as null; the empty string is returned only when the package lookup
            // itself fails.
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean getMetaDataBoolean(Context context, String key) {
        try {
            // getBoolean yields false for an absent key, so false here can mean the entry is set
            // to false, is missing, or the package lookup failed.
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getBoolean(key);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
