/*
 * Two-valued choice between using and not using something.
 */
package com.sollevel.themis.settings;

public enum UsePreference
{
    use, doNotUse;
}
