// Stand-in for the card reader's SDK: a connected reader, whose modules answer from the simulated reader (com.newland.me).
package com.newland.mtype;

import com.newland.mtype.module.common.manage.BatteryEntity;
import com.newland.mtype.tlv.TLVPackage;

public interface Device {
	Module getStandardModule(ModuleType type);

	boolean isAlive();

	void cancelCurrentExecute();

	void destroy();

	BatteryEntity getBatteryEntity();

	/** battery charge in percent, as decimal text */
	String getBatteryLevel();

	/** the reader's stored parameter under tag, as a TLV package (no value when not stored) */
	TLVPackage getDeviceParams(int tag);

	/** stores every tag of params on the reader */
	void setDeviceParams(TLVPackage params);
}
