/*
 * Declares an empty class with no fields or methods.
 */
package com.dravinor.witcher.utils;

public class QueryHelper {
}
