package com.sollevel.activation;

/**
 * Two actions on a network association: disconnect or associate.
 */
public enum AssociationAction
{
	DISCONNECT,
	ASSOCIATE
}
