package com.zentenia.java.util;

// marker interface to know whether this object is local or not
public interface LocalObjectIf {
	
}
