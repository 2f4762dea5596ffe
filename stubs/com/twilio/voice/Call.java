/*
 * Stand-in for the Twilio Voice SDK, whose calls need the vendor's cloud and Android-only native
 * code. Only the members the app calls; it keeps the state the app reads and reaches no network.
 */
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Call {

    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onRinging(Call call);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    private final String sid = "CA" + UUID.randomUUID().toString().replace("-", "");
    private final String to;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StringBuilder digitsSent = new StringBuilder();
    private boolean muted;
    private boolean ended;

    /** Listener callbacks come later on the main thread, as the SDK delivers them. */
    Call(String to, Listener listener, CallException failure) {
        this.to = to;
        this.listener = listener;
        ended = failure != null;
        handler.post(() -> {
            if (failure != null) {
                listener.onConnectFailure(this, failure);
            } else {
                listener.onConnected(this);
            }
        });
    }

    public String getSid() {
        return sid;
    }

    public String getTo() {
        return to;
    }

    /** What sendDigits has sent, which the cloud receives on a device. */
    public String getDigitsSent() {
        return digitsSent.toString();
    }

    public void sendDigits(String digits) {
        if (!ended && digits != null) {
            digitsSent.append(digits);
        }
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public void disconnect() {
        if (ended) return;
        ended = true;
        handler.post(() -> listener.onDisconnected(this, null));
    }
}
