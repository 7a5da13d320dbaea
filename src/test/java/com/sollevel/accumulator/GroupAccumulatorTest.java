/*
 * Checks that a leaf removed by name from a GroupAccumulator drops out of its JSON, leaving the
 * group nested under its own name with only the remaining child.
 */
package com.sollevel.accumulator;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupAccumulatorTest {

    @Test
    public void removedChildIsNoLongerWritten() {
        GroupAccumulator group = new GroupAccumulator("NetworkInfo");
        group.addLeafAccumulator(new LeafAccumulator("ssid", "CityNet Free"));
        group.addLeafAccumulator(new LeafAccumulator("authMethod", "GIS"));

        group.removeAccumulator("authMethod");

        // toString renders the group as a one-key object that wraps its children.
        assertEquals("{\"NetworkInfo\":{\"ssid\":\"CityNet Free\"}}", group.toString());
    }
}
