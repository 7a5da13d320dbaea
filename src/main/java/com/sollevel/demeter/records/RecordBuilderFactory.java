/*
 * Maps a numeric record type to a new, empty builder of the matching record class. Callers cast
 * the result to the concrete builder they expect, so each number and its cast must agree: for
 * example, ScanRecord.fromJson passes 12 and casts to ScanRecord.Builder, and
 * ScanListRecord.fromJson passes 13 and casts to ScanListRecord.Builder.
 */
package com.sollevel.demeter.records;

/**
 * Hands out a new builder for a record type number. The numbers are the ones the records'
 * fromJson methods and RecordContextBuilder cast from; 28 and any unknown number give null.
 */
public class RecordBuilderFactory {

    /**
     * Each call creates a new builder, so no two records share one. A caller that casts gets null
     * for an unlisted number, because casting null succeeds; the first builder call then throws
     * NullPointerException.
     */
    public static BaseRecord.RecordBuilder createBuilder(int type) {
        switch (type) {
            case 0: return new DeviceRecord.DeviceRecordBuilder();
            case 1: return new GeoRecord.GeoRecordBuilder();
            case 2: return new ActiveRecord.Builder();
            case 3: return new AmIOnRecord.Builder();
            case 4: return new AmIOnAttemptsRecord.Builder();
            case 5: return new AssociationRecord.Builder();
            case 6: return new IpStackRecord.IpStackRecordBuilder();
            case 7: return new NetworkRecord.Builder();
            case 8: return new PageSourceRecord.Builder();
            case 9: return new AuthRecord.Builder();
            case 10: return new AuthAttemptRecord.Builder();
            case 11: return new ActiveStartRecord.Builder();
            case 12: return new ScanRecord.Builder();
            case 13: return new ScanListRecord.Builder();
            case 14: return new InActiveRecord.InActiveRecordBuilder();
            case 15: return new GsmIdentityRecord.GsmIdentityRecordBuilder();
            case 16: return new GsmSignalRecord.GsmSignalRecordBuilder();
            case 17: return new CdmaIdentityRecord.CdmaIdentityRecordBuilder();
            case 18: return new CdmaSignalRecord.CdmaSignalRecordBuilder();
            case 19: return new LteIdentityRecord.LteIdentityRecordBuilder();
            case 20: return new LteSignalRecord.LteSignalRecordBuilder();
            case 21: return new WcdmaIdentityRecord.WcdmaIdentityRecordBuilder();
            case 22: return new SignalStrengthRecord.Builder();
            case 23: return new GsmRecord.GsmRecordBuilder();
            case 24: return new LteRecord.LteRecordBuilder();
            case 25: return new WcdmaRecord.Builder();
            case 26: return new CdmaRecord.Builder();
            case 27: return new MobileRecord.MobileRecordBuilder();
            // Numbers run 0 to 37 with 28 skipped, so the switch has 37 cases besides default.
            case 29: return new SpeedRecord.SpeedRecordBuilder();
            case 30: return new SessionRecord.SessionRecordBuilder();
            case 31: return new UsageRecord.UsageRecordBuilder();
            case 32: return new CellUsageRecord.CellUsageRecordBuilder();
            case 33: return new WiFiUsageRecord.Builder();
            case 34: return new VpnRecord.VpnRecordBuilder();
            case 35: return new FlightInfoRecord2.FlightInfoRecordBuilder();
            case 36: return new FlightInfoRecord3.FlightInfoRecordBuilder();
            case 37: return new HeartbeatRecord.HeartbeatRecordBuilder();
            // Negative numbers and numbers above 37 also land here.
            default: return null;
        }
    }
}
