/*
 * Holds an Android Context in a final field set by a package-private constructor.
 */
package com.sollevel.provision;

import android.content.Context;

public class ContextHolder {
    private final Context context;
    
    ContextHolder(Context c) {
        context = c;
    }
}
