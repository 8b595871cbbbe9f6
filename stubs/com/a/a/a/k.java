package com.a.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the obfuscated analytics "custom event" of an outside analytics SDK: a named event
 * with string attributes, built by chaining a(key, value). a_2 records it to the log.
 */
public class k {

    final String name;
    final Map<String, String> attributes = new LinkedHashMap<>();

    public k(String name) {
        this.name = name;
    }

    public k a(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
