// Stand-in for the card reader's SDK: the reader's identity, versions, capabilities and KSNs.
package com.newland.mtype.module.common.security;

public class GetDeviceInfo {
	public String bootVersion;
	public String firmwareVersion;
	public String appVersion;
	/** capability bits: 0x40 Bluetooth, 0x08 IC, 0x04 RF, 0x02 printer, 0x01 LCD */
	public int deviceState;
	public String csn;
	public String sn;
	public byte[] manufacturerId;
	public byte[] productId;
	public String trackKsn;
	public String pbocKsn;
	public String pinKsn;

	public String getBootVersion() {
		return bootVersion;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public int getDeviceState() {
		return deviceState;
	}

	public String getCsn() {
		return csn;
	}

	public String getSn() {
		return sn;
	}

	public byte[] getManufacturerId() {
		return manufacturerId;
	}

	public byte[] getProductId() {
		return productId;
	}

	public String getTrackKsn() {
		return trackKsn;
	}

	public String getPbocKsn() {
		return pbocKsn;
	}

	public String getPinKsn() {
		return pinKsn;
	}
}
