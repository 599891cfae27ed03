/*
 * Ties one device's BLE connection to a parser and to the app-wide messenger. The constructor
 * opens an EcgConnection, gives it a handler on the main looper, and starts a ParseController for
 * the device's version on the processing handler. Connection events arrive as messages whose what
 * code picks a branch in dispatch: data packets go to the parser, while control replies and status
 * changes are relayed through EcgManager's messenger. A status of started also begins a two-second
 * heartbeat that runs while connected. startStreaming and stopStreaming write short commands to
 * the control characteristic.
 */
package com.melnovio.cheroecg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melnovio.cheroecg.bluetooth.DataPacket;
import com.melnovio.cheroecg.bluetooth.EcgConnection;
import com.melnovio.cheroecg.bluetooth.EcgDevice;
import com.melnovio.cheroecg.bluetooth.GattEvent;
import com.melnovio.cheroecg.parser.ParseController;

import java.util.UUID;

public class EcgSession {
    /**
     * The notification and every command write address characteristics under this service.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    public static final UUID DATA_UUID    = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    public static final UUID CONTROL_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9");

    private Context context;
    private EcgDevice device;
    private EcgConnection connection;
    private ParseController processor;
    private Handler handler;

    public EcgSession(Context context, EcgDevice device, Looper looper, Handler parseHandler) {
        this.context = context;
        this.device = device;
        this.connection = new EcgConnection(context, device);

        // The handler is built on the main looper, so dispatch, the parser feed call and the
        // heartbeat all run on the main thread.
        createHandler(Looper.getMainLooper());
        // Must come after createHandler, or the connection would be given a null handler.
        connection.setHandler(handler);

        processor = new ParseController(parseHandler);
        // The parser is started before any connection exists, using the device's version.
        processor.startParser(this.device.version);
    }

    private void createHandler(Looper looper) {
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                dispatch(msg);
            }
        };
    }

    private void dispatch(Message msg) {
        // Codes not listed here are ignored.
        switch (msg.what) {
            case 6:
                handleDataPacket(msg);
                break;
            case 2:
                reportStarted();
                break;
            case 1:
                reportStopped();
                break;
            case 0:
                reportPaused();
                break;
            case 5:
                handleCommandResponse(msg);
                break;
            case 10:
                handleSampleMessage(msg);
                break;
            case 12:
                enableNotifications(msg);
                break;
        }
    }

    private void enableNotifications(Message msg) {
        if (connection != null) {
            connection.setNotification(SERVICE_UUID, DATA_UUID, true);
        }
    }

    // Interprets the first byte written back on the control characteristic
    private void handleCommandResponse(Message msg) {
        GattEvent resp = (GattEvent) msg.obj;
        // Replies from other characteristics, and empty or null values, produce no event.
        if (resp.characteristic != null && resp.characteristic.getUuid().equals(CONTROL_UUID)) {
            byte[] val = resp.characteristic.getValue();
            if (val != null && val.length > 0) {
                // 3 and 5 are the two start codes the payload builders write, and 4 is the stop
                // code, so these branches match echoes of this class's own commands.
                if (val[0] == 3 || val[0] == 5) {
                    notifyReady();
                } else if (val[0] == 4) {
                    notifyStopped();
                }
            }
        }
    }

    private void handleDataPacket(Message msg) {
        DataPacket data = (DataPacket) msg.obj;
        if (processor != null) {
            processor.feedData(data);
        }
    }

    private void handleSampleMessage(Message msg) {
        GattEvent sample = (GattEvent) msg.obj;
        // Relays the raw value boxed in obj under 0x401. This assumes EcgManager was initialised,
        // since getMessenger returns null before init.
        EcgManager.getInstance().getMessenger().sendValue(sample.value);
    }

    private void sendStopCommand() {
        if (connection != null) {
            byte[] cmd = new byte[] { (byte) 4 };
            connection.write(SERVICE_UUID, CONTROL_UUID, cmd);
        }
    }

    private void sendStartCommand() {
        if (connection != null) {
            byte[] cmd;
            // Version 3 and above gets two bytes with the counter appended; for example, with
            // enabled true and counter 7 the payload is {3, 7}. Older versions get only {3}.
            if (device.version >= 3) {
                cmd = buildStartPayload();
            } else {
                int sampleRate = device.version;
                cmd = buildLegacyStartPayload();
            }
            connection.write(SERVICE_UUID, CONTROL_UUID, cmd);
        }
    }

    private byte[] buildStartPayload() {
        byte[] payload = new byte[2];
        if (EcgConfig.isEnabled()) {
            payload[0] = (byte) 3;
        } else {
            payload[0] = (byte) 5;
        }
        payload[1] = (byte) EcgConfig.counter;
        return payload;
    }

    private byte[] buildLegacyStartPayload() {
        byte[] payload = new byte[1];
        if (EcgConfig.isEnabled()) {
            payload[0] = (byte) 3;
        } else {
            payload[0] = (byte) 5;
        }
        return payload;
    }

    private void reportStarted() {
        EcgManager.getInstance().getMessenger().requestStatus();
        scheduleHeartbeat();
    }

    // Repeats every two seconds for as long as the connection stays up
    private void scheduleHeartbeat() {
        // Each run posts the next one, and the chain ends at the first tick after the connection
        // drops. Every started status begins its own chain, so two starts give two heartbeats per
        // interval.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    connection.sendHeartbeat();
                    scheduleHeartbeat();
                }
            }
        }, 2000L);
    }

    private void reportStopped() {
        EcgManager.getInstance().getMessenger().sendStop();
    }

    private void reportPaused() {
        EcgManager.getInstance().getMessenger().sendPause();
    }

    private void notifyReady() {
        EcgManager.getInstance().getMessenger().sendFlag(true);
    }

    private void notifyStopped() {
        EcgManager.getInstance().getMessenger().sendEnabled(true);
    }

    public EcgDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public void connect() {
        connection.connect();
    }

    public void disconnect() {
        connection.disconnect();
    }

    public void startStreaming() {
        if (connection.isConnected()) {
            sendStartCommand();
            if (processor != null) {
                processor.pause();
            }
        }
    }

    public void stopStreaming() {
        if (connection.isConnected()) {
            sendStopCommand();
        }
    }

    /**
     * Disconnects first, then stops the parser, so no new packets are fed to a stopped parser
     * through this connection.
     */
    public void shutdown() {
        connection.disconnect();
        if (processor != null) {
            processor.stop();
        }
    }
}
