/*
 * Asks the user to agree, in a dialog with no title, a transparent window background and a bold
 * font. Agree closes the dialog and calls the listener's complete. Cancel only closes it, so the
 * caller gets no callback for a refusal, and the back key closes it the same way.
 */
package com.rentalix.yhagency.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rentalix.yhagency.R;
import com.rentalix.yhagency.tool.FontCache;

public class BossAgreeDialog extends Dialog {
    private BossAgreeDialogListener mListener;
    private Context mCtx;
    private final String TAG = "BossAgreeDialog";

    public interface BossAgreeDialogListener {
        void complete();
    }

    public BossAgreeDialog(Context context, BossAgreeDialogListener listener) {
        super(context);
        // requestFeature has to run before setContentView, which is why the window is set up
        // first.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mCtx = context;
        mListener = listener;

        setContentView(R.layout.dialog_agree);

        // Each of the layout's six text views gets the same cached bold typeface.
        TextView message = findViewById(R.id.textView);
        message.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        message = findViewById(R.id.textView2);
        message.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        message = findViewById(R.id.textView3);
        message.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        message = findViewById(R.id.textView4);
        message.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        message = findViewById(R.id.textView5);
        message.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        message = findViewById(R.id.textView6);
        message.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        findViewById(R.id.btnAgree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback, so it is already closed when the
                // listener runs and can open another screen or dialog.
                dismiss();
                mListener.complete();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
