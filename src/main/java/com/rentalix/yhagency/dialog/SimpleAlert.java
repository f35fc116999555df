/*
 * Static helpers that build and show an AlertDialog from a string or a string resource, with one
 * or two buttons. Every show variant makes the dialog non-cancelable, so it closes only through
 * its buttons. A null listener still closes the dialog on click, as AlertDialog buttons do. The
 * resource-id overloads resolve the text and forward to the string versions, and get returns a
 * bare builder for callers who set up the dialog themselves.
 */
package com.rentalix.yhagency.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface.OnClickListener;
import android.view.Window;

public class SimpleAlert {
    public static void show(Activity context, String message) {
        SimpleAlert.show(context, message, null);
    }

    public static void show(Activity context, String message, OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set on the builder before builder.show(), which builds the dialog that is actually
        // displayed. Neither the back key nor a tap outside can close it.
        builder.setCancelable(false);
        builder.show();
    }

    public static void show(Activity context, String message, OnClickListener positive, OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, positive);
        builder.setNegativeButton(android.R.string.cancel, negative);
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setCancelable(false);
        builder.show();
    }

    public static void show(Activity context, String title, String message, OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Unlike the other two-button variants, here the positive button carries the fixed label "전송"
     * instead of the platform OK text, and the title is shown above the message.
     */
    public static void show(Activity context, String title, String message, OnClickListener positive, OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("전송", positive);
        builder.setNegativeButton(android.R.string.cancel, negative);
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Looks up resid in the activity's resources and forwards to the one-button string variant. An
     * unknown id throws from getString before any dialog is built.
     */
    public static void show(Activity context, int resid) {
        SimpleAlert.show(context, context.getResources().getString(resid), null);
    }

    public static void show(Activity context, int resid, OnClickListener listener) {
        SimpleAlert.show(context, context.getResources().getString(resid), listener);
    }

    /**
     * Forwards to the two-button string variant, OK paired with positive and Cancel paired with
     * negative.
     */
    public static void show(Activity context, int resid, OnClickListener positive, OnClickListener negative) {
        SimpleAlert.show(context, context.getResources().getString(resid), positive, negative);
    }

    /**
     * titleRes is shown as the message text, not as a title. The two button labels also come from
     * resources.
     */
    public static void show(Activity context, int titleRes, int positiveRes, OnClickListener positive, int negativeRes, OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(titleRes);
        builder.setPositiveButton(positiveRes, positive);
        builder.setNegativeButton(negativeRes, negative);
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Same as the previous variant, but the message arrives as a string instead of a resource id.
     */
    public static void show(Activity context, String title, int positiveRes, OnClickListener positive, int negativeRes, OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(title);
        builder.setPositiveButton(positiveRes, positive);
        builder.setNegativeButton(negativeRes, negative);
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Returns a new builder with nothing set. The caller chooses the message, buttons and
     * cancelability and calls show itself.
     */
    public static AlertDialog.Builder get(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return builder;
    }
}
