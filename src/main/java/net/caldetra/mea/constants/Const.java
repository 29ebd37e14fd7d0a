/*
 * Collects app-wide constants: the preference file name, web addresses, and directory names used
 * under the internal and external roots. It also holds integer codes for requests, menu positions
 * and visibility, participant display and sorting, plus rating question types, video and info-page
 * modes, and an intent key.
 */
package net.caldetra.mea.constants;

/**
 * Basic constant values.
 * 
 */
public class Const {
    // GlobalPreferences
    public static final String meaSharedPrevs = "net.caldetra.meaPrefs";

    // Urls & Dirs
    public static final String caldetraUrl = "http://vendor.example/";
    public static final String facebookUrl = "https://www.facebook.com/exampleEventPage";
    /**
     * Ends with %23, the URL-encoded '#', so a tag appended to it becomes a hashtag search.
     */
    public static final String twitterUrl = "https://twitter.com/search?q=%23";
    public static final String rootDir = "MEA";
    /**
     * Directory names carry a leading slash so they can be appended straight to a root path. On
     * first start, Main creates genericContentDir, cashedPicturesDir and cachedDocumentsDir under
     * the internal root, and cachedDocumentsDir under the external one.
     */
    public static final String cashedPicturesDir = "/CashedPictures/";
    public static final String genericContentDir = "/GenericContent";
    public static final String cachedDocumentsDir = "/CachedDocuments/";
    public static final String photosDir = "/Photos";
    public static final String slash = "/";

    // Files
    public static final String pdf = "pdf";

    // Result Actions
    public static final int MAKE_GET_REQUEST = 0;
    public static final int MAKE_POST_REQUEST = 1;
    public static final int MAKE_POST_REQUEST_WITH_PARAMS = 2;

    // SlideMenu Position
    public static final int MAIN_CONTENT_POSITION = 0;
    public static final int MENU_POSITION = 1;

    // Menu visibility & Settings-MainView / Settings-PasswordView
    public static final int MENU_VISIBILITY_FOR_ALL = 0;
    public static final int MENU_VISIBILITY_FOR_LOGGED_OUT = 1;
    public static final int MENU_VISIBILITY_FOR_LOGGED_IN = 2;
    /**
     * The settings view codes reuse the values 0 and 1 of the menu visibility codes, so a code has
     * meaning only within its own group; the same holds for the other 0-based groups below.
     */
    public static final int SETTINGS_MAIN_VIEW = 1;
    public static final int SETTINGS_PASSWORD_VIEW = 0;

    // Show Participants Type
    public static final int SHOW_PARTICIPANTS_BY_NAME = 0;
    public static final int SHOW_PARTICIPANTS_BY_COMPANY = 1;
    public static final int SHOW_PARTICIPANTS_BY_BESTMATCH = 2;
    public static final int SHOW_EXHIBITOR_FAVORITE = 3;

    // Rating Types
    public static final String MULTIPLE_QUESTION_TYPE = "multiple";
    public static final String SINGLE_QUESTION_TYPE = "single";
    public static final String TEXT_QUESTION_TYPE = "text";
    public static final String INPUT_QUESTION_TYPE = "input";

    // Member List Sorting Types
    public static final int SORT_A_TO_Z = 0;
    public static final int SORT_Z_TO_A = 1;

    // Photo Actions
    public static final String CROPPED_MEMBER_PHOTO_LOCATION = "/mea_temporary_cropped_member_photo.png";

    public static final int CIV_KEEP_HEIGHT_RATIO = -1;
    public static final int CIV_KEEP_WIDTH_RATIO = -1;

    // Bundle Arguments
    public static final int SHOW_YOUTUBE_VIDEO_IN_PLUGIN = 0;
    public static final int SHOW_VIDEO_RAW = 1;
    public static final int SHOW_VIDEO_STREAM = 2;
    public static final int SHOW_YOUTUBE_VIDEO_IN_MEDIAPLAYER = 3;
    public static final int SHOW_IMPRINT = 0;
    public static final int SHOW_POLICY = 1;
    public static final int SHOW_REALIZATION = 2;

    // Member sorting
    public static final int USE_LASTNAME_SORTING = 0;
    public static final int USE_COMPANY_SORTING = 1;
    public static final int USE_BESTMATCH_SORTING = 2;

    // Intents Keys
    public static final String newChatMessages = "NEW_CHAT_MESSAGES";

}
