/*
 * An immutable pair of a server code and a display label. Because toString returns the label, any
 * adapter that renders items through toString shows the label while getCode supplies the value to
 * send.
 */
package com.dortalia.mobile.ui;

/**
 * A spinner choice: the code sent to the server and the label shown, which toString gives so an
 * ArrayAdapter shows it.
 */
public class ClassOption {

    private final String code;
    private final String label;

    public ClassOption(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }
}
