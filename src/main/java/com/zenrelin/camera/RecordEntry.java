/*
 * Recording entry that keeps only a status, starting at 0, and a date; the other setters take
 * their values and discard them.
 */
package com.zenrelin.camera;

import java.util.Date;

public class RecordEntry implements Comparable<RecordEntry> {
	private int status;
	private Date date;

	public RecordEntry(SensorType camera, String name, String url, String logo, Date date) {
		status = 0;
		setDevice(camera);
		setFileName(name);
		setUrl(url);
		setPath(logo);
		setDate(date);
	}

/**
 * Sorts newest first: an entry with a later date returns -1, so Collections.sort places it before
 * an earlier one, and equal times give 0. Both dates must be non-null.
 */
@Override
	public int compareTo(RecordEntry another) {
		if (this.date.getTime() > another.getDate().getTime())
			return -1;
		else if (this.date.getTime() < another.getDate().getTime())
			return 1;
		else
			return 0;
	}

	public int getStatus() {
		return status;
	}

	public Date getDate() {
		return date;
	}

	public void setDevice(SensorType device) {

	}

	public void setFileName(String fileName) {

	}

	public void setSize(int size) {

	}

	public void setDuration(int duration) {

	}

	public void setUrl(String url) {

	}

	public void setPath(String logo) {

	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
