/*
 * Robolectric tests that drive NewlandMe30Pos against a SimulatedReader. Each test sets the
 * simulated card, queues keypad input with reader.type before the call that reads it, calls driver
 * methods such as checkCard, requestPIN and sendOnlineProcessResult, and checks the callbacks. A
 * dynamic-proxy delegate writes every callback into the shared events list, together with its
 * arguments and whether it ran on the main looper. The helpers take and next idle the main looper
 * and remove the oldest matching entry, so a later wait only sees newer callbacks of that name.
 * came checks without removing anything, which is why some tests clear events first.
 */
package com.newland.umsswipe.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chinaums.umsswipe.api.UMSSwipeBasic.CheckCardResult;
import com.chinaums.umsswipe.api.UMSSwipeBasic.ErrorCode;
import com.chinaums.umsswipe.api.UMSSwipeBasic.PINResult;
import com.chinaums.umsswipe.api.UMSSwipeBasic.PbocOption;
import com.chinaums.umsswipe.api.UMSSwipeBasic.TransactionResult;
import com.chinaums.umsswipe.api.UMSSwipeBasic.TransactionType;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.me.SimulatedReader;
import com.newland.me.SimulatedReader.Card;
import com.newland.mtype.common.NewlandMe30PosLanguage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** D3 (card reads, online result, reversal, confirmations) and D4 (PIN entry), with the swipe page's call shapes. */
@RunWith(RobolectricTestRunner.class)
public class NewlandMe30PosCardTest {
	/**
	 * A 19-digit PAN shared by the chip and contactless cards; the same value is expected back in
	 * onReturnPAN, online requests and results.
	 */
	private static final String PAN = "6222021234567890123";
	/**
	 * Bin tables passed as the binTables parameter; their BINs equal the first eight digits of
	 * binA and binB in the contactless test.
	 */
	private static final String BINS = "{\"binAList\":[{\"bank\":\"银行A\",\"bins\":[\"16621444\"]}],"
			+ "\"binBList\":[{\"bank\":\"银行B1\",\"bins\":[\"16621844\"]}]}";
	private SimulatedReader reader;
	private NewlandMe30Pos pos;
	/** each callback: its name, its arguments and whether it ran on the main thread */
	private final List<Object[]> events = new CopyOnWriteArrayList<Object[]>();

	@Before
	public void setUp() {
		reader = SimulatedReader.reset();
		reader.aids.add("A000000333010101");
		reader.aids.add("A000000333010102");
		// Each KSN is 20 characters, but outputs are expected to carry only the first 16: pbocKsn
		// "AAAA1111222233334401" comes back as "AAAA111122223333".
		reader.pbocKsn = "AAAA1111222233334401";
		reader.trackKsn = "BBBB5555666677778802";
		reader.pinKsn = "CCCC9999000011112203";
		pos = new NewlandMe30Pos(RuntimeEnvironment.getApplication());
		// Every delegate method is answered by recording it and returning null, since the
		// callbacks hand nothing back.
		pos.setUMSSwipeDelegate((UMSSwipeICCDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { UMSSwipeICCDelegate.class }, (proxy, method, args) -> {
					events.add(new Object[] { method.getName(), args, Looper.myLooper() == Looper.getMainLooper() });
					return null;
				}));
		pos.startBluetooth("ME30", "00:11:22:33:44:55");
		// Waiting here means every test begins with the device connected and with
		// onDeviceConnected already consumed.
		next("onDeviceConnected");
	}

	private static Hashtable<String, String> table(String... pairs) {
		// Pairs are given flattened as key, value; an odd count throws
		// ArrayIndexOutOfBoundsException at pairs[i + 1], and Hashtable rejects null keys or
		// values.
		Hashtable<String, String> d = new Hashtable<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			d.put(pairs[i], pairs[i + 1]);
		}
		return d;
	}

	/** the transaction parameters as the swipe page's startCardCheck builds them, with more or other ones */
	private static Hashtable<String, String> page(String amount, String... more) {
		// The amount is in cents: "12345" is shown as 123.45. qpsLimit "30000" is the no-PIN limit
		// that the contactless test straddles with 30000 and 30001.
		Hashtable<String, String> d = table("orderId", "20240315000000123456", "trackRandom", "202403150930", "authRandom",
				"2024031509301500", "amount", amount, "terminalTime", "20240315093015", "identifier", "03", "isUseCDCVM", "false",
				"isNeedPIN", "false", "isUseBINA", "false", "isUseBINB", "false", "qpsLimit", "30000", "hintOnScreen", "请刷卡或插卡");
		// putAll replaces defaults with the same key; for example, page("100", "orderId", "12345")
		// swaps in the short orderId.
		d.putAll(table(more));
		return d;
	}

	/** runs the main looper until the callback came; @return its arguments */
	private Object[] next(String callback) {
		// take returns {name, args}; only the argument array is kept here.
		return (Object[]) take(callback)[1];
	}

	/** runs the main looper until one of the callbacks came; @return that callback's name and arguments */
	private Object[] take(String... callbacks) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Idling runs the tasks queued on the main looper, which is where the callbacks are
			// expected to arrive.
			shadowOf(Looper.getMainLooper()).idle();
			for (Object[] e : events) {
				// The list is in arrival order, so the oldest unconsumed match is taken; entries
				// with other names are left for later waits.
				if (Arrays.asList(callbacks).contains(e[0])) {
					events.remove(e);
					// A callback recorded off the main thread fails the test here, even though it
					// has arrived.
					assertTrue(e[0] + " came off the main thread", (Boolean) e[2]);
					// A callback with no arguments reaches the proxy with null args; this turns
					// that into an empty array.
					return new Object[] { e[0], e[1] == null ? new Object[0] : e[1] };
				}
			}
			if (System.currentTimeMillis() > end) {
				fail(Arrays.toString(callbacks) + " never came");
			}
			// A short pause lets the driver's worker threads move on before the looper is idled
			// again.
			sleep(5);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> result(TransactionResult expected) {
		Object[] args = next("onReturnTransactionResult");
		assertEquals(expected, args[0]);
		return (Map<String, String>) args[1];
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> checkCard(PbocOption option, Hashtable<String, String> params, CheckCardResult expected) {
		// Every read in these tests uses the GOODS transaction type.
		pos.checkCard(option, TransactionType.GOODS, params);
		Object[] args = next("onReturnCheckCardResult");
		assertEquals(expected, args[0]);
		return (Map<String, String>) args[1];
	}

	/** lets the driver's threads finish and tells whether a callback came meanwhile */
	private boolean came(String callback) {
		// Waits about 200 ms in total (20 rounds of 10 ms plus an idle). A false result only means
		// nothing came within that window.
		for (int i = 0; i < 20; i++) {
			sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Any unconsumed entry counts, including one from earlier in the test, so callers clear
		// events first where an old one could match.
		for (Object[] e : events) {
			if (e[0].equals(callback)) {
				return true;
			}
		}
		return false;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt is turned into a test failure rather than being swallowed.
			throw new AssertionError(e);
		}
	}

	private static Hashtable<String, String> answer(String respCode, String icData) {
		// The respCode decides the outcome in the tests below: "00" approves, "51" declines, and
		// "" leads to a reversal.
		return table("icData", icData, "authCode", "123456", "respCode", respCode, "pbocKsn", "AAAA111122223333");
	}

	/** a chip card run to its online request, the PIN typed; @return the request */
	@SuppressWarnings("unchecked")
	private Map<String, String> chipOnline(String amount) {
		reader.card = new Card(Card.Kind.CHIP, PAN);
		// The PIN and its enter key are queued before the read, so they are ready when the driver
		// prompts during PBOC.
		reader.type("1234\r");
		checkCard(PbocOption.ONLINE_PAY, page(amount), CheckCardResult.ICC);
		next("onStartPboc");
		assertEquals(PAN, next("onReturnPAN")[0]);
		return (Map<String, String>) next("onRequestOnlineProcess")[0];
	}

	@Test
	public void d3ReadsMagstripeChipContactlessAndM1Cards() {
		reader.card = new Card(Card.Kind.MAGSTRIPE, "6225881234567890");
		Map<String, String> mcr = checkCard(PbocOption.ONLINE_PAY, page("12345"), CheckCardResult.MCR);
		// The amount "12345" must be shown as 123.45 on the reader's screen.
		assertTrue(reader.screen.toString(), reader.screen.contains("金额:123.45元"));
		// Only the first six and last four digits survive masking: 6225881234567890 becomes
		// 622588******7890.
		assertEquals("622588******7890", mcr.get("maskedPAN"));
		assertEquals("201", mcr.get("serviceCode"));
		assertEquals("3012", mcr.get("expiryDate"));
		assertEquals("ZHANG/SAN", mcr.get("cardholderName"));
		assertEquals(reader.trackKsn, mcr.get("trackKsn"));
		assertTrue(mcr.get("encTrack2Ex").length() > 0);
		assertEquals("00000303" + reader.serialNumber, mcr.get("tusn"));

		Map<String, String> online = chipOnline("12345");
		// These are the swipe page's calls, made here after the online request; the answer sent
		// below must still carry the transaction to APPROVED.
		pos.selectApplication(0);
		pos.cancelSelectApplication();
		assertEquals(PAN, online.get("PAN"));
		// The amount 12345 must appear in icData as the six-byte field 000000012345 after 9F0206.
		assertTrue(online.get("icData").contains("9F0206000000012345"));
		assertEquals("AAAA111122223333", online.get("pbocKsn"));
		assertEquals("BBBB555566667777", online.get("trackKsn"));
		assertEquals("CCCC999900001111", online.get("pinKsn"));
		// An encrypted PIN block of 16 hex characters, which is 8 bytes.
		assertEquals(16, online.get("encPIN").length());
		pos.sendOnlineProcessResult(answer("00", "910A1122334455667788990072051122334455"));
		Map<String, String> approved = result(TransactionResult.APPROVED);
		// The expected scriptData is the tail of the icData sent above, from 7205 onward.
		assertEquals("72051122334455", approved.get("scriptData"));
		assertEquals(16, approved.get("tcData").length());
		assertEquals("20240315000000123456", approved.get("orderId"));
		// The mark names the first AID in the reader's list.
		assertTrue(approved.get("mark").startsWith("AID:A000000333010101|TC:"));
		pos.confirmTransaction();

		reader.card = new Card(Card.Kind.CONTACTLESS, PAN);
		checkCard(PbocOption.ONLINE_PAY, page("100"), CheckCardResult.QPASS);
		Map<String, String> qpass = result(TransactionResult.APPROVED);
		assertEquals(PAN, qpass.get("PAN"));
		// The amount "100" is zero-padded to 12 digits, and the transaction time is the
		// terminalTime from page.
		assertEquals("000000000100", qpass.get("transactionAmount"));
		assertEquals("20240315093015", qpass.get("transactionTime"));
		assertFalse(came("onRequestOnlineProcess"));

		reader.card = new Card(Card.Kind.CONTACTLESS, PAN);
		checkCard(PbocOption.GET_TRACK2, page("0"), CheckCardResult.QPASS);
		Map<String, String> track2 = result(TransactionResult.APPROVED);
		assertEquals(PAN, track2.get("PAN"));
		assertEquals("BBBB555566667777", track2.get("trackKsn"));

		reader.card = new Card(Card.Kind.M1, null);
		reader.card.serial = "A1B2C3D4";
		reader.card.keyA = "FFFFFFFFFFFF";
		reader.card.blocks.put(5, "62220212345678901230000000000000");
		// Standard output is captured so the test can check that neither key A nor the block
		// contents were printed; finally restores it even if an assertion fails.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			pos.checkCard(PbocOption.GET_CARD_INFO, TransactionType.GOODS,
					page("0", "cardType", "m1", "cardOption", "{\"keya\":\"FFFFFFFFFFFF\",\"areanum\":\"5\"}"));
			assertEquals("62220212345678901230000000000000", result(TransactionResult.APPROVED).get("PAN"));
		} finally {
			System.setOut(out);
		}
		StringBuilder logged = new StringBuilder(printed.toString());
		// Robolectric's captured log messages are added, so the check covers both System.out and
		// android.util.Log.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			logged.append(item.msg).append('\n');
		}
		assertFalse(logged.toString().contains("FFFFFFFFFFFF") || logged.toString().contains("6222021234567890123000"));
	}

	@Test
	public void d4PinOnKeypadAfterSwipeAndInsidePboc() {
		reader.card = new Card(Card.Kind.MAGSTRIPE, "6225881234567890");
		checkCard(PbocOption.ONLINE_PAY, page("100"), CheckCardResult.MCR);
		// With no card present, requestPIN still reads the keypad, using the swiped card from the
		// read above.
		reader.card = null;
		reader.type("123456\r");
		pos.requestPIN();
		Object[] pin = next("onReturnPINResult");
		assertEquals(PINResult.ENTERED, pin[0]);
		assertEquals("CCCC999900001111", pin[1]);
		assertEquals(16, ((String) pin[2]).length());
		// Enter alone is a bypass, reported with an empty KSN and an empty PIN block.
		reader.type("\r");
		pos.requestPIN();
		pin = next("onReturnPINResult");
		assertEquals(PINResult.BYPASS, pin[0]);
		assertEquals("", pin[1]);
		assertEquals("", pin[2]);
		reader.type("12" + SimulatedReader.CANCEL);
		pos.requestPIN();
		assertEquals(PINResult.CANCEL, next("onReturnPINResult")[0]);

		reader.card = new Card(Card.Kind.CHIP, PAN);
		// Enter alone at the PIN prompt inside PBOC gives an online request with an empty encPIN
		// and pinKsn.
		reader.type("\r");
		checkCard(PbocOption.ONLINE_PAY, page("100"), CheckCardResult.ICC);
		@SuppressWarnings("unchecked")
		Map<String, String> bypassed = (Map<String, String>) next("onRequestOnlineProcess")[0];
		assertEquals("", bypassed.get("encPIN"));
		assertEquals("", bypassed.get("pinKsn"));
		pos.confirmTransaction();
		// Cancel at the PBOC PIN prompt gives a CANCEL PIN result, then a TERMINATED transaction,
		// with no online request.
		reader.type(String.valueOf(SimulatedReader.CANCEL));
		checkCard(PbocOption.ONLINE_PAY, page("100"), CheckCardResult.ICC);
		assertEquals(PINResult.CANCEL, next("onReturnPINResult")[0]);
		result(TransactionResult.TERMINATED);
		assertFalse(came("onRequestOnlineProcess"));
	}

	@Test
	public void onlineAnswerDecidesReversalAndPendingReversalBlocksNextRead() {
		Map<String, String> online = chipOnline("100");
		// An empty respCode makes the driver reverse the transaction: it returns TERMINATED with
		// the request's icData as reversalData.
		pos.sendOnlineProcessResult(answer("", ""));
		Map<String, String> reversal = result(TransactionResult.TERMINATED);
		assertEquals(online.get("icData"), reversal.get("reversalData"));
		assertEquals("AAAA111122223333", reversal.get("pbocKsn"));
		assertEquals("20240315000000123456", reversal.get("orderId"));

		events.clear();
		// The pending reversal is reported before any card wait, and the same reversalData is
		// returned again; the reversal check shows flag 1 and count 2.
		checkCard(PbocOption.ONLINE_PAY, page("100"), CheckCardResult.PENDING_PROCESS);
		assertEquals(online.get("icData"), result(TransactionResult.TERMINATED).get("reversalData"));
		assertFalse(came("onWaitingForCard"));
		assertTrue(events.toString(), displayed("1", "2"));

		// After confirmTransaction a new online read goes through, and the "51" decline ends it
		// with a single DECLINED result and flag 0, count 0.
		pos.confirmTransaction();
		chipOnline("100");
		pos.sendOnlineProcessResult(answer("51", ""));
		Map<String, String> declined = result(TransactionResult.DECLINED);
		assertEquals("20240315000000123456", declined.get("orderId"));
		assertFalse(came("onReturnTransactionResult"));
		assertTrue(displayed("0", "0"));
	}

	@Test
	public void onlineInquiryAnswerEndsEmvWithoutSecondIssuance() {
		reader.card = new Card(Card.Kind.CHIP, PAN);
		reader.type("1234\r");
		checkCard(PbocOption.ONLINE_INQUIRY, page("100"), CheckCardResult.ICC);
		next("onRequestOnlineProcess");
		// An approved answer to an inquiry must end the transaction without raising onError.
		pos.sendOnlineProcessResult(answer("00", ""));
		assertFalse(came("onError"));
	}

	/** whether the reversal check showed this flag and count */
	private boolean displayed(String flag, String count) {
		// The exact line the reversal check displays, such as the flag label, "1", ", ", the count
		// label and "2"; it is compared with the first onDisplayText argument.
		String text = NewlandMe30PosLanguage.REVERSEL_FLAG_COLON.toString() + flag + ", "
				+ NewlandMe30PosLanguage.REVERSEL_COUNT_COLON + count;
		for (Object[] e : events) {
			if (e[0].equals("onDisplayText") && ((Object[]) e[1])[0].equals(text)) {
				return true;
			}
		}
		return false;
	}

	/** reads a contactless card; @return whether the driver asked for a PIN rather than approving offline of it */
	private boolean asksPin(Card card, String amount, String... settings) {
		// Events and leftover keys are cleared so that nothing from the previous case can answer
		// this one.
		events.clear();
		reader.keys.clear();
		reader.card = card;
		// A PIN is queued in case the driver asks for one; an approval that comes without a
		// request leaves it unused.
		reader.type("1234\r");
		checkCard(PbocOption.ONLINE_OFFLINE_PAY, page(amount, settings), CheckCardResult.QPASS);
		// Whichever comes first decides: onRequestOnlineProcess means a PIN was taken, and
		// onReturnTransactionResult means an offline approval without a PIN.
		boolean pin = take("onReturnTransactionResult", "onRequestOnlineProcess")[0].equals("onRequestOnlineProcess");
		return pin;
	}

	private static Card qpass(String pan, String aid, String currency, String cdcvm) {
		Card card = new Card(Card.Kind.CONTACTLESS, pan);
		card.aid = aid;
		card.currency = currency;
		card.cdcvm = cdcvm;
		return card;
	}

	@Test
	public void contactlessNoPinRulesFollowCdcvmCurrencyBinTablesAndLimit() {
		String debit = "A000000333010101", credit = "A000000333010102";
		// Each pair of cases varies one input: the card's CDCVM value, the currency (ISO 4217
		// codes 0156 and 0840) with a debit or credit AID, which bin flags are on, or an amount
		// just over qpsLimit.
		assertFalse(asksPin(qpass(PAN, debit, "0156", "0080"), "100", "isUseCDCVM", "true", "isNeedPIN", "true"));
		assertTrue(asksPin(qpass(PAN, debit, "0156", "8080"), "100", "isUseCDCVM", "true", "isNeedPIN", "true"));
		assertFalse(asksPin(qpass(PAN, credit, "0840", "0000"), "30000"));
		assertTrue(asksPin(qpass(PAN, debit, "0840", "0000"), "100"));
		String binA = "1662144412345678", binB = "1662184412345678";
		assertFalse(asksPin(qpass(binA, debit, "0156", "0000"), "100", "isUseBINA", "true", "binTables", BINS));
		assertTrue(asksPin(qpass(binB, debit, "0156", "0000"), "100", "isUseBINA", "true", "isUseBINB", "true", "binTables", BINS));
		assertFalse(asksPin(qpass(binB, debit, "0156", "0000"), "100", "isUseBINB", "true", "binTables", BINS));
		assertTrue(asksPin(qpass(PAN, debit, "0156", "0000"), "30001"));
	}

	@Test
	public void keypadConfirmsGetTrack2AndDccChoice() {
		reader.card = new Card(Card.Kind.CHIP, PAN);
		// Enter confirms the GET_TRACK2 read on the keypad; the expected encTrack2Ex holds the
		// PAN, then D, then 3012 and 201.
		reader.type("\r");
		checkCard(PbocOption.GET_TRACK2, page("100"), CheckCardResult.ICC);
		Map<String, String> track2 = result(TransactionResult.APPROVED);
		assertEquals("6222021234567890123D30122010000000000F", track2.get("encTrack2Ex"));
		// Cancel at the same confirmation gives a CANCEL result and never reports the PAN.
		reader.type(String.valueOf(SimulatedReader.CANCEL));
		checkCard(PbocOption.GET_TRACK2, page("100"), CheckCardResult.ICC);
		result(TransactionResult.CANCEL);
		assertFalse(came("onReturnPAN"));

		Hashtable<String, String> dcc = table("disclosure", "I accept the rate", "amountForeignCurrency", "1", "foreignCurrencyCode", "CNY",
				"amountCny", "100", "rate", "1.00", "markup", "1.00");
		// Each keypad input and the code expected from it: "1" then Enter gives "00", "2" gives
		// "02", and "1" then Cancel gives "01".
		String[][] choices = { { "1\r", "00" }, { "2", "02" }, { "1" + SimulatedReader.CANCEL, "01" } };
		for (String[] choice : choices) {
			reader.type(choice[0]);
			pos.showConfirmDCCAgreement(dcc);
			assertEquals(choice[1], next("onReturnConfirmDCCAgreementResult")[0]);
		}
		// The cancelled DCC choice also ends with a CANCEL transaction result.
		result(TransactionResult.CANCEL);
		dcc.put("foreignCurrencyCode", "USD");
		// The foreign amount is in minor units, so USD 1500 is shown as 15.00.
		dcc.put("amountForeignCurrency", "1500");
		reader.type("2");
		pos.showConfirmDCCAgreement(dcc);
		assertTrue(reader.screen.toString(), reader.screen.contains("USD:15.00"));
	}

	@Test
	public void rejectedInputsEndWithErrors() {
		// A PIN request with no card read beforehand fails with ERR_PIN_INPUT_FAIL.
		pos.requestPIN();
		assertEquals(NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString(), next("onError")[1]);
		Hashtable<String, String> noOrderId = page("100");
		noOrderId.remove("orderId");
		pos.checkCard(PbocOption.ONLINE_PAY, TransactionType.GOODS, noOrderId);
		assertEquals(NewlandMe30PosLanguage.ERR_OPEN_SWIPE_CARD_MACHINE.toString(), next("onError")[1]);
		// A track KSN shorter than 16 characters makes the contactless GET_TRACK2 read fail after
		// QPASS.
		reader.trackKsn = "BBBB5555";
		reader.card = new Card(Card.Kind.CONTACTLESS, PAN);
		checkCard(PbocOption.GET_TRACK2, page("0"), CheckCardResult.QPASS);
		assertEquals(NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString(), next("onError")[1]);

		events.clear();
		reader.card = new Card(Card.Kind.CHIP, PAN);
		// A five-character orderId is rejected as INPUT_INVALID before any card wait, as the check
		// on onWaitingForCard shows.
		pos.checkCard(PbocOption.ONLINE_PAY, TransactionType.GOODS, page("100", "orderId", "12345"));
		Object[] error = next("onError");
		assertEquals(ErrorCode.INPUT_INVALID, error[0]);
		assertEquals(NewlandMe30PosLanguage.ERR_ORDER_ID_LESS_THAN_12.toString(), error[1]);
		assertFalse(came("onWaitingForCard"));

		// The chip card set above is given an AID the reader lacks, so the read fails with UNKNOWN
		// before the PAN is reported.
		reader.card.aid = "A000000333010103";
		checkCard(PbocOption.ONLINE_PAY, page("100"), CheckCardResult.ICC);
		error = next("onError");
		assertEquals(ErrorCode.UNKNOWN, error[0]);
		assertEquals(NewlandMe30PosLanguage.ERR_IC_CARD_BROKEN_OR_LACK_AID.toString(), error[1]);
		assertFalse(came("onReturnPAN"));

		reader.card = new Card(Card.Kind.M1, null);
		reader.card.serial = "A1B2C3D4";
		reader.card.keyA = "FFFFFFFFFFFF";
		pos.checkCard(PbocOption.GET_CARD_INFO, TransactionType.GOODS,
				page("0", "cardOption", "{\"keya\":\"000000000000\",\"areanum\":\"5\"}"));
		assertEquals("授权失败", next("onError")[1]);
		// An empty cardType and cardOption give INPUT_INVALID, while a missing cardOption gives
		// UNKNOWN; neither produces a transaction result.
		pos.checkCard(PbocOption.GET_CARD_INFO, TransactionType.GOODS, page("0", "cardType", "", "cardOption", ""));
		assertEquals(ErrorCode.INPUT_INVALID, next("onError")[0]);
		pos.checkCard(PbocOption.GET_CARD_INFO, TransactionType.GOODS, page("0"));
		assertEquals(ErrorCode.UNKNOWN, next("onError")[0]);
		assertFalse(came("onReturnTransactionResult"));
	}
}
