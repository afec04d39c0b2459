package com.belterix.dj.model;

import java.io.Serializable;

/**
 * The device table has no note or signal column, and DeviceDao never sets them. Devices read
 * from the database keep null and 0.
 */
public class Device implements Serializable {
	private int id;
	private String address;
	private String addTime;
	private String updateTime;
	private String name;
	private String note;
	private int signal;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public int getSignal() {
		return signal;
	}
}
