/*
 * Robolectric tests of the driver's modules other than card reading, all against a
 * SimulatedReader: printing, firmware upgrade, ICC power and APDUs, offline records and balance,
 * AID and CA key updates, menus, paged text and the keyboard. A proxy delegate puts each callback
 * into a blocking queue as {name, args...}. next consumes that queue in arrival order and drops
 * any other-named callback it passes, so a test has to wait for callbacks in the order they are
 * sent, or it loses them. Results are checked both through the callbacks and through the reader's
 * recorded state, such as printed, screen, firmware, aids and rids.
 */
package com.newland.umsswipe.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.me.MESeriesDriver;
import com.newland.me.SimulatedReader;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyBoardReadingEvent;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.module.common.lcd.LoadMenuResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** D5 print, D6 firmware, D7 APDU, D8 offline records, D9 AID/RID, D10 keyboard and LCD, through the driver. */
@RunWith(RobolectricTestRunner.class)
public class NewlandMe30PosModulesTest {
	/** a 16x4 PNG, left half black, right half white */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAECAIAAAAI1ii7AAAAE0lEQVR4nGNgwAH+4wC41A+gBgAiZF+h/cg1aQAAAABJRU5ErkJggg==";
	/** RID A000000333, key index 1, hash and key algorithm 1, modulus, exponent 3, checksum, expiry */
	private static final String RID = "9F0605A000000333" + "9F220101" + "DF060101" + "DF070101" + "DF021000112233445566778899AABBCCDDEEFF"
			+ "DF040103" + "DF03140102030405060708090A0B0C0D0E0F1011121314" + "DF05083230333031323331";

	private SimulatedReader reader;
	private NewlandMe30Pos pos;
	/**
	 * Filled from whichever thread invokes the delegate and drained only by next.
	 */
	private final LinkedBlockingQueue<Object[]> callbacks = new LinkedBlockingQueue<Object[]>();

	@Before
	public void connect() {
		reader = SimulatedReader.reset();
		pos = new NewlandMe30Pos(RuntimeEnvironment.getApplication());
		pos.setUMSSwipeDelegate((UMSSwipeICCDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { UMSSwipeICCDelegate.class }, (proxy, method, args) -> {
					// A no-argument callback arrives with null args, so it is stored as just its
					// name.
					List<Object> call = new ArrayList<Object>(Arrays.asList(args == null ? new Object[0] : args));
					call.add(0, method.getName());
					callbacks.add(call.toArray());
					return null;
				}));
		pos.startBluetooth("ME30", "00:11:22:33:44:55");
		next("onDeviceConnected");
	}

	/** the arguments of the next callback named name; callbacks of other names before it are passed over */
	private Object[] next(String name) {
		// Ten-second deadline; after it, the wait fails with an AssertionError naming the
		// callback.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// poll removes the head whether or not it matches, so a non-matching callback is
			// discarded for good.
			Object[] call = callbacks.poll();
			if (call != null && call[0].equals(name)) {
				return Arrays.copyOfRange(call, 1, call.length);
			} else if (call == null) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError(name + " never came");
	}

	@Test
	public void d5PrintSendsTheTemplateWithImageRowsAndPause() {
		String head = "!hz n\n!asc n\n!gray 3\n*text c SALES SLIP\n*line\nSHOP: TEST\n*qrcode c https://example.com/o/1\n*barcode c 2025\n";
		// The image header uses width*height; "*pause 0" is expected to be consumed and never
		// appears among the chunks.
		pos.printInfo(1, head + "*image c 16*4 data:base64," + PNG + "\n*feedline 1\n*pause 0\n*text l TOTAL 1.00\n*feedline 3");
		assertEquals(UMSSwipeBasic.PrintInfoResult.OK, next("onReturnPrintInfoResult")[0]);
		// The expected chunks are: the text lines before the image as one chunk, an empty chunk,
		// the image header with its data cut off, the image rows, then each following line.
		assertEquals(Arrays.asList(head, "", "*image c 16*4 data:base64,\n", "[image FF00FF00FF00FF000A]", "*feedline 1\n",
				"*text l TOTAL 1.00\n", "*feedline 3"), reader.printed);
		assertEquals(Arrays.asList(NewlandMe30PosLanguage.PRINT_SUCC.toString()), reader.screen);
	}

	@Test
	public void printBuffersTextUnder500BytesAndSendsImageRowsInChunks() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			// Each line is 20 GBK bytes, so 30 lines make 600, and the text must be split into at
			// least two chunks of under 500 bytes.
			text.append(String.format("line %02d of the slip\n", i));
		}
		pos.printInfo(0, text + "*image l 1600*9 data:base64," + PNG + "\nEND");
		assertEquals(UMSSwipeBasic.PrintInfoResult.OK, next("onReturnPrintInfoResult")[0]);
		int header = reader.printed.indexOf("*image l 1600*9 data:base64,\n");
		StringBuilder sent = new StringBuilder();
		for (String chunk : reader.printed.subList(0, header)) {
			assertTrue(chunk.getBytes("GBK").length < 500);
			sent.append(chunk);
		}
		// Joined together, the chunks before the image header must give back the text unchanged.
		assertEquals(text.toString(), sent.toString());
		// 1600 dots are 200 bytes a row, so 800-byte transfers carry 4 rows: 4, 4 and the last one
		List<Integer> rows = new ArrayList<Integer>();
		for (String chunk : reader.printed.subList(header + 1, header + 4)) {
			// Each row is 400 hex characters, plus a fixed wrapper as long as "[image 0A]"; a
			// four-row chunk, for example, is 1610 characters.
			rows.add((chunk.length() - "[image 0A]".length()) / 400);
		}
		assertEquals(Arrays.asList(4, 4, 1), rows);
		assertEquals("END", reader.printed.get(header + 4));
	}

	@Test
	public void printRefusesWithoutPaperOrPrinterAndOnABadImageHeader() {
		reader.paper = false;
		pos.printInfo(1, "TEXT\n");
		assertEquals(UMSSwipeBasic.PrintInfoResult.NO_PAPER, next("onReturnPrintInfoResult")[0]);
		assertEquals(Arrays.asList(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER.toString()), reader.screen);

		reader.paper = true;
		// A header written 16x4 instead of 16*4 fails the whole print.
		pos.printInfo(1, "*image c 16x4 data:base64," + PNG + "\n");
		assertEquals(UMSSwipeBasic.PrintInfoResult.FAIL, next("onReturnPrintInfoResult")[0]);

		reader.deviceState = 0x4D;
		pos.printInfo(1, "TEXT\n");
		assertEquals(UMSSwipeBasic.PrintInfoResult.NOT_SUPPORTED, next("onReturnPrintInfoResult")[0]);
		// None of the three refusals sends anything to the printer.
		assertTrue(reader.printed.isEmpty());
	}

	@Test
	public void d6FirmwareUpgradeReportsProgressOverTheBytes() {
		byte[] firmware = new byte[2500];
		for (int i = 0; i < firmware.length; i++) {
			firmware[i] = (byte) (i * 7);
		}
		pos.upgradeFirmware(firmware);
		// Progress is counted in 1024-byte steps of the 2500 bytes: 1024 gives 40.96, 2048 gives
		// 81.92, 2500 gives 100.0, and then "100" marks completion.
		for (String percent : new String[] { "0", "40.96", "81.92", "100.0", "100" }) {
			assertEquals(percent, next("onReturnUpgradeFirmwareProgress")[1]);
		}
		assertArrayEquals(firmware, reader.firmware);

		// An empty image is reported as starting and then failed.
		pos.upgradeFirmware(new byte[0]);
		assertEquals(UMSSwipeBasic.UpgradeFirmwareInfo.STARTING, next("onReturnUpgradeFirmwareProgress")[0]);
		Object[] failed = next("onReturnUpgradeFirmwareProgress");
		assertEquals(UMSSwipeBasic.UpgradeFirmwareInfo.FAILED, failed[0]);
		assertEquals(NewlandMe30PosLanguage.UPDATE_FIRMWARE_FAIL.toString(), failed[1]);
	}

	@Test
	public void d7IccPowerOnApduPowerOff() {
		pos.powerOnIcc(UMSSwipeBasic.ICCardType.CPUCARD);
		// With no card present, power-on reports false, empty strings and length 0.
		assertEquals(Arrays.asList(false, "", "", 0), Arrays.asList(next("onReturnPowerOnIccResult")));

		reader.card = new SimulatedReader.Card(SimulatedReader.Card.Kind.CHIP, "6228480000000000018");
		pos.powerOnIcc(UMSSwipeBasic.ICCardType.CPUCARD);
		assertEquals(Arrays.asList(true, "FF", reader.card.atr, 26), Arrays.asList(next("onReturnPowerOnIccResult")));
		pos.sendApdu("00A4040008A000000333010101", 60);
		// The last value is the length of the response in hex characters: 28 for this 14-byte
		// answer and 4 for "6A82".
		assertEquals(Arrays.asList(true, "6F0A8408A0000003330101019000", 28), Arrays.asList(next("onReturnApduResult")));
		pos.sendApdu("00A4040005A000000004", 60);
		assertEquals(Arrays.asList(true, "6A82", 4), Arrays.asList(next("onReturnApduResult")));
		pos.powerOffIcc();
		assertEquals(true, next("onReturnPowerOffIccResult")[0]);
		// After power-off an APDU fails with an empty response and length 0.
		pos.sendApdu("00A4040008A000000333010101", 60);
		assertEquals(Arrays.asList(false, "", 0), Arrays.asList(next("onReturnApduResult")));
	}

	/**
	 * The smallest set of parameters an offline read is given here; terminalTime changes per sale,
	 * because it becomes the transactionId.
	 */
	private Hashtable<String, String> payment(String terminalTime) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("orderId", "2025010112000001");
		params.put("trackRandom", "12345678");
		params.put("authRandom", "1234567890ABCDEF");
		params.put("amount", "1000");
		params.put("terminalTime", terminalTime);
		params.put("identifier", "TEST");
		return params;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void d8OfflineRecordsAreListedConfirmedAndTheBalanceRead() {
		reader.aids.add("A000000333010101");
		reader.card = new SimulatedReader.Card(SimulatedReader.Card.Kind.CHIP, "6228480000000000018");
		// The balance is in cents: two sales of 1000 leave 5000 − 2000 = 3000, which is read back
		// below as "000000003000".
		reader.card.balance = 5000;
		reader.card.loadLimit = 200000;
		reader.card.singleLimit = 50000;
		List<String> ids = new ArrayList<String>();
		Map<String, String> sale = null;
		for (String time : new String[] { "20250101120000", "20250101120500" }) {
			pos.checkCard(UMSSwipeBasic.PbocOption.OFFLINE_PAY, UMSSwipeBasic.TransactionType.GOODS, payment(time));
			Object[] result = next("onReturnTransactionResult");
			assertEquals(UMSSwipeBasic.TransactionResult.OFFLINE_ACCEPTED, result[0]);
			sale = (Map<String, String>) result[1];
			ids.add(sale.get("transactionId"));
		}
		assertEquals(Arrays.asList("20250101120000", "20250101120500"), ids);

		pos.getOfflineTransactions(true);
		Object[] all = next("onReturnGetOfflineTransactionsResult");
		assertEquals(2, all[0]);
		Map<String, String> stored = ((List<Map<String, String>>) all[1]).get(1);
		assertEquals(Arrays.asList(ids.get(1), sale.get("icData")), Arrays.asList(stored.get("transactionId"), stored.get("icData")));
		pos.getOfflineTransactionInfo(ids.get(0));
		Map<String, String> first = (Map<String, String>) next("onReturnGetOfflineTransactionInfoResult")[0];
		assertEquals(Arrays.asList("6228480000000000018", "1000"), Arrays.asList(first.get("PAN"), first.get("transactionAmount")));

		pos.confirmOfflineTransaction(ids.get(0));
		// With false only the count comes back and the list is empty; confirming the first record
		// leaves one, and its info is then an empty map.
		pos.getOfflineTransactions(false);
		assertEquals(Arrays.asList(1, new ArrayList<Object>()), Arrays.asList(next("onReturnGetOfflineTransactionsResult")));
		pos.getOfflineTransactionInfo(ids.get(0));
		assertTrue(((Map<String, String>) next("onReturnGetOfflineTransactionInfoResult")[0]).isEmpty());
		pos.confirmAllOfflineTransactions();
		pos.getOfflineTransactions(true);
		assertEquals(0, next("onReturnGetOfflineTransactionsResult")[0]);

		pos.checkCard(UMSSwipeBasic.PbocOption.OFFLINE_INQUIRY_BALANCE, UMSSwipeBasic.TransactionType.INQUIRY, payment("20250101121000"));
		Map<String, Object> balance = (Map<String, Object>) next("onReturnOfflineInquiry")[0];
		assertEquals(Arrays.asList("000000003000", "000000200000", "000000050000"),
				Arrays.asList(balance.get("Balance"), balance.get("CLoadLimit"), balance.get("SingleLimit")));
		assertEquals("6228480000000000018", balance.get("PAN"));

		// After disconnecting, a record query fails with COMM_ERROR instead of answering.
		pos.stopBluetooth();
		next("onDeviceDisconnected");
		pos.getOfflineTransactionInfo(ids.get(1));
		assertEquals(UMSSwipeBasic.ErrorCode.COMM_ERROR, next("onError")[0]);
	}

	@Test
	public void d9AidAndRidUpdatesChangeTheReadersLists() {
		for (String aid : new String[] { "A000000333010101", "A000000333010102" }) {
			pos.updateAID(UMSSwipeBasic.Operation.ADD, aid);
			assertEquals(true, next("onReturnUpdateAIDResult")[0]);
		}
		pos.updateAID(UMSSwipeBasic.Operation.REMOVE, "A000000333010101");
		assertEquals(true, next("onReturnUpdateAIDResult")[0]);
		assertEquals(Arrays.asList("A000000333010102"), reader.aids);
		// An empty AID is rejected with ERR_AID_INPUT_EMPTY, while REMOVE_ALL accepts null and
		// empties the list.
		pos.updateAID(UMSSwipeBasic.Operation.ADD, "");
		assertEquals(NewlandMe30PosLanguage.ERR_AID_INPUT_EMPTY.toString(), next("onError")[1]);
		pos.updateAID(UMSSwipeBasic.Operation.REMOVE_ALL, null);
		assertEquals(true, next("onReturnUpdateAIDResult")[0]);
		assertTrue(reader.aids.isEmpty());

		pos.updateRID(UMSSwipeBasic.Operation.ADD, RID);
		assertEquals(true, next("onReturnUpdateRIDResult")[0]);
		CAPublicKey key = reader.rids.get("A000000333").get(0);
		assertEquals(Arrays.asList(1, 1, 1, 16, "20301231"), Arrays.asList(key.index, key.hashAlgorithm, key.keyAlgorithm, key.modulus.length, key.expiry));
		assertArrayEquals(new byte[] { 3 }, key.exponent);
		// The first 24 characters hold only the RID and key index, so the update fails, and an
		// onError follows the false result.
		pos.updateRID(UMSSwipeBasic.Operation.ADD, RID.substring(0, 24));
		assertEquals(false, next("onReturnUpdateRIDResult")[0]);
		assertEquals(NewlandMe30PosLanguage.ERR_RID_UPDATE.toString(), next("onError")[1]);
		// Removing by RID drops every key under it, leaving the map empty.
		pos.updateRID(UMSSwipeBasic.Operation.REMOVE, "A000000333");
		assertEquals(true, next("onReturnUpdateRIDResult")[0]);
		assertTrue(reader.rids.isEmpty());
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void d10MenusAndPagedTextReadTheKeypad() throws InterruptedException {
		try {
			// launchMenu throws until a menu has been loaded.
			pos.launchMenu(5, TimeUnit.SECONDS);
			fail("no menu is loaded yet");
		} catch (DeviceRTException expected) {
		}
		LinkedHashMap<String, String> menu = new LinkedHashMap<String, String>();
		menu.put("sale", "Sale");
		menu.put("void", "Void");
		assertEquals(LoadMenuResult.SUCCESS, pos.loadTestMenu(menu, 0));
		reader.type("92" + SimulatedReader.CANCEL);
		assertEquals("void", pos.launchMenu(5, TimeUnit.SECONDS));
		assertTrue(reader.screen.get(1).endsWith("Void"));
		assertNull(pos.launchMenu(5, TimeUnit.SECONDS));

		reader.type("5" + SimulatedReader.ENTER + SimulatedReader.CANCEL);
		// The text is cut into 20-character screen lines. The return values 13 and 27 are the
		// ASCII codes of carriage return and escape, for the keys that end each page.
		assertEquals(13, pos.drawString("Rate 1 USD = 7.10 CNY, markup 3%", 5));
		assertEquals(Arrays.asList("Rate 1 USD = 7.10 CN", "Y, markup 3%"), reader.screen);
		assertEquals(27, pos.drawString("Cancel?", 5));

		// the reader's keyboard module (MeKeyBoard) on a link of its own
		KeyBoard keyboard = (KeyBoard) new MESeriesDriver().connect(null, null, null).getStandardModule(ModuleType.COMMON_KEYBOARD);
		LinkedBlockingQueue<Object> typed = new LinkedBlockingQueue<Object>();
		DeviceEventListener listener = new DeviceEventListener() {
			public void onEvent(DeviceEvent event, Handler handler) {
				typed.add(((KeyBoardReadingEvent<?>) event).getValue());
			}

			public Handler getUIHandler() {
				return null;
			}
		};
		// Both inputs are queued at once; readAmt consumes "1234" and Enter, and readPwd the rest.
		reader.type("1234" + SimulatedReader.ENTER + "9876" + SimulatedReader.ENTER);
		keyboard.readAmt(DispType.NORMAL, "Amount", "", 1, 12, 5, TimeUnit.SECONDS, listener);
		// The amount is read in cents, so 1234 becomes 12.34.
		assertEquals(new BigDecimal("12.34"), typed.poll(5, TimeUnit.SECONDS));
		keyboard.readPwd(DispType.NORMAL, "Password", "", 4, 6, 5, TimeUnit.SECONDS, listener);
		assertEquals("9876", typed.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void pagingBreaksLinesAtTwentyGbkBytes() {
		// A GBK Chinese character takes 2 bytes: 18 digits plus one character fill exactly 20
		// bytes, so the break falls after it; with 19 digits it would need 21, so the break falls
		// before it.
		assertEquals("123456789012345678\u786e\r\n\u8ba4", pos.divideStringByPage("123456789012345678\u786e\u8ba4"));
		assertEquals("1234567890123456789\r\n\u786e\u8ba4", pos.divideStringByPage("1234567890123456789\u786e\u8ba4"));
	}
}
