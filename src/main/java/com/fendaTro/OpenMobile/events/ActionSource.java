/*
 * Names which configuration an action came from, for duplicate rules and notification origins.
 */
package com.fendaTro.OpenMobile.events;

public enum ActionSource {
	iPass,
	Customer,
	Partner
    }
