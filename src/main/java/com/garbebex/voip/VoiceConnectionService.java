package com.garbebex.voip;

import android.content.Intent;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * The Telecom ConnectionService of the self-managed phone account that both call services
 * register. It makes the Connection of the current call, incoming or outgoing, and keeps it until
 * released.
 */
public class VoiceConnectionService extends ConnectionService {

    private static Connection connection;

    public static Connection getConnection() {
        return connection;
    }

    public static void releaseConnection() {
        if (connection != null) {
            connection.destroy();
            connection = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sent by VoipPlugin.hangup once the connection is disconnected.
        if (intent != null && "ACTION_DISCONNECT_CALL".equals(intent.getAction())) {
            releaseConnection();
        }
        return START_NOT_STICKY;
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        createConnection(request).setRinging();
        return connection;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        createConnection(request).setDialing();
        return connection;
    }

    private Connection createConnection(ConnectionRequest request) {
        connection = new Connection() {
        };
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        connection.setAudioModeIsVoip(true);
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        return connection;
    }
}
