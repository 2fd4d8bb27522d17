/*
 * Builds REST endpoint strings by appending fixed paths to one base address taken from GameInfo's
 * server IP. The single instance is created lazily by the holder class. Its constructor writes the
 * static gameInfo and baseUrl fields, so the address is read once and every later URL uses that
 * cached value. V1 getters append a path to the base, while the V2 getters first cut off its last
 * two characters.
 */
package com.draviza.sdk.api;

import com.draviza.sdk.api.model.GameInfo;

public class ApiUrls {

    /**
     * Static, but assigned only in the constructor, which runs once through ApiUrlsHolder.
     */
    private static GameInfo gameInfo;
    private static String baseUrl;

    private ApiUrls(){
        gameInfo  = new GameInfo();
        // Cached here, so a server address that changes later in GameInfo is not picked up.
        baseUrl = gameInfo.getServerIp();
    }

    public String getBaseUrl(){
        return baseUrl;
    }

    public GameInfo getGameInfo(){
        return gameInfo;
    }

    public static ApiUrls getInstance(){
        return ApiUrlsHolder.INSTANCE;
    }

    private static class ApiUrlsHolder{
        private static final ApiUrls INSTANCE=new ApiUrls();
    }

    public String getRolesUrl() {
        return baseUrl + "/users/roles";
    }

    public String getConfigureUrl() {
        return baseUrl + "/system/client/configure";
    }

    public String getRegisterUrl() {
        return baseUrl + "/users/register";
    }

    public String getLoginUrl() {
        return baseUrl + "/users/login";
    }

    public String getAccountsUrl() {
        return baseUrl + "/users/accounts";
    }

    public String getOrdersUrl() {
        return baseUrl + "/orders";
    }

    /**
     * Ends with a slash, unlike getOrdersUrl, so anything concatenated to it lands under /orders/.
     */
    public String getOrderDetailUrl() {
        return baseUrl + "/orders/";
    }

    public String getRefreshTokenUrl() {
        return baseUrl + "/users/refresh_token";
    }

    public String getExpPackagesUrl() {
        return baseUrl + "/users/exppackages";
    }

    public String getExpPackageReportUrl() {
        return baseUrl + "/users/exppackages/report";
    }

    public String getComplaintReplicationsUrl() {
        return baseUrl + "/complaints/replications";
    }

    public String getComplaintReplicationUrl() {
        return baseUrl + "/complaints/replications/";
    }

    public String getFilesTokenUrl() {
        return baseUrl + "/system/client/filesToken";
    }

    public String getComplaintsUrl() {
        return baseUrl + "/complaints";
    }

    public String getComplaintUrl() {
        return baseUrl + "/complaints/";
    }

    public String getCipherCodeRetrieveUrl() {
        return baseUrl + "/users/ciphercodes/retrieves";
    }

    public String getMobileRetrieveUrl() {
        return baseUrl + "/users/mobiles/retrieves";
    }

    /**
     * Like getOrderDetailUrl, this and getMobileUrl end with a slash for appending a further
     * segment.
     */
    public String getEmailUrl() {
        return baseUrl + "/users/emails/";
    }

    public String getMobileUrl() {
        return baseUrl + "/users/mobiles/";
    }

    /**
     * Drops the base's last two characters before adding the v2 path; for example, a base of
     * "x/v1" gives "x/v2/users/ciphercodes". A base shorter than two characters makes substring
     * throw.
     */
    public String getV2CipherCodesUrl() {
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/ciphercodes";
    }

    public String getV2MobilesUrl() {
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/mobiles/";
    }

    public String getV2ValidateBindMobileUrl(){
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/validateBindMobile";
    }

    public String getV2BindEmailStatusUrl(){
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/getBindEmailStatus";
    }

    public String getV2BindPhoneStatusUrl(){
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/getBindPhoneStatus";
    }

    public String getV2SendBindMobileCodeUrl(){
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/sendBindMobileValidateCode";
    }

    public String getV2SendBindEmailCodeUrl(){
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/sendBindEmailValidateCode";
    }

    public String getV2EmailsUrl(){
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/emails";
    }

    public String getV2ValidateBindEmailUrl(){
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/validateBindEmail";
    }
}
