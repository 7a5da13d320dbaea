/*
 * Splits scanned elements by the group index of their type and builds the candidate action groups
 * a caller can try. Each button-like element gets a group holding it plus every value-taking
 * input, each form gets a group holding it plus every input, and each form also gets a group
 * holding only itself. Groups are returned in that order: button groups, form-with-inputs groups,
 * then form-only groups.
 */
package com.sollevel.auth.fhis2.html;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ActionListBuilder {
    public static Collection<ActionGroup> createActionList(List<HtmlElement> htmlElements) {
        final Collection<ActionGroup> allActionsGroupList = new LinkedList<>();

        final List<HtmlElement> inputElements = new LinkedList<>();
        for (HtmlElement htmlElement : htmlElements) {
            // Index 1 covers the types that take a value or selection (TEL through UL), so these
            // are the fields copied into every group.
            if (htmlElement.htmlElementType.getIndex() == 1) {
                inputElements.add(htmlElement);
            }
        }

        final List<HtmlElement> buttonElements = new LinkedList<>();
        for (HtmlElement htmlElement : htmlElements) {
            // Index 2 covers the clickable types: SUBMIT, BUTTON, ANCHOR, SPAN and IMAGE.
            if (htmlElement.htmlElementType.getIndex() == 2) {
                buttonElements.add(htmlElement);
            }
        }
        
        final List<HtmlElement> formElements = new LinkedList<>();
        for (HtmlElement htmlElement : htmlElements) {
            if (htmlElement.htmlElementType == HtmlElementType.FORM) {
                formElements.add(htmlElement);
            }
        }

        //One group per button, together with all input elements
        if (buttonElements.size() > 0) {
            for (HtmlElement buttonElement : buttonElements) {
                final List<HtmlElement> elementList = new LinkedList<>();
                elementList.add(buttonElement);
                elementList.addAll(inputElements);
                // Sorting by declaration order puts the index-1 inputs before the index-2 button,
                // so a group's fields come before the element that triggers the action.
                Collections.sort(elementList, new ElementTypeComparator());

                allActionsGroupList.add(new ActionGroup(elementList));
            }
        }
        //One group per form, together with all input elements
        if (buttonElements.size() == 0 || formElements.size() > 0) {
            for (HtmlElement formElement : formElements) {
                final List<HtmlElement> listButtonsOrFormList = new LinkedList<>();
                listButtonsOrFormList.add(formElement);
                listButtonsOrFormList.addAll(inputElements);
                Collections.sort(listButtonsOrFormList, new ElementTypeComparator());

                allActionsGroupList.add(new ActionGroup(listButtonsOrFormList));
            }
        }

        // A form-only group holds just the form, for a submit without filling any field.
        for (HtmlElement htmlElementFormList : formElements) {
            final List<HtmlElement> formList = new LinkedList<>();
            formList.add(htmlElementFormList);

            allActionsGroupList.add(new ActionGroup(formList));
        }

        return allActionsGroupList;
    }
}
