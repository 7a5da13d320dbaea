package com.fendaTro.OpenMobile.events;

// enumerated scope values
 enum ActionScope {
	/**
	 * PRIVATE is never a duplicate. PARTNER is a duplicate only of a Partner-sourced action, and
	 * ANY is a duplicate of any action with the same name.
	 */
	PRIVATE,
	PARTNER,
	ANY
}
