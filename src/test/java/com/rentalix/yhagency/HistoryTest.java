/*
 * Robolectric tests of the check history screen, its detail view and the photo viewer, run against
 * the `server` field and the local record database. `keepUnsent` writes a small JPEG into a
 * per-event, per-store temp folder and stores a matching unsent `ReportItem`, and other test
 * classes reuse it to seed history. `uploadButton` rebuilds a row view on each call, so the tests
 * read fresh button text after every send.
 */
package com.rentalix.yhagency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalix.yhagency.db.CheckRecordHelper;
import com.rentalix.yhagency.model.ReportItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestBase {

    /** An unsent record of a check, with its photo written where PhotoRegistrationActivity keeps it. */
    static ReportItem keepUnsent(Context ctx, int event, int store, String memo) throws Exception {
        // For event 101 and store 1 this resolves to <external
        // storage>/Android/data/<package>/temp/101/1, and the photo below becomes 101_1_0.jpg in
        // that folder.
        File folder = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + ctx.getPackageName() + "/temp/" + event + "/" + store);
        folder.mkdirs();
        File photo = new File(folder, event + "_" + store + "_0.jpg");
        writeJpeg(photo, 64, 48);
        // One check title, one photo and one location string keep the three lists the same length;
        // each is wrapped in an `ArrayList` so it can grow, unlike a bare `Arrays.asList` view.
        ReportItem item = new ReportItem(event, store, memo, new ArrayList<>(Arrays.asList("매장 전경")),
                new ArrayList<>(Arrays.asList(photo)), new ArrayList<>(Arrays.asList("12.0;37.5665;126.978")), "봄맞이 판촉", "시청점");
        new CheckRecordHelper(ctx).insertReport(item);
        return item;
    }

    /**
     * Builds a new row view with no convertView on every call, so its text reflects the adapter's
     * current data; call it again after a send rather than holding an old button.
     */
    private static Button uploadButton(HistoryActivity history, int row) {
        ListView list = history.findViewById(R.id.listView);
        return list.getAdapter().getView(row, null, list).findViewById(R.id.btnUpload);
    }

    @Test
    public void sendsUnsentRecordAndHomeWarningGoes() throws Exception {
        Context ctx = signedIn();
        keepUnsent(ctx, 101, 1, "메모");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertEquals("전송", uploadButton(history, 0).getText().toString());

        // The click first asks for confirmation; `answerAlert(true)` accepts it, `waitFor` polls
        // until the success dialog shows, and the second `answerAlert` dismisses it.
        uploadButton(history, 0).performClick();
        answerAlert(true);
        waitFor(() -> "서버에 전송 완료 하였습니다.".equals(alertMessage()));
        answerAlert(true);

        assertEquals("전송완료", uploadButton(history, 0).getText().toString());
        // Exactly one report reached the server, tagged with the signed-in device id and carrying
        // the one photo written by `keepUnsent`.
        assertEquals(1, server.reports.size());
        assertEquals("device-agent01", server.reports.get(0).get("device_id"));
        assertEquals(1, ((List<?>) server.reports.get(0).get("files")).size());
        // A Home built after the send finds no unsent record, so the history warning label is
        // hidden and the normal icon is shown.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.tvHistory).getVisibility());
        assertEquals(R.drawable.main_icon_prev, shadowOf(((ImageView) home.findViewById(R.id.ivHistory)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void alreadyReportedCountsAsSentAndRefusalShowsServerText() throws Exception {
        Context ctx = signedIn();
        keepUnsent(ctx, 999, 1, "");
        keepUnsent(ctx, 101, 1, "");
        // Event 101 at store 1 is already reported on the server by another agent, while event 999
        // is unknown there.
        reportOnServer(101, 1, 1, "comm01", new Date());
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();

        // Row 0 is the 101 record, the one kept last; the server's already-checked answer counts
        // as success and flips the button to sent.
        uploadButton(history, 0).performClick();
        answerAlert(true);
        waitFor(() -> "이미 점검 완료된 매장입니다.".equals(alertMessage()));
        answerAlert(true);
        assertEquals("전송완료", uploadButton(history, 0).getText().toString());

        uploadButton(history, 1).performClick();
        answerAlert(true);
        // The server's refusal text follows the upload-failed prefix, and the record keeps its
        // send button.
        waitFor(() -> alertMessage().startsWith("업로드 실패 : "));
        assertEquals("업로드 실패 : 행사 또는 매장을 찾을 수 없습니다.", alertMessage());
        assertEquals("전송", uploadButton(history, 1).getText().toString());
    }

    @Test
    public void detailShowsMemoAndOpensPhotoWithoutDelete() throws Exception {
        Context ctx = signedIn();
        keepUnsent(ctx, 101, 1, "입구 공사중");
        // The record is read back from the database, then a second check title with no photo is
        // appended to give the grid an empty cell.
        ReportItem kept = new CheckRecordHelper(ctx).getHistory().get(0);
        kept.getCheckList().add("진열대");
        Intent intent = new Intent(ctx, HistoryDetailActivity.class).putExtra("report", kept);
        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, intent).setup().get();
        assertEquals("입구 공사중", ((EditText) detail.findViewById(R.id.etMemo)).getText().toString());

        GridView grid = detail.findViewById(R.id.gvReport);
        View cell = grid.getAdapter().getView(0, null, grid);
        assertTrue(((ImageView) cell.findViewById(R.id.ivPhoto)).getDrawable() != null);
        // Cell 0 is passed back as convertView for position 1, checking that a recycled cell is
        // renumbered and loses the earlier photo.
        cell = grid.getAdapter().getView(1, cell, grid);
        assertEquals("2. 진열대", ((TextView) cell.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(null, ((ImageView) cell.findViewById(R.id.ivPhoto)).getDrawable());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.ivBtn).performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), view.getComponent().getClassName());
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, view).setup().get();
        // Opened from history, the viewer hides delete, and the `file` extra points at the photo
        // still on disk.
        assertEquals(View.GONE, photo.findViewById(R.id.btnDelete).getVisibility());
        assertTrue(new File(view.getStringExtra("file")).exists());
    }
}
