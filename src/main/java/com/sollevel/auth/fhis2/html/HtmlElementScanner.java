/*
 * Parses an HTML string with jsoup and collects the visible elements that automation can fill or
 * click, each already carrying its generated script. getInteractableElements runs fixed passes in
 * order: fields inside visible forms, submit inputs, buttons, button-like inputs, checkboxes and
 * radios, button-like anchors and spans, selects, then clickable lists. Results are kept in a map
 * keyed by hash code, so an element met in more than one pass is kept once, and the final list is
 * sorted by type. Within a pass, a list of already scanned elements steers the choice of
 * identifier away from ones already used.
 */
package com.sollevel.auth.fhis2.html;

import com.sollevel.util.StringUtil2;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class HtmlElementScanner {
    /**
     * Preference order for the attribute that identifies an element.
     */
    private static final String[] identifierAttributes = {"id", "name", "class"};

    /**
     * Chooses one attribute name and value to identify the element and wraps them in a new element
     * with its script built; every branch constructs an HtmlInputElement, which is what lets
     * callers cast the result.
     */
    private static HtmlElement toHtmlElement(Element element, HtmlElementType elementType, List<HtmlElement> previouslyScannedElements) {
        final Attributes attributes = element.attributes();
        HtmlElement htmlElement = null;
        if (attributes.size() > 0) {
            // The first of id, name or class that the element has is taken, and the break below
            // stops the search there.
            for (String attributeName : identifierAttributes) {
                if (attributes.hasKey(attributeName)) {
                    final String attributeValue = attributes.get(attributeName);
                    boolean preferenceMade = true;
                    // A null list, as passed for forms, selects and lists, skips the clash check.
                    if (previouslyScannedElements != null) {

                        // On a clash the inner loop reassigns for each attribute that differs, so
                        // the last differing attribute wins; for <input id="a" type="text"> with
                        // id="a" taken, the result is type="text".
                        for (HtmlElement existingHtmlElement : previouslyScannedElements) {
                            if (existingHtmlElement.identifierName.equals(attributeName) && existingHtmlElement.identifierValue.equals(attributeValue)) {
                                //identifier already taken, use another attribute
                                for (Attribute attribute : attributes) {
                                    if (!existingHtmlElement.identifierName.equals(attribute.getKey()) || !existingHtmlElement.identifierValue.equals(attribute.getValue())) {
                                        htmlElement = new HtmlInputElement(elementType, attribute.getKey(), attribute.getValue());
                                        preferenceMade = false;
                                    }
                                }
                            }
                        }
                    }
                    //Use the first of id, name or class as identifier
                    if (preferenceMade)
                        htmlElement = new HtmlInputElement(elementType, attributeName, attributeValue);

                    break;
                }
            }
            //if html has no id, name or class but instead some other attribute containing the word 'id' go with this
            if (htmlElement == null) {
                for (Attribute attribute : attributes) {
                    if (attribute.getKey().contains("id")) {
                        htmlElement = new HtmlInputElement(elementType, attribute.getKey(), attribute.getValue());
                    }
                }
            }
            //no ids or classes found, just use the first attribute
            if (htmlElement == null && attributes.iterator().hasNext()) {
                final Attribute attribute = attributes.iterator().next();
                htmlElement = new HtmlInputElement(elementType, attribute.getKey(), attribute.getValue());
            }
        }

        //scraped node has no attributes, we can only refer to the element itself
        if (htmlElement == null)
            htmlElement = new HtmlInputElement(elementType, "", "");

        // Building the script here means every element returned by the scanner already has
        // clickerJs and, for value types, a placeholder key.
        ClickerScriptBuilder.buildClickerJs(htmlElement);

        return htmlElement;
    }

    /**
     * Hidden inputs, and elements hidden by their own or any ancestor's style or class, are
     * skipped by every pass.
     */
    private static boolean isHidden(Element element) {
        //inputs of type hidden are never visible
        if (element.attr("type").equals("hidden"))
            return true;

        return isStyleHidden(element) || parentHasStyleHidden(element);

    }

    /**
     * True when the style text contains both "display" and "none" anywhere, in any case, or when
     * the class attribute contains "ng-hide".
     */
    private static boolean isStyleHidden(Element element) {
        final String style = element.attr("style");
        final String clazz = element.attr("class");
        return (StringUtil2.containsIgnoreCase(style, "display") &&
                (StringUtil2.containsIgnoreCase(style, "none"))) || clazz.contains("ng-hide");
    }

    /**
     * Walks every ancestor up to the root and stops at the first hidden one.
     */
    private static boolean parentHasStyleHidden(Element e) {
        for (Element element : e.parents()) {
            if (isStyleHidden(element))
                return true;
        }

        return false;
    }

    /**
     * Returns the outer HTML of each form, in document order.
     */
    public static List<String> getForms(String html) {

        final List<String> retList = new LinkedList<>();

        Document doc = Jsoup.parse(html);
        for (Element e : doc.select("form")) {
            retList.add(e.outerHtml());
        }

        return retList;

    }

    /**
     * LinkedHashMap keeps first-insertion order, and a later put with the same key replaces the
     * value without moving it; the sort at the end then regroups by type.
     */
    public static List<HtmlElement> getInteractableElements(String html) {
        //used to detect duplicates
        final HashMap<Integer, HtmlElement> htmlElementHashMap = new LinkedHashMap<>();
        //used to detect id/class duplicates
        List<HtmlElement> previouslyScannedElements = new LinkedList<>();

        Document doc = Jsoup.parse(html);

        for (Element formElement : doc.select("form")) {
            // Forms are tested only for their own style, not for hidden ancestors.
            if (!isStyleHidden(formElement)) {
                final HtmlElement htmlForm = toHtmlElement(formElement, HtmlElementType.FORM, null);
                final String formIdentifierKey = htmlForm.identifierName;
                final String formIdentifierValue = htmlForm.identifierValue;

                // select("input") matches inputs at any depth inside the form.
                for (Element element : formElement.select("input")) {
                    //skip invisible fields
                    if (isHidden(element))
                        continue;

                    // The type attribute wins over role; an element with neither is skipped in
                    // this pass.
                    String type = "";
                    if (element.hasAttr("type")) {
                        type = element.attr("type");
                    } else if (element.hasAttr("role")) {
                        type = element.attr("role");
                    }

                    if (StringUtil2.isNullOrEmpty(type))
                        continue;

                    // Lower-casing first means type="Email" still matches, and upper-casing maps
                    // it to HtmlElementType.EMAIL; types other than these six are left to later
                    // passes.
                    switch (type.toLowerCase()) {
                        case "text":
                        case "password":
                        case "email":
                        case "tel":
                        case "number":
                        case "image": {
                            final HtmlInputElement htmlElement = (HtmlInputElement) toHtmlElement(element, HtmlElementType.valueOf(type.toUpperCase()), previouslyScannedElements);
                            // Links the field to the form that contains it by the form's own
                            // identifier.
                            htmlElement.formIdentifierKey = formIdentifierKey;
                            htmlElement.formIdentifierValue = formIdentifierValue;
                            htmlElementHashMap.put(htmlElement.hashCode(), htmlElement);
                            previouslyScannedElements.add(htmlElement);
                            break;
                        }
                    }
                }

                // The form is stored after its fields; this order is undone by the final type
                // sort.
                htmlElementHashMap.put(htmlForm.hashCode(), htmlForm);
            }
        }

        previouslyScannedElements.clear();

        //
        // must also scan for input elements outside of form
        //

        for (Element element : doc.select("input")) {

            if (isHidden(element))
                continue;

            String type = "";

            if (element.hasAttr("type")) {
                type = element.attr("type");
            } else if (element.hasAttr("role")) {
                type = element.attr("role");
            }

            if (StringUtil2.isNullOrEmpty(type))
                continue;

            switch (type.toLowerCase()) {
                case "submit": {
                    final HtmlInputElement htmlElement = (HtmlInputElement) toHtmlElement(element, HtmlElementType.valueOf(type.toUpperCase()), previouslyScannedElements);
                    htmlElementHashMap.put(htmlElement.hashCode(), htmlElement);
                    previouslyScannedElements.add(htmlElement);
                    break;
                }
            }
        }

        previouslyScannedElements.clear();

        // A button with no type or role is taken as BUTTON; types other than button or submit,
        // such as reset, are ignored.
        for (Element element : doc.select("button")) {

            if (isHidden(element))
                continue;

            String type = "";

            if (element.hasAttr("type")) {
                type = element.attr("type");
            } else if (element.hasAttr("role")) {
                type = element.attr("role");
            }

            if (StringUtil2.isNullOrEmpty(type)) {
                final HtmlElement htmlElement = toHtmlElement(element, HtmlElementType.BUTTON, previouslyScannedElements);
                htmlElementHashMap.put(htmlElement.hashCode(), htmlElement);
                previouslyScannedElements.add(htmlElement);
                continue;
            }


            switch (type.toLowerCase()) {
                case "button":
                case "submit": {
                    final HtmlElement htmlElement = toHtmlElement(element, HtmlElementType.valueOf(type.toUpperCase()), previouslyScannedElements);
                    htmlElementHashMap.put(htmlElement.hashCode(), htmlElement);
                    previouslyScannedElements.add(htmlElement);
                    break;
                }
            }
        }

        previouslyScannedElements.clear();

        // Inputs with type button or submit, or with no type or role, are taken here; when a
        // submit input gets the same identifier as in the earlier submit pass, the equal hash
        // makes this put replace that entry instead of adding another.
        for (Element element : doc.select("input")) {

            if (isHidden(element))
                continue;

            String type = "";

            if (element.hasAttr("type")) {
                type = element.attr("type");
            } else if (element.hasAttr("role")) {
                type = element.attr("role");
            }

            //inputs without type or role are treated as buttons
            if (StringUtil2.isNullOrEmpty(type)) {
                final HtmlElement htmlElement = toHtmlElement(element, HtmlElementType.BUTTON, previouslyScannedElements);
                htmlElementHashMap.put(htmlElement.hashCode(), htmlElement);
                previouslyScannedElements.add(htmlElement);
                continue;
            }

            switch (type.toLowerCase()) {
                case "button":
                case "submit": {
                    final HtmlElement htmlElement = toHtmlElement(element, HtmlElementType.valueOf(type.toUpperCase()), previouslyScannedElements);
                    htmlElementHashMap.put(htmlElement.hashCode(), htmlElement);
                    previouslyScannedElements.add(htmlElement);
                    break;
                }
            }
        }

        previouslyScannedElements.clear();

        // An input with no type or role gives an empty string here, which matches no case.
        for (Element element : doc.select("input")) {

            if (isHidden(element))
                continue;

            String type = "";

            if (element.hasAttr("type")) {
                type = element.attr("type");
            } else if (element.hasAttr("role")) {
                type = element.attr("role");
            }

            switch (type.toLowerCase()) {
                case "checkbox":
                case "radio": {
                    HtmlElement htmlElement = toHtmlElement(element, HtmlElementType.valueOf(type.toUpperCase()), previouslyScannedElements);
                    htmlElementHashMap.put(htmlElement.hashCode(), htmlElement);
                    previouslyScannedElements.add(htmlElement);
                    break;
                }

            }
        }

        previouslyScannedElements.clear();

        for (Element element : doc.select("a")) {

            if (isHidden(element))
                continue;

            // An anchor counts when its class contains "button" or "btn" and it has an href other
            // than ".", or when it has an onclick attribute.
            if ((element.hasAttr("class") &&
                    (element.attr("class").contains("button") || element.attr("class").contains("btn")) &&
                    (element.hasAttr("href") && !element.attr("href").equals("."))) ||
                    (element.hasAttr("onclick"))) {

                HtmlElement htmlElement = toHtmlElement(element, HtmlElementType.ANCHOR, previouslyScannedElements);
                htmlElementHashMap.put(htmlElement.hashCode(), htmlElement);
                previouslyScannedElements.add(htmlElement);
            }
        }

        // The clash list is not cleared after the anchor pass, so spans also avoid identifiers
        // already used by anchors.
        for (Element element : doc.select("span")) {

            if (isHidden(element))
                continue;

            if ((element.hasAttr("class") && (element.attr("class").contains("button") || element.attr("class").contains("btn"))) || (element.hasAttr("onclick"))) {
                HtmlElement htmlElement = toHtmlElement(element, HtmlElementType.SPAN, previouslyScannedElements);
                htmlElementHashMap.put(htmlElement.hashCode(), htmlElement);
                previouslyScannedElements.add(htmlElement);
            }
        }

        for (Element element : doc.select("select")) {
            if (isHidden(element))
                continue;

            // Selects are taken without any clash check.
            HtmlElement htmlElement = toHtmlElement(element, HtmlElementType.SELECT, null);
            htmlElementHashMap.put(htmlElement.hashCode(), htmlElement);
        }

        for (Element element : doc.select("ul")) {
            // Only lists with an onclick attribute count.
            if (!element.hasAttr("onclick") || isHidden(element))
                continue;

            HtmlElement htmlElement = toHtmlElement(element, HtmlElementType.UL, null);
            htmlElementHashMap.put(htmlElement.hashCode(), htmlElement);
        }


        final List<HtmlElement> htmlElementList = new LinkedList<>(htmlElementHashMap.values());

        Collections.sort(htmlElementList, new ElementTypeComparator());


        return htmlElementList;
    }

    /**
     * True when any meta tag has an http-equiv attribute equal to "refresh", ignoring case.
     */
    public static boolean hasMetaRefresh(String html) {
        Document doc = Jsoup.parse(html);

        for (Element metaElement : doc.select("meta")) {

            if (!metaElement.hasAttr("http-equiv"))
                continue;

            final String attribute = metaElement.attr("http-equiv");
            if (attribute.equalsIgnoreCase("refresh"))
                return true;
        }

        return false;

    }
}
