package com.cytaren.proguard;

/**
 * Marks classes whose field and class names are part of a data format (Gson DTOs, JSON tickets):
 * the shrinker keeps their names, so they must not be renamed.
 */
public interface NonObfuscateable {
}
