// Stand-in for the card reader's SDK: the screen module.
package com.newland.mtype.module.common.lcd;

import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.module.common.lcd.menu.Menu;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;

import java.util.concurrent.TimeUnit;

public interface LCD extends Module {
	String getExModuleType();

	ModuleType getStandardModuleType();

	boolean isStandardModule();

	void clearScreen();

	void disableBackgroundLight();

	void enableBackgroundLight();

	void draw(Picture picture);

	void draw(String text);

	/** shows text for timeoutSec seconds */
	byte drawWithinTime(String text, int timeoutSec);

	void flush();

	Point getCursorPosition();

	void setCursorPosition(Point point);

	FontSize getFontSize();

	LCDClass getLCDClass();

	String launchMenu(long timeout, TimeUnit unit);

	LoadMenuResult loadMenu(MenuRoot menuRoot, long timeout, TimeUnit unit);

	LoadMenuResult loadMenu(MenuRoot menuRoot, int updateIndexBackgroundTimeoutInSeconds, byte[] aesPassword, byte[] aesPasswordAdditional, long countdownTimeoutFrom, TimeUnit countdownTimeoutUnit);

	Menu showMenu(MenuRoot menuRoot, long timeout, TimeUnit unit);

	void setDisplayType(DispType dispType);

	void setFlushType(FlushType flushType);

	void setLanguage(NewlandMe30PosLanguage.LanguageType languageType);

	void setNormalWordsColor(Color color);

	void setReversalBackgroundColor(Color color);

	void setReversalWordsColor(Color color);
}
