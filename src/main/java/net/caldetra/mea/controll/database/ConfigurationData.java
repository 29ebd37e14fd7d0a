/*
 * Parses a configuration JSON document and copies its feature switches, colors, image URLs,
 * content and location into GlobalPreferences. It also syncs the document's list of days into the
 * Day table. insertConfiguration and insertDaysFromConfiguration each parse the document on their
 * own. Day rows go through the inherited insertJSONArray, which inserts new ids, updates days
 * whose date changed and passes the old and new id lists to its delete step. Parse errors are
 * printed and swallowed, and both methods log how long they took.
 */
package net.caldetra.mea.controll.database;

import java.util.List;

import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationData extends DatabaseController {
    private static final String TAG = "ConfigurationDataController";

    /**
     * Requires the sections tracking, appearance, content, location and features, with its nested
     * authentication, setup and user_profile objects. getJSONObject and getBoolean throw if any of
     * these is missing or has the wrong type, which ends the method through the catch block before
     * any preference is written.
     */
    public void insertConfiguration(String json){
        long start = System.currentTimeMillis();
        JSONObject data;
        try {
            data = new JSONObject(json);
            JSONObject tracking = data.getJSONObject("tracking");
            JSONObject appearance = data.getJSONObject("appearance");
            JSONObject content = data.getJSONObject("content");
            JSONObject location = data.getJSONObject("location");
            JSONObject authentication = data.getJSONObject("features").getJSONObject("authentication");
            JSONObject setup = data.getJSONObject("features").getJSONObject("setup");
            JSONObject userProfile = data.getJSONObject("features").getJSONObject("user_profile");
            boolean matchmakingEnabled = data.getJSONObject("features").getBoolean("matchmaking");
            boolean chatEnabled = data.getJSONObject("features").getBoolean("chat");
            boolean wlanPopUpEnabled = data.getJSONObject("features").getBoolean("wlan_show_popup");
            boolean loginMeaLogoEnabled = data.getJSONObject("features").getBoolean("mea_logo_start");
            boolean meaMenuLogoEnabled = data.getJSONObject("features").getBoolean("mea_logo_menu");
            boolean approvalEnabled = data.getJSONObject("features").getBoolean("limit_app_access");
            boolean leadOverviewEnabled = data.getJSONObject("features").getBoolean("lead_overview");
            boolean skipPasswordEnabled = data.getJSONObject("features").getBoolean("skip_password");
            boolean pLReqSetupComplete = data.getJSONObject("features").getBoolean("memberlist_require_setup");
            boolean exhibitorFavEnabled = data.getJSONObject("features").getBoolean("exhibitor_favorites");
            boolean beaconsEnabled = data.getJSONObject("features").getBoolean("beacons");
            boolean plannerAppointment = data.getJSONObject("features").getBoolean("planner_appointments");


            // From here on each value is written as soon as it is read. A missing key in a later
            // getString or getBoolean therefore stops the method with the earlier preferences
            // already updated.
            mGlobalPreferences.setTrackingCode(tracking.getString("tracking_code_native"));

            mGlobalPreferences.setApprovalEnabled(approvalEnabled);
            mGlobalPreferences.setLoginMeaLogoEnabled(loginMeaLogoEnabled);
            // optString turns a JSON null into the text "null". Only that case keeps the stored
            // URL. Any other value is appended as a path to the server address (RequestDefinitions.pageURL).
            if (!appearance.optString("start_bg_pic").equals("null")){
                mGlobalPreferences.setLoginBackgroundImageUrl(RequestDefinitions.pageURL + appearance.optString("start_bg_pic"));
            }
            // Same rule as the background image: a missing key yields an empty string, which
            // passes the check, so RequestDefinitions.pageURL is stored alone.
            if (!appearance.optString("start_logo_pic").equals("null")) {
                mGlobalPreferences.setLoginLogoUrl(RequestDefinitions.pageURL + appearance.optString("start_logo_pic"));
            }

            mGlobalPreferences.setMenuMeaLogoEnabled(meaMenuLogoEnabled);
            mGlobalPreferences.setParticipantsListReqSetup(pLReqSetupComplete);
            mGlobalPreferences.setExhibitorsListFavEnabled(exhibitorFavEnabled);


            // These switches come from the nested features.authentication object, not from the
            // flat feature flags read above.
            mGlobalPreferences.setRegisterEnabled(authentication.getBoolean("register"));
            mGlobalPreferences.setRecoverPWEnabled(authentication.getBoolean("recover_password"));
            mGlobalPreferences.setLoginRequiredEnabled(authentication.getBoolean("login_required"));
            mGlobalPreferences.setLoginEnabled(authentication.getBoolean("login"));
            mGlobalPreferences.setSetupInfoTextEnabled(setup.getBoolean("infotext"));
            mGlobalPreferences.setSkipPasswordEnabled(skipPasswordEnabled);
            // Profile visibility flags come from features.user_profile.
            mGlobalPreferences.setUserProfileEmailEnabled(userProfile.getBoolean("show_email"));
            mGlobalPreferences.setUserProfileCompanyEnabled(userProfile.getBoolean("show_company"));
            mGlobalPreferences.setUserProfilePictureEnabled(userProfile.getBoolean("picture_available"));

            mGlobalPreferences.setMatchmakingEnabled(matchmakingEnabled);
            mGlobalPreferences.setChatEnabled(chatEnabled);
            mGlobalPreferences.setLeadOverview(leadOverviewEnabled);

            // Colors are stored as the raw strings from the JSON. No format check happens here, so
            // parsing them is left to whoever reads GlobalPreferences.
            mGlobalPreferences.setBackgroundColor(appearance.getString("background_color"));
            mGlobalPreferences.setListItemBackgroundColor(appearance.getString("list_item_background_color"));
            mGlobalPreferences.setListItemDividerColor(appearance.getString("list_item_divider_color"));
            mGlobalPreferences.setCorporateColor(appearance.getString("corporate_color"));
            mGlobalPreferences.setCorporateContrastColor(appearance.getString("corporate_contrast_color"));
            mGlobalPreferences.setMenuBackgroundColor(appearance.getString("menu_background_color"));
            mGlobalPreferences.setMenuDividerColor(appearance.getString("menu_divider_color"));
            mGlobalPreferences.setMenuTextColor(appearance.getString("menu_text_color"));
            mGlobalPreferences.setInputPlaceholderColor(appearance.getString("input_placeholder_color"));
            mGlobalPreferences.setInputBackgroundColor(appearance.getString("input_background_color"));
            mGlobalPreferences.setInputTextColor(appearance.getString("input_text_color"));
            mGlobalPreferences.setContentTextColor(appearance.getString("content_text_color"));
            mGlobalPreferences.setLighterContentTextColor(appearance.getString("lighter_content_text_color"));

            // The login screen background uses the start_bg_color key, while the other login
            // colors use keys with the login_ prefix.
            mGlobalPreferences.setLoginBackgroundColor(appearance.getString("start_bg_color"));
            mGlobalPreferences.setLoginInputBackgroundColor(appearance.getString("login_input_background_color"));
            mGlobalPreferences.setLoginInputPlaceholderColor(appearance.getString("login_input_placeholder_color"));
            mGlobalPreferences.setLoginInputTextColor(appearance.getString("login_input_text_color"));
            mGlobalPreferences.setLoginTextButtonColor(appearance.getString("login_text_button_color"));
            mGlobalPreferences.setLoginPushButtonBgColor(appearance.getString("login_push_button_background_color"));
            mGlobalPreferences.setLoginPushButtonTextColor(appearance.getString("login_push_button_text_color"));
            mGlobalPreferences.setLoginCheckboxBackgroundColor(appearance.getString("login_checkbox_background_color"));
            mGlobalPreferences.setLoginCheckboxForegroundColor(appearance.getString("login_checkbox_foreground_color"));
            mGlobalPreferences.setLoginCheckboxTextColor(appearance.getString("login_checkbox_text_color") );


            mGlobalPreferences.setBeaconEnabled(beaconsEnabled);
            mGlobalPreferences.setPlannerAppointments(plannerAppointment);

            // getString also accepts a number or boolean and stores its text form, so a numeric
            // wlan value is kept as a string.
            mGlobalPreferences.setWlanInfo(content.getString("wlan"));
            mGlobalPreferences.setWlanPopUpEnabled(wlanPopUpEnabled);

            // Coordinates stay strings: a numeric latitude such as 52.5 is stored as the text
            // "52.5".
            mGlobalPreferences.setLocationLat(location.getString("latitude"));
            mGlobalPreferences.setLocationLon(location.getString("longitude"));
        } catch (JSONException e) {
            // Any JSONException, whether from the parse or from a missing key, is printed and not
            // rethrown, so the caller sees no failure.
            e.printStackTrace();
        }
        long end = System.currentTimeMillis();
        // The elapsed time is logged even when parsing failed.
        Log.b(TAG, "InsertConfiguration ElapsedTime = " + (end - start));
    }

    /**
     * Needs a top-level days array. If it is missing, the JSONException is caught and the Day
     * table is left as it was.
     */
    public void insertDaysFromConfiguration(String json){
        long start = System.currentTimeMillis();
        JSONObject data;
        try {
            data = new JSONObject(json);
            JSONArray days = data.getJSONArray("days");
            insertDays(days);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        long end = System.currentTimeMillis();
        Log.b(TAG, "InsertDaysFromConfiguration ElapsedTime = " + (end - start));
    }

    /**
     * Uses the Comparable variant of insertJSONArray. Its delete, insert and update steps run only
     * after the whole array has been read, so a bad element leaves the table unchanged.
     */
    private void insertDays(JSONArray days){
        insertJSONArray(days,mDaoSession.getDayDao(),new DatabaseController.ObjectInsert<Day>(){
            @Override
            public Day insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
                // Recording day_id here is what marks the day as still present. The inherited sync
                // compares this list with the stored ids for its delete step.
                newPkList.add(dataObject.getLong("day_id"));
                return new Day(dataObject.getLong("day_id"),dataObject.getString("day_date"));
            }
        },new DatabaseController.Comparable<Day>(){
            @Override
            public boolean equals(Day newDay,Day oldDay) {
                // Only the date decides whether a stored day with the same id is updated. Example:
                // a stored day 7 with date A and an incoming day 7 with date A is left alone,
                // while an incoming date B puts it in the update list.
                return newDay.getDay_date().equals(oldDay.getDay_date());
            }
        });
    }
}
