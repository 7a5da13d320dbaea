package com.solravia.wonderlist.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingLayer view of the sliding-layer library (not served on Maven Central).
 * A small working replacement with the members MapsActivity calls: a FrameLayout stuck to one
 * side of its parent that slides open (fully shown) or closed (only the offset distance shown),
 * by call or by dragging/tapping it.
 */
public class SlidingLayer extends FrameLayout {

    /** Side values understood by setStickTo (the app reads its value from R.integer.slider_side). */
    private static final int STICK_TO_RIGHT = -1;
    private static final int STICK_TO_BOTTOM = -2;
    private static final int STICK_TO_LEFT = -3;
    private static final int STICK_TO_TOP = -4;

    private int stickTo = STICK_TO_RIGHT;
    private int offsetDistance = 0;
    private boolean opened = false;
    private float downX;
    private float downY;
    private final int touchSlop;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
        applyPosition(false);
    }

    /** Pixels of the layer left visible while it is closed. */
    public void setOffsetDistance(int offsetDistance) {
        this.offsetDistance = offsetDistance;
        applyPosition(false);
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnim) {
        opened = true;
        applyPosition(smoothAnim);
    }

    public void closeLayer(boolean smoothAnim) {
        opened = false;
        applyPosition(smoothAnim);
    }

    /**
     * A drag past the touch slop opens or closes the layer by its direction along the stuck
     * side's axis; a tap toggles it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                boolean vertical = stickTo == STICK_TO_BOTTOM || stickTo == STICK_TO_TOP;
                float delta = vertical ? event.getY() - downY : event.getX() - downX;
                if (Math.abs(delta) <= touchSlop) {
                    if (opened) closeLayer(true); else openLayer(true);
                } else {
                    // moving towards the stuck edge closes, moving away from it opens
                    boolean towardsEdge = (stickTo == STICK_TO_RIGHT || stickTo == STICK_TO_BOTTOM) ? delta > 0 : delta < 0;
                    if (towardsEdge) closeLayer(true); else openLayer(true);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyPosition(false);
    }

    private void applyPosition(boolean smoothAnim) {
        float tx = 0;
        float ty = 0;
        if (!opened) {
            int hiddenX = Math.max(0, getWidth() - offsetDistance);
            int hiddenY = Math.max(0, getHeight() - offsetDistance);
            switch (stickTo) {
                case STICK_TO_BOTTOM: ty = hiddenY; break;
                case STICK_TO_TOP: ty = -hiddenY; break;
                case STICK_TO_LEFT: tx = -hiddenX; break;
                default: tx = hiddenX; break;
            }
        }
        if (smoothAnim) {
            animate().translationX(tx).translationY(ty).setDuration(250).start();
        } else {
            setTranslationX(tx);
            setTranslationY(ty);
        }
    }
}
