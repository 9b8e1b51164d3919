/*
 * A holder whose boolean any code with the same reference can read and overwrite.
 */
package com.fenbetix.util;

/**
 * A mutable boolean.
 */
public class d {

    boolean value;

    public d(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
