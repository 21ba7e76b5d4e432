/*
 * Declares an empty class with no members.
 */
package com.example.animewitcher.utils;

public class QueryHelper {
}
