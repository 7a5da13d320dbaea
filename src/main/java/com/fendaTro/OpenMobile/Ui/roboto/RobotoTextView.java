/*
 * TextView that shows its text in the regular Roboto face instead of the platform default.
 */
package com.fendaTro.OpenMobile.Ui.roboto;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in the Roboto face (see RobotoFonts).
 */
public class RobotoTextView extends TextView
{
    public RobotoTextView(Context context)
    {
        super(context);
        RobotoFonts.apply(this);
    }

    public RobotoTextView(Context context, AttributeSet attrs)
    {
        // Each of the three constructors calls apply after the superclass constructor, so the view
        // reads its attributes before its face is replaced.
        super(context, attrs);
        RobotoFonts.apply(this);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        RobotoFonts.apply(this);
    }
}
