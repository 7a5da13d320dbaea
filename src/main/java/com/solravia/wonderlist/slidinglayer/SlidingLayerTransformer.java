package com.solravia.wonderlist.slidinglayer;

import android.view.View;

/**
 * Subclasses implement transform. The layer calls internalTransform, which passes everything
 * except closedOffset.
 */
public abstract class SlidingLayerTransformer {
    /**
     * Transforms the given view.
     * 
     * @param v The {@link View} to be transformed.
     * @param percentOpen The {@link View}'s percentage open/scrolled.
     * @param openOffset The {@link View}'s open offset in pixels.
     */
    public abstract void transform(View v, float percentOpen, float openOffset);
    
    /**
     * Hook into measuring; does nothing by default.
     * 
     * @param v The {@link View} to be measured.
     * @param openOffset The {@link View}'s open offset in pixels.
     */
    protected void onMeasure(View v, int openOffset) { }
    
    /**
     * Internal hook that passes along to {@link #transform(View, float, float)}.
     * 
     * @param v The {@link View} to be transformed.
     * @param percentOpen The {@link View}'s percentage open/scrolled.
     * @param openOffset The {@link View}'s open offset in pixels.
     * @param closedOffset The {@link View}'s closed offset in pixels.
     */
    protected void internalTransform(View v, float percentOpen, float openOffset, int closedOffset) {
        // closedOffset is dropped here. Override internalTransform to use it.
        transform(v, percentOpen, openOffset);
    }
}
