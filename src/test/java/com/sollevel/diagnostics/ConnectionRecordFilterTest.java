/*
 * Runs SqmFilterRecord over a Wi-Fi connection record using replace rules addressed by
 * backslash-separated paths (record type, subtype, attribute). One test checks the replaced values
 * and that recording stays enabled. The other shows that setCollect("no") alone disables
 * recording, with no rules added.
 */
package com.sollevel.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.sollevel.sqmfilter.FilterRule;
import com.sollevel.sqmfilter.SqmFilterRecord;
import com.sollevel.sqmfilter.SqmFilterUtil;
import com.sollevel.sqmfilter.XpathTransform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.MessageDigest;

/**
 * SQM filter rules on a Wi-Fi connection record: a hashed replacement of an element, a static
 * replacement, and collect="no" turning connection recording off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectionRecordFilterTest {

    /**
     * Type "connection" matches the filter's setType value, and with subtype "wifi" it forms the
     * first two segments of the rule paths below.
     */
    private static ConnectionRecord wifiRecord() {
        ConnectionRecord rec = new ConnectionRecord();
        rec.setRecType("connection");
        rec.setSubRecType("wifi");
        rec.setAttribute("ssid", "CityNet Free");
        rec.setAttribute("userId", "alice@example.org");
        return rec;
    }

    /**
     * Builds one replace rule on one path. As the assertions show, source "sqmelement" takes its
     * input from the element named by value, "static" uses value itself, and visibility picks
     * hashed or plain output.
     */
    private static XpathTransform transform(String xpath, String source, String value, String visibility) {
        FilterRule rule = new FilterRule();
        rule.setType(SqmFilterUtil.FilterAction.replace);
        rule.setDataSource(source);
        rule.setValue(value);
        rule.setVisibility(visibility);
        XpathTransform t = new XpathTransform();
        t.setXpath(xpath);
        t.addRule(rule);
        return t;
    }

    @Test
    public void elementsAreHashedOrReplacedByTheirRules() throws Exception {
        SqmFilterRecord filter = new SqmFilterRecord();
        filter.setType("connection");
        filter.addNativeElements(transform("connection\\wifi\\ssid", "sqmelement", "connection\\wifi\\ssid", "hashed"));
        filter.addNativeElements(transform("connection\\wifi\\userId", "static", "anonymous", "plain"));
        ConnectionRecord rec = wifiRecord();

        filter.applyFilter(rec);

        // The expected hash is the MD5 digest of the original SSID bytes, Base64-encoded without
        // line wrapping, and it is stored after a "[H]" prefix.
        String md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest("CityNet Free".getBytes()),
                Base64.NO_WRAP);
        assertEquals("[H]" + md5, rec.getRawAttribute("ssid"));
        assertEquals("anonymous", rec.getRawAttribute("userId"));
        // Replacing attribute values does not disable recording; here only the collect setting
        // does.
        assertFalse(filter.isRecordingDisabled(rec));
    }

    @Test
    public void collectNoTurnsRecordingOff() {
        SqmFilterRecord filter = new SqmFilterRecord();
        filter.setType("connection");
        filter.setCollect("no");

        assertTrue(filter.isRecordingDisabled(wifiRecord()));
    }
}
