/*
 * Extends the scanned element with a link to its enclosing form and two further text fields, and
 * every element the scanner creates is of this class. Hashing keeps the parent's three identity
 * fields, and equality is inherited, so extra data never affects deduplication.
 */
package com.sollevel.auth.fhis2.html;

//InputElement used to find Login forms. In other words it is an element that will need user input( including
//text strings as well as mouse clicks).
public class HtmlInputElement extends HtmlElement {
    /**
     * Set by the scanner only for fields found inside a form, from that form's own identifier;
     * null otherwise.
     */
    String formIdentifierKey;
    String formIdentifierValue;
    private String inputValue;
    private String monitorJs;

    HtmlInputElement(HtmlElementType htmlElementType, String identifierName, String identifierValue) {
        super(htmlElementType, identifierName, identifierValue);
    }

    /**
     * Returns the subclass type, so callers need no cast; it copies the script, form link,
     * inputValue and monitorJs onto a new instance with the same identity fields.
     */
    @Override
    protected HtmlInputElement clone() {
        final HtmlInputElement htmlInputElementClone = new HtmlInputElement(htmlElementType, identifierName, identifierValue);
        htmlInputElementClone.clickerJs = clickerJs;
        htmlInputElementClone.formIdentifierKey = formIdentifierKey;
        htmlInputElementClone.formIdentifierValue = formIdentifierValue;
        htmlInputElementClone.inputValue = inputValue;
        htmlInputElementClone.monitorJs = monitorJs;

        return htmlInputElementClone;
    }

    /**
     * Same formula as the parent, so an input element hashes exactly like a plain element with the
     * same three fields.
     */
    @Override
    public int hashCode() {
        int result = 7;
        result = 31 * result + (identifierName == null ? 0 : identifierName.hashCode());
        result = 31 * result + (identifierValue == null ? 0 : identifierValue.hashCode());
        result = 31 * result + (htmlElementType == null ? 0 : htmlElementType.hashCode());

        return result;
    }

    /**
     * Unlike the parent, this also prints the script, the form link and the extra fields.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("HtmlInputElement{");
        sb.append("mElementType = ").append(htmlElementType).append("\n");
        sb.append(", mIdentifierName = ").append(identifierName).append("\n");
        sb.append(", mIdentifierValue = ").append(identifierValue).append("\n");
        sb.append(", clickerJs = ").append(clickerJs).append("\n");
        sb.append(", formIdentifierKey = ").append(formIdentifierKey).append("\n");
        sb.append(", formIdentifierValue = ").append(formIdentifierValue).append("\n");
        sb.append(", inputValue = ").append(inputValue).append("\n");
        sb.append(", monitorJs = ").append(monitorJs).append("\n");
        sb.append('}').append("\n");


        return sb.toString();
    }
}
