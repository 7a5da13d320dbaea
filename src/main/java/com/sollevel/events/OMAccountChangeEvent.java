/*
 * Account event that carries the AccountChangeParams given to the constructor. The final field is
 * returned unchanged by its getter, with no null check.
 */
package com.sollevel.events;

import com.sollevel.config.AccountChangeParams;

/**
 * The user changed the account settings.
 */
public class OMAccountChangeEvent extends OMAccountEvent {

    private final AccountChangeParams accountChangeParams;

    public OMAccountChangeEvent(AccountChangeParams accountChangeParams) {
        this.accountChangeParams = accountChangeParams;
    }

    public AccountChangeParams getAccountChangeParams() {
        return accountChangeParams;
    }
}
