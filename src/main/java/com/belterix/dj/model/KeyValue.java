/*
 * Holds one string key with one string value; Serializable, so an instance can travel in an Intent
 * extra.
 */
package com.belterix.dj.model;

import java.io.Serializable;

public class KeyValue implements Serializable {
	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
