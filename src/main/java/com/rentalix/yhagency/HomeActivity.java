/*
 * Shows the home screen after sign-in: the signed-in agent's name, the first page of notices, a
 * marker for unfinished check records, and buttons to start a new check, open the history, or log
 * out. Each resume reloads the notices, rescans the stored records and rechecks permissions, which
 * also starts the location-settings check. Starting a new check needs all three permissions and a
 * tracker that can report a location. The tracker is created through
 * `displayLocationSettingsRequest` → `startGps`, or through `onActivityResult` once the user
 * accepts the settings dialog.
 */
package com.rentalix.yhagency;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.rentalix.yhagency.api.Api;
import com.rentalix.yhagency.api.MyResponse;
import com.rentalix.yhagency.db.CheckRecordHelper;
import com.rentalix.yhagency.dialog.BossAgreeDialog;
import com.rentalix.yhagency.dialog.SimpleAlert;
import com.rentalix.yhagency.model.AgentAuth;
import com.rentalix.yhagency.model.NoticeList;
import com.rentalix.yhagency.model.ReportItem;
import com.rentalix.yhagency.pref.AgentInfoPref;
import com.rentalix.yhagency.tool.FontCache;
import com.rentalix.yhagency.tool.GPSTracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    private final String TAG = "HomeActivity";
    /**
     * Static, so the single tracker outlives this activity instance and can be read elsewhere as
     * `HomeActivity.gps`; `startGps` creates it once and only refreshes it after that.
     */
    public static GPSTracker gps;

    /**
     * Request code handed to `startResolutionForResult`; `onActivityResult` matches on it to tell
     * when the user has answered the location-settings dialog.
     */
    private final static int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Holds the notices from the latest answer to `getNoticeList`; `makeList` rebuilds the
     * on-screen rows from it.
     */
    private ArrayList<NoticeList> mNoticeList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        ((TextView) findViewById(R.id.textView)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.textView2)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicLight));
        ((TextView) findViewById(R.id.textView3)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.tvMore)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.tvName)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.tvNew)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.tvPrev)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.tvNoItem)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        // The stored agent record supplies the displayed name here, and the user type sent with
        // each notice request.
        AgentAuth agentAuth = AgentInfoPref.getAgentInfo(this);
        ((TextView) findViewById(R.id.tvName)).setText(agentAuth.getAgent_name());

        findViewById(R.id.tvMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotice();
            }
        });

        // `checkPermission` returns true only when all three permissions are granted; it also
        // starts another location-settings check as a side effect.
        findViewById(R.id.btnStartNew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermission()) {
                    // A null tracker, or one that cannot get a location yet, shows a "still
                    // finding GPS position, please wait" alert instead of moving on; otherwise the
                    // location is refreshed before the next screen opens.
                    if (gps != null && gps.canGetLocation()) {
                        gps.getLocation();
                        gps.Update();
                        startNew();
                    } else {
                        SimpleAlert.show(HomeActivity.this, "GPS 위치를 잡는 중입니다.\n잠시만 기다려 주세요");
                    }
                }
            }
        });

        findViewById(R.id.btnShowHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory();
            }
        });

        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogOut();
            }
        });

    }

    /**
     * Back asks for confirmation ("quit the app?"); only the positive button finishes, and no
     * handler is passed for the other button.
     */
    @Override
    public void onBackPressed() {
        SimpleAlert.show(this, "앱을 종료하시겠습니까?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }, null
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Notices are fetched again on every resume, so they stay current after returning from
        // another screen.
        getNoticeList();

        // Starts as true, so an empty history counts as complete; any single record with `complete
        // == 0` flips it and ends the scan.
        boolean complete = true;
        for (ReportItem item : new CheckRecordHelper(this).getHistory()) {
            if (item.getComplete() == 0) {
                complete = false;
                break;
            }
        }
        ImageView ivHistory = findViewById(R.id.ivHistory);
        TextView tvHistory = findViewById(R.id.tvHistory);
        // At least one unfinished record switches the history icon to the warning image and shows
        // the history label; otherwise the normal icon is used and the label is hidden but keeps
        // its space.
        if (complete == false) {
            ivHistory.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.main_icon_warning));
            tvHistory.setVisibility(View.VISIBLE);
        } else {
            ivHistory.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.main_icon_prev));
            tvHistory.setVisibility(View.INVISIBLE);
        }

        // The return value is ignored here; the call is made for its side effects: it either asks
        // for permissions or starts the location-settings check.
        checkPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refreshes the shared tracker if it exists. Otherwise it creates one when all three
     * permissions are held, then posts itself again 500 ms later. A successful creation therefore
     * ends on the next run, in the early-return branch. While permissions are missing, it keeps
     * re-posting every 500 ms.
     */
    void startGps() {
        if (gps != null) {
            gps.getLocation();
            gps.Update();
            return;
        }
        int permissionCheck1 = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheck2 = checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionCheck3 = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean isLocationPermissionGranted;
        // The same three-permission test as `checkPermission`; storage permission is required here
        // even though only location is used.
        if (permissionCheck1 == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED && permissionCheck3 == PackageManager.PERMISSION_GRANTED) {
            isLocationPermissionGranted = true;
        } else {
            isLocationPermissionGranted = false;
        }
        if (isLocationPermissionGranted == true) {
            if (gps == null) {
                // create class object
                gps = new GPSTracker(this);
            }
        }

        // retry until the tracker exists
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startGps();
            }
        }, 500);

    }

    /**
     * Asks Play services whether the device's location settings meet a high-accuracy request. On
     * success it starts the tracker. When a change is needed, it shows the system dialog, whose
     * answer comes back through `onActivityResult`. Other status codes are ignored.
     */
    private void displayLocationSettingsRequest(Context context) {
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // 30-second normal interval and 5-second fastest interval; these only shape the settings
        // check and are not used to receive updates here.
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // Asks for the settings dialog to be shown every time, without a "never" option.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                // The client is only needed for this one check, so it is disconnected as soon as
                // the answer arrives.
                googleApiClient.disconnect();
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location requests here.
                        startGps();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Opens the system dialog; a failure to send the intent is swallowed,
                            // which leaves no tracker started by this path.
                            status.startResolutionForResult(HomeActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    /**
     * Only `REQUEST_CHECK_SETTINGS` is handled: accepting the settings change starts the tracker,
     * while cancelling leaves it unstarted until the next check (the next resume or button press).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check for the integer request code originally supplied to startResolutionForResult().
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        startGps();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                }
                break;
        }
    }

    void showNotice() {
        startActivity(new Intent(this, NoticeActivity.class));
    }

    void startNew() {
        startActivity(new Intent(this, EventSelectActivity.class));
    }

    void showHistory() {
        startActivity(new Intent(this, HistoryActivity.class));
    }

    /**
     * Returns true only when fine location, coarse location and external-storage write are all
     * granted, and in that case also runs the location-settings check. On Android 6.0 and later, a
     * missing permission shows an explanation and then the runtime request. Below that version, it
     * runs the settings check but still returns false.
     */
    private boolean checkPermission() {
        int permissionCheck1 = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheck2 = checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionCheck3 = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean isLocationPermissionGranted;
        if (permissionCheck1 == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED && permissionCheck3 == PackageManager.PERMISSION_GRANTED) {
            isLocationPermissionGranted = true;
        } else {
            isLocationPermissionGranted = false;
        }

        if (isLocationPermissionGranted == true) {
            displayLocationSettingsRequest(this);
            return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SimpleAlert.show(this, "앱 사용을 위해 위치정보 및 파일 저장 권한이 필요 합니다.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // All three permissions are requested together with request code
                                // 200; the positive button is the only way the request is made.
                                ActivityCompat.requestPermissions(HomeActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                            }
                        });
            } else {
                displayLocationSettingsRequest(this);
            }
        }
        // Reached only when at least one permission is missing, so a new check never starts from
        // this call.
        return false;
    }

    /**
     * Requests the first notice page (offset "0") for the agent's user type and rebuilds the home
     * list from the answer. An empty `notices` array clears the rows and shows the "no items"
     * label.
     */
    void getNoticeList() {
        AgentAuth agentAuth = AgentInfoPref.getAgentInfo(HomeActivity.this);
        Api.getNoticeList("0", agentAuth.getUser_type(), new MyResponse() {
            @Override
            public void onResponse(int requestCode, JSONObject response) {
                // Cleared as each answer arrives, so two answers never add up.
                mNoticeList.clear();
                // `getInt` and `getString` throw on a missing key. The catch then skips
                // `makeList`, so the visible rows stay as before even though `mNoticeList` may
                // already hold part of the page.
                try {
                    JSONArray jsonArray = response.getJSONArray("notices");
                    TextView tvNoItem = findViewById(R.id.tvNoItem);
                    if (jsonArray.length() > 0) {
                        tvNoItem.setVisibility(View.INVISIBLE);
                        for (int idx = 0; idx < jsonArray.length(); idx++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(idx);
                            int no = jsonObject.getInt("idx");
                            String title = jsonObject.getString("title");
                            String contents = jsonObject.getString("contents");
                            String regdate = jsonObject.getString("regdate");
                            String imageurl = jsonObject.getString("imageurl");
                            String important = jsonObject.getString("important");
                            String file = jsonObject.getString("filepath");

                            mNoticeList.add(new NoticeList(no, title, contents, regdate, imageurl, important, file));
                        }
                        makeList();
                    } else {
                        mNoticeList.clear();
                        makeList();
                        tvNoItem.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes every existing row before adding one per notice, so repeated calls never stack
     * duplicate rows; an empty list leaves the container empty.
     */
    private void makeList() {
        LinearLayout listContainer = findViewById(R.id.layoutNoticeList);
        listContainer.removeAllViews();

        for (int i = 0; i < mNoticeList.size(); i++) {
            listContainer.addView(getNoticeList(i, mNoticeList.get(i).getTitle()));
        }
    }

    /**
     * Inflates one notice row and tags it with its list position. A tap opens the notice screen
     * pointed at that position.
     */
    private View getNoticeList(int pos, String name) {
        View v = getLayoutInflater().inflate(R.layout.eventlist_item, null);
        v.setTag(pos);

        ((TextView) v.findViewById(R.id.tvEventName)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        ((TextView) v.findViewById(R.id.tvEventName)).setText(name);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (Integer) view.getTag();

                Intent intent = new Intent(HomeActivity.this, NoticeActivity.class);
                // Passes the row's position in the list, not the notice's own `idx` field;
                // `NoticeActivity` expands the group at that position after its first page loads.
                // For example, tapping the third row sends 2.
                intent.putExtra("idx", position);
                startActivity(intent);
            }
        });

        return v;
    }

    /**
     * Shows the agreement dialog; once its listener reports completion, a new check is started.
     */
    private void showBossAgreeDialog() {
        new BossAgreeDialog(this, new BossAgreeDialog.BossAgreeDialogListener() {
            @Override
            public void complete() {
                startNew();
            }
        }).show();
    }

    /**
     * Confirms with the user, then opens this app's system settings page in a new task so
     * permissions can be granted by hand; the negative button only closes the dialog.
     */
    private void showAppPanel() {
        SimpleAlert.show(this, "앱 사용을 위해 위치정보 및 파일 저장 권한이 필요 합니다.\n설정으로 이동하시겠습니까?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Warns that logging out also wipes the check records. On confirmation it opens the sign-in
     * start screen with a cleared back stack, then erases the stored agent info and resets the
     * record database.
     */
    private void showLogOut() {
        SimpleAlert.show(this, "이용자 변경을 위해\n로그아웃 하시겠습니까?\n!!!주의!!! 점검 기록이 초기화 됩니다.",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(HomeActivity.this, UserAuthStartActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        // These run after `startActivity` has only been queued, so both the stored
                        // data and the records are already cleared by the time the sign-in screen
                        // appears.
                        AgentInfoPref.clear(HomeActivity.this);
                        new CheckRecordHelper(HomeActivity.this).resetRecord();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
    }

}
