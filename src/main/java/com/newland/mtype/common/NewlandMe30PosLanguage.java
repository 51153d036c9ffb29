/*
 * Each constant pairs a Chinese text and an English text, both fixed when the enum is loaded.
 * toString chooses between them on every call by reading one static field. Switching the language
 * therefore changes every constant at once, but only for strings built after the switch; text
 * already shown or concatenated keeps the old language.
 */
package com.newland.mtype.common;

/**
 * Texts the ME30 driver shows on the reader and reports to the app. Each constant's toString
 * gives its text in the language currently selected with setLanguage (Chinese by default).
 */
public enum NewlandMe30PosLanguage {
	/**
	 * Constants are in alphabetical order, and ordinal() follows that order, so inserting a
	 * constant shifts the ordinals of those after it.
	 */
	AMOUNT_COLON("金额:", "Amount:"),
	CANCEL("取消", "Cancel"),
	CANCEL_OK("取消/确认", "Cancel/OK"),
	CHECK_CARD("请刷卡/插卡/挥卡", "Swipe/insert/tap card"),
	CONFIRM_TRANSACTION("确认交易?", "Confirm transaction?"),
	CONTACTLESS_TRADE_PARAMETERS_COLON("非接交易参数:", "Contactless trade parameters:"),
	ERR_AID_INPUT_EMPTY("AID不能为空", "AID is empty"),
	ERR_AID_UPDATE("更新AID失败", "AID update failed"),
	ERR_BATTERY_LOWER("电量过低,请充电", "Battery too low, please charge"),
	ERR_BLUETOOTH_ADDRESS("蓝牙地址为空", "Bluetooth address is empty"),
	ERR_DEVICE_AUTHENTICATION("设备认证失败", "Device authentication failed"),
	ERR_DEVICE_AUTHENTICATION_RANDOM_NUMBER_EMPTY("设备认证随机数为空", "Device authentication random number is empty"),
	ERR_DEVICE_RESET("设备复位失败", "Device reset failed"),
	ERR_GET_DEVICE_INFO("获取设备信息失败", "Getting device info failed"),
	ERR_IC_CARD_BROKEN_OR_LACK_AID("IC卡损坏或缺少AID", "IC card broken or AID missing"),
	ERR_INPUT_AMOUNT("金额输入有误", "Invalid amount"),
	/**
	 * The texts of constants whose names end in _COLON end with a colon, ready for a value to
	 * follow.
	 */
	ERR_MESSAGE_COLON("错误信息:", "Error message:"),
	ERR_NOT_SUPPORT_CARD_TYPE("不支持的卡类型", "Card type not supported"),
	ERR_NOT_SUPPORT_GET_AID_AND_RID("不支持获取AID和RID", "Getting AID and RID not supported"),
	ERR_OCCURRED_WHEN_TRANSACTION_ERR_CODE_COLON("交易出错,错误码:", "Transaction error, code:"),
	ERR_OPEN_SWIPE_CARD_MACHINE("打开读卡器失败", "Opening card reader failed"),
	ERR_ORDER_ID_LESS_THAN_12("订单号不足12位", "Order id shorter than 12"),
	ERR_PIN_INPUT_FAIL("密码输入失败", "PIN input failed"),
	ERR_PIN_INPUT_TIMEOUT("密码输入超时", "PIN input timed out"),
	ERR_PRINTER_OUT_OF_PAPER("打印机缺纸", "Printer out of paper"),
	ERR_PRINT_FAIL("打印失败", "Print failed"),
	ERR_PRINT_FAIL_COLON("打印失败:", "Print failed:"),
	ERR_PRINT_FAIL_OTHER("打印机异常", "Printer error"),
	ERR_PWD_INPUT("密码输入错误", "Password input error"),
	/**
	 * Same Chinese text as ERR_PIN_INPUT_TIMEOUT but different English text, so the two are not
	 * interchangeable when English is selected.
	 */
	ERR_PWD_INPUT_TIMEOUT("密码输入超时", "Password input timed out"),
	ERR_RID_INPUT_EMPTY("RID不能为空", "RID is empty"),
	ERR_RID_UPDATE("更新RID失败", "RID update failed"),
	ERR_TRANSACTION_OF_IC_CARD("IC卡交易失败", "IC card transaction failed"),
	ERR_WATER_INIT_CONTACT_MANUFACTURER("流水初始化失败,请联系厂商", "Log init failed, contact manufacturer"),
	EXPIRY_DATE("有效期", "Expiry date"),
	IC_CARD_TRADE_PARAMETERS_COLON("IC卡交易参数:", "IC card trade parameters:"),
	NEED_REVERSEL("需要冲正", "Reversal needed"),
	OFFLINE_WATER_HAS_FULL_PLEASE_UPLOAD("脱机流水已满,请上送", "Offline log full, please upload"),
	OPENING_SWIPE_CARD_MACHINE_COLON("正在打开读卡器:", "Opening card reader:"),
	OPEN_CARD_READER_TYPE_COLON("读卡器类型:", "Card reader type:"),
	PIN_ENTRY("请输入密码", "Enter PIN"),
	PRINTING("正在打印...", "Printing..."),
	PRINT_SUCC("打印成功", "Print succeeded"),
	QPBOC_TRADE_RESULT_COLON("非接交易结果:", "Contactless trade result:"),
	REVERSEL_COUNT_COLON("冲正次数:", "Reversal count:"),
	REVERSEL_FLAG_COLON("冲正标志:", "Reversal flag:"),
	RE_AUTHORIZATION_DATA_COLON("二次授权数据:", "Second issuance data:"),
	RE_AUTHORIZATION_ERROR("二次授权失败", "Second issuance failed"),
	/**
	 * Unlike AMOUNT_COLON, this text has no colon.
	 */
	SHOW_CONFIRM_DCC_AGREEMENT_AMOUNT("金额", "Amount"),
	SHOW_CONFIRM_DCC_AGREEMENT_EXCHANGE_RATE("汇率", "Rate"),
	SHOW_CONFIRM_DCC_AGREEMENT_RAISE_PRICE("加价", "Markup"),
	/**
	 * Two separate PIN prompts: a status text and an input prompt that ends with a colon.
	 */
	START_PIN_INPUT_IN_PBOC1("开始输入密码", "PIN entry started"),
	START_PIN_INPUT_IN_PBOC2("请输入密码:", "Enter PIN:"),
	SWIPER_RESULT_COLON("刷卡结果:", "Swipe result:"),
	TRADE_DETAILS_QUERY_RESULTS_COLON("交易明细查询结果:", "Transaction log inquiry results:"),
	/**
	 * Every TRANSACTION_ text except TRANSACTION_CONFIRM begins with the text of
	 * TRANSACTION_DECLINED.
	 */
	TRANSACTION_ABNORMAL_CARD_INTERACTION("交易拒绝,卡片交互异常", "Declined, card interaction failed"),
	TRANSACTION_AID_LOSE("交易拒绝,缺少AID", "Declined, AID missing"),
	TRANSACTION_AMOUNT_GREATER_THAN_LIMITATION("交易拒绝,金额超限", "Declined, amount over limit"),
	TRANSACTION_CONFIRM("请确认交易", "Please confirm the transaction"),
	TRANSACTION_DECLINED("交易拒绝", "Transaction declined"),
	TRANSACTION_NOT_SUPPORT_ELECTRONIC_CASH("交易拒绝,不支持电子现金", "Declined, electronic cash not supported"),
	TRANSACTION_OFFLINE_DATA_AUTHENTICATION_FAIL("交易拒绝,脱机数据认证失败", "Declined, offline data authentication failed"),
	TRANSACTION_ONLY_SUPPORT_ELECTRONIC_CASH_LACK_OF_CASH_BALANCES("交易拒绝,仅支持电子现金且余额不足", "Declined, electronic cash only and balance too low"),
	TRANSACTION_PURE_ELECTRONIC_CASH_CARD_NOT_SUFFICIENT_FUNDS("交易拒绝,纯电子现金卡余额不足", "Declined, electronic cash card balance too low"),
	TRANSACTION_TRANSFER_GREATER_THAN_LIMITATION("交易拒绝,转账金额超限", "Declined, transfer over limit"),
	UNKNOWN_EXCEPTION("未知异常", "Unknown error"),
	UPDATE_FIRMWARE_FAIL("固件升级失败", "Firmware update failed");

	/**
	 * Only two languages exist. Any value other than English, including null, makes toString
	 * return the Chinese text.
	 */
	public enum LanguageType {
		Chinese, English
	}

	/**
	 * volatile, so a value written by setLanguage on one thread is seen by toString on other
	 * threads. No lock is needed because only a single reference is written.
	 */
	private static volatile LanguageType language = LanguageType.Chinese;

	private final String chinese;
	private final String english;

	/**
	 * Runs once per constant when the enum class is loaded, so the texts can never change
	 * afterwards.
	 */
	NewlandMe30PosLanguage(String chinese, String english) {
		this.chinese = chinese;
		this.english = english;
	}

	public static LanguageType getLanguage() {
		return language;
	}

	/**
	 * The setting is global, not per caller: from then on it changes the output of every
	 * constant's toString for every caller.
	 */
	public static void setLanguage(LanguageType languageType) {
		language = languageType;
	}

	@Override
	public String toString() {
		// The comparison is against English, so Chinese is the fallback. name() still returns the
		// constant's name, because only toString is overridden.
		return language == LanguageType.English ? english : chinese;
	}
}
