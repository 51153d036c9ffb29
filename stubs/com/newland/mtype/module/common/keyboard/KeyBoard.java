// Stand-in for the card reader's SDK: the keypad module.
package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.lcd.DispType;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public interface KeyBoard extends Module {
	String getExModuleType();

	ModuleType getStandardModuleType();

	boolean isStandardModule();

	void cancelLastReading();

	InputStream getInputStream(long timeout);

	byte read();

	byte read(long timeout, TimeUnit unit);

	void readAmt(DispType dispType, String hintText, String initialText, int minLen, int maxLen, long timeout, TimeUnit unit, DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> l);

	void readNumber(DispType dispType, String hintText, String initialText, int minLen, int maxLen, long timeout, TimeUnit unit, DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> l);

	void readPwd(DispType dispType, String hintText, String initialText, int minLen, int maxLen, long timeout, TimeUnit unit, DeviceEventListener<KeyBoardReadingEvent<String>> l);

	void readString(DispType dispType, String hintText, String initialText, int minLen, int maxLen, long timeout, TimeUnit unit, DeviceEventListener<KeyBoardReadingEvent<String>> l);

	/** shows words and returns the ASCII code of the first accepted key pressed */
	byte readWithWords(Set<KeyMode> acceptKeys, String words, long timeout, TimeUnit unit);
}
