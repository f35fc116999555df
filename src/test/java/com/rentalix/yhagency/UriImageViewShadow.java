package com.rentalix.yhagency;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

/**
 * The host's part: Robolectric's native ImageDecoder gives no decoder for a content URI's file
 * descriptor, so ImageView.setImageURI decodes the picture from the provider's stream instead.
 */
@Implements(ImageView.class)
public class UriImageViewShadow extends ShadowView {
    @RealObject
    private ImageView view;

    @Implementation
    protected void setImageURI(Uri uri) {
        if (uri == null) {
            view.setImageDrawable(null);
            return;
        }
        try (InputStream in = view.getContext().getContentResolver().openInputStream(uri)) {
            view.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            view.setImageDrawable(null);
        }
    }
}
