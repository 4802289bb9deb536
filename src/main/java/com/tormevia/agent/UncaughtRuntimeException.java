/*
 * Wraps a RuntimeException as the cause of a checked Exception.
 */
package com.tormevia.agent;

public class UncaughtRuntimeException extends Exception {

    private static final long serialVersionUID = 5731844525684274354L;

    public UncaughtRuntimeException( RuntimeException ex ) {
        super(ex);
    }

}
