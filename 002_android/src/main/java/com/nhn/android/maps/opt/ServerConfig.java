/*
 * Keeps process-wide connection settings in public static fields: host names picked from fixed
 * tables, plus credentials and client identity strings that callers set and other code reads. The
 * hosts start at the last table entry and the other strings start null unless given a default
 * here.
 */
package com.nhn.android.maps.opt;

public class ServerConfig {

	// Predefined API host names
	private final static String[] apisHosts = { "dev-api.example", // 개발
			"test server", // 테스트
			"staging server", // 스테이징
			"apis.naver.com", // 리얼
	};

	// Predefined open API host names
	private final static String[] openApiHosts = { "dev-api.example", // 개발
			"test server", // 테스트
			"staging server", // 스테이징
			"openapi.naver.com", // 리얼
	};

	// Default: real hosts
	public static String serverHost = apisHosts[3];
	public static String openApiHost = openApiHosts[3];

	public static String serverName = null;

	public static String sessionToken = null;

	public static String appName = "NaverMap"; // application name

	public static String apiKey = null;

	public static String userAgent = null;

	public static String serviceName = null; // 앱 서비스명

	public static String callbackUrl = null;

	public static String userId = null; // 사용자 ID

	public static boolean debugEnabled = true;

	/**
	 * Index 0 to 3 picks the development, test, staging or real entry; any other index throws
	 * ArrayIndexOutOfBoundsException before serverName changes. Only serverHost switches, and
	 * openApiHost keeps its value.
	 */
	public static void selectServer(int index, String serverName) {
		serverHost = apisHosts[index];
		ServerConfig.serverName = serverName;
	}

	public static void setDebugEnabled(boolean debugEnabled) {
		ServerConfig.debugEnabled = debugEnabled;
	}

	public static void setApiKey(String apiKey) {
		ServerConfig.apiKey = apiKey;
	}

	public static String getApiKey() {
		return apiKey;
	}

	public static void setUserAgent(String userAgent) {
		ServerConfig.userAgent = userAgent;
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static void setServiceName(String serviceName) {
		ServerConfig.serviceName = serviceName;
	}

	public static String getServiceName() {
		return serviceName;
	}

	public static void setServerName(String name) {
		serverName = name;
	}
	
	public static void setUserId(String userId) {
		ServerConfig.userId = userId;
	}
}
