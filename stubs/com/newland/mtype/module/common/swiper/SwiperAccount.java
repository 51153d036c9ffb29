// Stand-in for the card reader's SDK: the account a swipe read: masked PAN and the hash id the PIN pad finds it by.
package com.newland.mtype.module.common.swiper;

public class SwiperAccount {
	private final String acctNo;
	private final String acctHashId;

	public SwiperAccount(String acctNo, String acctHashId) {
		this.acctNo = acctNo;
		this.acctHashId = acctHashId;
	}

	public String getAcctNo() {
		return acctNo;
	}

	public String getAcctHashId() {
		return acctHashId;
	}
}
