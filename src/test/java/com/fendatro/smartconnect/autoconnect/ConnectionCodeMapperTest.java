/*
 * Checks the fixed integer codes that ConnectionCodeMapper gives listeners for core connection
 * states, failure reasons, connection sources and network-list events. Each test calls the
 * mapper's static methods directly with hand-picked inputs, so no SDK setup or Android runtime is
 * needed. Error codes are checked against the state code passed as the first argument, because
 * that state decides how the reason and the extras object are read.
 */
package com.fendatro.smartconnect.autoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.conn.status.ConnectivityFlags;
import com.sollevel.conn.status.ServiceFailureInfo;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.provision.AuthorizationManager;

import org.junit.Test;

/** The codes the SDK hands its listeners for core states, sources, events and failure reasons. */
public class ConnectionCodeMapperTest {

    @Test
    public void statesMapToListenerCodesAndConnectedDisconnectedAreTheirOwn() {
        // Several core states can share one listener code, as PRE_AUTH and LOGGING_IN both give
        // 108; states with no listener code, and null, give -1 instead of throwing.
        assertEquals(101, ConnectionCodeMapper.toStateCode(ConnectionStatus.LINK_CONNECTING));
        assertEquals(108, ConnectionCodeMapper.toStateCode(ConnectionStatus.PRE_AUTH));
        assertEquals(108, ConnectionCodeMapper.toStateCode(ConnectionStatus.LOGGING_IN));
        assertEquals(121, ConnectionCodeMapper.toStateCode(ConnectionStatus.ASSOCIATION_FAILED));
        assertEquals(111, ConnectionCodeMapper.toStateCode(ConnectionStatus.CONNECTED));
        assertEquals(112, ConnectionCodeMapper.toStateCode(ConnectionStatus.DISCONNECTED));
        assertEquals(-1, ConnectionCodeMapper.toStateCode(ConnectionStatus.THEMIS_CONTINUE_PROBING));
        assertEquals(-1, ConnectionCodeMapper.toStateCode(null));

        // isConnected and isDisconnected test the codes that toStateCode returns, 111 for
        // CONNECTED and 112 for DISCONNECTED, so any other code, such as 107, is not connected.
        assertTrue(ConnectionCodeMapper.isConnected(111));
        assertFalse(ConnectionCodeMapper.isConnected(107));
        assertTrue(ConnectionCodeMapper.isDisconnected(112));
    }

    @Test
    public void failureReasonsMapToErrorCodesAndSomeDependOnTheExtras() {
        // The first argument is a listener state code and the second a core reason code;
        // ConnectionServiceTest sees LOGIN_FAILED with reason 17100 arrive as state 129 and error
        // 111, matching the second case here.
        assertEquals(115, ConnectionCodeMapper.toErrorCode(129, 17102, null));
        assertEquals(111, ConnectionCodeMapper.toErrorCode(129, 17100, null));
        assertEquals(100, ConnectionCodeMapper.toErrorCode(129, 21002, null));
        // A reason with no entry gives 0, which listeners receive as "no error code".
        assertEquals(0, ConnectionCodeMapper.toErrorCode(129, 12345, null));

        // auto disconnect: only a rejected authorization gives a code, whatever the cancel reason
        assertEquals(109, ConnectionCodeMapper.toErrorCode(127, 17102, AuthorizationManager.AuthorizationState.Rejected));
        // Under state 127 the reason 17102, which gives 115 under 129, is ignored: only the
        // authorization state passed as extras decides.
        assertEquals(0, ConnectionCodeMapper.toErrorCode(127, 17102, AuthorizationManager.AuthorizationState.Pending));

        // periodic service check: the failure kind comes from the extras
        ServiceFailureInfo failure = new ServiceFailureInfo();
        failure.setServiceFailureStatus(1);
        // Under state 125 the reason argument is 0 and unused; the failure status on the extras
        // alone picks 129 or 128.
        assertEquals(129, ConnectionCodeMapper.toErrorCode(125, 0, failure));
        failure.setServiceFailureStatus(0);
        assertEquals(128, ConnectionCodeMapper.toErrorCode(125, 0, failure));

        // 19110 needs the connectivity flags to tell power save (127) from the rest (126)
        ConnectivityFlags flags = new ConnectivityFlags();
        // A new ConnectivityFlags gives 126, so power save starts off; null extras give 0, not
        // either of the two codes.
        assertEquals(126, ConnectionCodeMapper.toErrorCode(129, 19110, flags));
        flags.setPowerSaveMode(true);
        assertEquals(127, ConnectionCodeMapper.toErrorCode(129, 19110, flags));
        assertEquals(0, ConnectionCodeMapper.toErrorCode(129, 19110, null));
    }

    @Test
    public void connectionModesAndEventTypesMapBothWays() {
        // Each source must survive a round trip to its code and back; assertSame is exact because
        // these are enum constants.
        for (ConnectionSource source : new ConnectionSource[] {ConnectionSource.OS_CONN,
                ConnectionSource.USER_CONN, ConnectionSource.AUTO_CONN}) {
            assertSame(source, ConnectionCodeMapper.connectionSourceFromCode(ConnectionCodeMapper.toConnectionSource(source)));
        }
        assertEquals(2, ConnectionCodeMapper.toConnectionSource(ConnectionSource.USER_CONN));
        // A code with no source, such as 7, gives UNINITIALIZED, not null.
        assertSame(ConnectionSource.UNINITIALIZED, ConnectionCodeMapper.connectionSourceFromCode(7));

        // The four event types map to 1 through 4, and a null type gives 0.
        assertEquals(1, ConnectionCodeMapper.toEventCode(OMAvailableNetworksEvent.EventType.ScanCompleted));
        assertEquals(2, ConnectionCodeMapper.toEventCode(OMAvailableNetworksEvent.EventType.ProvisionCompleted));
        assertEquals(3, ConnectionCodeMapper.toEventCode(OMAvailableNetworksEvent.EventType.AssessmentUpdate));
        assertEquals(4, ConnectionCodeMapper.toEventCode(OMAvailableNetworksEvent.EventType.ConnectionStatusUpdate));
        assertEquals(0, ConnectionCodeMapper.toEventCode(null));
    }
}
