/*
 * Holds one candidate set of elements to act on, copied into its own linked list, with a position
 * that starts at 0 and a weight that starts at 1.
 */
package com.sollevel.auth.fhis2.html;

import java.util.LinkedList;
import java.util.List;

public class ActionGroup {
    public List<HtmlElement> elements;
    public int position;
    public int weight;

    ActionGroup(List<HtmlElement> htmlElements) {
        elements = new LinkedList<>();
        position = 0;
        weight = 1;
        this.elements.addAll(htmlElements);
    }
}
