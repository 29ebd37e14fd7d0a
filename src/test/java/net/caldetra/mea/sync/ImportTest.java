/*
 * Tests the importers against copies of the cms data. Each test runs an import, edits the copy and
 * runs the import again, so the database must follow the changed data. The offline test checks
 * every mirrored table through the row counts from tables(), the member test checks the logged-in
 * and guest imports, and the configuration test checks partial updates. The last test replaces the
 * database with an old schema and restarts the application to check the upgrade. Every copy is
 * made with deepCopy, so edits leave the cms object's own data as it was.
 */
package net.caldetra.mea.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.greenrobot.dao.AbstractDao;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import net.caldetra.mea.Main;
import net.caldetra.mea.controll.database.ConfigurationData;
import net.caldetra.mea.controll.database.OfflineData;
import net.caldetra.mea.controll.database.ParticipantData;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.Exhibitor;
import net.caldetra.mea.model.greenDao.News;
import net.caldetra.mea.model.greenDao.Note;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The import of /offline/data, /members and /configuration (api.md §4-§6), and the database upgrade at start. */
public class ImportTest extends SyncBase {

    @Test
    public void offlineImportMirrorsEachArrayKeepsFavouritesAndMarksFirstNewsRead() {
        ObjectNode offline = cms.data("offline").deepCopy();
        OfflineData importer = new OfflineData();
        importer.insertOfflineData(offline.toString());
        // Every news row from a first import is stored as read.
        for (News news : db().getNewsDao().loadAll()) {
            assertTrue("news of the first import are read", news.getIsRead());
        }
        Exhibitor favourite = db().getExhibitorDao().load(2L);
        // Exhibitor 2 is marked as a favourite in the database, a local flag the next import has
        // to keep.
        favourite.setFavorite(true);
        db().getExhibitorDao().update(favourite);
        Map<String, LongSupplier> tables = tables();
        Map<String, Long> before = new LinkedHashMap<>();
        for (Map.Entry<String, LongSupplier> table : tables.entrySet()) {
            // Each count is taken before the first element of the matching array is removed. The
            // points of interest sit under pois.data; the other arrays are at the top level.
            before.put(table.getKey(), table.getValue().getAsLong());
            ((ArrayNode) (table.getKey().equals("pois") ? offline.get("pois").get("data") : offline.get(table.getKey()))).remove(0);
        }
        // After the removal, index 0 holds exhibitor 2, which is renamed. Copies of index 1 with
        // id 9 are then added to exhibitors and news.
        ArrayNode exhibitors = (ArrayNode) offline.get("exhibitors");
        ((ObjectNode) exhibitors.get(0)).put("exhibitor_title", "Northwind Mobile");
        exhibitors.add(((ObjectNode) exhibitors.get(1).deepCopy()).put("exhibitor_id", 9));
        ArrayNode news = (ArrayNode) offline.get("news");
        news.add(((ObjectNode) news.get(0).deepCopy()).put("news_id", 9));

        importer.insertOfflineData(offline.toString());
        StringBuilder wrong = new StringBuilder();
        for (Map.Entry<String, LongSupplier> table : tables.entrySet()) {
            // Each table should lose exactly one row, e.g. 5 becomes 4. Exhibitors and news lost
            // one and gained one, so they keep their count.
            long expected = before.get(table.getKey()) - (table.getKey().matches("exhibitors|news") ? 0 : 1);
            if (table.getValue().getAsLong() != expected) {
                // Mismatches are collected instead of asserted one by one, so a single failure
                // lists every table that is off.
                wrong.append(table.getKey()).append(": ").append(table.getValue().getAsLong()).append(" rows, expected ").append(expected).append("; ");
            }
        }
        assertEquals("", wrong.toString());
        assertNull(db().getExhibitorDao().load(1L));
        Exhibitor changed = db().getExhibitorDao().load(2L);
        assertEquals("Northwind Mobile", changed.getName());
        assertTrue("favourite kept", changed.getFavorite());
        // Rows new to the database start out as not a favourite and, after the first import, as
        // unread.
        assertFalse(db().getExhibitorDao().load(9L).getFavorite());
        assertFalse("news of a later import are unread", db().getNewsDao().load(9L).getIsRead());
    }

    @Test
    public void memberImportMirrorsMembersSkipsUnfinishedSetupsAndLeavesSpeakers() {
        new OfflineData().insertOfflineData(cms.data("offline").toString());
        // With this preference on, members whose setup is unfinished, such as 103, are not stored.
        GlobalPreferences.getInstance().setParticipantsListReqSetup(true);
        ArrayNode members = cms.data("members").deepCopy();
        ParticipantData importer = new ParticipantData();
        importer.insertParticipantsLoggedIn(members.toString());
        PersonDao persons = db().getPersonDao();
        assertNull("setup not done", persons.load("103"));
        assertEquals("anna@example.org", persons.load("101").getEmail());
        assertEquals(Integer.valueOf(1), persons.load("101").getOwnTag1());
        assertEquals(Integer.valueOf(6), persons.load("101").getSearchTag3());

        // Removing index 1 drops member 102. Index 2 of the shortened array is then member 104,
        // which moves to another city.
        members.remove(1);
        ((ObjectNode) members.get(2)).put("member_city", "Bremen");
        importer.insertParticipantsLoggedIn(members.toString());
        assertNull(persons.load("102"));
        assertEquals("Bremen", persons.load("104").getCity());
        // The member import leaves the three speaker rows in place.
        assertEquals(3, speakers());

        // The guest import stores the same members with empty e-mail addresses.
        importer.insertParticipants(members.toString());
        assertEquals("guests get no e-mail addresses", "", persons.load("101").getEmail());
        assertEquals(3, speakers());
    }

    @Test
    public void configurationIsStoredOnlyWhenCompleteAndNullPicturesKeepTheOldOnes() {
        ObjectNode configuration = cms.data("configuration").deepCopy();
        ConfigurationData importer = new ConfigurationData();
        // Configuration and days are imported by two separate calls on the same JSON.
        importer.insertConfiguration(configuration.toString());
        importer.insertDaysFromConfiguration(configuration.toString());
        GlobalPreferences preferences = GlobalPreferences.getInstance();
        assertEquals(cms.url() + "/pictures/logo.png", preferences.getLoginLogoUrl());
        assertEquals(Color.parseColor("#1E88E5"), preferences.getCorporateColor());
        assertEquals(2, db().getDayDao().count());

        ObjectNode appearance = (ObjectNode) configuration.get("appearance");
        ObjectNode features = (ObjectNode) configuration.get("features");
        // A null logo keeps the stored URL, while a new color replaces the old one.
        // limit_app_access true turns approval on, and the day removed from the array is deleted.
        appearance.putNull("start_logo_pic").put("corporate_color", "#123456");
        features.put("limit_app_access", true);
        ((ArrayNode) configuration.get("days")).remove(0);
        importer.insertConfiguration(configuration.toString());
        importer.insertDaysFromConfiguration(configuration.toString());
        assertEquals(cms.url() + "/pictures/logo.png", preferences.getLoginLogoUrl());
        assertEquals(Color.parseColor("#123456"), preferences.getCorporateColor());
        assertTrue(preferences.getApprovalEnabled());
        assertNull(db().getDayDao().load(1L));
        assertNotNull(db().getDayDao().load(2L));

        // Without the beacons key the whole configuration is ignored, so chat, set to false here,
        // stays enabled.
        features.remove("beacons");
        features.put("chat", false);
        importer.insertConfiguration(configuration.toString());
        assertTrue("a configuration without a feature key changes nothing", preferences.getChatEnabled());
    }

    @Test
    public void olderDatabaseIsUpgradedToVersion21AndKeepsItsNotes() {
        Main main = (Main) RuntimeEnvironment.getApplication();
        // The open database is closed and deleted, then rebuilt by hand as a version 8 file
        // holding only a NOTE table with one note.
        AppSettings.db.close();
        main.deleteDatabase("mea-db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(main.getDatabasePath("mea-db"), null);
        old.execSQL("CREATE TABLE NOTE (_id INTEGER PRIMARY KEY, TEXT TEXT, TIME TEXT)");
        old.execSQL("INSERT INTO NOTE VALUES (7, 'Ask about the roadmap', '2024-05-01 10:00')");
        old.setVersion(8);
        old.close();
        // Clearing the cached DAO master and session makes Main.onCreate open the database anew,
        // and it must end at version 21.
        setStatic("net.caldetra.mea.controll.database.DatabaseController", "mDaoMaster", null);
        setStatic("net.caldetra.mea.controll.database.DatabaseController", "mDaoSession", null);

        main.onCreate();
        assertEquals(21, AppSettings.db.getVersion());
        Note note = db().getNoteDao().load(7L);
        assertEquals("Ask about the roadmap", note.getText());
        // After the upgrade the old note has a null event id, and the other tables exist but are
        // empty, e.g. exhibitors.
        assertNull(note.getEventID());
        assertEquals(0, db().getExhibitorDao().count());
    }

    private static long speakers() {
        // Speakers are persons whose primary group is "speaker"; they get no DAO entry of their
        // own in tables().
        return db().getPersonDao().queryBuilder().where(PersonDao.Properties.PrimaryGroup.eq("speaker")).count();
    }

    /** Row counts of the tables that mirror an offline-data array, by array key. */
    private static Map<String, LongSupplier> tables() {
        DaoSession s = db();
        // Keys and DAOs alternate, so the loop below steps by two.
        Object[] pairs = {"days", s.getDayDao(), "block_categories", s.getBlockCategoryDao(), "blocks", s.getBlockDao(),
            "events", s.getEventDao(), "event_voting", s.getEventVotingDao(), "news", s.getNewsDao(), "roles", s.getRoleDao(),
            "events_have_speakers", s.getEventsHaveSpeakersDao(), "nominee_categories", s.getNomineeCategoryDao(),
            "nominees", s.getNomineeDao(), "exhibitors", s.getExhibitorDao(), "sponsors", s.getSponsorDao(),
            "sponsor_categories", s.getSponsorCategoryDao(), "photos", s.getPhotoDao(), "pages", s.getCustomPageDao(),
            "tags", s.getTagDao(), "lead_questions", s.getLeadQuestionDao(), "lead_question_options", s.getLeadQuestionOptionDao(),
            "groups", s.getUserGroupDao(), "group_is_in_group", s.getGroupIsInGroupDao(), "beacon_context_hints", s.getContextHintDao(),
            "beacon_regions", s.getBeaconRegionDao(), "products", s.getProductDao(), "pois", s.getPointsOfInterestDao(),
            "global_voting", s.getQuestionDao(), "quiz", s.getQuizQuestionDao(), "documents", s.getDocumentDao()};
        Map<String, LongSupplier> tables = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            // The method reference defers counting, so each getAsLong reads the current row count.
            // The LinkedHashMap keeps the listed order for the report.
            tables.put((String) pairs[i], ((AbstractDao<?, ?>) pairs[i + 1])::count);
        }
        tables.put("speakers", ImportTest::speakers);
        return tables;
    }
}
