/*
 * Holds one call_history row, filled column by column by DatabaseHandler.getCallHistory. It is
 * Serializable so a whole record can travel as an Intent extra. Every field is final and set only
 * in the constructor, and the getters just return those values.
 */
package com.hk.miroro;

import java.io.Serializable;

/**
 * One row of the call-history table: a recorded call, passed to PlayerActivity in an Intent.
 */
public class CallRecord implements Serializable {

	/**
	 * A fixed serial version keeps serialized records readable as Intent extras.
	 */
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String name;
	private final String number;
	/** Epoch milliseconds, as a string. */
	private final String callTime;
	private final String recordPath;
	/** "NA" when the call has no contact photo. */
	private final String photoUri;

	public CallRecord(int id, String name, String number, String callTime, String recordPath,
			String photoUri) {
		this.id = id;
		this.name = name;
		this.number = number;
		this.callTime = callTime;
		this.recordPath = recordPath;
		this.photoUri = photoUri;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getCallTime() {
		return callTime;
	}

	public String getRecordPath() {
		return recordPath;
	}

	public String getPhotoUri() {
		return photoUri;
	}
}
