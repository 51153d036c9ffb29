/*
 * Implements the keyboard module by turning each request into a device command sent over the
 * channel. Single-key reads (read with a timeout, and readWithWords) run synchronously through
 * execute and return the key code. The amount, number, password and string reads start
 * asynchronous KeyBoardReadCmd commands instead. The inner converter classes turn each response
 * into a KeyBoardReadingEvent for the caller's listener. The most recently started asynchronous
 * read is kept in currentReading so that cancelLastReading can abort it.
 */
package com.newland.me.keyboard;

import com.newland.me.cmd.keyboard.KeyBoardReadCmd;
import com.newland.me.cmd.keyboard.KeyBoardReadCmd.KeyBoardReadResult;
import com.newland.me.cmd.keyboard.KeyBoardSingleKeyCmd;
import com.newland.me.cmd.keyboard.KeyBoardSingleKeyCmd.KeyBoardSingleKeyResult;
import com.newland.me.cmd.keyboard.KeyBoardWordsCmd;
import com.newland.me.cmd.keyboard.KeyBoardWordsCmd.KeyBoardWordsResult;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyBoardReadingEvent;
import com.newland.mtype.module.common.keyboard.KeyMode;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.DeviceChannel;
import com.newland.mtypex.DeviceSupport.EventConverter;
import com.newland.mtypex.protocol.CommandResponse;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 键盘模块实现
 * 
 */
public class MeKeyBoard extends AbstractModule implements KeyBoard{

	/**
	 * The asynchronous read started most recently by readAmt, readNumber, readPwd or readString.
	 * It is assigned only after executeAsync returns, and a new read replaces it without
	 * cancelling the earlier one.
	 */
	private KeyBoardReadCmd currentReading;
	
	private static final String TAG = "MEKeyBoard";
	/**
	 * A result code that the converters treat as a read with no value: the listener then gets an
	 * event built with the no-argument constructor, carrying neither a value nor an exception.
	 */
	private static final int NO_KEY_CODE = 6;

	private static final DeviceLogger LOGGER = DeviceLoggerFactory.getLogger(TAG);

	public MeKeyBoard(DeviceChannel channel) {
		super(channel);
	}

	@Override
	public void cancelLastReading() {
		// The field is cleared before cancel() is called, so a second call made during or after
		// cancellation finds null and does not cancel the same command twice.
		if(currentReading != null){
			KeyBoardReadCmd reading = currentReading;
			currentReading = null;
			reading.cancel();
		}
	}

	@Override
    public String getExModuleType() {
		return null;
	}

	/**
	 * Not available on this device series; callers must use read(long, TimeUnit) or the
	 * asynchronous reads.
	 */
	@Override
	public InputStream getInputStream(long timeout) {
		throw new UnsupportedOperationException("me series not support this method yet!");
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_KEYBOARD;
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public byte read() {
		throw new UnsupportedOperationException("me series not supported this method yet!");
	}

    @Override
	public byte read(long timeout, TimeUnit timeUnit) {
		long timeInMills = timeUnit.toMillis(timeout);
        // Both the command timeout and the wait are in milliseconds. The wait is one second longer
        // so the device can report its own timeout first: 30 s gives a 30000 ms command and a
        // 31000 ms wait.
        KeyBoardSingleKeyResult result = (KeyBoardSingleKeyResult) execute(new KeyBoardSingleKeyCmd((int)timeInMills),timeInMills+1000,TimeUnit.MILLISECONDS);
        // Only the low eight bits of the key code are kept, so codes from 128 to 255 come out as
        // negative bytes: 0xF0 becomes -16.
        return (byte)(result.getKeyCode()&0xFF);
    }


	@Override
	public void readAmt(DispType dispType, String hintText,
			String initialText, int minLen, int maxLen, long timeout,
			TimeUnit timeUnit,
			DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> l) {
		// toSeconds truncates. For 2500 ms this gives 2 s, so the command gets 2000 ms and the
		// caller waits 5 s, which leaves three seconds of margin for the reply. Any timeout under
		// one second becomes 0.
		int timeoutSec = (int) timeUnit.toSeconds(timeout);
		// Mode 1 is paired with AmountResultListener, whose events carry getAmount() of the
		// result.
		KeyBoardReadCmd cmd = new KeyBoardReadCmd((int) TimeUnit.SECONDS.toMillis(timeoutSec),1, minLen, maxLen, dispType, hintText, initialText);
		executeAsync(cmd, timeoutSec + 3, TimeUnit.SECONDS, l, new AmountResultListener());
		currentReading = cmd;
	}

	private class NumberResultListener implements EventConverter {

		/**
		 * checkResponse may throw. Any exception is caught and returned inside the event, so the
		 * listener receives failures as events rather than as thrown exceptions. A null result and
		 * result code NO_KEY_CODE both yield an event with no value.
		 */
		public KeyBoardReadingEvent<BigDecimal> toEvent(CommandResponse resp) {
			try {
				KeyBoardReadResult result = (KeyBoardReadResult) checkResponse(resp);
				if(result == null){
					return new KeyBoardReadingEvent<BigDecimal>();
				}
				if (result.getResultCode() == NO_KEY_CODE) {
					return new KeyBoardReadingEvent<BigDecimal>();
				} 
				return new KeyBoardReadingEvent<BigDecimal>(result.getNumber());
			} catch (Exception e) {
				return new KeyBoardReadingEvent<BigDecimal>(e);
			}
		}

		@Override
		public DeviceEvent toDeviceEvent(CommandResponse response) {
			return toEvent(response);
		}

	}

	@Override
	public void readNumber(DispType dispType, String hintText,
			String initialText, int minLen, int maxLen, long timeout,
			TimeUnit timeUnit, DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> l) {
		int timeoutSec = (int) timeUnit.toSeconds(timeout);
		// Mode 2 is decoded by NumberResultListener from getNumber(); timeout truncation and the
		// wait margin match readAmt.
		KeyBoardReadCmd cmd = new KeyBoardReadCmd((int) TimeUnit.SECONDS.toMillis(timeoutSec),2, minLen, maxLen, dispType, hintText, initialText);
		executeAsync(cmd, timeoutSec + 3, TimeUnit.SECONDS, l, new NumberResultListener());
		currentReading = cmd;
	}

	private class AmountResultListener implements EventConverter {

		/**
		 * Same handling as NumberResultListener, except that the value comes from getAmount().
		 */
		public KeyBoardReadingEvent<BigDecimal> toEvent(CommandResponse resp) {
			try {
				KeyBoardReadResult result = (KeyBoardReadResult) checkResponse(resp);
				if(result == null){
					return new KeyBoardReadingEvent<BigDecimal>();
				}
				if (result.getResultCode() == NO_KEY_CODE) {
					return new KeyBoardReadingEvent<BigDecimal>();
				} 
				return new KeyBoardReadingEvent<BigDecimal>(result.getAmount());
			} catch (Exception e) {
				return new KeyBoardReadingEvent<BigDecimal>(e);
			}
		}

		@Override
		public DeviceEvent toDeviceEvent(CommandResponse resp) {
			return toEvent(resp);
		}
	}
	@Override
	public void readPwd(DispType dispType, String hintText, String initialText,
			int minLen, int maxLen, long timeout, TimeUnit timeUnit,
			DeviceEventListener<KeyBoardReadingEvent<String>> l) {
		int timeoutSec = (int) timeUnit.toSeconds(timeout);
		// Mode 4; as with readString (mode 3), the result is decoded as text by
		// StringResultListener.
		KeyBoardReadCmd cmd = new KeyBoardReadCmd((int) TimeUnit.SECONDS.toMillis(timeoutSec),4, minLen, maxLen, dispType, hintText, initialText);
		executeAsync(cmd, timeoutSec + 3, TimeUnit.SECONDS, l, new StringResultListener());
		currentReading = cmd;
	}

	private class StringResultListener implements EventConverter {

		/**
		 * Shared by readPwd and readString, with the same null, NO_KEY_CODE and exception handling
		 * as the numeric converters.
		 */
		public KeyBoardReadingEvent<String> toEvent(CommandResponse resp) {
			try {
				KeyBoardReadResult result = (KeyBoardReadResult) checkResponse(resp);
				if(result == null){
					return new KeyBoardReadingEvent<String>();
				}
				if (result.getResultCode() == NO_KEY_CODE) {
					return new KeyBoardReadingEvent<String>();
				} 
				return new KeyBoardReadingEvent<String>(result.getText());
			} catch (Exception e) {
				return new KeyBoardReadingEvent<String>(e);
			}
		}

		@Override
		public DeviceEvent toDeviceEvent(CommandResponse resp) {
			return toEvent(resp);
		}

	}

    @Override
	public void readString(DispType dispType, String hintText,
			String initialText, int minLen, int maxLen, long timeout,
			TimeUnit timeUnit,
			DeviceEventListener<KeyBoardReadingEvent<String>> l) {
		int timeoutSec = (int) timeUnit.toSeconds(timeout);
		KeyBoardReadCmd cmd = new KeyBoardReadCmd((int) TimeUnit.SECONDS.toMillis(timeoutSec),3, minLen, maxLen, dispType, hintText, initialText);
		LOGGER.debug("CmdInputData cmdInputData = new CmdInputData");
		executeAsync(cmd, timeoutSec + 3, TimeUnit.SECONDS, l, new StringResultListener());
		currentReading = cmd;
	}

    @Override
	public byte readWithWords(Set<KeyMode> acceptKeys, String words, long timeout, TimeUnit unit) {
		long timeInMills = unit.toMillis(timeout);
        // Uses the same millisecond timeout and extra second of wait as read(long, TimeUnit);
        // acceptKeys and words travel to the device inside the command.
        KeyBoardWordsResult result = (KeyBoardWordsResult) execute(new KeyBoardWordsCmd((int)timeInMills,acceptKeys, words),timeInMills+1000,TimeUnit.MILLISECONDS);
        return (byte)(result.getKeyCode()&0xFF);
	}
}
