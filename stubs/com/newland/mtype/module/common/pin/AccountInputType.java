// Stand-in for the card reader's SDK: how the account for a PIN block is given: the PAN, or the hash id of the card last swiped.
package com.newland.mtype.module.common.pin;

public enum AccountInputType {
	USE_ACCOUNT, USE_ACCT_HASH
}
