/*
 * Extracts the VicinityDistance value from the non-portal curation section of CMPolicy XML.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VicinityDistanceParser extends XmlParserBase {
    private static final String[] policyPath = new String[]{"CMPolicy", "NonPortalCurationPolicy","VicinityDistance"};
    /**
     * -1.0 means no value was read.
     */
    private double vicinityDistance = -1.0;

    double getVicinityDistance() {
        return vicinityDistance;
    }

    @Override
    protected boolean processXml(XmlPullParser xmp) throws XmlPullParserException {

        switch (xmp.getEventType()) {

            case XmlPullParser.END_TAG:
                if (isCurrentPath(policyPath)) {
                    // The element text is parsed when the element closes; non-numeric text throws
                    // NumberFormatException out of processXml.
                    this.vicinityDistance = Double.parseDouble(getText());
                }
                break;
        }
        return true;
    }


}
