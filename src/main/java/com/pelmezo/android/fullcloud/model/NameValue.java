/*
 * Holds an immutable pair of strings: a name in first and a value in second.
 */
package com.pelmezo.android.fullcloud.model;

public final class NameValue {
    public final String first;
    public final String second;

    public NameValue(String name, String value) {
        first = name;
        second = value;
    }
}
