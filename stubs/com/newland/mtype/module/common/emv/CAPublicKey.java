// Stand-in for the card reader's SDK: a certification authority public key.
package com.newland.mtype.module.common.emv;

public class CAPublicKey {
	public final int index;
	public final int hashAlgorithm;
	public final int keyAlgorithm;
	public final byte[] modulus;
	public final byte[] exponent;
	public final String expiry;

	public CAPublicKey(int index, int hashAlgorithm, int keyAlgorithm, byte[] modulus, byte[] exponent, byte[] checksum, String expiry) {
		this.index = index;
		this.hashAlgorithm = hashAlgorithm;
		this.keyAlgorithm = keyAlgorithm;
		this.modulus = modulus;
		this.exponent = exponent;
		this.expiry = expiry;
	}
}
