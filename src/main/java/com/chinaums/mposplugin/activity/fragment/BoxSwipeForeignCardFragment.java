/*
 * Runs the card-reader screen of a foreign-card transaction. It settles whether a location is
 * required, connects the configured reader on a worker thread, then queries the order for server
 * time and amount before starting the card check. Reader callbacks store device ids and encrypted
 * track, PIN and chip data in fields, then dispatch by transaction type to a void, an
 * exchange-rate query followed by payment, or payment alone. Server answers drive the chip's
 * second authorization and an upload of chip result data, and end in the signature page or an
 * error result. The order query must set terminalTime before any card check or request.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.DeviceUtil;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.DebugLog;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.PreferenceUtil;
import com.chinaums.mposplugin.ResponseBuilder;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.DeviceConfig;
import com.chinaums.mposplugin.DriverManager;
import com.chinaums.mposplugin.model.DriverInfo;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.TransactionDetailResultInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.UploadEleSignInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.AcquireCancelAction;
import com.chinaums.mposplugin.net.action.ForeignCardCancelAction;
import com.chinaums.mposplugin.net.action.ForeignCardPayAction;
import com.chinaums.mposplugin.net.action.ForeignCardQueryERAction;
import com.chinaums.mposplugin.net.action.GetMerchantInfoAction;
import com.chinaums.mposplugin.net.action.GetOrderInfoAction;
import com.chinaums.mposplugin.net.action.ICUploadAction;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.chinaums.mposplugin.LocationHelper;
import com.chinaums.mposplugin.LocationCallback;
import com.chinaums.mposplugin.MerchantInfoHolder;
import com.chinaums.mposplugin.ActionCallback;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.chinaums.umsswipe.drivers.UMSSwipeDelegateAdaptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the reader's delegate in connectDevice; each finish path resets the reader and
 * swaps in a UMSSwipeDelegateAdaptor, so reader callbacks after the result no longer reach this
 * fragment. Most flow state lives in fields because card check, PIN entry, online processing and
 * network answers arrive as separate callbacks.
 */
public class BoxSwipeForeignCardFragment extends BaseFragment implements UMSSwipeICCDelegate {
	
	/** ui相关 */
	private TextView cardNumPrompt;
	/**
	 * Shows the formatted card number of the order being voided; queryOrderInfo makes it visible
	 * only for types 4 and 12.
	 */
	private TextView numOrPrompt;
	/**
	 * The three card-method prompts and the button row: initPbocOption hides some by transaction
	 * type and reader ability, and the swipe button leaves only the insert prompt.
	 */
	private LinearLayout mcrCardLayout;
	private LinearLayout iccCardLayout;
	private LinearLayout quickPassLayout;
	private LinearLayout buttonLayout;
	/**
	 * Enabled in onWaitingForCard; a press drops any quick-pass-only option and restarts the check
	 * for an inserted card.
	 */
	private Button swipeButton;
	/**
	 * startSwipeAnimation casts this image's drawable to AnimationDrawable, so the layout must
	 * give it an animation drawable.
	 */
	private ImageView animationImage;
	private AnimationDrawable swipeAnimation;
	private TranslateAnimation translateAnimation;
	
	/**
	 * Device id reported with the card result; sent as boxId on the rate query, payment, void and
	 * chip-data upload.
	 */
	private String deviceId;
	/**
	 * authData from the card result, sent unchanged in rate query, payment and void, and masked
	 * when logged.
	 */
	private String authData;
	private TransactionInfo transactionInfo;
	/**
	 * Order amount as parsed from orderAmt, before transactionInfo.amount may be raised to
	 * totalAmount; the card check and the void send this value.
	 */
	private long orderAmount;
	/**
	 * PIN key serial and encrypted PIN: set by onReturnPINResult for a swiped card (empty strings
	 * on bypass) or by onRequestOnlineProcess for a chip card.
	 */
	private String pinKsn;
	private String encPin;
	/**
	 * Track key serial and encrypted track 2: from the swipe result for a magstripe card, or from
	 * the online-process data for a chip card.
	 */
	private String trackKsn;
	private String encTrack2Data;
	/**
	 * First 14 characters of the server time from queryOrderInfo; startCardCheck takes its first
	 * 12 and requests append "00", so it must be set before either runs.
	 */
	private String terminalTime;
	/**
	 * Chip fields from onRequestOnlineProcess; payment sends them only when the card was inserted
	 * or tapped.
	 */
	private String icCardSeqNum;
	private String icCardData;
	private String icCardDataKsn;
    /**
     * Reader serial and tusn from the card result; payment sends tusn when it is non-null and
     * falls back to serialNumber.
     */
    private String serialNumber;
	private String tusn;
	/**
	 * Sequence id from the exchange-rate answer; payment reads the same value through
	 * queryResponse.
	 */
	private String platformSeqId;
	
	/**
	 * Assigned on the worker thread in connectDevice and null when no driver is selected, so
	 * UI-thread paths test it before resetting.
	 */
	private UMSSwipeICC swipeDevice;
	/**
	 * Starts as ONLINE_PAY from initPbocOption; the swipe button maps each quick-pass-only variant
	 * to its plain option before restarting the check.
	 */
	private UMSSwipeBasic.PbocOption pbocOption;
	/**
	 * Set when the reader reports an unfinished earlier transaction; the next TERMINATED result
	 * then queries the order instead of the normal chip handling, and clears it.
	 */
	private boolean pendingProcess = false;
	/**
	 * Set as payment or void starts, before the location check; once set, back presses are
	 * ignored.
	 */
	private boolean requestSent = false;
	/**
	 * Set after a card kind is refused; finishWithError, finishWithStringRes and finishWithMessage
	 * then return at once, so only the first refusal is reported.
	 */
	private boolean cannotContinue = false;
	/**
	 * Last card result; a PIN cancel is reported only when this is not ICC.
	 */
	private UMSSwipeBasic.CheckCardResult checkCardResult = UMSSwipeBasic.CheckCardResult.NONE;
	/**
	 * Decides the payment's saleType and how the server answer is passed back to the reader; stays
	 * magstripe until a chip or tap result changes it.
	 */
	private SwipeCardType cardType = SwipeCardType.MEGNETIC_CARD;

	/** 是否已经返回过交易请求的返回结果 */
	private boolean payResponseReceived = false;
    /**
     * Set on disconnect or no-device so the setup prompt shows once and a pending no-card timeout
     * does not finish; cleared on connect and when the setup page opens.
     */
    private boolean deviceDisconnected = false;
    
    /** 标识下一条回调是否不执行检测。 */
    private boolean skipNextCheck = false;
	/**
	 * Main-thread handler carrying the delayed no-card timeout that onDeviceDisconnected removes.
	 */
	private Handler handler = new Handler();
	private Runnable timeoutRunnable;
    /**
     * Once set by checkLocation it stays set, so later calls with location services on neither
     * relocate nor connect.
     */
    private boolean relocating = false;
    /**
     * 增值服务汇率查询返回数据
     */
    ForeignCardQueryERAction.Response queryResponse;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MySlf4jLog.debug(TAG,"##刷卡页面->进入刷卡页面。");
		return inflater.inflate(R.layout.umsmpospi_fragment_box_swipe, container, false);
	}

	@Override
	protected String getTitle() {
		// Title comes from the transaction passed in args and is empty until onActivityCreated has
		// read it.
		return transactionInfo != null ? transactionInfo.title : "";
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clears the shared remark list so signature remarks start empty; saveIcRemarks fills it
		// when chip data arrives.
		MerchantInfoHolder.setRemarks(new ArrayList<SignRemarkInfo>());
		// Every later step reads transactionInfo, so the page must be opened with a
		// TransactionInfo argument.
		transactionInfo = (TransactionInfo)args.get("TransactionInfo");
		/** 对一些过程做准备 */
		initPbocOption();
		startSwipeAnimation();
		
		// Location is skipped when configuration allows a missing one, or for type 9, which only
		// reads the card and returns its number through showCardResult.
		if(AppConfig.allowLocNull || transactionInfo.transactionType == 9){
            connectDevice();
		} else {
			// Cached merchant setting: "-1" (the default) means not yet fetched, "0" requires a
			// location, "1" allows none; any other value is treated like "0".
			String preLocStr = PreferenceUtil.get(MyApplication.getContext(), MyApplication.getAllowLocNullKey(), "-1");
			if("-1".equals(preLocStr)){
			    MySlf4jLog.debug(TAG,"##刷卡页面->获取商户信息：开始。");
				long time = System.currentTimeMillis();
	            // Fetches merchant info; the answer's isAllowLocNull decides the location rule and
	            // its qpsLimit is stored for startCardCheck to pass to the reader.
	            sendRequest(new GetMerchantInfoAction.Request(), NetManager.TIMEOUT.NORMAL, GetMerchantInfoAction.Response.class, true, new ActionCallback() {
					@Override
					public void onSuccess(Context context, BaseResponse response) {
					    MySlf4jLog.debug(TAG, "##刷卡页面->获取商户信息：成功。"+TimeUtil.elapsed(time));
						DialogUtils.dismissLoading();
						String isAllowLocNull = ((GetMerchantInfoAction.Response)response).isAllowLocNull;
						MerchantInfoHolder.getMerchantInfo().qpsLimit = ((GetMerchantInfoAction.Response)response).qpsLimit;
						// Only "0" and "1" are cached; another value goes to checkLocation without
						// caching, so the next visit fetches again.
						if("0".equals(isAllowLocNull)){
							AppConfig.allowLocNull = false;
							PreferenceUtil.put(MyApplication.getContext(), MyApplication.getAllowLocNullKey(), "0");
							checkLocation();
						}else if("1".equals(isAllowLocNull)) {
							AppConfig.allowLocNull = true;
							PreferenceUtil.put(MyApplication.getContext(), MyApplication.getAllowLocNullKey(), "1");
							connectDevice();
						}else{
							checkLocation();
						}
					}

					@Override
					public void onError(Context context, String errorCode, String errorMsg, BaseResponse response) {
                        MySlf4jLog.debug(TAG,"##刷卡页面->获取商户信息：失败。 errorCode="+errorCode+" errorMsg="+errorMsg+TimeUtil.elapsed(time));
						DialogUtils.dismissLoading();
						checkLocation();
					}
					
					@Override
					public void onTimeout(Context context) {
                        MySlf4jLog.debug(TAG,"##刷卡页面->获取商户信息：超时。"+TimeUtil.elapsed(time));
						DialogUtils.dismissLoading();
						checkLocation();
					}
				});
			}else if("0".equals(preLocStr)){
				checkLocation();
			}else if("1".equals(preLocStr)){
				connectDevice();
			}else{
				checkLocation();
			}
		}
	}
	
	@Override
	public Context getDriverContext() throws Exception {
		return activity;
	}

	@Override
	public void initView(View rootView) {
		cardNumPrompt = (TextView) rootView.findViewById(R.id.card_num_prompt);
		numOrPrompt = (TextView)rootView.findViewById(R.id.num_or_prompt);
		mcrCardLayout = (LinearLayout)rootView.findViewById(R.id.ll_McrCard);
		iccCardLayout = (LinearLayout)rootView.findViewById(R.id.ll_IccCard);
		quickPassLayout = (LinearLayout)rootView.findViewById(R.id.ll_QuickPass);
		buttonLayout = (LinearLayout)rootView.findViewById(R.id.ll_button);
		swipeButton = (Button)rootView.findViewById(R.id.btn_swipe_card);
		animationImage = (ImageView)rootView.findViewById(R.id.animation_image);
		swipeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the reset so the NONE card result that follows is ignored by
				// onReturnCheckCardResult instead of arming the no-card timeout.
				skipNextCheck = true;
				if (swipeDevice != null) {
					swipeDevice.resetUMSSwipe();
				}
				// Maps each quick-pass-only option to its plain counterpart so the restarted check
				// accepts an inserted chip; other options stay as they are.
				switch (pbocOption) {
					case AUTHORIZATION_ICCARD_MUST_QPASS:
						pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION;
						break;
					case ONLINE_PAY_ICCARD_MUST_QPASS:
						pbocOption = UMSSwipeBasic.PbocOption.ONLINE_PAY;
						break;
					case AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS:
						pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL;
						break;
					case AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS:
						pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE;
						break;
					case AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS:
						pbocOption = UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID;
						break;
					default:
						break;
				}
				// Shows only the insert-card prompt, restarts the animation and begins a new check
				// with the default hint.
				showIccSwipeLayout();
				translateAnimation = null;
				startSwipeAnimation();
				startCardCheck(null);
			}
		});
	}
	
	/**
	 * Makes sure a location exists before connecting the reader. With location services on, it
	 * connects at once if a location is cached or requests one through RelocationListener; with
	 * them off, it asks the user to open settings or end the transaction.
	 */
	private void checkLocation(){
    	//判断系统定位服务是否开启
    	// 判断GPS是否打开
    	if(DeviceUtil.isLocationEnabled(activity)){
			DebugLog.debug("定位信息："+LocationHelper.getLocation()+"，地址："+LocationHelper.getAddress());
			if(!relocating){
                relocating = true;
				// A blank cached location shows a loading dialog while a new one is requested;
				// RelocationListener either connects or ends with an error.
				if(StringUtils.isBlank(LocationHelper.getLocation())){
					showLoading(MyApplication.getResString(R.string.umsmpospi_box_swipe_reLocation), false, getDialogHost());
					LocationHelper.getInstance().requestLocation(new RelocationListener());
				}else{
					connectDevice();
				}
			}
    	}else{
    		// The first runnable runs on confirm and the second on cancel; confirm opens location
    		// settings with request code 156, which onActivityResult answers by calling
    		// checkLocation again.
    		showConfirmDialog(MyApplication.getResString(R.string.umsmpospi_to_open_gps_title), MyApplication.getResString(R.string.umsmpospi_to_open_gps), MyApplication.getResString(R.string.umsmpospi_cancel_open_gps), new Runnable() {
    			@Override
    			public void run() {
    				// The fragment may have been detached while the dialog was up.
    				if(BoxSwipeForeignCardFragment.this.activity == null){
    					return;
    				}
        		    // 判断GPS是否打开  
        		    LocationManager locationManager  =  
        				      (LocationManager)BoxSwipeForeignCardFragment.this.activity.getSystemService(Context.LOCATION_SERVICE);  
        		    // Settings open only when the GPS provider is off; with GPS already on, a
        		    // toast says the device has no location module.
        		    if  ( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
        		    {  
        		    	showToast("请开启定位！", getDialogHost());  
        		    	Intent intent  =  new  Intent("android.settings.LOCATION_SOURCE_SETTINGS");  
        		    	BoxSwipeForeignCardFragment.this.startActivityForResult(intent, 156);
        		    }  
        		    else
        		    {  
        		    	showToast("该设备无定位模块!", getDialogHost());  
        		    } 
    			}
			}, new Runnable() {

				@Override
				public void run() {
					// Cancelling ends the transaction with the location-failure code.
					DialogUtils.dismissLoading();
					finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_LOCATION.getCode(), Const.SUB.FAIL_LOCATION.getMsg());
					
				}
			}, getDialogHost());
    	}
    }
	
    /**
     * Chooses the visible card prompts and sets the reader option. Types 1, 2, 5, 6, 7, 8, 11, 16
     * and 17 hide the insert prompt when the reader has RFID or lacks chip support, and otherwise
     * hide the button and the tap prompt. Other types hide the button, and also the tap prompt
     * when the reader lacks RFID. For example, type 17 on an RFID reader keeps the swipe and tap
     * prompts and the button.
     */
    private void initPbocOption() {
        DebugLog.debug("BoxSwipeForeignCardFragment->initPbocOption");
        if (transactionInfo.transactionType != 7
                && transactionInfo.transactionType != 6
                && transactionInfo.transactionType != 5
                && transactionInfo.transactionType != 2
                && transactionInfo.transactionType != 17
                && transactionInfo.transactionType != 11
                && transactionInfo.transactionType != 1
                && transactionInfo.transactionType != 16
                && transactionInfo.transactionType != 8
            ) {
            if (DeviceConfig.getDeviceInfo().isSupportedRFID) {
                hideButtonLayout();
            } else {
                hideButtonAndQuickPass();
            }
        } else {
            if (DeviceConfig.getDeviceInfo().isSupportedRFID) {
                hideIccCardLayout();
            } else {
                if(!DeviceConfig.supportsIcCard()){
                    hideIccCardLayout();
                }else{
                    hideButtonAndQuickPass();
                }
            }
        }
        // Every transaction type starts with ONLINE_PAY here.
        pbocOption = UMSSwipeBasic.PbocOption.ONLINE_PAY;
        DebugLog.debug("BoxSwipeForeignCardFragment->initPbocOption->pbocOption="+pbocOption);
    }

	/**
	 * Called at start, after the swipe button and after relocation; needs the image's drawable to
	 * be an AnimationDrawable.
	 */
	private void startSwipeAnimation() {
		swipeAnimation = (AnimationDrawable) animationImage.getDrawable();
		swipeAnimation.start();
	}
	
	/**
	 * Returns the card number of a card-read-only transaction as a success result. The number is
	 * masked through maskAccount unless the option is GET_CARD_INFO, and goes both in the bundle
	 * and in the response JSON under ums_response.
	 */
	private void showCardResult(String cardNum) {
		Bundle bundle = new Bundle();
		bundle.putString("resultInfo", MyApplication.getResString(R.string.umsmpospi_success));
		bundle.putString("resultStatus", "success");
		if (pbocOption != UMSSwipeBasic.PbocOption.GET_CARD_INFO && !"gx".equals("aar")) {
			cardNum = TimeUtil.maskAccount(cardNum);
		}
		bundle.putString("cardNum", cardNum);
		transactionInfo.resultDesc = MyApplication.getResString(R.string.umsmpospi_success);
		ResponseParam responseParam = new ResponseParam();
		responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
		responseParam.data.cardNum = cardNum;
		bundle.putString("ums_response", ResponseBuilder.buildResponse(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, null, Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(), Const.SUB.SUCCESS.getCode(), Const.SUB.SUCCESS.getMsg()));
		sendResult(bundle);
	}
	
	/**
	 * Detaches the reader before the page switch so its later callbacks go to a plain adaptor,
	 * then opens the signature page.
	 */
	private void finishToSign() {
		// 终结连接
		if (swipeDevice != null) {
			swipeDevice.resetUMSSwipe();
			swipeDevice.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
		}
		gotoElectricSign();
	}
	
	/**
	 * Ends with a prepared bundle and a string resource as resultDesc; does nothing once
	 * cannotContinue is set.
	 */
	private void finishWithStringRes(Bundle bundle, int id) {
		if (cannotContinue) {
			return;
		}
		if (swipeDevice != null) {
			swipeDevice.resetUMSSwipe();
			swipeDevice.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
		}
		transactionInfo.resultDesc = MyApplication.getResString(id);
		sendResult(ResponseBuilder.fillTransactionResult(transactionInfo, bundle));
	}
    
	/**
	 * Central error exit. Returns false without doing anything once cannotContinue is set, and
	 * true after the result is sent. resultDesc is stored on transactionInfo first so both
	 * builders below see it.
	 */
	private boolean finishWithError(String sub_code_platform, String code, String msg, String sub, String resultDesc) {
	    if(cannotContinue){
	        return false;
	    }
        if (swipeDevice != null) {
            swipeDevice.resetUMSSwipe();
            swipeDevice.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
        }
        transactionInfo.resultDesc = resultDesc;
        Bundle bundle = new Bundle();
        ResponseParam responseParam = new ResponseParam();
		responseParam.sub_code_platform = sub_code_platform;
        // The response JSON carries the transaction name from parseTransaction and the given
        // codes; resultDesc doubles as the sub message.
        bundle.putString("ums_response", ResponseBuilder.buildResponse(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, null, code, msg, sub, resultDesc));
        // The main code picks the bundle: a network error gets buildNetworkErrorResult, a business
        // error gets the transaction fields filled in, and any other code carries only the
        // ums_response JSON.
        switch (Const.MAIN.parseMAIN(code)) {
        case NETWORK_ERROR:
            bundle = ResponseBuilder.buildNetworkErrorResult(bundle, transactionInfo.transactionType, transactionInfo.resultDesc);
            break;
        case BUSNESS_ERROR:
            bundle = ResponseBuilder.fillTransactionResult(transactionInfo, bundle);
            break;
        default:
            break;
        }
        sendResult(bundle);
		return true;
    }	
	
	/**
	 * Like finishWithStringRes but with a literal message; used when the order query returns an
	 * error.
	 */
	private void finishWithMessage(Bundle bundle, String msg) {
		if (cannotContinue) {
			return;
		}
		if (swipeDevice != null) {
			swipeDevice.resetUMSSwipe();
			swipeDevice.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
		}
		transactionInfo.resultDesc = msg;
		sendResult(ResponseBuilder.fillTransactionResult(transactionInfo, bundle));
	}

	/**
	 * Single hand-off to the base class result; each exit path here goes through it.
	 */
	private void sendResult(Bundle bundle) {
		finishWithResult(bundle);
	}

	/**
	 * Returns false, after ending the transaction and restarting location, only when a location is
	 * required (allowLocNull false and the cached setting "0") and the new request's
	 * sourceLocation is null or blank. With the setting still "-1" the request passes even without
	 * a location. Callers return without sending when it is false.
	 */
	private boolean checkLocationParam(BaseRequest request){
        String preLocStr = PreferenceUtil.get(MyApplication.getContext(), MyApplication.getAllowLocNullKey(), "-1");
        DebugLog.debug("hasLocationInRequestParam："+request.sourceLocation+" isAllowLocNull="+preLocStr);
        if(!AppConfig.allowLocNull){
            if((request.sourceLocation == null ||"".equals(request.sourceLocation.trim()))&& "0".equals(preLocStr)){
                showToast(MyApplication.getResString(R.string.umsmpospi_box_swipe_relocation_fail), getDialogHost());
                // 重新回调下
                LocationHelper.getInstance().restartLocation(new LocationCallback());
                // Reports the missing location with CANCEL_OTHER before the reset below, which
                // repeats the one inside finishWithError.
                finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_OTHER.getCode(), MyApplication.getResString(R.string.umsmpospi_noLocation));
                // 终结连接
                if (swipeDevice != null) {
                    swipeDevice.resetUMSSwipe();
                    swipeDevice.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
                }
                return false;
            }
        }
        return true;
	}
	
	/**
	 * Types 4 and 12 are voids, so the signature page gets isRevocation set; the whole
	 * transactionInfo, including any payResponse, travels in the bundle.
	 */
	private void gotoElectricSign() {
		if(transactionInfo.transactionType == 4
			|| transactionInfo.transactionType == 12) {
			transactionInfo.isRevocation = true;
		}
		Bundle bundle = new Bundle();
		bundle.putParcelable("TransactionInfo", transactionInfo);
		switchPage("page_electric_sign_msg", bundle, PageSwitcherConst.AnimType.NONE);
	}
	
	/**
	 * Asks the user to set up the reader. Confirm detaches this fragment from the reader, clears
	 * deviceDisconnected and opens the device-setting page with the transaction; cancel ends with
	 * CANCEL_BACK.
	 */
	private void showSetupPrompt(int resId) {
		showConfirmDialog(MyApplication.getResString(resId), MyApplication.getResString(R.string.umsmpospi_setup),
				MyApplication.getResString(R.string.umsmpospi_cancel),
				new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				bundle.putString("PLUGIN_TYPE", "plugin");
				bundle.putString("TITLE_TEXT", transactionInfo.title);
				if (swipeDevice != null) {
				    swipeDevice.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
				}
				bundle.putParcelable("TransactionInfo", transactionInfo);
				deviceDisconnected = false;
				switchPage("page_device_setting", bundle, PageSwitcherConst.AnimType.NONE);
			}
		}, new Runnable() {
			@Override
			public void run() {
				finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_BACK.getCode(), MyApplication.getResString(R.string.umsmpospi_revokeSwipeCard));
			}
		}, getDialogHost());
	}

	@Override
	public void onDestroyView() {
		// Reader is reset and detached when the view goes away so no callback touches released
		// views.
		if (swipeDevice != null) {
			// 终结连接
			swipeDevice.resetUMSSwipe();
			swipeDevice.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
		}
		super.onDestroyView();
	}

    /**
     * Ignored once payment or void has been sent. The listed types ask for confirmation first; any
     * other type ends at once with CANCEL_BACK.
     */
    private void handleBackPress() {
    	if(requestSent){
    		return;
    	}
        if (transactionInfo.transactionType == 1
         || transactionInfo.transactionType == 2
         || transactionInfo.transactionType == 17
         || transactionInfo.transactionType == 16
         || transactionInfo.transactionType == 5
         || transactionInfo.transactionType == 11
         || transactionInfo.transactionType == 6
         || transactionInfo.transactionType == 7
         || transactionInfo.transactionType == 8
         || transactionInfo.transactionType == 4
         || transactionInfo.transactionType == 12
         || transactionInfo.transactionType == 10
         || transactionInfo.transactionType == 14
         ) {
            confirmExit();
        } else {
            DialogUtils.dismissLoading();
            finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_BACK.getCode(), MyApplication.getResString(R.string.umsmpospi_revokeSwipeCard));
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed so the host never leaves the page without a result.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handleBackPress();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
    public boolean onBackPressed() {
        handleBackPress();
        return true;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 从定位设置页返回后重新检查定位
		if (requestCode == 156) {
			// Request code 156 is the one used when opening location settings in checkLocation.
			checkLocation();
		}
	}

	/**
	 * Connects the current driver. A negative driverId means none is chosen, so the setup prompt
	 * appears. Otherwise a worker thread waits 300 ms, sets this fragment as delegate, shows the
	 * connecting dialog on the UI thread and starts Bluetooth; onDeviceConnected or
	 * onDeviceDisconnected continues the flow.
	 */
	private void connectDevice() {
		final DriverInfo driverInfo = DriverManager.getCurrentDriver();
		if (driverInfo.driverId < 0) {
		    swipeDevice = null;
			showSetupPrompt(R.string.umsmpospi_selectMachineType);
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The pause runs off the UI thread; an interrupt only cuts the wait short.
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					swipeDevice = driverInfo.driver;

					// The delegate must be set before startBluetooth so the connection callbacks
					// reach this fragment.
					swipeDevice.setUMSSwipeDelegate(BoxSwipeForeignCardFragment.this);
					// 显示相关的操作需要在主线程内进行
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
	                        showLoading(MyApplication.getResString(R.string.umsmpospi_machineConnecting), false, getDialogHost());
						}
					});
					swipeDevice.startBluetooth(driverInfo.driverName, driverInfo.driverIdentifier);
				}
			}).start();
			DebugLog.debug("umsActivity connectDevice()");
		}
	}
	
	/**
	 * Asks the server for the exchange rate of a type 17 payment using the captured card data. On
	 * success the answer is kept for boxPay and a DCC table goes to the reader, whose agreement
	 * answer then sends payment; failures end the transaction.
	 */
	private void queryExchangeRate(){
		ForeignCardQueryERAction.Request request = new ForeignCardQueryERAction.Request();
		//需要的参数包括orderId,amount,终端号,箱子号, 加密数据
		request.amount = transactionInfo.amount + "";
		// authRandomNum is terminalTime plus "00": a 14-character time "12345678901234" gives
		// "1234567890123400", matching the authRandom passed to the reader in startCardCheck.
		request.orderId = transactionInfo.orderId;
		request.authRandomNum = terminalTime + "00";
		request.boxId = deviceId;
		request.authData = authData;
		request.trackKsn = trackKsn;
		// Encrypted track 2 and PIN go in the fields named track2DataKsn and personIdDataKsn, the
		// same mapping boxPay and refundTransaction use.
		request.track2DataKsn = encTrack2Data;
		request.personIdDataKsn = encPin;
		sendRequest(request, NetManager.TIMEOUT.NORMAL, ForeignCardQueryERAction.Response.class, true, new ActionCallback() {
			
			@Override
			public void onSuccess(Context context, BaseResponse response) {
				ForeignCardQueryERAction.Response respData = (ForeignCardQueryERAction.Response) response;
				Log.e("MPOS", "汇率查询成功 respData = " + respData.toString());
				DialogUtils.dismissLoading();

				// Both the id and the whole answer are kept; boxPay reads platformSeqId from
				// queryResponse.
				platformSeqId = respData.platformSeqId;
				queryResponse = respData;
				// The reader is given a disclosure text built from the answer plus the amount,
				// currency code, rate and markup strings set here, under the keys below.
				Hashtable<String, String> dccInfo = new Hashtable<String, String>();
				String disclosure = "汇率查询成功" + respData.toString();
				String amountForeignCurrency = "1";//原币交易金额
				String foreignCurrencyCode = "CNY";//原币交易货币代码
				String amountCny = "100";//人民币金额
				String rate = "1.00";//原始汇率
				String markup = "1.00";//在原始汇率上加成
				dccInfo.put("disclosure", disclosure);
				dccInfo.put("amountForeignCurrency", amountForeignCurrency);
				dccInfo.put("foreignCurrencyCode", foreignCurrencyCode);
				dccInfo.put("amountCny", amountCny);
				dccInfo.put("rate", rate);
				dccInfo.put("markup", markup);
				// The reader's answer arrives in onReturnConfirmDCCAgreementResult, which sends
				// the payment.
				swipeDevice.showConfirmDCCAgreement(dccInfo);
			}
			
			@Override
			public void onError(Context context, String errorCode, String errorMsg, BaseResponse response) {
				DialogUtils.dismissLoading();
                // A server error code is a business error showing the code; no code means the
                // request failed in transport and is reported as a network error.
                if (TimeUtil.isNotEmpty(errorCode)) {
                	finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, "汇率查询失败" + errorMsg + "(" + errorCode + ")");
                } else {
                	finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), errorMsg);
                }
			}
			
			@Override
			public void onTimeout(Context context) {
				DialogUtils.dismissLoading();
				finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getResString(R.string.umsmpospi_connect_timeout));
			}
		});
	}
	
	/**
	 * Sends the payment. Card data comes from the PIN or online-process callbacks, saleType
	 * follows cardType, and type 17 also needs queryResponse from queryExchangeRate. A chip card
	 * gets the server answer back for second authorization, others are confirmed and go to
	 * signing; errors and timeouts without a server code may query the order state.
	 */
	private void boxPay() {
        if (pbocOption == UMSSwipeBasic.PbocOption.OFFLINE_PAY) {
            finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_N.getCode(), "该交易不支持联机");
            return;
        }
        // Set before the location check so the back key is blocked even if the check ends the
        // transaction.
        requestSent = true;
        ForeignCardPayAction.Request request = new ForeignCardPayAction.Request();
        if(!checkLocationParam(request)){
            return;
        }
        request.needSaleSlip = "1";
        request.needVerifySign = "1";
        request.needResultFeatures = "1";
        request.unsupportedCardType = transactionInfo.unsupportedCardType;
        request.verifyElements = MerchantInfoHolder.getMerchantInfo().verifyElementsMap;
        request.orderId = transactionInfo.orderId;
        request.remark = "";
        // Same rule as the rate query: terminalTime followed by "00".
        request.authRandomNum = terminalTime + "00";
        request.boxId = deviceId;
        if(tusn != null){
            request.tusn = tusn;
        }else{
            request.tusn = serialNumber;
        }
        if (DeviceUtil.supportsHtmlSign(MyApplication.getContext(), true)) {
            request.signFormat = "html";
        }
        request.authData = authData;
        request.trackKsn = trackKsn;
        request.track2DataKsn = encTrack2Data;
        request.personIdDataKsn = encPin;
        request.pinKsn = pinKsn;
        // The balance query (14) uses the transaction's own msgType; every other type sends the
        // fixed code.
        request.msgType = transactionInfo.transactionType == 14 ? transactionInfo.msgType : "51000542";
        request.orgCode = transactionInfo.orgCode;
        request.isSupportDebitCard = transactionInfo.isSupportDebitCard;
        // saleType "10" for an inserted chip, "11" for a tap, "0" for a swipe; only the chip kinds
        // carry the card data, sequence number and data key serial.
        if (cardType == SwipeCardType.IC_CARD) {
            request.saleType = "10";
            request.icCardData = icCardData;
            request.icCardSn = icCardSeqNum;
            request.icCardDataKsn = icCardDataKsn;
        } else if (cardType == SwipeCardType.CONTACTLESS_CARD) {
            request.saleType = "11";
            request.icCardData = icCardData;
            request.icCardSn = icCardSeqNum;
            request.icCardDataKsn = icCardDataKsn;
        } else {
            request.saleType = "0";
        }
		request.secuityCode = MerchantInfoHolder.getMerchantInfo().secuityCode;
        // Type 17 sends the sequence id of its exchange-rate query, so its boxPay must only run after a
        // successful queryExchangeRate. The balance query (14) has no rate query.
        request.platformSeqId = transactionInfo.transactionType == 14 ? null : queryResponse.platformSeqId;
        DebugLog.debug("BoxSwipeForeignCardFragment->boxPay->可信交易验证码="+MerchantInfoHolder.getMerchantInfo().secuityCode);
        DebugLog.debug("BoxSwipeForeignCardFragment->boxPay->增值平台流水号="+request.platformSeqId);
        MySlf4jLog.printSafeWord(TAG,"易POS设备信息1->authData："+maskCardNumber(request.authData) +" "+terminalTime +" orderId="+request.orderId);
        final long time = System.currentTimeMillis();
        // The payment uses the VERY_SLOW timeout, unlike the NORMAL one of the queries.
        sendRequest(request, NetManager.TIMEOUT.VERY_SLOW, PayResponse.class, true, new ActionCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
				// payResponseReceived is read in onReturnTransactionResult's TERMINATED branch and
				// in the upload callbacks to tell a server answer from none.
				transactionInfo.payResponse = (PayResponse) response;
                payResponseReceived = true;
                if (cardType == SwipeCardType.IC_CARD) {
                    MySlf4jLog.debug(TAG,"##刷卡页面->交易请求：成功。但需要二次授权。（IC卡插卡）"+TimeUtil.elapsed(time));
                    // nullToEmpty is needed because Hashtable rejects null values; the reader gets
                    // the server's chip data, auth number, response code and key serial, and its
                    // outcome is handled in onReturnTransactionResult.
                    Hashtable<String, String> onlineResult = new Hashtable<String, String>();
                    onlineResult.put("icData", nullToEmpty(transactionInfo.payResponse.icCardData));
                    onlineResult.put("authCode", nullToEmpty(transactionInfo.payResponse.authNo));
                    onlineResult.put("respCode", nullToEmpty(transactionInfo.payResponse.respCode));
                    onlineResult.put("pbocKsn", nullToEmpty(transactionInfo.payResponse.icCardDataKsn));
                    swipeDevice.sendOnlineProcessResult(onlineResult);
                }else if(cardType == SwipeCardType.CONTACTLESS_CARD){
                    MySlf4jLog.debug(TAG,"##刷卡页面->交易请求：成功。（挥卡）"+TimeUtil.elapsed(time));
                    // Tap and swipe have no second authorization, so the reader is confirmed and
                    // the signature page follows directly.
                    swipeDevice.confirmTransaction();
                    finishToSign();
                } else {
                    MySlf4jLog.debug(TAG,"##刷卡页面->交易请求：成功。"+TimeUtil.elapsed(time));
                    swipeDevice.confirmTransaction();
                    finishToSign();
                }
            }

            @Override
            public void onError(Context context, String errorCode, String errorMsg, BaseResponse response) {
                MySlf4jLog.debug(TAG,"##刷卡页面->交易请求：失败。 errorCode="+errorCode+" errorMsg="+errorMsg+TimeUtil.elapsed(time));
                transactionInfo.payResponse = (PayResponse) response;
                if (cardType == SwipeCardType.IC_CARD) {
                	
                	// For an inserted chip, the reader's transaction is confirmed when the answer
                	// carries a respCode or when reversal is not supported.
                	if(transactionInfo.payResponse != null && TimeUtil.isNotEmpty(transactionInfo.payResponse.respCode)){
                    Hashtable<String, String> onlineResult = new Hashtable<String, String>();
                    onlineResult.put("icData", nullToEmpty(transactionInfo.payResponse.icCardData));
                    onlineResult.put("authCode", nullToEmpty(transactionInfo.payResponse.authNo));
                    onlineResult.put("respCode", nullToEmpty(transactionInfo.payResponse.respCode));
                    onlineResult.put("pbocKsn", nullToEmpty(transactionInfo.payResponse.icCardDataKsn));
                    swipeDevice.confirmTransaction();
                    } else if (!transactionInfo.supportReversal) {
                        swipeDevice.confirmTransaction();
                    }
                }
                // A server error code means the server answered. Without a code, the order's real
                // state is unknown, and when reversal is not supported the order is queried before
                // reporting; with reversal, a card other than an inserted chip (whose TERMINATED
                // result reports it) is reported here.
                if (TimeUtil.isNotEmpty(errorCode)) {
					finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                } else {
                    if (!transactionInfo.supportReversal){
                        if (cardType == SwipeCardType.IC_CARD) {
                            swipeDevice.confirmTransaction();
                        }
                        // The reader is reset and detached before checkOrderPaid decides, from the
                        // order state, between signing and failure.
                        if (swipeDevice != null) {
                            swipeDevice.resetUMSSwipe();
                            swipeDevice.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
                        }
                        checkOrderPaid();
                    } else if (cardType != SwipeCardType.IC_CARD) {
                        finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), errorMsg);
                    }
                }
            }

            @Override
            public void onTimeout(Context context) {
                MySlf4jLog.debug(TAG,"##刷卡页面->交易：超时。"+TimeUtil.elapsed(time));
                // On a timeout with reversal supported, an inserted chip card's TERMINATED result,
                // with payResponseReceived still false, reports the failure. Other cards have no
                // chip flow, so their timeout is reported here.
                if (!transactionInfo.supportReversal){
                    if (cardType == SwipeCardType.IC_CARD) {
                        swipeDevice.confirmTransaction();
                    }
                    if (swipeDevice != null) {
                        swipeDevice.resetUMSSwipe();
                        swipeDevice.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
                    }
                    checkOrderPaid();
                } else if (cardType != SwipeCardType.IC_CARD) {
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getResString(R.string.umsmpospi_tradeTimeOut));
                }
            }
        });
    }

    /**
     * Used after the reader reports an unfinished earlier transaction. The order answer's content
     * is not inspected: any success proceeds to uploadIcTcData with the reader's saved result,
     * while errors end the transaction, a server code as a business error and otherwise as a
     * network error.
     */
    private void queryOrderAndHandleResult(final String orderId, final UMSSwipeBasic.TransactionResult transactionResult, final Hashtable<String, String> resultData) {
		GetOrderInfoAction.Request reqData = new GetOrderInfoAction.Request();
		reqData.orderId = orderId;
		reqData.noDetailInfo = "0";
		sendRequest(reqData, NetManager.TIMEOUT.NORMAL, GetOrderInfoAction.Response.class, true, new ActionCallback() {
			@Override
			public void onSuccess(Context context, BaseResponse response) {
                uploadIcTcData(transactionResult, resultData);
			}

			@Override
			public void onTimeout(Context context) {
			    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), Const.SUB.FAIL_NETWORK_N.getMsg());
			}

			@Override
			public void onError(Context context, String errorCode, String errorMsg, BaseResponse response) {
	            if (TimeUtil.isNotEmpty(errorCode)) {
	                finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
	            } else {
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), errorMsg);
	            }
			}
		});
    }

    /**
     * Settles an unknown payment outcome: orderState "1" counts as paid and goes to signing, and
     * any other state is a business failure. Errors and timeouts alike are reported as a trade
     * timeout, since the order state stays unknown.
     */
    private void checkOrderPaid() {
        final GetOrderInfoAction.Request reqData = new GetOrderInfoAction.Request();
        reqData.orderId = transactionInfo.orderId;
        reqData.merOrderId = transactionInfo.merOrderId;
        sendRequest(reqData, NetManager.TIMEOUT.NORMAL, GetOrderInfoAction.Response.class, true, new ActionCallback() {
            
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                GetOrderInfoAction.Response respData = (GetOrderInfoAction.Response)response;
                if ("1".equals(respData.orderState)){
                    finishToSign();
                } else {
                	finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_N.getCode(), MyApplication.getResString(R.string.umsmpospi_businessFail));
                }
            }
            
            @Override
            public void onTimeout(Context context) {
            	finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getResString(R.string.umsmpospi_tradeTimeOut));
            }
            
            @Override
            public void onError(Context context, String errorCode, String errorMsg,
                    BaseResponse response) {
            	finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getResString(R.string.umsmpospi_tradeTimeOut));
            }
        });
    }
    
	/**
	 * Sends the void for types 4 and 12. The amount is orderAmount, the order's own amount rather
	 * than a raised total, and saleType is always "0", recorded on transactionInfo for later
	 * pages. A chip or tapped card is confirmed on the reader before the request goes out, so the
	 * reader's flow is over whatever the server answers.
	 */
	private void refundTransaction() {
	    requestSent = true;
		ForeignCardCancelAction.Request request = new ForeignCardCancelAction.Request();
        if(!checkLocationParam(request)){
            return;
        }
        request.needSaleSlip = "1";
        request.needVerifySign = "1";
        request.needResultFeatures = "1";
		request.orderId = transactionInfo.orderId;
		request.merOrderId = transactionInfo.merOrderId;
		request.authRandomNum = terminalTime + "00";
		request.amount = orderAmount + "";
		request.boxId = deviceId;
		request.authData = authData;
		request.trackKsn = trackKsn;
		request.track2DataKsn = encTrack2Data;
		request.personIdDataKsn = encPin;
		request.pinKsn = pinKsn;
		request.msgType = transactionInfo.msgType;
		request.orgCode = transactionInfo.orgCode;
		request.operator = transactionInfo.operator;
		request.remark = transactionInfo.memo;
		if (DeviceUtil.supportsHtmlSign(MyApplication.getContext(), true)) {
            request.signFormat = "html";
        }
        request.saleType = "0";
        transactionInfo.saleType = request.saleType;
        if (cardType == SwipeCardType.IC_CARD || cardType == SwipeCardType.CONTACTLESS_CARD) {
            swipeDevice.confirmTransaction();
        }
		request.secuityCode = MerchantInfoHolder.getMerchantInfo().secuityCode;
		DebugLog.debug("BoxSwipeForeignCardFragment->refundTransaction->可信交易验证码="+MerchantInfoHolder.getMerchantInfo().secuityCode);
		MySlf4jLog.printSafeWord(TAG,"易POS设备信息2->authData："+maskCardNumber(request.authData) +" "+terminalTime +" orderId="+request.orderId);
        final long time = System.currentTimeMillis();
		sendRequest(request, NetManager.TIMEOUT.VERY_SLOW, AcquireCancelAction.Response.class, true, new ActionCallback() {
			@Override
			public void onSuccess(Context context, BaseResponse response) {
			    MySlf4jLog.debug(TAG,"##刷卡页面->撤销交易：成功。"+TimeUtil.elapsed(time));
				// On success the sign title switches to the void label and the signature page
				// follows.
				transactionInfo.payResponse = (PayResponse) response;
				transactionInfo.siginTitle = MyApplication.getResString(R.string.umsmpospi_recovation);
				finishToSign();
			}

			@Override
			public void onError(Context context, String errorCode, String errorMsg, BaseResponse response) {
                MySlf4jLog.debug(TAG,"##刷卡页面->撤销交易：失败。 errorCode="+errorCode+" errorMsg="+errorMsg+TimeUtil.elapsed(time));
                // A server code is a business error; otherwise the outcome is unknown and reported
                // as a business timeout.
                if (TimeUtil.isNotEmpty(errorCode)) {
				    finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                } else {
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getResString(R.string.umsmpospi_businessTimeOut));
                }
			}
			
			@Override
			public void onTimeout(Context context) {
                MySlf4jLog.debug(TAG,"##刷卡页面->撤销交易：超时。"+TimeUtil.elapsed(time));
	            finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication.getResString(R.string.umsmpospi_businessTimeOut));
			}
		});
	}
	
	/**
	 * Builds the text for a failed reader result. A missing or non-numeric errCode leaves
	 * Integer.MAX_VALUE, which falls to the default. Codes -8025 to -8000 keep errInfo, or use
	 * errorCodeMessage when it is empty or "null"; the listed codes keep errInfo; 254 uses the
	 * fallback text; others use the caller's string. The code is appended: "-8003" with empty
	 * errInfo gives errorCodeMessage(-8003) + "(-8003)", and "17" gives the caller's text +
	 * "(17)".
	 */
	private String getErrorMessage(Hashtable<String, String> resultData, int id) {
        String errInfo = resultData.get("errInfo");
        int errCode = Integer.MAX_VALUE;
        try {
            errCode = Integer.parseInt(resultData.get("errCode"));
        } catch (NumberFormatException e) {
        }
        if (errCode >= -8025 && errCode <= -8000) {
            if (TextUtils.isEmpty(errInfo) || "null".equals(errInfo)) {
                errInfo = TimeUtil.errorCodeMessage(errCode) + "(" + errCode + ")";
            } else {
                errInfo += "(" + errCode + ")";
            }
        } else {
            switch (errCode) {
                case -1 :
                case -2 :
                case -3 :
                case -8999 :
                case 245 :
                case 248 :
                case 249 :
                case 250 :
                case 251 :
                case 252 :
                case 253 :
                case 255 :
                    break;
                case 254 :
                    errInfo = MyApplication.getResString(R.string.umsmpospi_fallback);
                    break;
                default :
                    errInfo = MyApplication.getResString(id);
            }
            errInfo += "(" + errCode + ")";
        }
        return errInfo;
    }
	
	@Override
	public void onReturnCheckDeviceResult(boolean isDevicePresent) {
		DebugLog.debug("umsActivity onReturnCheckDeviceResult result=" + isDevicePresent);
	}

	@Override
	public void onWaitingForCard() {
		DebugLog.debug("umsActivity onWaitingForCard");
		// The swipe button becomes usable only once the reader waits for a card.
		swipeButton.setEnabled(true);
	}

	@Override
	public void onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult checkCardResult, Hashtable<String, String> cardData) {
        String authDataLog = cardData.get("authData");
        MySlf4jLog.printSafeWord(TAG,"易POS设备信息->等待数据。authData: "+maskCardNumber(authDataLog) +" "+terminalTime+ " type="+checkCardResult);
		DebugLog.debug("umsActivity onReturnCheckCardResult checkCardResult=" + checkCardResult);
		// Stored before the switch so onReturnPINResult can tell a chip cancel from a swipe
		// cancel.
		this.checkCardResult = checkCardResult;
		switch (checkCardResult) {
			case MCR:
                MySlf4jLog.debug(TAG, "##刷卡页面->刷卡已完毕，获得到了刷卡结果。（磁条卡）");
                deviceId = cardData != null?cardData.get("deviceId"):"";
                MySlf4jLog.info(TAG, "易POS设备信息->1设备号："+deviceId);
                serialNumber = cardData != null?cardData.get("SN") : "";
                tusn = cardData != null?cardData.get("tusn") : "";

                MySlf4jLog.info(TAG, "易POS设备信息->1.1SN号："+serialNumber);
                MySlf4jLog.info(TAG, "易POS设备信息->1.2tusn号："+tusn);
                String macInfo = "设备号："+deviceId+"\n"
	             +"SN号："+serialNumber+"\n"
	             +"tusn号："+tusn;
                
                cardType = SwipeCardType.MEGNETIC_CARD;

                // Type 9 only reads the card, so the masked PAN is returned without PIN or
                // request.
                if(transactionInfo.transactionType == 9){
                    showCardResult(cardData.get("maskedPAN"));
                    break;
                }

                final String serviceCode = cardData.get("serviceCode");
                // A swiped chip card is refused when IC is supported, so the holder must insert
                // it; msgTypes 20021365 and 50021365 accept the swipe. For service code "201" with
                // IC support the transaction ends with the no-fallback message.
                if (transactionInfo.supportICCard
                        && isIcServiceCode(serviceCode)
                        && !transactionInfo.msgType.equals("20021365")
                        && !transactionInfo.msgType.equals("50021365")
                        ) {
                    if (pbocOption == UMSSwipeBasic.PbocOption.ONLINE_PAY_ICCARD_MUST_QPASS
                            || pbocOption == UMSSwipeBasic.PbocOption.ONLINE_PAY_ICCARD_MUST_QPASS) {
                        finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(), MyApplication.getResString(R.string.umsmpospi_ICCNoDowngrade));
                    } else {
                        finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(), MyApplication.getResString(R.string.umsmpospi_ICCNoDown));
                    }
                    break;
                }
                // Track data and authData are kept for the request that onReturnPINResult sends
                // after PIN entry.
                trackKsn = cardData.get("trackKsn");
                encTrack2Data = cardData.get("encTrack2Ex");
                authData = cardData.get("authData");
                swipeDevice.requestPIN();
                break;
			case ICC:
                MySlf4jLog.debug(TAG, "##刷卡页面->刷卡已完毕，获得到了刷卡结果。（IC卡插卡）");
                deviceId = cardData != null?cardData.get("deviceId") : "";
                MySlf4jLog.info(TAG, "易POS设备信息->2设备号："+deviceId);
                serialNumber = cardData != null?cardData.get("SN") : "";
                tusn = cardData != null?cardData.get("tusn") : "";
                MySlf4jLog.info(TAG, "易POS设备信息->2.1SN号："+serialNumber);
                MySlf4jLog.info(TAG, "易POS设备信息->2.2tusn号："+tusn);
                macInfo = "设备号："+deviceId+"\n"
	             +"SN号："+serialNumber+"\n"
	             +"tusn号："+tusn;
                // Refused when the transaction supports neither offline nor IC; cannotContinue is
                // set after the report, so later finish calls are silent.
                if (!transactionInfo.supportOffline && !transactionInfo.supportICCard) {
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_N.getCode(), MyApplication.getResString(R.string.umsmpospi_canNotSupportIC));
                    cannotContinue = true;
                    break;
                }
                // Chip data arrives later through onRequestOnlineProcess; only authData is kept
                // now.
                cardType = SwipeCardType.IC_CARD;
                authData = cardData.get("authData");
                break;
			case QPASS:
                MySlf4jLog.debug(TAG, "##刷卡页面->刷卡已完毕，获得到了刷卡结果。（IC卡挥卡）");
                deviceId = cardData != null?cardData.get("deviceId") : "";
                MySlf4jLog.info(TAG, "易POS设备信息->3设备号："+deviceId);
                serialNumber = cardData != null?cardData.get("SN") : "";
                tusn = cardData != null?cardData.get("tusn") : "";
                MySlf4jLog.info(TAG, "易POS设备信息->2.1SN号："+serialNumber);
                MySlf4jLog.info(TAG, "易POS设备信息->2.2tusn号："+tusn);
                macInfo = "设备号："+deviceId+"\n"
	             +"SN号："+serialNumber+"\n"
	             +"tusn号："+tusn;
                if (!transactionInfo.supportOffline && !transactionInfo.supportICCard) {
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_N.getCode(), MyApplication.getResString(R.string.umsmpospi_canNotSupportIC));
                    cannotContinue = true;
                    break;
                }
                // A tap is accepted only when supportQpass is set; otherwise it is refused like an
                // unsupported chip.
                if (transactionInfo.supportQpass) {
                    cardType = SwipeCardType.CONTACTLESS_CARD;
                    authData = cardData.get("authData");
                } else {
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_N.getCode(), MyApplication.getResString(R.string.umsmpospi_canNotSupportQpass));
                    cannotContinue = true;
                }
                break;
			case PENDING_PROCESS:
				// authData is kept; the unfinished transaction is handled when TERMINATED arrives.
				pendingProcess = true;
				authData = cardData.get("authData");
				break;
			case NONE:
			    // For a NONE result that did not follow the button reset while connected, a
			    // runnable is posted 30 ms later that ends with the swipe-timeout code unless the
			    // reader has disconnected by then; onDeviceDisconnected removes it.
			    if (!deviceDisconnected && !skipNextCheck) {
	                timeoutRunnable = new Runnable() {
	                    @Override
	                    public void run() {
	                        if (!deviceDisconnected) {
	                            finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_TIMEOUT.getCode(), MyApplication.getResString(R.string.umsmpospi_revokeSwipeCard));
	                        }
	                    }
	                };
	                handler.postDelayed(timeoutRunnable, 30);
	            }
			    // The skip covers one NONE result only.
			    skipNextCheck = false;
				break;
			case BAD_SWIPE:
				finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(), MyApplication.getResString(R.string.umsmpospi_swipeCardFail));
				break;
			case MAG_HEAD_FAIL:
				finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(), MyApplication.getResString(R.string.umsmpospi_magHeadFail));
				break;
			case NOT_ICC:
				finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(), MyApplication.getResString(R.string.umsmpospi_notIcc));
				break;
			case OLD_DEVICE:
				finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(), MyApplication.getResString(R.string.umsmpospi_oldDevice));
				break;
			default:
				// Any other card result ends as a swipe timeout.
				finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_TIMEOUT.getCode(), MyApplication.getResString(R.string.umsmpospi_swipeCardTimeOut));
				break;
		}
	}

	/**
	 * Service codes starting with "2" or "6" mark a chip card: "201" and "620" give true, "101" or
	 * null give false.
	 */
	private boolean isIcServiceCode(String serviceCode) {
	    return serviceCode != null && ((serviceCode.startsWith("2") || serviceCode.startsWith("6")));
    }

    @Override
    public void onReturnAuthenticateDeviceResult(String encryptedData, String keySerialNumber) {
		DebugLog.debug("umsActivity onReturnAuthenticateDeviceResult data=" + encryptedData + " deviceId=" + keySerialNumber);
	}

	@Override
	public void onReturnKsn(Hashtable<String, String> ksnInfo) {
		DebugLog.debug("umsActivity onReturnKsn");
	}

	@Override
	public void onReturnPAN(String pan) {
	}

	@Override
	public void onPowerDown() {
	}

	@Override
	public void onBatteryLow(UMSSwipeBasic.BatteryStatus batteryLevel) {
	    // A null level is treated as LOW, since switching on a null enum would throw.
	    if (batteryLevel == null) {
	        MySlf4jLog.debug(TAG,"BoxSwipe batteryStatus=" + batteryLevel);
	        batteryLevel = UMSSwipeBasic.BatteryStatus.LOW;
	    }
		switch (batteryLevel) {
		case CRITICALLY_LOW:
		    showToast(MyApplication.getResString(R.string.umsmpospi_powerTooLow), getDialogHost());
			break;
		case LOW:
		    showToast(MyApplication.getResString(R.string.umsmpospi_powerlow), getDialogHost());
			break;
		default:
			break;
		}
	}
	
    @Override
    public void onNoDeviceDetected() {
        DebugLog.debug("umsActivity onNoDeviceDetected 未检测到设备");
        // Shows the setup prompt only for the first report while disconnected.
        if (!deviceDisconnected) {
            deviceDisconnected = true;
            showSetupPrompt(R.string.umsmpospi_connectedSwipeMachineFail);
        }
    }

	@Override
	public void onDevicePlugged() {
	}

	@Override
	public void onDeviceUnplugged() {
	}

    @Override
    public void onDeviceConnected() {
        MySlf4jLog.debug(TAG, "##刷卡页面->易POS连接成功。");
        // Connection clears the disconnected flag and starts the order query, which sets
        // terminalTime and the amount and then starts the card check.
        deviceDisconnected = false;
        DebugLog.debug("umsActivity onDeviceConnected 设备连接成功");
        DialogUtils.dismissLoading();
        queryOrderInfo();
    }

    /**
     * Starts the reader's card check with the order data. terminalTime must already be set:
     * authRandom is it plus "00" and trackRandom its first 12 characters, so "12345678901234"
     * gives "1234567890123400" and "123456789012". The type is TRANSFER for msgType 21000525 and
     * GOODS otherwise. Merchant flags and qpsLimit travel as strings; the hint is the caller's
     * text or a default chosen by option.
     */
    private void startCardCheck(String hintOnScreen) {
        checkCardResult = UMSSwipeBasic.CheckCardResult.NONE;
        String authRandomNum = terminalTime + "00";
        String trackRandom = terminalTime.substring(0, 12);
        // The local copy shadows the field; the same value goes under terminalTime.
        String terminalTime = this.terminalTime;
        UMSSwipeBasic.TransactionType type = UMSSwipeBasic.TransactionType.GOODS;
        if ("21000525".equals(transactionInfo.msgType)) {
            type = UMSSwipeBasic.TransactionType.TRANSFER;
        }
        Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("orderId", transactionInfo.orderId);
		transData.put("trackRandom", trackRandom);
		transData.put("authRandom", authRandomNum);
        transData.put("amount", String.valueOf(orderAmount));
        transData.put("terminalTime", terminalTime);
        transData.put("identifier", "03");
        transData.put("isUseCDCVM", MerchantInfoHolder.getMerchantInfo().isUseCDCVM?"true":"false");
        transData.put("isNeedPIN", MerchantInfoHolder.getMerchantInfo().isNeedPIN?"true":"false");
        transData.put("isUseBINA", MerchantInfoHolder.getMerchantInfo().isUseBINA?"true":"false");
        transData.put("isUseBINB", MerchantInfoHolder.getMerchantInfo().isUseBINB?"true":"false");
        transData.put("qpsLimit", MerchantInfoHolder.getMerchantInfo().qpsLimit+"");
        if (hintOnScreen != null) {
            transData.put("hintOnScreen", hintOnScreen);
        } else {
            if (pbocOption == UMSSwipeBasic.PbocOption.GET_CARD_INFO) {
                transData.put("hintOnScreen", MyApplication.getResString(R.string.umsmpospi_hint));
            } else {
                transData.put("hintOnScreen", MyApplication.getResString(R.string.umsmpospi_screenHint));
            }
        }
        try {
            // For the two BIN-table channels the reader gets a JSON object with binAList and
            // binBList, each holding one bank with one BIN.
            if (Const.ChannelType.BIN_TABLE_PRIMARY.equals(AppConfig.channel) || Const.ChannelType.BIN_TABLE_SECONDARY.equals(AppConfig.channel)) {
                JSONObject bins = new JSONObject();
                JSONArray binAList = new JSONArray();
                JSONObject bankA = new JSONObject();
                bankA.put("bank", "银行A");
                JSONArray binA = new JSONArray();
                binA.put(0, "16621444");
                bankA.put("bins", binA);
                binAList.put(0, bankA);
                JSONArray binBList = new JSONArray();
                JSONObject bankB = new JSONObject();
                bankB.put("bank", "银行B1");
                JSONArray binB = new JSONArray();
                binB.put(0, "16621844");
                bankB.put("bins", binB);
                binBList.put(0, bankB);
                bins.put("binAList", binAList);
                bins.put("binBList", binBList);
                transData.put("binTables", bins.toString());
            }
            // A card-info read passes the wanted card type, lower-cased, and the card option from
            // the page arguments, both defaulting to empty strings.
            if(pbocOption == UMSSwipeBasic.PbocOption.GET_CARD_INFO){
                transData.put("cardType", args.getString("cardType", "").toLowerCase());
                transData.put("cardOption", args.getString("cardOption", ""));
                DebugLog.debug(args.getString("cardType", "").toLowerCase());
                DebugLog.debug(args.getString("cardOption", ""));
            }
        } catch (JSONException e) {

        }
        MySlf4jLog.printSafeWord(TAG,"易POS设备信息0->"+
				" authRandom："+transData.get("authRandom")+
        		" trackRandom："+transData.get("trackRandom")+
        		" terminalTime："+transData.get("terminalTime")+
        		" orderId："+transData.get("orderId"));
		MySlf4jLog.debug(TAG, "##刷卡页面->准备刷卡。");
        // The reader answers through onWaitingForCard and onReturnCheckCardResult.
        swipeDevice.checkCard(pbocOption, type, transData);
    }

    @Override
    public void onDeviceDisconnected() {
        MySlf4jLog.debug(TAG, "##刷卡页面->易POS连接失败。");
        DialogUtils.dismissLoading();
        // Removes the pending no-card timeout and shows the setup prompt, once per disconnect.
        if (!deviceDisconnected) {
            handler.removeCallbacks(timeoutRunnable);
            deviceDisconnected = true;
            showSetupPrompt(R.string.umsmpospi_connectedSwipeMachineFail);
        }
        DebugLog.debug("umsActivity onDeviceDisconnected 设备连接失败");
    }
 
	@Override
	public void onStartPboc() {
	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> aidList) {
	}

	@Override
	public void onDisplayText(String message) {
	}

	@Override
	public void onError(UMSSwipeBasic.ErrorCode errorCode, String message) {
		// Any reader error ends the transaction; the two reader-open messages are shown as the
		// swipe-timeout text, and the message then goes through getDisplayMessage.
		String msg = message;
        MySlf4jLog.warn(TAG, "刷卡页面msg="+msg);
        if (message != null && "open cardreader time out".equals(message)) {
            msg = MyApplication.getResString(R.string.umsmpospi_swipeCardTimeOut);
        } else if (message != null && "open cardreader error".equals(message)) {
            msg = MyApplication.getResString(R.string.umsmpospi_swipeCardTimeOut);
        }
        DialogUtils.dismissLoading();
        finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(), MyApplication.getDisplayMessage(msg));
    }
	
	@Override
	public void onReturnPINResult(UMSSwipeBasic.PINResult pinResult, String pinKsn, String encPin) {
        MySlf4jLog.debug(TAG, "##刷卡页面->已获取磁条卡输密结果。");
		DebugLog.debug("umsActivity onReturnPINResult result=" + pinResult);
		switch (pinResult) {
		case CANCEL:
			// For an inserted card the cancel is left to the chip flow's own result.
			if (checkCardResult != UMSSwipeBasic.CheckCardResult.ICC) {
			    finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_T.getCode(), Const.SUB.FAIL_POS_T.getMsg());
			}
			return;
		case UNSUPPORTED:
		    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_POS.getCode(), MyApplication.getResString(R.string.umsmpospi_revokeSwipeCard));
			return;
		case BYPASS:
			this.encPin = "";
			this.pinKsn = "";
			break;
		case ENTERED:
			if (pinKsn != null && encPin != null) {
				this.encPin = encPin;
				this.pinKsn = pinKsn;
			} else {
                finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_POS.getCode(), MyApplication.getResString(R.string.umsmpospi_revokeSwipeCard));
				return;
			}
			break;
		default:
			break;
		}
        MySlf4jLog.debug(TAG, "##刷卡页面->发送交易请求。");
		// After the PIN, only voids (4, 12), type 17 and the balance query (14) send a request. Type 17
		// first queries the exchange rate; payment follows from onReturnConfirmDCCAgreementResult.
		if (transactionInfo.transactionType == 4 || transactionInfo.transactionType == 12) {// 撤销交易
			refundTransaction();
		} else if (transactionInfo.transactionType == 17) {
            queryExchangeRate();
        } else if (transactionInfo.transactionType == 14) {
            boxPay();
        }

	}

	@Override
	public void onReturnTransactionResult(UMSSwipeBasic.TransactionResult transactionResult, Hashtable<String, String> resultData) {
		DebugLog.debug("errCode = " + resultData.get("errCode") + "--- errInfo = " + resultData.get("errInfo"));
		DebugLog.debug("umsActivity onReturnTransactionResult transactionResult=" + transactionResult);
		switch (transactionResult) {
		case TERMINATED:
		    MySlf4jLog.debug(TAG, "##刷卡页面->TERMINATED");
			if (pendingProcess) {
				pendingProcess = false;
                showToast(MyApplication.getResString(R.string.umsmpospi_unfinishedBusiness), getDialogHost());
				queryOrderAndHandleResult(resultData.get("orderId"), transactionResult, resultData);
			} else {
				String pbocKsn = resultData.get("pbocKsn");
				String icTcData = resultData.get("tcData");
				String icReversalData = resultData.get("reversalData");
				String icScriptResult = resultData.get("scriptData");
				// With a server answer and any of key serial, TC or reversal data, the data is
				// uploaded with reversal true; with an answer but no data, the reader is confirmed
				// and signing follows; with no answer the result is a device failure.
				if ((TimeUtil.isNotEmpty(pbocKsn) || TimeUtil.isNotEmpty(icTcData) || TimeUtil.isNotEmpty(icReversalData))
						&& payResponseReceived) {
					uploadIcOnlineResult(transactionResult, resultData, true);
				} else if (payResponseReceived) {
					swipeDevice.confirmTransaction();
					payResponseReceived = false;
					finishToSign();
				} else {
					finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_T.getCode(), Const.SUB.FAIL_POS_T.getMsg());
				}

			}
			break;
		case OFFLINE_ACCEPTED:
            MySlf4jLog.debug(TAG, "##刷卡页面->OFFLINE_ACCEPTED");
			break;
		case APPROVED:
            MySlf4jLog.debug(TAG, "##刷卡页面->APPROVED");
            if (transactionInfo.transactionType == 9) {
                showCardResult(resultData.get("PAN"));
            } else {
                uploadIcOnlineResult(transactionResult, resultData, false);
            }
			break;
		case DECLINED:
		    MySlf4jLog.debug(TAG, "##刷卡页面->DECLINED");
			finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(), getErrorMessage(resultData, R.string.umsmpospi_cardDeclindTrasaction)); // 交易失败
			break;
		case DEVICE_ERROR:
		    MySlf4jLog.debug(TAG, "##刷卡页面->DEVICE_ERROR");
			finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(), getErrorMessage(resultData, R.string.umsmpospi_deviceError)); // 交易失败
			break;
		case CANCEL:
		    MySlf4jLog.debug(TAG, "##刷卡页面->CANCEL");
		    finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_T.getCode(), Const.SUB.FAIL_POS_T.getMsg());
			break;
		default:
            MySlf4jLog.debug(TAG, "##刷卡页面->default");
			finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(), getErrorMessage(resultData, R.string.umsmpospi_deviceTerminatedTrasaction));
		}

	}

	/**
	 * Uploads the reader's chip result (TC, script result, reversal data) for the order, then
	 * finishes. Remarks for the signature are saved first except for types 4, 12 and 6, and
	 * reversal data is sent only when supportReversal is set. On success handleAfterReversal
	 * decides the outcome.
	 */
	private void uploadIcOnlineResult(final UMSSwipeBasic.TransactionResult transactionResult, final Hashtable<String, String> resultData, final boolean reversal) {
        MySlf4jLog.debug(TAG, "##刷卡页面->IC卡，需要上送TC数据：开始。");
        long time = System.currentTimeMillis();
		DebugLog.debug("umsActivity handleOnlineTransactionResult transactionResult=" + transactionResult);
		if (transactionInfo.transactionType != 4 && transactionInfo.transactionType != 12 && transactionInfo.transactionType != 6) {// 非撤销交易在这一步保存签名界面需要的IC数据
			saveIcRemarks(resultData);
		}
		String orderId = resultData.get("orderId");
		String pbocKsn = resultData.get("pbocKsn");
		String scriptResult = resultData.get("scriptData");
		String icTcData = resultData.get("tcData");
		String icReversalData = resultData.get("reversalData");
		ICUploadAction.Request reqData = new ICUploadAction.Request();
		reqData.boxId = deviceId;
		reqData.tcIcData = icTcData;
		reqData.scrRstIcData = scriptResult;
		reqData.icCardDataKsn = pbocKsn;
		reqData.orderId = orderId;
		if (transactionInfo.supportReversal) {
			reqData.reversalIcData = icReversalData;
		} else {
			reqData.reversalIcData = "";
		}
		MySlf4jLog.debug(TAG,"##supportReversal = " + transactionInfo.supportReversal);
		MySlf4jLog.debug(TAG,"##orderId = " + transactionInfo.orderId);
		
		if(reversal){
			MySlf4jLog.debug(TAG,"##二次授权失败，需要冲正#"+reversal);
		}else{
			MySlf4jLog.debug(TAG,"##二次授权成功，不需要冲正#"+reversal);
		}
		
		NetManager.TIMEOUT timeout = NetManager.TIMEOUT.NORMAL;
		ActionCallback callback = new ActionCallback() {

			@Override
			public void onSuccess(Context context, BaseResponse response) {
                MySlf4jLog.debug(TAG, "##刷卡页面->IC卡，需要上送TC数据：成功。"+TimeUtil.elapsed(time));
                
                swipeDevice.confirmTransaction();
				handleAfterReversal(reversal, resultData);
			}

			@Override
			public void onError(Context context, String errorCode, String errorMsg, BaseResponse response) {
                MySlf4jLog.debug(TAG, "##刷卡页面->IC卡，需要上送TC数据：失败。errorCode="+errorCode+" errorMsg="+errorMsg+TimeUtil.elapsed(time));
                swipeDevice.confirmTransaction();
                // With a server answer and no reversal support, signing follows despite the failed
                // upload; every other case goes to handleAfterReversal.
                if(payResponseReceived && !transactionInfo.supportReversal){
                    payResponseReceived = false;
                    finishToSign();
                }else{
                    swipeDevice.confirmTransaction();
                    //即使发送失败，也需要先根据是否是冲正标识来判断后续行为
                    handleAfterReversal(reversal, resultData);
                }
			}

			@Override
			public void onTimeout(Context context) {
                MySlf4jLog.debug(TAG, "##刷卡页面->IC卡，需要上送TC数据：超时。"+TimeUtil.elapsed(time));
                swipeDevice.confirmTransaction();
                if(payResponseReceived && !transactionInfo.supportReversal){
                    payResponseReceived = false;
                    finishToSign();
                }else{
                    swipeDevice.confirmTransaction();
                    //即使发送失败，也需要先根据是否是冲正标识来判断后续行为
                    handleAfterReversal(reversal, resultData);
                }
			}
		};
		sendRequest(reqData, timeout, ICUploadAction.Response.class, true, callback);
	}
	
	private void uploadElectronicSign(){
		// Sends an ELE_SIGN_ACTION broadcast carrying the order id and a copy of the current
		// remarks.
		final UploadEleSignInfo info = new UploadEleSignInfo(2);
		info.orderId = transactionInfo.orderId;
		info.remarks = new ArrayList<SignRemarkInfo>();
		info.remarks.addAll(MerchantInfoHolder.getRemarks());
		Intent broadcastIntent = new Intent("ELE_SIGN_ACTION");
		broadcastIntent.putExtra("UploadEleSignInfo", info);
		getActivity().sendBroadcast(broadcastIntent);

	}
	
	/**
	 * @param reversal 冲正标识
	 * @param resultData 初始保存信息
	 */
	private void handleAfterReversal(boolean reversal , Hashtable<String, String> resultData){
		// Outcome table: a reversal with reversal support ends as an error carrying the
		// reversal-done text; a reversal without support, or no reversal, goes to signing.
		if(reversal){
			if(transactionInfo.supportReversal){
				finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_POS_N.getCode(), MyApplication.getResString(R.string.umsmpospi_reverseOk));
			}else{
				finishToSign();
			}
		}else{
			finishToSign();
		}
	}
	
    /**
     * Uploads the chip data left by an unfinished earlier transaction, then re-queries the order
     * so a new card check starts. With no script, TC or reversal data it skips the upload. An
     * error that carries a response counts as done; without a response it ends with a business or
     * network error, and a timeout ends as a network error.
     */
    private void uploadIcTcData(final UMSSwipeBasic.TransactionResult transactionResult, final Hashtable<String, String> resultData) {
        String orderId = resultData.get("orderId");
        String pbocKsn = resultData.get("pbocKsn");
        String scriptResult = resultData.get("scriptData");
        String icTcData = resultData.get("tcData");
        String icReversalData = resultData.get("reversalData");

        if (StringUtils.isEmpty(scriptResult) && StringUtils.isEmpty(icTcData) && StringUtils.isEmpty(icReversalData)) {
            swipeDevice.confirmTransaction();
            queryOrderInfo();
            return;
        }

        ICUploadAction.Request reqData = new ICUploadAction.Request();
        reqData.boxId = deviceId;
        reqData.tcIcData = icTcData;
        reqData.scrRstIcData = scriptResult;
        reqData.icCardDataKsn = pbocKsn;
        reqData.orderId = orderId;
        if (transactionInfo.supportReversal) {
            reqData.reversalIcData = icReversalData;
        } else {
            reqData.reversalIcData = "";
        }

        sendRequest(reqData, NetManager.TIMEOUT.NORMAL, ICUploadAction.Response.class, true, new ActionCallback() {

            @Override
            public void onSuccess(Context context, BaseResponse response) {
                swipeDevice.confirmTransaction();
                queryOrderInfo();
            }

            @Override
            public void onError(Context context, String errorCode, String errorMsg, BaseResponse response) {
                if (response != null) {
                    swipeDevice.confirmTransaction();
                    queryOrderInfo();
                } else {
                    if (TimeUtil.isNotEmpty(errorCode)) {
                        finishWithError(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, MyApplication.getResString(R.string.umsmpospi_ICPostError));
                    } else {
                        finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getResString(R.string.umsmpospi_ICPostError));
                    }
                }
            }

            @Override
            public void onTimeout(Context context) {
                finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getResString(R.string.umsmpospi_ICPostTimeOut));
            }
        });
    }

	@Override
	public void onRequestOnlineProcess(Hashtable<String, String> onlineData) {
		MySlf4jLog.debug(TAG, "##刷卡页面->发送交易请求。");
		DebugLog.debug("umsActivity onRequestOnlineProcess");
		icCardDataKsn = onlineData.get("pbocKsn");
		icCardSeqNum = onlineData.get("cardSeqNum");
		icCardData = onlineData.get("icData");
		trackKsn = onlineData.get("trackKsn");
		encTrack2Data = onlineData.get("encTrack2Ex");
		pinKsn = onlineData.get("pinKsn");
		encPin = onlineData.get("encPIN");
		if (transactionInfo.transactionType != 4 && transactionInfo.transactionType != 12 && transactionInfo.transactionType != 6) {
			saveIcRemarks(onlineData);
		}
		int type = transactionInfo.transactionType;
		if (type == 4 || type == 12) {// 撤销交易
			refundTransaction();
		} else if (type == 17) {
			queryExchangeRate();
		} else if (type == 14) {
			boxPay();
		} else if (type != 1 && type != 2 && type != 5 && type != 11 && type != 16 && type != 10
				&& type != 14 && type != 7 && type != 6 && type != 8) {
			finishWithError(Const.SUB_CODE_PLATFORM.DEVICE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_N.getCode(), MyApplication.getResString(R.string.umsmpospi_unknownRequest));
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void queryOrderInfo() {
		MySlf4jLog.debug(TAG, "##刷卡页面->获取订单信息");
		final long time = System.currentTimeMillis();
		GetOrderInfoAction.Request reqData = new GetOrderInfoAction.Request();
		reqData.orderId = transactionInfo.orderId;
		reqData.merOrderId = transactionInfo.merOrderId;
		sendRequest(reqData, NetManager.TIMEOUT.NORMAL, GetOrderInfoAction.Response.class, true, new ActionCallback() {
			@Override
			public void onSuccess(Context context, BaseResponse response) {
				// Non-void types pass whatever the state; types 4 and 12 pass only with orderState
				// "1", otherwise the order cannot be voided.
				GetOrderInfoAction.Response respData = (GetOrderInfoAction.Response) response;
				// 撤销类交易要求订单状态为已支付
				if (transactionInfo.transactionType != 4 && transactionInfo.transactionType != 12
						|| "1".equals(respData.orderState)) {
					// serverTime must hold at least 14 characters; those become terminalTime.
					terminalTime = respData.serverTime.substring(0, 14);
					MySlf4jLog.debug(TAG, "##刷卡页面->获取订单信息：成功:服务器时间2=" + terminalTime + TimeUtil.elapsed(time));
					// The payable amount is the larger of orderAmt and totalAmount, while
					// orderAmount keeps orderAmt: 1000 and 1200 give amount 1200 and orderAmount
					// 1000.
					transactionInfo.amount = TimeUtil.parseAmount(respData.orderAmt);
					orderAmount = transactionInfo.amount;
					if (transactionInfo.amount < TimeUtil.parseAmount(respData.totalAmount)) {
						transactionInfo.amount = TimeUtil.parseAmount(respData.totalAmount);
					}
					if (transactionInfo.transactionType == 4 || transactionInfo.transactionType == 12) {
						String bankCardId = "";
						// For a void, an orderId in the detail set replaces the transaction's, and
						// a bankcardid is shown formatted, in a larger size on a pad.
						for (TransactionDetailResultInfo info : respData.resultSet) {
							if ("orderId".equals(info.key) && !TextUtils.isEmpty(info.value)) {
								transactionInfo.orderId = info.value;
							}
							if ("bankcardid".equals(info.key) && !TextUtils.isEmpty(info.value)) {
								bankCardId = info.value;
							}
						}
						if (!TextUtils.isEmpty(bankCardId)) {
							if (AppConfig.isPad) {
								numOrPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.getContext().getResources().getDimension(R.dimen.umsmpospi_pad_big_size));
							} else {
								numOrPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.getContext().getResources().getDimension(R.dimen.umsmpospi_big_text_size));
							}
							numOrPrompt.setTextColor(MyApplication.getContext().getResources().getColor(R.color.umsmpospi_blue));
							cardNumPrompt.setVisibility(View.VISIBLE);
							numOrPrompt.setVisibility(View.VISIBLE);
							numOrPrompt.setText(TimeUtil.formatCardNum(bankCardId));
						}
					}
					// The on-screen hint is used only with a quick-pass-only option on an RFID
					// reader; every other case uses the default hint.
					if (pbocOption != UMSSwipeBasic.PbocOption.AUTHORIZATION_ICCARD_MUST_QPASS
							&& pbocOption != UMSSwipeBasic.PbocOption.ONLINE_PAY_ICCARD_MUST_QPASS
							&& pbocOption != UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS
							&& pbocOption != UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS
							&& pbocOption != UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS
							|| !DeviceConfig.getDeviceInfo().isSupportedRFID) {
						startCardCheck(null);
					} else {
						startCardCheck(MyApplication.getResString(R.string.umsmpospi_hintOnScreen));
					}
				} else {
					MySlf4jLog.debug(TAG, "##刷卡页面->获取订单信息：成功:但该笔订单已撤销，不能再进行撤销操作" + TimeUtil.elapsed(time));
					finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_N.getCode(), MyApplication.getResString(R.string.umsmpospi_notcancelorder));
				}
			}

			@Override
			public void onTimeout(Context context) {
				// A timeout reports a network error; finishWithStringRes fills the transaction
				// fields with the connect-timeout text.
				MySlf4jLog.debug(TAG, "##刷卡页面->获取订单信息：超时" + TimeUtil.elapsed(time));
				Bundle bundle = new Bundle();
				ResponseParam responseParam = new ResponseParam();
				responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
				bundle.putString("ums_response", ResponseBuilder.buildResponse(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, null, Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getResString(R.string.umsmpospi_timeOut)));
				finishWithStringRes(bundle, R.string.umsmpospi_connect_timeout);
			}

			@Override
			public void onError(Context context, String errorCode, String errorMsg, BaseResponse response) {
				// An error carries the server code as a remote business error with its message.
				MySlf4jLog.debug(TAG, "##刷卡页面->获取订单信息:失败:errorCode=" + errorCode + " errorMsg=" + errorMsg + TimeUtil.elapsed(time));
				Bundle bundle = new Bundle();
				ResponseParam responseParam = new ResponseParam();
				responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.REMOTE.getCode();
				bundle.putString("ums_response", ResponseBuilder.buildResponse(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, null, Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg));
				finishWithMessage(bundle, errorMsg);
			}
		});
	}

	@Override
	public void onReturnConfirmDCCAgreementResult(String agreementResult) {
		DebugLog
				.debug("BoxSwipeForeignCardFragment->onReturnConfirmDCCAgreementResult->>dccAcceptResult="
						+ agreementResult);
		if ("00".equals(agreementResult)) {// 持卡人同意
		} else if ("01".equals(agreementResult)) {// 持卡人取消超时
		} else if ("02".equals(agreementResult)) {// 持卡人取消
		}
		// boxPay runs after any agreement answer value.
		boxPay();
	}
	
	@Override
	public void onReturnUpdateAIDResult(boolean aidUpdated) {
	}

	@Override
	public void onReturnUpdateRIDResult(boolean ridUpdated) {
	}

    @Override
    public void onReturnApduResult(boolean success, String sw, int data) {
    }

    @Override
    public void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int data) {
    }

    @Override
    public void onReturnPowerOffIccResult(boolean success) {
    }

    @Override
    public void onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult result) {
    }

    @Override
    public void onReturnOfflineInquiry(Hashtable<String, Object> inquiryResult) {
    }

    @Override
    public void onReturnGetOfflineTransactionsResult(int size, ArrayList<Hashtable<String, String>> list) {
    }

    @Override
    public void onReturnGetOfflineTransactionInfoResult(Hashtable<String, String> transInfo) {
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> info) {
    }

    @Override
    public void onReturnUpgradeFirmwareProgress(UMSSwipeBasic.UpgradeFirmwareInfo status, String message) {
    }
	
	public void confirmExit(){
	    // Only confirm ends the transaction with CANCEL_BACK; no action is passed for the decline
	    // button.
	    showConfirmDialog(MyApplication.getResString(R.string.umsmpospi_exit_pay), MyApplication.getResString(R.string.umsmpospi_ok), MyApplication.getResString(R.string.umsmpospi_no), new Runnable() {
            @Override
            public void run() {
                finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_BACK.getCode(), MyApplication.getResString(R.string.umsmpospi_revokeSwipeCard));
                DialogUtils.dismissLoading();
            }
        }, null, getDialogHost());
	}
	
    private void hideIccCardLayout() {
        iccCardLayout.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE keeps the tap prompt's space while GONE removes the swipe prompt and button,
     * leaving the insert prompt in place.
     */
    private void showIccSwipeLayout() {
        mcrCardLayout.setVisibility(View.GONE);
        iccCardLayout.setVisibility(View.VISIBLE);
        quickPassLayout.setVisibility(View.INVISIBLE);
        buttonLayout.setVisibility(View.GONE);
    }

    private void hideButtonLayout() {
        buttonLayout.setVisibility(View.GONE);
    }

    private void hideButtonAndQuickPass() {
        buttonLayout.setVisibility(View.GONE);
        quickPassLayout.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Splits the reader's mark string on "|" and each item on ":". Example: "TC:AB12|UNPR:34|X"
     * gives TC=AB12, UNPR=34 and X=""; from "A:B:C" only A=B is kept, and a repeated key keeps its
     * last value. Null gives an empty map.
     */
    private HashMap<String, String> parseRemarks(String mark) {
        if (mark == null) {
            return new HashMap<String, String>();
        }
		HashMap<String, String> map = new HashMap<String, String>();
		/**
		 * 按"|"分隔各项，每项按":"拆分为键和值
		 * */
		String[] parts = mark.split("\\|");
		for (String part : parts) {
			String[] pair = part.split(":");
			if (pair.length > 1) {
				map.put(pair[0], pair[1]);
			} else {
				map.put(pair[0], "");
			}
		}
        return map;
    }

    /**
     * Turns the reader's mark string into signature remarks: TC becomes ARQC, UNPR becomes UnprNo,
     * CVR becomes CVMR, "Term Capa" in any case gets the id TermCapa, and other keys are kept. A
     * value of "null" becomes empty. The list, in HashMap iteration order, replaces the shared
     * remarks and is broadcast at once.
     */
    private void saveIcRemarks(Hashtable<String, String> readerData) {
        HashMap<String, String> map = new HashMap<String, String>();
        List<SignRemarkInfo> remarks = new ArrayList<SignRemarkInfo>();
        DebugLog.debug("umsActivity saveICRemarks " + readerData.get("mark"));
        map = parseRemarks(readerData.get("mark"));
        for(String key: map.keySet()) {
            SignRemarkInfo remark = new SignRemarkInfo();
            if ("TC".equals(key)) {
                remark.id = "ARQC";
                remark.name = "ARQC";
            } else if ("UNPR".equals(key)) {
                remark.id = "UnprNo";
                remark.name = "UnprNo"; 
            } else if ("CVR".equals(key)) {
                remark.id = "CVMR";
                remark.name = "CVMR";
            } else if ("Term Capa".equalsIgnoreCase(key)) {
                remark.id = "Term Capa".replace(" ", "");
            }else {
                remark.id = key;
                remark.name = key;
            }
            remark.value = "null".equals(map.get(key)) ? "" : map.get(key);
            remarks.add(remark);
        }
        MerchantInfoHolder.setRemarks(remarks);
        uploadElectronicSign();
    }

    /** 日志用：长度超过10时只保留前6位和后4位，其余用*代替 */
    private String maskCardNumber(String s) {
        // Example: a 16-character "ABCDEFGHIJKLMNOP" becomes "ABCDEF******MNOP"; ten or fewer
        // characters, empty or null come back unchanged.
        if (!"".equals(s) && s != null) {
            if (s.length() <= 10) {
                return s;
            }
            int maskLength = s.length() - 10;
            char[] mask = new char[maskLength];
            for (int i = 0; i < maskLength; i++) {
                mask[i] = '*';
            }
            s = s.substring(0, 6) + new String(mask) + s.substring(s.length() - 4);
        }
        return s;
    }

    private String nullToEmpty(String s) {
        // Hashtable.put throws on null values, so server fields pass through here before going to
        // the reader.
        if (s == null) {
            return "";
        }
        return s;
    }
    
    /**
     * Set in onReturnCheckCardResult; picks saleType in boxPay and whether the server answer goes
     * back to the reader as an online result.
     */
    enum SwipeCardType {
        MEGNETIC_CARD, IC_CARD, CONTACTLESS_CARD
    }
    
    /**
     * Handles the location requested by checkLocation: a blank location ends the transaction with
     * the relocation-failure code, otherwise the animation restarts and the reader is connected.
     * Either way another location request is scheduled 60 s later on a Timer thread, and any
     * exception is only logged.
     */
    class RelocationListener extends  LocationCallback{

        private RelocationListener() {
        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            super.onReceiveLocation(location);
            DialogUtils.dismissLoading();
            
            DebugLog.i("Location重新定位信息："+LocationHelper.getLocation()+"，地址："+LocationHelper.getAddress());
            try{
                if(StringUtils.isBlank(LocationHelper.getLocation())){
                    showToast(MyApplication.getResString(R.string.umsmpospi_box_swipe_relocation_fail), getDialogHost());
                    finishWithError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_LOCATION.getCode(), MyApplication.getResString(R.string.umsmpospi_box_swipe_relocation_fail));
                }else{
                    startSwipeAnimation();
                    connectDevice();
                }
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    
                    @Override
                    public void run() {
                        LocationHelper.getInstance().requestLocation(new LocationCallback());
                    }
                }, 60 * 1000);
            }catch(Exception e){
                DebugLog.i(e.getLocalizedMessage());
            }
        }
    }

}
