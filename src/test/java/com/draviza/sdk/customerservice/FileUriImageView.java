/*
 * Shadows ImageView so setImageURI decodes file uris itself with BitmapFactory. Every other uri,
 * null included, goes to the real method through a @Direct reflector.
 */
package com.draviza.sdk.customerservice;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's image decoder can't open file uris, which ImageView.setImageURI decodes through on
 * SDK 35; this reads them with BitmapFactory as the platform would.
 */
@Implements(ImageView.class)
public class FileUriImageView extends ShadowView {

    @RealObject
    private ImageView imageView;

    @Implementation
    protected void setImageURI(Uri uri) {
        // Only non-null uris with the file scheme are decoded here; the uri's path is read as a
        // file path.
        if (uri != null && "file".equals(uri.getScheme())) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        } else {
            // @Direct calls ImageView's own method instead of this shadow, so it does not loop
            // back into setImageURI here.
            reflector(ImageViewReflector.class, imageView).setImageURI(uri);
        }
    }

    @ForType(ImageView.class)
    interface ImageViewReflector {
        @Direct
        void setImageURI(Uri uri);
    }
}
