/*
 * Holds three public int arrays, each null until assigned.
 */
package com.jalnolia.model;

public class IntArrayTriple {
	public IntArrayTriple(){
		
	}
	public int[] first;
	public int[] second;
	public int[] third;

}
