/*
 * Holds the text constants the network layer needs to reach the conference CMS: a host URL, a
 * fixed API base path, endpoint paths, and the key names of the data exchanged with the server.
 * Only pageURL involves any computation, and it is read once when the class is initialised; every
 * other member is a plain literal. pageURL, baseURL and an endpoint concatenate, in that order,
 * into a full request address. All other members serve as lookup keys, so each value must match
 * the server's spelling exactly, whatever its Java name suggests.
 */
package net.caldetra.mea.network;

/**
 * Class containing all RequestParams
 */
@SuppressWarnings("HardCodedStringLiteral")
public class RequestDefinitions {

    /**
     * Read from the mea.cms.url system property only once, when the class is initialised, and
     * fixed after that, so the property must be set before this class is first touched. If the
     * property is not set, the literal default is used. Because this is not a compile-time
     * constant, classes that use it read it here at run time rather than holding a copy.
     */
    public static final String pageURL  = System.getProperty("mea.cms.url", "https://conference-cms.example");
    public static final String baseURL  = "/conference/api";

    // Endpoints
    public static final String eConfiguration   = "/configuration";
    /**
     * Each endpoint begins with a slash so that it can be appended straight after baseURL without
     * a separator being added.
     */
    public static final String eVersion         = "/version";
    /**
     * Register, activate, login, profile and messages all sit under "/me/", so changing that
     * prefix means editing five constants.
     */
    public static final String eRegister        = "/me/register";
    /**
     * The name says password, but the path sent is "/me/activate". Only the value matters to the
     * server.
     */
    public static final String eSendPassword    = "/me/activate";
    public static final String eLogin           = "/me/login";
    public static final String eData            = "/offline/data";
    public static final String eProfile         = "/me/profile";
    /**
     * Unlike the other endpoints this one ends in a slash, so an id can be appended directly:
     * "/members/" plus "42" gives "/members/42".
     */
    public static final String eParticipant     = "/members/";
    public static final String eChat            = "/me/messages";
    public static final String eDocuments       = "/documents";
    public static final String eQuiz            = "/quiz";
    public static final String eSurvey          = "/survey";
    public static final String ePush            = "/push";
    public static final String eEventQuestionPost  = "/eventquestion";
    /**
     * This path uses a hyphen, while the eventVoting key further down uses an underscore
     * ("event_voting"). The two are separate strings and must not be swapped.
     */
    public static final String eEventVoting        = "/event-voting";
    public static final String eEventRatingPost    = "/eventrating";
    public static final String eWeather            = "/weather";
    public static final String eTwitter            = "/twitter";
    public static final String eBeaconTracking     = "/beacon-tracking";
    public static final String eTags               = "/tags";
    public static final String eCreateLead         = "/lead/create";

    /**
     * Generic top-level keys with no prefix, so they can collide with any nested field of the same
     * name.
     */
    public static final String status           = "status";
    public static final String token            = "token";
    public static final String error            = "error";

    // Response Versions
    public static final String versionOffline   = "version_offline";
    /**
     * Three version keys that share the "version_" stem. Their stems echo the offline data, member
     * and configuration endpoints, but this class itself does not link them.
     */
    public static final String versionMember    = "version_member";
    public static final String versionConfig    = "version_config";

    /**
     * The colour keys below are plain names with no group prefix, unlike the login_ and menu_
     * groups further down.
     */
    public static final String appearance       = "appearance";
    public static final String background_color = "background_color";
    public static final String corporate_color  = "corporate_color";
    public static final String corporate_contrast_color = "corporate_contrast_color";
    public static final String lighter_content_text_color  = "lighter_content_text_color";
    public static final String content_text_color = "content_text_color";
    public static final String menu             = "menu";

    // Input params
    public static final String input_background_color = "input_background_color";
    /**
     * These input_* keys are distinct from the login_input_* keys in the next group; the two sets
     * differ only in their prefix.
     */
    public static final String input_text_color = "input_text_color";
    public static final String input_placeholder_color = "input_placeholder_color";

    // Menu registrations
    public static final String login_bg_image = "start_bg_pic";
    /**
     * The login_* names map to "start_*" values, so any search for a server key must use the
     * value, not the Java name.
     */
    public static final String login_logo = "start_logo_pic";
    /**
     * Mirrors menu_mea_logo ("mea_logo_menu"): the same stem with a different suffix, kept as two
     * separate keys.
     */
    public static final String login_mea_logo = "mea_logo_start";
    public static final String login_bg_color = "start_bg_color";
    public static final String menu_text_color = "menu_text_color";
    public static final String menu_divider_color = "menu_divider_color";
    public static final String menu_background_color = "menu_background_color";
    public static final String menu_mea_logo = "mea_logo_menu";
    public static final String list_item_background = "list_item_background_color";
    public static final String list_item_divider_color = "list_item_divider_color";
    public static final String login_input_text_color = "login_input_text_color";
    public static final String login_input_placeholder_color = "login_input_placeholder_color";
    public static final String login_input_bg_color = "login_input_background_color";
    public static final String login_text_button_color = "login_text_button_color";
    public static final String login_push_button_text_color = "login_push_button_text_color";
    public static final String login_push_button_background_color = "login_push_button_background_color";
    public static final String login_checkbox_text_color = "login_checkbox_text_color";
    public static final String login_checkbox_background_color = "login_checkbox_background_color";
    public static final String login_checkbox_foreground_color = "login_checkbox_foreground_color";

    //Beacon
    public static final String longitude = "longitude";
    /**
     * Plain coordinate keys with no beacon prefix.
     */
    public static final String latitude = "latitude";
    public static final String location = "location";

    // Events
    public static final String event = "event";
    public static final String event_id = "event_id";
    public static final String event_name = "event_name";
    public static final String event_options = "event_options";
    public static final String events = "events";
    public static final String event_desc = "event_desc";
    /**
     * Its value "detail" is the same text as the detail constant in the weather group. Editing one
     * does not change the other.
     */
    public static final String event_has_detail = "detail";
    public static final String planner = "planner";
    public static final String plannerAppointments = "planner_appointments";

    // Survey
    public static final String survey = "surveys";
    /**
     * The survey key is plural ("surveys"), while its input key is the bare word "input".
     */
    public static final String survey_input = "input";

    // Event rating
    public static final String eventrating = "eventrating";
    public static final String rating = "rating";

    // Livevoting
    public static final String livevoting = "livevoting";

    // Event survey
    public static final String eventsurvey = "eventsurvey";

    // Event Voting
    public static final String voting = "votings";
    /**
     * voting maps to the plural "votings", so its value differs from its name by an "s".
     */
    public static final String events_have_speakers = "events_have_speakers";

    // Navi
    public static final String content = "content";
    /**
     * These values drop the "content_" prefix carried by their names. content_infotext has the
     * same text, "infotext", as setup_infotext_enabled in the settings group.
     */
    public static final String content_approval = "approval";
    public static final String content_imprint = "imprint";
    public static final String content_infotext = "infotext";
    public static final String content_policy = "policy";
    public static final String authentication = "authentication";

    // Login
    public static final String user_profile = "user_profile";
    /**
     * Picture and thumbnail keys for the user profile, kept apart from the speaker and member
     * picture keys.
     */
    public static final String photo_pic = "photo_pic";
    public static final String photo_thumb = "photo_thumb";
    public static final String setup = "setup";

    // Docs
    public static final String documents_json = "documents";
    /**
     * documents_json has the same text as the documents constant at the end of the class. Either
     * one gives the same lookup.
     */
    public static final String document_name = "document_name";
    public static final String document_id = "document_id";
    public static final String document_file = "document_file";

    // Quiz
    public static final String quiz = "quiz";
    public static final String questions = "questions";
    public static final String question = "question";
    /**
     * Equal in text to question above. Since both are interned literals they are even the same
     * object, but they stay independent if either is edited.
     */
    public static final String property_question = "question";
    public static final String answers = "answers";
    /**
     * The bare keys "id" and "name" carry no prefix, unlike the prefixed id and name keys in most
     * groups.
     */
    public static final String id = "id";
    public static final String name = "name";

    // Speaker
    public static final String speaker_familyname = "speaker_familyname";
    public static final String speaker_firstname = "speaker_firstname";
    public static final String speaker_title = "speaker_title";
    public static final String speaker_company = "speaker_company";
    public static final String speaker_position = "speaker_position";
    public static final String speaker_pic = "speaker_pic";
    public static final String speaker_email = "speaker_email";
    /**
     * Kept separate from speaker_email, so the address and its flag are two fields.
     */
    public static final String speaker_email_flag = "speaker_email_flag";
    public static final String speaker_thumbnail = "speaker_thumbnail";
    public static final String speaker_setup_complete = "speaker_setup_complete";
    public static final String speaker_city = "speaker_city";
    public static final String speaker_desc = "speaker_desc";
    public static final String speaker_id = "speaker_id";
    public static final String speaker_chat = "speaker_chat";
    public static final String speaker = "speaker";
    public static final String speakers = "speakers";
    public static final String questioner = "questioner";
    /**
     * Underscore form of the voting key, distinct from the hyphenated eEventVoting path.
     */
    public static final String eventVoting = "event_voting";
    public static final String global_voting = "global_voting";

    // Participants
    public static final String participants_id = "member_id";
    /**
     * Every participants_* name maps to a "member_*" value. For example, participants_fotopath is
     * sent as "member_photo".
     */
    public static final String participants_firstname = "member_firstname";
    public static final String participants_lastname = "member_lastname";
    public static final String participants_title = "member_title";
    public static final String participants_company = "member_company";
    public static final String participants_company_pos = "member_position";
    public static final String participants_fotopath = "member_photo";
    public static final String participants_email = "member_email";
    public static final String participants_emailallowed = "member_email_flag";
    /**
     * The name says "chatallowed", but the key is "member_chat".
     */
    public static final String participants_chatallowed = "member_chat";
    public static final String participants_thumbnail = "member_thumbnail";
    public static final String participants_setup_complete = "member_setup_complete";
    public static final String participants_city = "member_city";
    public static final String participants_desc = "member_desc";
    public static final String participants = "members";
    public static final String groups = "groups";
    /**
     * Group keys use a "group_" prefix. group_parent_id, read together with group_id, is the value
     * that links a group to another group.
     */
    public static final String groupID = "group_id";
    public static final String groupName = "group_name";
    public static final String groupShortName = "group_short_name";
    public static final String groupParentID = "group_parent_id";
    public static final String groupIsInGroup = "group_is_in_group";

    // Roles
    public static final String roles = "roles";
    /**
     * Role keys follow the same id-and-name pattern as groups.
     */
    public static final String role_id = "role_id";
    public static final String role_name = "role_name";

    // Chat
    public static final String chat = "chat";

    // Features
    public static final String participants_checkin = "checkin";
    /**
     * participants_checkin maps to the bare "checkin", not to a member_ key.
     */
    public static final String features = "features";

    // Weather
    public static final String detail = "detail";

    // Exhibitors
    public static final String exhibitor_id = "exhibitor_id";
    public static final String exhibitor_title = "exhibitor_title";
    public static final String exhibitor_pic = "exhibitor_pic";
    public static final String exhibitor_link = "exhibitor_link";
    public static final String exhibitors = "exhibitors";
    public static final String exhibitor_description = "exhibitor_description";
    /**
     * The "_enabled" suffix exists only in the Java name; the key sent is "exhibitor_favorites".
     */
    public static final String exhibitor_favorites_enabled = "exhibitor_favorites";

    //Sponsors
    public static final String sponsors = "sponsors";
    public static final String sponsor_title = "sponsor_title";
    public static final String sponsor_id = "sponsor_id";
    public static final String sponsor_pic = "sponsor_pic";
    public static final String sponsor_link = "sponsor_link";
    public static final String sponsor_sort = "sponsor_sort";
    public static final String sponsor_categories = "sponsor_categories";
    /**
     * Equal in text to category_id on the next line and to blockCategoryID in the program group;
     * all three look up "category_id".
     */
    public static final String sponsor_category_id = "category_id";
    public static final String category_id = "category_id";
    public static final String category_name = "category_name";

    //Photos
    public static final String photos = "photos";
    /**
     * Photo keys use a "photo_" prefix, which photo_pic and photo_thumb in the login group share.
     */
    public static final String photo_id = "photo_id";
    public static final String photo_name = "photo_name";

    //News
    public static final String news = "news";
    public static final String news_teaser = "news_teaser";
    /**
     * Only the key name is fixed here; the timestamp format is not set in this class.
     */
    public static final String news_timestamp = "news_timestamp";
    public static final String news_text = "news_text";
    public static final String news_id = "news_id";
    public static final String news_title = "news_title";

    // Settings
    public static final String setup_infotext_enabled = "infotext";
    /**
     * Most settings names end in "_enabled" or "_req_setup", while their values are the server's
     * own words, such as "show_company".
     */
    public static final String user_profile_company_enabled = "show_company";
    public static final String user_profile_email_enabled = "show_email";
    public static final String user_profile_picture_enabled = "picture_available";
    public static final String memberlist_req_setup = "memberlist_require_setup";
    public static final String matchmaking = "matchmaking";
    public static final String login_enabled = "login";
    public static final String login_required_enabled = "login_required";
    public static final String register_enabled = "register";
    public static final String beaconsEnabled = "beacons";
    public static final String wlan_popup_enabled = "wlan_show_popup";
    public static final String wlan_info_text = "wlan";
    /**
     * approvalEnabled maps to "limit_app_access", not to anything containing "approval".
     */
    public static final String approvalEnabled = "limit_app_access";
    public static final String recover_password_enabled = "recover_password";
    public static final String skip_password_enabled = "skip_password";

    // Regions
    public static final String beaconRegions = "beacon_regions";
    public static final String contextHints = "beacon_context_hints";
    /**
     * regionID, hintRegionID and productRegionID all hold "region_id", so a hint or product
     * carries the same key name as a region's own id.
     */
    public static final String regionID = "region_id";
    public static final String regionName = "region_name";
    public static final String regionUUID = "region_uuid";
    public static final String regionMajor = "region_major";
    public static final String regionMinor = "region_minor";
    public static final String regionTrackable = "region_trackable";
    public static final String hintEnd = "hint_end";
    public static final String hintID = "hint_id";
    public static final String hintRegionID = "region_id";
    /**
     * Cooldown, start and end are separate hint keys; this class defines none of their units.
     */
    public static final String hintCooldown = "hint_cooldown";
    public static final String hintStart = "hint_start";
    public static final String hintTarget = "hint_target";
    public static final String hintTeaser = "hint_teaser";


    // POIs / Map
    public static final String pointsOfInterest = "pois";
    public static final String poiID = "poi_id";
    public static final String poiIndex = "poi_index";
    /**
     * Its value "image" is the same text as custom_page_element_image.
     */
    public static final String poiImage = "image";
    public static final String poiName = "poi_name";
    public static final String poiLink = "poi_link";
    /**
     * poiX and poiY are separate keys; this class defines no coordinate system for them.
     */
    public static final String poiX = "poi_x";
    public static final String poiY = "poi_y";
    /**
     * The bare "data" key has no prefix, so it relies on sitting inside a POI entry to be told
     * apart.
     */
    public static final String poiData = "data";

    // Programm
    public static final String day_id = "day_id";
    public static final String day_date = "day_date";
    public static final String blocks = "blocks";
    public static final String blockCategories = "block_categories";
    public static final String blockCategoryID = "category_id";
    public static final String block_end = "block_end";
    public static final String block_id = "block_id";
    public static final String block_start = "block_start";
    /**
     * block_day_id and day_id share "day_id", and block_event_id shares "event_id" with event_id,
     * so block and day or event entries use the same key text.
     */
    public static final String block_day_id = "day_id";
    public static final String block_event_id = "event_id";
    public static final String block_room = "block_room";
    public static final String days = "days";
    /**
     * Equal in text to category_name in the sponsor group.
     */
    public static final String categoryName = "category_name";
    public static final String categoryColor = "category_color";
    public static final String categoryPosition = "category_position";

    // Tracking
    public static final String tracking = "tracking";
    /**
     * The Java name reverses the word order of its value, "tracking_code_native".
     */
    public static final String native_tracking_code = "tracking_code_native";

    /**
     * A standalone key that sits outside any group.
     */
    public static final String notes = "notes";

    // Tags
    public static final String tags = "tags";
    public static final String tag_id = "tag_id";
    public static final String tag_name = "tag_name";

    // Custom Pages
    public static final String custom_pages = "pages";
    /**
     * The page list key is just "pages", while the per-page keys use a "page_" prefix.
     */
    public static final String custom_page_id = "page_id";
    public static final String custom_page_key = "page_key";
    public static final String custom_page_name = "page_name";
    public static final String custom_page_elements = "elements";

    /**
     * Element keys come in pairs that share a stem, a short word such as "headline" or "map" and
     * prefixed fields such as "headline_content" or "map_lat".
     */
    public static final String custom_page_element_type             = "type";
    public static final String custom_page_element_spacing          = "vertical_spacing";
    /**
     * Differs from the key above only by the "_value" suffix; both are kept.
     */
    public static final String custom_page_element_spacing_value          = "vertical_spacing_value";
    public static final String custom_page_element_headline         = "headline";
    public static final String custom_page_element_headline_content = "headline_content";
    public static final String custom_page_element_text             = "text";
    public static final String custom_page_element_text_content     = "text_content";
    public static final String custom_page_element_content          = "page_element_content";
    /**
     * The Java name says button, but the key is "push_button".
     */
    public static final String custom_page_element_button           = "push_button";
    public static final String custom_page_element_button_extern    = "button_extern";
    public static final String custom_page_element_button_outline   = "button_outline";
    /**
     * The Java name says text, but the key is "button_title".
     */
    public static final String custom_page_element_button_text      = "button_title";
    public static final String custom_page_element_button_link      = "button_link";
    public static final String custom_page_element_image            = "image";
    public static final String custom_page_element_image_src        = "image_src";
    public static final String custom_page_element_image_link       = "image_link";
    public static final String custom_page_element_image_title      = "image_title";
    /**
     * The "galleryEnabled" name maps to "image_gallery_mode".
     */
    public static final String custom_page_element_image_galleryEnabled      = "image_gallery_mode";
    public static final String custom_page_element_map              = "map";
    public static final String custom_page_element_map_lat          = "map_lat";
    public static final String custom_page_element_map_lon          = "map_lon";
    /**
     * The zoom key name is fixed here; this class sets no range for its value.
     */
    public static final String custom_page_element_map_zoom_factor  = "map_zoom_factor";
    public static final String custom_page_element_map_location_name = "map_location_name";
    public static final String custom_page_element_video            = "video";
    public static final String custom_page_element_video_srcMP4     = "video_src_mp4";
    /**
     * Holds the key under which a YouTube video id is sent, beside the MP4 source key above.
     */
    public static final String custom_page_element_video_ytID      = "video_youtube_id";
    public static final String custom_page_element_video_title     = "video_title";
    /**
     * The Java name says teaser, but the key is "video_poster_image".
     */
    public static final String custom_page_element_video_teaser    = "video_poster_image";

    // Lead Scanner
    public static final String leadQuestions = "lead_questions";
    /**
     * Question keys use a "lead_question_" prefix, and option keys extend it to
     * "lead_question_option_".
     */
    public static final String leadQuestionID = "lead_question_id";
    public static final String leadQuestionName = "lead_question_name";
    public static final String leadQuestionType = "lead_question_type";
    public static final String leadQuestionSort = "lead_question_sort";
    /**
     * Options are a key of their own, each option with its own id and name keys.
     */
    public static final String leadQuestionOptions = "lead_question_options";
    public static final String leadQuestionOptionID = "lead_question_option_id";
    public static final String leadQuestionOptionName = "lead_question_option_name";
    public static final String leadOverview = "lead_overview";

    // Count
    public static final String count = "count";

    // Product Catalog
    public static final String products = "products";
    /**
     * Product keys use a "product_" prefix, except productRegionID, which shares "region_id" with
     * the region keys.
     */
    public static final String productName = "product_name";
    public static final String productID = "product_id";
    public static final String productThumbnail = "product_thumbnail";
    public static final String productSort = "product_sort";
    public static final String productTeaser = "product_teaser";
    public static final String productRegionID = "region_id";
    /**
     * A product points to a detail page by id; the key name has the "product_" prefix, not
     * "page_".
     */
    public static final String productDetailPageID = "product_detail_page_id";

    // Nominees
    public static final String nominees = "nominees";
    /**
     * Nominee keys use a "nominee_" prefix, including their category list.
     */
    public static final String nominee_id = "nominee_id";
    public static final String nominee_desc = "nominee_desc";
    public static final String nominee_name = "nominee_name";
    public static final String nominee_pic = "nominee_pic";
    public static final String nominee_categories = "nominee_categories";

    // Documents
    public static final String documents = "documents";
}
