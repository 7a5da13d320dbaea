/*
 * Chooses the in-flight check implementation for an authentication method: FLT1 gets
 * InflightStatusChecker, while FLT2 and GC get GogoInflightService.
 */
package com.sollevel.conn.util.inflight;

import android.content.Context;

import com.sollevel.activation.AuthMethod;
import com.sollevel.inflight.AuthServiceConfig;

public final class InflightServiceFactory {

    public static InflightService createInflightServiceInstance(
            AuthMethod authenticationMethod,
            AuthServiceConfig authConfig,
            Context appContext) {
        InflightService newInflightService = null;
        // Returns null when either argument is null or the method is any other AuthMethod value,
        // so callers must handle a null result.
        if (authenticationMethod != null && authConfig != null) {
            switch (authenticationMethod) {
                case FLT1:
                    newInflightService = new InflightStatusChecker(authConfig, appContext);
                    break;
                case FLT2:
                case GC:
                    newInflightService = new GogoInflightService(authConfig, appContext);
                    break;
            }
        }
        return newInflightService;
    }

}
