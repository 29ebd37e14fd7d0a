package net.caldetra.mea.sync;

import net.caldetra.mea.AppTest;
import net.caldetra.mea.Main;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.DaoSession;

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

    protected static DaoSession db() {
        return DatabaseController.getDaoSession();
    }
}
