/*
 * Lists the capture items of an event's checklist in a grid and tracks each capture as a fixed
 * file under the app's external temp folder, at temp/<event idx>/<store
 * idx>/<event>_<store>_<index> with .jpg for "pic" items and .mp4 for any other type. A grid
 * cell's tap stores its position in mPhotoPosition and calls callCamera, which opens
 * PhotoViewActivity for an existing photo or starts CameraActivity for a result. The file-info
 * list that CameraActivity returns replaces the local one. onResume and goNext each recheck every
 * path, treating a file as captured only if it exists and is over 10 bytes, and goNext hands all
 * files to ReportFinishActivity. Leaving through either back path confirms and then deletes the
 * temp folder.
 */
package com.rentalix.yhagency;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalix.yhagency.dialog.SimpleAlert;
import com.rentalix.yhagency.model.EventItem;
import com.rentalix.yhagency.model.ReportItem;
import com.rentalix.yhagency.model.StoreList;
import com.rentalix.yhagency.tool.FontCache;
import com.rentalix.yhagency.tool.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoRegistrationActivity extends AppCompatActivity {
    private final String TAG = "PhotoRegActivity";
    /**
     * Request code that onActivityResult matches to take back CameraActivity's file info.
     */
    private final int REQ_CODE_CAMERA = 112;

    private EventItem eventItem;
    private StoreList storeItem;
    private GridView mGVReport;
    /**
     * Parallel lists indexed by checklist position; the file-info list starts as one "0" per item
     * and is later replaced whole, either restored from saved state or returned by CameraActivity.
     */
    private ArrayList<String> mCheckNameList, mCheckTypeList, mFileInfoList;
    /**
     * Set by a grid cell's click listener immediately before callCamera reads it, so it always
     * names the tapped item.
     */
    private int mPhotoPosition;

    ReportAdapter mAdapter;

    @Override
    public void onBackPressed() {
        // System back goes through the same confirm dialog as the on-screen button, so the temp
        // folder is deleted on either path.
        close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_reg);

        eventItem = (EventItem) getIntent().getSerializableExtra("event");
        storeItem = (StoreList) getIntent().getSerializableExtra("store");

        try {
            mCheckNameList = new ArrayList<>(0);
            mCheckTypeList = new ArrayList<>(0);
            mFileInfoList = new ArrayList<>(0);
            // Expects an array of objects with "name" and "type" keys, e.g.
            // [{"name":"A","type":"pic"},{"name":"B","type":"mov"}] gives names [A, B], types
            // [pic, mov] and file info ["0", "0"]; a missing key throws and closes the screen.
            JSONArray JAFiles = new JSONArray(eventItem.getFiles());
            if (JAFiles.length() > 0) {
                for (int i = 0; i < JAFiles.length(); i++) {
                    JSONObject JOFiles = JAFiles.getJSONObject(i);
                    mCheckNameList.add(JOFiles.getString("name"));
                    mCheckTypeList.add(JOFiles.getString("type"));
                    mFileInfoList.add("0");
                }
            }
        } catch (JSONException e) {
            // An unreadable checklist cannot be captured: the screen closes.
            e.printStackTrace();
            Toast.makeText(this, "점검 항목을 불러올 수 없습니다.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        TextView textView = findViewById(R.id.textView);
        textView.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        textView = findViewById(R.id.textView2);
        textView.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        textView = findViewById(R.id.textView3);
        textView.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        textView = findViewById(R.id.textView4);
        textView.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        // Empties this event and store's temp folder before the grid is built, so captures left
        // from an earlier visit are not counted as done. A recreated screen keeps its captures
        // and their file info.
        if (savedInstanceState == null) {
            clearFile();
        } else {
            // Uses the same key that onSaveInstanceState writes, replacing the "0" list built
            // above.
            mFileInfoList = savedInstanceState.getStringArrayList("file_info");
        }

        mAdapter = new ReportAdapter(this);
        mGVReport = findViewById(R.id.gvReport);
        mGVReport.setAdapter(mAdapter);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the file info from the camera across recreation, since the temp files themselves
        // are not cleared when saved state exists.
        outState.putStringArrayList("file_info", mFileInfoList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every cell so thumbnails reflect files added by the camera or removed by the
        // viewer's delete button while this screen was hidden.
        mAdapter.notifyDataSetChanged();

        // Path example: event 7, store 3, item 2 of type pic gives temp/7/3/7_3_2.jpg; files of 10
        // bytes or less are not counted.
        ArrayList<File> checkList = new ArrayList<>();
        for (int i = 0; i < mCheckTypeList.size(); i++) {
            File checkFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/temp/" + eventItem.getIdx() + "/" + storeItem.getIdx() + "/");
            String ext = TextUtils.equals(mCheckTypeList.get(i), "pic") ? ".jpg" : ".mp4";
            checkFile = new File(checkFile, eventItem.getIdx() + "_" + storeItem.getIdx() + "_" + i + ext);
            if (checkFile.exists() && checkFile.length() > 10) checkList.add(checkFile);
        }

        // 다음, 이전불가 버튼
        FrameLayout btnNext = findViewById(R.id.btnNext);
        // When every item has a file, the button turns green and its label pulses between 0.33 and
        // full opacity each second, reversing without end; otherwise it turns gray and the pulse
        // stops. An empty checklist gives 0 == 0 and so shows as complete.
        if (checkList.size() == mCheckTypeList.size()) {
            btnNext.setBackgroundResource(R.drawable.btn_green_n);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.33f, 1f);
            alphaAnimation.setDuration(1000);
            alphaAnimation.setStartOffset(20);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            TextView textView = findViewById(R.id.textView4);
            textView.startAnimation(alphaAnimation);
        } else {
            btnNext.setBackgroundResource(R.drawable.btn_gray_fill_n);
            findViewById(R.id.textView4).clearAnimation();
        }
    }

    /**
     * Builds the same path as onResume for mPhotoPosition and picks the action from the item's
     * type and whether its file already exists.
     */
    private void callCamera() {
        File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/temp/" + eventItem.getIdx() + "/" + storeItem.getIdx() + "/");
        String ext = TextUtils.equals(mCheckTypeList.get(mPhotoPosition), "pic") ? ".jpg" : ".mp4";
        file = new File(file, eventItem.getIdx() + "_" + storeItem.getIdx() + "_" + mPhotoPosition + ext);
        if (TextUtils.equals(mCheckTypeList.get(mPhotoPosition), "pic")) {
            // An existing photo is only viewed, started without a result, so a deletion there is
            // noticed through onResume's recheck rather than onActivityResult.
            if (file.exists() && file.length() > 10)  {
                Intent intent = new Intent(PhotoRegistrationActivity.this, PhotoViewActivity.class);
                intent.putExtra("file", file.getAbsolutePath());
                startActivity(intent);
            } else {
                Intent intent = new Intent(PhotoRegistrationActivity.this, CameraActivity.class);
                intent.putExtra("event", eventItem);
                intent.putExtra("store", storeItem);
                // CameraActivity gets the whole type list, the position and the current file info;
                // its returned file-info list replaces mFileInfoList in onActivityResult.
                intent.putExtra("fileType", mCheckTypeList);
                intent.putExtra("position", mPhotoPosition);
                intent.putExtra("file_info", mFileInfoList);
                startActivityForResult(intent, REQ_CODE_CAMERA);
                Log.d(TAG, "call camera report");
            }
        } else {
            // For video items the camera always opens behind an alert: one asks before retaking
            // over an existing file, the other explains video capture first.
            if (file.exists() && file.length() > 10) {
                SimpleAlert.show(PhotoRegistrationActivity.this, "이미 촬영된 동영상이 있습니다.\n다시 촬영 할까요?\n\n※확인을 누르시면 이전 동영상은 삭제 됩니다.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(PhotoRegistrationActivity.this, CameraActivity.class);
                        intent.putExtra("event", eventItem);
                        intent.putExtra("store", storeItem);
                        intent.putExtra("fileType", mCheckTypeList);
                        intent.putExtra("position", mPhotoPosition);
                        intent.putExtra("file_info", mFileInfoList);
                        startActivityForResult(intent, REQ_CODE_CAMERA);
                        Log.d(TAG, "call camera report");
                    }
                }, null);
            } else {
                SimpleAlert.show(PhotoRegistrationActivity.this, "이 점검 항목은 동영상 촬영 입니다.\n영상 녹화 버튼으로 점검해주세요.\n(최대 45초 촬영가능)", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(PhotoRegistrationActivity.this, CameraActivity.class);
                        intent.putExtra("event", eventItem);
                        intent.putExtra("store", storeItem);
                        intent.putExtra("fileType", mCheckTypeList);
                        intent.putExtra("position", mPhotoPosition);
                        intent.putExtra("file_info", mFileInfoList);
                        startActivityForResult(intent, REQ_CODE_CAMERA);
                        Log.d(TAG, "call camera report");
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.d(TAG, "onActivityResult()");
        switch (requestCode) {
            case REQ_CODE_CAMERA:
                // A missing result intent leaves the current file info unchanged; resultCode is
                // not checked, so any returned intent's list is taken.
                if (data == null) return;
                mFileInfoList = data.getStringArrayListExtra("file_info");
                break;
            default:
                break;
        }
    }

    /**
     * Decodes an image downsampled for a grid thumbnail in two passes over the same URI: the first
     * reads only the bounds, the second decodes with the chosen inSampleSize.
     */
    private Bitmap decodeUri(Uri selectedImage) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(in, null, o);
        }

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;

        // Halves the size while both halves stay at least 100, doubling the scale each time; e.g.
        // 4000x3000 halves to 250x187 with scale 16, since the next halves, 125x93, are below 100.
        while (true) {
            if (width_tmp / 2 < 100 || height_tmp / 2 < 100) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            return BitmapFactory.decodeStream(in, null, o2);
        }
    }

    private void goNext() {
        // Rechecks the files on disk instead of relying on the button colour set in onResume.
        final ArrayList<File> finalCheckList = new ArrayList<>();
        for (int i = 0; i < mCheckNameList.size(); i++) {
            File checkFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/temp/" + eventItem.getIdx() + "/" + storeItem.getIdx() + "/");
            String ext = TextUtils.equals(mCheckTypeList.get(i), "pic") ? ".jpg" : ".mp4";
            checkFile = new File(checkFile, eventItem.getIdx() + "_" + storeItem.getIdx() + "_" + i + ext);
            if (checkFile.exists() && checkFile.length() > 10) finalCheckList.add(checkFile);
        }
        // Any missing or too-small file blocks the report with a toast and shows no dialog.
        if (finalCheckList.size() != mCheckNameList.size()) {
            Toast.makeText(PhotoRegistrationActivity.this, "사진을 등록해 주세요.", Toast.LENGTH_LONG).show();
            return;
        } else {
            SimpleAlert.show(PhotoRegistrationActivity.this, "한번 등록한 사진은 수정할 수 없습니다.\n사진 수정이 필요한 경우 교체 사진을 터치해주세요.\n이대로 진행 할까요?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Files are added in checklist order, so names, files and file info line up by
                    // index in the report.
                    ReportItem reportItem = new ReportItem(eventItem.getIdx(), storeItem.getIdx(), "", mCheckNameList, finalCheckList, mFileInfoList, eventItem.getName(), storeItem.getStore_name());
                    dialog.dismiss();

                    Intent intent = new Intent(PhotoRegistrationActivity.this, ReportFinishActivity.class);
                    intent.putExtra("report", reportItem);
                    // This screen is not finished here, so it remains beneath the finish screen
                    // with its temp files intact.
                    startActivity(intent);

                }
            }, null);
        }
    }

    private void close() {
        // Only the dialog's confirm action deletes the temp folder and closes; the null second
        // listener leaves the screen as it was.
        SimpleAlert.show(PhotoRegistrationActivity.this, "입력하신 데이타가 초기화 됩니다.\n이전 화면으로 이동하시겠습니까? ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                clearFile();
                finish();
            }
        }, null);
    }

    private void clearFile() {
        clearFile(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/temp/" + eventItem.getIdx() + "/" + storeItem.getIdx() + "/"));
    }

    /**
     * Deletes depth-first, emptying each subfolder before removing it and the folder itself, since
     * a directory must be empty before it can be deleted.
     */
    private void clearFile(File tempFolder) {
        File tempFiles[] = tempFolder.listFiles();
        if (tempFolder.exists()) {
            for (File file : tempFiles) {
                if (file.isDirectory()) {
                    clearFile(file);
                } else {
                    file.delete();
                }
            }
            tempFolder.delete();
        }
    }
    /**
     * Binds one grid cell per checklist name; getItem and getItemId simply return the position.
     */
    class ReportAdapter extends BaseAdapter {
        Context context;

        public ReportAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return mCheckNameList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled views are reused, so every field below is set again on each bind.
                convertView = getLayoutInflater().inflate(R.layout.item_photo, null);
            }

            TextView textView = convertView.findViewById(R.id.tvTitle);
            textView.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

            FrameLayout btnCamera = convertView.findViewById(R.id.ivBtn);
            // Reassigned on every bind so a recycled cell's button reports its current position,
            // not the one it was first built for.
            btnCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPhotoPosition = position;
                    callCamera();
                }
            });

            ImageView imageView = convertView.findViewById(R.id.ivIcon);
            ImageView imageViewPhoto = convertView.findViewById(R.id.ivPhoto);
            // Names and types are filled together in onCreate, so this guard normally holds for
            // every position.
            if (position < mCheckTypeList.size()) {
                textView.setText((position + 1) + ". " + mCheckNameList.get(position));
                File checkFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/temp/" + eventItem.getIdx() + "/" + storeItem.getIdx() + "/");
                String ext;
                if (TextUtils.equals(mCheckTypeList.get(position), "pic")) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.store_photo_icon));
                    ext = ".jpg";

                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.report_icon_movie));
                    ext = ".mp4";
                }
                checkFile = new File(checkFile, eventItem.getIdx() + "_" + storeItem.getIdx() + "_" + position + ext);
                if (checkFile.exists() && checkFile.length() > 10) {
                    Log.d(TAG, "onResume() load image : " + checkFile.getAbsolutePath());


                    if (TextUtils.equals(ext, ".mp4")) {
                        // Video cells show a frame taken from the recorded file instead of
                        // decoding it as an image.
                        imageViewPhoto.setImageBitmap(ThumbnailUtils.createVideoThumbnail(checkFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND));
                    } else {
                        try {
                            // Photos are read through a FileProvider content URI under this
                            // authority and downsampled by decodeUri, so a full-size capture is
                            // never loaded into the grid.
                            Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "com.rentalix.yhagency.fileProvider", checkFile);
                            Bitmap bitmap = decodeUri(fileUri);
                            imageViewPhoto.setImageBitmap(bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }



                    }
                } else {
                    // Clears the thumbnail so a recycled cell does not keep the previous item's
                    // image.
                    imageViewPhoto.setImageDrawable(null);
                }
            }
            return convertView;
        }
    };
}
