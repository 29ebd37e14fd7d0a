/*
 * Tracks which member is logged in and gives access to that member's stored settings. A shared
 * preference file holds the current and last logged-in member IDs and the saved agenda and planner
 * day IDs. One UserPreferences object is bound to a preference file named after the current member
 * ID. checkAndSetUser is the entry point on login: when the ID changes it stores it, rebinds
 * UserPreferences to that member's file, clears note, chat overview and schedule entry tables if a
 * different real member logs in, and then records the last logged-in member. Login data, session
 * identifier, email and password are AES-encrypted with a per-member key that initUserPreferences
 * creates before any getter or setter can run.
 */
package net.caldetra.mea.util.manager;

import android.content.Context;
import android.content.SharedPreferences;

import net.caldetra.mea.Main;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.entity.json.login.ProfileResponse;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.util.AESEncryption;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MyScheduleHelper;
import net.caldetra.mea.util.Utils;

/**
 * Class for managing user behavior (Login/Logout) and data
 * such as DB Management & encryption
 */

public class MeaUserManager {
    private static final String PREFS_NAME = "userManagerPreferences";
    private static final String TAG = "MeaUserManager";

    private static final String CURRENT_USER = "currentUser";
    private static final String LAST_LOGGED_USER = "lastLoggedUser";
    private static final String AGENDA_DAY = "agendaDay";
    private static final String PLANNER_DAY = "plannerDay";

    /**
     * Preference file name used when no current user is stored; it is never saved as the last
     * logged-in user and never causes the database to be cleared.
     */
    public static final String STANDARD_USER = "standardUser";

    private static MeaUserManager sInstance = null;

    /** Preferences Class for current logged in user **/
    private UserPreferences mUserPreferences;

    /** Generic Preferences for user management **/
    private SharedPreferences mUserManagerPreferences;

    /**
     * Creates the single instance lazily on first call; the constructor reads preferences through
     * Main.getAppContext(), so the application context must exist by then.
     */
    public static MeaUserManager getInstance() {
        if (sInstance == null) {
            sInstance = new MeaUserManager();
        }

        return sInstance;
    }

    private MeaUserManager() {
        mUserManagerPreferences = Main.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Empty on first launch or before any user was set, in which case the standard user's
        // preference file is opened.
        String lastUser = getCurrentUserId();

        if (lastUser.equals("")) {
            mUserPreferences = new UserPreferences(STANDARD_USER);
        } else {
            mUserPreferences = new UserPreferences(lastUser);
        }
    }

    /**
     * Compares and sets a current user
     * @param newMemberID id of the user to set
     */
    public void checkAndSetUser(String newMemberID) {
        // Same value getCurrentUserId returns; if the ID is unchanged the whole method does
        // nothing, so repeated calls with one member are harmless.
        String oldMemberId = mUserManagerPreferences.getString(CURRENT_USER, "");

        /* Check if user is the same */
        if (!oldMemberId.equals(newMemberID)) {
            Log.d(TAG, "New user set, memberID: " + newMemberID);
            setCurrentUserId(newMemberID);
            mUserPreferences.setUser(newMemberID);
            // Must run before setLastLoggedInUserId: prepareApp compares against the previous last
            // logged-in ID, and overwriting it first would make every comparison equal so data
            // would never be cleared.
            prepareApp(newMemberID);
            setLastLoggedInUserId(newMemberID);
        }
    }

    /**
     * Returns the UserPreferences class with currently selected User
     */
    public UserPreferences getCurrentUserPreferences() {
        return mUserPreferences;
    }

    private String getCurrentUserId() {
        return mUserManagerPreferences.getString(CURRENT_USER, "");
    }

    public String getLastLoggedInUserId() {
        return mUserManagerPreferences.getString(LAST_LOGGED_USER, "");
    }

    public String getAgendaDay() {
        // "-1" is returned while no day has been stored.
        return mUserManagerPreferences.getString(AGENDA_DAY, "-1");
    }

    public String getPlannerDay() {
        return mUserManagerPreferences.getString(PLANNER_DAY, "-1");
    }

    private void setCurrentUserId(String id) {
        // commit() writes synchronously, so the new ID is on disk before later steps read it.
        mUserManagerPreferences.edit().putString(CURRENT_USER,id).commit();
    }

    public void setAgendaDay(String dayID) {
        mUserManagerPreferences.edit().putString(AGENDA_DAY, dayID).commit();
    }

    public void setPlannerDay(String dayID) {
        mUserManagerPreferences.edit().putString(PLANNER_DAY, dayID).commit();
    }

    public void setLastLoggedInUserId(String memberId) {
        // Skipping the standard user keeps the previous real member here; for example A logs in,
        // then the standard user, then B: B is still compared with A and the tables are cleared.
        if (!memberId.equals(STANDARD_USER)) {
            mUserManagerPreferences.edit().putString(LAST_LOGGED_USER, memberId).commit();
        }
    }

    private void prepareApp(String newMemberId) {
        boolean isDifferentUser;
        String lastLoggedInUserId = getLastLoggedInUserId();

        // Worked cases: last "A", new "B" gives true; last "A", new "A" gives false; no last user
        // (first login ever) gives false; standard user always gives false.
        if (newMemberId.equals(STANDARD_USER) || lastLoggedInUserId.equals("") ||  lastLoggedInUserId.equals(newMemberId)) {
            isDifferentUser = false;
        } else {
            isDifferentUser = true;
        }

        Log.d(TAG, "prepareApp() for new user " + newMemberId + ": " + isDifferentUser);

        //If a freshly logged in user
        if (isDifferentUser) {
            //Clean up user related data in DB
            DaoSession daoSession = DatabaseController.getDaoSession();
            // deleteAll removes every row of these tables, not only rows belonging to the previous
            // member.
            daoSession.getNoteDao().deleteAll();
            daoSession.getChatOverviewDao().deleteAll();
            daoSession.getScheduleEntryDao().deleteAll();
        }
    }

    /**
     * Inner non-static class with a private constructor, so it is only created by the manager and
     * always belongs to it.
     */
    public class UserPreferences {
        private static final String LOGIN_DATA = "loginData";
        private static final String USER_EMAIL = "userEmail";
        private static final String USER_PASSWORD = "userPassword";
        private static final String SESSION_IDENTIFIER = "sessionIdentifier";
        private static final String STAY_LOGGED = "stayLogged";
        /**
         * Holds the AES key generated for this member's file; every encode and decode below reads
         * it again from the same file.
         */
        private static final String USER_KEY = "user_key";
        /**
         * Used as a prefix with the event ID appended, so event 42 is stored under
         * "event_voting42".
         */
        private static final String EVENT_VOTING = "event_voting";
        private static final String DEFAULT_BLOCKS_EXISTS = "defaultBlocksExists";

        private SharedPreferences mCurrentUserPreferences;

        public ProfileResponse getLoginData() {
            String key = mCurrentUserPreferences.getString(USER_KEY, "");
            String loginData = mCurrentUserPreferences.getString(LOGIN_DATA, "");

             // An empty stored value means nothing was saved and null is returned.
             if (!loginData.equals("")) {
                 loginData = AESEncryption.getInstance().decodeString(loginData, key);
                 // Reverses setLoginData: decrypt with the member key, then rebuild the
                 // ProfileResponse via Utils.deSerialiseFromString.
                 return (ProfileResponse) Utils.deSerialiseFromString(loginData);
             } else {
                 return null;
             }
        }

        public String getSessionIdentifier() {
            String key = mCurrentUserPreferences.getString(USER_KEY, "");
            String identifier = mCurrentUserPreferences.getString(SESSION_IDENTIFIER, "");
            // An empty value is returned as is without decryption, so an absent identifier
            // compares equal to "" in setLoginData.
            if (!identifier.equals("")) {
                AESEncryption encryption = AESEncryption.getInstance();
                identifier = encryption.decodeString(identifier, key);
            }
            return identifier;
        }

        public String getUserEmail() {
            String key = mCurrentUserPreferences.getString(USER_KEY, "");
            String email = mCurrentUserPreferences.getString(USER_EMAIL, "");
            if (!email.equals("")) {
                email = AESEncryption.getInstance().decodeString(email, key);
            }
            return email;
        }

        public String getUserPassword() {
            String key = mCurrentUserPreferences.getString(USER_KEY, "");
            String password = mCurrentUserPreferences.getString(USER_PASSWORD, "");
            if (!password.equals("")) {
                password = AESEncryption.getInstance().decodeString(password, key);
            }
            return password;
        }

        public boolean getStayLogged() {
            return mCurrentUserPreferences.getBoolean(STAY_LOGGED, false);
        }

        public boolean getEventVotingAnswered(long eventId) {
            return mCurrentUserPreferences.getBoolean(EVENT_VOTING + eventId, false);
        }

        public boolean getDefaultBlocksExists() {
            return mCurrentUserPreferences.getBoolean(DEFAULT_BLOCKS_EXISTS, false);
        }

        public void setStayLogged(boolean stayLogged) {
            mCurrentUserPreferences.edit().putBoolean(STAY_LOGGED, stayLogged).commit();
        }

        public void setEventVotingAnswered(long eventId) {
            mCurrentUserPreferences.edit().putBoolean(EVENT_VOTING + eventId, true).commit();
        }

        public void setDefaultBlocksExists(boolean defaultBlockExistsFlag) {
            mCurrentUserPreferences.edit().putBoolean(DEFAULT_BLOCKS_EXISTS, defaultBlockExistsFlag).commit();
        }

        public void setLoginData(ProfileResponse loginData) {

            String loginDataSerialised = "";
            String sessionID = "";
            // When loginData or its identifier is null, both values stay empty, so a differing
            // stored session identifier is replaced by an empty one.
            if (loginData != null && loginData.getIdentifier() != null) {
                sessionID = loginData.getIdentifier();
                loginDataSerialised= Utils.serialiseToString(loginData);
            }
            /** Checks if new and old identifier are the same. If not update session related functions **/
            if (!sessionID.equals(getSessionIdentifier())) {
                // The Session is notified only when the identifier actually changed; saving the
                // same profile twice triggers no update.
                setSessionIdentifier(sessionID);
                Session.getInstance().updateSessionIDRelatedFunctions();

            }
            // A non-null loginData must carry a profile, since getProfile() is dereferenced here.
            if (loginData != null && loginData.getProfile().getBlocks() != null) {
                MyScheduleHelper.addDefaultToMyPlanner(loginData);
            }


            String key = mCurrentUserPreferences.getString(USER_KEY, "");
            // The serialised form, possibly empty, is encrypted with this member's key before
            // being stored.
            String loginDataEncrypted = AESEncryption.getInstance().encodeString(loginDataSerialised, key);
            mCurrentUserPreferences.edit().putString(LOGIN_DATA, loginDataEncrypted).commit();
        }

        public void setUserEmail(String email) {
            String key = mCurrentUserPreferences.getString(USER_KEY, "");
            email = AESEncryption.getInstance().encodeString(email, key);
            mCurrentUserPreferences.edit().putString(USER_EMAIL, email).commit();
        }

        public void setUserPassword(String password) {
            String key = mCurrentUserPreferences.getString(USER_KEY, "");
            password = AESEncryption.getInstance().encodeString(password, key);
            mCurrentUserPreferences.edit().putString(USER_PASSWORD, password).commit();
        }

        /** Gets a UserID (e.g. MemberID) and set it as current User Preference **/
        private void setUser(String userID) {
            // Rebinds this same object to another file, so callers holding the result of
            // getCurrentUserPreferences now read the new member's data.
            initUserPreferences(userID);
        }

        private void setSessionIdentifier(String identifier) {
            String key = mCurrentUserPreferences.getString(USER_KEY, "");
            identifier = AESEncryption.getInstance().encodeString(identifier, key);
            mCurrentUserPreferences.edit().putString(SESSION_IDENTIFIER, identifier).commit();
        }


        /** Init for overall selection at startup **/
        private UserPreferences(String userID) {
            initUserPreferences(userID);
        }

        /** Init for current User specific Settings **/
        private void initUserPreferences(String userID) {
            // The file name is the user ID itself, giving each member a separate private
            // preference file.
            mCurrentUserPreferences = Main.getAppContext().getSharedPreferences(userID, Context.MODE_PRIVATE);

            /** Does a given user already have a generated key ? **/
            /** If not, a new one is generated and stored. **/
            String key = mCurrentUserPreferences.getString(USER_KEY, "");

            // A key is generated only once per file and kept afterwards, so values encrypted
            // earlier can still be decoded.
            if (key.equals("")) {
                key = AESEncryption.getInstance().generateAESKey();
                mCurrentUserPreferences.edit().putString(USER_KEY, key).commit();
            }
        }
    }
}
