// Small working replacement for the Algolia search client (com.algolia.search.saas): applies the
// filter strings the app builds, i.e. facet conditions attr:"value" or attr:value (attr may be a
// dotted path into nested objects; an array matches when one element equals the value), joined
// by AND and OR, with parentheses. AND binds tighter than OR.
package com.algolia.search.saas;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Filter {
    private static final Pattern TOKEN = Pattern.compile("[():]|\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s():\"]+");

    private final List<String> tokens = new ArrayList<>();
    private JSONObject object;
    private int pos;

    Filter(String filters) {
        Matcher matcher = TOKEN.matcher(filters);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
    }

    boolean matches(JSONObject object) {
        this.object = object;
        pos = 0;
        return or();
    }

    private boolean or() {
        boolean result = and();
        while (next("OR")) {
            boolean right = and();
            result = result || right;
        }
        return result;
    }

    private boolean and() {
        boolean result = term();
        while (next("AND")) {
            boolean right = term();
            result = result && right;
        }
        return result;
    }

    private boolean term() {
        if (next("(")) {
            boolean result = or();
            next(")");
            return result;
        }
        // Only attribute:value conditions are read here; the service's NOT, numeric comparisons,
        // ranges and tag filters are not handled.
        String attribute = tokens.get(pos++);
        next(":");
        String value = tokens.get(pos++);
        if (value.startsWith("\"")) {
            value = value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        Object found = object;
        for (String part : attribute.split("\\.")) {
            found = found instanceof JSONObject ? ((JSONObject) found).opt(part) : null;
        }
        if (found instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) found).length(); i++) {
                if (value.equalsIgnoreCase(String.valueOf(((JSONArray) found).opt(i)))) {
                    return true;
                }
            }
            return false;
        }
        return found != null && value.equalsIgnoreCase(String.valueOf(found));
    }

    private boolean next(String token) {
        if (pos < tokens.size() && tokens.get(pos).equals(token)) {
            pos++;
            return true;
        }
        return false;
    }
}
