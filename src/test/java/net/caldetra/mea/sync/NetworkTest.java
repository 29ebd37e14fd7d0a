package net.caldetra.mea.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.entity.json.Response;
import net.caldetra.mea.entity.json.login.ProfileResponse;
import net.caldetra.mea.entity.json.register.User;
import net.caldetra.mea.network.request.LoginRequest;
import net.caldetra.mea.network.request.RegistrationRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.manager.MeaUpdateManager;
import net.caldetra.mea.util.manager.MeaUserManager;

import org.junit.Test;

/** The app's requests against the stand-in: login, registration and one update cycle. (401 paths: SyncJobsTest.) */
public class NetworkTest extends SyncBase {

    @Test
    public void loginWithTheRightPasswordGivesTheSessionTheProfileAndWithAWrongOneNot() throws Exception {
        Session session = Session.getInstance();
        ProfileResponse wrong = new LoginRequest().execute("anna@example.org", "anna-wrong").get();
        assertFalse(session.login(wrong));
        assertFalse(session.isLoggedIn());
        assertNull(session.getLoginData());

        ProfileResponse right = new LoginRequest().execute("anna@example.org", "anna-pass").get();
        assertTrue(session.login(right));
        assertEquals("101", session.getLoginData().getProfile().getMemberId());
        assertEquals(right.getIdentifier(), MeaUserManager.getInstance().getCurrentUserPreferences().getSessionIdentifier());
    }

    @Test
    public void registeringANewEmailSucceedsAndAKnownOneIsRefused() throws Exception {
        Response fresh = new RegistrationRequest().execute(new User("", "Nowak", "Jan", "Acme", "Developer", "jan@example.org")).get();
        assertTrue(fresh.success());
        assertEquals("Nowak", cms.member("jan@example.org").get("member_lastname").asText());

        Response known = new RegistrationRequest().execute(new User("", "Berg", "Anna", "", "", "anna@example.org")).get();
        assertFalse(known.success());
        assertFalse(known.getError().isEmpty());
    }

    @Test
    public void updateCycleFetchesOnlyTheDataSetsWhoseVersionChanged() {
        startApp();
        List<EEventType> started = new ArrayList<>();
        List<EEventType> finished = new ArrayList<>();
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
        cms.member("ben@example.org").put("member_city", "Bremen");
        cms.bumpVersion("offline");

        manager.checkUpdate(EEventType.getOfflineData);
        manager.checkUpdate(EEventType.getConfiguration);
        manager.checkUpdate(EEventType.getMembers);
        waitFor(() -> finished.contains(EEventType.getOfflineData));
        assertEquals(Collections.singletonList(EEventType.getOfflineData), started);
        assertEquals(2, GlobalPreferences.getInstance().getVersionOffline());
        assertEquals("Renamed", db().getExhibitorDao().load(1L).getName());
        assertNotNull(db().getPersonDao().load("102"));
        assertNotEquals("members were not fetched", "Bremen", db().getPersonDao().load("102").getCity());
    }
}
