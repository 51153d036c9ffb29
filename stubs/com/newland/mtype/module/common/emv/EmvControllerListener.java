// Stand-in for the card reader's SDK: what the EMV kernel asks and tells during a transaction.
package com.newland.mtype.module.common.emv;

public interface EmvControllerListener {
	void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo context) throws Exception;

	void onRequestPinEntry(EmvTransController controller, EmvTransInfo context) throws Exception;

	void onRequestOnline(EmvTransController controller, EmvTransInfo context) throws Exception;

	void onEmvFinished(boolean isSuccess, EmvTransInfo context, boolean wentOnline) throws Exception;

	void onFallback(EmvTransInfo context) throws Exception;

	void onError(EmvTransController controller, Exception e);

	void onRequestSelectApplication(EmvTransController controller, EmvTransInfo context) throws Exception;
}
