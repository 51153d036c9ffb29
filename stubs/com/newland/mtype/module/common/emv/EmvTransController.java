// Stand-in for the card reader's SDK: one contact EMV transaction run by the reader's kernel; it reports through its listener.
package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;

public interface EmvTransController {
	/** @param amount in major units */
	void startEmvUMS(int processingCode, int innerCode, BigDecimal amount, String orderId, String identifier, boolean forceOnline, byte[] flowbcd);

	void secondIssuance(SecondIssuanceRequest request);

	void finishEmv();

	void cancelEmv();
}
