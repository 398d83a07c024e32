/*
 * Checked exception type that carries an optional message describing the failure.
 */
package com.talteria.android;

public class TalteriaException extends Exception {

    public TalteriaException() {
        super();
    }

    public TalteriaException(String message) {
        super(message);
    }
}
