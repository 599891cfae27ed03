/*
 * A process-wide singleton that owns the UI-facing messenger, a background HandlerThread and at
 * most one EcgSession. init must succeed before connect: it stores the context, builds the
 * messenger on the caller's handler and starts the looper that connect hands to each new session.
 * Recording and state queries forward to the session and return false when there is no session or
 * it is not connected. release tears the session and thread down, and init must then run again.
 */
package com.melnovio.cheroecg;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.melnovio.cheroecg.bluetooth.EcgDevice;
import com.melnovio.cheroecg.bluetooth.scanner.BleScanner;

public class EcgManager {
    private static final EcgManager instance = new EcgManager();

    private Context context;
    private Handler uiHandler;
    private Handler processingHandler;
    private HandlerThread processingThread;
    private EcgMessenger messenger;
    private EcgSession session;

    private EcgManager() {}

    public static EcgManager getInstance() {
        return instance;
    }

    /**
     * Compares the new device's address with the current session's device, so repeated calls for
     * the same device reuse one session and only call connect on it again.
     */
    public void connect(EcgDevice device) {
        if (session == null) {
            session = new EcgSession(
                context,
                device,
                processingHandler.getLooper(),
                processingHandler
            );
        } else if (!session.getDevice().address.equals(device.address)) {
            // A different device replaces the current session
            session.shutdown();
            session = new EcgSession(
                context,
                device,
                processingHandler.getLooper(),
                processingHandler
            );
        }
        // Runs in every case, including when the session is reused, so calling connect for the
        // current device retries the connection.
        session.connect();
    }

    public boolean init(Handler handler, Context ctx) {
        // On false nothing is set, so the handlers and messenger keep their previous values, which
        // are null on a first call.
        if (handler == null || ctx == null) return false;

        uiHandler = handler;
        context = ctx;
        messenger = new EcgMessenger(uiHandler);

        // Parsing gets its own thread so packet decoding stays off the UI thread; the session
        // receives this handler and its looper.
        processingThread = new HandlerThread("ecgProcessor");
        processingThread.start();
        processingHandler = new Handler(processingThread.getLooper());

        return true;
    }

    /**
     * Shuts the session down, as its parser runs on the processing looper that quits here; the
     * messenger stays, and init must be called again before a new connect.
     */
    public void release() {
        if (session != null) session.shutdown();
        session = null;
        context = null;
        // Drops every pending message on the UI handler, including events the messenger has queued
        // but not yet delivered.
        if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);
        if (processingHandler != null) processingHandler.removeCallbacksAndMessages(null);
        if (processingThread != null) processingThread.quit();
    }

    public EcgMessenger getMessenger() {
        return messenger;
    }

    public void stopScan() {
        // Uses the stored context, which release sets to null, so calling this after release
        // passes null to BleScanner.
        BleScanner.getInstance(context).stopScan();
    }

    public void disconnect() {
        if (session != null) session.disconnect();
    }

    public boolean startRecording() {
        if (session != null && session.isConnected()) {
            session.startStreaming();
            return true;
        }
        return false;
    }

    public boolean stopRecording() {
        if (session != null && session.isConnected()) {
            session.stopStreaming();
            return true;
        }
        return false;
    }

    public boolean isConnected() {
        return session != null && session.isConnected();
    }
}
