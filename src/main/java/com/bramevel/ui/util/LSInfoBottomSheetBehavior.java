/*
 * Places a bottom sheet from a stored state and does not drag it. Each state change or size setter
 * calls place, which moves the sheet, shows or hides the parallax and anchor views, and colours
 * the header. from binds the sheet view early, and onLayoutChild refreshes the sheet and the
 * parent height on each layout. The behavior handles no touches, so the state changes only through
 * setState.
 */
package com.bramevel.ui.util;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Bottom sheet of the map screen's hotspot details, set on the sheet with app:layout_behavior.
 * The sheet (a ViewGroup) holds the header as its first child and the content as its second.
 * States: 3 expanded, 4 collapsed (only the peek height shows), 5 hidden, 6 anchored (the sheet
 * stands at the anchor height, with the parallax view above it and the anchor view, e.g. a
 * directions button, on its top edge). Collapsed and anchored headers take their own colours.
 */
public class LSInfoBottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * These values are compared in place and setState; 6 is this class's own state.
     */
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;
    public static final int STATE_ANCHOR_POINT = 6;

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    /**
     * The sheet starts hidden, so until setState it is laid out at the parent's height and
     * invisible.
     */
    private int mState = STATE_HIDDEN;
    private boolean mHideable = true;
    private int mPeekHeight;
    private int mAnchorHeight;
    private View mParallax;
    private View mAnchor;
    private int mCollapsedColor;
    private int mCollapsedTextColor;
    private int mAnchorColor;
    private int mAnchorTextColor;
    private BottomSheetCallback mCallback;
    private V mSheet;
    /**
     * This is 0 until the first onLayoutChild, so a place before then puts every state at top 0,
     * e.g. collapsed gives max(0, 0 - peek) = 0.
     */
    private int mParentHeight;

    public LSInfoBottomSheetBehavior() {
    }

    public LSInfoBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> LSInfoBottomSheetBehavior<V> from(V view) {
        // from throws IllegalArgumentException when the view is not in a CoordinatorLayout or
        // carries another behavior; the generic cast is unchecked.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof LSInfoBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with LSInfoBottomSheetBehavior");
        }
        LSInfoBottomSheetBehavior<V> sheetBehavior = (LSInfoBottomSheetBehavior<V>) behavior;
        // The view is stored here so that setters called before the first layout can place it and
        // callbacks can be given it.
        sheetBehavior.mSheet = view;
        return sheetBehavior;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        // CoordinatorLayout lays the child out normally first and place then offsets it from
        // there; returning true tells the parent the child is laid out.
        parent.onLayoutChild(child, layoutDirection);
        mSheet = child;
        mParentHeight = parent.getHeight();
        place();
        return true;
    }

    /** Puts the sheet, the parallax and the anchor views where the state wants them. */
    private void place() {
        if (mSheet == null) {
            return;
        }
        int top;
        switch (mState) {
            case STATE_EXPANDED:
                top = 0;
                break;
            case STATE_ANCHOR_POINT:
                // Parent 1000 and anchor height 400 give top 600; the max keeps the sheet from
                // going above the parent when the anchor height exceeds it.
                top = Math.max(0, mParentHeight - mAnchorHeight);
                break;
            case STATE_COLLAPSED:
                top = Math.max(0, mParentHeight - mPeekHeight);
                break;
            default:
                // Hidden, or any other value, puts the sheet's top at the parent's height, just
                // below the visible area.
                top = mParentHeight;
                break;
        }
        // The sheet is shifted by the difference from its current top, so a repeated place with
        // the same state moves nothing.
        ViewCompat.offsetTopAndBottom(mSheet, top - mSheet.getTop());
        mSheet.setVisibility(mState == STATE_HIDDEN ? View.INVISIBLE : View.VISIBLE);
        // Expanded counts as anchored here, so it shows the parallax and takes the anchor colours
        // too.
        boolean anchored = mState == STATE_ANCHOR_POINT || mState == STATE_EXPANDED;
        if (mParallax != null) {
            mParallax.setVisibility(anchored ? View.VISIBLE : View.GONE);
        }
        if (mAnchor != null) {
            mAnchor.setVisibility(anchored || mState == STATE_COLLAPSED ? View.VISIBLE : View.GONE);
            // This centres the anchor on the sheet's top edge: top 600, height 100 and its own top
            // 0 give a translation of 550. A hidden anchor is still moved.
            mAnchor.setTranslationY(top - mAnchor.getHeight() / 2f - mAnchor.getTop());
        }
        View header = getHeaderLayout();
        if (header != null) {
            header.setBackgroundColor(anchored ? mAnchorColor : mCollapsedColor);
            setTextColor(header, anchored ? mAnchorTextColor : mCollapsedTextColor);
        }
    }

    /**
     * This walks down recursively, so every TextView under the header takes the colour.
     */
    private static void setTextColor(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTextColor(group.getChildAt(i), color);
            }
        }
    }

    public int getState() {
        return mState;
    }

    /** A hidden state is taken only while the sheet is hideable. */
    public void setState(int state) {
        // The same state returns without a callback, and a hidden state asked for while not
        // hideable is refused, leaving mState unchanged.
        if (state == mState || (state == STATE_HIDDEN && !mHideable)) {
            return;
        }
        mState = state;
        place();
        // Until the sheet is known from from or a layout, a state change happens without notifying
        // the callback.
        if (mCallback != null && mSheet != null) {
            mCallback.onStateChanged(mSheet, state);
        }
    }

    public void setHideable(boolean hideable) {
        mHideable = hideable;
    }

    public void setPeekHeight(int peekHeight) {
        mPeekHeight = peekHeight;
        place();
    }

    public void setAnchorHeight(int anchorHeight) {
        mAnchorHeight = anchorHeight;
        place();
    }

    public void setAnchor(View anchor) {
        mAnchor = anchor;
        place();
    }

    public void setParallax(View parallax) {
        mParallax = parallax;
        place();
    }

    public View getParallax() {
        return mParallax;
    }

    public View getHeaderLayout() {
        return sheetChild(0);
    }

    public View getContentLayout() {
        return sheetChild(1);
    }

    private View sheetChild(int index) {
        // This is null when the sheet is not a ViewGroup or has too few children; place then skips
        // the header colours.
        if (mSheet instanceof ViewGroup && ((ViewGroup) mSheet).getChildCount() > index) {
            return ((ViewGroup) mSheet).getChildAt(index);
        }
        return null;
    }

    /**
     * The colour setters do not call place, so a new colour shows at the next state change, size
     * setter or layout.
     */
    public void setCollapsedColor(int color) {
        mCollapsedColor = color;
    }

    public void setCollapsedTextColor(int color) {
        mCollapsedTextColor = color;
    }

    public void setAnchorColor(int color) {
        mAnchorColor = color;
    }

    public void setAnchorTextColor(int color) {
        mAnchorTextColor = color;
    }

    /**
     * There is a single callback; a new one replaces the old.
     */
    public void setBottomSheetCallback(BottomSheetCallback callback) {
        mCallback = callback;
    }
}
