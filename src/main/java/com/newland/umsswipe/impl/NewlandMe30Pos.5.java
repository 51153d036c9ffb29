package com.newland.umsswipe.impl;
import android.os.Handler;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputFinishedEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class NewlandMe30Pos
  implements UMSSwipeICC
{
  private Device device;
  private com.newland.mtype.module.common.iccard.ICCardType icCardType;
  private EmvTransController controller;
  Hashtable<String, String> data;
  private boolean isReversel = false;
  public static final Integer TIMEOUT = Integer.valueOf(60);

  private UMSSwipeBasic.PbocOption pbocOptionNow;

  /**
   * Starts a PIN entry on the reader during a PBOC flow. The result comes back on the listener
   * thread and goes to the PIN, online-request or error callbacks. If Bluetooth is down, no PIN
   * entry starts.
   */
  private void startPininputInPboc(final AccountInputType accountType, final String accountNo) {
    logger.debug("----------------->startPininputInPboc");
    onDisplayText(NewlandMe30PosLanguage.START_PIN_INPUT_IN_PBOC1.toString());
    try {
    if (!checkBTState()) {
      onNoDeviceDetected();
      return;
    }
    ((PinInput)device.getStandardModule(ModuleType.COMMON_PININPUT)).startStandardPinInput(
    new WorkingKey(1), 
      PinManageType.FIXED, 
      accountType, 
      accountNo, 
      new byte[] { 70, 70, 70, 70, 70, 70, 70, 70, 70, 70 }, 
      true, 
      NewlandMe30PosLanguage.START_PIN_INPUT_IN_PBOC2.toString(), 
       TIMEOUT.intValue(), 
      TimeUnit.SECONDS, 
      new DeviceEventListener<PinInputFinishedEvent>()
    {
      @Override
      public void onEvent(PinInputFinishedEvent event, Handler handler)
      {
        try
        {
          if (event.isUserCanceled())
          {
            System.out.println("isUserCanceled---------------------");
            onReturnPINResult(UMSSwipeBasic.PINResult.CANCEL, "", "");
            NewlandMe30Pos.this.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, new Hashtable<String, String>());
          } else if (event.isSuccess()) {
            System.out.println("isSuccess---------------------");
            UMSSwipeBasic.PINResult pinValue1 = UMSSwipeBasic.PINResult.ENTERED;
            String pinValue = ISOUtils.hexString(event.getEncrypPin()).replaceAll(" ", "");
            // Only the first 16 hex digits of the KSN are kept, so a KSN longer than 8 bytes is
            // cut to 8 bytes.
            String pinKsn = ISOUtils.hexString(event.getKsn()).substring(0, 16);
            // An encrypted PIN block that contains sixteen zero hex digits anywhere is treated as
            // no PIN entered, and the PIN and KSN sent online become empty strings.
            if (pinValue.contains("0000000000000000")) {
              // This local is never read, so the BYPASS result does not reach the caller and
              // nothing tells it that the PIN was skipped.
              UMSSwipeBasic.PINResult pinValue2 = UMSSwipeBasic.PINResult.BYPASS;
              pinValue = "";
              pinKsn = "";
            }
            data.put(OnlineProcessKey.pinKsn.toString(), pinKsn);
            data.put(OnlineProcessKey.encPIN.toString(), pinValue);
            // For these options, finishEmv runs here, before the online request goes out, so the
            // card session is already closed when the host replies.
            if ((UMSSwipeBasic.PbocOption.ONLINE_CANCEL.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.ONLINE_INQUIRY.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.ONLINE_REFUND.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE.equals(NewlandMe30Pos.this.pbocOptionNow))) {
              NewlandMe30Pos.logger.debug("pbocOption:" + String.valueOf(NewlandMe30Pos.this.pbocOptionNow) + ",finishEmv");
              NewlandMe30Pos.this.controller.finishEmv();
            }
            // Only these payment-type options arm a reversal, because they leave a debit on the
            // host that must be undone if the online step later fails.
            if ((UMSSwipeBasic.PbocOption.ONLINE_PAY.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.ONLINE_CREDIT_FOR_LOAD.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.ONLINE_OFFLINE_PAY.equals(NewlandMe30Pos.this.pbocOptionNow))) {
              NewlandMe30Pos.logger.debug("pbocOption:" + String.valueOf(NewlandMe30Pos.this.pbocOptionNow) + "," + NewlandMe30PosLanguage.NEED_REVERSEL.toString());
              NewlandMe30Pos.this.needReversel();
            }
            // The shared data table is sent online after the PIN and KSN are added, so keys
            // written earlier in the flow travel with them.
            NewlandMe30Pos.this.onRequestOnlineProcess(data);
          } else if (event.isFailed()) {
            System.out.println("isFailed---------------------");
            Exception e = (Exception)event.getException();

            String iccardabort = NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString();

            // A device error whose message carries native code 06 is reported as a user cancel,
            // not as a communication error.
            if (((e instanceof DeviceInvokeException)) && (e.getLocalizedMessage().contains("nativeCode:06")))
            {
              onReturnPINResult(UMSSwipeBasic.PINResult.CANCEL, "", "");
            } else if ((e instanceof ProcessTimeoutException)) {
              NewlandMe30Pos.this.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, new Hashtable<String, String>());
            } else {
              onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, iccardabort);
            }
          }
          else if (event.getException() != null) {
            if ((event.getException() instanceof ProcessTimeoutException)) {
              String pinInputFailed = NewlandMe30PosLanguage.ERR_PIN_INPUT_TIMEOUT.toString();
              onError(UMSSwipeBasic.ErrorCode.TIMEOUT, pinInputFailed);
            } else {
              String pinInputFailed = NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString();
              onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, pinInputFailed);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString());
        }
      }

      @Override
      @Deprecated
      public Handler getUIHandler()
      {
        return null;
      }
    });
  } catch (Exception e) {
    e.printStackTrace();
    onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString());
  }
}

  
  /**
   * Runs on a new thread and reports the result through onReturnUpdateAIDResult. REMOVE_ALL needs
   * no AID. Every other operation rejects a null or empty AID with INPUT_INVALID and sends no
   * update result.
   */
  @Override
public void updateAID(final UMSSwipeBasic.Operation operation, final String aid)
{
  new Thread(new Runnable()
  {
    @Override
    public void run() { try {
        if ((!checkBTState())) {
          onNoDeviceDetected();
          return;
      }
        EmvModule emv = (EmvModule)device.getStandardModule(ModuleType.COMMON_EMV);

        if (!UMSSwipeBasic.Operation.REMOVE_ALL.equals(operation)) {
          // The empty check comes before the switch, so hex2byte is never called on a null AID.
          if ((aid == null) || ("".equals(aid))) {
            onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_AID_INPUT_EMPTY.toString());
            return;
          }
        }
        switch (operation) {
        case REMOVE_ALL:
          emv.clearAllAID();
          break;
        case REMOVE:
          emv.deleteAID(ISOUtils.hex2byte(aid));
          break;
        case ADD:
          emv.addAID(ISOUtils.hex2byte(aid));
          break;
        default:
          break;
        }
      }
      catch (Exception e)
      {
        // Bad hex or a device error ends here, so the caller gets both an error and a false
        // result.
        onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_AID_UPDATE.toString());
        onReturnUpdateAIDResult(false);
        return;
      }onReturnUpdateAIDResult(true);
    }
  }).start();
}

    /**
     * Runs on a new thread. For ADD, rid must be a hex TLV package that carries the RID and every
     * CA public key field. If any tag is missing, getValue returns nothing usable and the catch
     * reports false.
     */
    @Override
public void updateRID(final UMSSwipeBasic.Operation operation, final String rid)
    {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            if (!checkBTState()) {
              onNoDeviceDetected();
              return;
            }
            EmvModule emv = (EmvModule)device.getStandardModule(ModuleType.COMMON_EMV);

            if (!UMSSwipeBasic.Operation.REMOVE_ALL.equals(operation)) {
              if ((rid == null) || ("".equals(rid))) {
                onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_RID_INPUT_EMPTY.toString());
                return;
              }
            }
            switch (operation) {
            case REMOVE_ALL:
              emv.clearAllCAPublicKey(null);
              break;
            case REMOVE:
              emv.delRid(ISOUtils.hex2byte(rid));
              break;
            case ADD:
              TLVPackage tlvTags = ISOUtils.newTlvPackage();
              tlvTags.unpack(ISOUtils.hex2byte(rid));

              byte[] rid_byte = tlvTags.getValue(40710);
              byte[] exponentLength_byte = tlvTags.getValue(40738);

              int exponentLength_int = ISOUtils.bytesToInt(exponentLength_byte, 0, exponentLength_byte.length, true);

              // These two values are read as the decimal digits of their hex text, so a value byte
              // of 0x12 gives 12, not 18.
              int exponentlen = Integer.valueOf(ISOUtils.hexString(tlvTags
                .getValue(57094)))
                .intValue();

              int checksumLength = Integer.valueOf(ISOUtils.hexString(tlvTags
                .getValue(57095)))
                .intValue();

              byte[] exponent = tlvTags.getValue(57090);

              byte[] changeDate = tlvTags.getValue(57092);

              byte[] certificateSN = tlvTags.getValue(57091);

              // The certificate text is built with the platform default charset.
              String certificateSN_str = new String(tlvTags.getValue(57093));

              CAPublicKey caPublicKey = new CAPublicKey(exponentLength_int, exponentlen, checksumLength, exponent, changeDate, certificateSN, certificateSN_str);

              emv.addCAPublicKey(rid_byte, caPublicKey);
              break;
            default:
              break;
            }

            onReturnUpdateRIDResult(true);
          } catch (Exception e) {
            onReturnUpdateRIDResult(false);
            e.printStackTrace();
            onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_RID_UPDATE.toString());
          }
        }
      }).start();
    }

    /**
     * Runs on a new thread and passes the host reply to the EMV second issuance. Any response code
     * other than empty or "00" clears the pending reversal first, because the host has already
     * declined the transaction.
     */
    @Override
    public void sendOnlineProcessResult(final Hashtable<String, String> resultData)
    {
      new Thread(new Runnable() {
        @Override
        public void run() {
          NewlandMe30Pos.logger.debug("------>sendOnlineProcessResult");
          try {
            if (!checkBTState()) {
              onNoDeviceDetected();
              return;
            }
            SecondIssuanceRequest secondIssuanceRequest = new SecondIssuanceRequest();
            String respCode = (String)resultData.get(NewlandMe30Pos.OnlineProcessKey.respCode.toString());

            if ((respCode != null) && (!"".equals(respCode)) && (!"00".equals(respCode)))
            {
              noNeedReversel();
            }

            // Cancel, refund and authorisation-completion options already ended EMV during PIN
            // entry, so no second issuance is sent for them.
            if ((pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_CANCEL)) || (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_REFUND)) || (UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL.equals(pbocOptionNow)) || (UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID.equals(pbocOptionNow)) || (UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE.equals(pbocOptionNow)))
            {
              controller.finishEmv();
              return;
            }

            try {
              String iccard = getString((String)resultData.get(NewlandMe30Pos.OnlineProcessKey.icData.toString()));

              String authCode_str = getString((String)resultData.get(NewlandMe30Pos.OnlineProcessKey.authCode.toString()));

              secondIssuanceRequest.setAuthorisationResponseCode(respCode);

              secondIssuanceRequest.setEnIC55(ISOUtils.hex2byte(iccard));
              // An auth code is set only when it is exactly 6 characters and is not the text
              // "null".
              if ((authCode_str != null) && (!"".equals(authCode_str)) && (!"null".equals(authCode_str)) && (authCode_str.length() == 6))
              {
                secondIssuanceRequest.setAuthorisationCode(authCode_str.getBytes());
              }
              String pbocKsn = getString((String)resultData.get(NewlandMe30Pos.OnlineProcessKey.pbocKsn.toString()));
              // The KSN field is always 10 bytes. The first 8 bytes of the hex KSN fill it and the
              // last 2 stay zero. A KSN shorter than 8 bytes makes arraycopy throw, and the inner
              // catch handles it.
              byte[] ksn = new byte[10];
              if (!pbocKsn.equals("")) {
                System.arraycopy(ISOUtils.hex2byte(pbocKsn), 0, ksn, 0, 8);
              }
              secondIssuanceRequest.setPbocKsn(ksn);
            }
            catch (Exception e) {
              e.printStackTrace();
              onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString() + e.getLocalizedMessage());
            }

             logger.debug(NewlandMe30PosLanguage.RE_AUTHORIZATION_DATA_COLON.toString() + secondIssuanceRequest.toString());

            controller.secondIssuance(secondIssuanceRequest);
          }
          catch (Exception e) {
            e.printStackTrace();

            // Any failure of second issuance is reported as TIMEOUT. A reversal is tried at most
            // once per transaction before EMV is cancelled.
            String rspInfo = NewlandMe30PosLanguage.RE_AUTHORIZATION_ERROR.toString() + "!(" + e.getLocalizedMessage() + ")";
            onError(UMSSwipeBasic.ErrorCode.TIMEOUT, rspInfo);
            try {
              if (!isReversel) {
                isReversel = doReversel1();
              }
              controller.cancelEmv();
            } catch (Exception e1) {
              e.printStackTrace();
            }
          }
        }
      }).start();
    }

    /**
     * Joins each tag's big-endian bytes in the order the set returns them, so the output order
     * depends on the set type.
     */
    byte[] tagsToBytes(Set<Integer> tags) {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      for (Integer tag : tags) {

        byte[] tagbyte = ISOUtils.intToBytes(tag.intValue(), true);
        try
        {
          byteArrayOutputStream.write(tagbyte);
        } catch (IOException e) {
          throw new DeviceRTException(-100, "init trans context required tag failed!");
        }
      }
      return byteArrayOutputStream.toByteArray();
    }

    @Override
    public void powerOnIcc(UMSSwipeBasic.ICCardType slottype)
    {
    // The card type is stored before the Bluetooth check, so powerOffIcc and sendApdu use it even
    // if power-on never took place.
    this.icCardType = getSDKICCardType(slottype);
    
    try {
      if (!checkBTState()) {
        onNoDeviceDetected();
        return;
      }
      ICCardModule iccardModule = (ICCardModule)device.getStandardModule(ModuleType.COMMON_ICCARD);
      // The UMS enum ordinal is passed as the card type code, so the order of that enum must match
      // what the device expects.
      byte[] respData = iccardModule.powerOn(ICCardSlot.IC1,  slottype
        .ordinal());
      String atr = bytes2HexString(respData);
      // The length reported is the number of hex characters, which is twice the ATR byte count.
      onReturnPowerOnIccResult(true, "FF", atr, atr.length());
    } catch (Exception e) {
      e.printStackTrace();
      onReturnPowerOnIccResult(false, "", "", 0);
    }
  }

    /**
     * Maps a UMS card type to the SDK type of the same name. Any other value, including null,
     * gives null.
     */
    private com.newland.mtype.module.common.iccard.ICCardType getSDKICCardType(UMSSwipeBasic.ICCardType slottype) {
		if( slottype == UMSSwipeBasic.ICCardType.AT24CXX){
			return com.newland.mtype.module.common.iccard.ICCardType.AT24CXX;
		}else if( slottype == UMSSwipeBasic.ICCardType.AT88SC102){
			return com.newland.mtype.module.common.iccard.ICCardType.AT88SC102;
		}else if( slottype == UMSSwipeBasic.ICCardType.AT88SC1604){
			return com.newland.mtype.module.common.iccard.ICCardType.AT88SC1604;
		}else if( slottype == UMSSwipeBasic.ICCardType.AT88SC1608){
			return com.newland.mtype.module.common.iccard.ICCardType.AT88SC1608;
		}else if( slottype == UMSSwipeBasic.ICCardType.CPUCARD){
			return com.newland.mtype.module.common.iccard.ICCardType.CPUCARD;
		}else if( slottype == UMSSwipeBasic.ICCardType.SLE44X2){
			return com.newland.mtype.module.common.iccard.ICCardType.SLE44X2;
		}else if( slottype == UMSSwipeBasic.ICCardType.SLE44X8){
			return com.newland.mtype.module.common.iccard.ICCardType.SLE44X8;
		}
		return null;
	}

	@Override
    public void powerOffIcc()
    {
    try
    {
      if (!checkBTState()) {
        onNoDeviceDetected();
        return;
      }
      ICCardModule iccardModule = (ICCardModule)device.getStandardModule(ModuleType.COMMON_ICCARD);

      iccardModule.powerOff(ICCardSlot.IC1, this.icCardType);
      onReturnPowerOffIccResult(true);
    } catch (Exception e) {
      e.printStackTrace();
      onReturnPowerOffIccResult(false);
    }
  }

    
  @Override
public void sendApdu(String apdu, int length)
  {
    try
    {
    if (!checkBTState()) {
      onNoDeviceDetected();
      return;
    }
    logger.debug("sendApdu");
    ICCardModule iccardModule = (ICCardModule)device.getStandardModule(ModuleType.COMMON_ICCARD);
    byte[] respData = iccardModule.call(ICCardSlot.IC1, this.icCardType, ISOUtils.hex2byte(apdu), TIMEOUT.intValue(), TimeUnit.SECONDS);

    String atr = bytes2HexString(respData);
    // The length reported is the number of hex characters in the response, not its byte count.
    onReturnApduResult(true, atr, atr.length());
  } catch (Exception e) {
    e.printStackTrace();
    onReturnApduResult(false, "", 0);
  }
}

    
  @Override
public void confirmTransaction()
  {
    try
    {
      if (!checkBTState()) {
        onNoDeviceDetected();
        return;
      }
      // Both EMV parameters are set to "0" here. Failures are only printed, and the caller gets no
      // callback.
      setStringParams(40706, "0");
      setStringParams(40708, "0");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

    public static enum OnlineProcessKey
    {
      cardSeqNum, PAN, pbocKsn, icData, trackKsn, encTrack2Ex, pinKsn, encPIN, respCode, authCode, orderId, scriptData, tcData, reversalData, tusn, SN;
}

// Writes every message to both the UMS logger and the Newland SDK logger
static class logger {
  /**
   * error writes at debug level in both loggers, so error messages are not shown at a different
   * level.
   */
  private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");

  private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");

  public static void debug(String log) {
    umsLogger.debug(log);
    newlandLogger.debug(log);
  }

  public static void error(String log) {
    umsLogger.debug(log);
    newlandLogger.debug(log);
  }
}
}
