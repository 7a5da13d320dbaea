/*
 * Renders a view off screen into a bitmap. setContentView comes first and picks the text view,
 * then setTextAppearance and setBackground style it. Each makeIcon call sets the text, then
 * measures, lays out and draws the one shared container again, so icons are made one after
 * another.
 */
package com.bramevel.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Draws a marker icon: a content view holding a TextView (id bubble_text, or the view itself),
 * on a background, with the given text, measured at its natural size and drawn into a bitmap.
 */
public class IconCreator {

    private final Context mContext;
    /**
     * The container is never attached to a window, and the background is set on it rather than on
     * the content view, so the background wraps every content view given.
     */
    private final FrameLayout mContainer;
    private View mContentView;
    private TextView mTextView;

    public IconCreator(Context context) {
        mContext = context;
        mContainer = new FrameLayout(context);
    }

    public void setContentView(View contentView) {
        // Removing the old views first keeps a single child, and WRAP_CONTENT lets the container
        // take the content's natural size.
        mContainer.removeAllViews();
        mContainer.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mContentView = contentView;
        View text = contentView.findViewById(com.bramevel.ui.R.id.bubble_text);
        // The bubble_text child is tried first, then the content view itself; when neither is a
        // TextView this stays null, and setTextAppearance and makeIcon then leave the text alone.
        mTextView = text instanceof TextView ? (TextView) text
                : contentView instanceof TextView ? (TextView) contentView : null;
    }

    /**
     * Called before setContentView, this has no effect, since mTextView is still null.
     */
    public void setTextAppearance(int resId) {
        if (mTextView != null) {
            mTextView.setTextAppearance(mContext, resId);
        }
    }

    public void setBackground(Drawable background) {
        mContainer.setBackground(background);
    }

    public Bitmap makeIcon(String text) {
        if (mTextView != null) {
            mTextView.setText(text);
        }
        // Size 0 with UNSPECIFIED puts no bound on the measure, so the icon grows with its text.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mContainer.measure(unspecified, unspecified);
        // Bitmap.createBitmap throws on a zero width or height, so an empty container measured at
        // 0x0 gives a 1x1 bitmap instead.
        int width = Math.max(1, mContainer.getMeasuredWidth());
        int height = Math.max(1, mContainer.getMeasuredHeight());
        // Layout gives the children their positions, which draw needs.
        mContainer.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mContainer.draw(new Canvas(bitmap));
        return bitmap;
    }
}
