package com.welrobex.androidtools.shadows;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Robolectric's MediaStore.Images.Media, whose getBitmap gives a fixed 100x100
 * bitmap whatever the URI holds: this one decodes the URI's stream for real.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver contentResolver, Uri uri) throws IOException {
        try (InputStream input = contentResolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(input);
        }
    }
}
