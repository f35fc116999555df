/*
 * Captures one inspection photo or video for a given event and store, then keeps prompting for any
 * other checklist position whose file is still missing. Each capture goes to a fixed per-position
 * file under the app's external temp folder. After a capture, the result handler records the
 * distance between the store and the device's current GPS position for that position in the
 * file-info list, and returns the list as the activity result. A photo is downsampled, rotated
 * upright, stamped with the date and re-saved with GPS EXIF data. A video is copied from wherever
 * the recorder stored it into the position's file. The capture state is saved and restored across
 * recreation so that a result arriving later still finds its target path.
 */
package com.rentalix.yhagency;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.rentalix.yhagency.dialog.SimpleAlert;
import com.rentalix.yhagency.model.EventItem;
import com.rentalix.yhagency.model.StoreList;
import com.rentalix.yhagency.tool.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CameraActivity extends AppCompatActivity {
    private final String TAG = "CameraActivity";

    /**
     * Source of the reference coordinates that each capture's distance is measured against.
     */
    private StoreList storeItem;
    private EventItem eventItem;
    /**
     * One entry per checklist position; "pic" means a photo, and any other value means a video.
     */
    private ArrayList<String> mCheckTypeList;
    /**
     * Parallel to mCheckTypeList. The entry at a captured position is replaced with
     * "distance;latitude;longitude" and the whole list is returned to the caller.
     */
    private ArrayList<String> mFileInfoList;

    /**
     * Index of the checklist position currently being captured. It selects both the file name and
     * the list entries to update.
     */
    private int mPhotoPosition;

    private final int REQ_CODE_CAMERA = 112;  // 사진 찍을 때 REQUEST_CODE
    private final int REQ_CODE_VIDEO = 113;  // 영상 필요할 때 REQUEST_CODE
    /**
     * Absolute path of the file for the current capture. It must survive recreation because
     * onActivityResult reads it after the camera app returns.
     */
    private String mTempFilePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the capture's state comes back from onSaveInstanceState; the intent
        // extras are read only on a fresh start.
        if (savedInstanceState != null) {  // 이전 상태 있으면 가져옴.
            mTempFilePath = savedInstanceState.getString("mTempFilePath");
            eventItem = (EventItem) savedInstanceState.getSerializable("event");
            storeItem = (StoreList) savedInstanceState.getSerializable("store");
            mCheckTypeList = savedInstanceState.getStringArrayList("fileType");
            mFileInfoList = savedInstanceState.getStringArrayList("file_info");
            mPhotoPosition = savedInstanceState.getInt("position");

        } else {
            eventItem = (EventItem) getIntent().getSerializableExtra("event");
            storeItem = (StoreList) getIntent().getSerializableExtra("store");
            mCheckTypeList = getIntent().getStringArrayListExtra("fileType");
            mFileInfoList = getIntent().getStringArrayListExtra("file_info");

            mPhotoPosition = getIntent().getIntExtra("position", 0);

            // Folder is per event and store. With event 5 and store 12 it ends in "/temp/5/12/",
            // and it is created on first use.
            File mFilePath = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName()
                    + "/temp/" + eventItem.getIdx() + "/" + storeItem.getIdx() + "/");
            if (!mFilePath.exists()) {
                mFilePath.mkdirs();
            }

            if(TextUtils.equals(mCheckTypeList.get(mPhotoPosition), "pic")) {
//                코드별로 사진 이름 저장해두면 위치정보 찍기도 편하고 나중에 쉽게 찾을수도 있음.

                File photoFile = new File(mFilePath, eventItem.getIdx() + "_" + storeItem.getIdx() + "_" + mPhotoPosition + ".jpg");
                mTempFilePath = photoFile.getAbsolutePath();

                // The camera app writes the full-size image straight into photoFile through this
                // content URI. The authority string must match the FileProvider declared for the
                // app.
                Uri providerURI = FileProvider.getUriForFile(getApplicationContext(), "com.rentalix.yhagency.fileProvider", photoFile);
                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, providerURI);
                intentCamera.putExtra("return-data", true);

                startActivityForResult(intentCamera, REQ_CODE_CAMERA);
            } else {
                // No output URI is passed for video. The recorder picks its own location, and
                // onActivityResult copies the clip here.
                File photoFile = new File(mFilePath, eventItem.getIdx() + "_" + storeItem.getIdx() + "_" + mPhotoPosition + ".mp4");
                mTempFilePath = photoFile.getAbsolutePath();

                Intent intentVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Recording is capped at 45 seconds, and quality 0 requests the low-quality
                // setting.
                intentVideo.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 45);
                intentVideo.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                intentVideo.putExtra("return-data", true);

                startActivityForResult(intentVideo, REQ_CODE_VIDEO);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.d(TAG, "onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.d(TAG, "onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.d(TAG, "onDestroy()");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Without these values a recreated activity would have no target path or lists when the
        // capture result comes back.
        outState.putString("mTempFilePath", mTempFilePath);
        outState.putSerializable("event", eventItem);
        outState.putSerializable("store", storeItem);
        outState.putStringArrayList("fileType", mCheckTypeList);
        outState.putStringArrayList("file_info", mFileInfoList);
        outState.putInt("position", mPhotoPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.d(TAG, "onActivityResult()");

        // A cancelled capture deletes any partial file at the target path, so the missing-file
        // scan below still treats that position as not done.
        if (requestCode == REQ_CODE_CAMERA) {
            if (resultCode == RESULT_OK) {
                File picFile = new File(mTempFilePath);
                correctCameraOrientation(picFile);

            } else if (resultCode == RESULT_CANCELED) {
                File picFile = new File(mTempFilePath);
                if (picFile.exists()) {
                    picFile.delete();
                }
            }
        } else if (requestCode == REQ_CODE_VIDEO) {
            if (resultCode == RESULT_OK) {
                // The path is resolved from the content URI the recorder returned. Any existing
                // clip is deleted before the copy, so the new recording replaces it.
                String path = getPath(data.getData());
                File videoFile = new File(mTempFilePath);
                if (!videoFile.exists()) {
                    copyFile(path, mTempFilePath);
                } else {
                    videoFile.delete();
                    copyFile(path, mTempFilePath);
                }
                // No clip at this position when the copy failed: handled like a cancel.
                if (!videoFile.exists()) resultCode = RESULT_CANCELED;
            } else if (resultCode == RESULT_CANCELED) {
                File videoFile = new File(mTempFilePath);
                if (videoFile.exists()) {
                    videoFile.delete();
                }
            }
        }

        // Any result other than RESULT_CANCELED is handled here, including a video whose copy
        // failed, which was turned into a cancel above. A cancel skips straight to finish() with
        // no result set.
        if (resultCode != RESULT_CANCELED) {
            Location mStoreLocation = new Location("store");
            mStoreLocation.setLatitude(storeItem.getLa_x());
            mStoreLocation.setLongitude(storeItem.getLo_y());

            Location mPhotoLocation = new Location("pic");
            mPhotoLocation.setLatitude(HomeActivity.gps.getLatitude());
            mPhotoLocation.setLongitude(HomeActivity.gps.getLongitude());

            // Distance is in metres, from the store's coordinates to the device's last GPS fix.
            float mDistance = mStoreLocation.distanceTo(mPhotoLocation);

            mFileInfoList.set(mPhotoPosition, mDistance + ";" +
                    HomeActivity.gps.getLatitude() + ";" +
                    HomeActivity.gps.getLongitude());

            Intent intent = new Intent();
            intent.putExtra("file_info", mFileInfoList);
            // The result is set before the prompt, so pressing No in the popup still returns this
            // updated list.
            setResult(RESULT_OK, intent);

            // Only the first missing position, in list order, is offered. The current position is
            // skipped even if its file is absent, and the activity finishes only when every other
            // file exists.
            for (int i = 0; i < mCheckTypeList.size(); i++) {
                if (mPhotoPosition != i) {
                    File mFilePath = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName()
                            + "/temp/" + eventItem.getIdx() + "/" + storeItem.getIdx() + "/");
                    String mExt = TextUtils.equals(mCheckTypeList.get(i), "pic") ? ".jpg" : ".mp4";
                    File checkFile = new File(mFilePath, eventItem.getIdx() + "_" + storeItem.getIdx() + "_" + i + mExt);
                    if (!checkFile.exists()) {
                        if (TextUtils.equals(mExt, ".jpg")) {
                            showPopup(i, "다음 사진을 촬영하시겠습니까?");
                        } else {
                            showPopup(i, "다음 점검 항목은 동영상 촬영 입니다.\n영상 녹화 버튼으로 점검해주세요.");
                        }
                        // The method returns without finishing so the activity stays open behind
                        // the popup.
                        return;
                    }
                }
            }
        }
        finish();
    }

    /**
     * The downsampled, rotated and stamped bitmap overwrites the original JPEG at mTempFilePath.
     * The EXIF orientation is read from the original before that rewrite.
     */
    private void correctCameraOrientation(File destinationFile) {
        Bitmap source = loadImageWithSampleSize(destinationFile);

        try {
            ExifInterface ei = new ExifInterface(destinationFile.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int angle = exifOrientationToDegrees(orientation);
            saveBitmapToFile(drawDateText(rotateImage(source, angle)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveBitmapToFile(Bitmap source) {

        // These two calls run before the null check, so they happen even when decoding failed.
        HomeActivity.gps.getLocation();
        HomeActivity.gps.Update();

        if (source == null) {
            return;
        }

        File destinationFile = new File(mTempFilePath);
        try {
            FileOutputStream out = new FileOutputStream(destinationFile, false);
            // The file is overwritten at JPEG quality 80. Bitmap.compress writes no EXIF data, so
            // saveExif adds the GPS tags afterwards.
            source.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        saveExif(destinationFile);

        L.d(TAG, "saveBitmapToFile : " + destinationFile.getAbsolutePath() + ", size:" + destinationFile.length());
    }

    private Bitmap rotateImage(Bitmap bitmap, int degree) {
        if (degree != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degree, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
            try {
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The input is recycled only when a new bitmap was produced. If memory runs out,
                // the unrotated input is returned.
                if (bitmap != converted) {
                    bitmap.recycle();
                    bitmap = converted;
                }
            } catch (OutOfMemoryError ex) {
                // 메모리가 부족하여 회전을 시키지 못할 경우 그냥 원본을 반환합니다.
            }
        }
        return bitmap;
    }

    private Bitmap loadImageWithSampleSize(File f) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // This first pass reads only the dimensions and allocates no pixels.
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);

        int max = Math.max(options.outWidth, options.outHeight);

        int sampleSize = 1;
        // The step uses integer division. A 4032×3024 image gives 4032/1920 = 2 and decodes to
        // about 2016×1512, while 3000 gives 1 and is decoded at full size.
        if (max > 1920) {
            sampleSize = max / 1920;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPurgeable = true;
        options.inDither = false;

        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);

        return bitmap;
    }

    private Bitmap drawDateText(Bitmap source) {
        if (source == null) return null;
        // A mutable copy is needed because a Canvas can only draw into a mutable bitmap. The
        // source is recycled once drawing is done.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);

        String sDate = new SimpleDateFormat(BuildConfig.TimeStamp).format(Calendar.getInstance().getTime());
        int margin = getResources().getDimensionPixelSize(R.dimen.photo_padding);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = setTextSizeForWidth(new Paint(), canvas.getWidth(), sDate);
        paint.setColor(getResources().getColor(R.color.btn_green_n));
        paint.setStyle(Paint.Style.FILL);

        float xPos = margin;
        // The measured width of "yY" serves as the baseline offset, so the text starts near the
        // top-left corner inside the margin.
        float yPos = margin + paint.measureText("yY");
        canvas.drawText(sDate, xPos, yPos, paint);
        source.recycle();

        return bitmap;
    }

    private Paint setTextSizeForWidth(Paint paint, float desiredWidth, String text) {

        // Pick a reasonably large value for the test. Larger values produce
        // more accurate results, but may cause problems with hardware
        // acceleration.
        float testTextSize = getResources().getDimensionPixelSize(R.dimen.photo_font);
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Calculate the desired size as a proportion of our testTextSize.
        float desiredTextSize = testTextSize * desiredWidth / bounds.width() * 0.66f;

        // Set the paint for that size.
        paint.setTextSize(desiredTextSize);

        return paint;
    }

    private void saveExif(File destinationFile) {
        double latitude = HomeActivity.gps.getLatitude();
        double longitude = HomeActivity.gps.getLongitude();

        // 저장 사진에 위도 경도 메타데이터 삽입
        try {
            int num1Lat, num1Lng, num2Lat, num2Lng;
            double num1LatD, num1LngD, num2LatD, num2LngD, num3LatD, num3LngD;

            ExifInterface ei = new ExifInterface(destinationFile.getAbsolutePath());
            // Each coordinate becomes degrees, minutes and milliseconds of arc, written as EXIF
            // rationals. For latitude 37.5665: degrees 37, minutes floor(0.5665×60) = 33, and
            // (37.5665 − 37.55)×3600000 = 59400, stored over 1000, which is 59.4 seconds.
            num1LatD = Math.floor(Math.abs(latitude));
            num1Lat = (int) num1LatD;

            num2LatD = Math.floor((Math.abs(latitude) - num1LatD) * 60);
            num2Lat = (int) num2LatD;

            num3LatD = (Math.abs(latitude) - (num1Lat + ((double) num2Lat / 60))) * 3600000;

            num1LngD = Math.floor(Math.abs(longitude));
            num1Lng = (int) num1LngD;

            num2LngD = Math.floor((Math.abs(longitude) - num1LngD) * 60);
            num2Lng = (int) num2LngD;
            num3LngD = (Math.abs(longitude) - (num1Lng + ((double) num2Lng / 60))) * 3600000;

            ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, num1Lat + "/1," + num2Lat + "/1," + num3LatD + "/1000");
            ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, num1Lng + "/1," + num2Lng + "/1," + num3LngD + "/1000");

            // The sign is carried only by the reference tag. A latitude of exactly 0 is labelled S
            // and a longitude of exactly 0 is labelled W.
            if (latitude > 0) {
                ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            } else {
                ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
            }

            if (longitude > 0) {
                ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            } else {
                ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
            }

            // Any IOException is ignored, so the photo is kept without GPS tags.
            ei.saveAttributes();
        } catch (IOException exception) {
        }
    }

    /**
     * Yes switches mPhotoPosition to the missing item and starts its capture, so that result is
     * recorded against it. No finishes with the result already set.
     */
    private void showPopup(final int position, String msg) {
        SimpleAlert.show(this, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The position is switched first, so the file name here and the bookkeeping in the
                // next onActivityResult both use the newly chosen item. The launch steps match
                // those in onCreate.
                mPhotoPosition = position;
                File mFilePath = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName()
                        + "/temp/" + eventItem.getIdx() + "/" + storeItem.getIdx() + "/");
                if (!mFilePath.exists()) {
                    mFilePath.mkdirs();
                }

                if(TextUtils.equals(mCheckTypeList.get(mPhotoPosition), "pic")) {
//                코드별로 사진 이름 저장해두면 위치정보 찍기도 편하고 나중에 쉽게 찾을수도 있음.

                    File photoFile = new File(mFilePath, eventItem.getIdx() + "_" + storeItem.getIdx() + "_" + mPhotoPosition + ".jpg");
                    mTempFilePath = photoFile.getAbsolutePath();

                    Uri providerURI = FileProvider.getUriForFile(getApplicationContext(), "com.rentalix.yhagency.fileProvider", photoFile);
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, providerURI);
                    intentCamera.putExtra("return-data", true);

                    startActivityForResult(intentCamera, REQ_CODE_CAMERA);
                } else {
                    File photoFile = new File(mFilePath, eventItem.getIdx() + "_" + storeItem.getIdx() + "_" + mPhotoPosition + ".mp4");
                    mTempFilePath = photoFile.getAbsolutePath();

                    Intent intentVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intentVideo.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 45);
                    intentVideo.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    intentVideo.putExtra("return-data", true);

                    startActivityForResult(intentVideo, REQ_CODE_VIDEO);
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The result was already set in onActivityResult, so finishing here returns the
                // list with the latest capture recorded.
                finish();
            }
        });


    }

    private String getPath(Uri uri) {
        // Looks up the file-system path for the returned content URI by reading the DATA column of
        // the first row. The cursor is managed by the activity.
        String[] projection = { MediaStore.Images.Media.DATA };

        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return cursor.getString(column_index);
    }

    /**
     * Moves the file: the source is deleted only after the whole copy. Any exception is swallowed,
     * leaves the source in place and removes what was written to the target.
     */
    private void copyFile(String filePath, String out) {
        try (InputStream in = new FileInputStream(filePath);
             OutputStream output = new FileOutputStream(out)) {

            // Copies 1024 bytes per read until end of stream.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
            in.close();
            output.flush();
            output.close();

            // The source is deleted only after a complete copy, so the recording ends up only at
            // the target path.
            File file = new File(filePath);
            file.delete();
        } catch (Exception e) {
            new File(out).delete();
        }
    }

    /**
     * Only the three pure rotation values are mapped. Every other orientation value, including
     * mirrored ones, gives 0, so no rotation is applied.
     */
    private int exifOrientationToDegrees(int exifOrientation)
    {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            return 90;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
        {
            return 180;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
            return 270;
        }
        return 0;
    }
}
