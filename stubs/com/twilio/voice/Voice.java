/*
 * Stand-in for the Twilio Voice SDK, whose calls need the vendor's cloud and Android-only native
 * code. Only the members the app calls; it keeps the state the app reads and reaches no network.
 */
package com.twilio.voice;

import android.content.Context;

public abstract class Voice {

    public enum RegistrationChannel {
        FCM
    }

    /** A call without an access token fails to connect, as the cloud would refuse it. */
    public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
        CallException failure = isEmpty(options.accessToken)
                ? new CallException("Invalid Access Token") : null;
        return new Call(options.params.get("to"), listener, failure);
    }

    public static void register(String accessToken, RegistrationChannel channel,
                                String registrationToken, RegistrationListener listener) {
        if (isEmpty(accessToken) || isEmpty(registrationToken)) {
            listener.onError(invalidToken(), accessToken, registrationToken);
        } else {
            listener.onRegistered(accessToken, registrationToken);
        }
    }

    public static void unregister(String accessToken, RegistrationChannel channel,
                                  String registrationToken, UnregistrationListener listener) {
        if (isEmpty(accessToken) || isEmpty(registrationToken)) {
            listener.onError(invalidToken(), accessToken, registrationToken);
        } else {
            listener.onUnregistered(accessToken, registrationToken);
        }
    }

    private static RegistrationException invalidToken() {
        return new RegistrationException(20101, "Invalid Access Token");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
