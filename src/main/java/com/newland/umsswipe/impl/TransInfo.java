package com.newland.umsswipe.impl;

/**
 * One record of a card's transaction log.
 */
public class TransInfo {
	private final String trmn;
	private final long anmout;
	private final String type;
	private final String time;

	/**
	 * Package-private, so records are built only within this package, as TransInfoUtil does.
	 */
	TransInfo(String trmn, long anmout, String type, String time) {
		this.trmn = trmn;
		this.anmout = anmout;
		this.type = type;
		this.time = time;
	}

	/** merchant name */
	public String getTrmn() {
		return trmn;
	}

	/** amount in minor units */
	public long getAnmout() {
		return anmout;
	}

	/** transaction type (tag 9C) as hex */
	public String getType() {
		return type;
	}

	/** date and time, yyMMddHHmmss */
	public String getTime() {
		return time;
	}

	@Override
	public String toString() {
		return "TransInfo[merchant=" + trmn + ", amount=" + anmout + ", type=" + type + ", time=" + time + "]";
	}
}
