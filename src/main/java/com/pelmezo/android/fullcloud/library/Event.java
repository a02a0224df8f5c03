/*
 * Defines string constants for analytics: parameter keys, the values allowed for some of them,
 * event names and user property names. Each key is placed just before its values, and event names
 * are grouped by screen or flow. Some values repeat under different keys, for example
 * MESSAGE_TYPE_NORMAL and COMPOSE_TYPE_NORMAL are both Normal, so a value alone does not show
 * which key it belongs to.
 */
package com.pelmezo.android.fullcloud.library;

public class Event {

    // Required Parameters
    // 1. Provider Type
    public static final String PROVIDER_TYPE = "Provider Type";
    // 2. Mode
    public static final String MODE = "Mode";
    /**
     * Values for the MODE key, covering new, reply, reply-to-all and forward.
     */
    public static final String NEW_EMAIL_MODE = "New email Mode";
    public static final String REPLY_MODE = "Reply Mode";
    public static final String REPLY_TO_ALL_MODE = "Reply To All Mode";
    public static final String FORWARD_MODE = "Forward Mode";
    // 3. Success
    public static final String SUCCESS = "Success";
    // 4. (Message Type
    public static final String MESSAGE_TYPE = "Message Type";
    /**
     * Values for MESSAGE_TYPE; the normal one shares its text with COMPOSE_TYPE_NORMAL.
     */
    public static final String MESSAGE_TYPE_NORMAL= "Normal";
    public static final String MESSAGE_TYPE_VOICE = "Voice Mail";
    // 5. Attachments Count
    public static final String COUNT = "Count";
    // 10. Account Count
    public static final String ACCOUNT_COUNT = "Account Count";
    // 11. Add Account Type
    public static final String ADD_ACCOUNT_TYPE = "Add Account From";
    /**
     * Values for ADD_ACCOUNT_TYPE, naming where the add-account flow was started.
     */
    public static final String ADD_ACCOUNT_TYPE_SETTINGS = "Settings";
    public static final String ADD_ACCOUNT_TYPE_DRAWER = "Drawer";
    // 12. Add Account Time
    public static final String ADD_ACCOUNT_TIME = "Days after App Installed";
    // 13 Count Message
    public static final String COUNT_MESSAGE = "Count Message";
    // 14 Enabled
    public static final String ENABLED = "Enabled";
    // Optional Parameters
    // 2. Login Fail Type
    public static final String LOGIN_FAIL_TYPE = "Login Fail Type";
    /**
     * Values for LOGIN_FAIL_TYPE, one per login failure cause.
     */
    public static final String LOGIN_FAIL_TYPE_AUTH_ERROR = "Authorization Failed";
    public static final String LOGIN_FAIL_TYPE_ACCOUNT_NOT_FOUND = "Account Not Found";
    public static final String LOGIN_FAIL_TYPE_ACCESS_DENIED = "Access Denied";
    // 3. Compose Type
    public static final String COMPOSE_TYPE = "Compose Type";
    /**
     * Values for COMPOSE_TYPE.
     */
    public static final String COMPOSE_TYPE_NORMAL = "Normal";
    public static final String COMPOSE_TYPE_NONE= "None";
    public static final String COMPOSE_TYPE_FROM_CONTACT = "From Contact";
    // 4. Notification Type
    public static final String NOTIFICATION_TYPE = "Notification Type";
    /**
     * Values for NOTIFICATION_TYPE, matching the three notification settings: off, smart and all.
     */
    public static final String NOTIFICATION_TYPE_NONE= "Notification Off";
    public static final String NOTIFICATION_TYPE_SMART = "Smart Notification";
    public static final String NOTIFICATION_TYPE_ALL = "Show All Notification";

    // Events list
    public static final String FIRST_LAUNCH = "Initial Launch";
    /**
     * Event names for user actions; most pair a verb with its object, such as Mark Archive or
     * Toggle Unread.
     */
    public static final String CLICK_COMPOSE = "Click Compose";
    public static final String SEND_MESSAGE = "Send Message";
    public static final String SEARCH_LOCAL = "Search Local";
    public static final String SEARCH_CLOUD = "Search Cloud";
    public static final String TOGGLE_NOTIFICATION = "Toggle Notification";
    public static final String MARK_IMPORTANT = "Mark Important";
    public static final String MARK_UNIMPORTANT = "Mark Unimportant";
    /**
     * The Mark events name the target state, so archive, trash and mailbox moves are separate
     * events rather than one with a parameter.
     */
    public static final String MARK_ARCHIVE = "Mark Archive";
    public static final String MARK_TRASH = "Mark Trash";
    public static final String MARK_MAILBOX = "Mark Mailbox";
    public static final String TOGGLE_UNREAD = "Toggle Unread";
    public static final String ADD_IMPORTANT_CONTACT = "Add Important Contact";
    public static final String ADD_NEW_CONTACT = "Add New Contact";
    public static final String RE_AUTHORIZATION = "Re-Authorization";
    public static final String ADD_ACCOUNT = "Add Account";
    public static final String REMOVE_ACCOUNT = "Remove Account";
    public static final String EDIT_SIGNATURE = "Edit Signature";
    public static final String ADVANCED_CONFIGURATION = "Advanced Configuration";
    public static final String APP_UPGRADE = "App Upgrade";
    public static final String ADD_PICTURE = "Add Picture";
    // App Flyer event
    public static final String AF_G_SUCCESS = "success_g_login";
    public static final String AF_G_FAIL = "fail_g_login";
    public static final String AF_NG_SUCCESS = "success_ng_login";
    public static final String AF_NG_FAIL = "fail_ng_login";

    // Drawer events
    public static final String OPEN_INBOX = "Open Inbox";
    /**
     * Drawer navigation event names, one per destination.
     */
    public static final String OPEN_ARCHIVE = "Open Archive";
    public static final String OPEN_TRASH = "Open Trash";
    public static final String OPEN_SETTINGS = "Open Settings";
    public static final String OPEN_CONTACT = "Open Contact Activity";

    // User property
    public static final String USER_PROPERTY_CHANNEL = "Channel";
    /**
     * User property keys written in CamelCase, unlike the spaced event names.
     */
    public static final String USER_PROPERTY_VERSION_CODE = "VersionCode";
    public static final String USER_PROPERTY_VERSION_NAME = "VersionName";
    public static final String USER_PROPERTY_INIT_CHANNEL = "InitChannel";

    // Login events
    public static final String AUTH_LOGIN = "SI4_NG Auth Login";
    /**
     * Login event names start with step codes such as SI4_NG or SI6-1 that belong to the sent text
     * itself, so the code cannot be inferred from the constant name.
     */
    public static final String PASSWORD_LOGIN = "SI4_NG Password Login";
    public static final String LOGIN_SUCCESS = "SI6-1 Login Success";
    public static final String LOGIN_FAILED = "SI6-2 Login Failed";
    public static final String GOOGLE_AUTH_LOGIN = "SI4_NG Google Auth Login";
    /**
     * Step codes repeat across these names, e.g. three events share SI4_NG, so the code alone does
     * not identify an event.
     */
    public static final String LOGIN_EMAIL_ENTERED = "SI3_NG Login Email Entered";
    public static final String NON_GOOGLE_LOGIN = "SI2_NG Non-Google Login";
    public static final String CUSTOM_EAS_LOGIN = "SI4_NG-2 Custom EAS Login";
    public static final String CUSTOM_IMAP_LOGIN = "SI4_NG-1 Custom IMAP LOGIN";
    public static final String INITIAL_LOGIN = "SI1 START";
    public static final String GOOGLE_LOGIN = "SI2_G Google Login";
    /**
     * The opt-out pair carries no step code.
     */
    public static final String OPT_OUT = "Opt Out";
    public static final String OPT_OUT_FAILED = "Opt Out Failed";

    // Intro events
    public static final String INTRO_START = "Intro Start";
    /**
     * Screen view events, each named View plus the screen, apart from INTRO_START above.
     */
    public static final String VIEW_INTRO = "View Intro";
    public static final String VIEW_TUTORIAL = "View Tutorial";
    public static final String VIEW_EMAIL_LOGIN = "View Email Login";
    public static final String VIEW_WEB_LOGIN = "View Web Login";
    public static final String VIEW_SPLASH = "View Splash";
    public static final String VIEW_MAIN = "View Main";
    public static final String VIEW_LOGIN = "View Login";
}
