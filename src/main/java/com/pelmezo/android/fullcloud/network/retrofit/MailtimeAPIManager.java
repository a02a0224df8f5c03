package com.pelmezo.android.fullcloud.network.retrofit;

import android.content.Context;
import android.text.TextUtils;

import c.ac;
import c.t;
import c.u;
import c.x;
import c.y;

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
import com.pelmezo.android.fullcloud.network.retrofit.params.LoginParams;
import com.pelmezo.android.fullcloud.network.retrofit.params.PushRegisterParams;
import com.pelmezo.android.fullcloud.network.retrofit.params.SendMessageParams;
import com.pelmezo.android.fullcloud.network.retrofit.response.AppConfig;
import com.pelmezo.android.fullcloud.network.retrofit.response.LoginResponse;
import com.pelmezo.android.fullcloud.network.retrofit.response.ProviderResponse;

import e.a.a.i;
import e.c.k;
import e.c.s;
import e.n;
import e.n$1;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MailtimeAPIManager {

    public MailtimeService service;
    private n retrofit;

    private static MailtimeAPIManager instance;

    private MailtimeAPIManager(Context context) {
        c.b.a_2 logger = new c.b.a_2();
        int level = c.b.a_2.a_3.d;
        // A level of 0 is rejected before it is stored. The message treats 0 as a missing level.
        if (level == 0) {
            throw new NullPointerException("level == null. Use Level.NONE instead.");
        }
        logger.a = level;

        final String channel = ChannelReader.getChannel(context);
        // Adds four headers to every request this client sends. The channel comes from the Context
        // at construction, and client-version is fixed at "1.0.3".
        u headerInterceptor = new u() {
            @Override
            public ac a(a_2 chain) throws IOException {
                ac response = chain.a(chain.a().a().b("os", "android").b("client-type", "mj-android")
                        .b("channel", channel).b("client-version", "1.0.3").a());
                return response;
            }
        };

        u logInterceptor = new u() {
            @Override
            public ac a(a_2 chain) throws IOException {
                ac response = chain.a(chain.a());
                if (401 == response.c_4) {
                    Logger.logWarning("Need re-authentication!!!");
                    MessageEvent reAuthEvent = new MessageEvent();
                    BusProvider.getBus().post(reAuthEvent);
                }
                return response;
            }
        };

        // Each of the three timeouts is 30 seconds. The protocol list offers HTTP/1.1 and HTTP/2.
        x.a_2 okHttpClientBuilder = new x.a_2()
                .a(30, TimeUnit.SECONDS)
                .c(30, TimeUnit.SECONDS)
                .b(30, TimeUnit.SECONDS)
                .a(Arrays.asList(
                        y.HTTP_1_1, y.HTTP_2));
        // This is the only interceptor added to the builder.
        okHttpClientBuilder.e.add(headerInterceptor);

        final x client = okHttpClientBuilder.a();

        TypeToken<ArrayList<Label>> labelListTypeToken = new TypeToken<ArrayList<Label>>(){};
        Type labelListType = labelListTypeToken.getType();
        TypeToken<ArrayList<MailThread>> participantListTypeToken = new TypeToken<ArrayList<MailThread>>(){};
        Type participantListType = participantListTypeToken.getType();
        // Each deserializer applies to the type it is registered under, not the one its name
        // suggests. For example, Label is read by AccountDeserializer. The list adapters match the
        // exact ArrayList types from the two tokens.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Label.class, new AccountDeserializer())
                .registerTypeAdapter(MailThread.class, new ParticipantDeserializer())
                .registerTypeAdapter(ConversationThread.class, new LabelDeserializer())
                .registerTypeAdapter(labelListType, new AccountListDeserializer())
                .registerTypeAdapter(participantListType, new ParticipantListDeserializer())
                .registerTypeAdapter(Message.class, new MessageDeserializer())
                .registerTypeAdapter(AccountInfo.class, new ThreadDeserializer())
                .create();

        // Retrofit setup: base URL, call factory, converters and the Rx call adapter.
        n.a_2 retrofitBuilder = new n.a_2();
        // The base URL must be accepted (a null result from t.e throws) and must end in "/". That
        // leaves an empty last path segment, and relative paths such as "threads" are resolved
        // beneath it. Without the trailing slash this throws.
        e.p.a("https://api.backend.example/", "baseUrl == null");
        t baseUrl = t.e("https://api.backend.example/");
        if (baseUrl == null) {
            throw new IllegalArgumentException(new StringBuilder("Illegal URL: ").append("https://api.backend.example/")
                    .toString());
        }
        e.p.a(baseUrl, "baseUrl == null");
        List<String> pathSegments = baseUrl.d;
        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
            throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
        }
        retrofitBuilder.c = baseUrl;
        retrofitBuilder.b = e.p.a((c.e_2.a_2) e.p.a(client, "client == null"), "factory == null");
        // The text converter goes in before the Gson converter. It answers only for String, so
        // getMessageBody's String reaches it, while every other type falls through to Gson.
        n.a_2 withTextConverter = retrofitBuilder.a(new TextConverterFactory());
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        n.a_2 withGsonConverter = withTextConverter.a(new e.b.a.a_2(gson));
        i callAdapterFactory = new i();
        withGsonConverter.e_4.add(e.p.a(callAdapterFactory, "factory == null"));
        if (withGsonConverter.c == null) {
            throw new IllegalStateException("Base URL required.");
        }
        c.e_2.a_2 configuredCallFactory = withGsonConverter.b;
        // A null factory falls back to new x(). Here b was set from client above, so the
        // configured client with its timeouts and headers is used.
        c.e_2.a_2 callFactory = configuredCallFactory == null ? new x() : configuredCallFactory;
        Executor configuredExecutor = withGsonConverter.f;
        Executor executor = configuredExecutor == null ? withGsonConverter.a.b() : configuredExecutor;
        // The list is copied, then the default built from a(executor) is appended. The factory
        // added above therefore always comes before that default.
        List adapterFactories = new ArrayList<>(withGsonConverter.e_4);
        adapterFactories.add(withGsonConverter.a.a(executor));
        // Capacity is size + 1 for the extra entry, which is placed first, ahead of the text and
        // Gson converters.
        List converterFactories = new ArrayList<>(withGsonConverter.d.size() + 1);
        converterFactories.add(new e.a_2());
        converterFactories.addAll(withGsonConverter.d);
        // Both lists are fresh copies wrapped read-only, so later changes to the builder's lists
        // don't reach this instance.
        retrofit = new n(callFactory, withGsonConverter.c, Collections.unmodifiableList(converterFactories),
                Collections.unmodifiableList(adapterFactories), executor, withGsonConverter.g);

        n createdRetrofit = retrofit;
        e.p.a(MailtimeService.class);
        if (createdRetrofit.f) {
            createdRetrofit.a(MailtimeService.class);
        }
        // Every call on service goes through the n$1 handler created with this retrofit instance.
        service = (MailtimeService) Proxy.newProxyInstance(MailtimeService.class.getClassLoader(),
                new Class[]{MailtimeService.class}, new n$1(createdRetrofit, MailtimeService.class));
    }

    /**
     * Built on the first call with Mailtime.getInstance() as the Context. Later calls return that
     * same object, so the channel header and client settings stay fixed for its lifetime.
     */
    public static MailtimeAPIManager getInstance() {
        if (instance == null) {
            Mailtime context = Mailtime.getInstance();
            instance = new MailtimeAPIManager(context);
        }
        return instance;
    }

    /**
     * Paths without a scheme are relative to the base URL. The absolute ones address
     * service.backend.example instead.
     */
    public interface MailtimeService {
        @e.c.f_2(a = "contacts")
        rx.f_2<List<UserProfile>> getContacts(@e.c.i(a = "Authorization") String basetoken,
                                                        @e.c.t(a = "important") String includeImportant);

        @e.c.f_2(a = "folders")
        rx.f_2<List<Label>> getFolders(@e.c.i(a = "Authorization") String basetoken);

        @e.c.f_2(a = "labels")
        rx.f_2<List<Label>> getLabels(@e.c.i(a = "Authorization") String basetoken);

        @e.c.o(a = "auth/login")
        rx.f_2<LoginResponse> login(@e.c.a_2 LoginParams params);

        @e.c.f_2(a = "https://service.backend.example/app/android/config")
        @k(a = "Content-Type:application/json")
        rx.f_2<AppConfig> getAppConfig(@e.c.t(a = "client_type") String ClientType,
                                                 @e.c.t(a = "channel") String channel,
                                                 @e.c.t(a = "v") int version,
                                                 @e.c.t(a = "lang") String language);

        @k(a = "Content-Type:application/json")
        @e.c.f_2(a = "https://service.backend.example/invitations")
        rx.f_2<ReferralInfo> fetchInvitationList(@e.c.i(a = "Authorization") String basetoken);

        @k(a = "Content-Type:application/json")
        @e.c.o(a = "https://service.backend.example/invitations/send")
        rx.f_2<Void> sendInvitations(@e.c.i(a = "Authorization") String basetoken,
                                                    @e.c.a_2 Map params);

        @e.c.o(a = "https://service.backend.example/register")
        @k(a = "Content-Type:application/json")
        rx.f_2<Void> registerPush(@e.c.a_2 PushRegisterParams params);

        @e.c.o(a = "delta/latest_cursor")
        rx.f_2<CursorInfo> getLatestCursor(@e.c.i(a = "Authorization") String basetoken);

        @e.c.f_2(a = "delta")
        rx.f_2<DeltaPage> getDeltas(@e.c.i(a = "Authorization") String basetoken,
                                                 @e.c.t(a = "cursor") String migrationCursor,
                                                 @e.c.t(a = "view") String view,
                                                 @e.c.t(a = "include_types") String includeTypes);

        @k(a = "Content-Type:application/json")
        @e.c.p(a = "message/{id}")
        rx.f_2<Message> moveMessage(@e.c.i(a = "Authorization") String basetoken,
                                              @s(a = "id") String messageId,
                                              @e.c.a_2 Map params);

        @e.c.f_2(a = "account/access-token")
        rx.f_2<Reference> getMDTToken(@e.c.i(a = "Authorization") String basetoken);

        @e.c.f_2(a = "messages/{id}/body")
        rx.f_2<String> getMessageBody(@e.c.i(a = "Authorization") String basetoken,
                                                @s(a = "id") String messageId);

        @e.c.f_2(a = "messages")
        rx.f_2<List<Message>> fetchMessagesInThreadBefore(@e.c.i(a = "Authorization") String basetoken,
                                                                    @e.c.t(a = "thread_id") String threadId,
                                                                    @e.c.t(a = "received_before") Long receivedBefore);

        @e.c.f_2(a = "messages/{id}/")
        rx.f_2<Message> getMessage(@e.c.i(a = "Authorization") String basetoken,
                                                @s(a = "id") String messageId);

        /**
         * Three overloads share the "threads" path and differ only in parameter types. Callers
         * pick one by the exact types they pass.
         */
        @e.c.f_2(a = "threads")
        rx.f_2<List<MailThread>> getThreads(@e.c.i(a = "Authorization") String basetoken,
                                                         @e.c.t(a = "in") String labelId,
                                                         @e.c.t(a = "offset") int offset,
                                                         @e.c.t(a = "limit") int limit,
                                                         @e.c.t(a = "view") String view,
                                                         @e.c.t(a = "important") boolean importantOnly);

        @e.c.f_2(a = "threads")
        rx.f_2<List<MailThread>> getThreads(@e.c.i(a = "Authorization") String basetoken,
                                                         @e.c.t(a = "in") String labelId,
                                                         @e.c.t(a = "important") Boolean importantOnly,
                                                         @e.c.t(a = "last_message_before") Long beforeTimestamp,
                                                         @e.c.t(a = "last_message_after") Long afterTimestamp,
                                                         @e.c.t(a = "offset") int offset,
                                                         @e.c.t(a = "limit") int limit,
                                                         @e.c.t(a = "view") String view);

        @e.c.f_2(a = "threads")
        rx.f_2<List<MailThread>> getThreads(@e.c.i(a = "Authorization") String basetoken,
                                                         @e.c.t(a = "in") String labelId,
                                                         @e.c.t(a = "last_message_before") Long beforeTimestamp,
                                                         @e.c.t(a = "limit") int limit,
                                                         @e.c.t(a = "view") String view,
                                                         @e.c.t(a = "important") Boolean importantOnly);

        @e.c.o(a = "send")
        rx.f_2<Message> sendMessage(@e.c.i(a = "Authorization") String basetoken,
                                                  @e.c.a_2 SendMessageParams params);

        @e.c.f_2(a = "account")
        rx.f_2<AccountInfo> getAccount(@e.c.i(a = "Authorization") String basetoken);

        @e.c.p(a = "account")
        rx.f_2<Void> updateAccount(@e.c.i(a = "Authorization") String basetoken,
                                                  @e.c.a_2 Map params);

        @k(a = "Content-Type:application/json")
        @e.c.p(a = "threads/{id}")
        rx.f_2<ConversationThread> updateThread(@e.c.i(a = "Authorization") String basetoken,
                                                             @s(a = "id") String threadId,
                                                             @e.c.a_2 Map params);

        /**
         * The Content-Type header is given per call here, not fixed by annotation.
         */
        @e.c.p(a = "threads/{id}")
        rx.f_2<ConversationThread> moveThread(@e.c.i(a = "Authorization") String basetoken,
                                                           @e.c.i(a = "Content-Type") String contentType,
                                                           @s(a = "id") String threadId,
                                                           @e.c.a_2 Map params);

        @e.c.o(a = "optout")
        rx.f_2<Void> optOut(@e.c.i(a = "Authorization") String basetoken, @e.c.a_2 Map params);

        @e.c.f_2(a = "auth/provider")
        rx.f_2<ProviderResponse> getProvider(@e.c.t(a = "email") String email,
                                                       @e.c.t(a = "client") String client);
    }

    /**
     * Labels are joined with commas, e.g. {"a", "b"} becomes "a,b" and an empty array becomes "".
     * The long timestamp boxes to Long, which selects the overload with limit 50 and the
     * "expanded" view.
     */
    public final rx.f_2<List<MailThread>> fetchThreadsBefore(String gmailid, String[] labels, long beforeTimestamp, Boolean showimportantonly) {
        final String basetoken = Util.getBasicAuthToken(gmailid);
        String labelId = TextUtils.join(",", Arrays.asList(labels));
        return service.getThreads(basetoken, labelId, beforeTimestamp, 50, "expanded", showimportantonly);
    }

    /**
     * A negative afterTimestamp is sent as null rather than as a lower bound. The upper bound is
     * the current time in seconds, e.g. 1700000000123 ms becomes 1700000000. The page is offset 0,
     * limit 10.
     */
    public final rx.f_2<List<MailThread>> fetchThreadsAfter(String gmailid, String[] labels, Boolean showimportantonly, long afterTimestamp) {
        Logger.logDebug("API called!!!");
        final String basetoken = Util.getBasicAuthToken(gmailid);
        final String labelId = TextUtils.join(",", Arrays.asList(labels));
        final Long fromTimestamp = afterTimestamp >= 0 ? afterTimestamp:null;
        return service.getThreads(basetoken, labelId, showimportantonly, System.currentTimeMillis()/1000, fromTimestamp, 0, 10, "expanded");
    }

    /**
     * This always asks for important contacts by sending "true".
     */
    public final rx.f_2<List<UserProfile>> getContacts2(String gmailid) {
        final String basetoken = Util.getBasicAuthToken(gmailid);
        String showImportant = "true";
        return service.getContacts(basetoken, showImportant);
    }

    /**
     * Returns a map with exactly one key. A "folder" object gets folder_id as a plain id; anything
     * else gets label_ids as a one-element String array. A null mObject throws
     * NullPointerException.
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

    public final rx.f_2<AccountInfo> getAccount2(String gmailid) {
        final String basetoken = Util.getBasicAuthToken(gmailid);
        return service.getAccount(basetoken);
    }

}
