/*
 * Implements the LCD module by wrapping each display operation in a single device command that is
 * executed synchronously on the channel. Getters cast the response to the command's result type
 * and return the value it carries. launchMenu and showMenu also turn a cancelled selection into
 * null, and launchMenu turns its error flags into exceptions. The class keeps no fields of its
 * own, so calls share only the channel held by AbstractModule.
 */
package com.newland.me.lcd;

import com.newland.me.cmd.lcd.BacklightCmd;
import com.newland.me.cmd.lcd.ClearScreenCmd;
import com.newland.me.cmd.lcd.DrawBitmapCmd;
import com.newland.me.cmd.lcd.DrawLineCmd;
import com.newland.me.cmd.lcd.DrawRectangleCmd;
import com.newland.me.cmd.lcd.DrawTextCmd;
import com.newland.me.cmd.lcd.DrawTextTimedCmd;
import com.newland.me.cmd.lcd.DrawTextTimedCmd.DrawTextTimedResult;
import com.newland.me.cmd.lcd.FlushCmd;
import com.newland.me.cmd.lcd.GetCursorPositionCmd;
import com.newland.me.cmd.lcd.GetCursorPositionCmd.GetCursorPositionResult;
import com.newland.me.cmd.lcd.GetFontSizeCmd;
import com.newland.me.cmd.lcd.GetFontSizeCmd.GetFontSizeResult;
import com.newland.me.cmd.lcd.GetLcdClassCmd;
import com.newland.me.cmd.lcd.GetLcdClassCmd.GetLcdClassResult;
import com.newland.me.cmd.lcd.LaunchMenuCmd;
import com.newland.me.cmd.lcd.LaunchMenuCmd.LaunchMenuResult;
import com.newland.me.cmd.lcd.LoadMenuByTimeCmd;
import com.newland.me.cmd.lcd.LoadMenuByTimeCmd.LoadMenuByTimeResult;
import com.newland.me.cmd.lcd.LoadMenuCmd;
import com.newland.me.cmd.lcd.LoadMenuCmd.LoadMenuResult2;
import com.newland.me.cmd.lcd.SetCursorPositionCmd;
import com.newland.me.cmd.lcd.SetDisplayTypeCmd;
import com.newland.me.cmd.lcd.SetFlushTypeCmd;
import com.newland.me.cmd.lcd.SetColorCmd;
import com.newland.me.cmd.lcd.SetLanguageCmd;
import com.newland.me.cmd.lcd.ShowMenuCmd;
import com.newland.me.cmd.lcd.ShowMenuCmd.ShowMenuResult;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.module.common.lcd.Color;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.module.common.lcd.FlushType;
import com.newland.mtype.module.common.lcd.FontSize;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.lcd.LCDClass;
import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.PicBitmap;
import com.newland.mtype.module.common.lcd.PicLine;
import com.newland.mtype.module.common.lcd.PicRectangle;
import com.newland.mtype.module.common.lcd.Picture;
import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtype.module.common.lcd.menu.Menu;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.DeviceChannel;
import com.newland.mtypex.command.DeviceCommand;

import java.util.concurrent.TimeUnit;

/**
 * lcd模块实现
 * 
 * 
 */
public class MeLcd extends AbstractModule implements LCD {
	public MeLcd(DeviceChannel channel) {
		super(channel);
	}

	@Override
	public void clearScreen() {
		execute(new ClearScreenCmd());
	}

	@Override
	public void disableBackgroundLight() {
		execute(new BacklightCmd(false));
	}

	@Override
	public void draw(Picture picture) {
		// Only bitmaps, lines and rectangles map to a draw command. Any other Picture, null
		// included, returns without sending anything.
		DeviceCommand cmd = null;
		if(picture instanceof PicBitmap){
			cmd = new DrawBitmapCmd((PicBitmap)picture);
		}else if(picture instanceof PicLine){
			cmd = new DrawLineCmd((PicLine)picture);
		}else if(picture instanceof PicRectangle){
			cmd = new DrawRectangleCmd((PicRectangle)picture);
		}else{
			return;
		}
		execute(cmd);
	}

	@Override
	public void draw(String text) {
		execute(new DrawTextCmd(text));
	}
	
	@Override
	public byte drawWithinTime(String text,int timeoutSec){
		// The caller waits three seconds longer than the device-side timeout, so 10 s gives a 13 s
		// wait. The device's result code is returned unchanged.
		DrawTextTimedResult result = (DrawTextTimedResult) execute(new DrawTextTimedCmd(text,timeoutSec), timeoutSec + 3, TimeUnit.SECONDS);
		return result.getResultCode();
	}

	@Override
	public void enableBackgroundLight() {
		execute(new BacklightCmd(true));
	}

	@Override
	public void flush() {
		execute(new FlushCmd());
	}

	@Override
	public Point getCursorPosition() {
		// Each getter casts execute's response to the command's matching result class; a response
		// of another type fails with ClassCastException.
		return ((GetCursorPositionResult)execute(new GetCursorPositionCmd())).getPosition();
	}

	@Override
	public FontSize getFontSize() {
		return ((GetFontSizeResult)execute(new GetFontSizeCmd())).getFontSize();
	}

	@Override
	public LCDClass getLCDClass() {
		return ((GetLcdClassResult)execute(new GetLcdClassCmd())).getLcdClass();
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_LCD;
	}

	@Override
	public String launchMenu(long timeout, TimeUnit unit) {
		// The seconds-plus-three value is used only for the wait; the command itself gets the
		// original timeout and unit. Seconds are truncated first, so 1500 ms gives a 4 s wait.
		int timeoutSec = (int) unit.toSeconds(timeout)+3;
		LaunchMenuResult result = (LaunchMenuResult) execute(new LaunchMenuCmd(timeout, unit), timeoutSec, TimeUnit.SECONDS);
		// Cancellation is checked first, so a cancelled result returns null whatever else it
		// reports. No menu, MAC error and timeout each throw DeviceRTException with code -103 and
		// the device result code in the message.
		if(result.isCancelled()){
			return null;
		}
		if(result.isNoMenu()){
			throw new DeviceRTException(-103, "launchMenu failed "+" due to no menu, resultCode = "+result.getResultCode());
		}
		if(result.isMacError()){
			throw new DeviceRTException(-103, "launchMenu failed "+" due to mac error, resultCode = "+result.getResultCode());
		}
		if(result.isTimeout()){
			throw new DeviceRTException(-103, "launchMenu failed "+" due to time out, resultCode = "+result.getResultCode());
		}
		return result.getSelectedItem();
	}

	@Override
	public LoadMenuResult loadMenu(MenuRoot menuRoot, long timeout, TimeUnit unit) {
		// This overload uses the one-argument execute, so timeout and unit go only into the
		// command and no wait is derived from them.
		return ((LoadMenuByTimeResult)execute(new LoadMenuByTimeCmd(menuRoot, timeout, unit))).getLoadMenuResult();
	}

	@Override
	public void setCursorPosition(Point point) {
		execute(new SetCursorPositionCmd(point));
	}

	@Override
	public void setDisplayType(DispType disType) {
		execute(new SetDisplayTypeCmd(disType));
	}

	@Override
	public void setFlushType(FlushType flushType) {
		execute(new SetFlushTypeCmd(flushType));
	}

	@Override
	public void setLanguage(NewlandMe30PosLanguage.LanguageType languageType) {
		execute(new SetLanguageCmd(languageType));
	}

	@Override
	public void setNormalWordsColor(Color word) {
		// The second argument selects which colour is set: 0x00 for normal words, 0x01 for
		// reversal words and 0x02 for reversal background.
		execute(new SetColorCmd(word, (byte) 0x00));
	}

	@Override
	public void setReversalBackgroundColor(Color background) {
		execute(new SetColorCmd(background, (byte) 0x02));
	}

	@Override
	public void setReversalWordsColor(Color word) {
		execute(new SetColorCmd(word, (byte) 0x01));
	}

	@Override
    public LoadMenuResult loadMenu(MenuRoot menuRoot, int updateIndexBackgroundTimeoutInSeconds, byte[] aesPassword,
                             byte[] aesPasswordAdditional, long countdownTimeoutFrom, TimeUnit countdownTimeoutUnit) {
        // The AES password arrays and the countdown timeout pass straight into LoadMenuCmd. The
        // response is cast to LoadMenuResult2, not to the LoadMenuByTimeResult used by the other
        // overload.
        return ((LoadMenuResult2)execute(new LoadMenuCmd(menuRoot, updateIndexBackgroundTimeoutInSeconds, aesPassword,
				aesPasswordAdditional, countdownTimeoutFrom, countdownTimeoutUnit))).getLoadMenuResult();
	}

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
	public Menu showMenu(MenuRoot menuRoot, long timeoutSec, TimeUnit unit) {
		// The command is kept in a variable because the selected key in the response is resolved
		// through the menu map held by this same command object.
		ShowMenuCmd showMenuCmd = new ShowMenuCmd(menuRoot, timeoutSec, unit);
		ShowMenuResult showResult = (ShowMenuResult) execute(showMenuCmd);
		// A cancelled selection returns null before the lookup; otherwise the Menu for the
		// returned key is taken from the command's map.
		if(showResult.isCancelled()){
			return null;
		}
		return showMenuCmd.getMenuMap().get(showResult.getSelectedKey());
	}

}
