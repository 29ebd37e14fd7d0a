package net.caldetra.mea.sync;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import net.caldetra.mea.AppTest;
import net.caldetra.mea.Main;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.view.fragments.StartPageFragment;

import org.robolectric.RuntimeEnvironment;

/** Steps shared by the start-up and session tests. */
abstract class SyncBase extends AppTest {

    /** A new process: static state back to its first values, Main created again, then the launcher activity. */
    protected void restartApp() throws Exception {
        resetStaticState();
        ((Main) RuntimeEnvironment.getApplication()).onCreate();
        restoreStaticInitialisers();
        launch();
    }

    /** Logs in on the login screen and waits for the start page. */
    protected void logIn(String email, String password, boolean stayLoggedIn) {
        typeLogin(email, password, stayLoggedIn);
        waitFor(() -> visibleFragment() instanceof StartPageFragment && Session.getInstance().isLoggedIn());
    }

    /** Lets the app's clock run on, so delayed work (Main's 10-minute update, timers) comes due. */
    protected static void passTime(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected static DaoSession db() {
        return DatabaseController.getDaoSession();
    }
}
