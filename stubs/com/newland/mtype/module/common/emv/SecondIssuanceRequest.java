// Stand-in for the card reader's SDK: the issuer's answer handed back to the card.
package com.newland.mtype.module.common.emv;

import com.newland.mtype.util.ISOUtils;

public class SecondIssuanceRequest {
	private String authorisationResponseCode;
	private byte[] enIC55;
	private byte[] authorisationCode;
	private byte[] pbocKsn;

	public void setAuthorisationResponseCode(String code) {
		authorisationResponseCode = code;
	}

	public String getAuthorisationResponseCode() {
		return authorisationResponseCode;
	}

	public void setEnIC55(byte[] ic55) {
		enIC55 = ic55;
	}

	public byte[] getEnIC55() {
		return enIC55;
	}

	public void setAuthorisationCode(byte[] code) {
		authorisationCode = code;
	}

	public void setPbocKsn(byte[] ksn) {
		pbocKsn = ksn;
	}

	@Override
	public String toString() {
		return "SecondIssuanceRequest[respCode=" + authorisationResponseCode
				+ ", ic55=" + (enIC55 == null ? "" : ISOUtils.hexString(enIC55))
				+ ", authCode=" + (authorisationCode == null ? "" : new String(authorisationCode))
				+ ", ksn=" + (pbocKsn == null ? "" : ISOUtils.hexString(pbocKsn)) + "]";
	}
}
