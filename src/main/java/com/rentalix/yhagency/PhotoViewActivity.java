/*
 * Shows one image file full screen with pan and zoom from the path in the "file" extra, with OK
 * simply closing the screen. Delete removes the file when it exists and is over 10 bytes, then
 * closes, so a caller that rechecks its files finds that item missing. The "preview" extra hides
 * the delete button to make the view read-only.
 */
package com.rentalix.yhagency;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.rentalix.yhagency.tool.FontCache;

import java.io.File;

public class PhotoViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);

        final String filePath = getIntent().getStringExtra("file");
        boolean preview = getIntent().getBooleanExtra("preview", false);

        // A null or empty path leaves the image view unset and only shows a toast; both buttons
        // still work.
        if (TextUtils.isEmpty(filePath)) {
            Toast.makeText(PhotoViewActivity.this, "사진 파일이 존재하지 않습니다.", Toast.LENGTH_LONG).show();
        } else {
            SubsamplingScaleImageView imageView = findViewById(R.id.ivPhoto);
            imageView.setImage(ImageSource.uri(filePath));
        }
        if (preview) {
            findViewById(R.id.btnDelete).setVisibility(View.GONE);
        }

        TextView textView = findViewById(R.id.btnDelete);
        textView.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        textView = findViewById(R.id.btnOk);
        textView.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

// 이벤트 리스너
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    // Files of 10 bytes or less are left in place; the screen closes either way.
                    if (file.exists() && file.length() > 10) {
                        file.delete();
                    }
                }
                finish();
            }
        });
    }
}
