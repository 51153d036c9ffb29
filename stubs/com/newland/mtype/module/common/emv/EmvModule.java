// Stand-in for the card reader's SDK: the EMV module: AIDs, CA keys (RIDs) and the contact EMV kernel.
package com.newland.mtype.module.common.emv;

import com.newland.mtype.Module;

public interface EmvModule extends Module {
	boolean hasAid();

	boolean hasRid();

	void clearAllAID();

	void deleteAID(byte[] aid);

	void addAID(byte[] aid);

	/** removes the CA keys of rid, or all of them when rid is null */
	void clearAllCAPublicKey(byte[] rid);

	void delRid(byte[] rid);

	void addCAPublicKey(byte[] rid, CAPublicKey key);

	EmvTransController getEmvTransController(EmvControllerListener listener);

	byte[] getLastTransactionInfo(InfoType type);
}
