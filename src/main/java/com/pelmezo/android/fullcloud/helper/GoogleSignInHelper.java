/*
 * Drives Google sign-in for mail accounts and hands the result to the backend. initGoogleClient
 * must run first to build a GoogleApiClient bound to an activity. The sign-in result then goes to
 * loginWithGoogleResult, which turns the server auth code into a login request Observable.
 * parseAutoConfigError and getErrorCode together turn a failed call's exception into a numeric
 * status, with -1 when nothing could be read. disconnectGoogle clears the chosen account on the
 * same client.
 */
package com.pelmezo.android.fullcloud.helper;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.gson.JsonSyntaxException;
import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.network.ApiException;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.network.retrofit.MailtimeAPIManager;
import com.pelmezo.android.fullcloud.network.retrofit.params.LoginParams;
import com.pelmezo.android.fullcloud.network.retrofit.response.AutoConfigError;
import com.pelmezo.android.fullcloud.network.retrofit.response.LoginResponse;
import com.pelmezo.android.fullcloud.network.retrofit.response.ProviderResponse;
import com.mojing.android.R;

import rx.Observable;

public final class GoogleSignInHelper {

  public static String cachedServerClientId;
  public static String cachedRedirectUri;
  public static String cachedEmail;
  private Context context;
  public GoogleApiClient googleApiClient;

  final Scope emailScope = new Scope("https://www.googleapis.com/auth/userinfo.email");
  final Scope profileScope = new Scope("https://www.googleapis.com/auth/userinfo.profile");
  final Scope gmailScope = new Scope("https://mail.google.com/");
  final Scope contactsScope = new Scope("https://www.google.com/m8/feeds");
  final Scope calendarScope = new Scope("https://www.googleapis.com/auth/calendar");

  public GoogleSignInHelper(Context context) {
    this.context = context;
  }

  public static Observable<ProviderResponse> fetchProvider(String email) {
    return MailtimeAPIManager.getInstance().service.getProvider(email, "MJ_ANDROID");
  }

  public void initGoogleClient(final FragmentActivity activity,
      GoogleApiClient.OnConnectionFailedListener failedListener) {
    // The server auth code is requested with forceCodeForRefreshToken set to true and with the
    // same server_client_id that loginWithGoogleResult later sends, so the backend receives a code
    // issued for that client.
    GoogleSignInOptions gso =
        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(emailScope,
            gmailScope, calendarScope, contactsScope, profileScope).requestEmail()
            .requestServerAuthCode(context.getString(R.string.server_client_id), true).build();

    // A client is built only once per helper; later calls reuse it even if a different activity or
    // listener is passed. enableAutoManage ties connecting and disconnecting to the activity's
    // lifecycle.
    if (googleApiClient == null) {
      googleApiClient = new GoogleApiClient.Builder(context)
          .enableAutoManage(activity, failedListener)
          .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
          .build();
    }
  }

  public static Observable<LoginResponse> loginWithGoogleResult(GoogleSignInResult result) {
    // A null result becomes an error Observable rather than a thrown exception, so callers handle
    // it in their onError path.
    if (null == result) {
      Logger.logWarning("Google Service error");
      return Observable.error(new Throwable("Google Service error"));
    }
    Logger.logDebug("handleSignInResult:" + result.isSuccess());
    if (result.isSuccess()) {
      GoogleSignInAccount acct = result.getSignInAccount();
      Logger.logDebug("GSI Sign in success!");

      String email = acct.getEmail();
      String authCode = acct.getServerAuthCode();
      String clientId =
          Mailtime.getInstance().getString(R.string.server_client_id);

      MailtimeAPIManager manager = MailtimeAPIManager.getInstance();
      // Provider and type are both fixed to "gmail"; email and code come from the signed-in
      // account and the client id from resources.
      LoginParams params = new LoginParams(email, "gmail", "gmail");
      params.setCode(authCode);
      params.setClientId(clientId);
      return manager.service.login(params);
    } else {
      Logger.logWarning(result.getStatus().toString());
      return Observable.error(new Throwable(result.getStatus().toString()));
    }
  }

  public void disconnectGoogle() {
    // Acts only on a connected client; otherwise nothing happens. Clearing the default account
    // makes the next sign-in ask for an account again.
    if (googleApiClient != null && googleApiClient.isConnected()) {
      googleApiClient.clearDefaultAccountAndReconnect();
    }
  }

  public static AutoConfigError parseAutoConfigError(Exception e) {
    if (e instanceof ApiException) {
      ApiException apiException = (ApiException) e;
      Logger.logDebug(
          "!!! - status code: " + apiException.statusCode + ", response: " + apiException.body);

      // A body that is not valid JSON for AutoConfigError is swallowed and yields null, as does
      // any exception other than ApiException.
      try {
        return (AutoConfigError) Util.stringToObject(apiException.body, AutoConfigError.class);
      } catch (JsonSyntaxException jse) {
        // ignore
      }
    }

    return null;
  }

  public static int getErrorCode(AutoConfigError error) {
    if (error != null) {
      Logger.logDebug("!!! - error code: " + error.getStatusCode());
      return error.getStatusCode();
    } else {
      // -1 marks that no error could be parsed, for example when parseAutoConfigError returned
      // null.
      return -1;
    }
  }
}
