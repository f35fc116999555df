/*
 * Checks CheckRecordHelper's local report records under Robolectric's SQLite. insertReport saves a
 * report as unsent and successReport saves it as sent. getHistory reads reports back newest first
 * with their lists restored, updateReportItem marks a report sent, and checkExistReport matches a
 * report by event and store.
 */
package com.rentalix.yhagency.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rentalix.yhagency.model.EventItem;
import com.rentalix.yhagency.model.ReportItem;
import com.rentalix.yhagency.model.StoreList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckRecordHelperTest {

    /**
     * Three parallel lists of two entries each: check names, files and file infos, where the
     * second info is "0".
     */
    private static ReportItem report(int event, int store) {
        return new ReportItem(event, store, "메모", new ArrayList<>(Arrays.asList("전경", "진열대")),
                new ArrayList<>(Arrays.asList(new File("/d/a.jpg"), new File("/d/b.mp4"))),
                new ArrayList<>(Arrays.asList("1.5;37.1;127.2", "0")), "행사", "매장");
    }

    @Test
    public void storesReadsBackAndMarksSent() {
        Context ctx = RuntimeEnvironment.getApplication();
        CheckRecordHelper db = new CheckRecordHelper(ctx);
        db.insertReport(report(101, 1));
        db.successReport(report(102, 2));

        ArrayList<ReportItem> history = db.getHistory();
        assertEquals(2, history.size());
        // Report 102 was stored last and comes first, so getHistory returns the newest report
        // first.
        assertEquals(102, history.get(0).getEventId());
        assertEquals(1, history.get(0).getComplete());
        ReportItem unsent = history.get(1);
        assertEquals(0, unsent.getComplete());
        assertEquals(Arrays.asList("전경", "진열대"), unsent.getCheckList());
        assertEquals(Arrays.asList(new File("/d/a.jpg"), new File("/d/b.mp4")), unsent.getFilesList());
        assertEquals(Arrays.asList("1.5;37.1;127.2", "0"), unsent.getFilesInfoList());
        // The checked time is stored as epoch milliseconds in text and must be within a minute of
        // now.
        assertTrue(System.currentTimeMillis() - Long.parseLong(unsent.getCheckedTime()) < 60000);

        db.updateReportItem(unsent);
        assertEquals(1, db.getHistory().get(1).getComplete());
        assertTrue(db.checkExistReport(new EventItem(101, 1, "", "", 1, "", 0), new StoreList(1, "", "", "", "", "", 0, 0, 0, "")));
        // Store 2 only has a report for event 102, so asking about event 101 at store 2 gives
        // false.
        assertFalse(db.checkExistReport(new EventItem(101, 1, "", "", 1, "", 0), new StoreList(2, "", "", "", "", "", 0, 0, 0, "")));

        // Empty lists must read back as empty, not as one empty entry.
        db.insertReport(new ReportItem(103, 3, "", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "행사", "매장"));
        assertTrue(db.getHistory().get(0).getFilesList().isEmpty());
    }
}
