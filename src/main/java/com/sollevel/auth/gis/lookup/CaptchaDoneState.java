/*
 * Declares a GIS state named "CaptchaDoneState: " that adds no behavior to GisBaseState.
 */
package com.sollevel.auth.gis.lookup;

import com.sollevel.statemachine.StateMachine;

public class CaptchaDoneState extends GisBaseState {
    
    public CaptchaDoneState(StateMachine parent) {
        super("CaptchaDoneState: ", parent);
    }
    
}
