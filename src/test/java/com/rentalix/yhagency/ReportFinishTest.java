/*
 * Robolectric test of the report finish screen's keep-or-send choice. Keeping the report, or
 * sending it while the server is down, both leave the single stored record unsent and return to
 * Home. `finish` opens the screen for a given record and taps finish, leaving the resulting dialog
 * for the test to answer.
 */
package com.rentalix.yhagency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.rentalix.yhagency.db.CheckRecordHelper;
import com.rentalix.yhagency.model.ReportItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportFinishTest extends AppTestBase {

    private ReportFinishActivity finish(Context ctx, ReportItem item) {
        new CheckRecordHelper(ctx).resetRecord();
        Intent intent = new Intent(ctx, ReportFinishActivity.class).putExtra("report", item);
        ReportFinishActivity report = Robolectric.buildActivity(ReportFinishActivity.class, intent).setup().get();
        report.findViewById(R.id.btnFinish).performClick();
        return report;
    }

    @Test
    public void keptOrUnsentReportStaysUnsentAndHomeWarns() throws Exception {
        Context ctx = signedIn();
        ReportItem item = HistoryTest.keepUnsent(ctx, 101, 1, "");
        ReportFinishActivity report = finish(ctx, item);
        // Cancel keeps the record: Home opens, nothing reaches the server and the record's
        // complete value stays 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, new CheckRecordHelper(ctx).getHistory().get(0).getComplete());
        assertTrue(server.reports.isEmpty());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvHistory).getVisibility());

        // With the server stopped, choosing send fails with a message that ends by asking the user
        // to resend from check history; dismissing it opens Home.
        server.stop();
        report = finish(ctx, item);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        waitFor(() -> alertMessage().startsWith("업로드 실패 : "));
        assertTrue(alertMessage().endsWith("점검 기록에서 다시 전송해 주세요."));
        answerAlert(true);
        assertEquals(HomeActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        // Still exactly one record after two finish runs, so the failed send neither duplicated
        // nor completed it.
        assertEquals(1, new CheckRecordHelper(ctx).getHistory().size());
        assertEquals(0, new CheckRecordHelper(ctx).getHistory().get(0).getComplete());
    }
}
