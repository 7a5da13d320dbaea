package com;

/**
 * The Initializer App creates at start. This build adds nothing at that point, so it is the
 * NoOpInitializer.
 */
public class AppInitializer extends NoOpInitializer {
}
