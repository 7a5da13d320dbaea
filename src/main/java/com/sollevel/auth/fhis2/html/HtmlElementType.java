/*
 * Lists the element kinds the scanner recognises, each with a group index: 1 for value or
 * selection inputs, 2 for clickable elements, 3 for forms. Declaration order keeps these indexes
 * ascending, which the type comparator relies on.
 */
package com.sollevel.auth.fhis2.html;

import com.cytaren.proguard.NonObfuscateable;

public enum HtmlElementType implements NonObfuscateable {
    TEL(1),
    NUMBER(1),
    TEXT(1),
    EMAIL(1),
    PASSWORD(1),
    CHECKBOX(1),
    RADIO(1),
    SELECT(1),
    UL(1),
    SUBMIT(2),
    BUTTON(2),
    /**
     * Printing ANCHOR shows "a"; valueOf still needs the name ANCHOR.
     */
    ANCHOR(2){
        @Override
        public String toString() {
            return "a";
        }
    },
    SPAN(2),
    IMAGE(2),
    FORM(3);

    private final int index;

    HtmlElementType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
