/*
 * Serializable holder for three strings with getters and setters, each null until it is set.
 */
package com.jalnolia.model;

import java.io.Serializable;

public class StringTriple implements Serializable{
	
	public StringTriple(){}
	
	public String getFirst(){
		return this.first;
	}
	public void setFirst(String first){
		this.first = first;
	}
	
	public String getSecond(){
		return this.second;
	}
	/**
	 * The parameter named third is stored in second.
	 */
	public void setSecond(String third){
		this.second = third;
	}
	
	public String getThird(){
		return this.third;
	}
	public void setThird(String third){
		this.third = third;
	}
	
	private String first;
	private String second;
	private String third;
}
