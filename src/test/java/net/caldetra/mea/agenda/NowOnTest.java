/*
 * Tests the "now on" list, which shows only sessions of today whose start has passed and whose end
 * has not. Before any test starts the app, timesOfDay rewrites the block times in the server's
 * offline data, which the app then loads. The second test changes a block in the local database
 * and checks that the list is rebuilt a minute later.
 */
package net.caldetra.mea.agenda;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockDao;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sessions running now. Day 1 is today; the blocks get times that do not depend on the clock. */
public class NowOnTest extends AgendaBase {

    @BeforeClass
    public static void timesOfDay() {
        times(1, "00:00:00", "00:00:01");              // ended
        times(2, "00:00:00", "00:00:01");              // ended
        times(3, "23:59:58", "23:59:59");              // not begun
        times(5, "00:00:01", null);                    // begun, open end
        times(7, "00:00:00", "23:59:00");              // on day 2
    }

    /**
     * Every block with the id gets the times, and a null end is put as JSON null, which block 5
     * uses for an open end.
     */
    private static void times(long blockId, String start, String end) {
        for (JsonNode block : cms.data("offline").get("blocks")) {
            if (block.get("block_id").asLong() == blockId) {
                ((ObjectNode) block).put("block_start", start).put("block_end", end);
            }
        }
    }

    @Test
    public void runningNowMeansTodayAfterTheStartAndBeforeTheEnd() {
        startAsGuest();
        openMenu("Now on");
        assertEquals(Arrays.asList("Exhibition", "Networking Dinner"), rows(R.id.currentEventsList));
    }

    @Test
    public void sessionsRunningNowAreRefreshedEveryMinute() {
        startAsGuest();
        openMenu("Now on");
        BlockDao blocks = DatabaseController.getDaoSession().getBlockDao();
        // Block 3 had not begun; its start moves to just after midnight, so it counts as running
        // at the next refresh.
        Block marketTrends = blocks.load(3L);
        marketTrends.setStart("00:00:02");
        blocks.update(marketTrends);
        // At 59 seconds the list is still the old one, and the extra second that makes a full
        // minute brings the refresh.
        idle(59000);
        assertEquals(Arrays.asList("Exhibition", "Networking Dinner"), rows(R.id.currentEventsList));
        idle(1000);
        assertEquals(Arrays.asList("Exhibition", "Networking Dinner", "Market Trends"), rows(R.id.currentEventsList));
    }
}
