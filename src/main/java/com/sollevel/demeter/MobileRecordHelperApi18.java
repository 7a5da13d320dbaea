/*
 * Turns the device's current cell-radio snapshot into a MobileRecord tree for the demeter records
 * layer. getMobileRecord asks TelephonyManager for all visible cells and keeps only the registered
 * ones. It sends each cell, by its CellInfo subtype, to two converters that fill
 * RecordContextBuilder data holders, one for identity and one for signal. It then wraps both with
 * the cell's timestamp into a per-technology record. toMobileRecord folds the four per-technology
 * lists, the roaming state, the network operator and the radio class into one MobileRecord. Each
 * record type has one builder instance, created in the constructor and shared by all later
 * conversions.
 */
package com.sollevel.demeter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.demeter.RecordContextBuilder.CdmaIdentityData;
import com.sollevel.demeter.RecordContextBuilder.CdmaRecordData;
import com.sollevel.demeter.RecordContextBuilder.CdmaSignalData;
import com.sollevel.demeter.RecordContextBuilder.GsmIdentityData;
import com.sollevel.demeter.RecordContextBuilder.GsmRecordData;
import com.sollevel.demeter.RecordContextBuilder.GsmSignalData;
import com.sollevel.demeter.RecordContextBuilder.LteIdentityData;
import com.sollevel.demeter.RecordContextBuilder.LteRecordData;
import com.sollevel.demeter.RecordContextBuilder.LteSignalData;
import com.sollevel.demeter.RecordContextBuilder.MobileInfo;
import com.sollevel.demeter.RecordContextBuilder.WcdmaIdentityData;
import com.sollevel.demeter.RecordContextBuilder.WcdmaRecordData;
import com.sollevel.demeter.RecordContextBuilder.WcdmaSignalData;
import com.sollevel.demeter.records.CdmaIdentityRecord;
import com.sollevel.demeter.records.CdmaIdentityRecord.CdmaIdentityRecordBuilder;
import com.sollevel.demeter.records.CdmaRecord;

import com.sollevel.demeter.records.CdmaSignalRecord;
import com.sollevel.demeter.records.CdmaSignalRecord.CdmaSignalRecordBuilder;
import com.sollevel.demeter.records.GsmIdentityRecord;
import com.sollevel.demeter.records.GsmIdentityRecord.GsmIdentityRecordBuilder;
import com.sollevel.demeter.records.GsmRecord;
import com.sollevel.demeter.records.GsmRecord.GsmRecordBuilder;
import com.sollevel.demeter.records.GsmSignalRecord;
import com.sollevel.demeter.records.GsmSignalRecord.GsmSignalRecordBuilder;
import com.sollevel.demeter.records.LteIdentityRecord;
import com.sollevel.demeter.records.LteIdentityRecord.LteIdentityRecordBuilder;
import com.sollevel.demeter.records.LteRecord;
import com.sollevel.demeter.records.LteRecord.LteRecordBuilder;
import com.sollevel.demeter.records.LteSignalRecord;
import com.sollevel.demeter.records.LteSignalRecord.LteSignalRecordBuilder;
import com.sollevel.demeter.records.MobileRecord;
import com.sollevel.demeter.records.MobileRecord.MobileRecordBuilder;
import com.sollevel.demeter.records.RecordBuilderFactory;
import com.sollevel.demeter.records.SignalStrengthRecord;

import com.sollevel.demeter.records.WcdmaIdentityRecord;
import com.sollevel.demeter.records.WcdmaIdentityRecord.WcdmaIdentityRecordBuilder;
import com.sollevel.demeter.records.WcdmaRecord;

import com.sollevel.permission.PermissionManager;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.List;

@TargetApi(18)
class MobileRecordHelperApi18 extends MobileRecordProvider
{
    private static String tag = "OM.MobileRecordHelper_API18";

    /**
     * Kept for the location-permission check in getMobileRecord and for the radio-class lookup in
     * toMobileRecord.
     */
    private Context context;

    /**
     * May hold null, because getSystemService can return null. getMobileRecord and toMobileRecord
     * both check for null and then return null instead of failing.
     */
    private TelephonyManager telephony;
    /**
     * There is one builder per record type. Each is created once and passed to its matching
     * RecordContextBuilder call for every cell of every snapshot, rather than being created per
     * cell.
     */
    private GsmIdentityRecordBuilder gsmIdentityBuilder;
    private LteIdentityRecordBuilder lteIdentityBuilder;
    private WcdmaIdentityRecordBuilder wcdmaIdentityBuilder;
    private CdmaIdentityRecordBuilder cdmaIdentityBuilder;
    private GsmSignalRecordBuilder gsmSignalBuilder;
    private LteSignalRecordBuilder lteSignalBuilder;
    private SignalStrengthRecord.Builder wcdmaSignalBuilder;
    private CdmaSignalRecordBuilder cdmaSignalBuilder;
    private GsmRecordBuilder gsmRecordBuilder;
    private LteRecordBuilder lteRecordBuilder;
    private WcdmaRecord.Builder wcdmaRecordBuilder;
    private CdmaRecord.Builder cdmaRecordBuilder;
    private MobileRecordBuilder mobileRecordBuilder;

    /**
     * Constructor.
     * 
     * @param context
     */
    MobileRecordHelperApi18(Context context)
    {
        this.context = context;
        // A null result is stored as it is and checked on each use, rather than rejected at
        // construction.
        telephony = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each factory code must yield the builder class it is cast to. A mismatch throws
        // ClassCastException here, at construction, rather than during a later snapshot.
        gsmIdentityBuilder = (GsmIdentityRecordBuilder) RecordBuilderFactory
                .createBuilder(15);
        lteIdentityBuilder = (LteIdentityRecordBuilder) RecordBuilderFactory
                .createBuilder(19);
        wcdmaIdentityBuilder = (WcdmaIdentityRecordBuilder) RecordBuilderFactory
                        .createBuilder(21);
        cdmaIdentityBuilder = (CdmaIdentityRecordBuilder) RecordBuilderFactory
                .createBuilder(17);
        gsmSignalBuilder = (GsmSignalRecordBuilder) RecordBuilderFactory
                .createBuilder(16);
        lteSignalBuilder = (LteSignalRecordBuilder) RecordBuilderFactory
                .createBuilder(20);
        wcdmaSignalBuilder = (SignalStrengthRecord.Builder) RecordBuilderFactory
                .createBuilder(22);
        cdmaSignalBuilder = (CdmaSignalRecordBuilder) RecordBuilderFactory
                .createBuilder(18);
        gsmRecordBuilder = (GsmRecordBuilder) RecordBuilderFactory
                .createBuilder(23);
        lteRecordBuilder = (LteRecordBuilder) RecordBuilderFactory
                .createBuilder(24);
        wcdmaRecordBuilder = (WcdmaRecord.Builder) RecordBuilderFactory
                .createBuilder(25);
        cdmaRecordBuilder = (CdmaRecord.Builder) RecordBuilderFactory
                .createBuilder(26);
        mobileRecordBuilder = (MobileRecordBuilder) RecordBuilderFactory
                .createBuilder(27);
    }

    /**
     * Copies an LTE cell's identity getters into an LteIdentityData holder and builds the record
     * with the shared LTE identity builder.
     */
    private LteIdentityRecord toLteIdentityRecord(CellIdentityLte identity)
    {
        LteIdentityData identityData = new LteIdentityData();
        identityData.cellId = identity.getCi();
        // The tracking area code is assigned to areaCode as well as to trackingAreaCode, so both
        // fields carry the same value.
        identityData.areaCode = identity.getTac();
        identityData.countryCode = identity.getMcc();
        identityData.networkCode = identity.getMnc();
        identityData.physicalCellId = identity.getPci();
        identityData.trackingAreaCode = identity.getTac();
        // getEarfcn exists only from Android N (API 24). On older releases the field gets
        // Integer.MAX_VALUE, which LteIdentityRecord.getJSONObject treats as unavailable and
        // leaves out of its JSON.
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.N)
            identityData.earfcn = identity.getEarfcn();
        else
            identityData.earfcn = Integer.MAX_VALUE;
        
        return RecordContextBuilder.buildLteIdentityRecord(lteIdentityBuilder, identityData);
    }
    
    /**
     * Both child records must already be built when this is called, so callers convert the
     * identity and the signal first and then pass them in with the cell's timestamp.
     */
    private LteRecord toLteRecord(long timeStamp, 
            LteIdentityRecord identityRecord,
            LteSignalRecord signalRecord)
    {
        LteRecordData recordData = new LteRecordData();
        recordData.timeStamp = timeStamp;
        recordData.lteIdentityRecord = identityRecord;
        recordData.lteSignalRecord = signalRecord;
        return RecordContextBuilder.buildLteRecord(lteRecordBuilder, recordData);
    }

    private LteSignalRecord toLteSignalRecord(CellSignalStrengthLte signal)
    {
        LteSignalData signalData = new LteSignalData();
        signalData.signalStrength = signal.getDbm();
        signalData.signalLevel = signal.getLevel();
        signalData.asuSignalLevel = signal.getAsuLevel();
        // The RSRP, RSRQ and RSSNR getters are called only on Android O (API 26) and later; below
        // that, all three are set to Integer.MAX_VALUE. LteSignalRecord writes its fields to JSON
        // without filtering, so the sentinel is written as a number rather than dropped.
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.O)
        {
            signalData.rsrpLevel = signal.getRsrp();
            signalData.rsrqLevel = signal.getRsrq();
            signalData.rssnrLevel = signal.getRssnr();
        }
        else
        {
            signalData.rsrpLevel = Integer.MAX_VALUE;
            signalData.rsrqLevel = Integer.MAX_VALUE;
            signalData.rssnrLevel = Integer.MAX_VALUE;
        }

        return RecordContextBuilder.buildLteSignalRecord(lteSignalBuilder, signalData);
    }

    /**
     * MobileRecord - All mobile info like available GSM, LTE, WCDMA and CDMA networks.
     */
    private MobileRecord toMobileRecord(List<GsmRecord> gsmRecords,
            List<LteRecord> lteRecords,
            List<WcdmaRecord> wcdmaRecords,
            List<CdmaRecord> cdmaRecords)
    {
        // Returns null when there is no TelephonyManager, even if cell lists were passed in.
        // getMobileRecord already checks the same field before calling, and the field is never
        // reassigned after construction.
        MobileRecord mobileRecord = null;
        if (telephony != null)
        {
            MobileInfo info = new MobileInfo();
            // Roaming is stored as the int 1 or 0 rather than as a boolean.
            info.roamingValue = telephony.isNetworkRoaming() ? 1 : 0;

            // Network operator
            String operatorName = telephony.getNetworkOperator();
            // A null or empty operator string leaves mobileCarrierNumber untouched. A non-empty
            // one is trimmed, so " 12345 " is stored as "12345".
            if (!StringUtil2.isNullOrEmpty(operatorName))
            {
                info.mobileCarrierNumber = operatorName.trim();
            }
            // The lists are handed over as they are. A list is empty when no registered cell of
            // that type was seen, when location permission was missing, or when the platform
            // returned no cell info.
            info.gsmRecords = gsmRecords;
            info.lteRecords = lteRecords;
            info.wcdmaRecords = wcdmaRecords;
            info.cdmaRecords = cdmaRecords;
            // The radio class comes from MdsUtil using the context. It does not depend on the
            // per-cell scan, so it is filled in even when every list is empty.
            info.radioTechnology = MdsUtil.getDetailedNetworkClass(context);
 
            mobileRecord = RecordContextBuilder.buildMobileRecord(mobileRecordBuilder, info);
        }

        return mobileRecord;
    }

    /**
     * Same fields as the GSM identity, plus the primary scrambling code from getPsc.
     */
    private WcdmaIdentityRecord toWcdmaIdentityRecord(CellIdentityWcdma identity)
    {
        WcdmaIdentityData identityData = new WcdmaIdentityData();
        identityData.cellId = identity.getCid();
        identityData.areaCode = identity.getLac();
        identityData.countryCode = identity.getMcc();
        identityData.networkCode = identity.getMnc();
        identityData.scramblingCode = identity.getPsc();
        
        return RecordContextBuilder.buildWcdmaIdentityRecord(wcdmaIdentityBuilder, identityData);        
    }
    
    private WcdmaRecord toWcdmaRecord(long timeStamp, 
            WcdmaIdentityRecord identityRecord,
            SignalStrengthRecord signalRecord)
    {
        WcdmaRecordData recordData = new WcdmaRecordData();
        recordData.timeStamp = timeStamp;
        recordData.wcdmaIdentityRecord = identityRecord;
        recordData.wcdmaSignalRecord =signalRecord;
        
        return RecordContextBuilder.buildWcdmaRecord(wcdmaRecordBuilder, recordData);
    }

    /**
     * WCDMA signal uses the generic SignalStrengthRecord builder and keeps only dBm, level and
     * ASU.
     */
    private SignalStrengthRecord toWcdmaSignalRecord(CellSignalStrengthWcdma signal)
    {
        WcdmaSignalData signalData = new WcdmaSignalData();
        signalData.signalStrength = signal.getDbm();
        signalData.signalLevel = signal.getLevel();
        signalData.asuSignalLevel = signal.getAsuLevel();
        
        return RecordContextBuilder.buildWcdmaSignalRecord(wcdmaSignalBuilder, signalData);
    }

    private CdmaRecord toCdmaRecord(long timeStamp, 
            CdmaIdentityRecord identityRecord,
            CdmaSignalRecord signalRecord)
    {
        CdmaRecordData recordData = new CdmaRecordData();
        recordData.timeStamp = timeStamp;
        recordData.identityRecord = identityRecord;
        recordData.signalRecord = signalRecord;
        
        return RecordContextBuilder.buildCdmaRecord(cdmaRecordBuilder, recordData);
    }

    /**
     * Collects both the 1x readings (getCdmaDbm, getCdmaLevel, getCdmaEcio) and the EV-DO readings
     * (getEvdoDbm, getEvdoLevel) from one CellSignalStrengthCdma, so a single CDMA signal record
     * holds both.
     */
    private CdmaSignalRecord toCdmaSignalRecord(CellSignalStrengthCdma signal)
    {
        CdmaSignalData signalData = new CdmaSignalData();
        signalData.signalStrength = signal.getCdmaDbm();
        signalData.evSignalStrength = signal.getEvdoDbm();
        signalData.signalLevel = signal.getCdmaLevel();
        signalData.evSignalLevel = signal.getEvdoLevel();
        signalData.evDBSignalLevel = signal.getCdmaEcio();
        signalData.asuSignalLevel = signal.getAsuLevel();

        return RecordContextBuilder.buildCdmaSignalRecord(cdmaSignalBuilder, signalData);
    }

    /**
     * CDMA cells are identified by base station, network and system ids plus the base station's
     * latitude and longitude. The other three technologies use MCC and MNC instead.
     */
    private CdmaIdentityRecord toCdmaIdentityRecord(CellIdentityCdma identity)
    {
        CdmaIdentityData identityData = new CdmaIdentityData();
        identityData.baseStationId = identity.getBasestationId();
        identityData.networkId = identity.getNetworkId();
        identityData.systemId = identity.getSystemId();
        identityData.latitude = identity.getLatitude();
        identityData.longitude = identity.getLongitude();

        return RecordContextBuilder.buildCdmaIdentityRecord(cdmaIdentityBuilder, identityData);
    }

    private GsmIdentityRecord toGsmIdentityRecord(CellIdentityGsm identity)
    {
        GsmIdentityData identityData = new GsmIdentityData();
        identityData.cellId = identity.getCid();
        identityData.areaCode = identity.getLac();
        identityData.countryCode = identity.getMcc();
        identityData.networkCode = identity.getMnc();

        return RecordContextBuilder.buildGSMIdentityRecord(gsmIdentityBuilder, identityData);
    }

    private GsmRecord toGsmRecord(long timeStamp,
            GsmIdentityRecord identityRecord,
            GsmSignalRecord signalRecord)
    {
        GsmRecordData recordData = new GsmRecordData();
        recordData.timeStamp = timeStamp;
        recordData.gsmIdentityRecord = identityRecord;
        recordData.gsmSignalRecord = signalRecord;

        return RecordContextBuilder.buildGSMRecord(gsmRecordBuilder, recordData);
    }

    /**
     * Takes the base CellSignalStrength type and reads only getDbm, getLevel and getAsuLevel,
     * which every subtype provides.
     */
    private GsmSignalRecord toGsmSignalRecord(CellSignalStrength signal)
    {
        GsmSignalData signalData = new GsmSignalData();
        signalData.signalStrength = signal.getDbm();
        signalData.signalLevel = signal.getLevel();
        signalData.asuSignalLevel = signal.getAsuLevel();

        return RecordContextBuilder.buildGSMSignalRecord(gsmSignalBuilder, signalData);
    }

    @Override
    public MobileRecord getMobileRecord()
    {
        // Returns null when TelephonyManager is missing, when the SIM operator string is null or
        // empty, or when any step throws. Otherwise it returns a record even if every cell list is
        // empty.
        MobileRecord record = null;
        if (telephony != null && !StringUtil2.isNullOrEmpty(telephony.getSimOperator()))
        {
            try
            {
                List<GsmRecord> gsmRecords = new ArrayList<GsmRecord>();
                List<LteRecord> lteRecords = new ArrayList<LteRecord>();
                List<WcdmaRecord> wcdmaRecords = new ArrayList<WcdmaRecord>();
                List<CdmaRecord> cdmaRecords = new ArrayList<CdmaRecord>();
                List<CellInfo> cellInfoList;
                
                // getAllCellInfo is called only with location permission. Without it, the scan is
                // skipped and a warning is logged, but the method still builds a MobileRecord with
                // empty cell lists.
                if (PermissionManager.getInstance(context).hasLocationPermission())
                    cellInfoList = telephony.getAllCellInfo();
                else
                {
                    cellInfoList = null;
                    OmLogger.w(tag, "location permission is disabled");
                }
                // getAllCellInfo can itself return null. A missing permission also leads here, so
                // that path logs both the warning and this info line.
                if (cellInfoList == null)
                {
                    OmLogger.i(tag, "no cell info");
                }
                else
                {
                    for (CellInfo cellInfo: cellInfoList)
                    {
                        // The timestamp is read before the registration check. Only cells the
                        // platform reports as registered reach the lists.
                        boolean isRegistered = cellInfo.isRegistered();
                        long timeStamp = cellInfo.getTimeStamp();
                        
                        if (!isRegistered)
                            continue;
                        
                        // Dispatches on the concrete subtype. Any other CellInfo subclass falls
                        // through all four branches and is ignored. Each branch converts identity
                        // and signal first, because the per-cell record takes both.
                        if (cellInfo instanceof CellInfoGsm)
                        {
                            CellInfoGsm infoGsm = (CellInfoGsm) cellInfo;
                            CellIdentityGsm identityGsm = infoGsm.getCellIdentity();
                            CellSignalStrengthGsm signalGsm = infoGsm.getCellSignalStrength();
                            gsmRecords.add(toGsmRecord(timeStamp,
                                    toGsmIdentityRecord(identityGsm),
                                    toGsmSignalRecord(signalGsm)));
                        }
                        else if (cellInfo instanceof CellInfoLte)
                        {
                            CellInfoLte infoLte = (CellInfoLte) cellInfo;
                            CellIdentityLte identityLte = infoLte.getCellIdentity();
                            CellSignalStrengthLte signalLte = infoLte.getCellSignalStrength();
                            lteRecords.add(toLteRecord(timeStamp,
                                    toLteIdentityRecord(identityLte),
                                    toLteSignalRecord(signalLte)));
                        }
                        else if (cellInfo instanceof CellInfoWcdma)
                        {
                            CellInfoWcdma infoWcdma = (CellInfoWcdma) cellInfo;
                            CellIdentityWcdma identityWcdma = infoWcdma.getCellIdentity();
                            CellSignalStrengthWcdma signalWcdma = infoWcdma.getCellSignalStrength();
                            wcdmaRecords.add(toWcdmaRecord(timeStamp,
                                    toWcdmaIdentityRecord(identityWcdma), 
                                    toWcdmaSignalRecord(signalWcdma)));
                        }
                        else if (cellInfo instanceof CellInfoCdma)
                        {
                            CellInfoCdma infoCdma = (CellInfoCdma) cellInfo;
                            CellIdentityCdma identityCdma = infoCdma.getCellIdentity();
                            CellSignalStrengthCdma signalCdma = infoCdma.getCellSignalStrength();
                            cdmaRecords.add(toCdmaRecord(timeStamp,
                                    toCdmaIdentityRecord(identityCdma), 
                                    toCdmaSignalRecord(signalCdma)));
                        }
                    } // for each cell info
                } // cell info not null
                // Also runs when there was no cell list, so that case still yields a MobileRecord
                // with four empty lists.
                record = toMobileRecord(gsmRecords, lteRecords, wcdmaRecords, cdmaRecords);
            }       
            catch (Exception e)
            {
                // An exception from any platform call or builder discards the partly filled lists.
                // record stays null and only the message is logged.
                OmLogger.e(tag, "Exception", e.getMessage());
            }
            
        }
        return record;
    }
}
