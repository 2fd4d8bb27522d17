/*
 * Keeps SDK state across launches: a per-install account id, user toggles, remembered accounts,
 * pending payment results, role info and cached config objects. Most simple values sit in their
 * own SharedPreferences file whose name is the same string as the entry key. Objects stored
 * through saveObject are Java-serialized, encoded with ByteCodec and put in the default shared
 * preferences, and the saved version code goes there too. Lists and role info are stored as Gson
 * JSON, and each change reads the whole list, edits it and writes it back. Every write uses
 * apply(), which updates memory at once and saves to disk in the background.
 */
package com.draviza.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.RegisterVerify;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.api.model.SaveUser;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.pay.PaymentResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkPreferences {

    /**
     * One Gson instance with default settings, shared by every JSON read and write in this class.
     */
    private static final Gson gson = new GsonBuilder().create();

    /**
     * Kept in the default preferences and compared with the installed package's versionCode by
     * isVersionUpdated.
     */
    public static final String VERSION_KEY = "sp_version_key";

    private static final String REGISTER_VERIFY_KEY = "register_verify";

    // 账号uuid
    private static final String ACCOUNT_UUID_KEY = "sp_account_uuid";
    /**
     * Unlike most keys here, this one names the preferences file, and AGREEMENT_AGREE_KEY is the
     * entry inside it.
     */
    public static final String AGREEMENT_KEY = "sp_agreement_key";

    public static final String CURRENT_LOGIN_USER_KEY = "sp_current_login_user";
    public static final String REMEMBER_USER_ENABLE_KEY = "sp_remember_user_enable";
    public static final String REMEMBER_USER_LIST_KEY = "sp_remember_user_list_1.0.1";
    public static final String PAYMENT_RESULT_LIST_KEY = "sp_payment_result_list";
    public static final String AGREEMENT_AGREE_KEY = "sp_agreement_agree";
    public static final String SDK_CONFIG_KEY = "sp_sdk_config";
    public static final String FAQ_URL_KEY = "sp_faq_url";
    public static final String REGION_CODE_KEY = "sp_region_code";
    public static final String CAPTCHA_ENABLE_KEY = "sp_captcha_enable";
    public static final String ROLE_INFO_KEY = "sp_role_info";
    // 校验消耗次数
    private static final String VERIFY_CONSUME_KEY = "sp_verify_consume";
    // 夜间推送
    private static final String PUSH_AT_NIGHT_KEY = "sp_is_push_at_night";

    // 收集广告
    private static final String COLLECT_ADVERTISE_KEY = "sp_is_collect_advertise";
    // 协议弹窗
    private static final String SHOW_PROTOCOL_DIALOG_KEY = "sp_show_protocol_dialog";
    private static final String FIRST_PROTOCOL_DIALOG_KEY = "sp_is_first_protocol_dialog";

    // facebook用户信息
    private static final String CURRENT_FACEBOOK_USER_KEY = "sp_current_facebook_user";

    /**
     * The first call generates an id and stores it. Later calls return that same id until this
     * preferences file is cleared.
     */
    public static String getAccountUuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ACCOUNT_UUID_KEY, Context.MODE_PRIVATE);
        String uuid = sp.getString(ACCOUNT_UUID_KEY, null);
        if (null == uuid) {
            uuid = DeviceUtils.generateUniqueId();
            sp.edit().putString(ACCOUNT_UUID_KEY, uuid).apply();
        }
        return uuid;
    }

    public static boolean isCollectAdvertise(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(COLLECT_ADVERTISE_KEY, Context.MODE_PRIVATE);
        return preferences.getBoolean(COLLECT_ADVERTISE_KEY, false);
    }

    public static void setCollectAdvertise(Context context, boolean isCollect) {
        SharedPreferences preferences = context.getSharedPreferences(COLLECT_ADVERTISE_KEY, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(COLLECT_ADVERTISE_KEY, isCollect).apply();
    }

    public static boolean isPushAtNight(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PUSH_AT_NIGHT_KEY, Context.MODE_PRIVATE);
        return preferences.getBoolean(PUSH_AT_NIGHT_KEY, false);
    }

    public static void setPushAtNight(Context context, boolean isPush) {
        SharedPreferences preferences = context.getSharedPreferences(PUSH_AT_NIGHT_KEY, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(PUSH_AT_NIGHT_KEY, isPush).apply();
    }


    /**
     * Each verifyResult starts with a count of 3 when it is absent. Trace: the calls store 2, 1
     * and 0 and return false each time. The fourth call finds 0, removes the entry and returns
     * true, so a fifth call starts again from 3. If the stored JSON cannot be parsed, the method
     * returns true and writes nothing back.
     */
    public static boolean consumeVerify(Context context, String verifyResult) {
        SharedPreferences sp = context.getSharedPreferences(VERIFY_CONSUME_KEY,
                Context.MODE_PRIVATE);
        String jsonStr = sp.getString(VERIFY_CONSUME_KEY, "{}");
        boolean consumed;
        try {
            JSONObject object = new JSONObject(jsonStr);
            int consumeCount = object.optInt(verifyResult, 3);
            if (consumeCount == 0) {
                consumed = true;
                object.remove(verifyResult);
            } else {
                consumed = false;
                object.put(verifyResult, consumeCount - 1);
            }
            sp.edit().putString(VERIFY_CONSUME_KEY, object.toString()).apply();
        } catch (JSONException e) {
            return true;
        }
        return consumed;
    }

    public static RegisterVerify getRegisterVerify(Context context) {
        SharedPreferences sp = context.getSharedPreferences(REGISTER_VERIFY_KEY,
                Context.MODE_PRIVATE);
        String ownString = sp.getString(REGISTER_VERIFY_KEY, null);
        // A null result means nothing has been saved. Gson also turns a saved "null" string, which
        // is what toJson writes for a null argument, back into null.
        return ownString == null ? null : gson.fromJson(ownString,
                RegisterVerify.class);
    }

    public static void setRegisterVerify(Context context, RegisterVerify registerVerify) {
        SharedPreferences sp = context.getSharedPreferences(REGISTER_VERIFY_KEY,
                Context.MODE_PRIVATE);
        sp.edit().putString(REGISTER_VERIFY_KEY, gson.toJson(registerVerify)).apply();
    }


    public static String getFaqUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                FAQ_URL_KEY, Context.MODE_PRIVATE);
        return preferences.getString(FAQ_URL_KEY, "");
    }

    public static void setFaqUrl(Context context, String url) {
        SharedPreferences preferences = context.getSharedPreferences(
                FAQ_URL_KEY, Context.MODE_PRIVATE);
        preferences.edit().putString(FAQ_URL_KEY, url).apply();
    }

    public static String[] getRegionCodes(Context context) {
        // loadObject returns null when nothing is stored or the stored value cannot be read. The
        // cast throws ClassCastException if a different type was saved under this key.
        return (String[]) loadObject(context, REGION_CODE_KEY);
    }

    public static void setRegionCodes(Context context, String[] regionCodes) {
        saveObject(context, REGION_CODE_KEY, regionCodes);
    }

    public static SDKConfig getSdkConfig(Context context) {
        return (SDKConfig) loadObject(context, SDK_CONFIG_KEY);
    }

    public static void setSdkConfig(Context context, SDKConfig sdkConfig) {
        saveObject(context, SDK_CONFIG_KEY, sdkConfig);
    }

    public static boolean isCaptchaEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                CAPTCHA_ENABLE_KEY, Context.MODE_PRIVATE);
        // Captcha counts as enabled until setCaptchaEnabled has stored a value.
        return preferences.getBoolean(CAPTCHA_ENABLE_KEY, true);
    }

    public static void setCaptchaEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences(
                CAPTCHA_ENABLE_KEY, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(CAPTCHA_ENABLE_KEY, enabled).apply();
    }

    public static ArrayList<SaveUser> getRememberedUsers(Context context) {
        SharedPreferences sp = context.getSharedPreferences(REMEMBER_USER_LIST_KEY, Context.MODE_PRIVATE);
        String jsonData = sp.getString(REMEMBER_USER_LIST_KEY, "");
        // The method returns null, not an empty list, when nothing has been saved. The list runs
        // from oldest to newest, because addRememberedUser appends each user at the end.
        if ("".equals(jsonData))
            return null;
        Type type = new TypeToken<ArrayList<SaveUser>>(){}.getType();
        return gson.fromJson(jsonData, type);
    }

    public static void removeRememberedUser(Context context, String account) {
        if (account == null || "".equals(account))
            return;
        SharedPreferences sp = context.getSharedPreferences(REMEMBER_USER_LIST_KEY, Context.MODE_PRIVATE);
        String jsonData = sp.getString(REMEMBER_USER_LIST_KEY, "");
        if ("".equals(jsonData))
            return;
        Type type = new TypeToken<ArrayList<SaveUser>>(){}.getType();
        ArrayList<SaveUser> list = gson.fromJson(jsonData, type);
        // Accounts match by exact equality. The filtered list is written back even when no entry
        // matched.
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (account.equals(list.get(i).getAccount())) {
                    list.remove(i);
                }
            }
            sp.edit().putString(REMEMBER_USER_LIST_KEY, gson.toJson(list)).apply();
        }
    }

    /**
     * user.getAccount() must not be null. The new user is always appended last, so the most recent
     * login sits at the end of the list.
     */
    public static void addRememberedUser(Context context, SaveUser user) {
        ArrayList<SaveUser> mList = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences(REMEMBER_USER_LIST_KEY, Context.MODE_PRIVATE);
        String jsonData = sp.getString(REMEMBER_USER_LIST_KEY, "");
        if ("".equals(jsonData)) {
            mList.add(user);
            sp.edit().putString(REMEMBER_USER_LIST_KEY, gson.toJson(mList)).apply();
        } else {
            Type type = new TypeToken<ArrayList<SaveUser>>(){}.getType();
            mList.addAll((ArrayList<SaveUser>) gson.fromJson(jsonData, type));
            // The oldest entry is dropped before the duplicate check. Trace: a stored [a,b,c,d,e]
            // plus c gives [b,c,d,e], then [b,d,e], then [b,d,e,c]. The same list plus f gives
            // [b,c,d,e,f]. A list built only by this method therefore never holds more than five
            // users.
            if(mList.size() >= 5) {
                mList.remove(0); // 只保存5个最新登录的用户
            }
            // 更新列表
            if (mList.size() > 0) {
                for (int i = 0; i < mList.size(); i++) {
                    // Only the stored account is trimmed before the comparison; the new user's
                    // account is compared exactly as given.
                    if (user.getAccount().equals(mList.get(i).getAccount().trim())) {
                        mList.remove(i);
                    }
                }
            }
            mList.add(user);
            sp.edit().putString(REMEMBER_USER_LIST_KEY, gson.toJson(mList)).apply();
        }
    }

    public static boolean isVersionUpdated(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // The stored value defaults to 0, so this is true on a first run and after each upgrade
        // until saveVersionCode is called. If the package lookup fails, it returns false.
        return packageInfo.versionCode
                > PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(VERSION_KEY, 0);
    }

    /**
     * 保存版本号
     */
    public static void saveVersionCode(Context context) {
        // This uses the default preferences, the same file that saveObject writes to and
        // removePreference clears from.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        sharedPreferences.edit()
        .putInt(SdkPreferences.VERSION_KEY, packageInfo.versionCode).apply();
    }


    public static boolean isFirstProtocolDialog(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FIRST_PROTOCOL_DIALOG_KEY, Context.MODE_PRIVATE);
        // This stays true until markFirstProtocolDialogShown stores false.
        return preferences.getBoolean(FIRST_PROTOCOL_DIALOG_KEY, true);
    }

    public static void markFirstProtocolDialogShown(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FIRST_PROTOCOL_DIALOG_KEY, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(FIRST_PROTOCOL_DIALOG_KEY, false).apply();
    }

    public static boolean isProtocolDialogShown(Context context, String id, int type) {
        ArrayList<String> list = (ArrayList<String>) loadObject(context, SHOW_PROTOCOL_DIALOG_KEY);
        if (list == null) {
            list = new ArrayList<>();
        }
        // With type 1 the id is appended, even when it is already present, and saved, so the call
        // always returns true. Any other type only checks whether the id is in the list.
        if(type == 1) {
            list.add(id);
            saveObject(context, SHOW_PROTOCOL_DIALOG_KEY, list);
        }
        return list.contains(id);
    }

    public static void removeProtocolDialogUser(Context context) {
        ArrayList<String> list = (ArrayList<String>) loadObject(context, SHOW_PROTOCOL_DIALOG_KEY);
        if (list != null && list.size() > 0) {
            // The list is checked against the user saved by setCurrentLoginUser. Nothing changes
            // when no user is saved.
            MAPIUser user = getCurrentLoginUser(context);
            if (user != null) {
                list.remove(user.getId());
                saveObject(context, SHOW_PROTOCOL_DIALOG_KEY, list);
            }
        }
    }

    public static void saveFacebookUser(Context context, Bundle bundle) {
        SharedPreferences.Editor editor = context.getSharedPreferences(CURRENT_FACEBOOK_USER_KEY, Context.MODE_PRIVATE).edit();
        // Each value is stored as a string. Bundle.getString gives null for a value of another
        // type. Keys saved earlier that are not in this bundle are left as they were.
        for (String key : bundle.keySet()) {
            editor.putString(key, bundle.getString(key));
        }
        editor.apply();
    }

    public static void setAgreementAgreed(Context ctx, boolean isAgree) {
        ctx.getSharedPreferences(AGREEMENT_KEY, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(AGREEMENT_AGREE_KEY, isAgree)
                .apply();
    }

    public static boolean isAgreementAgreed(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(
                SdkPreferences.AGREEMENT_KEY, Context.MODE_PRIVATE);
        return preferences.getBoolean(SdkPreferences.AGREEMENT_AGREE_KEY, false);
    }

    public static MAPIUser getCurrentLoginUser(Context context) {
        return (MAPIUser) loadObject(context, CURRENT_LOGIN_USER_KEY);
    }

    public static void setCurrentLoginUser(Context context, MAPIUser user) {
        saveObject(context, CURRENT_LOGIN_USER_KEY, user);
    }

    public static RoleInfo getRoleInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ROLE_INFO_KEY, Context.MODE_PRIVATE);
        String data = sp.getString(ROLE_INFO_KEY, "");
        if ("".equals(data))
            return null;
        // clearRoleInfo writes the empty string, which this method treats as absent, so the result
        // is null after a clear.
        return gson.fromJson(data, RoleInfo.class);
    }

    public static void setRoleInfo(Context context, RoleInfo roleInfo) {
        SharedPreferences preferences = context.getSharedPreferences(ROLE_INFO_KEY, Context.MODE_PRIVATE);
        preferences.edit().putString(ROLE_INFO_KEY, gson.toJson(roleInfo)).apply();
    }

    public static void clearRoleInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ROLE_INFO_KEY, Context.MODE_PRIVATE);
        preferences.edit().putString(ROLE_INFO_KEY, "").apply();
    }

    public static void setRememberUserEnabled(Context ctx, boolean isRemember) {
        ctx.getSharedPreferences(REMEMBER_USER_ENABLE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(REMEMBER_USER_ENABLE_KEY, isRemember)
                .apply();
    }

    public static boolean isRememberUserEnabled(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(
                REMEMBER_USER_ENABLE_KEY, Context.MODE_PRIVATE);
        // Remembering users counts as enabled until setRememberUserEnabled has stored a value.
        return preferences.getBoolean(REMEMBER_USER_ENABLE_KEY, true);
    }

    /**
     * 删除SharedPreferences中某个key的值
     */
    public static void removePreference(Context context, String key) {
        // Only the default preferences are touched. That covers objects saved by saveObject and
        // VERSION_KEY, but not values kept in the per-key files.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.remove(key);
        editor.apply();
    }

    public static void saveObject(Context context, String key, Object obj) {
        try {
            // 保存对象
            SharedPreferences.Editor sharedata = PreferenceManager.getDefaultSharedPreferences(context).edit();
            //先将序列化结果写到byte缓存中，其实就分配一个内存空间
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // obj and everything it refers to must be Serializable. Otherwise writeObject throws
            // NotSerializableException, an IOException that is caught and logged below, and
            // nothing is stored. A null obj is serialized as null, and loadObject then returns
            // null.
            ObjectOutputStream os = new ObjectOutputStream(bos);
            //将对象序列化写入byte缓存
            os.writeObject(obj);
            //将序列化的数据编码为字符串保存
            String encoded = ByteCodec.encode(bos.toByteArray());
            //保存编码后的字符串
            sharedata.putString(key, encoded);
            sharedata.apply();

        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.logWithCaller("BBGSDK Repository save obj fail");
        }
    }

    public static Object loadObject(Context context, String key) {
        try {
            SharedPreferences sharedata = PreferenceManager.getDefaultSharedPreferences(context);
            // The result is null when the key is absent, holds the empty string, or cannot be
            // decoded or deserialized. Callers cast the result to the type they expect.
            if (sharedata.contains(key)) {
                String string = sharedata.getString(key, "");
                if (TextUtils.isEmpty(string)) {
                    return null;
                } else {
                    //将编码的字符串还原为数组，准备反序列化
                    byte[] stringToBytes = ByteCodec.decode(string);
                    ByteArrayInputStream bis = new ByteArrayInputStream(stringToBytes);
                    ObjectInputStream is = new ObjectInputStream(bis);
                    //返回反序列化得到的对象
                    Object readObject = is.readObject();
                    return readObject;
                }
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void addPaymentResult(Context context, PaymentResult result) {
        // Each result is appended with no duplicate check and no size limit, unlike
        // addRememberedUser.
        ArrayList<PaymentResult> mList = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences(PAYMENT_RESULT_LIST_KEY,
                Context.MODE_PRIVATE);
        String json = sp.getString(PAYMENT_RESULT_LIST_KEY, "");
        if ("".equals(json)) {
            mList.add(result);
            sp.edit().putString(PAYMENT_RESULT_LIST_KEY, gson.toJson(mList)).apply();
        } else {
            Type type = new TypeToken<ArrayList<PaymentResult>>() {
            }.getType();
            mList.addAll((ArrayList<PaymentResult>) gson.fromJson(json, type));
            mList.add(result);
            sp.edit().putString(PAYMENT_RESULT_LIST_KEY, gson.toJson(mList)).apply();
        }
    }

    public static void removePaymentResult(Context context, PaymentResult result) {
        if (result == null)
            return;
        SharedPreferences sp = context.getSharedPreferences(PAYMENT_RESULT_LIST_KEY,
                Context.MODE_PRIVATE);
        String json = sp.getString(PAYMENT_RESULT_LIST_KEY, "");
        if ("".equals(json))
            return;
        Type type = new TypeToken<ArrayList<PaymentResult>>() {}.getType();
        ArrayList<PaymentResult> mList = gson.fromJson(json, type);
        if (mList != null && mList.size() > 0) {
            for (int i = 0; i < mList.size(); i++) {
                // result.getOrderNum() must not be null. Every entry with that order number is
                // removed. Trace: [A,A,B] minus A removes index 0, steps i back to 0, removes the
                // second A, and leaves [B].
                if (result.getOrderNum().equals(mList.get(i).getOrderNum())) {
                    // The next entry moves to i, so it is checked next.
                    mList.remove(i--);
                }
            }
            sp.edit().putString(PAYMENT_RESULT_LIST_KEY, gson.toJson(mList)).apply();
        }
    }

    public static ArrayList<PaymentResult> getPaymentResults(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PAYMENT_RESULT_LIST_KEY, Context.MODE_PRIVATE);
        String data = sp.getString(PAYMENT_RESULT_LIST_KEY, "");
        // The method returns null when nothing was ever stored. Once removePaymentResult has
        // emptied the list, the stored "[]" gives an empty list instead.
        if ("".equals(data))
            return null;
        Type type = new TypeToken<ArrayList<PaymentResult>>() {}.getType();
        return gson.fromJson(data, type);
    }
}
