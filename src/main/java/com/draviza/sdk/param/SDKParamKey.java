/*
 * A central set of string constants that name configuration, payment, role, social-share,
 * event-tracking and device-bind entries. The class holds no state and no methods, so each
 * constant is only a fixed text value that callers pass as a key. The constants are grouped by
 * comments and editor-fold regions. Every value in the class is distinct, so no two names collide
 * on the same key.
 */
package com.draviza.sdk.param;

/**
 * All members are compile-time String constants, so javac inlines their values into any class that
 * reads them. After a value is changed, classes compiled against the old value keep the old text
 * until they are rebuilt.
 */
public class SDKParamKey {
    // SDK 版本号
    public static final String SDK_Version = "sdk_version";
    // 游戏版本
    public static final String GAME_VERSION = "game_version";

    // 谷歌广告ID
    public static final String GOOGLE_AD_ID = "google_ad_id";


    // 全部配置参数
    public static final String SDK_PARAMS = "sdk_params";
    // 支付方式
    public static final String PAY_WAY = "pay_way";
    // 服务器配置
    // 当前为测试服标志
    public static final String BOOL_TEST_SERVER_ENABLE = "test_server_enable";
    // 客户端连接的服务器地址
    public static final String BOOL_SERVER_ADDRESS = "server_address";
    // 同意协议是否默认勾选
    public static final String BOOL_AGREEMENT_ENABLE = "agreement_enable";
    // 是否显示游客登录入口
    public static final String BOOL_GUEST_LOGIN_ENABLE = "guest_login_enable";
    // 服务协议地址
    public static final String SERVER_AGREEMENT_URL = "server_agreement_url";
    // 隐私协议地址
    public static final String PRIVACY_AGREEMENT_URL = "privacy_agreement_url";
    // appsflyer key
    public static final String APPSFLYER_KEY = "af_key";
    // firebase sender id
    public static final String FIREBASE_SENDER_ID = "firebase_sender_id";
    // 游戏ID  注: 不能修改
    public static final String GAME_ID = "gameId";
    // 商品组ID
    public static final String PACKAGE_ID = "packageId";
    // onestore AppID
    public static final String ONESTORE_APP_ID = "onestore_app_id";
    // onestore public key
    public static final String ONESTORE_PUBLIC_KEY = "onestore_public_key";
    // onestore测试模式
    public static final String BOOL_ONESTORE_DEBUG_ENABLE = "bool_onestore_debug_enable";
    // samsung测试模式
    public static final String BOOL_SAMSUNG_DEBUG_ENABLE = "bool_samsung_debug_enable";


    // 以下是支付时需要设置的参数
    // 商品ID
    public static final String PRODUCT_ID = "product_id";
    // 商品名称
    public static final String PRODUCT_NAME = "product_name";
    // 版本
    public static final String PAY_VERSION = "pay_version";
    // 游戏订单号
    public static final String CP_ORDER_ID = "cp_order_id";
    // 透传参数
    public static final String CALLBACK_INFO = "callback_info";

    // 通知地址
    public static final String NOTIFY_URL = "notify_url";


    // 以下在登陆或支付时需要设置
    // 玩家角色ID
    public static final String STRING_ROLE_ID = "role_id";
    // 玩家角色名称
    public static final String STRING_ROLE_NAME = "role_name";
    // 玩家所在游戏区服ID
    public static final String STRING_ZONE_ID = "zone_id";
    // 玩家所在游戏区服名称
    public static final String STRING_ZONE_NAME = "zone_name";
    // 玩家等级
    public static final String STRING_ROLE_LEVEL = "role_level";

    // 游戏区域参数名
    public static final String GAME_REGION = "game_region";

    // 游戏渠道号参数名
    public static final String GAME_CHANNEL = "game_channel";

    //<editor-fold desc="Social Share">
    /**
     * facebook页面
     */
    public static final String FACEBOOK_SHARE_CONTENT_URL = "facebook_share_content_url";

    /**
     * facebook缩略图
     */
    public static final String FACEBOOK_SHARE_IMAGE_URI = "facebook_share_image_uri";

    /**
     * facebook标签
     */
    public static final String FACEBOOK_SHARE_TAG = "facebook_share_tag";

    /**
     * facebook分享引用
     */
    public static final String FACEBOOK_SHARE_QUOTE = "facebook_share_quote";

    /**
     * facebook邀请内容
     */
    public static final String FACEBOOK_INVITE_CONTENT = "facebook_invite_content";

    /**
     * action
     */
    public static final String SOCIAL_ACTION = "social_action";
    //</editor-fold>

    //<editor-fold desc="Event Track">
    public static final String EVENT_COMPLETED_REGISTRATION = "event_complete_registration";
    /**
     * The value's word order differs from the constant name (tutorial_completion, not
     * completed_tutorial), and the same holds for the two lines below. Search for the literal
     * string, not the constant name, when tracing where these keys arrive.
     */
    public static final String EVENT_COMPLETED_TUTORIAL = "event_tutorial_completion";
    public static final String EVENT_ACHIEVED_LEVEL = "event_level_achieved";
    public static final String EVENT_UNLOCKED_ACHIEVEMENT = "event_achievement_unlocked";
    /**
     * Unlike the three keys above, this value matches its constant name word for word.
     */
    public static final String EVENT_RATED = "event_rated";
    //</editor-fold>

    //<editor-fold desc="DEVICE BIND">
    public static final String DEVICE_BIND_ACTION = "device_bind_action";
    /**
     * Both bind targets keep the device_bind_ prefix of DEVICE_BIND_ACTION, so all three keys in
     * this group share one prefix.
     */
    public static final String DEVICE_BIND_TO_GOOGLE = "device_bind_to_google";
    public static final String DEVICE_BIND_TO_FACEBOOK = "device_bind_to_facebook";
    //</editor-fold>

    public static final String ACCOUNT_MANAGER = "account_manager";
    /**
     * Like ACCOUNT_MANAGER above, this key sits outside any editor-fold group. Its value keeps the
     * lower snake_case form used by most keys here, unlike the camelCase gameId and packageId.
     */
    public static final String PURCHASE_FIX  = "purchase_fix";

}
