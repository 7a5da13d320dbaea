/*
 * Turns Wi-Fi connection progress into SQM records: start, failure and cancel records, a stop
 * record when the session ends, and a saved copy of the stop record that is refreshed on a
 * repeating delayed counter event. Progress events from the event bus are reposted onto this state
 * machine thread, where onEvent sends them to handleProgress, sendCounterRecord or
 * migrateLegacyFile in the order they were posted. The session state lives in stopPending,
 * pendingAccumulator, wlanConnection and trafficStats, which carry over from one event to the
 * next. Progress events only arrive after initialize, and uninitialize stops them and cancels any
 * pending tick.
 */
package com.sollevel.diagnostics;

import android.content.Context;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.NetworkType;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;

import com.sollevel.conn.status.ConnectivityFlags;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.policy.SessionLimitController;
import com.sollevel.sqm.Sqm;
import com.sollevel.usage2.WifiUsageCounter;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StateMachineThread;
import com.sollevel.util.StringUtil2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class SqmConnectionHelper extends StateMachineThread {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static SqmConnectionHelper instance; 
	
	private Context				context;
	private RecordStore			recordStore;
	private ConnectionProgressListener	progressListener;
	private LocationListener2		locationListener;

	/**
	 * Set as "lat,long" from the latest location event and null until one arrives; it is passed,
	 * together with locationSource, into each SI record.
	 */
	private String				location;
	private String 				locationSource;
	
	/**
	 * Session and network used by sendCounterRecord to rebuild the saved stop record; the counter
	 * tick does nothing while either one is null.
	 */
	private GroupAccumulator	pendingAccumulator;
	private WifiNetwork			wlanConnection;
	/**
	 * True between a start record (or a walled failure record) and its stop record; it blocks a
	 * second start record and controls whether DISCONNECTED writes a stop record.
	 */
	private boolean				stopPending = false;
	/**
	 * Set by DISCONNECTING so that the next DISCONNECTED or RE_LOGIN reports disconnect reason 1.
	 */
	private boolean				disconnecting = false;
	/**
	 * Byte counter for the current session; null means there are no byte counts to report and no
	 * stop record is written.
	 */
	private WifiUsageCounter	trafficStats;

	
	/**
	 * Subscribes to location events and starts the thread right away, but progress events only
	 * flow after initialize.
	 */
	private SqmConnectionHelper(Context context) {
		super("SMC.SQMConnectionHelper");
		super.setEventLoggingEnabled(false);
		this.context = context;
		recordStore = new RecordStore(context);
		locationListener = new LocationListener2();
		EventCenter.getInstance().subscribe(OMLocationEvent.class, locationListener);
		super.start();	
	}

	private class LocationListener2 extends EventSubscriber<OMLocationEvent> {
		@Override
		 public void onEvent(OMLocationEvent locEvent) {
			 // "GPS" only when the provider is non-empty and equals GPS in any case; a null, empty
			 // or other provider gives "Other".
			 locationSource = (!StringUtil2.isNullOrEmpty(locEvent.getProvider()) && locEvent.getProvider().equalsIgnoreCase("GPS")) ? "GPS" : "Other" ;
			 location = locEvent.getLat() + "," + locEvent.getLong();	
		 }
	}
	
	private class ConnectionProgressListener extends EventSubscriber<OMConnectionProgressEvent> {

		@Override
		public void onEvent(OMConnectionProgressEvent connectionProgressEvent){
			// Copies the bus event into a private event so it is handled on this helper's thread,
			// in posting order, rather than on the publisher's thread.
			ConnectionProgressEvent ev = new ConnectionProgressEvent(
					connectionProgressEvent.getStatus(),
					connectionProgressEvent.getNetworkType(),
					connectionProgressEvent.getConnectionMode(),
					connectionProgressEvent.getNetwork(),
					connectionProgressEvent.getStatusCode(),
					connectionProgressEvent.getAccumulator(),
					connectionProgressEvent.getExtras());

			SqmConnectionHelper.super.postEvent(ev);
		}
	}
	
	private class ConnectionProgressEvent extends StateMachineEvent2 {
		private final ConnectionStatus connectionState;
		private final NetworkType networkType;
		private final ConnectionSource connectionMode;
		private final com.sollevel.conn.ConnectionRecord network;
		private final int statusCode;
		private final GroupAccumulator accumulator;
		private final Object extras;
		private ConnectionProgressEvent(ConnectionStatus state, NetworkType netType, ConnectionSource connSrc,
				com.sollevel.conn.ConnectionRecord network, int statusCode, GroupAccumulator accumulator, Object extras) {
			super("ConnectionProgressEvent");
			this.connectionState = state;
			this.networkType = netType;
			this.connectionMode = connSrc;
			this.network = network;
			this.statusCode = statusCode;
			this.accumulator = accumulator;
			this.extras = extras;
		}
	}

	/**
	 * Tick that refreshes the saved stop record; each handled tick schedules the next one with a
	 * delay of 15000.
	 */
	private class CounterEvent extends StateMachineEvent2 {
		private CounterEvent() {
			super("CounterIncrementEvent");
		}
	}

	private class MigrateRecordEvent extends StateMachineEvent2 {
		private MigrateRecordEvent() {
			super("MigrateRecordEvent");
		}
	}

	/**
	 * Only unsubscribes and drops any existing progress listener, so a repeated initialize does
	 * not leave two subscriptions.
	 */
	private void createHandler() {
		if (progressListener != null) {
			EventCenter.getInstance().unsubscribe(progressListener);
			progressListener = null;
		}
	}
	
	/**
	 * Any stop record saved by an earlier session is written out before the new SI record.
	 */
	private void createRecord(GroupAccumulator accumulator, WifiNetwork network, Sqm.ConnectionResult state) {
		flushPendingStop();
		new SqmRecordBuilder(context).createSiRecord(accumulator, network, state, location, locationSource);
	}
	
	private void handleProgress(ConnectionProgressEvent cpEvent) {
		// remove any pending messages
		if (super.hasDelayedEvent()) {
			super.removeDelayedEvent();
			pendingAccumulator = null;
		}
		
		ConnectionStatus connState = cpEvent.connectionState;
		NetworkType netType = cpEvent.networkType;
		ConnectionSource connMode = cpEvent.connectionMode;
		int statusCode = cpEvent.statusCode;
		GroupAccumulator accumulator = cpEvent.accumulator;
		// While the app is suspended, every status except CONNECTED and DISCONNECTED is dropped.
		if(releaseHandler() && !isConnectedOrDisconnected(connState)){
			// while suspended only CONNECTED and DISCONNECTED are handled
			return;
		}
		// Only WIFI and MDS events are acted on. A WIFI event is expected to carry a WifiNetwork.
		if (netType.equals(NetworkType.WIFI)) {
			WifiNetwork network = (WifiNetwork)cpEvent.network;
			switch (connState) {
				case PRE_AUTH_RESULT_ACTION:
					createRecord(accumulator, network, Sqm.ConnectionResult.FAILURE);
					stopPending = false;
					break;

				case NETWORK_REQUEST_BLOCKED:
					OmLogger.info("SMC.SQMConnectionHelper", new Object[] {"creating SQM record for state: ", connState.toString()});
					createRecord(accumulator, network, Sqm.ConnectionResult.FAILURE);
					stopPending = false;
					break;

				case ASSOCIATION_FAILED:
				case LOGIN_FAILED:
				case IP_CONFIG_FAILED:
				case CERTIFICATE_EXPIRED:
				case AMION_FAILED:
					// User-probe networks never get a record. For OS_CONN connections only
					// LOGIN_FAILED is recorded, so, for example, ASSOCIATION_FAILED under OS_CONN
					// only logs a message.
					if (network.isUserProbeEnabled()) {
						OmLogger.info("SMC.SQMConnectionHelper", new Object[] {"UserProbe connection found. Not creating SQM record"});
					} else if(connMode == com.sollevel.activation.ConnectionSource.OS_CONN && connState != ConnectionStatus.LOGIN_FAILED) {
						OmLogger.info("SMC.SQMConnectionHelper", new Object[] {"Not creating SQM Records for " + connState.toString() + " since connection mode is " + connMode.toString()});
					} else {
						OmLogger.info("SMC.SQMConnectionHelper", new Object[] {"creating SQM record for state: ", connState.toString()});
						createRecord(accumulator, network, Sqm.ConnectionResult.FAILURE);
						stopPending = false;
					}
					break;

				case RECEIVED_IP:
					// Replaces any earlier counter; a later CONNECTED reuses this one instead of
					// creating its own.
					trafficStats = new WifiUsageCounter(context);
					break;
					
				case CONNECTION_CANCELLED:
					if (network.isUserProbeEnabled()) {
						OmLogger.info("SMC.SQMConnectionHelper", new Object[] {"UserProbe connection found. Not creating SQM record"});
					} else {
						// A cancel record is written only for status code 23003. Other codes write
						// nothing and leave stopPending unchanged.
						if(statusCode == 23003) {
							createRecord(accumulator, network, Sqm.ConnectionResult.CANCEL);
							stopPending = false;
						}
					}
					break;

				case CONNECTED_WALLED:
					// When the extras are ConnectivityFlags, handling always ends here. If
					// internet connectivity was lost, a stop record with code -1500 and the
					// current byte counts replaces the saved copy, and the session is closed even
					// when there is no counter.
					if (cpEvent.extras != null && (cpEvent.extras instanceof ConnectivityFlags)) {
						ConnectivityFlags flags = (ConnectivityFlags)cpEvent.extras;
						if (flags.isInternetConnectivityLost()) {
							if (trafficStats != null) {
								trafficStats.updateIncremental();
								SqmRecordBuilder sqmBuilder = new SqmRecordBuilder(context);
								sqmBuilder.createStopRecord(-1500, accumulator, network,
	            					trafficStats.getBytesTx(), trafficStats.getBytesRx());
								SqmPreferences.clearStopRecord(context);
							}
							stopPending = false;
							trafficStats = null;
						}
						break;
					}
					// Without flags, a network that isIpassIdentifiedNetwork does not match,
					// reached through a non-OS_CONN connection, gets a failure record but is still
					// tracked like CONNECTED: stopPending is set and ticks are scheduled. Those
					// ticks refresh nothing unless a counter from RECEIVED_IP exists.
					if (!network.isIpassIdentifiedNetwork() && connMode != com.sollevel.activation.ConnectionSource.OS_CONN) {
						if (network.isUserProbeEnabled()) {
							OmLogger.info("SMC.SQMConnectionHelper", new Object[] {"UserProbe connection found not creating SQM record"});
						} else {
							createRecord(accumulator, network, Sqm.ConnectionResult.FAILURE);
							pendingAccumulator = accumulator;
							wlanConnection = network;
							stopPending = true;
							super.postDelayedEvent(new CounterEvent(), 15000);
						}
					}
					break;
				
				case CONNECTED:
					// A repeated CONNECTED inside the same session does not write a second start
					// record.
					if (stopPending) {
						OmLogger.info("SMC.SQMConnectionHelper", new Object[] {"Cannot create start record as stop record is next"});
					} else {
						pendingAccumulator = accumulator;
						wlanConnection = network;
						stopPending = true;
						OmLogger.info("SMC.SQMConnectionHelper", new Object[] {"creating SQM record for state: ", connState.toString()});
						//Create a SI SUCCESS record 
						createRecord(accumulator, network, Sqm.ConnectionResult.SUCCESS);
						recordStore.start();
						//store the CONNECTED event as a stop record in case of a crash
						SqmPreferences.saveStopRecord(
							new SqmRecordBuilder(context).buildStopRecord(
								1, accumulator, network, 0.0, 0.0), context);
						// Keeps a counter started at RECEIVED_IP; otherwise counting starts now.
						if (trafficStats == null) {
							trafficStats = new WifiUsageCounter(context);
						}
						// Starts the tick chain. The saved copy first holds zero bytes and then
						// tracks the byte counts on each tick.
						super.postDelayedEvent(new CounterEvent(), 15000);
					}
					break;

				case DISCONNECTING:
					// capture disconnect state for disconnect reason
					disconnecting = true;
					break;
				
				case RE_LOGIN:
				case DISCONNECTED:
					recordStore.stop();
					// disconnect reason: session ended, user disconnect or unknown
					int cmid = (SessionLimitController.getInstance(context).isSessionEnded()) ? 5 : (disconnecting ? 1 :
						0);
					// cmid was computed before this reset: a session that has ended gives 5
					// whatever disconnecting holds; otherwise it is 1 after DISCONNECTING and 0
					// otherwise.
					disconnecting = false;
					pendingAccumulator = null;
					wlanConnection = null;
					// The final stop record is written, and the saved copy cleared, only when a
					// session was tracked and a counter exists. The flags below are reset in every
					// case.
					if (stopPending && trafficStats != null) {
						trafficStats.updateIncremental();
						OmLogger.info("SMC.SQMConnectionHelper", new Object[] {"creating SQM record for state: ", connState.toString()});
						SqmRecordBuilder sqmBuilder = new SqmRecordBuilder(context);
						sqmBuilder.createStopRecord(cmid, accumulator, network, 
							trafficStats.getBytesTx(), trafficStats.getBytesRx());
						SqmPreferences.clearStopRecord(context);
					}
					stopPending = false;
					trafficStats = null;
					break;
			}
			
		} else if (netType.equals(NetworkType.MDS)) {

			switch (connState) {
				// For MDS only CONNECTED is handled.
				case CONNECTED:
					recordStore.stop();
					break;
			}
		}
	} 
	
	/**
	 * True only while the application preferences report the app as suspended.
	 */
	private boolean releaseHandler(){
		if(ApplicationPrefs.getInstance(context).isSuspended()){
			return true;
		}else{
			return false;
		}
		
	} 
	
	private boolean isConnectedOrDisconnected(ConnectionStatus status){
		if(status == ConnectionStatus.CONNECTED || status == ConnectionStatus.DISCONNECTED){
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * Writes the stop record saved by an earlier session, for example one left behind after a
	 * crash, then clears it so it is written only once.
	 */
	private void flushPendingStop() {
		String stopRecord = SqmPreferences.getStopRecord(context);
		if (!StringUtil2.isNullOrEmpty(stopRecord)) {
			OmLogger.info("SMC.SQMConnectionHelper", new Object[] {"Creating pending stop record"});
			new SqmRecordBuilder(context).writeStopRecord(stopRecord);
			SqmPreferences.clearStopRecord(context);
		}
	}
	
	/**
	 * All three of the accumulator, the network and the counter must be set. The saved copy is
	 * replaced with a reason-1 stop record holding the current bytes and the next tick is
	 * scheduled; an empty build ends the chain.
	 */
	private void sendCounterRecord() {
		if (pendingAccumulator != null && wlanConnection != null && trafficStats != null) {
			trafficStats.updateIncremental();
			SqmRecordBuilder sqmBuilder = new SqmRecordBuilder(context);
			String stopRecord = sqmBuilder.buildStopRecord(1, pendingAccumulator, wlanConnection,
							trafficStats.getBytesTx(), trafficStats.getBytesRx());
			if (!StringUtil2.isNullOrEmpty(stopRecord)) {
				SqmPreferences.clearStopRecord(context);
				SqmPreferences.saveStopRecord(stopRecord, context);
				super.postDelayedEvent(new CounterEvent(), 15000);
			}
		}
	}
	
	/**
	 * Wraps the legacy file's contents in the list header and footer, appends them to a new queued
	 * file and deletes the old file. An empty file, or one over 750000 bytes, is deleted without
	 * being copied. An exception is logged and skips the deletion.
	 */
	private void migrateLegacyFile() {
		
		try {
			
			ConnectionRecord rec = new ConnectionRecord();
			File oldFile = new File(rec.getSQMLogFileName(context));
			String newFileName = rec.getFileName(context);
			File newFile = new File(newFileName);

			if (oldFile.exists()) {
				OmLogger.info("SMC.SQMConnectionHelper", new Object[] { "SQM Migrating File " + oldFile.getName() + " To " + newFileName });

				long flen = oldFile.length();			
				if(( flen > 750000L) || ( flen == 0 ))
				{
					oldFile.delete();
					OmLogger.error("SMC.SQMConnectionHelper", oldFile.getName() + " SQM file  is too large, ignoring  and deleting existing contents");
				}else{
					FileReader fr = new FileReader(oldFile);

					BufferedWriter bw = new BufferedWriter(new FileWriter(newFile, true));

					// The capacity of the file length plus 100 leaves room for the header and
					// footer; the cast is in range because the length is at most 750000.
					StringBuilder sb = new StringBuilder((int)oldFile.length() + 100);

					sb.append(rec.getXMLHeader());

					char[] buf = new char[1024];
					int len = 0; 

					while((len = fr.read(buf)) > 0)
						sb.append(buf, 0, len);

					sb.append(rec.getXMLFooter());

					bw.write(sb.toString());

					bw.flush();
					bw.close();
					fr.close();
					oldFile.delete();
				}
			}
		}
		catch (Exception ex) {
			OmLogger.error("SMC.SQMConnectionHelper", ex.getMessage());
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance. Only the first
	 * caller's context is kept.
	 */
	public static synchronized SqmConnectionHelper getInstance(Context context){
		if(instance == null){
			instance = new SqmConnectionHelper(context);
		}
		return instance;
	}
	
	/**
	 * Calling this again replaces the existing progress subscription.
	 */
	public void initialize() {
		createHandler();
		progressListener = new ConnectionProgressListener();
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, progressListener);
	}
	
	/**
	 * Posted so that migration runs on this thread, in order with the progress events.
	 */
	public void migrateRecords() {
		super.postEvent(new MigrateRecordEvent());
	}
	
	@Override
	protected void onEvent(StateMachineEvent2 event) {
		if (event instanceof ConnectionProgressEvent) {
			handleProgress((ConnectionProgressEvent)event);
		} else if (event instanceof CounterEvent) {
			sendCounterRecord();
		} else if (event instanceof MigrateRecordEvent) {
			migrateLegacyFile();
		}
	}
	
	/**
	 * The location subscription and the thread stay active.
	 */
	public void uninitialize() {
		createHandler();
		super.removeDelayedEvent();
	}


}
