package com.belterix.dj.util;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Every callback is left empty, so a subclass overrides only the ones it needs.
 */
public class ImageLoadingAdapter implements com.a.a.b.f.a {
    @Override
    public void a(String imageUri, View view) {
    }

    @Override
    public void a(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void a(String imageUri, View view, com.a.a.b.a.b failReason) {
    }

    @Override
    public void b(String imageUri, View view) {
    }
}
