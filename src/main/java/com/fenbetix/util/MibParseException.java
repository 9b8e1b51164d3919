package com.fenbetix.util;

import java.text.ParseException;

/**
 * A MIB that can't be parsed; the error offset is the line.
 */
public class MibParseException extends ParseException {

    public MibParseException(String message, int line) {
        super(message + " at line " + line, line);
    }
}
