package com.sollevel.auth;

import android.content.Context;

import com.sollevel.activation.AuthMethod;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ContractParser;
import com.sollevel.config.RateMapParser;
import com.sollevel.config.WifiNetworkList;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.auth.nai.CredentialDefinition;
import com.sollevel.auth.nai.NaiCredential;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.AppConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the ordered auth records for a network list. Network records of supported access types
 * are expanded into prefix/suffix candidates according to the preferred rate plan; each candidate
 * yields one auth record. Other network records yield a single auth record each.
 */
public class AuthRecordBuilder implements RateMapParser.RateMapListener, ContractParser.ContractListener
{
    /**
     * Singleton created by init; getInstance calls init on first use, and a later init call
     * reloads the same instance.
     */
    private static AuthRecordBuilder instance = null;
    /**
     * Filled by addRateMap callbacks while RateMapParser loads. It holds one entry per limit type,
     * and loadProfile clears it before each load.
     */
    private Map<AppConstants.LimitType, RateEntry> rateEntries = new HashMap<AppConstants.LimitType, RateEntry>();

    /**
     * Default rate type and contract id. loadContractRates restores both before parsing, so a
     * contract that sets neither falls back to these values.
     */
    private AppConstants.LimitType preferredRateType = AppConstants.LimitType.Time;
    private String contractId = "0.V0";
    /**
     * Set only by loadCurrentEntry, when the preferred rate type has an entry. While false,
     * expandCandidates never reads currentEntry.
     */
    private boolean rateMapLoaded;
    private RateEntry currentEntry;

    /**
     * Preference value for the different types of auth records we build.
     */
    private enum Priority
    {
        /**
         * Records tried first: profiles built without rate based prefix/suffix expansion.
         */
        High,

        /**
         * Records whose prefix or suffix matches the preferred rate entry.
         */
        Normal,

        /**
         * Fallback records with no preferred prefix or suffix; they get tried at the end.
         */
        Low
    }

    /**
     * Simple helper entry to bundle the preferred prefix/suffix names.
     */
    private class RateEntry
    {
        private String prefix;
        private String suffix;

        RateEntry(String prefix, String suffix)
        {
            this.prefix = prefix;
            this.suffix = suffix;
        }

        String getPrefix()
        {
            return prefix;
        }

        String getSuffix()
        {
            return suffix;
        }
    }

    /**
     * Internal class to help maintain buckets of auth records, connect the priority as well as the
     * origin network profile record. After we build the buckets, the ordering will be materialised.
     */
    private class RecordCandidate
    {
        /**
         * priority defines where in the list of records we belong.
         */
        Priority priority = Priority.Normal;

        /**
         * this is the profile record we are based on.
         */
        WifiNetworkRecord profile;

        /**
         * profile extended auth record prefix.
         */
        String prefix = null;

        /**
         * profile extended auth record suffix.
         */
        String suffix = null;

        RecordCandidate(WifiNetworkRecord record)
        {
            profile = record;
        }
    }

    private AuthRecordBuilder()
    {
    }

    /**
     * Internal class to help us bucket records, grouped by priority. At the end, flatten any groups
     * and eliminate any 'duplicates' to make sure we don't have any record re-try twice.
     */
    private class PriorityGroups
    {
        /**
         * A HashMap keeps no order; the try order comes only from flatten walking the priorities.
         */
        Map<Priority, ArrayList<AuthRecord>> groups =  new HashMap<Priority, ArrayList<AuthRecord>>();

        /**
         * Collapse and de-dup any records so that we can try records in the least possible time.
         *
         * @return flattened list of access records.
         */
        List<AuthRecord> flatten(Context context)
        {
            ArrayList<AuthRecord> ordered = new ArrayList<AuthRecord>();
            Set<String> signatures = new HashSet<String>();

            // values() returns declaration order (High, Normal, Low), so reordering the enum
            // constants changes the order records are tried in.
            Priority[] priorities = Priority.values();
            for (Priority p : priorities)
            {
                ArrayList<AuthRecord> entry = groups.get(p);
                if (entry == null)
                    continue;

                 for (AuthRecord r : entry)
                 {
                     // Records with the same toString(context) are tried once. The copy that stays
                     // is the first one met, which is the one in the highest priority bucket.
                     String signature = r.toString(context);

                     if (!signatures.contains(signature))
                     {
                         ordered.add(r);
                         signatures.add(signature);
                     }
                 }

            }
            return ordered;
        }

        /**
         * Add records to the group for the given priority.
         *
         * @param priority priority.
         * @param record AuthRecord to add.
         */
        void add(Priority priority, AuthRecord record)
        {
            // Buckets are created on first use; within a bucket, records keep the order of their
            // candidates.
            ArrayList<AuthRecord> list = groups.get(priority);

            if (list == null)
            {
                list = new ArrayList<AuthRecord>();
                groups.put(priority, list);
            }

            list.add(record);
        }
    }

    /**
     * Given a profile, select the prefix and suffix names that it supports and build a RecordCandidate.
     *
     * @param candidate Record candidate to fill in.
     * @param current rate entry pass in so that we can try to select a specific rate plan.
     * @param prefixes list of remaining supported prefixes.
     * @param suffixes list of remaining supported suffixes.
     * @return true if a rate preference 'match' is made.
     */
    private boolean pickNames(RecordCandidate candidate, RateEntry current, ArrayList<String> prefixes, ArrayList<String> suffixes)
    {
        // A fresh candidate has both names null. The prefix and suffix are matched separately, and
        // either match alone makes the candidate Normal.
        boolean selected = false;

        // the preferred prefix is supported by the profile.
        String name = findMatching(current.getPrefix(), prefixes);
        if (name != null)
        {
            candidate.prefix = name;
            candidate.priority = Priority.Normal;
            selected = true;
        }

        // the preferred suffix is supported by the profile.
        name = findMatching(current.getSuffix(), suffixes);
        if (name != null)
        {
            candidate.suffix = name;
            candidate.priority = Priority.Normal;
            selected = true;
        }

        // This holds only when neither preferred name is among the remaining names. The candidate
        // then takes the first remaining prefix and suffix as a Low fallback, and the method
        // returns false.
        if (candidate.prefix == null && candidate.suffix == null)
        {
            if (prefixes.size() > 0)
                candidate.prefix = prefixes.get(0);

            if (suffixes.size() > 0)
                candidate.suffix = suffixes.get(0);

            candidate.priority = Priority.Low;
        }
        return selected;
    }

    /**
     * Given the profile's common rate selector and the current pick, decide whether more candidates
     * should be expanded.
     *
     * @param profile profile.
     * @param preferred was a preferred code 'picked'
     *
     * @return true if expansion should go on; false for the '*' selector or a preferred pick
     * matching the preferred rate type.
     */
    private boolean isRateAllowed(WifiNetworkRecord profile, boolean preferred)
    {
        // The '*' selector keeps only the first candidate, whatever was picked.
        String selector = profile.getCommonRateSelector();
        if ("*".equals(selector))
            return false;

        // A preferred pick stops expansion only when the selector fits the preferred type: "T" for
        // Time, "V" for Volume. Non-preferred picks always continue.
        if (preferred)
        {
            switch (preferredRateType)
            {
                case Time:
                    if (selector.equals("T"))
                        return false;
                    break;

                case Volume:
                    if (selector.equals("V"))
                        return false;
                    break;

                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Expand NetworkRecord into multiple records where needed.
     * Create RecordCandidate records for each supported prefix/suffix pair on account of the NetworkRecord.
     *
     * @param record NetworkRecord object to expand into list of RecordCandidate.
     * @return the candidates built for the record.
     */
    private List<RecordCandidate> expandCandidates(WifiNetworkRecord record)
    {
        List<RecordCandidate> candidates = new ArrayList<RecordCandidate>();
        RecordCandidate candidate = this.new RecordCandidate(record);

        // Expansion needs a loaded rate map and at least one non-empty supported prefix or suffix
        // list. Otherwise the record keeps its own names.
        if (rateMapLoaded && ((record.getSupportedPrefixList() != null && record.getSupportedPrefixList().length != 0) ||
                              (record.getSupportedSuffixList() != null && record.getSupportedSuffixList().length != 0)))
        {
            ArrayList<String> allowedPrefixes =  toList(record.getSupportedPrefixList());
            ArrayList<String> allowedSuffixes =  toList(record.getSupportedSuffixList());

            // Each pass removes at least one name from a non-empty list, so the loop ends.
            // Example: prefixes [P1, P2], suffixes empty, preferred prefix "p2", type Time,
            // selector "V". This gives P2 as Normal, then P1 as Low, then stops. With selector "T"
            // it stops after P2.
            while (!allowedPrefixes.isEmpty() || !allowedSuffixes.isEmpty())
            {
                boolean selected = pickNames(candidate, currentEntry, allowedPrefixes, allowedSuffixes);
                // The candidate is added before the stop check, so the pick that ends expansion is
                // still kept.
                candidates.add(candidate);
                if (!isRateAllowed(record, selected))
                    break;

                // drop the used names before building the next candidate.
                if (candidate.prefix != null && allowedPrefixes.size() > 0)
                    allowedPrefixes.remove(candidate.prefix);

                if (candidate.suffix != null && allowedSuffixes.size() > 0)
                    allowedSuffixes.remove(candidate.suffix);

                // A new object is needed because the previous one is already in the candidate
                // list.
                candidate  = this.new RecordCandidate(record);
            }
        }
        else
        {
            // no rate map or no supported prefixes/suffixes: use the record's own names in the high bucket.
            candidate.priority = Priority.High;
            // High priority: these records are tried before any rate-expanded ones from the same
            // batch.
            candidate.prefix = record.getPrefix();
            candidate.suffix = record.getSuffix();
            candidates.add(candidate);
        }
        
        return candidates;
    }

    /**
     * Convert an object array into a ArrayList<> object for easier manipulation.
     *
     * @param array array to convert.
     * @return ArrayList<> holding items of array.
     */
    private <T> ArrayList<T> toList(T[] array)
    {
        ArrayList<T> list = null;

        // A null array gives an empty list. The result is a separate mutable list, so removing
        // names in expandCandidates leaves the record's arrays untouched.
        if (array == null)
        {
            list = new ArrayList<T>();
        }
        else
        {
            list = new ArrayList<T>(array.length);
            for (T a: array)
                list.add(a);
        }
        return list;
    }

    /**
     * Search for a case insensitive match against the list of supported prefix/suffixes.
     *
     * @param name supported prefix or suffix
     * @param supported the valid set of supported prefix/suffix names for this access point.
     *
     * @return string if found; null otherwise.
     */
    private String findMatching(String name, List<String> supported)
    {
        // The match ignores case but returns the supported list's own spelling. A null name never
        // matches, because equalsIgnoreCase(null) is false.
        for (String n: supported)
        {
            if (n.equalsIgnoreCase(name))
                return n;
        }
        return null;
    }

    private List<AuthRecord>buildRecords(Context context, List<RecordCandidate> candidates)
    {
        ConfigManager configManager = ConfigManager.getInstance(context);
        PriorityGroups priorities = new PriorityGroups();

        for (RecordCandidate candidate : candidates)
        {
            WifiNetworkRecord profile = candidate.profile;
            String dirName = profile.getDirectoryId();
            String format = configManager.getAuthFormat(dirName);
            boolean sendUserHash = configManager.isDirUsidEnabled(dirName);
            // Records for which createRecord returns null are left out.
            if (profile.is8021X())
            {    // 802.1x record is built differently (EAP auth method)
                AuthRecord r = createRecord(profile, format, candidate, sendUserHash);
                if (r != null)
                    priorities.add(candidate.priority, r);
            }
            else
            {
                AuthRecord r = new AuthRecord(profile, format, candidate.prefix, candidate.suffix, sendUserHash, false, false);
                priorities.add(candidate.priority, r);
            }
        }

        // Ordering and de-duplication apply only within this batch of candidates.
        return priorities.flatten(context);
    }

    /**
     * Creates an 802.1x AuthRecord from a network record, using its EAP configuration if present.
     */
    private AuthRecord createRecord(WifiNetworkRecord record, String format, RecordCandidate candidate, boolean useUserHashUsername)
    {
        ConnectionLog.i("OM.AuthRecordBuilder", new Object[] {"create8021xRecord"});
        CredentialDefinition inner = null;
        NaiCredential outer = null;
        // With no EAP config, the account stays empty and both tunnel formats stay null.
        String account = "";

        WifiNetworkRecord.EapConfig config = record.getEapConfig();
        if (config != null)
        {
            inner = config.getInnerTunnelFormat();
            outer = config.getOuterTunnelFormat();
            account = config.getAccount();
        }
        return new AuthRecord(record, format, account, inner, outer, candidate.prefix, candidate.suffix, useUserHashUsername);
    }

    /**
     * Builds list of AuthRecord from NetworkRecord, order by PriorityLevel, removes duplicates
     *
     * @param networks network records to create records from
     */
    public AuthRecordList buildAuthRecords(Context context, WifiNetworkList networks)
    {
        List<AuthRecord> result = new LinkedList<AuthRecord>();
        List<RecordCandidate> candidates = new ArrayList<RecordCandidate>();

        // Consecutive supported records are batched, ordered by priority and de-duplicated
        // together. An unsupported record first flushes the pending batch, so the network list
        // order between batches and unsupported records is kept.
        for (WifiNetworkRecord network : networks)
        {
            if (isSupportedAccessType(network.getAuthMethod()))
            {
                candidates.addAll(expandCandidates(network));
            }
            else
            {
                if (!candidates.isEmpty())
                {
                    result.addAll(buildRecords(context, candidates));
                    candidates.clear();
                }
                // Unsupported access types get one plain record each, with no de-duplication.
                result.add(new AuthRecord(network));
            }
        }

        // Flush the trailing batch of supported records.
        if (!candidates.isEmpty())
            result.addAll(buildRecords(context, candidates));

        return new AuthRecordList(result, networks.isExclusive());
    }

    /**
     * Whether records of the given access type are built through candidate expansion.
     * @param accessType access type name of the network record
     * @return true for access types expanded into candidates.
     */
    private boolean isSupportedAccessType(String accessType)
    {
        // Only the access types listed below go through candidate expansion.
        AuthMethod authMethod = NetworkUtil.getAccessType(accessType);
        switch (authMethod)
        {
        case GIS:
        case CG:
        case GC:
        case X8021:
        case FLT1:
        case FLT2:
        case FHIS:
        case PRP1:
        case FHIS2:
        case DS:
            return true;
        default:
            return false;
        }
    }

    private void loadCurrentEntry()
    {
        // With no entry for the preferred rate type, currentEntry and rateMapLoaded are reset.
        if (rateEntries.containsKey(preferredRateType))
        {
            currentEntry = rateEntries.get(preferredRateType);
            rateMapLoaded = true;
        }
        else
        {
            currentEntry = null;
            rateMapLoaded = false;
        }
    }

    private void loadProfile(String profilePath)
    {
        // Cleared so entries from an earlier load don't survive a reload.
        instance.rateEntries.clear();
        new RateMapParser(profilePath, this).load();
    }

    public static synchronized AuthRecordBuilder getInstance()
    {
        if (instance == null)
        {
            String profilePath = ConfigManager.getProfilePath();
            init(profilePath);
        }

        return instance;
    }

    /**
     * Initialise the singleton, loading its rate map and contract settings from the profile.
     */
    public static synchronized void init(String profilePath)
    {
        if (instance == null)
            instance = new AuthRecordBuilder();

        // Order matters: the rate map and the contract, which sets preferredRateType, must both be
        // loaded before loadCurrentEntry picks an entry by that type.
        instance.loadProfile(profilePath);
        instance.loadContractRates(profilePath);
        instance.loadCurrentEntry();
    }

    /**
     * Add the user preferred value for prefix and suffix names to be used in sign-up/portal authentication.
     *
     * @param rateType preferred used rate (volume vs time).
     * @param prefix prefix to be picked if present in an access point.
     * @param suffix suffix to be picked if present in an access point.
     */
    @Override
    public void addRateMap(AppConstants.LimitType rateType, String prefix, String suffix)
    {
        // A later call for the same rate type replaces the earlier entry.
        rateEntries.put(rateType, new RateEntry(prefix, suffix));
    }

    /**
     * Set the extended contract id assigned to the device.
     *
     * @param id extended contract id
     */
    @Override
    public void setContractId(String id)
    {
        contractId = id;
    }

    /**
     * Set the preferred user used selection plan type.
     *
     * @param type enumerated holding the values {Time or Volume}
     */
    @Override
    public void setPreferedRateSelectionType(AppConstants.LimitType type)
    {
        ConnectionLog.i("OM.AuthRecordBuilder", new Object[] {"Preferred rate type = " + type.name()});
        preferredRateType = type;
    }

    /**
     *
     * @return extended contract id as a "&contractid=" parameter
     */
    public String getContractId()
    {
        // With the default id this gives "&contractid=0.V0".
        return "&contractid=" + contractId;
    }


    private void loadContractRates(String profilePath)
    {
        contractId = "0.V0";
        instance.preferredRateType = AppConstants.LimitType.Time;
        new ContractParser(profilePath, this).load();
    }
}
