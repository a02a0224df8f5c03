/*
 * Builds one process-wide Retrofit client for the mail backend and wraps some of its endpoints in
 * helper methods. The private constructor assembles an OkHttp client whose interceptors add client
 * headers, watch for 401 responses and apply the backend interceptor. It then builds a Gson
 * instance with custom deserializers and a Retrofit instance that turns MailtimeService into a
 * live proxy stored in service. Callers reach the manager through getInstance, which creates it on
 * first use, and then either call service directly or use the helpers. The helpers derive the
 * Authorization value from an account id and fill in fixed paging and view arguments, and every
 * endpoint returns an RxJava Observable.
 */
package com.pelmezo.android.fullcloud.network.retrofit;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.event.MessageEvent;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.ConversationThread;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.UserProfile;
import com.pelmezo.android.fullcloud.parser.gson.AccountDeserializer;
import com.pelmezo.android.fullcloud.parser.gson.AccountListDeserializer;
import com.pelmezo.android.fullcloud.parser.gson.LabelDeserializer;
import com.pelmezo.android.fullcloud.parser.gson.MessageDeserializer;
import com.pelmezo.android.fullcloud.parser.gson.ParticipantDeserializer;
import com.pelmezo.android.fullcloud.parser.gson.ParticipantListDeserializer;
import com.pelmezo.android.fullcloud.parser.gson.ThreadDeserializer;
import com.pelmezo.android.fullcloud.parser.response.CursorInfo;
import com.pelmezo.android.fullcloud.parser.response.DeltaPage;
import com.pelmezo.android.fullcloud.parser.response.ReferralInfo;
import com.pelmezo.android.fullcloud.parser.response.Reference;
import com.pelmezo.android.fullcloud.util.ChannelReader;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.network.OkHttpClients;
import com.pelmezo.android.fullcloud.network.retrofit.params.LoginParams;
import com.pelmezo.android.fullcloud.network.retrofit.params.PushRegisterParams;
import com.pelmezo.android.fullcloud.network.retrofit.params.SendMessageParams;
import com.pelmezo.android.fullcloud.network.retrofit.response.AppConfig;
import com.pelmezo.android.fullcloud.network.retrofit.response.LoginResponse;
import com.pelmezo.android.fullcloud.network.retrofit.response.ProviderResponse;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Retrofit proxy for the whole app: getInstance fills instance once and reuses it, so
 * the interceptors, timeouts and Gson adapters set in the constructor apply to every call made
 * through service.
 */
public final class MailtimeAPIManager {

    /**
     * Proxy returned by retrofit.create; both the helpers below and outside callers invoke
     * endpoints on it directly.
     */
    public MailtimeService service;
    private Retrofit retrofit;

    private static MailtimeAPIManager instance;

    private MailtimeAPIManager(Context context) {
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Read once here and captured by the header interceptor, so every request made by this
        // manager carries the channel value found when it was constructed.
        final String channel = ChannelReader.getChannel(context);
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // header() replaces any value of the same name already on the request, so these
                // four headers always carry the values set here on every request through this
                // client, including those to absolute URLs.
                Response response = chain.proceed(chain.request().newBuilder().header("os", "android").header("client-type", "mj-android")
                        .header("channel", channel).header("client-version", "1.0.3").build());
                return response;
            }
        };

        Interceptor logInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                // This only posts a MessageEvent on the bus for its listeners; the 401 response
                // itself still goes back to the caller unchanged.
                if (401 == response.code()) {
                    Logger.logWarning("Need re-authentication!!!");
                    MessageEvent reAuthEvent = new MessageEvent();
                    BusProvider.getBus().post(reAuthEvent);
                }
                return response;
            }
        };

        // Each timeout is 30 seconds. OkHttp rejects a protocol list that lacks HTTP_1_1, so it
        // must stay if this list changes; HTTP_2 is used where the server negotiates it.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .protocols(Arrays.asList(
                        Protocol.HTTP_1_1, Protocol.HTTP_2));
        // The headers, the 401 watcher and the backend setting's host rewrite.
        okHttpClientBuilder.interceptors().add(headerInterceptor);
        // Application interceptors run in the order they are added, so the 401 check sees each
        // response only after the backend interceptor has handled the request.
        okHttpClientBuilder.interceptors().add(logInterceptor);
        okHttpClientBuilder.interceptors().add(OkHttpClients.BACKEND_INTERCEPTOR);

        final OkHttpClient client = okHttpClientBuilder.build();

        // The anonymous TypeToken subclass keeps the generic argument, giving the exact
        // List<Label> type that getFolders and getLabels declare, so the list adapter registered
        // under it is chosen for those responses.
        TypeToken<List<Label>> labelListTypeToken = new TypeToken<List<Label>>(){};
        Type labelListType = labelListTypeToken.getType();
        // Type of the List<MailThread> that every getThreads overload returns, so those responses
        // go to the list adapter registered under it.
        TypeToken<List<MailThread>> participantListTypeToken = new TypeToken<List<MailThread>>(){};
        Type participantListType = participantListTypeToken.getType();
        // Each deserializer applies to the type it is registered under, not the one its name
        // suggests. For example, Label is read by AccountDeserializer. The list adapters match the
        // exact List types the service returns.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Label.class, new AccountDeserializer())
                .registerTypeAdapter(MailThread.class, new ParticipantDeserializer())
                .registerTypeAdapter(ConversationThread.class, new LabelDeserializer())
                .registerTypeAdapter(labelListType, new AccountListDeserializer())
                .registerTypeAdapter(participantListType, new ParticipantListDeserializer())
                .registerTypeAdapter(Message.class, new MessageDeserializer())
                .registerTypeAdapter(AccountInfo.class, new ThreadDeserializer())
                .create();

        // Retrofit setup: base URL (must end in "/"), call factory, converters and the Rx call
        // adapter. The text converter goes in before the Gson converter. It answers only for
        // String, so getMessageBody's String reaches it, while every other type falls through to
        // Gson.
        retrofit = new Retrofit.Builder()
                .baseUrl("https://api.backend.example/")
                .client(client)
                .addConverterFactory(new TextConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();

        // Every call on service goes through the proxy created with this retrofit instance.
        service = retrofit.create(MailtimeService.class);
    }

    /**
     * Creates the manager on the first call, using the object from Mailtime.getInstance() as the
     * context; later calls return that same object and never rebuild the client.
     */
    public static MailtimeAPIManager getInstance() {
        if (instance == null) {
            Mailtime context = Mailtime.getInstance();
            instance = new MailtimeAPIManager(context);
        }
        return instance;
    }

    public interface MailtimeService {
        @GET("contacts")
        rx.Observable<List<UserProfile>> getContacts(@Header("Authorization") String basetoken,
                                                        @Query("important") String includeImportant);

        @GET("folders")
        rx.Observable<List<Label>> getFolders(@Header("Authorization") String basetoken);

        @GET("labels")
        rx.Observable<List<Label>> getLabels(@Header("Authorization") String basetoken);

        /**
         * LoginParams is written as a JSON body by the Gson converter, and no Authorization header
         * is attached.
         */
        @POST("auth/login")
        rx.Observable<LoginResponse> login(@Body LoginParams params);

        /**
         * The absolute URL sends this request to that host instead of the base URL; version is a
         * primitive int, so v is always sent.
         */
        @GET("https://service.backend.example/app/android/config")
        @Headers("Content-Type:application/json")
        rx.Observable<AppConfig> getAppConfig(@Query("client_type") String ClientType,
                                                 @Query("channel") String channel,
                                                 @Query("v") int version,
                                                 @Query("lang") String language);

        @Headers("Content-Type:application/json")
        @GET("https://service.backend.example/invitations")
        rx.Observable<ReferralInfo> fetchInvitationList(@Header("Authorization") String basetoken);

        @Headers("Content-Type:application/json")
        @POST("https://service.backend.example/invitations/send")
        rx.Observable<Void> sendInvitations(@Header("Authorization") String basetoken,
                                                    @Body Map params);

        @POST("https://service.backend.example/register")
        @Headers("Content-Type:application/json")
        rx.Observable<Void> registerPush(@Body PushRegisterParams params);

        /**
         * POST with no body parameter, so the request carries an empty body.
         */
        @POST("delta/latest_cursor")
        rx.Observable<CursorInfo> getLatestCursor(@Header("Authorization") String basetoken);

        /**
         * Passing null for the cursor, view or include_types drops that key from the query.
         */
        @GET("delta")
        rx.Observable<DeltaPage> getDeltas(@Header("Authorization") String basetoken,
                                                 @Query("cursor") String migrationCursor,
                                                 @Query("view") String view,
                                                 @Query("include_types") String includeTypes);

        @Headers("Content-Type:application/json")
        @PUT("message/{id}")
        rx.Observable<Message> moveMessage(@Header("Authorization") String basetoken,
                                              @Path("id") String messageId,
                                              @Body Map params);

        @GET("account/access-token")
        rx.Observable<Reference> getMDTToken(@Header("Authorization") String basetoken);

        @GET("messages/{id}/body")
        rx.Observable<String> getMessageBody(@Header("Authorization") String basetoken,
                                                @Path("id") String messageId);

        /**
         * receivedBefore is a boxed Long, so passing null drops received_before and leaves
         * thread_id as the only filter.
         */
        @GET("messages")
        rx.Observable<List<Message>> fetchMessagesInThreadBefore(@Header("Authorization") String basetoken,
                                                                    @Query("thread_id") String threadId,
                                                                    @Query("received_before") Long receivedBefore);

        @GET("messages/{id}/")
        rx.Observable<Message> getMessage(@Header("Authorization") String basetoken,
                                                @Path("id") String messageId);

        /**
         * The overloads differ by parameter types and order. This one takes a primitive boolean,
         * so important is always sent, and it pages by offset.
         */
        @GET("threads")
        rx.Observable<List<MailThread>> getThreads(@Header("Authorization") String basetoken,
                                                         @Query("in") String labelId,
                                                         @Query("offset") int offset,
                                                         @Query("limit") int limit,
                                                         @Query("view") String view,
                                                         @Query("important") boolean importantOnly);

        /**
         * The boxed Boolean and Long parameters may be null, which drops the matching query key;
         * fetchThreadsAfter uses this overload.
         */
        @GET("threads")
        rx.Observable<List<MailThread>> getThreads(@Header("Authorization") String basetoken,
                                                         @Query("in") String labelId,
                                                         @Query("important") Boolean importantOnly,
                                                         @Query("last_message_before") Long beforeTimestamp,
                                                         @Query("last_message_after") Long afterTimestamp,
                                                         @Query("offset") int offset,
                                                         @Query("limit") int limit,
                                                         @Query("view") String view);

        /**
         * This overload sends no offset and pages by last_message_before instead;
         * fetchThreadsBefore uses it.
         */
        @GET("threads")
        rx.Observable<List<MailThread>> getThreads(@Header("Authorization") String basetoken,
                                                         @Query("in") String labelId,
                                                         @Query("last_message_before") Long beforeTimestamp,
                                                         @Query("limit") int limit,
                                                         @Query("view") String view,
                                                         @Query("important") Boolean importantOnly);

        @POST("send")
        rx.Observable<Message> sendMessage(@Header("Authorization") String basetoken,
                                                  @Body SendMessageParams params);

        @GET("account")
        rx.Observable<AccountInfo> getAccount(@Header("Authorization") String basetoken);

        @PUT("account")
        rx.Observable<Void> updateAccount(@Header("Authorization") String basetoken,
                                                  @Body Map params);

        @Headers("Content-Type:application/json")
        @PUT("threads/{id}")
        rx.Observable<ConversationThread> updateThread(@Header("Authorization") String basetoken,
                                                             @Path("id") String threadId,
                                                             @Body Map params);

        /**
         * Same endpoint as updateThread, except that the caller picks the Content-Type for each
         * call through the header parameter.
         */
        @PUT("threads/{id}")
        rx.Observable<ConversationThread> moveThread(@Header("Authorization") String basetoken,
                                                           @Header("Content-Type") String contentType,
                                                           @Path("id") String threadId,
                                                           @Body Map params);

        @POST("optout")
        rx.Observable<Void> optOut(@Header("Authorization") String basetoken, @Body Map params);

        /**
         * Sends only the two query values and no Authorization header.
         */
        @GET("auth/provider")
        rx.Observable<ProviderResponse> getProvider(@Query("email") String email,
                                                       @Query("client") String client);

        @POST("https://queue.service.example/share")
        rx.Observable<Void> reportShare(@Query("device_id") String deviceId);
    }

    /**
     * Joins the label ids with commas into a single value for the in parameter, so {"a","b"} gives
     * "a,b", and asks for up to 50 expanded threads last active before beforeTimestamp. An empty
     * labels array yields an empty in value, and a null showimportantonly drops the important key.
     */
    public final rx.Observable<List<MailThread>> fetchThreadsBefore(String gmailid, String[] labels, long beforeTimestamp, Boolean showimportantonly) {
        final String basetoken = Util.getBasicAuthToken(gmailid);
        String labelId = TextUtils.join(",", Arrays.asList(labels));
        return service.getThreads(basetoken, labelId, beforeTimestamp, 50, "expanded", showimportantonly);
    }

    public final rx.Observable<List<MailThread>> fetchThreadsAfter(String gmailid, String[] labels, Boolean showimportantonly, long afterTimestamp) {
        Logger.logDebug("API called!!!");
        final String basetoken = Util.getBasicAuthToken(gmailid);
        final String labelId = TextUtils.join(",", Arrays.asList(labels));
        // A negative afterTimestamp means no lower bound: it becomes null and last_message_after
        // is left out. For example, -1 sends no such key, while 1500 sends
        // last_message_after=1500.
        final Long fromTimestamp = afterTimestamp >= 0 ? afterTimestamp:null;
        // The upper bound is the current time in seconds (milliseconds divided by 1000), with
        // offset 0 and a limit of 10, so one call returns at most ten threads.
        return service.getThreads(basetoken, labelId, showimportantonly, System.currentTimeMillis()/1000, fromTimestamp, 0, 10, "expanded");
    }

    public final rx.Observable<List<UserProfile>> getContacts2(String gmailid) {
        final String basetoken = Util.getBasicAuthToken(gmailid);
        String showImportant = "true";
        // This helper always asks the contacts endpoint for important=true.
        return service.getContacts(basetoken, showImportant);
    }

    /**
     * Builds a one-entry body map for a Label. When mObject equals "folder", the map holds
     * folder_id with the id as a string; otherwise it holds label_ids with a one-element String
     * array, which Gson writes as a JSON array. mObject must not be null, because equals is called
     * on it.
     */
    public static Map buildFolderLabelParams(Label folder) {
        Map params = new HashMap(1);
        JSONObject json = new JSONObject();
        try {
            if (folder.mObject.equals("folder")) {
                json.put("folder_id", folder.mId);
                params.put("folder_id", folder.mId);
            } else {
                JSONArray idArray = new JSONArray();
                idArray.put(folder.mId);
                json.put("label_ids", idArray);
                params.put("label_ids", new String[]{folder.mId});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Derives the Authorization value from the account id, as the other helpers do, then requests
     * the account; the response is read by the adapter registered for AccountInfo.
     */
    public final rx.Observable<AccountInfo> getAccount2(String gmailid) {
        final String basetoken = Util.getBasicAuthToken(gmailid);
        return service.getAccount(basetoken);
    }

    /**
     * Reports a share made from the queue page, for this device.
     */
    public final rx.Observable<Void> reportShare(String deviceId) {
        // Goes to the absolute queue URL with device_id as its only query value and no
        // Authorization header.
        return service.reportShare(deviceId);
    }

}
