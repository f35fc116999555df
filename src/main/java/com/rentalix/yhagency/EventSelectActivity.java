/*
 * Shows the events available to the agent stored in preferences and opens store selection for the
 * one the user taps. The list is fetched again on every resume. Each response replaces the
 * contents of mEventList, and makeList then rebuilds one row view per item. An empty or unparsable
 * response shows the "no item" label instead of rows.
 */
package com.rentalix.yhagency;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalix.yhagency.api.Api;
import com.rentalix.yhagency.api.MyResponse;
import com.rentalix.yhagency.model.AgentAuth;
import com.rentalix.yhagency.model.EventItem;
import com.rentalix.yhagency.pref.AgentInfoPref;
import com.rentalix.yhagency.tool.FontCache;
import com.rentalix.yhagency.tool.L;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSelectActivity extends AppCompatActivity {
    private final String TAG = "EventSelectActivity";
    /**
     * This list is the single source for both the row views and their click handlers. It is only
     * modified inside the response callback.
     */
    private ArrayList<EventItem> mEventList = new ArrayList<>();
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_select);

        ((TextView) findViewById(R.id.textView)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.textView2)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.tvNoItem)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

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
        // Reloading here means the list is refreshed whenever the user returns from store
        // selection, not just at first launch.
        getOrderList();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void getOrderList() {
        // The agent id from saved preferences scopes which events the server returns.
        AgentAuth mAgentAuth = AgentInfoPref.getAgentInfo(this);

        Api.getEventList(mAgentAuth.getAgent_id() , new MyResponse() {
            @Override
            public void onResponse(int responseCode, JSONObject response) {
                // Cleared as each answer arrives, so a reload never appends to the previous list.
                mEventList.clear();
                final TextView tvNoItem = findViewById(R.id.tvNoItem);

                try {
                    JSONArray jsonArray = response.getJSONArray("data");
                    int idx, pidx;
                    String name, check;

                    if (jsonArray.length() > 0) {
                        tvNoItem.setVisibility(View.INVISIBLE);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            idx = jsonObj.getInt("idx");
                            pidx = jsonObj.getInt("pidx");
                            name = jsonObj.getString("name");
                            check = jsonObj.getString("check");

                            // Only idx, pidx, name and check come from the response. The remaining
                            // constructor arguments get fixed defaults.
                            mEventList.add(new EventItem(idx, pidx, name, check, 0, "", 0));
                        }

                        makeList();

                    } else {
                        mEventList.clear();

                        makeList();

                        // This must come after makeList(), because makeList() hides the label.
                        // Reversing the order would leave an empty screen with no message.
                        tvNoItem.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A missing "data" array or field is handled like an empty answer: the rows
                    // are cleared and the label is shown.
                    e.printStackTrace();
                    mEventList.clear();

                    makeList();

                    tvNoItem.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void makeList() {
        LinearLayout llEventList = findViewById(R.id.layoutEventList);
        llEventList.removeAllViews();

        TextView tvNoItem = findViewById(R.id.tvNoItem);
        // The label is hidden unconditionally here. Callers that want it visible set it after this
        // call.
        tvNoItem.setVisibility(View.INVISIBLE);

        for(int index = 0; index< mEventList.size(); index++) {
            llEventList.addView(getEventList(index, mEventList.get(index)));
        }
    }

    private View getEventList(final int index, EventItem item) {
        View view = getLayoutInflater().inflate(R.layout.eventlist_item, null);
        // The row records its position in mEventList, and the click handler captures the same
        // index.
        view.setTag(index);
        ((TextView) view.findViewById(R.id.tvEventName)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        ((TextView) view.findViewById(R.id.tvEventName)).setText(item.getName());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This guards against the list having shrunk since the row was built, for example
                // when the list is cleared while a reload is under way.
                if (index < mEventList.size()) {
                    EventItem item = mEventList.get(index);
                    Intent intent = new Intent(EventSelectActivity.this, StoreSelectActivity.class);
                    // The selected event is passed on whole. StoreSelectActivity receives it as
                    // the "event" extra, the same key CameraActivity reads.
                    intent.putExtra("event", item);
                    startActivity(intent);
                }
            }
        });

        return view;
    }
}
