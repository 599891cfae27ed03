/*
 * Mutable holder for one attachment: a key, a name, raw bytes and a type string. All fields are
 * public and stored as passed, and the byte array is kept without copying.
 */
package com.jalnolia.model;

public class Attachment {
    public String key;
    public String name;
    public byte[] data;
    public String type;

    public Attachment(String key, String name, byte[] data, String type) {
        this.key = key;
        this.name = name;
        this.data = data;
        this.type = type;
    }
}
