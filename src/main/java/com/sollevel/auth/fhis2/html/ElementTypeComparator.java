/*
 * Orders elements by the declaration order of their type, so value-taking inputs sort before
 * clickable elements and forms come last; elements of the same type compare as equal, and since
 * Collections.sort is stable they keep their earlier relative order.
 */
package com.sollevel.auth.fhis2.html;

import java.util.Comparator;

public class ElementTypeComparator implements Comparator<HtmlElement> {
    //Orders elements by the declaration order of their HtmlElementType
    @Override
    public int compare(HtmlElement lhs, HtmlElement rhs) {
        if (lhs.htmlElementType.ordinal() < rhs.htmlElementType.ordinal())
            return -1;
        if (lhs.htmlElementType.ordinal() > rhs.htmlElementType.ordinal())
            return 1;

        return 0;
    }
}
