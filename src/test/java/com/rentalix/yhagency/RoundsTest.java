/*
 * Robolectric tests of the per-store round list: which rounds are open, done or locked, and the
 * day countdown between rounds. `rounds()` signs in, opens the round screen for
 * `StoreSelectTest.spring()` and `cityHall()`, and waits for its three rows. `reported()` marks a
 * round as reported on the server some days back, so each test seeds the server before calling
 * `rounds()`.
 */
package com.rentalix.yhagency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalix.yhagency.model.EventItem;
import com.rentalix.yhagency.model.StoreList;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoundsTest extends AppTestBase {
    static StoreList cityHall() {
        return new StoreList(1, "시청점", "서울 중구 세종대로 110", "02-100-1000", "대표1", "1018100001", 37.5663, 126.9779, 0.02, "N");
    }

    private LinearLayout rounds() {
        signedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreSelectOrderActivity.class)
                .putExtra("event", StoreSelectTest.spring()).putExtra("store", cityHall());
        StoreSelectOrderActivity order = Robolectric.buildActivity(StoreSelectOrderActivity.class, intent).setup().get();
        LinearLayout list = order.findViewById(R.id.layoutOrderList);
        waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    private static String text(LinearLayout list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private void reported(int round, long daysAgo) {
        // `daysAgo` is a long, so the product is computed in long; 8 days gives 691,200,000 ms
        // before now.
        reportOnServer(round, 1, 1, "agent01", new Date(System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000));
    }

    @Test
    public void firstRoundOpenNextLockedAndOpensCapture() {
        LinearLayout list = rounds();
        // resumed twice before the first answer has come
        StoreSelectOrderActivity order = (StoreSelectOrderActivity) list.getContext();
        order.onResume();
        order.onResume();
        settle();
        // The extra `onResume` calls still leave three rows, not six.
        assertEquals(3, list.getChildCount());
        assertEquals("1차", text(list, 0, R.id.tvOrder));
        assertEquals("점검가능", text(list, 0, R.id.tvCheck));
        assertEquals("점검불가", text(list, 1, R.id.tvCheck));
        // With nothing reported, only round 1 is open; round 2 reads not-checkable and round 3 is
        // disabled.
        assertFalse(list.getChildAt(2).isEnabled());

        list.getChildAt(0).performClick();
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Tapping round 1 hands `PhotoRegistrationActivity` that round as an `EventItem` with idx
        // 101 and the spring event's file list.
        assertEquals(PhotoRegistrationActivity.class.getName(), capture.getComponent().getClassName());
        EventItem round = (EventItem) capture.getSerializableExtra("event");
        assertEquals(101, round.getIdx());
        assertEquals(StoreSelectTest.SPRING, round.getFiles());
    }

    @Test
    public void reportedRoundIsDoneAndNextWaitsDayInterval() {
        reported(101, 0);
        LinearLayout list = rounds();
        // Reported today: round 1 shows done with today's date, while round 2 stays locked with a
        // seven-day countdown.
        assertEquals("점검완료", text(list, 0, R.id.tvCheck));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(list, 0, R.id.tvDday));
        assertEquals("점검불가", text(list, 1, R.id.tvCheck));
        assertEquals("D-7일", text(list, 1, R.id.tvDday));
        assertFalse(list.getChildAt(2).isEnabled());
    }

    @Test
    public void nextRoundOpensOnceDayIntervalHasPassed() {
        reported(101, 8);
        LinearLayout list = rounds();
        // Reported eight days ago: round 2 opens with an empty countdown, and round 3 stays
        // locked.
        assertEquals("점검가능", text(list, 1, R.id.tvCheck));
        assertEquals("", text(list, 1, R.id.tvDday));
        assertEquals("점검불가", text(list, 2, R.id.tvCheck));
    }
}
