/*
 * Implements every callback of Universal Image Loader's ImageLoadingListener with an empty body,
 * so a subclass can override only the loading events it needs.
 */
package com.belterix.dj.util;

import android.graphics.Bitmap;
import android.view.View;

public class ImageLoadingAdapter implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener {
    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
