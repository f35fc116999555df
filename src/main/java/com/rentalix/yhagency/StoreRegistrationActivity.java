/*
 * Collects a new store's details and a receipt photo, then submits them to the server in one
 * upload. onCreate deletes the store photo folder, wires the click handlers and asks the server
 * for a store index; the agent id and that index name the photo file that callCamera, onResume and
 * registerStore each rebuild separately. The camera screen writes that file and returns the photo
 * location, while onResume checks whether the file exists to set mPhotoAttached. The address
 * dialog geocodes the chosen address into store coordinates. registerStore validates the fields,
 * measures the distance between the store and photo locations, and sends the request, with
 * isFinish blocking a second submission until the first resolves.
 */
package com.rentalix.yhagency;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalix.yhagency.api.Api;
import com.rentalix.yhagency.api.MyResponse;
import com.rentalix.yhagency.dialog.AddressSearchDialog;
import com.rentalix.yhagency.dialog.SimpleAlert;
import com.rentalix.yhagency.model.AgentAuth;
import com.rentalix.yhagency.model.StoreList;
import com.rentalix.yhagency.pref.AgentInfoPref;
import com.rentalix.yhagency.tool.FontCache;
import com.rentalix.yhagency.tool.L;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreRegistrationActivity extends AppCompatActivity {

    private final String TAG = "StoreRegActivity";
    /**
     * Request code that onActivityResult matches to recognise the return from StoreCameraActivity.
     */
    private final int REQ_CODE_CAMERA = 112;

    /**
     * Store coordinates from geocoding the chosen address: store_la_x holds latitude (from the "y"
     * field) and store_lo_y longitude (from "x"); both stay 0 until a geocode succeeds.
     */
    private double store_la_x;
    private double store_lo_y;

    /**
     * Part of the photo filename. Every method rebuilds the name from the current value, so the
     * value must match between taking the photo and checking or uploading it; it is 0 until
     * getStoreIdx succeeds.
     */
    private long mStoreIdx;
    /**
     * Submission guard: set true just before the upload and reset on any failure response or when
     * the success alert is confirmed.
     */
    boolean isFinish = false;
    /**
     * Set only in onResume from whether the photo file exists; registerStore refuses to submit
     * while it is false.
     */
    private boolean mPhotoAttached = false;

    /**
     * Where the photo was taken, read from the "la" and "lo" extras the camera returns; stays 0 if
     * no result data arrives.
     */
    private double photo_la_x;
    private double photo_lo_y;

    @Override
    public void onBackPressed() {
        // The hardware back key goes through the same confirmation dialog as the on-screen back
        // button instead of finishing straight away.
        close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_reg);

        ((TextView) findViewById(R.id.textView)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.textView2)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.textView3)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.textView4)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.textView5)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((EditText) findViewById(R.id.etStoreName)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.tvAddressName)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((EditText) findViewById(R.id.etPhone)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((EditText) findViewById(R.id.etRepName)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((EditText) findViewById(R.id.etCorNumber)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.textView6)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        // Deletes the whole photo folder on each creation, so a file left by an earlier session
        // with the same agent id and index is not counted as attached.
        clearFile(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/store/"));

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        findViewById(R.id.ivBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCamera();
            }
        });

        findViewById(R.id.tvAddressName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddressSearchDialog();
            }
        });

        findViewById(R.id.tvChannel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AgentAuth auth = AgentInfoPref.getAgentInfo(StoreRegistrationActivity.this);

                // Starts from the default channel list and swaps in the commission or agent list
                // when the user type matches; any other user type keeps the default list.
                String[] channels1 = getResources().getStringArray(R.array.channel);
                if (TextUtils.equals("commission", auth.getUser_type())) {
                    channels1 = getResources().getStringArray(R.array.channel_commission);
                } else if (TextUtils.equals("agent", auth.getUser_type())) {
                    channels1 = getResources().getStringArray(R.array.channel_agent);
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(StoreRegistrationActivity.this);
                dialog.setTitle("매장 종류를 선택해주세요.");
                dialog.setCancelable(false);
                dialog.setItems(channels1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Resolves the list again by the same rule, so the tapped index i selects
                        // from the same array the dialog showed.
                        String[] channels = getResources().getStringArray(R.array.channel);
                        if (TextUtils.equals("commission", auth.getUser_type())) {
                            channels = getResources().getStringArray(R.array.channel_commission);
                        } else if (TextUtils.equals("agent", auth.getUser_type())) {
                            channels = getResources().getStringArray(R.array.channel_agent);
                        }
                        ((TextView) findViewById(R.id.tvChannel)).setText(channels[i]);
                        ((TextView) findViewById(R.id.tvChannel)).setTextColor(getResources().getColor(R.color.text_gray));
                    }
                });

                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
        });

        findViewById(R.id.btnStoreRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerStore();
            }
        });

        // Fetches the index asynchronously; only a result_msg of "SUCCESS" copies result_code (an
        // int from optInt, widened to long) into mStoreIdx, otherwise it keeps its value.
        Api.getStoreIdx(new MyResponse() {
            @Override
            public void onResponse(int code, JSONObject obj) {
                try {
                    String result_msg = obj.optString("result_msg");
                    if (TextUtils.equals(result_msg, "SUCCESS")) {
                        long result_code = obj.optInt("result_code");
                        mStoreIdx = result_code;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on first display and again when returning from the camera or the photo viewer, so the
     * preview and mPhotoAttached follow whatever file is on disk at that moment.
     */
    public void onResume() {
        super.onResume();

        File folder = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/store/");
        File file = new File(folder, AgentInfoPref.getAgentInfo(this).getAgent_id()
                + "_" + mStoreIdx + ".jpg");
        ImageView imgv = findViewById(R.id.ivPhoto);
        // A file of 10 bytes or less is treated the same as no file, so an empty or barely started
        // write never counts as a photo.
        if (file.exists() && file.length() > 10) {
            Log.d(TAG, "onResume() load image : " + file.getAbsolutePath());
            // The preview is loaded through a FileProvider content URI built with the app's
            // authority string rather than a raw file path.
            imgv.setImageURI(FileProvider.getUriForFile(
                    getApplicationContext(),
                    "com.rentalix.yhagency.fileProvider",
                    file));
            mPhotoAttached = true;
        } else {
            imgv.setImageDrawable(null);
            mPhotoAttached = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.d(TAG, "onActivityResult()");

        // Only the camera request is handled, and the result code is not checked; any returned
        // intent has its extras read, and a missing extra falls back to 0.
        switch (requestCode) {
            case REQ_CODE_CAMERA:
                if (data != null) {
                    photo_la_x = data.getDoubleExtra("la", 0);
                    photo_lo_y = data.getDoubleExtra("lo", 0);
                }
                break;
        }
    }

    /**
     * Makes sure the folder exists, since onCreate may have deleted it. An existing photo opens in
     * the viewer; otherwise the camera is started for a result with the target path.
     */
    private void callCamera() {
        File folder = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/store/");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, AgentInfoPref.getAgentInfo(this).getAgent_id()
                + "_" + mStoreIdx + ".jpg");
        if (file.exists() && file.length() > 10) {
            Intent intent = new Intent(StoreRegistrationActivity.this, PhotoViewActivity.class);
            intent.putExtra("file", file.getAbsolutePath());
            startActivity(intent);
        } else {
            Intent intent = new Intent(StoreRegistrationActivity.this, StoreCameraActivity.class);
            intent.putExtra("fileName", file.getAbsolutePath());
            StoreRegistrationActivity.this.startActivityForResult(intent, REQ_CODE_CAMERA);
            Log.d(TAG, "store call camera : " + file.getAbsolutePath());
        }
    }

    /**
     * Reads all fields, then checks them in a fixed order: name, address, phone, representative,
     * business number, channel, photo. It stops at the first failure, either focusing the field
     * with an error or showing a toast.
     */
    private void registerStore() {
        String storeName = ((EditText) findViewById(R.id.etStoreName)).getText().toString();

        String storeAddress = ((TextView) findViewById(R.id.tvAddressName)).getText().toString();

        String storePhone = ((EditText) findViewById(R.id.etPhone)).getText().toString();

        String managerName = ((EditText) findViewById(R.id.etRepName)).getText().toString();

        String corNumber = ((EditText) findViewById(R.id.etCorNumber)).getText().toString();

        String channel = ((TextView) findViewById(R.id.tvChannel)).getText().toString();

        if (TextUtils.isEmpty(storeName)) {
            ((EditText) findViewById(R.id.etStoreName)).setError("매장명을 입력해 주세요.");
            ((EditText) findViewById(R.id.etStoreName)).requestFocus();
            return;
        }

        // The address counts as missing while the view still shows the literal "주소"; choosing an
        // address in showAddressSearchDialog replaces that text.
        if (TextUtils.equals(storeAddress, "주소")) {
            Toast.makeText(this, "주소를 입력해 주세요.", Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(storePhone)) {
            ((EditText) findViewById(R.id.etPhone)).setError("전화번호를 입력해 주세요.");
            ((EditText) findViewById(R.id.etPhone)).requestFocus();
            return;
        }

        if (TextUtils.isEmpty(managerName)) {
            ((EditText) findViewById(R.id.etRepName)).setError("대표자명을 입력해 주세요.");
            ((EditText) findViewById(R.id.etRepName)).requestFocus();
            return;
        }

        if (TextUtils.isEmpty(corNumber)) {
            ((EditText) findViewById(R.id.etCorNumber)).setError("사업자 번호를 입력해 주세요.");
            ((EditText) findViewById(R.id.etCorNumber)).requestFocus();
            return;
        }

        // The channel counts as unselected while the view still shows the literal "매장 종류"; picking
        // from the channel dialog overwrites it.
        if (TextUtils.equals(channel, "매장 종류")) {
            Toast.makeText(this, "매장 종류를 선택해 주세요.", Toast.LENGTH_LONG).show();
            return;
        }

        // This depends on onResume having found the photo file after returning from the camera.
        if (!mPhotoAttached) {
            Toast.makeText(this, "영수증 사진을 등록해 주세요.", Toast.LENGTH_LONG).show();
            return;
        }

        File folder = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/store/");
        File file = new File(folder, AgentInfoPref.getAgentInfo(this).getAgent_id()
                + "_" + mStoreIdx + ".jpg");

        // The remaining constructor arguments are passed as 0 and "", and the channel is set
        // afterwards because the constructor does not take it.
        StoreList storeList = new StoreList(0, storeName, storeAddress, storePhone
                , managerName, corNumber, store_la_x, store_lo_y, 0, "");
        storeList.setChannel(channel);

        Location loc1 = new Location("store");
        loc1.setLatitude(store_la_x);
        loc1.setLongitude(store_lo_y);

        Location loc2 = new Location("pic");
        loc2.setLatitude(photo_la_x);
        loc2.setLongitude(photo_lo_y);

        // Straight-line distance in metres between the store and the photo location; if the camera
        // returned no coordinates, the photo point is latitude 0, longitude 0.
        float distance = loc1.distanceTo(loc2);

        // The guard comes after validation, so a failed check never sets the flag. A second tap
        // while the upload is pending only shows the wait toast.
        if (isFinish) {
            Toast.makeText(StoreRegistrationActivity.this, "매장 등록중 입니다. 잠시만 기다려 주세요.", Toast.LENGTH_LONG).show();
            return;
        } else {
            isFinish = true;
        }

        // Sends the store, the agent id, the distance, the photo coordinates and the photo file
        // together; the reply arrives in the callback below.
        Api.registerStore(storeList, AgentInfoPref.getAgentInfo(StoreRegistrationActivity.this).getAgent_id()
                , distance, photo_la_x, photo_lo_y, file, new MyResponse() {
                    @Override
                    public void onResponse(int code, JSONObject obj) {
                        L.d(TAG, "registerStore : " + code);
                        try {
                            // "0000" means success and "1000" a duplicate business number; any
                            // other code or a thrown exception counts as failure. Every path
                            // except success resets isFinish so the user can try again.
                            if (TextUtils.equals(obj.optString("result_cd"), "0000")) {
                                registerFinish();
                            } else if (TextUtils.equals(obj.optString("result_cd"), "1000")) {
                                isFinish = false;
                                Toast.makeText(StoreRegistrationActivity.this
                                        , "이미 등록된 사업자 번호 입니다.", Toast.LENGTH_LONG).show();
                            } else {
                                isFinish = false;
                                Toast.makeText(StoreRegistrationActivity.this, "매장 등록에 실패하였습니다."
                                        , Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            isFinish = false;
                            Toast.makeText(StoreRegistrationActivity.this, "매장 등록에 실패하였습니다."
                                    , Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * isFinish stays true until the alert is confirmed, so the form cannot be submitted again
     * while the success message is showing.
     */
    private void registerFinish() {
        SimpleAlert.show(StoreRegistrationActivity.this, "등록되었습니다."
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isFinish = false;
                        dialog.dismiss();
                        finish();
                    }
                });
    }

    /**
     * Shows the chosen address and geocodes it; the first entry in "documents" provides the store
     * latitude (y) and longitude (x). An empty array leaves the earlier coordinates as they were.
     */
    private void showAddressSearchDialog() {
        new AddressSearchDialog(this, new AddressSearchDialog.Listener() {
            public void complete(String address) {
                ((TextView) findViewById(R.id.tvAddressName)).setText(address);
                ((TextView) findViewById(R.id.tvAddressName))
                        .setTextColor(getResources().getColor(R.color.text_gray));

                Api.getGeodegreeToAddress(address, new MyResponse() {
                    @Override
                    public void onResponse(int code, JSONObject obj) {
                        L.d(TAG, "getAddress : " + obj);
                        try {
                            // getJSONArray throws when "documents" is missing, which lands in the
                            // catch: a toast is shown and the coordinates stay unchanged.
                            JSONArray ja = obj.getJSONArray("documents");
                            if (ja.length() > 0) {
                                JSONObject jo = ja.getJSONObject(0);
                                store_la_x = jo.getDouble("y");
                                store_lo_y = jo.getDouble("x");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(StoreRegistrationActivity.this, "주소 검색에 실패하였습니다."
                                    , Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).show();
    }

    /**
     * Deletes files and subfolders recursively before removing the folder itself, because
     * File.delete only removes a directory once it is empty.
     */
    private void clearFile(File folder) {
        File[] destroy = folder.listFiles();
        if (folder.exists()) {
            for (File destroyFile : destroy) {
                if (destroyFile.isDirectory()) {
                    clearFile(destroyFile);
                } else {
                    destroyFile.delete();
                }
            }
            folder.delete();
        }
    }

    /**
     * Asks for confirmation before leaving, because the typed data is lost; only the confirming
     * button finishes the activity, and null is passed for the second listener.
     */
    private void close() {
        SimpleAlert.show(StoreRegistrationActivity.this
                , "입력하신 데이타가 초기화 됩니다.\n첫 화면으로 이동하시겠습니까?"
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }, null);
    }
}
