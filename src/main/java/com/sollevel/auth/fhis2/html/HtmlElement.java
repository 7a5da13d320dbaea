/*
 * Represents one element found on a page: its type plus the attribute name and value chosen to
 * locate it. Identity, hashing and equality rest on those three final fields only, while the
 * script, page number and placeholder key are mutable data set later.
 */
package com.sollevel.auth.fhis2.html;

import com.cytaren.proguard.NonObfuscateable;

public class HtmlElement implements NonObfuscateable {
    public final HtmlElementType htmlElementType;
    public final String identifierName;
    public final String identifierValue;
    /**
     * Filled by ClickerScriptBuilder.buildClickerJs and may still hold the placeholder token until
     * it is filled.
     */
    public String clickerJs;
    public int pageNumber;
    /**
     * One of the RandomValues key constants, set only for types whose script contains a
     * placeholder.
     */
    public String placeHolderType;

    HtmlElement(HtmlElementType htmlElementType, String identifierName, String identifierValue) {
        this.htmlElementType = htmlElementType;
        this.identifierName = identifierName;
        this.identifierValue = identifierValue;
    }

    /**
     * Builds a new instance through the constructor instead of Object.clone, then copies the
     * mutable fields; the strings are shared, which is harmless as they are immutable.
     */
    @Override
    protected Object clone() {
        final HtmlElement htmlElementObjectClone = new HtmlElement(htmlElementType, identifierName, identifierValue);
        htmlElementObjectClone.pageNumber = pageNumber;
        htmlElementObjectClone.clickerJs = clickerJs;
        htmlElementObjectClone.placeHolderType = placeHolderType;

        return htmlElementObjectClone;
    }

    /**
     * Mixes the same three fields that equals compares, so equal elements hash alike; the enum's
     * hash is identity-based, so values differ between runs and must not be persisted.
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
     * The getClass test means an HtmlElement and an HtmlInputElement with the same three fields
     * are never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final HtmlElement other = (HtmlElement) obj;
        return (htmlElementType == null ? other.htmlElementType == null : htmlElementType.equals(other.htmlElementType))
                && (identifierName == null ? other.identifierName == null : identifierName.equals(other.identifierName))
                && (identifierValue == null ? other.identifierValue == null : identifierValue.equals(other.identifierValue));
    }

    /**
     * Prints only the identity fields, each followed by a newline.
     */
    @Override    public String toString() {
        final StringBuilder sb = new StringBuilder("HtmlElement{");
        sb.append("htmlElementType = ").append(htmlElementType).append("\n");
        sb.append(", identifierName = ").append(identifierName).append("\n");
        sb.append(", identifierValue = ").append(identifierValue).append("\n");
        sb.append('}').append("\n");

        return sb.toString();
    }
}
