package com.velraria.protocol;

import com.velraria.core.BaseThread;
import com.velraria.core.PortReader;

import java.util.Vector;

/**
 * Serial data receiver
 */
public class DataReceiver {

	/**
	 * port object
	 */
    private PortReader port;
	/**
	 * data process listener
	 */
    private ProtocolListener listener;
	/**
	 * Is data receiving.
	 */
	public static boolean reading = true;
	/**
	 * bytes read from the port, waiting to be parsed.
	 */
	public static Vector<Byte> receivedBytes = new Vector<Byte>();
	private ReadThread readThread;
	
	/**
	 * constructor
	 * @param port port object
	 * @param listener serial data listener
	 */
    public DataReceiver(PortReader port,
    		ProtocolListener listener) {
    	this.port = port;
    	this.listener = listener;
    }

	/**
	 * start
	 */
    public void start() {
    	if (readThread != null) {
    		readThread.terminate();
    		readThread = null;
    	}
    	readThread = new ReadThread();
    	readThread.start();
    }

	/**
	 * stop
	 */
    public void stop() {
    	if (readThread != null) {
    		readThread.terminate();
    		readThread = null;
    	}
    } 

	/**
	 * reads bytes from the port into the shared buffer
	 */
    protected class ReadThread extends BaseThread {
    	
		private byte[] buffer = new byte[64];

		@Override
		public void run() {
			super.run();
			setName(this.getClass().toString());
			reading = true;
			try  {
				synchronized (this) {
					while (!stopped && port != null) {
						if (paused) {
							this.wait();
						}
						
						int len = port.read(this.buffer);
						
						for(int i = 0; i < len; i++){
							receivedBytes.add(buffer[i]);
						}
					}
				}
			} catch (Exception e) {
				listener.onConnectionLost();
				e.printStackTrace();
			}
			finally {
				reading = false;
			}
        } 
    } 
}
