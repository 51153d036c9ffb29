// Stand-in for the card reader's SDK: a powered-on contactless card.
package com.newland.mtype.module.common.quickpass;

public class QPResult {
	private final byte[] cardSerialNo;

	public QPResult(byte[] cardSerialNo) {
		this.cardSerialNo = cardSerialNo;
	}

	public byte[] getCardSerialNo() {
		return cardSerialNo;
	}
}
