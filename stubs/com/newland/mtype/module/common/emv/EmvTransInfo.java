// Stand-in for the card reader's SDK: what an EMV or qPBOC kernel run gathered: its result code and the EMV data elements by tag.
package com.newland.mtype.module.common.emv;

import com.newland.mtype.util.ISOUtils;

import java.util.Map;

public class EmvTransInfo {
	private final int executeRslt;
	private final Map<Integer, byte[]> tags;
	private final byte[] ksn;
	private final byte[] ic55;
	private final byte[] pbocLog;

	/**
	 * @param ksn the pboc KSN (10 bytes) followed by the track KSN (10 bytes)
	 * @param ic55 the field 55 data (online request) or [len][TC][len][script] (after the second issuance)
	 */
	public EmvTransInfo(int executeRslt, Map<Integer, byte[]> tags, byte[] ksn, byte[] ic55, byte[] pbocLog) {
		this.executeRslt = executeRslt;
		this.tags = tags;
		this.ksn = ksn;
		this.ic55 = ic55;
		this.pbocLog = pbocLog;
	}

	private String hex(int tag) {
		byte[] v = tags.get(tag);
		return v == null ? null : ISOUtils.hexString(v);
	}

	public int getExecuteRslt() {
		return executeRslt;
	}

	public String getCardNo() {
		String pan = hex(0x5A);
		return pan == null ? null : pan.replace("F", "");
	}

	public String getCardSequenceNumber() {
		return hex(0x5F34);
	}

	/** YYMMDD */
	public String getCardExpirationDate() {
		return hex(0x5F24);
	}

	public byte[] getKsn() {
		return ksn;
	}

	public byte[] getEncript_ic55_data() {
		return ic55;
	}

	public byte[] getTrack_2_eqv_data() {
		return tags.get(0x57);
	}

	/** minor units */
	public String getAmountAuthorisedNumeric() {
		return hex(0x9F02);
	}

	public byte[] getApp_lab() {
		return tags.get(0x50);
	}

	public byte[] getAid_terminal() {
		return tags.get(0x9F06);
	}

	public byte[] getAppCryptogram() {
		return tags.get(0x9F26);
	}

	public byte[] getTerminalVerificationResults() {
		return tags.get(0x95);
	}

	public byte[] getTSI() {
		return tags.get(0x9B);
	}

	public byte[] getUnpredictableNumber() {
		return tags.get(0x9F37);
	}

	public byte[] getAppTransactionCounter() {
		return tags.get(0x9F36);
	}

	public byte[] getApplicationInterchangeProfile() {
		return tags.get(0x82);
	}

	public byte[] getCvmRslt() {
		return tags.get(0x9F34);
	}

	public byte[] getTerminal_capabilities() {
		return tags.get(0x9F33);
	}

	public byte[] getIssuerApplicationData() {
		return tags.get(0x9F10);
	}

	/** electronic cash balance, minor units */
	public String getPbocCardFunds() {
		return hex(0x9F79);
	}

	public byte[] getCloadlimit() {
		return tags.get(0x9F77);
	}

	public byte[] getSinglelimit() {
		return tags.get(0x9F78);
	}

	/** the card's transaction log records */
	public byte[] getPbocLog() {
		return pbocLog;
	}

	/** card transaction qualifiers */
	public byte[] getCdcvm() {
		return tags.get(0x9F6C);
	}

	public String getCurrencyCodeA() {
		return hex(0xDF71);
	}

	public String getCurrencyCodeB() {
		return hex(0x9F51);
	}

	public byte[] getDedicatedFileName() {
		return tags.get(0x84);
	}

	/** HHmmss */
	public String getTransaction_time() {
		return hex(0x9F21);
	}

	/** yyMMdd */
	public String getTransactionDate() {
		return hex(0x9A);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("EmvTransInfo[result=").append(executeRslt);
		for (Map.Entry<Integer, byte[]> e : tags.entrySet()) {
			sb.append(", ").append(Integer.toHexString(e.getKey()).toUpperCase()).append('=').append(ISOUtils.hexString(e.getValue()));
		}
		return sb.append(']').toString();
	}
}
