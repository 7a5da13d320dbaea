/*
 * Authentication result holding an ordered list of FHISConfig entries plus a label.
 */
package com.sollevel.auth.fhis2;

import com.sollevel.auth.AuthResult;

import java.util.LinkedList;
import java.util.List;

public final class FHISAuthResult extends AuthResult {
    public List<FHISConfig> configs = new LinkedList<FHISConfig>();
    public String label;
}
