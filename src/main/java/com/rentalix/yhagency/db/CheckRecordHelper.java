/*
 * Stores reports in a local SQLite table, one row per report, and reads them back for a history
 * list. insertReport and successReport both flatten a ReportItem's check list, file paths and file
 * info into comma-joined text and insert a new row. They differ only in the complete flag, 0 or 1,
 * and getHistory splits those columns back into lists. updateReportItem flips an existing row to
 * complete, checkExistReport asks whether any row exists for an event/store pair, and resetRecord
 * drops and recreates the table. Each method opens its own database handle, and every one except
 * resetRecord closes it before returning.
 */
package com.rentalix.yhagency.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rentalix.yhagency.model.EventItem;
import com.rentalix.yhagency.model.ReportItem;
import com.rentalix.yhagency.model.StoreList;
import com.rentalix.yhagency.tool.L;

import java.io.File;
import java.util.ArrayList;

public class CheckRecordHelper extends SQLiteOpenHelper {
    private Context mCtx;
    private final String TB_RECORD = "record"; //기본 데이터 Table
    private final String TAG = "CheckRecordHelper";

    public CheckRecordHelper(Context context) {
        // Database file name and schema version 1. SQLiteOpenHelper runs onCreate only when the
        // file does not exist yet, so an existing file keeps its old schema unless this version
        // number is raised.
        super(context, "checkrecord.db", null, 1);
        mCtx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // idx is the autoincrement key that getHistory sorts by and updateReportItem targets.
        // checkList, files and filesInfo hold comma-joined lists, checkedTime holds epoch
        // milliseconds, and complete holds 0 or 1.
        db.execSQL(
                "create table " + TB_RECORD + " ("
                        + " idx integer primary key autoincrement, "
                        + " eventIdx integer, "
                        + " storeIdx integer, "
                        + " memo text, "
                        + " checkList text, "
                        + " files text, "
                        + " filesInfo text, "
                        + " eventName text, "
                        + " storeName text, "
                        + " checkedTime integer, "
                        + " complete integer "
                        + ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Always inserts a new row that is not yet complete (complete = 0) and stamps it with the
     * current time. It never updates an existing row, so two calls for the same report give two
     * rows.
     */
    public void insertReport(ReportItem item) {
        SQLiteDatabase db = getWritableDatabase();

        // Joins entries with commas and no escaping, so ["a","b"] becomes "a,b". An entry that
        // itself contains a comma is read back by getHistory as separate entries.
        String checkList = "";
        for (String i : item.getCheckList()) {
            if (checkList.length() > 0) {
                checkList = checkList + ",";
            }
            checkList = checkList + i;
        }

        String fileList = "";
        for (File f : item.getFilesList()) {
            if (fileList.length() > 0) {
                fileList = fileList + ",";
            }
            // Only the absolute path text is stored, and getHistory rebuilds File objects from
            // those paths.
            fileList = fileList + f.getAbsolutePath();
        }

        String fileInfoList = "";
        for (String f : item.getFilesInfoList()) {
            if (fileInfoList.length() > 0) {
                fileInfoList = fileInfoList + ",";
            }
            fileInfoList = fileInfoList + f;
        }

        ContentValues values = new ContentValues();
        values.put("eventIdx", item.getEventId());
        values.put("storeIdx", item.getStoreId());
        values.put("memo", item.getMemo());
        values.put("files", fileList);
        values.put("filesInfo", fileInfoList);
        values.put("checkList", checkList);
        values.put("eventName", item.getEventName());
        values.put("storeName", item.getStoreName());
        values.put("checkedTime", System.currentTimeMillis());
        values.put("complete", 0);
        db.insert(TB_RECORD, null, values);
        db.close();
    }

    /**
     * Uses the same serialisation as insertReport but inserts a fresh row that is already complete
     * = 1. It leaves any earlier row for the same report as it was; updateReportItem is the method
     * that flips an existing row.
     */
    public void successReport(ReportItem target) {
        SQLiteDatabase db = getWritableDatabase();

        String checkList = "";
        for (String i : target.getCheckList()) {
            if (checkList.length() > 0) {
                checkList = checkList + ",";
            }
            checkList = checkList + i;
        }

        String fileList = "";
        for (File f : target.getFilesList()) {
            if (fileList.length() > 0) {
                fileList = fileList + ",";
            }
            fileList = fileList + f.getAbsolutePath();
        }

        String fileInfoList = "";
        for (String f : target.getFilesInfoList()) {
            if (fileInfoList.length() > 0) {
                fileInfoList = fileInfoList + ",";
            }
            fileInfoList = fileInfoList + f;
        }

        ContentValues values = new ContentValues();
        values.put("eventIdx", target.getEventId());
        values.put("storeIdx", target.getStoreId());
        values.put("memo", target.getMemo());
        values.put("checkList", checkList);
        values.put("files", fileList);
        values.put("filesInfo", fileInfoList);
        values.put("eventName", target.getEventName());
        values.put("storeName", target.getStoreName());
        values.put("checkedTime", System.currentTimeMillis());
        values.put("complete", 1);
        db.insert(TB_RECORD, null, values);
        db.close();
    }

    /**
     * Returns every row, newest idx first, and rebuilds a ReportItem from each row's columns. An
     * empty table gives an empty list.
     */
    public ArrayList<ReportItem> getHistory() {
        ArrayList<ReportItem> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TB_RECORD, null, null, null, null, null, "idx desc");
        while (c.moveToNext()) {
            ReportItem item = new ReportItem();
            item.setIdx((int) c.getLong(c.getColumnIndex("idx")));
            item.setEventId((int) c.getLong(c.getColumnIndex("eventIdx")));
            item.setStoreId((int) c.getLong(c.getColumnIndex("storeIdx")));
            item.setMemo(c.getString(c.getColumnIndex("memo")));
            item.setEventName(c.getString(c.getColumnIndex("eventName")));
            item.setStoreName(c.getString(c.getColumnIndex("storeName")));
            item.setComplete((int) c.getLong(c.getColumnIndex("complete")));
            // checkedTime is stored as an integer but read as text, so the item receives the
            // milliseconds as a decimal string, for example "1234567890123".
            item.setCheckedTime(c.getString(c.getColumnIndex("checkedTime")));

            // Splitting an empty column gives one empty string, which the length check drops. A
            // report saved with no files therefore comes back with an empty list rather than one
            // blank File.
            String[] flist = c.getString(c.getColumnIndex("files")).split(",");
            ArrayList<File> fileList = new ArrayList<>();
            for (int i = 0; i < flist.length; ++i) {
                if (flist[i].length() > 0) fileList.add(new File(flist[i]));
            }
            item.setFilesList(fileList);

            String[] chlist = c.getString(c.getColumnIndex("checkList")).split(",");
            ArrayList<String> checkList = new ArrayList<>();
            for (int i = 0; i < chlist.length; ++i) {
                if (chlist[i].length() > 0) checkList.add(chlist[i]);
            }
            item.setCheckList(checkList);

            String[] fileInfolist = c.getString(c.getColumnIndex("filesInfo")).split(",");
            ArrayList<String> fileInfoList = new ArrayList<>();
            for (int i = 0; i < fileInfolist.length; ++i) {
                if (fileInfolist[i].length() > 0) fileInfoList.add(fileInfolist[i]);
            }
            item.setFilesInfoList(fileInfoList);
            result.add(item);
        }
        c.close();
        db.close();
        return result;
    }

    /**
     * Returns true when at least one row has this event id and store id, whatever its complete
     * flag; a single matching row is enough.
     */
    public boolean checkExistReport(EventItem event, StoreList store) {
        boolean result = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TB_RECORD, null, "eventIdx like " + event.getIdx() + " and " + "storeIdx like " + store.getIdx(), null, null, null, "idx desc");
        while (c.moveToNext()) {
            result = true;
        }
        c.close();
        db.close();
        return result;
    }

    public void updateReportItem(ReportItem target) {
        L.d(TAG, "updateCheckItem : " + target);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("complete", 1);
        // Sets complete on the single row whose idx equals the item's idx, so the item must carry
        // the key read by getHistory. All other columns stay as stored.
        db.update(TB_RECORD, values, "idx == " + target.getIdx(), null);
        db.close();
    }

    /**
     * Removes all records by dropping the table, then recreates the empty schema through onCreate.
     */
    public void resetRecord() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("drop table if exists " + TB_RECORD);
        onCreate(db);
    }
}
