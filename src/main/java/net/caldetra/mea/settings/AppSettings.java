/*
 * Holds application-wide constants and mutable static values shared across the process, such as
 * screen metrics, storage roots, the database handle and the app version.
 */
package net.caldetra.mea.settings;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class AppSettings {
    public final static boolean emulatorUsed = false;
    public final static boolean updateMenu = true;

    public final static boolean resetWhenTooLongInBackground = false;
    public final static int poolingDelay = 600000;

    //Some global settings
    public final static boolean debug = true;

    //Global Variables
    public static int screenHeight = 0;
    /**
     * Numeric globals start at 0, and the other non-final fields start as null.
     */
    public static int screenWidth = 0;
    public static float density = 0;
    public static File externalRootDir;
    public static File rootDir;
    public static SQLiteDatabase db;
    public static String appVersion;
}
