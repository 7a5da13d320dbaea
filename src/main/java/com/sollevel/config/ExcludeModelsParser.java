/*
 * Builds a list of excluded manufacturers, each with optional excluded models and OS-version
 * bounds, from the pull-parser events that the base class feeds into processXml. A Manufacturer
 * start tag creates the pending manufacturer. A Models start tag opens a fresh list, and each
 * Model start tag appends one model to it. The closing tags attach the models to the manufacturer
 * and then add the manufacturer to the result, so the three pending fields rely on that nesting
 * order.
 */
package com.sollevel.config;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.policy.ProbePolicy;
import com.sollevel.util.StringUtil2;

public class ExcludeModelsParser extends XmlParserBase {

    /**
     * Path to the parser how to get to the Manufacturer tag.
     */
    private static final String [] pathManufacturer = {
            "CMPolicy", "ProbeConfig", "ExcludeModels", "Manufacturers", "Manufacturer"
    };

    /**
     * Path to the parser how to get to the Models tag.
     */
    private static final String [] pathModels = {
        "CMPolicy", "ProbeConfig", "ExcludeModels", "Manufacturers", "Manufacturer",
        "Models"
    };

    /**
     * Path to the parser how to get to the Model tag.
     */
    private static final String [] pathModel = {
        "CMPolicy", "ProbeConfig", "ExcludeModels", "Manufacturers", "Manufacturer",
        "Models", "Model"
    };

    /**
     * Result list, created once in the constructor and only appended to; getManufacturers hands
     * out this same list.
     */
    private List<ProbePolicy.ExcludedManufacturer> manufacturers;
    /**
     * Manufacturer being built between its start and end tags; null outside a Manufacturer
     * element.
     */
    private ProbePolicy.ExcludedManufacturer currentManufacturer;
    /**
     * Models gathered for the open Models element; handed to the manufacturer and cleared when
     * that element closes.
     */
    private List<ProbePolicy.ExcludedManufacturer.ExcludedModel> currentModels;


    private String getAttribute(XmlPullParser xpp, String attrName) {
        return xpp.getAttributeValue(null, attrName);
    }

    public ExcludeModelsParser() {
        manufacturers = new ArrayList<ProbePolicy.ExcludedManufacturer>();
    }

    public List<ProbePolicy.ExcludedManufacturer> getManufacturers() {
        return manufacturers;
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException {
        switch (xpp.getEventType()) {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(pathManufacturer)) {
                    String manufName = getAttribute(xpp, "name");
                    String excludeAll = getAttribute(xpp, "excludeAll");
                    // Only a case-insensitive "true" sets the flag: "TRUE" gives true, while
                    // "yes", a missing attribute or an empty one give false.
                    boolean excludeAllFlag = StringUtil2.isNullOrEmpty(excludeAll) ? false : excludeAll.equalsIgnoreCase("true");
                    currentManufacturer = new ProbePolicy.ExcludedManufacturer(manufName, excludeAllFlag);
                } else if (isCurrentPath(pathModels)) {
                    currentModels = new ArrayList<ProbePolicy.ExcludedManufacturer.ExcludedModel>();
                } else if (isCurrentPath(pathModel)) {
                    ProbePolicy.ExcludedManufacturer.ExcludedModel model =
                            new ProbePolicy.ExcludedManufacturer.ExcludedModel();
                    model.setName(getAttribute(xpp, "name"));
                    String minOS = getAttribute(xpp, "minOSVersion");
                    // OS bounds are optional; Integer.valueOf throws NumberFormatException on
                    // non-numeric text such as "9a", and nothing here catches it, so it propagates
                    // out of processXml.
                    if (!StringUtil2.isNullOrEmpty(minOS))
                        model.setMinOsVersion(Integer.valueOf(minOS));
                    String maxOS = getAttribute(xpp, "maxOSVersion");
                    if (!StringUtil2.isNullOrEmpty(maxOS))
                        model.setMaxOsVersion(Integer.valueOf(maxOS));
                    // currentModels was created by the enclosing Models start tag, since this path
                    // only matches inside Models.
                    currentModels.add(model);
                }
                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(pathManufacturer)) {
                    if (currentManufacturer != null) {
                        manufacturers.add(currentManufacturer);
                        currentManufacturer = null;
                    }
                } else if (isCurrentPath(pathModels)) {
                    if (currentManufacturer != null) {
                        currentManufacturer.addModels(currentModels);
                        currentModels = null;
                    }
                }
                break;

            case XmlPullParser.TEXT:
                break;
        }
        return true;
    }

    @Override
    public String toString() {
        return manufacturers.toString();
    }
}
