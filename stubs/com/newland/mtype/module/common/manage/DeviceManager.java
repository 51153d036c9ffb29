// Stand-in for the card reader's SDK: the reader's management module: reset, clock, firmware.
package com.newland.mtype.module.common.manage;

import com.newland.mtype.Module;

import java.util.Date;

public interface DeviceManager extends Module {
	void reset();

	void setDeviceDate(Date date);

	/** START begins an image with data, UPDATING adds data, END installs the image */
	UpdateAppResult UpdateAppOrFirmware(UpdateAppState state, byte[] data);
}
