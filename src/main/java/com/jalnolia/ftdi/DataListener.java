package com.jalnolia.ftdi;

/**
 * Simple event listener for the data events
 */
public interface DataListener
{
    /**
     * Receives only the data field of a verified reply to the ping command, without its six
     * leading bytes.
     */
    public void onData(byte[] data);
}
