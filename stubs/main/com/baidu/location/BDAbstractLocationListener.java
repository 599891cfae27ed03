package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's listener type (the real SDK carries native code that does
 * not load here). This machine has no location device, so no location is ever delivered.
 */
public abstract class BDAbstractLocationListener {
}
