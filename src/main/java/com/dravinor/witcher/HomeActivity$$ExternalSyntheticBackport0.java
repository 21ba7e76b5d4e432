/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package com.dravinor.witcher;

public final class HomeActivity$$ExternalSyntheticBackport0 {
}
