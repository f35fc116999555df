/*
 * Robolectric tests of the home screen: the agent's notice list, the start-new button's permission
 * and GPS checks, the location-settings redirect when GPS is off, and the unsent-record warning
 * with the exit prompt. `HomeActivity.gps` is a static field, so the tests inspect it directly
 * instead of through a view.
 */
package com.rentalix.yhagency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalix.yhagency.db.CheckRecordHelper;
import com.rentalix.yhagency.model.ReportItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

    @Test
    public void showsAgentNoticesAndStartsCheckOnceGpsHasFixes() {
        // The notice list fills asynchronously, so the test polls until rows appear before reading
        // them.
        HomeActivity home = homeWithFix(37.5665, 126.9780).get();
        LinearLayout notices = home.findViewById(R.id.layoutNoticeList);
        waitFor(() -> notices.getChildCount() > 0);

        assertEquals("김현장", ((TextView) home.findViewById(R.id.tvName)).getText().toString());
        // Only ten rows are shown, and row 0 holds notice 23.
        assertEquals(10, notices.getChildCount());
        assertEquals("공지 23", ((TextView) notices.getChildAt(0).findViewById(R.id.tvEventName)).getText().toString());
        // resumed twice before the first answer has come
        home.onResume();
        home.onResume();
        settle();
        // Still ten rows after the extra `onResume` calls, so overlapping reloads do not append
        // duplicates.
        assertEquals(10, notices.getChildCount());

        notices.getChildAt(2).performClick();
        Intent notice = shadowOf(home).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), notice.getComponent().getClassName());
        // The tapped row's position goes out as `idx`, so row 2 asks `NoticeActivity` for that
        // notice; the more link yields the -1 default.
        assertEquals(2, notice.getIntExtra("idx", -1));
        home.findViewById(R.id.tvMore).performClick();
        assertEquals(-1, shadowOf(home).getNextStartedActivity().getIntExtra("idx", -1));

        home.findViewById(R.id.btnStartNew).performClick();
        assertEquals(EventSelectActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startNewWaitsForGpsAndPermissions() {
        signedIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // without the permissions it explains and asks for them
        assertEquals("앱 사용을 위해 위치정보 및 파일 저장 권한이 필요 합니다.", alertMessage());
        // Accepting the explanation triggers the runtime permission request, which must include
        // fine location.
        answerAlert(true);
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.ACCESS_FINE_LOCATION"));

        // granted, with GPS on but no fixes yet: the tracker exists and Home asks to wait
        grantPermissions();
        fixAt(37.5665, 126.9780);
        home.findViewById(R.id.btnStartNew).performClick();
        // Home shows the wait-for-GPS message instead of opening event selection, and the static
        // tracker becomes non-null only later, hence the `waitFor`.
        assertEquals("GPS 위치를 잡는 중입니다.\n잠시만 기다려 주세요", alertMessage());
        waitFor(() -> HomeActivity.gps != null);
    }

    @Test
    public void gpsOffOpensLocationSettings() {
        signedIn();
        grantPermissions();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider disabled, Home opens the system location settings for a result and
        // leaves the tracker unset.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        assertNull(HomeActivity.gps);
    }

    @Test
    public void unsentRecordShowsWarningAndBackAsks() {
        signedIn();
        // A single record, whose photo path need not exist on disk, is enough to turn on the
        // warning label and icon.
        new CheckRecordHelper(RuntimeEnvironment.getApplication()).insertReport(new ReportItem(101, 1, "", new ArrayList<>(Arrays.asList("a")),
                new ArrayList<>(Arrays.asList(new File("/x/a.jpg"))), new ArrayList<>(Arrays.asList("0")), "행사", "매장"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvHistory).getVisibility());
        assertEquals(R.drawable.main_icon_warning, shadowOf(((ImageView) home.findViewById(R.id.ivHistory)).getDrawable()).getCreatedFromResId());

        // Back asks for confirmation, and accepting it finishes Home.
        home.onBackPressed();
        assertEquals("앱을 종료하시겠습니까?", alertMessage());
        answerAlert(true);
        assertTrue(home.isFinishing());
    }
}
