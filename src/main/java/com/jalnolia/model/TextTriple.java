/*
 * Three public strings, null until assigned, with a no-argument constructor.
 */
package com.jalnolia.model;

public class TextTriple {
    public String first;
    public String second;
    public String third;

    public TextTriple() {
    }
}
