package com.newland.umsswipe.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.swiper.ReadUmsSwiperResult;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewlandMe30Pos implements UMSSwipeICC {
	private static final String API_VERSION = "NewlandME30_Android_Driver_3.0.0.2";
	/**
	 * 上下文的操作
	 */
	private Context context;

	/**
	 * 设备连接状态
	 */
	TagConstent.BTDeviceInnerState btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
	/**
	 * 读取刷卡器读结果的对象
	 */
	ReadUmsSwiperResult readSwiperResult;
	/**
	 * 存放控制获取PIN按键过程 和输入PIN过程的是否需要取消的标志位
	 */
	private boolean isCancel = false;

	/**
	 * 代理
	 */
	private UMSSwipeICCDelegate umsSwipeBasicDelegate;
	/**
	 * 存放获取打印机信息的属性
	 */
	private UMSSwipeBasic.PrintInfoResult infoResult = UMSSwipeBasic.PrintInfoResult.OK;

	/**
	 * 淼可连接方式false,经典蓝牙true
	 */
	public boolean isBlueTooth = true;

	private static final int MAX_LEN = 500;
	public static final Integer TIMEOUT = 60;

	private static final String CONTENT_FLAG = "*";
	private static final String STYLE_FLAG = "!";
	/**
	 * Carriage return plus line feed, unlike ENTER, which is a bare line feed; the two are
	 * separate constants so either sequence can be chosen.
	 */
	private static final String NEW_LINE = "\r\n";
	private static final String ENTER = "\n";
	/**
	 * Charset name for converting between strings and bytes; an unsupported name fails when it is
	 * used, not here.
	 */
	private static final String DECODE = "GBK";
	private static final String Y_SPACE = "hyspace";
	private static final String LINE = "line";
	private static final String HZ = "hz";
	private static final String QR_CODE = "qrcode";
	private static final String TEXT = "text";
	private static final String BAR_CODE = "barcode";
	private static final String FEED_LINE = "feedline";
	private static final String IMAGE = "image";
	private static final String PAUSE = "pause";
	private static final String GRAY = "gray";
	private static final String ASC = "asc";

	/**
	 * 商户订单号
	 */
	private String orderIdNow;

	/**
	 * 交易金额
	 */
	private String amountString;

	/**
	 * 货币符号
	 */
	private String currencySymbolNow;

	/**
	 * 交易类型
	 */
	private UMSSwipeBasic.TransactionType transactionTypeNow;
	/**
	 * 是否需要判断 卡类型为M1
	 */
	private boolean isLimit;
	private String btaddr;
	private String mIdentifier;
	Hashtable<String, String> data;
	private UMSSwipeBasic.PbocOption pbocOptionNow;

	/**
	 * Boxed Boolean, so it can be set to null; testing it in a condition then throws
	 * NullPointerException on unboxing.
	 */
	private Boolean isICcardTrade = false;
	/**
	 * 调用底层的控制器
	 */
	private EmvTransController controller;

	/**
	 * 设备
	 */
	private Device device;

	/**
	 * 主线程消息处理（不处理任何消息）
	 */
	Handler mHandler = new Handler() {
		// Built with no Looper argument, so the handler binds to the Looper of the thread that
		// creates this object; constructing it on a thread without a prepared Looper throws at
		// this line.
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * At most ten tasks run at once; further submissions queue without bound. The pool's threads
	 * are non-daemon and stay alive until the executor is shut down.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(10);
	private DeviceDriver driver;
	private com.newland.mtype.module.common.iccard.ICCardType icCardType;
	private String batteryLevel;
	private UMSSwipeBasic.BatteryStatus batteryStatus;

	private boolean isUseBINA;

	private boolean isUseBINB;

	private String qpsLimit;

	private String binTables;

	private boolean isReversel = false;// 是否撤销交易

	private boolean isNeedPIN;

	private boolean isUseCDCVM;

	private GetDeviceInfo deviceInfo;

}
