/*
 * Stand-in for the Twilio Voice SDK, whose calls need the vendor's cloud and Android-only native
 * code. Only the members the app calls; it keeps the state the app reads and reaches no network.
 */
package com.twilio.voice;

public class RegistrationException extends Exception {

    private final int errorCode;

    RegistrationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
