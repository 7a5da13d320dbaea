package com.fendaTro.OpenMobile.Ui.roboto;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Loads the Roboto faces shipped under assets/fonts and keeps each one once loaded.
 * Callers pass the style index: 2 is light (speed test metrics), 4 is regular (all Roboto views,
 * welcome texts).
 */
public class RobotoFonts
{
    public static final int ROBOTO_LIGHT = 2;

    public static final int ROBOTO_REGULAR = 4;

    private static final SparseArray<Typeface> typefaces = new SparseArray<Typeface>();

    public static Typeface obtainTypeface(Context context, int typefaceValue)
    {
        synchronized (typefaces)
        {
            Typeface typeface = typefaces.get(typefaceValue);
            if (typeface == null)
            {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath(typefaceValue));
                typefaces.put(typefaceValue, typeface);
            }
            return typeface;
        }
    }

    static String assetPath(int typefaceValue)
    {
        switch (typefaceValue)
        {
            case ROBOTO_LIGHT:
                return "fonts/Roboto-Light.ttf";
            case ROBOTO_REGULAR:
                return "fonts/Roboto-Regular.ttf";
            default:
                throw new IllegalArgumentException("Unknown Roboto typeface " + typefaceValue);
        }
    }

    /**
     * Sets the regular face on a view's text, keeping the bold/italic style given in its layout.
     */
    static void apply(android.widget.TextView view)
    {
        if (view.isInEditMode())
        {
            return;
        }
        Typeface current = view.getTypeface();
        int style = current != null ? current.getStyle() : Typeface.NORMAL;
        view.setTypeface(obtainTypeface(view.getContext(), ROBOTO_REGULAR), style);
    }
}
