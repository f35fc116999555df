/*
 * Keeps at most one spinner dialog in a static field. show replaces any current spinner with a new
 * one that cannot be cancelled, and dismiss closes it and forgets it.
 */
package com.rentalix.yhagency.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

public class SimpleProgress {
    private static Dialog mProgressDialog;

    /**
     * ctx must be an Activity. A null or finishing activity shows nothing, and any other Context
     * type fails the cast.
     */
    public static void show(Context ctx) {
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        // Closes an earlier spinner first, so two spinners never stack.
        dismiss();
        ProgressBar bar = new ProgressBar(ctx);
        bar.setIndeterminate(true);

        mProgressDialog = new Dialog(ctx);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgressDialog.setContentView(bar);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);

        try {
            mProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works even when nothing is showing; the field is cleared either way, so the next show starts
     * clean.
     */
    public static void dismiss() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mProgressDialog = null;
    }
}
