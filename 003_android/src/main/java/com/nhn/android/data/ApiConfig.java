/*
 * Process-wide API settings kept in static fields: the selected API host, the display and package
 * names, the user agent, the referer, the session cookie and an enabled flag. setServer picks a
 * host from a fixed table by index, and index 3 is the default. The other setters and getters only
 * store and return a field, with no synchronization and no validation.
 */
package com.nhn.android.data;

public class ApiConfig {

    /**
     * Positions matter because setServer indexes this table directly with the caller's number.
     * Only 0 to 3 are valid; any other index throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] serverHosts = {
            "dev.api.example",
            "test server",
            "staging server",
            "api.example" }; // order is matter

    /**
     * Parallel table for openApiHost. Only the field initializer reads it, so setServer leaves
     * openApiHost at entry 3.
     */
    private static final String[] openApiHosts = {
            "dev.api.example",
            "test server",
            "staging server",
            "openapi.example" }; // order is matter
    public static String serverHost = serverHosts[3]; // default server is
                                                       // production server
    public static String openApiHost = openApiHosts[3];
    public static String serverName = null;

    public static String customServer = null;
    public static String appName = "AtlasMobile";
    public static String packageName = null;
    public static String userAgent = null;
    public static String referer = null;
    public static String sessionCookie = null;
    public static String nAppsUserAgent = null;
    public static boolean enabled = true;

	/**
	 * Changes serverHost and serverName together but not openApiHost. For example, setServer(0,
	 * name) selects entry 0 of serverHosts.
	 */
	public static void setServer(int serverIdx, String serverName) {
        serverHost = serverHosts[serverIdx];
        ApiConfig.serverName = serverName;
    }

    public static void setEnabled(boolean enabled) {
        ApiConfig.enabled = enabled;
    }

    public static void setPackageName(String packageName) {
        ApiConfig.packageName = packageName;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static void setUserAgent(String userAgent) {
        ApiConfig.userAgent = userAgent;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setReferer(String referer) {
        ApiConfig.referer = referer;
    }

    public static String getReferer() {
        return referer;
    }

    public static void setServerName(String serverName) {
        ApiConfig.serverName = serverName;
    }

    public static void setNAppsUserAgent(String nAppsUserAgent) {
        ApiConfig.nAppsUserAgent = nAppsUserAgent;
    }
}
