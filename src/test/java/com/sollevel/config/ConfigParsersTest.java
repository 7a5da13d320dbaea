/*
 * Each test feeds a parser XML, either a literal turned into a UTF-8 stream by the xml helper or,
 * for Accounts, a file read from the working directory, and then reads the results back through
 * getters. UpdateResponseXml takes its text in the constructor and is never given a stream. The
 * roaming test records handler callbacks as strings, so both the order and the content of the
 * calls are checked. The last test builds a record in code and checks its clone rather than
 * parsing anything.
 */
package com.sollevel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the configuration parsers: the element path and text handling of
 * XmlParserBase, and the file formats of the profile (Accounts, update response, wizard data,
 * authorization reply, roaming policy).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigParsersTest {

    /**
     * Each call makes a new stream, since readXML consumes the one it is given.
     */
    private static InputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void textIsTakenPerElementAtItsEndTagAndParsingStopsWhenTheParserSaysSo() throws Exception {
        HelpParser help = new HelpParser();
        // The Question inside Other is not collected, so text is kept only on the HelpItem path. "
        // Q1 " comes back trimmed as Q1, and the CDATA section comes back as the literal text
        // A<2>.
        help.readXML(xml("<Help><HelpItem><Question> Q1 </Question><Answer>A1</Answer></HelpItem>"
                + "<Other><Question>not help</Question></Other>"
                + "<HelpItem><Question>Q2</Question><Answer><![CDATA[A<2>]]></Answer></HelpItem></Help>"));
        // The queue holds questions and answers alternately in document order. Copying it into an
        // ArrayList lets assertEquals use List equality.
        assertEquals(Arrays.asList("Q1", "A1", "Q2", "A<2>"), new ArrayList<>(help.getQueAnsQueue()));

        // NetworkDirectoryParser returns false once the root's attributes are read: the rest of a
        // broken document is never parsed.
        NetworkDirectoryParser dir = new NetworkDirectoryParser("Directory1.xml");
        dir.readXML(xml("<NetworkDirectory id=\"7\" version=\"3\"><WifiEntryPoint><unclosed></NetworkDirectory>"));
        assertTrue(dir.isValid());
        // Attributes are kept as strings, so id="7" comes back as "7".
        assertEquals("7", dir.getId());
        assertEquals("3", dir.getVersion());
    }

    @Test
    public void updateResponseListsItsResourcesAndTheirFileNames() {
        // No readXML call follows, so the response text is parsed when the object is built; the
        // first argument is left empty.
        UpdateResponseXml update = new UpdateResponseXml("", "<UpdateResponse><Job>"
                + "<Resource Name=\"Profile\" Compressed=\"TRUE\"><URL>http://h/prov/resource/1000/Profile.zip</URL></Resource>"
                + "<Resource Name=\"Directory\" Compressed=\"false\"><URL>http://h/prov/resource/1000/Directory1.xml?x=1</URL></Resource>"
                + "</Job></UpdateResponse>");
        assertTrue(update.isValid());
        assertTrue(update.hasProfile());
        assertTrue(update.hasDirectory());
        assertFalse(update.hasPolicy());
        List<ResourceItem> items = update.getResourceList();
        // The upper-case value TRUE is accepted as compressed.
        assertTrue(items.get(0).isCompressed());
        assertEquals("Profile.zip", items.get(0).getFilename());
        // The file name is the last path segment of the URL with the query dropped:
        // ".../Directory1.xml?x=1" gives Directory1.xml.
        assertEquals("Directory1.xml", items.get(1).getFilename());
        // With a URL that has no path, the file name equals the resource name, Policy.
        assertEquals("Policy", new ResourceItem("Policy", false, "http://h").getFilename());

        // A response cut off after its opening tags must not count as valid.
        assertFalse(new UpdateResponseXml("", "<UpdateResponse><Job>").isValid());
    }

    @Test
    public void accountsFileSetsPrefixDomainsAndWhatTheUserMayChange() throws Exception {
        AccountSettings accounts = new AccountSettings();
        // The path is relative to the working directory of the test run, so the stubs folder must
        // be reachable from there.
        try (InputStream in = new FileInputStream("stubs/server/profile/Accounts.xml")) {
            accounts.readXML(in);
        }
        assertEquals("STUB/", accounts.getPrefix());
        assertFalse(accounts.allowModifyPrefix());
        assertTrue(accounts.usingPrefix());
        assertEquals(Arrays.asList("stub.example", "partner.example"), accounts.getDomainList());
        assertFalse(accounts.allowModifyDomain());
        assertTrue(accounts.allowModifyUsername());
        assertTrue(accounts.getIsAcaEnabled());
        assertFalse(accounts.getIsPreAuthValidationEnabled());

        // Auto-assigned credentials keep only prefix, ACA, pre-auth, format and resource file.
        accounts.setUpAutoAssignedAccounts(false, "", true, false, true, "%u@%d", "Res");
        // After the reset, the domains read from the file are gone, domain changes become allowed,
        // and the file's ACA and pre-auth values (true, false) give way to false and true.
        assertFalse(accounts.usingPrefix());
        assertTrue(accounts.getDomainList().isEmpty());
        assertTrue(accounts.allowModifyDomain());
        assertFalse(accounts.getIsAcaEnabled());
        assertTrue(accounts.getIsPreAuthValidationEnabled());
        assertEquals("Res", accounts.getResourceFilename());
    }

    @Test
    public void wizardDataCarriesTheProfileJobDataAndCredentials() throws Exception {
        WizardData wizard = new WizardData();
        // The jobData CDATA holds a whole UpdateResponse document, which getJobData returns as raw
        // text rather than as parsed child elements.
        wizard.readXML(xml("<ActivationResponse><status>OK</status>"
                + "<profile><profileId>2000</profileId><pin>4321</pin>"
                + "<jobData><![CDATA[<UpdateResponse><Job/></UpdateResponse>]]></jobData></profile>"
                + "<principal><userName>alice</userName><password>pw</password><domain>stub.example</domain>"
                + "<credType>AutoAssigned</credType></principal>"
                + "<clientInfo><dialerId>CID_1</dialerId></clientInfo>"
                + "<dsRegisterResponse><status>success</status><errCode>0</errCode></dsRegisterResponse>"
                + "</ActivationResponse>"));
        assertEquals("2000", wizard.getProfileId());
        assertEquals("4321", wizard.getPin());
        assertEquals("<UpdateResponse><Job/></UpdateResponse>", wizard.getJobData());
        assertEquals("alice", wizard.getUsername());
        assertEquals("AutoAssigned", wizard.getCredType());
        assertEquals("CID_1", wizard.getDialerId());
        assertEquals("success", wizard.getDSResponseStatus());
        assertEquals("0", wizard.getDSResponseCode());
        // No element in the response supplies the secret, and the password element does not feed
        // it, so it stays null.
        assertNull(wizard.getSecret());
    }

    @Test
    public void authorizationReplyTellsAuthorizedRejectedAndProfileSwitch() throws Exception {
        ProbePolicy reply = new ProbePolicy();
        reply.readXML(xml("<AuthorizationResponse><Status>Authorized</Status><Action>switch</Action>"
                + "<ProfileId>3000</ProfileId><Pin></Pin></AuthorizationResponse>"));
        assertTrue(reply.isAuthorized());
        assertEquals("switch", reply.getAction());
        assertEquals("3000", reply.getProfileId());
        // An empty Pin element yields an empty string, not null.
        assertEquals("", reply.getPin());

        ProbePolicy rejected = new ProbePolicy();
        rejected.readXML(xml("<AuthorizationResponse><Status>Rejected</Status></AuthorizationResponse>"));
        // The rejected reply has only a Status element; Rejected gives false.
        assertFalse(rejected.isAuthorized());
    }

    @Test
    public void roamingAlertIsAddedOnceBeforeItsExclusions() throws Exception {
        final List<String> calls = new ArrayList<>();
        // The handler turns each callback into one string, so a single list equality checks both
        // the content and the order of the calls.
        RoamingPolicyParser parser = new RoamingPolicyParser(new RoamingPolicyParser.RoamingPolicyHandler() {
            @Override
            public void addAlert(String authMethod, String alertText) {
                calls.add("alert " + authMethod + " " + alertText);
            }

            @Override
            public void enableAlerts(boolean enable) {
                calls.add("enable " + enable);
            }

            @Override
            public void exludeNetwork(String authMethod, String ssid, String bssid) {
                calls.add("exclude " + authMethod + " " + ssid);
            }
        });
        // The PEAP alert's text "Roaming " comes before its Exclude children, and each Exclude
        // carries no authMethod of its own.
        parser.readXML(xml("<CMPolicy><RoamingPolicy alerts=\"yes\">"
                + "<Alert authMethod=\"PEAP\">Roaming <Exclude ssid=\"A\"/><Exclude ssid=\"B\"/></Alert>"
                + "<Alert authMethod=\"GIS\">Paid network</Alert></RoamingPolicy></CMPolicy>"));
        // alerts="yes" gives "enable true" first. The alert text comes back trimmed ("Roaming"),
        // each Exclude takes its enclosing Alert's authMethod, and the GIS alert, which has no
        // Exclude, yields only its alert call.
        assertEquals(Arrays.asList("enable true", "alert PEAP Roaming", "exclude PEAP A", "exclude PEAP B",
                "alert GIS Paid network"), calls);
    }

    @Test
    public void clonedRecordKeepsItsEapAuthenticationMethod() {
        WifiNetworkRecord record = new WifiNetworkRecord();
        record.setAuthMethod("GIS");
        record.setEapConfig(new WifiNetworkRecord.EapConfig("user", "PEAP-MSCHAPV2", "PEAP", null, null,
                null, null, null, false));

        // The record's own method is GIS while its EAP config says PEAP, so the clone must report
        // PEAP from the EAP config and not the record's GIS.
        assertEquals("PEAP", record.clone().getEapConfig().getAuthenticationMethod());
    }
}
