/*
 * Static fields keep one set of anime filter values shared across the whole process.
 */
package com.example.animewitcher.filters;

public class AnimeFilters {
    public static String genre, type, age, studio, state;
    public static Object season;
}
