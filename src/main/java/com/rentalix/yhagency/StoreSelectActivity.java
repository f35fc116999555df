/*
 * Lists stores near the device's current position for one event and lets the agent open a store
 * that is close enough. On each resume a progress dialog appears and a handler loop starts. Every
 * 10 seconds the loop reads the location tracker held by HomeActivity: with a fix it sends the
 * nearest-store search and an address lookup, and without one it asks the tracker to locate. The
 * search answer refills mStoreList and redraws the rows, and each row's click reads its store back
 * by its index tag. The loop stops on pause and on destroy.
 */
package com.rentalix.yhagency;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalix.yhagency.api.Api;
import com.rentalix.yhagency.api.MyResponse;
import com.rentalix.yhagency.dialog.SimpleAlert;
import com.rentalix.yhagency.model.AgentAuth;
import com.rentalix.yhagency.model.EventItem;
import com.rentalix.yhagency.model.StoreList;
import com.rentalix.yhagency.pref.AgentInfoPref;
import com.rentalix.yhagency.tool.FontCache;
import com.rentalix.yhagency.tool.L;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSelectActivity extends AppCompatActivity {
    private final String TAG = StoreSelectActivity.class.getSimpleName();

    /**
     * Shared by onResume, the refresh button, the timer and the search answer; each place that
     * opens a new dialog first dismisses any earlier one, so only one stays on screen.
     */
    private ProgressDialog pd;
    private EventItem eventItem;
    /**
     * Latest search result; row tags are indexes into it, so it must match the rows drawn by
     * makeList.
     */
    private ArrayList<StoreList> mStoreList = new ArrayList<StoreList>();

    private Handler mHandler;
    /**
     * Delay in milliseconds between loop runs: 10000 ms is 10 seconds.
     */
    private int mInterval = 10000;
    /**
     * Each run posts itself again after mInterval, so the loop keeps going until removeCallbacks
     * drops the pending post.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                getGPS();
            } finally {
                // Reschedule even if the update throws
                mHandler.postDelayed(mStatusChecker, mInterval);

                // Without a fix nothing was sent, so the dialog closes here; otherwise the search
                // answer closes it.
                if (pd != null && !HomeActivity.gps.canGetLocation()) {
                    pd.dismiss();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_select);

        // Event passed by the caller under "event"; its index is sent with the search and the
        // event itself is forwarded to the order screen.
        eventItem = (EventItem) getIntent().getSerializableExtra("event");

        // 폰트 설정
        ((TextView)findViewById(R.id.textView)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView)findViewById(R.id.textView2)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView)findViewById(R.id.textView3)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView)findViewById(R.id.textView4)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView)findViewById(R.id.textView5)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView)findViewById(R.id.textView6)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView)findViewById(R.id.tvNoItem)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Runs one check right away, outside the timer's schedule. Without a fix nothing is sent,
        // and this dialog stays open until the next timer run closes it.
        findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pd != null) {
                    pd.dismiss();
                }

                pd = ProgressDialog.show(StoreSelectActivity.this, null, "인접 매장을 검색 중입니다.");
                getGPS();
            }
        });

        findViewById(R.id.btnManual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startManualRegistration();
            }
        });

        // Created before the first onResume so that the loop has a handler to post to; it posts to
        // the main thread's looper.
        mHandler = new Handler();
    }

    /**
     * The first check runs at once rather than after a delay, and that run schedules the next one.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    /**
     * Only a run re-posts the task, so dropping the pending post ends the loop.
     */
    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.d(TAG, "onResume()");
        if (pd != null) {
            pd.dismiss();
        }

        // Shown on every resume, including a return from the order screen. The search answer
        // closes it, or the first timer run when there is no fix to search from.
        pd = ProgressDialog.show(StoreSelectActivity.this, null, "인접 매장을 검색 중입니다.");

        // The loop runs only between resume and pause, so no location polling or search happens
        // while the screen is hidden.
        startRepeatingTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.d(TAG, "onPause()");
        stopRepeatingTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.d(TAG, "onDestroy()");
        // Also called after onPause has already stopped the loop; removing a callback that isn't
        // pending has no effect.
        stopRepeatingTask();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Starts the registration screen on top and keeps this one on the back stack.
     */
    private void startManualRegistration() {
        Intent intent = new Intent(StoreSelectActivity.this, StoreRegistrationActivity.class);
        startActivity(intent);
    }

    /**
     * With a fix, this starts both the store search and the address lookup
     * using the same coordinates. Without a fix, it asks the tracker for a location and leaves the
     * search to the next run.
     */
    @SuppressLint("SetTextI18n")
    private void getGPS() {
        if (HomeActivity.gps.canGetLocation()) {
            // Update is called before either request reads the coordinates, so both requests get
            // the same values.
            HomeActivity.gps.Update();

            getNearestStore();

            // On the answer, only the first document's address_name is shown, next to the
            // coordinates as they stand at that moment. An empty documents array leaves the text
            // unchanged, and JSON errors are only logged.
            Api.getAddressToGeodegree(HomeActivity.gps.getLatitude(), HomeActivity.gps.getLongitude(), new MyResponse() {
                @Override
                public void onResponse(int resultCode, JSONObject response) {
                    L.d(TAG, "getAddress : " + response);
                    try {
                        JSONArray documentsArray = response.getJSONArray("documents");
                        if (documentsArray.length() > 0) {
                            JSONObject firstObject = documentsArray.getJSONObject(0);
                            JSONObject addrObject = firstObject.getJSONObject("address");
                            String addressName = addrObject.getString("address_name");
                            ((TextView)findViewById(R.id.tvGps)).setText("위치값 La = " + HomeActivity.gps.getLatitude()
                                    + " Lo = " + HomeActivity.gps.getLongitude() + "\n주소 = " + addressName);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // No request is sent on this path; the search waits for a later run that has a fix.
            HomeActivity.gps.getLocation();
            HomeActivity.gps.Update();
        }
    }

    private void getNearestStore() {
        // Repeats getGPS's check, so this method sends nothing when it is called without a fix.
        if (HomeActivity.gps.canGetLocation()) {
            // The agent record saved in preferences supplies the agent id and user type sent with
            // the search.
            AgentAuth agentAuth = AgentInfoPref.getAgentInfo(StoreSelectActivity.this);
            Api.getSearchNearestLocation(eventItem.getIdx(), agentAuth.getAgent_id(), agentAuth.getUser_type(), HomeActivity.gps.getLatitude(), HomeActivity.gps.getLongitude(), new MyResponse() {
                @Override
                public void onResponse(int resultCode, JSONObject response) {
                    TextView tvNoItem = findViewById(R.id.tvNoItem);
                    // Cleared as each answer arrives, because the loop below only appends.
                    mStoreList.clear();
                    try {
                        JSONArray dataArray = response.getJSONArray("data");
                        // Every field is read with a get call, so one missing or mistyped field
                        // throws. The catch path then clears and redraws the list.
                        if (dataArray.length() > 0) {
                            tvNoItem.setVisibility(View.INVISIBLE);
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject object = dataArray.getJSONObject(i);
                                int idx = object.getInt("idx");
                                String store_name = object.getString("store_name");
                                String address = object.getString("address");
                                String phone = object.getString("phone");
                                String rep_name = object.getString("rep_name");
                                String cor_number = object.getString("cor_number");
                                double la_x = object.getDouble("latitude_x");
                                double lo_y = object.getDouble("longitude_y");
                                double distance = object.getDouble("distance");
                                String report = object.getString("report");
                                mStoreList.add(new StoreList(idx, store_name, address, phone, rep_name, cor_number, la_x, lo_y, distance, report));
                            }

                            // Rows are drawn only after the whole array has been parsed, so a
                            // failure partway through never draws a partial list.
                            makeList();
                        } else {
                            mStoreList.clear();
                            makeList();
                            tvNoItem.setVisibility(View.VISIBLE);
                        }

                        // The dialog opened in onResume or by refresh closes once the answer has
                        // been handled.
                        pd.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pd.dismiss();
                        mStoreList.clear();
                        makeList();
                        tvNoItem.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the container from scratch each time, and each row's position becomes its tag.
     */
    private void makeList() {
        LinearLayout layoutStoreList = findViewById(R.id.layoutStoreList);
        layoutStoreList.removeAllViews();
        for (int i = 0; i < mStoreList.size(); i++) {
            StoreList item = mStoreList.get(i);
            layoutStoreList.addView(getLocationList(i, item));
        }
    }

    @SuppressLint("InflateParams")
    private View getLocationList(final int index, final StoreList item) {
        // With a null parent, the root's layout_ attributes are not applied; addView in makeList
        // gives the row the container's default layout params instead.
        @SuppressLint("InflateParams") View v = getLayoutInflater().inflate(R.layout.storelist_item, null);
        v.setTag(index);

        ((TextView)v.findViewById(R.id.tvStoreName)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView)v.findViewById(R.id.tvDistance)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        ((TextView)v.findViewById(R.id.tvStoreName)).setText(item.getStore_name());
        // Rounds to two decimals through a formatted string; Locale.US forces a dot so parseDouble
        // accepts it. For example, 0.254 becomes 0.25 and is shown as 250m, 1.234 is shown as
        // 1.23km, and 0.999 rounds to 1.0 and is shown as 1.0km.
        double distance = Double.parseDouble(String.format(Locale.US, "%.2f", item.getDistance()));
        String distStr;

        if (distance < 1) {
            distStr = (int)(distance * 1000) + "m";
        } else {
            distStr = distance + "km";
        }

        // Stores whose report is "Y" are dimmed and disabled.
        if (TextUtils.equals(item.getReport(), "Y")) {
           v.setEnabled(false);
           v.setAlpha(0.4f);
        }

        ((TextView)v.findViewById(R.id.tvDistance)).setText(distStr);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is read from the current list by the tag, not taken from the captured
                // parameter, and the bound check guards against a later answer that left fewer
                // rows.
                int idx = (int)v.getTag();
                if (idx < mStoreList.size()) {
                    StoreList item = mStoreList.get(idx);
                    if (TextUtils.equals(item.getReport(), "Y")) {
                        SimpleAlert.show(StoreSelectActivity.this, "다른 사용자가 점검한 매장입니다.");
                    } else {
                        // Location is requested and updated again, so the distance check uses a
                        // fresh position rather than the one the search used.
                        HomeActivity.gps.getLocation();
                        HomeActivity.gps.Update();
                        // Any exception while reading the location or measuring the distance shows
                        // the generic error alert and opens nothing.
                        try {
                            Location locationA = HomeActivity.gps.getLocation();
                            Location locationB = new Location("store");
                            locationB.setLatitude(item.getLa_x());
                            locationB.setLongitude(item.getLo_y());
                            // distanceTo returns the straight-line distance in metres, so
                            // BuildConfig.StoreDistance is compared in metres. For example, a
                            // store 150 m away with a limit of 100 gets the too-far alert.
                            float distance = locationA.distanceTo(locationB);
                            if (distance <= BuildConfig.StoreDistance) {
                                // The event and the chosen store travel on as serializable extras.
                                Intent intent = new Intent(StoreSelectActivity.this, StoreSelectOrderActivity.class);
                                intent.putExtra("event", eventItem);
                                intent.putExtra("store", item);
                                startActivity(intent);
                            } else {
                                SimpleAlert.show(StoreSelectActivity.this, "매장과의 거리가 멉니다.");
                            }
                        } catch (Exception e) {
                            SimpleAlert.show(StoreSelectActivity.this, "오류가 발생하였습니다.");
                        }
                    }
                }
            }
        });

        return v;
    }

    private void getCheckStore(final StoreList item) {
        AgentAuth agentAuth = AgentInfoPref.getAgentInfo(StoreSelectActivity.this);
        Api.getCheckEvent(eventItem.getIdx(), agentAuth.getAgent_id(), item.getIdx(), new MyResponse() {
            @Override
            public void onResponse(int resultCode, JSONObject response) {
                L.d(TAG, "getChcekEvent : " + response);
                if (TextUtils.equals(response.optString("result_cd"), "0000")) {
                    Intent intent = new Intent(StoreSelectActivity.this, PhotoRegistrationActivity.class);
                    intent.putExtra("event", eventItem);
                    intent.putExtra("store", item);
                    startActivity(intent);
                } else if (TextUtils.equals(response.optString("result_cd"), "1000")) {
                    SimpleAlert.show(StoreSelectActivity.this, "이미 점검 완료된 매장입니다.");
                } else if (TextUtils.equals(response.optString("result_cd"), "2000")) {
                    SimpleAlert.show(StoreSelectActivity.this, "기존 연계된 행사에서 점검한 사용자가 다릅니다.\n매장을 확인해 주세요.");
                }
            }
        });
    }
}
