/*
 * Keeps the app's single login state: the current profile response, a logged-in flag and a
 * no-login flag, all held by one lazily created instance. login validates a profile response,
 * switches the active user through MeaUserManager and stores the response in that user's
 * preferences, while logout clears them again. restoreLogin replays stored data through login and
 * then asks the server for a refresh. Group checks walk parent links in the GroupIsInGroup table.
 * sessionLost ends the login, cancels network work and shows an error fragment over the main view.
 */
package net.caldetra.mea.controll;

import android.support.v4.app.Fragment;

import java.util.Iterator;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.entity.json.login.Group;
import net.caldetra.mea.entity.json.login.ProfileResponse;
import net.caldetra.mea.google.GCM;
import net.caldetra.mea.model.greenDao.GroupIsInGroup;
import net.caldetra.mea.model.greenDao.GroupIsInGroupDao;
import net.caldetra.mea.network.request.PushRequest;
import net.caldetra.mea.network.request.UpdateLoginRequest;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.manager.MeaUserManager;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.fragments.ErrorFragment;

public class Session {
    private static final String TAG = "Mea Session";

    /**
     * Group id that isInLeadGroup tests every profile group against, either directly or through
     * parent groups.
     */
    public static final String LEAD_GROUP_ID = "1";

    private static Session sInstance;

    private ProfileResponse mLoginData;
    private boolean mLoggedIn;
    private boolean mIsNoLoginSession;

    /**
     * Creates the instance on the first call, and every later call returns that same object, so
     * all session state is shared across the app.
     */
    public static Session getInstance() {
        if(sInstance == null) {
            sInstance = new Session();
        }
        return sInstance;
    }

    private Session() {

    }

    /**
     * Logging out first clears any stored login data of the previous user before the shared
     * "standardUser" is made current. The flag is set last, and a successful login clears it
     * again.
     */
    public void startNoLoginSession() {
        Log.d(TAG, "*** Start no login session - logout old user if session running ***");
        logout();
        MeaUserManager.getInstance().checkAndSetUser("standardUser");
        mIsNoLoginSession = true;
    }

    public void stopNoLoginSession() {
        if(mIsNoLoginSession) {
            mIsNoLoginSession = false;
            Log.d(TAG, "*** Stop no login session ***");
        }
    }

    public boolean isNoLoginSession() {
        return mIsNoLoginSession;
    }

    /**
     * Returns true only when the response passes checkLoginData and ends up with a session id. Any
     * other outcome logs out, which does nothing if no one was logged in.
     */
    public boolean login(ProfileResponse loginData) {
        boolean loginSuccess = false;
        MeaUserManager.UserPreferences currentUserPreferences = MeaUserManager.getInstance().getCurrentUserPreferences();
        if(checkLoginData(loginData)) {

            // A setup response carries no session id, so the previous one is reused
            if(loginData.getIdentifier() == null && mLoginData != null) {
                loginData.setIdentifier(mLoginData.getIdentifier());
                Log.d(TAG, "*** Restored previous session id after setup-request ***");
            }

            // Check if user has changed and needs to be switched to
            MeaUserManager.getInstance().checkAndSetUser(loginData.getProfile().getMemberId());
            // The id is read after the restore step above, so a setup response without its own id
            // still succeeds when an earlier login exists.
            String sessionId = loginData.getIdentifier();
            if(sessionId != null) {
                mLoggedIn = true;
                // Disable no login session
                stopNoLoginSession();
                // Stored in the user preferences so that restoreLogin can rebuild the session
                // later.
                currentUserPreferences.setLoginData(loginData);
                mLoginData = loginData;
                loginSuccess = true;
                Log.d(TAG, "*** Login Success ***");
            } else {
                Log.d(TAG, "*** Login Failed | Profile response did not contain session id ***");
                logout();
            }

        } else {
            Log.d(TAG, "*** Login data not found ***");
            logout();
        }
        return loginSuccess;
    }

    /**
     * Guarded by mLoggedIn, so calling it while already logged out leaves the preferences
     * untouched.
     */
    public void logout() {
        if(mLoggedIn) {
            MeaUserManager.getInstance().getCurrentUserPreferences().setLoginData(null);

            mLoggedIn = false;
            mLoginData = null;

            Log.d(TAG, "*** Logout ***");
        }
    }

    public ProfileResponse getLoginData() {
        return mLoginData;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    /**
     * Returns true if userGroupID equals testedGroupID, or if any of its parent groups, found
     * recursively through GroupIsInGroup rows, does. Example: rows 5→3 and 3→1 make
     * checkGroupPermissions("5", "1") recurse to "3" and then to "1", and it returns true.
     * userGroupID must not be null, because equals is called on it.
     */
    public boolean checkGroupPermissions(String userGroupID, String testedGroupID) {

        boolean hasPermission = true;

        if(!userGroupID.equals(testedGroupID)) {

            hasPermission = false;

            GroupIsInGroupDao groupInGroupDao = DatabaseController.getDaoSession().getGroupIsInGroupDao();
            List<GroupIsInGroup> parentGroups = groupInGroupDao.queryBuilder().where(GroupIsInGroupDao.Properties.GroupID.eq(userGroupID)).list();
            for(GroupIsInGroup groupIsInGroup : parentGroups) {

                boolean groupCheck = checkGroupPermissions(groupIsInGroup.getParentID(), testedGroupID);

                // If one group finds testedGroupID, we abort and return true
                if(groupCheck) {
                    hasPermission = true;
                    break;
                }
            }
        }

        return hasPermission;
    }

    /**
     * False whenever no one is logged in. Otherwise it is true as soon as one profile group
     * reaches LEAD_GROUP_ID.
     */
    public boolean isInLeadGroup() {
        boolean isInLeadGroup = false;

        if(isLoggedIn()) {
            List<Group> userGroups = getLoginData().getProfile().getGroups();

            for(Group group : userGroups) {

                if(checkGroupPermissions(group.getId(), Session.LEAD_GROUP_ID)) {
                    isInLeadGroup = true;
                    break;
                }

            }
        }

        return isInLeadGroup;
    }

    /**
     * Reads the login data saved by an earlier login. If that data is missing or invalid, login
     * returns false and no update request is sent.
     */
    public boolean restoreLogin() {
        ProfileResponse loginData = MeaUserManager.getInstance().getCurrentUserPreferences().getLoginData();
        boolean restoreSuccess = login(loginData);
        if(restoreSuccess) {
            updateLogin();
        }
        Log.d(TAG, "*** Restore Login: " + restoreSuccess + " ***");
        return restoreSuccess;
    }

    public void updateLogin() {
        new UpdateLoginRequest().execute();
    }

    /**
     * Order matters here: the login is cleared before pending network requests are killed and the
     * error screen is shown.
     */
    public void sessionLost() {

        logout();
        NetworkController.getInstance().killAll();
        goToErrorFragment();

        Log.d(TAG, "*** Session Ultimately Lost ***");
    }

    /**
     * Valid only when the response exists, has a profile, carries no error and has a status of
     * exactly "success".
     */
    private boolean checkLoginData(ProfileResponse loginData) {
        return loginData != null && loginData.getProfile() != null && loginData.getError() == null && loginData.getStatus() != null && loginData.getStatus().equals("success");
    }

    /**
     * Sends the GCM registration id with a PushRequest. Nothing is sent while no id is available.
     */
    public void updateSessionIDRelatedFunctions() {
        String regID = GCM.getGCMRegID();
        if(regID != null) {
            new PushRequest().execute(regID);
        }
    }


    private void goToErrorFragment(){
        // Display an error fragment unless one is already shown
        if(BasicActivity.mActivity != null){
            if(!alreadyAtErrorFragment()) {
                startErrorFragmentOnUiThread();
            }
        }
    }

    private boolean alreadyAtErrorFragment() {
        boolean alreadyAtErrorFragment = false;
        // If the user is already at the error fragment, we can't launch another one
        List<Fragment> fragments = BasicActivity.mActivity.getSupportFragmentManager().getFragments();
        // Null entries in the fragment list are skipped, and only a visible ErrorFragment counts.
        for(Fragment fragment : fragments){
            if (fragment != null && fragment.isVisible()) {
                if(fragment instanceof ErrorFragment){
                    alreadyAtErrorFragment = true;
                    break;
                }
            }
        }
        return alreadyAtErrorFragment;
    }

    private void startErrorFragmentOnUiThread() {
        // The transaction is posted to the UI thread, so the thread this method is called on does
        // not matter.
        BasicActivity.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorFragment errorFragment = new ErrorFragment(R.string.sessionExpired);
                // Replaces whatever fragment fills R.id.mainView with the session-expired error.
                BasicActivity.mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.mainView, errorFragment).commit();
            }
        });
    }

}
