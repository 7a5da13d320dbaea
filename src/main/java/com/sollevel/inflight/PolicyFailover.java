/*
 * Value object for one failover entry. It holds the auth method name taken from the element text
 * and the refid attribute, either of which may be null.
 */
package com.sollevel.inflight;

public class PolicyFailover {
    public String authMethod;
    public String refId;

    PolicyFailover(String authMethod, String refId) {
        this.authMethod = authMethod;
        this.refId = refId;
    }

    @Override
    public PolicyFailover clone() {
        return new PolicyFailover(authMethod, refId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PolicyFailover{");
        sb.append("authMethod=\"").append(authMethod).append('"');
        sb.append(", refID=\"").append(refId).append('"');
        sb.append('}');
        return sb.toString();
    }
}
