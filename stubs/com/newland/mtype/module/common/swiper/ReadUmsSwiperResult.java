// Stand-in for the card reader's SDK: what a swipe read.
package com.newland.mtype.module.common.swiper;

import com.newland.mtype.util.ISOUtils;

public class ReadUmsSwiperResult {
	private final SwipRespCode resultCode;
	private final byte[] validAndServiceCode;
	private final String ksn;
	private final SwiperAccount account;
	private final byte[] secondTrackData;
	private final byte[] additionData;

	/**
	 * @param validAndServiceCode expiry YYMM and service code, 7 ASCII bytes
	 * @param additionData 2-byte length, cardholder name, 16 random bytes
	 */
	public ReadUmsSwiperResult(SwipRespCode resultCode, byte[] validAndServiceCode, String ksn, SwiperAccount account,
			byte[] secondTrackData, byte[] additionData) {
		this.resultCode = resultCode;
		this.validAndServiceCode = validAndServiceCode;
		this.ksn = ksn;
		this.account = account;
		this.secondTrackData = secondTrackData;
		this.additionData = additionData;
	}

	public SwipRespCode getResultCode() {
		return resultCode;
	}

	public byte[] getSecondTrackValidAndSeriveCode() {
		return validAndServiceCode;
	}

	public String getKsn() {
		return ksn;
	}

	public SwiperAccount getAccount() {
		return account;
	}

	public byte[] getSecondTrackData() {
		return secondTrackData;
	}

	public byte[] getAdditionData() {
		return additionData;
	}

	@Override
	public String toString() {
		return "ReadUmsSwiperResult[" + resultCode + ", account=" + (account == null ? null : account.getAcctNo())
				+ ", track2=" + (secondTrackData == null ? null : ISOUtils.hexString(secondTrackData)) + "]";
	}
}
