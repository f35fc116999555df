/*
 * Lists the locally stored check records and lets the user upload the unsent ones to the server.
 * Records come from CheckRecordHelper into mHistoryArray. HistoryAdapter reads that field on every
 * call, so refreshList only has to swap the list and notify the adapter. Tapping a row's send
 * button runs showConfirm and then uploadItem, which shows a progress dialog. Each result branch
 * (success, already checked, failure) dismisses that dialog and tells the user. Sent records are
 * marked in the local database through updateReportItem, and the next refresh changes the row's
 * button. Tapping anywhere else on a row opens HistoryDetailActivity with that record.
 */
package com.rentalix.yhagency;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalix.yhagency.api.Api;
import com.rentalix.yhagency.api.MyResponse;
import com.rentalix.yhagency.db.CheckRecordHelper;
import com.rentalix.yhagency.dialog.SimpleAlert;
import com.rentalix.yhagency.dialog.SimpleProgress;
import com.rentalix.yhagency.model.AgentAuth;
import com.rentalix.yhagency.model.ReportItem;
import com.rentalix.yhagency.pref.AgentInfoPref;
import com.rentalix.yhagency.tool.FontCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity {
    private final String TAG = "HistoryActivity";
    /**
     * The adapter is created by the field initializer, before onCreate runs. It reads
     * mHistoryArray through the outer instance, so a later reassignment of that field is picked up
     * on the next redraw.
     */
    private HistoryAdapter mHistoryAdapter = new HistoryAdapter();
    /**
     * Starts as an empty list so the adapter can report a count of zero before the first
     * refreshList.
     */
    private ArrayList<ReportItem> mHistoryArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.textView)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.textView2)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.tvNoItem)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ListView lv = findViewById(R.id.listView);
        // The ListView shows tvNoItem whenever the adapter count is zero.
        lv.setEmptyView(findViewById(R.id.tvNoItem));
        lv.setAdapter(mHistoryAdapter);
        // Loads from the database once per creation; after that the list is reloaded only when an
        // upload finishes.
        refreshList();
    }

    private void refreshList() {
        // Replaces the list reference instead of editing the list in place. This works because
        // every adapter method reads the field, and notifyDataSetChanged makes the ListView ask
        // the adapter again.
        mHistoryArray = new CheckRecordHelper(this).getHistory();
        mHistoryAdapter.notifyDataSetChanged();
    }

    private void showConfirm(final ReportItem item) {
        // The positive button closes the dialog and then starts the upload; the negative button
        // only closes the dialog.
        SimpleAlert.show(this, "점검 기록을 서버로 전송 하시겠습니까?", "※자료 전송중 데이터요금이 발생할 수 있습니다.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                uploadItem(item);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Numeric ids are appended to "" to pass them as text, so event id 12 becomes "12". The
     * progress dialog shown here stays up until one of the three result paths dismisses it.
     */
    private void uploadItem(final ReportItem item) {
        SimpleProgress.show(this);
        AgentAuth aa = AgentInfoPref.getAgentInfo(this);
        String deviceId = AgentInfoPref.getDeviceId(this);

        Api.addReport(item.getEventId() + "", aa.getAgent_id(), item.getStoreId() + ""
                , deviceId, item.getMemo(), item.getFilesList(), item.getFilesInfoList(), new MyResponse() {
            @Override
            public void onResponse(int code, JSONObject result) {
                Log.d(TAG, "addReport" + code);
                // A result_cd of 0000 counts as success and 1000 means the store was already
                // checked. Any other code, including a missing one (optString then gives ""), goes
                // to uploadFail.
                if (TextUtils.equals(result.optString("result_cd"), "0000")) {
                    uploadSuccess(item);
                } else if (result.optString("result_cd").equals("1000")) {
                    // the store was already checked: mark the record as sent locally
                    new CheckRecordHelper(HistoryActivity.this).updateReportItem(item);
                    // Refreshes at once, unlike the success path, which waits until the user
                    // closes the alert.
                    refreshList();
                    showApiResultPopup("이미 점검 완료된 매장입니다.");
                } else {
                    uploadFail(result);
                }
            }
        });
    }

    /**
     * Marks the record as sent in the database before showing the alert, so the next load of the
     * list shows it as sent even if the alert is never closed.
     */
    private void uploadSuccess(ReportItem item) {
        new CheckRecordHelper(this).updateReportItem(item);
        SimpleProgress.dismiss();
        SimpleAlert.show(this, "서버에 전송 완료 하였습니다.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The list reloads only after the alert is closed, so the row's button switches to
                // the sent state at that moment.
                refreshList();
            }
        });
    }

    private void uploadFail(JSONObject result) {
        SimpleProgress.dismiss();
        // Shows the server's "result" text after the fixed prefix. The record stays unsent, so its
        // button still offers another upload.
        SimpleAlert.show(this, "업로드 실패 : " + result.optString("result"));
    }

    private void showApiResultPopup(String contents) {
        SimpleProgress.dismiss();
        SimpleAlert.show(this, contents);
    }

    private class HistoryAdapter extends BaseAdapter {
        /**
         * Shared by all rows; it formats only the date part of the check time and drops the time
         * of day.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

        @Override
        public int getCount() {
            return mHistoryArray.size();
        }

        @Override
        public ReportItem getItem(int i) {
            return mHistoryArray.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row may arrive here, so every text, background and listener below is set
            // on each call to replace the previous record's state.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_history, null);
            }
            final ReportItem item = getItem(i);
            Calendar c = Calendar.getInstance();
            // The checked time is stored as text holding epoch milliseconds and must parse as a
            // long.
            c.setTimeInMillis(Long.valueOf(item.getCheckedTime()));
            // The title has two lines: the formatted date and the event name, then the store name.
            String title = sdf.format(c.getTime()) + " " + item.getEventName()
                    + "\n" + item.getStoreName();
            ((TextView) view.findViewById(R.id.tvTitle)).setText(title);
            ((TextView) view.findViewById(R.id.tvTitle)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

            Button btnUpload = view.findViewById(R.id.btnUpload);
            btnUpload.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
            // A complete value of 0 means the record is not yet sent; any other value is shown as
            // sent.
            if (item.getComplete() == 0) {
                btnUpload.setText("전송");
                btnUpload.setBackgroundResource(R.drawable.btn_history_not_send_selector);
                btnUpload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showConfirm(item);
                    }
                });
            } else {
                btnUpload.setText("전송완료");
                btnUpload.setBackgroundResource(R.drawable.btn_history_sent_n);
                // Removes any listener a recycled row still holds from an unsent record, so a sent
                // record cannot be uploaded again from this button.
                btnUpload.setOnClickListener(null);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HistoryActivity.this, HistoryDetailActivity.class);
                    // The record travels as an intent extra, which requires ReportItem to be
                    // Serializable or Parcelable; the detail screen reads it back with
                    // getSerializableExtra.
                    intent.putExtra("report", item);
                    startActivity(intent);
                }
            });
            return view;
        }
    }


}
