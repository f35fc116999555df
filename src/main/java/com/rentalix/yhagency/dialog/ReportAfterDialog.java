/*
 * A two-button confirmation dialog with the bold font on its texts and buttons. Ok closes it and
 * calls complete, and Cancel closes it and calls cancel. Closing it with the back key, which a
 * Dialog allows by default, calls neither method.
 */
package com.rentalix.yhagency.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.rentalix.yhagency.R;
import com.rentalix.yhagency.pref.AgentInfoPref;
import com.rentalix.yhagency.tool.FontCache;

public class ReportAfterDialog extends Dialog {
    private ReportAfterDialogListener mListener;
    private Context mCtx;
    private final String TAG = "ReportAfterDialog";

    public interface ReportAfterDialogListener {
        void complete();

        void cancel();
    }

    public ReportAfterDialog(Context context, ReportAfterDialogListener listener) {
        super(context);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        mCtx = context;
        mListener = listener;

        //set custom dialog
        setContentView(R.layout.dialog_report_after);

        TextView message = findViewById(R.id.textView);
        message.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        message = findViewById(R.id.textView2);
        message.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        // The button variable is reused only for styling; the click listeners below look the
        // buttons up again by id.
        Button button = findViewById(R.id.btnOk);
        button.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        button = findViewById(R.id.btnCancel);
        button.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        AgentInfoPref.getAgentInfo(context);

        // Both handlers dismiss first and then notify, so the dialog is already gone when the
        // listener runs and the listener can show the next screen directly.
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mListener.complete();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mListener.cancel();
            }
        });
    }
}
