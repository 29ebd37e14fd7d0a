/*
 * Sets up process-wide state when the app starts. It stores a static application reference and
 * registers a lifecycle callback that tracks the current BasicActivity. It then opens the greenDAO
 * database "mea-db" into AppSettings.db, records the version label and storage roots in
 * AppSettings, and creates cache directories on the first start. Finally it runs an update check
 * for offline data, configuration and members right away, then every ten minutes.
 * initBackgroundUpdate must run before checkForUpdates, because only it assigns mUpdateManager.
 */
package net.caldetra.mea;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;

import java.io.File;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.callback.ActivityCallback;
import net.caldetra.mea.constants.Const;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.db.migration.MigrateV10ToV11;
import net.caldetra.mea.db.migration.MigrateV11ToV12;
import net.caldetra.mea.db.migration.MigrateV12ToV13;
import net.caldetra.mea.db.migration.MigrateV13ToV14;
import net.caldetra.mea.db.migration.MigrateV14ToV15;
import net.caldetra.mea.db.migration.MigrateV15ToV16;
import net.caldetra.mea.db.migration.MigrateV16ToV17;
import net.caldetra.mea.db.migration.MigrateV17ToV18;
import net.caldetra.mea.db.migration.MigrateV18ToV19;
import net.caldetra.mea.db.migration.MigrateV19ToV20;
import net.caldetra.mea.db.migration.MigrateV20toV21;
import net.caldetra.mea.db.migration.MigrateV8ToV9;
import net.caldetra.mea.db.migration.MigrateV9ToV10;
import net.caldetra.mea.image.ImageLoader;
import net.caldetra.mea.model.greenDao.DaoMaster;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.manager.MeaUpdateManager;

/**
 * Main Application entry point
 * 
 */
public class Main extends Application {
    private final static String mTAG = "Mea Main";
    /**
     * Static handle returned by getAppContext; it is null until onCreate assigns it, so callers
     * that run earlier get null.
     */
    private static Application mAppContext;

    private MeaUpdateManager mUpdateManager;

    @Override
    public void onCreate() {
        Log.d(mTAG, "Start Application");

        super.onCreate();

        // Must be set before initializeDatabase, because the database helper and updateAppVersion
        // both read the context through this field.
        mAppContext = this;
        registerActivityLifecycleCallbacks(new ActivityCallback());

        initializeDatabase();
        initBackgroundUpdate();
        checkForUpdates();
    }

    public static Application getAppContext() {
        return mAppContext;
    }

    private void initBackgroundUpdate() {
        mUpdateManager = new MeaUpdateManager(null);

        // check for update every 10 minutes (600000ms)
        final Handler handler = new Handler();
        long delayInMilliseconds = 600000;
        // The runnable re-posts itself with this, so after its first run at ten minutes it keeps
        // firing every 600000 ms on the thread that built the Handler, which is the main thread
        // during onCreate; nothing removes it.
        handler.postDelayed(new Runnable() {
            public void run() {
                Log.d(mTAG, "check for update");
                checkForUpdates();
                handler.postDelayed(this, 600000);
            }
        }, delayInMilliseconds);
    }

    /**
     * Calls checkUpdate once per event type, in this order; onCreate calls it once directly, then
     * the repeating runnable calls it again.
     */
    private void checkForUpdates() {
        mUpdateManager.checkUpdate(EEventType.getOfflineData);
        mUpdateManager.checkUpdate(EEventType.getConfiguration);
        mUpdateManager.checkUpdate(EEventType.getMembers);
    }

    private void initializeDatabase() {
        long start = System.currentTimeMillis();

        // Anonymous helper whose onUpgrade picks one migration by the target version and passes
        // oldVersion to it. For example, newVersion 21 runs MigrateV20toV21 and sets the
        // update-version preference flag, while versions outside 9 to 21 fall to default and
        // change nothing.
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(mAppContext, "mea-db", null) {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                switch (newVersion) {

                    case 9:
                        new MigrateV8ToV9().applyMigration(db, oldVersion);
                        break;
                    case 10:
                        new MigrateV9ToV10().applyMigration(db, oldVersion);
                        break;
                    case 11:
                        new MigrateV10ToV11().applyMigration(db, oldVersion);
                        break;
                    case 12:
                        new MigrateV11ToV12().applyMigration(db, oldVersion);
                        break;
                    case 13:
                        new MigrateV12ToV13().applyMigration(db, oldVersion);
                        break;
                    case 14:
                        new MigrateV13ToV14().applyMigration(db, oldVersion);
                        break;
                    case 15:
                        new MigrateV14ToV15().applyMigration(db, oldVersion);
                        break;
                    case 16:
                        new MigrateV15ToV16().applyMigration(db, oldVersion);
                        break;
                    case 17:
                        new MigrateV16ToV17().applyMigration(db, oldVersion);
                        break;
                    case 18:
                        new MigrateV17ToV18().applyMigration(db, oldVersion);
                        break;
                    case 19:
                        new MigrateV18ToV19().applyMigration(db, oldVersion);
                        break;
                    case 20:
                        new MigrateV19ToV20().applyMigration(db, oldVersion);
                        break;
                    case 21:
                        new MigrateV20toV21().applyMigration(db, oldVersion);
                        GlobalPreferences.getInstance().setUpdateVersion(true);
                        break;
                    default:
                        break;
                }
            }
        };
        // Opening the writable database lets SQLiteOpenHelper create it, or call onUpgrade when
        // the stored schema version differs; the handle is kept in the static AppSettings.db for
        // the rest of the app.
        AppSettings.db = helper.getWritableDatabase();
        helper.onUpgrade(AppSettings.db, 0, 1); // explicit call of onUpgrade with versions 0 -> 1
        updateAppVersion();

        // getDir returns the app-private directory for this name, creating it if needed; it is the
        // parent of the internal cache dirs made below.
        AppSettings.rootDir = mAppContext.getDir("MEA", Context.MODE_PRIVATE);

        // No directory is made here; the first-start block asks ImageLoader.createDirs only for
        // the cachedDocumentsDir child of this root.
        String externalStorage = Environment.getExternalStorageDirectory().toString();
        AppSettings.externalRootDir = new File(externalStorage, Const.rootDir);

        if(GlobalPreferences.getInstance().getFirstStart()) {
            String[] dirs = {Const.genericContentDir, Const.cashedPicturesDir, Const.cachedDocumentsDir};
            String[] externalDirs = {Const.cachedDocumentsDir};
            // The log lines treat the returned int as a failure count: with 3 internal names and a
            // return of 1, they print "2 successfully created".
            int notCreated = ImageLoader.createDirs(AppSettings.rootDir, dirs);
            int notCreatedExternal = ImageLoader.createDirs(AppSettings.externalRootDir, externalDirs);
            Log.d(mTAG, (dirs.length - notCreated) + " successfully created");
            Log.d(mTAG, (externalDirs.length - notCreatedExternal) + " successfully created");

            // Cleared after the attempt, so later starts skip directory creation.
            GlobalPreferences.getInstance().setFirstStart(false);
        }


        long end = System.currentTimeMillis();
        Log.d(mTAG, "Initialize ElapsedTime = " + (end - start));
    }

    /**
     * Builds the label "<app_version_text> <versionName>" into AppSettings.appVersion; any
     * exception, such as the package lookup failing, leaves the fallback text "Version not
     * available".
     */
    private void updateAppVersion() {
        String version = "Version not available";
        try {
            version = Main.getAppContext().getResources().getString(R.string.app_version_text)
                    + " " + Main.getAppContext()
                            .getPackageManager()
                            .getPackageInfo(Main.getAppContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppSettings.appVersion = version;
    }
}
