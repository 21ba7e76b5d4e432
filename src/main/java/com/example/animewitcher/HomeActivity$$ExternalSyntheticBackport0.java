/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.example.animewitcher;

public final class HomeActivity$$ExternalSyntheticBackport0 {}
