/*
 * Stand-in for the Twilio Voice SDK, whose calls need the vendor's cloud and Android-only native
 * code. Only the members the app calls; it keeps the state the app reads and reaches no network.
 */
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class CallInvite implements Parcelable {

    private final String from;
    private final Map<String, String> customParameters;

    /** The invite that a push message brings on a device. */
    public CallInvite(String from, Map<String, String> customParameters) {
        this.from = from;
        this.customParameters = customParameters;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getCustomParameters() {
        return customParameters;
    }

    public Call accept(Context context, Call.Listener listener) {
        return new Call(from, listener, null);
    }

    /** On a device this tells the caller's side; here there is no one to tell. */
    public void reject(Context context) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeMap(customParameters);
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel in) {
            Map<String, String> parameters = new HashMap<>();
            String from = in.readString();
            in.readMap(parameters, String.class.getClassLoader());
            return new CallInvite(from, parameters);
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
