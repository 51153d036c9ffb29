// Stand-in for the card reader's SDK: the contactless (qPBOC) kernel.
package com.newland.mtype.module.common.emv;

import com.newland.mtype.Module;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public interface QPBOCModule extends Module {
	/** runs the contactless transaction with the card in the field and returns its data */
	EmvTransInfo startQPBOCByUMS1(int innerProcessingCode, BigDecimal amount, byte[] flowbcd, long timeout, TimeUnit unit, String orderId, String identifier, boolean isOnline);
}
