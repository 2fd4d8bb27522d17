/*
 * Holds game configuration and device identifiers in static fields, so every GameInfo instance
 * reads the same values. initGameInfo fills them from string resources looked up by name, the
 * AppsFlyer UID and the given device id. The no-argument constructor loads them, using
 * AppContextProvider's context and SdkManager's unique id, only while one of six checked fields is
 * null, and then logs them. The two-argument constructor always reloads them.
 */
package com.draviza.sdk.api.model;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.SdkManager;
import com.draviza.sdk.AppContextProvider;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.util.AppResourceHelper;

public class GameInfo {
    private static String gameId;
    private static String gameRegion;
	private static String packageId;
    private static String gameChannel;
    private static String appsflyerId;
    private static String deviceId;
    private static String versionId;
    private static String serverIp;

    public GameInfo() {
    	
    	// gameChannel and versionId are not part of this check; they are filled only alongside the
    	// others.
    	if(serverIp == null || gameId == null || packageId == null || gameRegion == null || appsflyerId == null || deviceId == null) {
            initGameInfo(AppContextProvider.getContext(), SdkManager.getInstance().getUniqueId());
    	}
    	
    	LogHelper.info(String.format("\ngameId:%s->packageId:%s->gameRegion:%s->appsflyerId:%s->deviceId:%s->serverIp:%s\n",
                gameId, packageId, gameRegion, appsflyerId, deviceId, serverIp));
    	
    }
    
    public GameInfo(Context context,String deviceId) {
        initGameInfo(context, deviceId);
    }

	private void initGameInfo(Context context,String deviceId) {
		gameId = context.getString(AppResourceHelper.getStringId(context, "bbg_game_id"));
	    packageId = context.getString(AppResourceHelper.getStringId(context, "bbg_package_id"));
	    gameChannel = context.getString(AppResourceHelper.getStringId(context, "bbg_game_channel"));
	    gameRegion = context.getString(AppResourceHelper.getStringId(context, "bbg_game_region"));
		serverIp = context.getString(AppResourceHelper.getStringId(context, "bbg_server_ip"));
        appsflyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        // versionId is always the string "1".
        versionId = "1";
        // The class name is needed because the parameter deviceId shadows the static field.
        GameInfo.deviceId = deviceId;
	}

	public String getGameId() {
		return gameId;
	}

	public String getGameRegion() {
		return gameRegion;
	}

	public String getPackageId() {
		return packageId;
	}

	public String getGameChannel() {
		return gameChannel;
	}

	public String getAppsflyerId() {
		return appsflyerId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getVersionId() {
		return versionId;
	}

	public String getServerIp() {
		return serverIp;
	}
}
