/*
 * Runs one update cycle through MeaUpdateManager against the CMS server and checks that only data
 * sets whose server version rose are fetched. The test edits both the offline data and a member
 * record but bumps only the offline version. A listener records which event types start and
 * finish.
 */
package net.caldetra.mea.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.manager.MeaUpdateManager;

import org.junit.Test;

/** The app's requests against the stand-in: one update cycle. (Login, registration: LoginTest, RegistrationTest; 401 paths: SyncTest.) */
public class NetworkTest extends SyncBase {

    @Test
    public void updateCycleFetchesOnlyTheDataSetsWhoseVersionChanged() {
        startApp();
        List<EEventType> started = new ArrayList<>();
        List<EEventType> finished = new ArrayList<>();
        // The listener appends each reported type in call order, so the started list can be
        // compared with a single expected entry.
        MeaUpdateManager manager = new MeaUpdateManager(new MeaUpdateManager.UpdateListener() {
            @Override
            public void updateStarted(EEventType type) {
                started.add(type);
            }

            @Override
            public void updateFinished(EEventType type, String result) {
                finished.add(type);
            }
        });
        ((ObjectNode) cms.data("offline").get("exhibitors").get(0)).put("exhibitor_title", "Renamed");
        // The member edit gets no version bump, so if the city "Bremen" reached the database,
        // members would have been fetched without a reason.
        cms.member("ben@example.org").put("member_city", "Bremen");
        cms.bumpVersion("offline");

        manager.checkUpdate(EEventType.getOfflineData);
        manager.checkUpdate(EEventType.getConfiguration);
        manager.checkUpdate(EEventType.getMembers);
        // Waiting for the offline finish is enough, because the assertion below then requires that
        // neither configuration nor members ever started.
        waitFor(() -> finished.contains(EEventType.getOfflineData));
        assertEquals(Collections.singletonList(EEventType.getOfflineData), started);
        // The offline version is 1 after the first sync and is bumped once, giving 2.
        assertEquals(2, GlobalPreferences.getInstance().getVersionOffline());
        assertEquals("Renamed", db().getExhibitorDao().load(1L).getName());
        assertNotNull(db().getPersonDao().load("102"));
        assertNotEquals("members were not fetched", "Bremen", db().getPersonDao().load("102").getCity());
    }
}
