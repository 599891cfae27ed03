/*
 * Passes ZXing's ResultPointCallback on to a ViewfinderView. Each candidate point the decoder
 * reports goes straight to addPossibleResultPoint on the view given at construction.
 */
package com.jalnolia.codescan;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

final class ViewfinderResultCallback implements ResultPointCallback {

    private final ViewfinderView viewfinder;

    ViewfinderResultCallback(ViewfinderView viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint resultPoint) {
        viewfinder.addPossibleResultPoint(resultPoint);
    }
}
