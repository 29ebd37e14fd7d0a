/*
 * Wraps one SharedPreferences file behind a lazily created singleton: each typed getter reads its
 * key with a fixed default, and each setter writes its key and commits synchronously. Booleans,
 * ints and strings go through small private helpers that fetch the preferences object again from
 * the application context on each call. Colour getters read the stored text and parse it on every
 * call, falling back to a per-key default. setLastWeatherData is the only setter that writes two
 * keys in one edit.
 */
package net.caldetra.mea.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.caldetra.mea.Main;
import net.caldetra.mea.constants.Const;

/**
 * App-wide settings kept in the shared preferences file Const.meaSharedPrevs. Colours are stored
 * as the text received from the server and returned as parsed colour ints.
 */
public class GlobalPreferences {
    /**
     * Null until the first getInstance call; the object keeps no state of its own, so every value
     * lives in the preferences file.
     */
    private static GlobalPreferences sInstance = null;

    public static GlobalPreferences getInstance() {
        if (sInstance == null) {
            sInstance = new GlobalPreferences();
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to get an object.
     */
    private GlobalPreferences() {
    }

    /**
     * Fetched again on every read and write instead of cached; Main.getAppContext() must already
     * return a context, or this call fails with a NullPointerException. MODE_PRIVATE keeps the
     * file to this app.
     */
    private SharedPreferences prefs() {
        return Main.getAppContext().getSharedPreferences(Const.meaSharedPrevs, Context.MODE_PRIVATE);
    }

    /**
     * defValue is returned only when the key is absent; a key stored with another type makes
     * SharedPreferences throw ClassCastException.
     */
    private boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    private void putBoolean(String key, boolean value) {
        // commit() writes to disk synchronously on the calling thread before returning; its
        // boolean result is not used.
        prefs().edit().putBoolean(key, value).commit();
    }

    private int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    private void putInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    /**
     * defValue may be null, which getLastWeatherData uses to report a missing entry as null.
     */
    private String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    private void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    /**
     * Accepts "#RRGGBB" / "#AARRGGBB" with or without the leading '#'; unset or unparsable text
     * gives defValue.
     */
    private int getColor(String key, int defValue) {
        // A key that was never written, or was cleared by storing null, gives defValue straight
        // away.
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        }
        // Trimming first lets server text with surrounding spaces, such as " 3366FF ", pass the
        // '#' test and parse.
        value = value.trim();
        try {
            // Example: "3366FF" becomes "#3366FF" and parses to 0xFF3366FF. Because '#' is always
            // added, colour names such as "red" turn into "#red" and end up at defValue.
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            // NumberFormatException from bad hex digits is a subclass of IllegalArgumentException,
            // so text like "#12GG34" also lands here; "#12" fails on its length.
            return defValue;
        }
    }

    // Flags
    public boolean getFirstStart() { return getBoolean("firstStart", true); }
    public void setFirstStart(boolean value) { putBoolean("firstStart", value); }
    /**
     * firstStart and firstSync default to true, so an empty preferences file reports both until
     * false is stored; every other flag here defaults to false.
     */
    public boolean isFirstSync() { return getBoolean("firstSync", true); }
    public void setFirstSync(boolean value) { putBoolean("firstSync", value); }
    public boolean isUpdateVersion() { return getBoolean("updateVersion", false); }
    public void setUpdateVersion(boolean value) { putBoolean("updateVersion", value); }
    public boolean wasApprovalDisplayed() { return getBoolean("approvalDisplayed", false); }
    public void setApprovalDisplayed(boolean value) { putBoolean("approvalDisplayed", value); }
    /**
     * wlanPopUpShown is kept apart from the configuration switch wlanPopUpEnabled further down;
     * writing one never changes the other.
     */
    public boolean getWlanPopUpShown() { return getBoolean("wlanPopUpShown", false); }
    public void setWlanPopUpShown(boolean value) { putBoolean("wlanPopUpShown", value); }

    // Feature switches from the configuration
    public boolean getApprovalEnabled() { return getBoolean("approvalEnabled", false); }
    public void setApprovalEnabled(boolean value) { putBoolean("approvalEnabled", value); }
    public boolean getChatEnabled() { return getBoolean("chatEnabled", false); }
    public void setChatEnabled(boolean value) { putBoolean("chatEnabled", value); }
    public boolean getMatchmakingEnabled() { return getBoolean("matchmakingEnabled", false); }
    public void setMatchmakingEnabled(boolean value) { putBoolean("matchmakingEnabled", value); }
    public boolean getExhibitorsListFavEnabled() { return getBoolean("exhibitorsListFavEnabled", false); }
    public void setExhibitorsListFavEnabled(boolean value) { putBoolean("exhibitorsListFavEnabled", value); }
    /**
     * loginEnabled is the only switch in this group that defaults to true; all others stay off
     * until a value is stored.
     */
    public boolean getLoginEnabled() { return getBoolean("loginEnabled", true); }
    public void setLoginEnabled(boolean value) { putBoolean("loginEnabled", value); }
    public boolean getLoginRequiredEnabled() { return getBoolean("loginRequiredEnabled", false); }
    public void setLoginRequiredEnabled(boolean value) { putBoolean("loginRequiredEnabled", value); }
    public boolean getRegisterEnabled() { return getBoolean("registerEnabled", false); }
    public void setRegisterEnabled(boolean value) { putBoolean("registerEnabled", value); }
    public boolean getRecoverPWEnabled() { return getBoolean("recoverPWEnabled", false); }
    public void setRecoverPWEnabled(boolean value) { putBoolean("recoverPWEnabled", value); }
    public boolean getLoginMeaLogoEnabled() { return getBoolean("loginMeaLogoEnabled", false); }
    public void setLoginMeaLogoEnabled(boolean value) { putBoolean("loginMeaLogoEnabled", value); }
    public boolean getMenuMeaLogoEnabled() { return getBoolean("menuMeaLogoEnabled", false); }
    public void setMenuMeaLogoEnabled(boolean value) { putBoolean("menuMeaLogoEnabled", value); }
    public boolean getParticipantsListReqSetup() { return getBoolean("participantsListReqSetup", false); }
    public void setParticipantsListReqSetup(boolean value) { putBoolean("participantsListReqSetup", value); }
    public boolean getSetupInfoTextEnabled() { return getBoolean("setupInfoTextEnabled", false); }
    public void setSetupInfoTextEnabled(boolean value) { putBoolean("setupInfoTextEnabled", value); }
    public boolean getSkipPasswordEnabled() { return getBoolean("skipPasswordEnabled", false); }
    public void setSkipPasswordEnabled(boolean value) { putBoolean("skipPasswordEnabled", value); }
    public boolean getUserProfileCompanyEnabled() { return getBoolean("userProfileCompanyEnabled", false); }
    public void setUserProfileCompanyEnabled(boolean value) { putBoolean("userProfileCompanyEnabled", value); }
    public boolean getUserProfileEmailEnabled() { return getBoolean("userProfileEmailEnabled", false); }
    public void setUserProfileEmailEnabled(boolean value) { putBoolean("userProfileEmailEnabled", value); }
    public boolean getUserProfilePictureEnabled() { return getBoolean("userProfilePictureEnabled", false); }
    public void setUserProfilePictureEnabled(boolean value) { putBoolean("userProfilePictureEnabled", value); }
    public boolean getWlanPopUpEnabled() { return getBoolean("wlanPopUpEnabled", false); }
    public void setWlanPopUpEnabled(boolean value) { putBoolean("wlanPopUpEnabled", value); }
    public boolean isBeaconEnabled() { return getBoolean("beaconEnabled", false); }
    public void setBeaconEnabled(boolean value) { putBoolean("beaconEnabled", value); }
    public boolean isLeadOverview() { return getBoolean("leadOverview", false); }
    public void setLeadOverview(boolean value) { putBoolean("leadOverview", value); }
    /**
     * The getter and setter names differ, but both read and write the single key
     * "plannerAppointments".
     */
    public boolean isPlannerAppointmentEnabled() { return getBoolean("plannerAppointments", false); }
    public void setPlannerAppointments(boolean value) { putBoolean("plannerAppointments", value); }

    // Data versions, -1 = nothing loaded yet
    public int getVersionOffline() { return getInt("versionOffline", -1); }
    /**
     * With -1 as the default, a version stored as 0 stays distinguishable from a key that was
     * never written.
     */
    public void setVersionOffline(int value) { putInt("versionOffline", value); }
    public int getVersionConfig() { return getInt("versionConfig", -1); }
    public void setVersionConfig(int value) { putInt("versionConfig", value); }
    public int getVersionMember() { return getInt("versionMember", -1); }
    public void setVersionMember(int value) { putInt("versionMember", value); }

    /**
     * sponsorCategory defaults to 0 rather than -1, so an unset value looks the same as a stored
     * 0.
     */
    public int getSponsorCategory() { return getInt("sponsorCategory", 0); }
    public void setSponsorCategory(int value) { putInt("sponsorCategory", value); }

    // Texts and content
    public String getMenu() { return getString("menu", "[]"); }
    /**
     * Defaults to "[]", the text of an empty JSON array, while imprint through locationLon default
     * to "".
     */
    public void setMenu(String value) { putString("menu", value); }
    public String getImprint() { return getString("imprint", ""); }
    public void setImprint(String value) { putString("imprint", value); }
    public String getPolicy() { return getString("policy", ""); }
    public void setPolicy(String value) { putString("policy", value); }
    public String getApproval() { return getString("approval", ""); }
    public void setApproval(String value) { putString("approval", value); }
    public String getSetupInfotext() { return getString("setupInfotext", ""); }
    public void setSetupInfotext(String value) { putString("setupInfotext", value); }
    public String getWlanInfo() { return getString("wlanInfo", ""); }
    public void setWlanInfo(String value) { putString("wlanInfo", value); }
    public String getTrackingCode() { return getString("trackingCode", ""); }
    public void setTrackingCode(String value) { putString("trackingCode", value); }
    /**
     * Coordinates are stored and returned as text, defaulting to ""; turning them into numbers is
     * left to the caller.
     */
    public String getLocationLat() { return getString("locationLat", ""); }
    public void setLocationLat(String value) { putString("locationLat", value); }
    public String getLocationLon() { return getString("locationLon", ""); }
    public void setLocationLon(String value) { putString("locationLon", value); }
    /**
     * Both login image URLs default to the four-letter text "null", not to Java null, so a missing
     * value must be detected by comparing with "null".
     */
    public String getLoginBackgroundImageUrl() { return getString("loginBackgroundImageUrl", "null"); }
    public void setLoginBackgroundImageUrl(String value) { putString("loginBackgroundImageUrl", value); }
    public String getLoginLogoUrl() { return getString("loginLogoUrl", "null"); }
    public void setLoginLogoUrl(String value) { putString("loginLogoUrl", value); }

    /**
     * lastWeatherData is the only text here with a Java null default; lastWeatherUpdateTime stays
     * "" until setLastWeatherData first runs.
     */
    public String getLastWeatherData() { return getString("lastWeatherData", null); }
    public String getLastWeatherUpdateTime() { return getString("lastWeatherUpdateTime", ""); }

    /**
     * Writes the weather text and a "dd.MM.yyyy HH:mm" stamp of the current time (default locale
     * and time zone, 24-hour clock) in one edit and one commit, so this setter never updates one
     * key without the other. Passing null removes lastWeatherData but still refreshes the stamp.
     */
    public void setLastWeatherData(String value) {
        prefs().edit().putString("lastWeatherData", value)
                .putString("lastWeatherUpdateTime", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date())).commit();
    }

    // Colours
    public int getBackgroundColor() { return getColor("backgroundColor", Color.WHITE); }
    /**
     * Colour setters store the server text unchecked; parsing happens only in getColor on every
     * read, so an invalid value stays stored and each read yields the default.
     */
    public void setBackgroundColor(String value) { putString("backgroundColor", value); }
    public int getListItemBackgroundColor() { return getColor("listItemBackgroundColor", Color.WHITE); }
    public void setListItemBackgroundColor(String value) { putString("listItemBackgroundColor", value); }
    /**
     * The list divider is the only colour defaulting to Color.LTGRAY (0xFFCCCCCC).
     */
    public int getListItemDividerColor() { return getColor("listItemDividerColor", Color.LTGRAY); }
    public void setListItemDividerColor(String value) { putString("listItemDividerColor", value); }
    /**
     * Corporate, menu background, login text button, push button background and checkbox
     * foreground colours default to Color.DKGRAY (0xFF444444).
     */
    public int getCorporateColor() { return getColor("corporateColor", Color.DKGRAY); }
    public void setCorporateColor(String value) { putString("corporateColor", value); }
    public int getCorporateContrastColor() { return getColor("corporateContrastColor", Color.WHITE); }
    public void setCorporateContrastColor(String value) { putString("corporateContrastColor", value); }
    public int getMenuBackgroundColor() { return getColor("menuBackgroundColor", Color.DKGRAY); }
    public void setMenuBackgroundColor(String value) { putString("menuBackgroundColor", value); }
    /**
     * Menu divider, both placeholder colours and the lighter content text default to Color.GRAY
     * (0xFF888888).
     */
    public int getMenuDividerColor() { return getColor("menuDividerColor", Color.GRAY); }
    public void setMenuDividerColor(String value) { putString("menuDividerColor", value); }
    public int getMenuTextColor() { return getColor("menuTextColor", Color.WHITE); }
    public void setMenuTextColor(String value) { putString("menuTextColor", value); }
    public int getInputPlaceholderColor() { return getColor("inputPlaceholderColor", Color.GRAY); }
    public void setInputPlaceholderColor(String value) { putString("inputPlaceholderColor", value); }
    public int getInputBackgroundColor() { return getColor("inputBackgroundColor", Color.WHITE); }
    public void setInputBackgroundColor(String value) { putString("inputBackgroundColor", value); }
    /**
     * Input, content, login input and checkbox text colours default to Color.BLACK; every other
     * colour key here falls back to Color.WHITE.
     */
    public int getInputTextColor() { return getColor("inputTextColor", Color.BLACK); }
    public void setInputTextColor(String value) { putString("inputTextColor", value); }
    public int getContentTextColor() { return getColor("contentTextColor", Color.BLACK); }
    public void setContentTextColor(String value) { putString("contentTextColor", value); }
    public int getLighterContentTextColor() { return getColor("lighterContentTextColor", Color.GRAY); }
    public void setLighterContentTextColor(String value) { putString("lighterContentTextColor", value); }
    public int getLoginBackgroundColor() { return getColor("loginBackgroundColor", Color.WHITE); }
    public void setLoginBackgroundColor(String value) { putString("loginBackgroundColor", value); }
    public int getLoginInputBackgroundColor() { return getColor("loginInputBackgroundColor", Color.WHITE); }
    public void setLoginInputBackgroundColor(String value) { putString("loginInputBackgroundColor", value); }
    public int getLoginInputPlaceholderColor() { return getColor("loginInputPlaceholderColor", Color.GRAY); }
    public void setLoginInputPlaceholderColor(String value) { putString("loginInputPlaceholderColor", value); }
    public int getLoginInputTextColor() { return getColor("loginInputTextColor", Color.BLACK); }
    public void setLoginInputTextColor(String value) { putString("loginInputTextColor", value); }
    public int getLoginTextButtonColor() { return getColor("loginTextButtonColor", Color.DKGRAY); }
    public void setLoginTextButtonColor(String value) { putString("loginTextButtonColor", value); }
    public int getLoginPushButtonBgColor() { return getColor("loginPushButtonBgColor", Color.DKGRAY); }
    public void setLoginPushButtonBgColor(String value) { putString("loginPushButtonBgColor", value); }
    public int getLoginPushButtonTextColor() { return getColor("loginPushButtonTextColor", Color.WHITE); }
    public void setLoginPushButtonTextColor(String value) { putString("loginPushButtonTextColor", value); }
    public int getLoginCheckboxBackgroundColor() { return getColor("loginCheckboxBackgroundColor", Color.WHITE); }
    public void setLoginCheckboxBackgroundColor(String value) { putString("loginCheckboxBackgroundColor", value); }
    public int getLoginCheckboxForegroundColor() { return getColor("loginCheckboxForegroundColor", Color.DKGRAY); }
    public void setLoginCheckboxForegroundColor(String value) { putString("loginCheckboxForegroundColor", value); }
    public int getLoginCheckboxTextColor() { return getColor("loginCheckboxTextColor", Color.BLACK); }
    public void setLoginCheckboxTextColor(String value) { putString("loginCheckboxTextColor", value); }
}
