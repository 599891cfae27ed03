/*
 * Serializable holder for two strings, each set through a setter and null until then.
 */
package com.jalnolia.model;

import java.io.Serializable;

public class StringPair implements Serializable {
	
	public StringPair(){
		
	}
	
	private String first;
	private String second;
	public void setFirst(String first){
		this.first = first;
	}
	
	public void setSecond(String second){
		this.second=second;
	}

}
