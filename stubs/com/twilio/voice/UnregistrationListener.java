/*
 * Stand-in for the Twilio Voice SDK, whose calls need the vendor's cloud and Android-only native
 * code. Only the members the app calls; it keeps the state the app reads and reaches no network.
 */
package com.twilio.voice;

public interface UnregistrationListener {
    void onUnregistered(String accessToken, String fcmToken);

    void onError(RegistrationException registrationException, String accessToken, String fcmToken);
}
