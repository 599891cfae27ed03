/*
 * Mutable pair of ints with getters and setters; both values start at zero.
 */
package com.jalnolia.model;

//整型二元组
public class IntPair {
	
	public IntPair(){
		
	}
	
	public int getFirst(){
		return this.first;
	}
	public void setFirst(int first){
		this.first = first;
	}
	
	public int getSecond(){
		return this.second;
	}
	public void setSecond(int second){
		this.second = second;
	}
	
	private int first;
	private int second;

}
