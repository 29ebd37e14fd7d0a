package net.caldetra.mea;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.manager.MeaUpdateManager;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.StartPageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import stubs.cms.CmsServer;

/**
 * Starts the app as its host does (Main, then the launcher activity MainActivity) against the
 * stand-in CMS, and gives the tests a few ways to wait, look and tap.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
    /** Static fields whose first value is not the type's default. */
    private static final Map<String, Object> INITIAL = new HashMap<>();
    static {
        INITIAL.put("ParticipantsBase.mLastSelection", -1);
        INITIAL.put("ScheduleFragment.defaultDay", -1);
        INITIAL.put("MyScheduleFragment.defaultDay", -1);
        INITIAL.put("SettingsFragment.CURRENT_VIEW", 1);
        INITIAL.put("GcmBroadcastReceiver.sNotificationId", 1);
    }

    protected static CmsServer cms;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startCms() throws Exception {
        cms = CmsServer.start();
    }

    /** The device is on Wi-Fi (Robolectric's default networks have no type names). */
    @Before
    public void connectWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            ReflectionHelpers.setField(network, "mTypeName",
                    network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /**
     * The reset below leaves null what static initialisers filled (the classes are not initialised
     * again): give those fields what a new process gives them.
     */
    @Before
    public void restoreStaticInitialisers() {
        setStatic("net.caldetra.mea.network.RequestHelper", "mLoginSession", Session.getInstance());
        setStatic("net.caldetra.mea.network.RequestHelper", "mMapper", new ObjectMapper());
        setStatic("net.caldetra.mea.util.MyScheduleHelper", "mScheduleEntryDao",
                DatabaseController.getDaoSession().getScheduleEntryDao());
        setStatic("net.caldetra.mea.util.MyScheduleHelper", "mDefaultScheduleEntryDao",
                DatabaseController.getDaoSession().getDefaultScheduleEntryDao());
    }

    /** Launches MainActivity without waiting for anything. */
    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        String tagView = "net.caldetra.mea.view.customViews.TagView";
        setStatic(tagView, "mActivity", activity);
        setStatic(tagView, "mGlobalPreferences", GlobalPreferences.getInstance());
        setStatic(tagView, "mTagBorder", (int) (1 * AppSettings.density));
        setStatic(tagView, "mTagPadding", (int) (5 * AppSettings.density));
    }

    /** Launches MainActivity and lets the first-start sync run until the login screen shows. */
    protected MainActivity startApp() {
        launch();
        waitFor(() -> visibleFragment() instanceof LoginFragment && !GlobalPreferences.getInstance().isFirstSync());
        return activity;
    }

    /** Starts the app and continues as a guest. */
    protected void startAsGuest() {
        startApp();
        tap("Skip");
        waitFor(() -> visibleFragment() instanceof StartPageFragment);
    }

    /** The side menu's row showing exactly this label, or null. */
    protected View menuRow(String label) {
        LinearLayout menu = (LinearLayout) activity.findViewById(R.id.menuItemContainer);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView text = (TextView) menu.getChildAt(i).findViewById(R.id.menu_item_text);
            if (text != null && text.getText().toString().equals(label)) {
                return menu.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the side menu's entry and returns the screen shown once it is up. */
    protected Fragment openMenu(String label) {
        activity.showMenu();
        waitFor(() -> menuRow(label) != null);
        menuRow(label).performClick();
        waitFor(() -> visibleFragment() != null && visibleFragment().isResumed());
        return visibleFragment();
    }

    /** Types the e-mail and password on the login screen and taps Login. */
    protected void typeLogin(String email, String password, boolean stayLogged) {
        ((EditText) activity.findViewById(R.id.nameInput)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordInput)).setText(password);
        ((CheckBox) activity.findViewById(R.id.stayLogged)).setChecked(stayLogged);
        activity.findViewById(R.id.loginButton).performClick();
    }

    /** Logs in on the login screen and waits for the start page. */
    protected void logIn(String email, String password, boolean stayLogged) {
        typeLogin(email, password, stayLogged);
        waitFor(() -> visibleFragment() instanceof StartPageFragment && Session.getInstance().isLoggedIn());
    }

    /** Runs the main looper's tasks that come due within the given time (0: those due now). */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper and lets background requests go on until the condition holds (60 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle(0);
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app's background data updates are done: their results reload the lists. */
    protected static void updatesDone() {
        waitFor(() -> ((Set<?>) ReflectionHelpers.getStaticField(MeaUpdateManager.class, "mRunningUpdates")).isEmpty());
    }

    /** Recreates the activity, as the system does after a change of settings, and waits for the screen it starts with. */
    protected void recreate(Class<?> firstScreen) {
        controller.recreate();
        activity = controller.get();
        waitFor(() -> firstScreen.isInstance(visibleFragment()));
    }

    /** The fragment shown in the content area. */
    protected Fragment visibleFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainView);
    }

    /** The first shown TextView whose text contains the given text, or null. */
    protected TextView text(String contained) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && view.isShown()
                    && ((TextView) view).getText().toString().contains(contained)) {
                return (TextView) view;
            }
        }
        return null;
    }

    protected static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return all;
    }

    /** Taps the view that shows the text (or its nearest clickable parent). */
    protected void tap(String text) {
        View view = text(text);
        assertTrue("no view shows " + text, view != null);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(0);
    }

    /** A finger tap at (x, y) in the view: down, then up 50 ms later, so a view that is not clickable ignores it. */
    protected static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    /**
     * The app keeps its singletons and screen state in static fields, which outlive a test in
     * Robolectric's shared class loader: put them back as a new process has them.
     */
    @After
    public void resetStaticState() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Path classes = Paths.get("target/classes");
        List<String> names;
        try (Stream<Path> files = Files.walk(classes)) {
            names = files.map(path -> classes.relativize(path).toString())
                    .filter(name -> name.endsWith(".class") && !name.contains("/greenDao/") && !name.contains("/bwllmu/")
                            && (name.startsWith("net/caldetra/mea/") || name.startsWith("com/google/")))
                    .map(name -> name.substring(0, name.length() - 6).replace(File.separatorChar, '.'))
                    .collect(Collectors.toList());
        }
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        for (String name : names) {
            Class<?> type = Class.forName(name, false, getClass().getClassLoader());
            if (unsafe.shouldBeInitialized(type)) {
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || field.getType() == String.class || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (!Modifier.isFinal(modifiers)) {
                    Object initial = INITIAL.get(type.getSimpleName() + "." + field.getName());
                    if (initial == null && field.getType().isPrimitive()) {
                        initial = field.getType() == boolean.class ? (Object) false
                                : field.getType() == float.class ? (Object) 0f
                                : field.getType() == double.class ? (Object) 0d
                                : field.getType() == long.class ? (Object) 0L : (Object) 0;
                    }
                    field.set(null, initial);
                }
            }
        }
    }

    protected static void setStatic(String className, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
