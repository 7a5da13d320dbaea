/*
 * Keeps one shared AuthController per AuthMethod, creating it on first request and reusing it
 * afterwards. getAuthenticator picks the concrete class by a switch, caches it, then initializes
 * it. closeAuthenticators uninitializes every cached instance and empties the cache, so the next
 * request builds a fresh one. Both public methods lock the shared map, so creation and teardown
 * never interleave.
 */
package com.sollevel.conn;

import android.content.Context;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.cg.CgAuthenticator;
import com.sollevel.auth.ixvirio.DSAuthenticator;
import com.sollevel.auth.fhis.FhisContext;
import com.sollevel.auth.fhis2.FHIS2Authenticator;
import com.sollevel.auth.flt1.FLT1Authenticator;
import com.sollevel.auth.flt2.Flt2Authenticator;
import com.sollevel.auth.gc.GcAuthenticator;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.prp.PRP1Authenticator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.HashMap;
import java.util.Map;

/**
 * factory for authenticators
 */
public class AuthenticatorFactory
{
    /**
     * Cache keyed by method, holding at most one controller per AuthMethod; it is also the lock
     * object for both public methods.
     */
    private static Map<AuthMethod, AuthController> authenticators =
            new HashMap<AuthMethod, AuthController>();
    /**
     * Called only from closeAuthenticators while the map lock is held; a method with no entry is
     * skipped without logging.
     */
    private static void closeAuthenticator(AuthMethod am)
    {
        AuthController authenticator = authenticators.get(am);
        if (authenticator != null) {
            authenticator.uninitialize();
            ConnectionLog.i("OM.AuthenticatorFactory", new Object[]{String.format("closed %s authenticator", am)});
        }
    }

    public static void closeAuthenticators()
    {
        synchronized (authenticators)
        {
            for (AuthMethod am : authenticators.keySet())
                closeAuthenticator(am);
            // Clearing after the loop rather than inside it avoids changing the key set while it
            // is being iterated.
            authenticators.clear();
        }
    }

    public static AuthController  getAuthenticator(AuthMethod am, Context context)
    {
        AuthController authenticator;
        synchronized (authenticators)
        {
            authenticator = authenticators.get(am);
            // An existing entry is returned as is, so initialize runs once per instance until
            // closeAuthenticators clears the cache.
            if (authenticator == null)
            {
                switch (am)
                {
                    case GIS:
                        authenticator = new GisAuthenticator(context);
                        break;
                    case CG:
                        authenticator = new CgAuthenticator(context);
                        break;
                    case GC:
                        authenticator = new GcAuthenticator(context);
                        break;
                    case FLT2:
                        authenticator = new Flt2Authenticator(context);
                        break;
                    case FHIS:
                        authenticator = new FhisContext(context);
                        break;
                    case FHIS2:
                        authenticator = new FHIS2Authenticator(context);
                        break;
                    case DS:
                        authenticator = new DSAuthenticator(context);
                        break;
                    case FLT1:
                        authenticator = new FLT1Authenticator(context);
                        break;
                    case PRP1:
                        authenticator = new PRP1Authenticator(context);
                        break;
                }

                // A method with no case in the switch leaves authenticator null, so nothing is
                // cached and null is returned to the caller.
                if (authenticator != null)
                {
                    // The entry is stored and initialized while the lock is still held, so callers
                    // blocked on the lock receive an already initialized instance.
                    authenticators.put(am, authenticator);
                    authenticator.initialize();
                }
            }
        }
        return authenticator;
    }

}
