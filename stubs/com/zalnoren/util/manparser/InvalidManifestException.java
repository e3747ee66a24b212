/*
 * Stand-in for the platform's manifest parser error: a header value that cannot be parsed.
 */
package com.zalnoren.util.manparser;

public class InvalidManifestException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidManifestException(String message) {
        super(message);
    }
}
