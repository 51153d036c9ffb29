// Stand-in for the card reader's SDK: the simulated reader's EMV module, contact kernel and contactless (qPBOC) kernel.
package com.newland.me;

import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.InfoType;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Result codes: 0 approved offline, 15 online processing needed, 249 electronic cash too low,
 * 254 the card's AID is not loaded on the reader; a declined second issuance finishes with 2.
 */
class MeEmv implements EmvModule, QPBOCModule {
	/** tags sent online as field 55 */
	private static final int[] FIELD55 = { 0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A, 0x82, 0x9F1A,
			0x9F03, 0x9F33, 0x9F34, 0x84 };
	private final SimulatedReader reader;

	MeEmv(SimulatedReader reader) {
		this.reader = reader;
	}

	private static String aidOf(byte[] data) {
		try {
			TLVPackage tlv = ISOUtils.newTlvPackage();
			tlv.unpack(data);
			if (tlv.getValue(0x9F06) != null) {
				return ISOUtils.hexString(tlv.getValue(0x9F06));
			}
		} catch (RuntimeException notTlv) {
			// a bare AID
		}
		return ISOUtils.hexString(data);
	}

	@Override
	public boolean hasAid() {
		return !reader.aids.isEmpty();
	}

	@Override
	public boolean hasRid() {
		return !reader.rids.isEmpty();
	}

	@Override
	public void clearAllAID() {
		reader.aids.clear();
	}

	@Override
	public void deleteAID(byte[] aid) {
		reader.aids.remove(aidOf(aid));
	}

	@Override
	public void addAID(byte[] aid) {
		String name = aidOf(aid);
		if (!reader.aids.contains(name)) {
			reader.aids.add(name);
		}
	}

	@Override
	public void clearAllCAPublicKey(byte[] rid) {
		if (rid == null) {
			reader.rids.clear();
		} else {
			reader.rids.remove(ISOUtils.hexString(rid));
		}
	}

	@Override
	public void delRid(byte[] rid) {
		reader.rids.remove(ISOUtils.hexString(rid));
	}

	@Override
	public void addCAPublicKey(byte[] rid, CAPublicKey key) {
		String name = ISOUtils.hexString(rid);
		if (!reader.rids.containsKey(name)) {
			reader.rids.put(name, new ArrayList<CAPublicKey>());
		}
		reader.rids.get(name).add(key);
	}

	@Override
	public EmvTransController getEmvTransController(EmvControllerListener listener) {
		return new Controller(listener);
	}

	/** LastReverselInfo: DF78 the field 55 of the last online request, DF79 the pboc KSN */
	@Override
	public byte[] getLastTransactionInfo(InfoType type) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (reader.lastOnlineData != null) {
			tlv.append(0xDF78, reader.lastOnlineData);
		}
		tlv.append(0xDF79, ISOUtils.hex2byte(reader.pbocKsn));
		return tlv.pack();
	}

	private static byte[] bcd(long value, int bytes) {
		String digits = String.valueOf(value);
		while (digits.length() < bytes * 2) {
			digits = "0" + digits;
		}
		return ISOUtils.hex2byte(digits);
	}

	private static byte[] hash(String... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (String part : parts) {
				md.update(part.getBytes(Charset.forName("UTF-8")));
			}
			byte[] out = new byte[8];
			System.arraycopy(md.digest(), 0, out, 0, 8);
			return out;
		} catch (Exception e) {
			throw new DeviceInvokeException(e.toString());
		}
	}

	/** the data elements a kernel run reads from card and terminal */
	private Map<Integer, byte[]> cardData(SimulatedReader.Card card, long amount, int type, boolean online) {
		Map<Integer, byte[]> tags = new LinkedHashMap<Integer, byte[]>();
		Date now = reader.clock != null ? reader.clock : new Date();
		byte[] un = new byte[4];
		new SecureRandom().nextBytes(un);
		card.atc++;
		String pan = card.pan.length() % 2 == 0 ? card.pan : card.pan + "F";
		tags.put(0x5A, ISOUtils.hex2byte(pan));
		tags.put(0x5F34, ISOUtils.hex2byte(card.sequenceNumber));
		tags.put(0x5F24, ISOUtils.hex2byte(card.expiry + "31"));
		String track2 = card.pan + "D" + card.expiry + card.serviceCode + "0000000000";
		tags.put(0x57, ISOUtils.hex2byte(track2.length() % 2 == 0 ? track2 : track2 + "F"));
		tags.put(0x9F02, bcd(amount, 6));
		tags.put(0x9F03, bcd(0, 6));
		tags.put(0x9A, ISOUtils.hex2byte(new SimpleDateFormat("yyMMdd").format(now)));
		tags.put(0x9F21, ISOUtils.hex2byte(new SimpleDateFormat("HHmmss").format(now)));
		tags.put(0x9C, new byte[] { (byte) type });
		tags.put(0x9F06, ISOUtils.hex2byte(card.aid));
		tags.put(0x84, ISOUtils.hex2byte(card.aid));
		tags.put(0x50, card.label.getBytes(Charset.forName("US-ASCII")));
		tags.put(0x9F37, un);
		tags.put(0x9F36, new byte[] { (byte) (card.atc >> 8), (byte) card.atc });
		tags.put(0x9F26, hash(card.pan, String.valueOf(amount), ISOUtils.hexString(un), String.valueOf(card.atc)));
		tags.put(0x9F27, new byte[] { (byte) (online ? 0x80 : 0x40) });
		tags.put(0x95, new byte[5]);
		tags.put(0x9B, new byte[] { (byte) 0xE8, 0x00 });
		tags.put(0x82, new byte[] { 0x7C, 0x00 });
		tags.put(0x9F34, ISOUtils.hex2byte(online ? "420300" : "1F0002"));
		tags.put(0x9F33, ISOUtils.hex2byte("E0F1C8"));
		tags.put(0x9F10, ISOUtils.concat(ISOUtils.hex2byte("07010103A00000"), new byte[] { (byte) card.atc }));
		tags.put(0x5F2A, ISOUtils.hex2byte(card.currency));
		tags.put(0x9F1A, ISOUtils.hex2byte("0156"));
		tags.put(0x9F79, bcd(card.balance, 6));
		tags.put(0x9F77, bcd(card.loadLimit, 6));
		tags.put(0x9F78, bcd(card.singleLimit, 6));
		tags.put(0xDF71, ISOUtils.hex2byte(card.currency));
		tags.put(0x9F51, ISOUtils.hex2byte(card.currency));
		tags.put(0x9F6C, ISOUtils.hex2byte(card.cdcvm));
		return tags;
	}

	private byte[] ksn() {
		return ISOUtils.concat(ISOUtils.hex2byte(reader.pbocKsn), ISOUtils.hex2byte(reader.trackKsn));
	}

	private static byte[] field55(Map<Integer, byte[]> tags) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		for (int tag : FIELD55) {
			tlv.append(tag, tags.get(tag));
		}
		return tlv.pack();
	}

	/** electronic cash pays offline when the balance covers the amount; the reader keeps the record */
	private boolean payOffline(SimulatedReader.Card card, long amount, Map<Integer, byte[]> tags) {
		if (amount <= 0 || card.balance < amount) {
			return false;
		}
		card.balance -= amount;
		tags.put(0x9F79, bcd(card.balance, 6));
		tags.put(0x9F27, new byte[] { 0x40 });
		String time = "20" + ISOUtils.hexString(tags.get(0x9A)) + ISOUtils.hexString(tags.get(0x9F21));
		Map<String, String> record = new HashMap<String, String>();
		record.put("transactionId", time);
		record.put("transactionTime", time);
		record.put("PAN", card.pan);
		record.put("transactionAmount", String.valueOf(amount));
		record.put("icData", ISOUtils.hexString(field55(tags)));
		reader.storeOfflineRecord(record);
		return true;
	}

	/** the contactless kernel: code 0x00 reads the card, 0x25 the balance, 0x0A the log; others pay */
	@Override
	public EmvTransInfo startQPBOCByUMS1(int code, BigDecimal amount, byte[] flowbcd, long timeout, TimeUnit unit, String orderId,
			String identifier, boolean isOnline) {
		SimulatedReader.Card card = reader.card;
		if (card == null || card.kind != SimulatedReader.Card.Kind.CONTACTLESS) {
			throw new ProcessTimeoutException("no card in the field");
		}
		long minor = amount.movePointRight(2).longValue();
		Map<Integer, byte[]> tags = cardData(card, minor, 0, true);
		int result;
		if (!reader.aids.contains(card.aid)) {
			result = 254;
		} else if (code == 0x00) {
			result = 15;
		} else if (code == 0x25 || code == 0x0A) {
			result = 0;
		} else if (!isOnline && payOffline(card, minor, tags)) {
			result = 0;
		} else {
			result = 15;
			reader.lastOnlineData = field55(tags);
		}
		return new EmvTransInfo(result, tags, ksn(), field55(tags), card.log);
	}

	/** a contact EMV run on the card in the slot; it reports to the listener on its own thread */
	private class Controller implements EmvTransController {
		private final EmvControllerListener listener;
		private volatile boolean ended;
		private Map<Integer, byte[]> tags;

		Controller(EmvControllerListener listener) {
			this.listener = listener;
		}

		@Override
		public void startEmvUMS(final int processingCode, final int innerCode, final BigDecimal amount, String orderId, String identifier,
				final boolean forceOnline, byte[] flowbcd) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						run0(processingCode, innerCode, amount.movePointRight(2).longValue(), forceOnline);
					} catch (Exception e) {
						listener.onError(Controller.this, e);
					}
				}
			}).start();
		}

		private void run0(int processingCode, int innerCode, long amount, boolean forceOnline) throws Exception {
			SimulatedReader.Card card = reader.card;
			if (card == null || card.kind != SimulatedReader.Card.Kind.CHIP) {
				throw new DeviceInvokeException("no card in the slot");
			}
			tags = cardData(card, amount, processingCode, true);
			if (!reader.aids.contains(card.aid)) {
				finish(false, 254, null, false);
			} else if (innerCode == 37 || innerCode == 10) {
				finish(true, 0, null, false);
			} else if (!forceOnline && payOffline(card, amount, tags)) {
				finish(true, 0, field55(tags), false);
			} else if (innerCode == 11) {
				finish(false, 249, null, false);
			} else {
				byte[] ic55 = field55(tags);
				reader.lastOnlineData = ic55;
				listener.onRequestOnline(this, new EmvTransInfo(0, tags, ksn(), ic55, null));
			}
		}

		private void finish(boolean success, int result, byte[] ic55, boolean wentOnline) throws Exception {
			if (!ended) {
				ended = true;
				listener.onEmvFinished(success, new EmvTransInfo(result, tags, ksn(), ic55, reader.card == null ? null : reader.card.log), wentOnline);
			}
		}

		/** "00" approves: the card answers with a TC; the issuer scripts (tags 71, 72) come back as script data */
		@Override
		public void secondIssuance(final SecondIssuanceRequest request) {
			if (tags == null || ended) {
				throw new DeviceInvokeException("no transaction waiting for the issuer");
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						boolean approved = "00".equals(request.getAuthorisationResponseCode());
						tags.put(0x9F27, new byte[] { (byte) (approved ? 0x40 : 0x00) });
						byte[] tc = hash("TC", ISOUtils.hexString(tags.get(0x9F26)), String.valueOf(request.getAuthorisationResponseCode()));
						byte[] script = new byte[0];
						if (request.getEnIC55() != null && request.getEnIC55().length > 0) {
							TLVPackage issuer = ISOUtils.newTlvPackage();
							issuer.unpack(request.getEnIC55());
							TLVPackage scripts = ISOUtils.newTlvPackage();
							for (int tag : new int[] { 0x71, 0x72 }) {
								if (issuer.getValue(tag) != null) {
									scripts.append(tag, issuer.getValue(tag));
								}
							}
							script = scripts.pack();
						}
						byte[] out = ISOUtils.concat(ISOUtils.concat(new byte[] { (byte) tc.length }, tc),
								ISOUtils.concat(new byte[] { (byte) script.length }, script));
						finish(approved, approved ? 0 : 2, out, true);
					} catch (Exception e) {
						listener.onError(Controller.this, e);
					}
				}
			}).start();
		}

		/** the card interaction ends here, without a second issuance */
		@Override
		public void finishEmv() {
			ended = true;
		}

		@Override
		public void cancelEmv() {
			ended = true;
		}
	}
}
