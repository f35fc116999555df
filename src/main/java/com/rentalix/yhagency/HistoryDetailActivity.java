/*
 * Shows one check record as read-only: its date, event, store and memo, plus a grid with one cell
 * per checklist entry showing the matching photo or video thumbnail. The record arrives as a
 * serializable intent extra. Checklist entry i is paired with file i of the files list by index.
 * Tapping a cell opens a preview, but only for an existing JPEG file. The back key, the back
 * button and OK all end the screen through close.
 */
package com.rentalix.yhagency;

import android.content.Context;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalix.yhagency.model.ReportItem;
import com.rentalix.yhagency.tool.FontCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HistoryDetailActivity extends AppCompatActivity {
    private final String TAG = "HistoryDetailActivity";
    private GridView mGVReport;
    private ReportAdapter mAdapter;
    private ArrayList<String> mCheckList;

    private ReportItem reportItem;

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        // The rest of onCreate and the adapter read every field from this record, so the extra
        // must be present.
        reportItem = (ReportItem) getIntent().getSerializableExtra("report");
        mCheckList = reportItem.getCheckList();
        ((TextView) findViewById(R.id.textView)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.textView2)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.tvTitle)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((EditText) findViewById(R.id.etMemo)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        Calendar c = Calendar.getInstance();
        // Uses the same epoch-millisecond text format and the same date pattern as the history
        // list rows.
        c.setTimeInMillis(Long.valueOf(reportItem.getCheckedTime()));
        String title = sdf.format(c.getTime()) + " " + reportItem.getEventName() + "\n" + reportItem.getStoreName();
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        // An empty memo leaves the field with its layout default.
        if (reportItem.getMemo().length() > 0)
            ((EditText) findViewById(R.id.etMemo)).setText(reportItem.getMemo());
        // The adapter count comes from mCheckList, which must be assigned before this line.
        mAdapter = new ReportAdapter(this);
        mGVReport = findViewById(R.id.gvReport);
        mGVReport.setAdapter(mAdapter);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The extension is taken from the last dot and includes it, so "/p/a.b.jpg" gives ".jpg". Only
     * an existing .jpg file longer than 10 bytes opens the viewer; videos and missing or
     * near-empty files do nothing.
     */
    private void callView(int position) {
        File file = reportItem.getFilesList().get(position);
        String extension = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));
        if (TextUtils.equals(extension, ".jpg")) {
            if (file.exists() && file.length() > 10) {
                Intent intent = new Intent(this, PhotoViewActivity.class);
                intent.putExtra("file", file.getAbsolutePath());
                intent.putExtra("preview", true);
                startActivity(intent);
            }
        }
    }

    /**
     * The single exit shared by the back key and both buttons.
     */
    private void close() {
        finish();
    }

    class ReportAdapter extends BaseAdapter {
        Context context;

        public ReportAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // One cell per checklist entry, even when fewer files exist.
            return mCheckList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; getView looks cells up by index and does not go through
            // this method.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_photo, null);
            }
            TextView title = convertView.findViewById(R.id.tvTitle);
            title.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
            ((FrameLayout) convertView.findViewById(R.id.ivBtn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callView(position);
                }
            });

            ImageView ivIcon = convertView.findViewById(R.id.ivIcon);
            ImageView ivPhoto = convertView.findViewById(R.id.ivPhoto);

            if (position < mCheckList.size()) {
                // Entries are numbered from 1, so position 0 shows "1. " followed by the entry
                // text.
                title.setText((position + 1) + ". " + mCheckList.get(position));
                // Files are matched to entries by index, so a checklist longer than the files list
                // leaves its extra cells without a photo.
                if (position < reportItem.getFilesList().size()) {
                    Log.d(TAG, "onResume() load image position : " + position);
                    ivIcon.setImageDrawable(null);
                    File file = reportItem.getFilesList().get(position);
                    String extension = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));
                    if (file.exists() && file.length() > 10) {
                        Log.d(TAG, "onResume() load image : " + file.getAbsolutePath());
                        // An .mp4 file gets a frame thumbnail built on this thread; any other type
                        // loads through a content URI.
                        if (TextUtils.equals(extension, ".mp4")) {
                            ivPhoto.setImageBitmap(ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND));
                        } else {
                            // getUriForFile throws IllegalArgumentException unless the authority
                            // matches the app's declared provider and the file lies inside that
                            // provider's configured paths.
                            ivPhoto.setImageURI(FileProvider.getUriForFile(getApplicationContext(), "com.rentalix.yhagency.fileProvider", file));
                        }
                    } else {
                        // A missing or near-empty file clears whatever image a recycled cell still
                        // shows.
                        ivPhoto.setImageDrawable(null);
                    }
                } else {
                    // No file for this entry: a recycled cell must not keep another entry's photo.
                    ivPhoto.setImageDrawable(null);
                }
            }
            return convertView;
        }
    }

}
