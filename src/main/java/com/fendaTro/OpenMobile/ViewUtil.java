/*
 * Static helpers for views. They convert dip to pixels, start or stop a looping rotation, apply
 * one span over a range of a text view's text, change visibility only when it differs, slide a
 * view vertically with a 200 ms translation, and release the drawable callbacks and children of a
 * view tree. The view-taking helpers do nothing when given a null view.
 */
package com.fendaTro.OpenMobile;

import android.animation.ObjectAnimator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.lycadigital.lycawifi.R;
import com.sollevel.util.OmLogger;

/**
 * Contains some useful functions for updating views
 */
public class ViewUtil {
    private static String TAG = "OM." + ViewUtil.class.getSimpleName();

    public static int pxFromDip(int dip) {
        final float scalingFactor = App.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example, 3
        // dip at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (int) (dip * scalingFactor + 0.5f);
    }

    /**
     * @param theView  view to animate
     * @param rotate   true starts the endless refresh rotation, false clears the animation
     */
    public static void rotate(View theView, boolean rotate) {
        try {
            if (theView != null) {
                if (rotate) {
                    Animation animation = AnimationUtils.loadAnimation(theView.getContext(), R.anim.clockwise_refresh);
                    // The repeat count set here overrides whatever the animation resource
                    // specifies, so the rotation runs until it is cleared.
                    animation.setRepeatCount(Animation.INFINITE);
                    theView.startAnimation(animation);

                } else {
                    theView.setAnimation(null);
                }
            }
        } catch (Exception e) {
            OmLogger.error(TAG, "Exception: ", e.getMessage());
        }
    }

    /**
     * Each setSpannable helper replaces the view's text with a new builder holding only its own
     * span, so calling two of them in a row keeps only the last span. start and end must lie
     * within original, or setSpan throws an IndexOutOfBoundsException. Exclusive bounds leave text
     * inserted at either edge unstyled.
     */
    public static void setSpannableColor(RobotoTextView textView, String original, int textColor, int start, int end) {
        if (textView != null) {
            SpannableStringBuilder str = new SpannableStringBuilder(original);
            str.setSpan(new ForegroundColorSpan(textColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(str);
        }
    }

    public static void setSpannableSize(RobotoTextView textView, String original, float proportion, int start, int end) {
        if (textView != null) {
            SpannableStringBuilder str = new SpannableStringBuilder(original);
            str.setSpan(new RelativeSizeSpan(proportion), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(str);
        }
    }

    public static void setSpannableStyle(RobotoTextView textView, String original, int typefaceStyle, int start, int end) {
        if (textView != null) {
            SpannableStringBuilder str = new SpannableStringBuilder(original);
            str.setSpan(new StyleSpan(typefaceStyle), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(str);
        }
    }

    public static void setVisibility(View view, int visibility) {
        // The setter is skipped when the visibility already matches, so repeated calls with the
        // same value cause no extra work.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    public static void slideIn(View view) {
        if (view != null) {
            // Animates translationY back to 0, the view's laid-out position, undoing slideOut.
            ObjectAnimator translate = ObjectAnimator.ofFloat(view, "translationY", 0);
            translate.setDuration(200);
            translate.start();
        }
    }

    public static void slideOut(View view, long height) {
        if (view != null) {
            // The view always moves 125 dip below its laid-out position; the height argument is
            // never read.
            ObjectAnimator translate = ObjectAnimator.ofFloat(view, "translationY", pxFromDip(125));
            translate.setDuration(200);
            translate.start();
        }
    }

    /**
     * detaches drawable callbacks and removes child views recursively
     *
     * @param view
     */
    public static void unbindDrawables(View view) {
        if (view != null) {
            try {
                // Clearing the background's callback removes the drawable's reference back to this
                // view.
                if (view.getBackground() != null)
                    view.getBackground().setCallback(null);
                if (view instanceof ViewGroup) {
                    // Children are unbound depth-first before removeAllViews, because after
                    // removal getChildCount returns 0 and they could no longer be reached.
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                        unbindDrawables(((ViewGroup) view).getChildAt(i));
                    ((ViewGroup) view).removeAllViews();
                }
            }
            catch (Exception e){
                // Any exception during the walk is only logged, and the rest of the tree below
                // that point is left as it is.
                OmLogger.wtf(TAG,"Exception:",e.getMessage());
            }
        }
    }
}
