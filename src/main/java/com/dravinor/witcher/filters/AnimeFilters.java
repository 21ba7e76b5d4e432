/*
 * Holds filter choices in static fields, one shared copy per process.
 */
package com.dravinor.witcher.filters;

public class AnimeFilters {
    public static String type, state, age, genre, studio;
    public static Object season;
}
