/*
 * For the store chosen on the previous screen, fetches the event's check rounds and draws one row
 * for each round, marked done, available or blocked. Each resume requests the list again with the
 * parent event index and the store index, and the answer replaces mEventList and redraws it. A
 * round with no report date is blocked when the round before it also has none, or until
 * dayInterval days have passed since that round's report date. Tapping an enabled row copies the
 * parent event's files onto that round and opens photo registration with the round and the store.
 */
package com.rentalix.yhagency;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalix.yhagency.api.Api;
import com.rentalix.yhagency.api.MyResponse;
import com.rentalix.yhagency.model.EventItem;
import com.rentalix.yhagency.model.StoreList;
import com.rentalix.yhagency.tool.FontCache;
import com.rentalix.yhagency.tool.L;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSelectOrderActivity extends AppCompatActivity {
    private final String TAG = StoreSelectOrderActivity.class.getSimpleName();

    /**
     * Parent event; its pIdx keys the request, and its files are copied onto the round that is
     * tapped.
     */
    private EventItem    eventItem;
    private ProgressDialog pd;
    private StoreList storeList;
    /**
     * Rounds from the latest answer; row tags and the previous-round look-ups index into it, so it
     * is filled before makeList runs.
     */
    private ArrayList<EventItem> mEventList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_select_order);

        eventItem = (EventItem) getIntent().getSerializableExtra("event");
        storeList = (StoreList)getIntent().getSerializableExtra("store");

        // 폰트 설정
        ((TextView)findViewById(R.id.textView)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.d(TAG, "onResume()");

        // Requested on every resume, so a return from photo registration shows the updated state
        // of the rounds.
        getOrderList();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void getOrderList() {
        Api.checkEventStore(eventItem.getpIdx(), storeList.getIdx(), new MyResponse() {
            @Override
            public void onResponse(int resultCode, JSONObject response) {
                // Cleared as each answer arrives because the loop below only appends. On a JSON
                // failure, items added so far remain and the old rows stay drawn.
                mEventList.clear();
                try {
                    JSONArray orderArray = response.getJSONArray("data");
                    if (orderArray.length() > 0) {
                        for (int i = 0; i < orderArray.length(); i++) {
                            JSONObject object = orderArray.getJSONObject(i);
                            int idx = object.getInt("idx");
                            int pidx = object.getInt("pidx");
                            String name = object.getString("name");
                            int cnt = object.getInt("cntOrder");
                            String reportRegDate = object.getString("reportRegDate");
                            int dayInterval = object.getInt("dayInterval");
                            mEventList.add(new EventItem(idx, pidx, name, "", cnt, reportRegDate, dayInterval));
                        }

                        // Rows are drawn only after the whole array parses; on a JSON failure the
                        // toast below shows and no redraw happens.
                        makeList();
                    } else {
                        mEventList.clear();
                        makeList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(StoreSelectOrderActivity.this, "잠시 후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void makeList() {
        LinearLayout layoutOrderList = findViewById(R.id.layoutOrderList);
        // Rebuilds all rows, because each row's state depends on the one before it.
        layoutOrderList.removeAllViews();
        for (int i = 0; i < mEventList.size(); i++) {
            EventItem item = mEventList.get(i);
            layoutOrderList.addView(getEventList(i, item));
        }
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    private View getEventList(final int index, final EventItem item) {
        // Inflated without a parent, so the root's layout_ attributes are dropped; makeList's
        // addView supplies default params.
        @SuppressLint("InflateParams") View v = getLayoutInflater().inflate(R.layout.storelist_order_item, null);
        v.setTag(index);

        ((TextView)v.findViewById(R.id.tvOrder)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView)v.findViewById(R.id.tvCheck)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView)v.findViewById(R.id.tvDday)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        ((TextView)v.findViewById(R.id.tvOrder)).setText(item.getOrder() + "차");
        ((TextView)v.findViewById(R.id.tvCheck)).setText("점검가능");

        // Both null and the text "null" count as having no report date; org.json's getString turns
        // a JSON null into "null".
        if (item.getRegDate() == null || TextUtils.equals(item.getRegDate(), "null")) {
            // The first round with no date keeps the default available text and stays enabled.
            if (index > 0) {
                EventItem beforeItem = mEventList.get(index - 1);
                if (beforeItem.getRegDate() == null || TextUtils.equals(beforeItem.getRegDate(), "null")) {
                    ((TextView)v.findViewById(R.id.tvCheck)).setText("점검불가");
                    v.setAlpha(0.4f);
                    v.setEnabled(false);
                } else {
                    // The pattern expects a fractional second. A previous date that doesn't match
                    // it throws, and the empty catch leaves this row available.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
                    Date beforeDate = null;
                    try {
                        beforeDate = sdf.parse(beforeItem.getRegDate());
                        long currentTime = new Date().getTime();
                        long interval = currentTime - beforeDate.getTime();
                        // Whole days by integer division, which truncates. For example, 36 hours
                        // gives 1, and with a dayInterval of 3 the row is blocked and shows D-2일.
                        // After 3 full days it becomes available.
                        long dayInterval = interval / (1000 * 60 * 60 * 24);
                        long reportInterval = item.getDayInterval();
                        if (dayInterval >= reportInterval) {
                            ((TextView)v.findViewById(R.id.tvCheck)).setText("점검가능");
                            ((TextView)v.findViewById(R.id.tvDday)).setText("");
                        } else {
                            ((TextView)v.findViewById(R.id.tvCheck)).setText("점검불가");
                            v.setAlpha(0.4f);
                            v.setEnabled(false);
                            ((TextView)v.findViewById(R.id.tvDday)).setText("D-" + (reportInterval - dayInterval) + "일");
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            ((TextView)v.findViewById(R.id.tvCheck)).setText("점검완료");
            // Done rounds are disabled but not dimmed.
            v.setEnabled(false);
            // The date-only pattern parses the leading date of the stored string and ignores the
            // trailing time, so the row shows just the date. If parsing fails, the field stays
            // unchanged.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date reportDate = sdf.parse(item.getRegDate());
                ((TextView)v.findViewById(R.id.tvDday)).setText(sdf.format(reportDate));
            } catch (Exception e) {

            }
        }

        // Disabled rows deliver no clicks, so only available rounds reach this handler.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index < mEventList.size()) {
                    // The round item gets the parent event's files before it is passed on as
                    // "event".
                    item.setFiles(eventItem.getFiles());
                    Intent intent = new Intent(StoreSelectOrderActivity.this, PhotoRegistrationActivity.class);
                    intent.putExtra("event", item);
                    intent.putExtra("store", storeList);
                    startActivity(intent);
                }
            }
        });

        return v;
    }
}
