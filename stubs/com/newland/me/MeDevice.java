// Stand-in for the card reader's SDK: a connection to the simulated reader and its modules.
package com.newland.me;

import com.newland.me.keyboard.MeKeyBoard;
import com.newland.me.lcd.MeLcd;
import com.newland.me.module.quickpass.RFCard;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtype.module.common.manage.BatteryEntity;
import com.newland.mtype.module.common.manage.DeviceManager;
import com.newland.mtype.module.common.manage.UpdateAppRespCode;
import com.newland.mtype.module.common.manage.UpdateAppResult;
import com.newland.mtype.module.common.manage.UpdateAppState;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputFinishedEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.security.AuthorizeDeviceResponse;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.module.common.swiper.ReadUmsSwiperResult;
import com.newland.mtype.module.common.swiper.SwipRespCode;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperAccount;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class MeDevice implements Device {
	private final SimulatedReader reader;
	private final DeviceEventListener<ConnectionCloseEvent> onClose;
	private final Map<ModuleType, Module> modules = new EnumMap<ModuleType, Module>(ModuleType.class);
	private volatile boolean alive = true;
	/** the account of the last swipe: a PIN entry by account hash refers to it */
	private volatile String swipedPan;

	MeDevice(SimulatedReader reader, DeviceEventListener<ConnectionCloseEvent> onClose) {
		this.reader = reader;
		this.onClose = onClose;
		SimulatedChannel channel = new SimulatedChannel(reader);
		MeEmv emv = new MeEmv(reader);
		modules.put(ModuleType.COMMON_CARDREADER, new CardReaderModule());
		modules.put(ModuleType.COMMON_DEVICEMANAGER, new DeviceManagerModule());
		modules.put(ModuleType.COMMON_EMV, emv);
		modules.put(ModuleType.COMMON_QPBOC, emv);
		modules.put(ModuleType.COMMON_ICCARD, new ICCardSlotModule());
		modules.put(ModuleType.COMMON_KEYBOARD, new MeKeyBoard(channel));
		modules.put(ModuleType.COMMON_LCD, new MeLcd(channel));
		modules.put(ModuleType.COMMON_PININPUT, new PinPad());
		modules.put(ModuleType.COMMON_PRINTER, new PrinterModule());
		modules.put(ModuleType.COMMON_RFCARD, new RFCard(reader));
		modules.put(ModuleType.COMMON_SECURITY, new Security());
		modules.put(ModuleType.COMMON_SWIPER, new SwiperModule());
	}

	void close() {
		if (alive) {
			alive = false;
			if (onClose != null) {
				onClose.onEvent(new ConnectionCloseEvent(), null);
			}
		}
	}

	@Override
	public Module getStandardModule(ModuleType type) {
		return modules.get(type);
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	@Override
	public void cancelCurrentExecute() {
		reader.cancelAll();
	}

	@Override
	public void destroy() {
		reader.dropLink();
	}

	@Override
	public BatteryEntity getBatteryEntity() {
		return new BatteryEntity(reader.charging ? 1 : 0, reader.usb ? 1 : 0);
	}

	@Override
	public String getBatteryLevel() {
		return String.valueOf(reader.battery);
	}

	@Override
	public TLVPackage getDeviceParams(int tag) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		byte[] value = reader.params.get(tag);
		if (value != null) {
			tlv.append(tag, value);
		}
		return tlv;
	}

	@Override
	public void setDeviceParams(TLVPackage params) {
		for (int tag : params.getTags()) {
			reader.params.put(tag, params.getValue(tag));
		}
	}

	private static long deadline(long timeout, TimeUnit unit) {
		return System.currentTimeMillis() + unit.toMillis(timeout);
	}

	static String maskedPan(String pan) {
		StringBuilder masked = new StringBuilder(pan.substring(0, 6));
		while (masked.length() < pan.length() - 4) {
			masked.append('*');
		}
		return masked.append(pan.substring(pan.length() - 4)).toString();
	}

	static String hashOf(String pan) {
		try {
			return ISOUtils.hexString(MessageDigest.getInstance("SHA-256").digest(pan.getBytes("US-ASCII"))).substring(0, 32);
		} catch (Exception e) {
			throw new DeviceInvokeException(e.toString());
		}
	}

	private class CardReaderModule implements CardReader {
		@Override
		public void openCardReader(final ModuleType[] readers, final long timeout, final TimeUnit unit, String screenText,
				final DeviceEventListener<OpenCardReaderEvent> l) {
			reader.screen.clear();
			reader.screen.addAll(SimulatedReader.lines(screenText));
			final Set<SimulatedReader.Card.Kind> kinds = EnumSet.noneOf(SimulatedReader.Card.Kind.class);
			for (ModuleType type : readers) {
				if (type == ModuleType.COMMON_SWIPER) {
					kinds.add(SimulatedReader.Card.Kind.MAGSTRIPE);
				} else if (type == ModuleType.COMMON_ICCARD) {
					kinds.add(SimulatedReader.Card.Kind.CHIP);
				} else if (type == ModuleType.COMMON_NCCARD) {
					kinds.add(SimulatedReader.Card.Kind.CONTACTLESS);
				}
			}
			final int generation = reader.generation();
			new Thread(new Runnable() {
				@Override
				public void run() {
					OpenCardReaderEvent event;
					try {
						SimulatedReader.Card card = reader.waitCard(kinds, deadline(timeout, unit), generation);
						if (card == null) {
							event = new OpenCardReaderEvent(null, true, null);
						} else {
							ModuleType opened = card.kind == SimulatedReader.Card.Kind.MAGSTRIPE ? ModuleType.COMMON_SWIPER
									: card.kind == SimulatedReader.Card.Kind.CHIP ? ModuleType.COMMON_ICCARD : ModuleType.COMMON_NCCARD;
							event = new OpenCardReaderEvent(new ModuleType[] { opened }, false, null);
						}
					} catch (RuntimeException e) {
						event = new OpenCardReaderEvent(null, false, e);
					}
					l.onEvent(event, null);
				}
			}).start();
		}

		@Override
		public void closeCardReader() {
			reader.screen.clear();
		}

		@Override
		public void cancelCardRead() {
			reader.cancelAll();
		}
	}

	private class DeviceManagerModule implements DeviceManager {
		private ByteArrayOutputStream image;

		@Override
		public void reset() {
			reader.cancelAll();
			reader.screen.clear();
			reader.resets++;
		}

		@Override
		public void setDeviceDate(Date date) {
			reader.clock = date;
		}

		@Override
		public synchronized UpdateAppResult UpdateAppOrFirmware(UpdateAppState state, byte[] data) {
			if (state == UpdateAppState.START) {
				image = new ByteArrayOutputStream();
			}
			if (state != UpdateAppState.END) {
				if (image == null) {
					return new UpdateAppResult(UpdateAppRespCode.FAILED);
				}
				image.write(data, 0, data.length);
				return new UpdateAppResult(UpdateAppRespCode.SUCCESS);
			}
			if (image == null || image.size() == 0) {
				return new UpdateAppResult(UpdateAppRespCode.FAILED);
			}
			reader.firmware = image.toByteArray();
			image = null;
			return new UpdateAppResult(UpdateAppRespCode.SUCCESS);
		}
	}

	private class ICCardSlotModule implements ICCardModule {
		private volatile boolean powered;

		private SimulatedReader.Card chip() {
			SimulatedReader.Card card = reader.card;
			if (card == null || card.kind != SimulatedReader.Card.Kind.CHIP) {
				throw new DeviceInvokeException("no card in the slot");
			}
			return card;
		}

		@Override
		public byte[] powerOn(ICCardSlot slot, int cardType) {
			byte[] atr = ISOUtils.hex2byte(chip().atr);
			powered = true;
			return atr;
		}

		@Override
		public void powerOff(ICCardSlot slot, ICCardType cardType) {
			powered = false;
		}

		/** SELECT by name answers 9000 for the card's AID and 6A82 for others; other commands 6D00 */
		@Override
		public byte[] call(ICCardSlot slot, ICCardType cardType, byte[] apdu, long timeout, TimeUnit unit) {
			SimulatedReader.Card card = chip();
			if (!powered) {
				throw new DeviceInvokeException("card not powered");
			}
			if (apdu.length >= 5 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04) {
				String name = ISOUtils.hexString(apdu, 5, Math.min(apdu[4] & 0xFF, apdu.length - 5));
				if (card.aid.startsWith(name) && name.length() > 0) {
					byte[] aid = ISOUtils.hex2byte(card.aid);
					return ISOUtils.concat(ISOUtils.concat(new byte[] { 0x6F, (byte) (aid.length + 2), (byte) 0x84, (byte) aid.length }, aid),
							new byte[] { (byte) 0x90, 0x00 });
				}
				return new byte[] { 0x6A, (byte) 0x82 };
			}
			return new byte[] { 0x6D, 0x00 };
		}
	}

	/** reads digits until Enter; Cancel cancels; Enter alone bypasses (a PIN block of zeros) */
	private class PinPad implements PinInput {
		@Override
		public void startStandardPinInput(WorkingKey key, PinManageType type, final AccountInputType accountType, final String account,
				byte[] padding, boolean flag, String prompt, final long timeout, final TimeUnit unit,
				final DeviceEventListener<PinInputFinishedEvent> l) {
			reader.screen.clear();
			reader.screen.add(prompt);
			final int generation = reader.generation();
			new Thread(new Runnable() {
				@Override
				public void run() {
					l.onEvent(readPin(accountType, account, deadline(timeout, unit), generation), null);
				}
			}).start();
		}

		private PinInputFinishedEvent readPin(AccountInputType accountType, String account, long deadline, int generation) {
			StringBuilder pin = new StringBuilder();
			byte[] ksn = ISOUtils.hex2byte(reader.pinKsn);
			try {
				while (true) {
					Integer k = reader.nextKey(deadline, generation);
					if (k == null || k == SimulatedReader.CANCEL) {
						return new PinInputFinishedEvent(null, ksn, true, null);
					} else if (k == SimulatedReader.BACKSPACE && pin.length() > 0) {
						pin.setLength(pin.length() - 1);
					} else if (k >= '0' && k <= '9' && pin.length() < 12) {
						pin.append((char) k.intValue());
					} else if (k == SimulatedReader.ENTER) {
						break;
					}
				}
			} catch (RuntimeException e) {
				return new PinInputFinishedEvent(null, ksn, false, e);
			}
			if (pin.length() == 0) {
				return new PinInputFinishedEvent(new byte[8], ksn, false, null);
			}
			String pan = account;
			if (accountType == AccountInputType.USE_ACCT_HASH) {
				if (swipedPan == null || !hashOf(swipedPan).equals(account)) {
					return new PinInputFinishedEvent(null, ksn, false, new DeviceInvokeException("unknown account"));
				}
				pan = swipedPan;
			}
			// ISO 9564 format 0: the PIN field XOR the 12 PAN digits left of the check digit
			String pinField = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
			String panField = ("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
			byte[] block = ISOUtils.hex2byte(pinField);
			byte[] panBytes = ISOUtils.hex2byte(panField);
			for (int i = 0; i < 8; i++) {
				block[i] ^= panBytes[i];
			}
			return new PinInputFinishedEvent(block, ksn, false, null);
		}

		@Override
		public void cancelPinInput() {
			reader.cancelAll();
		}
	}

	private class PrinterModule implements Printer {
		@Override
		public void init() {
		}

		@Override
		public PrinterStatus getStatus() {
			return reader.paper ? PrinterStatus.NORMAL : PrinterStatus.OUTOF_PAPER;
		}

		@Override
		public PrinterResult print(String text, long timeout, TimeUnit unit) {
			if (!reader.paper) {
				return PrinterResult.OUTOF_PAPER;
			}
			reader.printed.add(text);
			return PrinterResult.NORMAL;
		}

		@Override
		public PrinterResult printBytes(byte[] rows, long timeout, TimeUnit unit) {
			if (!reader.paper) {
				return PrinterResult.OUTOF_PAPER;
			}
			reader.printed.add("[image " + ISOUtils.hexString(rows) + "]");
			return PrinterResult.NORMAL;
		}
	}

	private class Security implements SecurityModule {
		@Override
		public GetDeviceInfo getDeviceInfo() {
			GetDeviceInfo info = new GetDeviceInfo();
			info.bootVersion = reader.bootVersion;
			info.firmwareVersion = reader.firmwareVersion;
			info.appVersion = reader.appVersion;
			info.deviceState = reader.deviceState;
			info.csn = reader.csn;
			info.sn = reader.serialNumber;
			info.manufacturerId = reader.manufacturerId;
			info.productId = reader.productId;
			info.trackKsn = reader.trackKsn;
			info.pbocKsn = reader.pbocKsn;
			info.pinKsn = reader.pinKsn;
			return info;
		}

		/** answers with the HMAC-SHA256 of the random under the reader's key, and a random of its own */
		@Override
		public AuthorizeDeviceResponse authorizeDevice(byte[] random) {
			try {
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(reader.authKey, "HmacSHA256"));
				byte[] own = new byte[8];
				new SecureRandom().nextBytes(own);
				return new AuthorizeDeviceResponse(mac.doFinal(random), own);
			} catch (Exception e) {
				throw new DeviceInvokeException(e.toString());
			}
		}
	}

	private class SwiperModule implements Swiper {
		@Override
		public ReadUmsSwiperResult readSwiperTrack(SwiperReadModel[] tracks, TrackSecurityPaddingType padding, int keyIndex, byte[] random,
				byte[] flowbcd, String model, byte[] extra) {
			SimulatedReader.Card card = reader.card;
			if (card == null || card.kind != SimulatedReader.Card.Kind.MAGSTRIPE) {
				return new ReadUmsSwiperResult(SwipRespCode.FAILED, null, null, null, null, null);
			}
			Charset ascii = Charset.forName("US-ASCII");
			byte[] name = card.cardholderName.getBytes(ascii);
			byte[] addition = new byte[2 + name.length + 16];
			addition[0] = (byte) (name.length >> 8);
			addition[1] = (byte) name.length;
			System.arraycopy(name, 0, addition, 2, name.length);
			byte[] random16 = new byte[16];
			new SecureRandom().nextBytes(random16);
			System.arraycopy(random16, 0, addition, 2 + name.length, 16);
			swipedPan = card.pan;
			return new ReadUmsSwiperResult(SwipRespCode.SUCCESS, (card.expiry + card.serviceCode).getBytes(ascii), reader.trackKsn,
					new SwiperAccount(maskedPan(card.pan), hashOf(card.pan)), card.track2().getBytes(ascii), addition);
		}
	}
}
