package com.jalnolia.ftdi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnolia.config.DeviceCommands;
import com.jalnolia.util.PacketParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Controller for an FTDI serial device. Results are reported to the handler
 * as messages.
 */
public class FtdiController
{
    /**
     * Static, so it is shared by every controller; each call to open() replaces it.
     */
    static public com.c.a.b driver   = null;
    private Context context            = null;
    private Handler handler            = null;
    /**
     * Copied into arg1 of every message built in onReceive; close() sets it to -1.
     */
    private int state                  = 0;
    /**
     * Counts file bytes sent so far. sendFileChunk adds one per byte and resumeFromFile steps it
     * back by chunkSize.
     */
    private int offset                 = 0;
    private InputStream inputStream    = null;
    private int chunkSize 			   = 1024;
	private Timer pollTimer		 	   = null;

    /**
     * The opened FTDI device
     */
    public com.c.a.d device     = null;

    /**
     * The number of attached devices, or -1 if there are none
     */
    public int deviceIndex	    = -1;
    /**
     * Gates both the poll timer task and the reconnect attempt inside poll.
     */
    private boolean connected   = false;
    /**
     * Received data reaches onReceive only while this is set. It is set after a write and cleared
     * only by reset.
     */
    private boolean writePending = false;

    // buffer to collect the parts of a message, the FTDI chip may deliver
	// one message in several reads
	private byte[] buffer      = null;
	private int bytesAvailable = 0;
	/**
	 * -1 means the length field of the current message has not been decoded yet.
	 */
	private int expectedLength = -1;
	private boolean headerFound = false;

	// Timer for the response to a write and timer started after data was received
	private Timer timeoutTimer = null;
	private Timer ackTimer	   = null;
	private List<DataListener> listeners;

    public FtdiController(Context context, Handler handler)
    {
        this.context = context;
        this.handler = handler;
    }

	/**
	 * Sets the current state. It is passed as arg1 of the messages
	 * sent to the handler.
	 * @param state The state of the application
	 */

	public void setState(int state){
	    this.state = state;
    }

	/**
     * Handles opening the FTDI device connection.
     * Gets the driver instance, then opens and configures
     * the first device if any is attached.
     * @return Returns true if the device was opened.
     */
    public boolean open()
    {
        // Cleared first so that any failure below leaves it false.
        connected = false;

		try
		{
            driver = com.c.a.b.a(context);
		}
		catch(com.c.a.b.a_2 e)
		{
			Log.e("FTDI_HT", "getInstance fail!!");
		}

        deviceIndex = getDeviceCount();

		if(deviceIndex > 0)
		{
			connected = openDevice();
		}
		else
        {
            connected = false;
        }

        return connected;
    }

    /**
     * Returns the number of attached devices, or -1 if there are none
     */
    public int getDeviceCount()
    {
        // Any count of zero or less becomes -1, so callers only need to test for a value above 0.
        int deviceIndex = driver.b(context);

        if(deviceIndex > 0)
        {
            return deviceIndex;
        }
        else
        {
            return -1;
        }
    }

    private boolean openDevice()
    {
        if(device == null)
        {
            // Always index 0, the first attached device.
            device = driver.a(context, 0);
        }
        else
        {
            // Locked on the same monitor as write, so write never sees the field change between
            // its check and its send.
            synchronized (this)
            {
                device = driver.a(context, 0);
            }
        }

        if(device == null)
        {
            return false;
        }

        if(device.e()) // device is open
        {
            configureDevice();

            return true;
        }

        return false;
    }

	/**
	 * Set the baudrate the serial connection will run at and
	 * the data flow control to use
	 */
	private void configureDevice()
    {
        device.k();

        device.a((byte) 0, (byte) 0);

        // Set Baud rate
        device.a(2000000);

        // Set data characteristics
        device.a((byte)8, (byte)0, (byte)0);

        device.a((short) 0, (byte) 17, (byte) 19);
    }

	/**
	 * Sends data over the serial connection of the FTDI device
	 * and starts the response timeout.
	 * @param data The data to send over the serial connection
	 */
	public void write(byte[] data)
	{
		// An empty array is ignored. No timeout is started and writePending is not set.
		if(data.length > 0)
		{
			synchronized (this)
			{
				if(device == null || !device.e())
				{
					handler.sendEmptyMessage(41561);

					return;
				}

                // Armed before the bytes go out, so a complete reply, which cancels it, cannot
                // arrive ahead of it.
                startTimeout();
				device.b(data, data.length); // method is part of ftdi driver

                writePending = true;
			}
		}
	}

	/**
	 * The polling that this app gives. It checks for available data and, after
	 * a write, sends what it finds to onReceive. Reopens a lost connection.
	 */
	private void poll()
	{
        if(device == null || !device.e())
        {
            if (connected) {
                // Reconnects only if the connection had been up. On failure connected becomes
                // false, so the poll task stops calling poll.
                connected = open();

                if (!connected)
                {
                    handler.sendEmptyMessage(41562);
                }
            }

            return;
        }

		bytesAvailable = device.h();

		if(bytesAvailable > 0)
		{
		    byte[] received = new byte[bytesAvailable];

			if(device == null || !device.e())
			{
				return;
			}

			// The ack timer is restarted after each read, so it fires only 250 ms after the last
			// data arrived.
			cancelAck();

			// The data is always read out. Without a pending write it is dropped.
			device.a(received, bytesAvailable);

            if(writePending)
            {
                onReceive(received);
                startAckTimer();
            }
		}
	}

	/**
	 * Collects the received data into a message. When the message is complete
	 * its checksum is verified and it is reported to the handler or the listeners.
	 * @param bytes The data received from the buffer
	 */
	private void onReceive(byte[] bytes)
	{
		// A read that starts with this byte begins a new message only when none is being
		// collected. Otherwise it is appended like any other part.
		if( DeviceCommands.readDataOnCommand[0] == bytes[0] &&
			!headerFound)
		{
			buffer = bytes;
			headerFound = true;
		}
		else
		{
		    // A continuation arriving with no message started is discarded.
		    if(buffer == null)
            {
                buffer = null;
                headerFound = false;

                return;
            }

            int currentLength = buffer.length;
			int newDataLength = bytes.length;

			buffer = Arrays.copyOf(buffer, currentLength + newDataLength);

			System.arraycopy(bytes, 0, buffer, currentLength, newDataLength);
		}

		// The number of data bytes received is the total minus syncTimeCommand.length and one
		// trailing checksum byte. If that length were 6, a 17-byte buffer would hold 10 data
		// bytes.
		int requiredLength = buffer.length - DeviceCommands.syncTimeCommand.length - 1;

		if(requiredLength > 0)
		{
			// Decoded once per message, the first time the buffer is long enough.
			if(- 1 == expectedLength)
			{
				byte[] lengthBytes = new byte[] { buffer[2], buffer[3], buffer[4], buffer[5]};

                // The length of the data is held in bytes 2 to 5 of the message
                expectedLength = PacketParser.bytesToInt(lengthBytes);
			}

			Message message = handler.obtainMessage();
			message.arg1 = state;

			// The full message has been received
			if(expectedLength == requiredLength && headerFound)
			{
              cancelTimeout();

				byte[] data = new byte[expectedLength];

				// Check the error correction
				if(verifyFrame(buffer, data))
				{
				    // Stays -1 if the reply matches none of the commands below, and then nothing
				    // is sent.
				    message.what = -1;
					message.obj = data;
			
				    // Response to the read data command
                    if( DeviceCommands.readDataOnCommand[1] == buffer[1] &&
                        DeviceCommands.readDataOnCommand[2] == buffer[2])
                    {
                        // Byte 6 is the first data byte. It picks between the two read-data
                        // results.
                        if(DeviceCommands.readDataOnCommand[6] == buffer[6])
                        {
                            message.what = 41567;
                        }
                        else
                        {
                            message.what = 41568;
                        }

                        handler.sendMessage(message);
                    }
                    else if(DeviceCommands.syncTimeCommand[1] == buffer[1])
                    {
                        message.what = 41571;
                        handler.sendMessage(message);
                    }
                    else if(DeviceCommands.pingCommand[1] == buffer[1] )
                    {
                    	notifyListeners(data);
                    }

                }
				else // The checksum failed, the whole message is sent to the handler
				{
				    message.what = 41572;
                    // The whole raw buffer is sent, header and checksum included, not only the
                    // data field.
                    message.obj = buffer;

                    handler.sendMessage(message);
				}

				// This clears the collection buffer so it can receive the next message
				buffer = null;
				headerFound = false;
				expectedLength = -1;
			}
		}
	}

	/**
	 * Closes the connection to the serial device, resets the flags
	 * and closes the FTDI driver
	 */
	public void close()
	{
		connected = false;
		offset    = 0;
		state     = -1;

		// Timers are cancelled before reset, so a pending ack task cannot clear the receive state
		// after the device is closed.
		cancelPoll();
        cancelAck();
		cancelTimeout();
		closeStream();
		reset();
	}

	/**
	 * cancel the poll function
	 */
	public void cancelPoll()
	{
		if(pollTimer != null)
		{
			pollTimer.cancel();
			pollTimer = null;
		}
	}

	/**
	 * Kills the timeout function
	 */
	public void cancelTimeout()
	{
		if(timeoutTimer != null)
		{
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

    /**
     * Kills the ack timer function
     */
    public void cancelAck()
    {
        if(ackTimer != null)
        {
            ackTimer.cancel();
            ackTimer = null;
        }
    }
		
	/**
	 * Closes the device if it is open and clears the receive state
	 */			
	public void reset()
	{
	    if(device != null && device.e())
        {
            device.f();
        }

		writePending  = false;
		bytesAvailable = 0;
		// Forces the next open to count the devices again.
		deviceIndex    = -1;
		expectedLength = -1;
		buffer         = null;
		headerFound    = false;
	}


	/**
	 * closes the current selected comm send device stream
	 */
	public void closeStream()
	{
		if(inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			inputStream = null;
		}
	}
	  
	/**
	 * checks the status of every 2ms. poll(); is called from within this function
	 */
	public void startPolling()
	{
		// Replaces any running poll timer, so only one poll task exists.
		if(pollTimer != null)
		{
			pollTimer.cancel();
			pollTimer = null;
		}

		pollTimer = new Timer();
		pollTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// The timer keeps running while disconnected. It only skips the poll.
				if(connected) { poll(); }
			}
		},
		2L,
		2L);
	}

	/**
	 * Sends a timeout message to the handler after 8 seconds
	 * unless it is cancelled before
	 */
	private void startTimeout()
	{
	    // The Timer is reused. Each call schedules one more 8 s task, and all of them stay pending
	    // until cancelTimeout.
	    if(timeoutTimer == null)
        {
            timeoutTimer  = new Timer();
        }

		timeoutTimer.schedule(new TimerTask()
    	{
    		@Override
			public void run()
    		{
    			// When the timer times out send the message to the handler
    			handler.sendEmptyMessage(41570);
    		}
        },
		8000L);
	}

    private void startAckTimer()
    {
        if(ackTimer == null)
        {
            ackTimer  = new Timer();
        }

        ackTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // When the timer times out send the message to the handler
                handler.sendEmptyMessage(41573);
                // This clears the collection buffer so it can receive the next message
                buffer = null;
                headerFound = false;
                expectedLength = -1;
            }
        },
    	250L);
    }

	/**
	 * Starts sending a file from its beginning
	 */
	public void startFromFile(File file)
	{
		// Replies received during the transfer carry this state in arg1.
		state = 41566;

		try
		{
			inputStream = new BufferedInputStream(new FileInputStream(file));
		}
		catch (FileNotFoundException e)
		{
			// The stream is left as it was, and sendFileChunk tries to open the file again.
			e.printStackTrace();
		}

        sendFileChunk(file);
	}

	/**
	 * Steps the offset back by one chunk and sends the chunk again: the stream is opened anew
	 * and read up to that offset.
	 */
	public void resumeFromFile(File file)
	{
		state = 41566;
		// Steps back by the size of the last chunk, which may be a short final one. An offset of
		// 3072 with 1024-byte chunks becomes 2048.
		offset -= chunkSize;
		closeStream();
		try
		{
			inputStream = new BufferedInputStream(new FileInputStream(file));
			inputStream.skip(offset);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		sendFileChunk(file);
	}

    /**
     * sets a chunk of data to be sent in a message. if the data is all got it will
     * send a message to the handler saying it is done.
     */
    public void sendFileChunk(File file)
    {
        // Setup stream
        if(inputStream == null)
        {
            try
            {
                inputStream = new BufferedInputStream(new FileInputStream(file));
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                return;
            }
        }

        try
        {
            // Configure the chunkSize
            chunkSize = 1024;

            byte[] chunkData = new byte[chunkSize];

            inputStream.mark(offset);
            inputStream.reset();

            int bytesRead = inputStream.read(chunkData);

            if(bytesRead > 0)
            {
                if(bytesRead < chunkSize)
                {
                    chunkSize = bytesRead;
                }

                // Command bytes, a 4-byte length field, the data and one checksum byte. With a
                // 2-byte command, a full chunk makes 1031 bytes.
                byte[] finalData = new byte[DeviceCommands.queryStatusCommand.length + 4 + chunkSize + 1];

                // Only the first two command bytes are copied. The data is placed from index 6 on.
                finalData[0]    = ((byte)(DeviceCommands.queryStatusCommand[0] & 0xff));
                finalData[1]    = ((byte)(DeviceCommands.queryStatusCommand[1] & 0xff));

                // The length field is expected to fill indices 2 to 5.
                byte[] lengthBytes = PacketParser.intToBytesDivide(chunkSize);

                for(int i = 0; i < lengthBytes.length; i++)
                {
                    finalData[2+i] = lengthBytes[i];
                }

                // One progress message per byte, with arg1 holding the running offset. That is
                // 1024 messages for a full chunk.
                for(int i =0; i < chunkSize; i++)
                {
                    finalData[6 + i] = chunkData[i];
                    offset++;

                    Message msg = handler.obtainMessage();
                    msg.what = 41566;
                    msg.arg1 = offset;

                    handler.sendMessage(msg);
                }

                // Computed over the whole array while its last byte is still 0.
                finalData[finalData.length - 1] = PacketParser.checksum(finalData);

                write(finalData);
            }
            else if(- 1 == bytesRead)
            {
                state = 41565;

                Message msg = handler.obtainMessage();
                msg.what = state;
                msg.obj = DeviceCommands.resetCommand;

                handler.sendMessage(msg);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
	 * Copies the data field out of a message and checks the message's checksum
	 * @param bytes The data received from the buffer
	 * @param data Receives the data field of the message
	 * @return Returns whether the checksum of the message is valid
	 */
	public boolean verifyFrame(byte[] bytes, byte[] data)
	{
		// The frame must hold 6 + data.length bytes. The checksum is checked over the whole frame.
		for(int i = 0; i < data.length; i++)
		{
			data[i] = bytes[i + 6];
		}
        boolean checksumPasses = PacketParser.isChecksumValid(bytes);
        return checksumPasses;
	}

    public void addListener(DataListener listener)
    {
    	listeners = new ArrayList<>();
    	listeners.add(listener);
    }

    public void removeListener(DataListener listener)
    {
    	if(listeners == null || listeners.size() == 0){
    		return;
		}
		listeners.clear();
    }

    public void notifyListeners(byte[] data)
    {
		if(listeners == null || listeners.size() == 0){
			return;
		}
		listeners.get(0).onData(data);
    }
}
