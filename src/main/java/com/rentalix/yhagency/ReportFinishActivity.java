/*
 * Collects the agent's memo for the report in the "report" extra, then offers a choice in
 * ReportAfterDialog between sending now and keeping the report for later. Sending goes through
 * Api.addReport, and the server's answer decides whether CheckRecordHelper records the report as
 * sent or as unsent. An alert then reports the outcome. Keeping it for later stores it unsent with
 * no server call. Both paths end in goHome, which returns to the running HomeActivity and closes
 * this screen.
 */
package com.rentalix.yhagency;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rentalix.yhagency.api.Api;
import com.rentalix.yhagency.api.MyResponse;
import com.rentalix.yhagency.db.CheckRecordHelper;
import com.rentalix.yhagency.dialog.ReportAfterDialog;
import com.rentalix.yhagency.dialog.SimpleAlert;
import com.rentalix.yhagency.dialog.SimpleProgress;
import com.rentalix.yhagency.model.ReportItem;
import com.rentalix.yhagency.pref.AgentInfoPref;
import com.rentalix.yhagency.tool.FontCache;

import org.json.JSONObject;

/**
 * Last step of a check: takes the memo for the "report" extra, then sends it now or keeps it
 * unsent in the history, and returns to Home.
 */
public class ReportFinishActivity extends AppCompatActivity {
    /**
     * Deserialized from the intent in onCreate; the memo is written onto it at click time, and the
     * whole item is then sent or stored.
     */
    private ReportItem reportItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_finish);

        reportItem = (ReportItem) getIntent().getSerializableExtra("report");

        FontCache.setFont(findViewById(android.R.id.content), FontCache.FontName.NanumBarunGothicBold);
        ((TextView) findViewById(R.id.tvTitle)).setText(reportItem.getEventName() + "\n" + reportItem.getStoreName());

        findViewById(R.id.btnFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read when the button is pressed, so it holds the latest text; an empty field
                // gives an empty memo, which is still sent or stored.
                reportItem.setMemo(((EditText) findViewById(R.id.etMemo)).getText().toString());
                new ReportAfterDialog(ReportFinishActivity.this, new ReportAfterDialog.ReportAfterDialogListener() {
                    @Override
                    public void complete() {
                        // Send-now path: the outcome is known only when Api answers, so going home
                        // waits for the alert in uploadItem.
                        uploadItem();
                    }

                    @Override
                    public void cancel() {
                        // Keep-for-later path: the report is stored unsent in the local history
                        // and the screen leaves at once.
                        new CheckRecordHelper(ReportFinishActivity.this).insertReport(reportItem);
                        goHome();
                    }
                }).show();
            }
        });
    }

    /**
     * "0000", or "1000" for a round already reported, keeps the record as sent; any other answer
     * keeps it unsent so that the history can send it later.
     */
    private void uploadItem() {
        // The progress stays up until Api answers; MyResponse runs on the main thread, so the
        // callback can dismiss it and show the alert directly.
        SimpleProgress.show(this);
        // Integer ids become text by string concatenation, e.g. eventId 101 gives "101"; the files
        // and their infos are passed as two lists that must stay in the same order.
        Api.addReport(reportItem.getEventId() + "", AgentInfoPref.getAgentInfo(this).getAgent_id(), reportItem.getStoreId() + ""
                , AgentInfoPref.getDeviceId(this), reportItem.getMemo(), reportItem.getFilesList(), reportItem.getFilesInfoList(), new MyResponse() {
            @Override
            public void onResponse(int code, JSONObject result) {
                SimpleProgress.dismiss();
                // optString gives "" when the key is absent, as in the {"result": error text}
                // object that Api builds for a failed connection, so such failures take the unsent
                // branch.
                String resultCd = result.optString("result_cd");
                String message;
                if (TextUtils.equals(resultCd, "0000") || TextUtils.equals(resultCd, "1000")) {
                    // Stores the report as sent; CaptureTest reads it back from the history with
                    // getComplete() == 1 after a successful upload.
                    new CheckRecordHelper(ReportFinishActivity.this).successReport(reportItem);
                    message = TextUtils.equals(resultCd, "0000") ? "서버에 전송 완료 하였습니다." : "이미 점검 완료된 매장입니다.";
                } else {
                    new CheckRecordHelper(ReportFinishActivity.this).insertReport(reportItem);
                    // Appends the server's "result" text, or Api's error text when no connection
                    // was made, so the agent sees why the upload failed.
                    message = "업로드 실패 : " + result.optString("result") + "\n점검 기록에서 다시 전송해 주세요.";
                }
                SimpleAlert.show(ReportFinishActivity.this, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Home opens only after the alert is closed, so the agent always sees the
                        // outcome first.
                        goHome();
                    }
                });
            }
        });
    }

    private void goHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back the existing Home instance and drops every check
        // screen stacked above it; finish() then removes this one as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
