/*
 * Holds string constants used as field names in JSON bodies and request parameters, plus a few
 * HTTP header names and fixed values. Most are lowercase snake_case; the exceptions, such as
 * Authorization, Content-Type and client-type, follow header conventions. Some names differ from
 * their values, so look up the value rather than guessing it from the name.
 */
package com.pelmezo.android.fullcloud.library;

public class Key {
    public final static String CHANNEL = "channel";

    public final static String PROVIDER_TYPE = "provider_type";
    public final static String EMAIL_ADDRESS = "email_address";
    /**
     * A media type value rather than a field name.
     */
    public final static String APPLICATION_JSON = "application/json";
    public final static String AUTHORIZATION = "Authorization";
    /**
     * Standard OAuth 2.0 token request parameter names, spelled as the protocol defines them.
     */
    public final static String CLIENT_ID = "client_id";
    public final static String REDIRECT_URI = "redirect_uri";
    public final static String GRANT_TYPE = "grant_type";
    public final static String CLIENT_SECRET = "client_secret";
    public final static String CODE = "code";

    public final static String PASSWORD = "password";
    public final static String ACCESS_TOKEN = "access_token";

    /**
     * Key for the sync state; SYNC_PROGRESS further down is a separate key.
     */
    public final static String SYNC_STATE = "sync_state";

    public final static String GCM_TOKEN = "gcm_token";
    public final static String ID = "id";
    public final static String MSG = "msg";
    public final static String ACCOUNT_ID = "account_id";
    public final static String RESPONSE = "response";
    /**
     * Same text as AuthInfo.REFRESH_TOKEN.
     */
    public static final String REFRESH_TOKEN = "refresh_token";

    public final static String CONTACTS = "contacts";
    public final static String ORGANIZATION_UNIT = "organization_unit";
    public final static String IMPORTANT = "important";
    /**
     * Paired keys for the first and last message timestamps.
     */
    public final static String FIRST_MESSAGE_TIMESTAMP = "first_message_timestamp";
    public final static String LAST_MESSAGE_TIMESTAMP = "last_message_timestamp";

    public final static String OS = "os";
    /**
     * A hyphenated key, with the two constants after it as the values defined for it in this
     * class.
     */
    public static final String CLIENT_TYPE = "client-type";
    public static final String CLIENT_TYPE_MAILTIME = "mt-android";
    public static final String CLIENT_TYPE_MAGIC_CRYSTAL = "mj-android";
    public static final String CLIENT_VERSION = "client-version";
    public static final String CLIENT = "client";
    public static final String LANGUAGE = "lang";
    public static final String VERSION = "version";

    public static final String AUTHORIZATION_URL = "authorization_url";

    public static final String CONFIG = "config";

    /**
     * Names the time the access token was last updated.
     */
    public static final String ACCESS_TOKEN_LAST_UPDATED_AT = "access_token_last_updated_at";

    public static final String SENT_FROM = "sent_from";
    public static final String OBJECT = "object";

    /**
     * Names say REFINE but values say refined.
     */
    public static final String REFINE_BODY = "refined_body";
    public static final String REFINE_HTML = "refined_html";

    public static final String NOTIFICATION_SERVICE_ACTION = "action";
    /**
     * The value is user_list, singular, though the name is USERS_LIST.
     */
    public static final String USERS_LIST = "user_list";
    public static final String SUBJECT = "subject";
    public static final String SIZE = "size";

    public static final String FOLDER = "folder";
    /**
     * Singular and plural forms are separate keys, so folder and folders are not interchangeable.
     */
    public static final String FOLDERS = "folders";
    public static final String THREAD_ID = "thread_id";
    public static final String NAMESPACE_ID = "namespace_id";
    public static final String PROVIDER = "provider";
    public static final String FILE_IDS = "file_ids";

    public static final String CLIENT_MSG_ID = "client_msg_id";
    public static final String SNIPPET = "snippet";

    public static final String UNREAD = "unread";
    public static final String STARRED = "starred";
    public static final String BODY = "body";
    public static final String FROM = "from";
    public static final String PARTICIPANTS = "participants";
    public static final String MESSAGES = "messages";

    public static final String LABELS = "labels";
    public static final String CONTENT_DISPOSITION = "content_disposition";
    public static final String LOCAL_ID = "local_id";

    /**
     * Snake_case field key; the constant after it is the hyphenated header form of the same name.
     */
    public static final String CONTENT_TYPE = "content_type";
    public static final String CONTENT_DASH_TYPE = "Content-Type";
    public static final String DATE = "date";
    public static final String CONTENT_ID = "content_id";

    public static final String FILENAME = "filename";
    public static final String FILES = "files";

    /**
     * plain_body is separate from BODY and from REFINE_BODY, giving three distinct body keys.
     */
    public static final String PLAIN_BODY = "plain_body";
    public static final String EMBEDDED_IN = "embedded_in";

    public static final String SENT_TO = "sent_to";
    public static final String REAUTH = "reauth";
    public static final String CURRENT_USER_ID = "current_user_id";
    public static final String SYNC_PROGRESS = "sync_progress";
    public static final String MESSAGE_IDS = "message_ids";
    public static final String NYLAS_TOKEN = "nylas_token";
    /**
     * expires_in is the standard OAuth 2.0 token response field.
     */
    public static final String EXPIRES_IN = "expires_in";
    public static final String EMAIL = "email";
    public static final String AVATAR_URL = "avatar_url";
    public static final String ATTACHMENT_ONLY = "attachment_only";
    public static final String DISPLAY_NAME = "display_name";
    /**
     * Recipient field keys, one per address header.
     */
    public static final String TO = "to";
    public static final String CC = "cc";
    public static final String BCC = "bcc";
    /**
     * The only constant with a lowercase name; its value is account.
     */
    public static final String account = "account";
    public static final String NAME = "name";
}
