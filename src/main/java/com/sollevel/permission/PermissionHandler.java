package com.sollevel.permission;

/**
 * Empty root interface for permission callback
 */
public interface PermissionHandler {
}
