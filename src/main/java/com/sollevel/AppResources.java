/*
 * Maps the engine's resource names onto ids in the generated R class, grouped by resource kind
 * into static nested classes of int constants. Code can then write AppResources.raw.omconfig where
 * it would otherwise write R.raw.omconfig. Renaming or removing a resource in R makes the matching
 * reference here fail to compile. The final class with a private constructor is only a holder of
 * constants.
 */
package com.sollevel;

/**
 * The resource ids the engine reads, under the names its code uses: each entry is the id of the
 * resource of the same name in R. StringRes/str, BooleanRes/bool and IntegerRes/integer are the
 * same resources reached under two names.
 */
public final class AppResources {

    /**
     * Private so that the class cannot be instantiated; every member is a static constant.
     */
    private AppResources() {
    }

    /**
     * String ids. The unit entries run from bite up to zetabyte in order of size.
     */
    public static final class StringRes {
        public static final int aca_key_value = R.string.aca_key_value;
        public static final int am_i_on_url = R.string.am_i_on_url;
        public static final int response_sub_string = R.string.response_sub_string;
        public static final int entity_name = R.string.entity_name;
        public static final int target_class = R.string.target_class;
        public static final int ipass_internal_version_number = R.string.ipass_internal_version_number;
        public static final int ipass_configuration_version = R.string.ipass_configuration_version;
        public static final int log_version_code = R.string.log_version_code;
        public static final int log_dump_version = R.string.log_dump_version;
        public static final int log_upload_battery_threshold = R.string.log_upload_battery_threshold;
        public static final int ga_trackingId = R.string.ga_trackingId;
        public static final int sdk_trackerId = R.string.sdk_trackerId;
        public static final int bite = R.string.bite;
        public static final int kilobyte = R.string.kilobyte;
        public static final int megabyte = R.string.megabyte;
        public static final int gigabyte = R.string.gigabyte;
        public static final int terabyte = R.string.terabyte;
        public static final int petabyte = R.string.petabyte;
        public static final int exabyte = R.string.exabyte;
        public static final int zetabyte = R.string.zetabyte;
        public static final int app_usage_other = R.string.app_usage_other;
    }

    /**
     * Holds one entry, response_sub_string, which has the same R id as
     * StringRes.response_sub_string, so either name reaches the same string.
     */
    public static final class str {
        public static final int response_sub_string = R.string.response_sub_string;
    }

    /**
     * BooleanRes and bool share no entry: is_tablet is reachable only here, and the three flags in
     * bool only there.
     */
    public static final class BooleanRes {
        public static final int is_tablet = R.bool.is_tablet;
    }

    public static final class bool {
        public static final int production_build = R.bool.production_build;
        public static final int stop_notification = R.bool.stop_notification;
        public static final int save_nb_networks = R.bool.save_nb_networks;
    }

    /**
     * min_ac_signal_level appears both here and in integer with the same R id; the other two
     * entries exist only here.
     */
    public static final class IntegerRes {
        public static final int min_signal_level = R.integer.min_signal_level;
        public static final int min_ac_signal_level = R.integer.min_ac_signal_level;
        public static final int send_log_json_size_limit = R.integer.send_log_json_size_limit;
    }

    /**
     * Apart from min_ac_signal_level, these integer ids exist only under this name, so adding an
     * integer resource means picking which of the two classes exposes it.
     */
    public static final class integer {
        public static final int min_ac_signal_level = R.integer.min_ac_signal_level;
        public static final int min_ac_dwell = R.integer.min_ac_dwell;
        public static final int max_interscan_interval = R.integer.max_interscan_interval;
        public static final int relocation_interval = R.integer.relocation_interval;
        public static final int autoconnect_user_suspend_interval = R.integer.autoconnect_user_suspend_interval;
        public static final int autoconnect_disconnect_lag_interval = R.integer.autoconnect_disconnect_lag_interval;
        public static final int activity_detection_interval = R.integer.activity_detection_interval;
        public static final int service_checker_interval_secs = R.integer.service_checker_interval_secs;
    }

    /**
     * These are array resource ids, so they must be read as arrays, not as single strings.
     */
    public static final class PackageLists {
        public static final int packages_analytic_off = R.array.packages_analytic_off;
        public static final int packages_ipass = R.array.packages_ipass;
    }

    /**
     * Ids of files under res/raw, which are read as raw streams rather than parsed as values.
     */
    public static final class raw {
        public static final int logback = R.raw.logback;
        public static final int profileconfig = R.raw.profileconfig;
        public static final int serverconfig = R.raw.serverconfig;
        public static final int omclientconfig = R.raw.omclientconfig;
        public static final int omconfig = R.raw.omconfig;
        public static final int partnerconfig = R.raw.partnerconfig;
    }

    /**
     * The only layout id the engine reads.
     */
    public static final class layout {
        public static final int fhis_webview = R.layout.fhis_webview;
    }

    /**
     * The only view id here; it comes from R.id, not R.layout, so it names a view inside a layout.
     */
    public static final class id {
        public static final int webkit = R.id.webkit;
    }
}
