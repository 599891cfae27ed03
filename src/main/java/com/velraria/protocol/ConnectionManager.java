/*
 * Owns the three workers of a connection: a DataReceiver filling the shared byte buffer from the
 * port, a CommandParser draining it into the listener, and a CommandSender writing through the
 * writer. start replaces the sender and parser with fresh threads on each call, but replaces the
 * receiver only while running is false. stop tears down all three.
 */
package com.velraria.protocol;

import com.velraria.core.DataModel;
import com.velraria.core.PortReader;
import com.velraria.core.PortWriter;

/**
 * Process receiving data
 */
public class ConnectionManager {
    private PortReader port;
    private PortWriter writer;
    private ProtocolListener listener;

    private DataReceiver receiver;
    private CommandParser analyser;
    private CommandSender sender;

    private boolean running;

	/**
	 * constructor
	 * @param port port object
	 * @param writer data writer
	 * @param listener serial data listener
	 */
    public ConnectionManager(PortReader port, PortWriter writer,
    		ProtocolListener listener) {

    	this.port = port;
    	this.writer = writer;
		this.listener = listener;
    }

	/**
	 * start
	 */
    public void start() {
    	if (!running) {
    		if (receiver != null) {
				receiver.stop();
				receiver = null;
    		}
    		
    		receiver = new DataReceiver(this.port, this.listener);
			receiver.start();
    	}

    	if (sender != null) {
    		sender.terminate();
    		sender = null;
    	}
    	sender = new CommandSender(this.writer);
    	sender.setName("sendcmd thread");
    	sender.start();
    	
    	if (analyser != null) {
    		analyser.terminate();
    		analyser = null;
    	}
    	
    	analyser = new CommandParser(listener);
    	analyser.setName("analyse thread");
		analyser.start();
    }

	/**
	 * stop
	 */
    public void stop() {
		if (receiver != null) {
			receiver.stop();
			receiver = null;
		}

		if (analyser != null) {
			analyser.terminate();
			analyser = null;
		}

    	if (sender != null) {
    		sender.terminate();
    		sender = null;
    	}
    } 

    // Keeps requesting until a sensor value frame has been received.
    public void startHeartbeat() {
    	// Runs on its own thread: it clears DataModel.responseReceived, then requests status every
    	// 100 ms until a 0x51 frame makes CommandParser set the flag. Nothing starts unless start
    	// has created a sender.
    	if (sender != null) {
    		new Thread() {

				@Override
    			public void run() {
    				DataModel.responseReceived = false;
    				while (!DataModel.responseReceived) {
						CommandSender.requestStatus();
    					try {
							Thread.sleep(100);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    				}
    			}

    		}.start();
    	}
    }
}
