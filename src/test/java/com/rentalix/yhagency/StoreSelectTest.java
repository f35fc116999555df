package com.rentalix.yhagency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalix.yhagency.model.EventItem;
import com.rentalix.yhagency.model.StoreList;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StoreSelectTest extends AppTestBase {
    /**
     * A checklist in the [{name, type}] form that EventItem keeps: two "pic" entries and one "mov"
     * entry.
     */
    static final String SPRING = "[{\"name\":\"매장 전경\",\"type\":\"pic\"},{\"name\":\"진열대\",\"type\":\"pic\"},{\"name\":\"매장 영상\",\"type\":\"mov\"}]";

    /**
     * Round 101 of event pidx 1, order 0, with an empty registration date and interval 0.
     * StoreRegistrationTest also uses it.
     */
    static EventItem spring() {
        return new EventItem(101, 1, "봄맞이 판촉", SPRING, 0, "", 0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void eventsOfTheAgentOpenTheirStoreSearch() {
        signedIn();
        EventSelectActivity events = Robolectric.buildActivity(EventSelectActivity.class).create().get();
        // resumed twice before the first answer has come
        events.onResume();
        events.onResume();
        LinearLayout list = events.findViewById(R.id.layoutEventList);
        waitFor(() -> list.getChildCount() > 0);
        // Waits past the first row so that a late second answer would have had time to add rows.
        settle();
        assertEquals(2, list.getChildCount());
        assertEquals("신제품 진열 점검", text(list.getChildAt(1), R.id.tvEventName));

        list.getChildAt(0).performClick();
        Intent next = shadowOf(events).getNextStartedActivity();
        assertEquals(StoreSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, ((EventItem) next.getSerializableExtra("event")).getIdx());
    }

    @Test
    public void unknownAgentSeesNoEvents() {
        signedIn(9, "agent", "ghost", "유령");
        EventSelectActivity events = Robolectric.buildActivity(EventSelectActivity.class).setup().get();
        waitFor(() -> events.findViewById(R.id.tvNoItem).getVisibility() == View.VISIBLE);
        assertEquals(0, ((LinearLayout) events.findViewById(R.id.layoutEventList)).getChildCount());
    }

    @Test
    @Config(qualifiers = "de")
    public void nearStoresWithDistancesOpenRoundsOnlyWithin250m() {
        homeWithFix(37.5665, 126.9780);
        // Another agent, comm01, has reported round 102 of event pidx 1 at store 4. The searched
        // event is round 101 of that same pidx.
        reportOnServer(102, 1, 4, "comm01", new Date());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreSelectActivity.class).putExtra("event", spring());
        StoreSelectActivity stores = Robolectric.buildActivity(StoreSelectActivity.class, intent).setup().get();
        LinearLayout list = stores.findViewById(R.id.layoutStoreList);
        TextView gps = stores.findViewById(R.id.tvGps);
        waitFor(() -> list.getChildCount() > 0 && gps.getText().length() > 0);

        assertEquals("위치값 La = 37.5665 Lo = 126.978\n주소 = 서울 중구 세종대로 110", gps.getText().toString());
        assertEquals("시청점", text(list.getChildAt(0), R.id.tvStoreName));
        // As these cases show, distances under a kilometer appear in whole meters and longer ones
        // in kilometers with two decimals.
        assertEquals("20m", text(list.getChildAt(0), R.id.tvDistance));
        assertEquals("360m", text(list.getChildAt(1), R.id.tvDistance));
        assertEquals("1.29km", text(list.getChildAt(4), R.id.tvDistance));
        View reported = list.getChildAt(2);
        assertEquals("명동점", text(reported, R.id.tvStoreName));
        // The store reported by comm01 is dimmed to alpha 0.4.
        assertEquals(0.4f, reported.getAlpha(), 0.001);

        // Each refused tap shows an alert and starts nothing: the reported store first, then the
        // store at 360m, which is outside 250 m.
        reported.performClick();
        assertEquals("다른 사용자가 점검한 매장입니다.", alertMessage());
        list.getChildAt(1).performClick();
        assertEquals("매장과의 거리가 멉니다.", alertMessage());
        // The store at 20m is within range and opens StoreSelectOrderActivity with store idx 1
        // under "store".
        list.getChildAt(0).performClick();
        Intent rounds = shadowOf(stores).getNextStartedActivity();
        assertEquals(StoreSelectOrderActivity.class.getName(), rounds.getComponent().getClassName());
        assertEquals(1, ((StoreList) rounds.getSerializableExtra("store")).getIdx());

        stores.findViewById(R.id.btnManual).performClick();
        assertEquals(StoreRegistrationActivity.class.getName(), shadowOf(stores).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshSearchesAgainFromTheNewFix() {
        homeWithFix(37.5665, 126.9780);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreSelectActivity.class).putExtra("event", spring());
        StoreSelectActivity stores = Robolectric.buildActivity(StoreSelectActivity.class, intent).setup().get();
        LinearLayout list = stores.findViewById(R.id.layoutStoreList);
        waitFor(() -> list.getChildCount() > 0);

        // Simulates the new fix near 서울역 several times before the looper delivers the updates.
        for (int i = 0; i < 10; i++) {
            fixAt(37.5547, 126.9707);
        }
        shadowOf(Looper.getMainLooper()).idle();
        stores.findViewById(R.id.btnRefresh).performClick();
        // The wait ends only when the first row is 서울역점, because the rows of the earlier search
        // begin with 시청점.
        waitFor(() -> list.getChildCount() > 0 && "서울역점".equals(text(list.getChildAt(0), R.id.tvStoreName)));
        assertTrue(((TextView) stores.findViewById(R.id.tvGps)).getText().toString().endsWith("한강대로 405"));
    }
}
