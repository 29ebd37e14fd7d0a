package net.caldetra.mea.navigation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.caldetra.mea.AppTest;

import org.robolectric.RuntimeEnvironment;

/** Steps shared by the navigation tests: the activities the app starts. */
abstract class NavigationBase extends AppTest {

    protected static Intent nextStartedIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
