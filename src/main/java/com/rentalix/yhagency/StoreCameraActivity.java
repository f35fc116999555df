/*
 * Starts the system camera only once, on the first create, with its output pointed at a
 * FileProvider URI for the "fileName" path, and finishes as soon as the camera answers. The path
 * is carried through onSaveInstanceState, so an instance recreated while the camera is open
 * neither starts a second capture nor loses the file. On success the location is read from the
 * static HomeActivity.gps tracker, so HomeActivity must have set it before this screen opens.
 */
package com.rentalix.yhagency;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

/**
 * Takes the store's receipt photo with the system camera into the "fileName" extra's path and
 * returns the fix where it was taken as "la" and "lo". A cancelled capture deletes the file and
 * returns no data.
 */
public class StoreCameraActivity extends AppCompatActivity {
    private final int REQ_CODE_CAMERA = 112;
    private String mFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance only restores the path and waits for the pending camera result; it
        // does not launch the camera again.
        if (savedInstanceState != null) {
            mFilePath = savedInstanceState.getString("fileName");
            return;
        }
        mFilePath = getIntent().getStringExtra("fileName");

        // FileProvider needs this authority to match the provider declared for the app, and the
        // path must lie under one of that provider's roots.
        Uri providerURI = FileProvider.getUriForFile(getApplicationContext(), "com.rentalix.yhagency.fileProvider", new File(mFilePath));
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, providerURI);
        startActivityForResult(intentCamera, REQ_CODE_CAMERA);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("fileName", mFilePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code is ignored and the activity stays open.
        if (requestCode != REQ_CODE_CAMERA) return;

        if (resultCode == RESULT_OK) {
            // Refreshes the shared tracker before reading it, so the returned fix is taken when
            // the photo is accepted rather than when Home last updated.
            HomeActivity.gps.getLocation();
            HomeActivity.gps.Update();
            Intent intent = new Intent();
            intent.putExtra("la", HomeActivity.gps.getLatitude());
            intent.putExtra("lo", HomeActivity.gps.getLongitude());
            setResult(RESULT_OK, intent);
        } else {
            File file = new File(mFilePath);
            if (file.exists()) {
                // A cancelled camera may still have written the file, so it is removed to leave no
                // partial capture behind.
                file.delete();
            }
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
