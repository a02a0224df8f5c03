/*
 * Gathers fixed authentication settings and server endpoints as string constants. Several are
 * built by concatenation, so a change to BASE_API_URL or CLIENT_ID moves every value derived from
 * it.
 */
package com.pelmezo.android.fullcloud.library;

public class AuthInfo {
    public final static String BASE_API_URL = "https://api.backend.example/";

    public final static String CLIENT_ID = "YOUR_CLIENT_ID";
    public final static String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public final static String OAUTH_URL = BASE_API_URL + "oauth/authorize";
    public final static String TOKEN_URL = BASE_API_URL + "oauth/token";
    /**
     * The redirect scheme embeds CLIENT_ID, so it changes whenever CLIENT_ID does and must stay
     * consistent with the scheme the authorization flow returns to.
     */
    public final static String REDIRECT_URI = "in-" + CLIENT_ID + "://app/auth-response";
    public final static String REFRESH_TOKEN = "refresh_token";
    public final static String GENERIC = "generic";
    public final static String CUSTOM = "custom";
    public final static String OAUTH = "oauth";
    public final static String OAUTH_2 = "oauth2";

    public final static String BASE_API_WITH_EXCHANGE = "https://staging.service.example:5556/";
    public final static String BASE_API_WITH_EXCHANGE_DEV = "http://staging.service.example:5555/";
    public final static String API_CN = "https://cloud-cn.service.example:5556/";
    public final static String API_EAS_CN = "http://203.0.113.10:5555/";
    public final static String API_US = "https://cloud-us.service.example:5556/";
    public final static String OAUTH_SCOPE = "email";
    /**
     * The two constants below extend this one with a further path segment, so they resolve to
     * auth/login and auth/provider under BASE_API_URL.
     */
    public final static String MAILTIME_AUTH_URL = BASE_API_URL + "auth";
    public final static String SELENE_AUTH_LOGIN = MAILTIME_AUTH_URL + "/login";
    public final static String SELENE_AUTH_PROVIDER = MAILTIME_AUTH_URL + "/provider";

    public final static String REGISTER_API_URL = "https://203.0.113.20:8443/Register";
    public final static String NOTIFICATION_API_URL = "https://203.0.113.20:8443/PushClient";
}
