/*
 * Carries one transaction between screens as a Parcelable. writeToParcel writes these in order:
 * the type, the amount, twenty strings as one array, the PayResponse, and ten flags as one array.
 * The Parcel constructor, reached through CREATOR, reads them back in the same order. Values are
 * matched by position only, so adding, removing or moving a field must be done in the string or
 * flag array of both methods at once.
 */
package com.chinaums.mposplugin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayResponse;

/**
 * 一笔交易在页面之间传递的信息，Bundle 里的键为 "TransactionInfo"
 */
public class TransactionInfo implements Parcelable {
    /** 交易类型，见 Const.Transaction */
    public int transactionType;
    /** 金额（分） */
    public long amount;
    public String orderId;
    public String merOrderId;
    public String title;
    public String hint;
    public String msgType;
    public String resultDesc;
    public String memo;
    public String operator;
    public String orgCode;
    public String isSupportDebitCard;
    public String unsupportedCardType;
    public String saleType;
    /** 签名页标题 */
    public String siginTitle;
    public String signMobileNo;
    public String signEmailNo;
    public String voucherNo;
    public String saleSlipFavorite;
    /** 上送商品后的商品交易号 */
    public String goodsTradeNo;
    /** 签购单笔数 */
    public String totalCount;
    /** 签购单总金额 */
    public String totalAmount;
    public PayResponse payResponse;
    public boolean isRevocation;
    public boolean isShowSignPage;
    public boolean isShowPrintButton;
    public boolean isAutoFillEmailOrPhone;
    public boolean isShowEVoucherPage;
    public boolean isShowPosRefundCode;
    public boolean supportICCard;
    public boolean supportReversal;
    public boolean supportQpass;
    public boolean supportOffline;

    public TransactionInfo() {
    }

    /**
     * A mismatch with writeToParcel does not fail loudly; it puts values into the wrong fields.
     */
    protected TransactionInfo(Parcel in) {
        transactionType = in.readInt();
        amount = in.readLong();
        // Index 0 is orderId and index 19 is totalAmount. A shorter array throws
        // ArrayIndexOutOfBoundsException at the first missing index. Null strings come back as
        // null.
        String[] texts = in.createStringArray();
        int i = 0;
        orderId = texts[i++];
        merOrderId = texts[i++];
        title = texts[i++];
        hint = texts[i++];
        msgType = texts[i++];
        resultDesc = texts[i++];
        memo = texts[i++];
        operator = texts[i++];
        orgCode = texts[i++];
        isSupportDebitCard = texts[i++];
        unsupportedCardType = texts[i++];
        saleType = texts[i++];
        siginTitle = texts[i++];
        signMobileNo = texts[i++];
        signEmailNo = texts[i++];
        voucherNo = texts[i++];
        saleSlipFavorite = texts[i++];
        goodsTradeNo = texts[i++];
        totalCount = texts[i++];
        // This is the last index, so i is not advanced.
        totalAmount = texts[i];
        // BaseResponse's class loader is used to find the PayResponse class. A null payResponse is
        // written and read back as null.
        payResponse = (PayResponse) in.readParcelable(BaseResponse.class.getClassLoader());
        boolean[] flags = in.createBooleanArray();
        // i is reused for the flag array, so it must restart at 0.
        i = 0;
        isRevocation = flags[i++];
        isShowSignPage = flags[i++];
        isShowPrintButton = flags[i++];
        isAutoFillEmailOrPhone = flags[i++];
        isShowEVoucherPage = flags[i++];
        isShowPosRefundCode = flags[i++];
        supportICCard = flags[i++];
        supportReversal = flags[i++];
        supportQpass = flags[i++];
        supportOffline = flags[i];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(transactionType);
        dest.writeLong(amount);
        // 顺序与构造器读取的顺序一致
        dest.writeStringArray(new String[]{orderId, merOrderId, title, hint, msgType, resultDesc, memo,
                operator, orgCode, isSupportDebitCard, unsupportedCardType, saleType, siginTitle, signMobileNo,
                signEmailNo, voucherNo, saleSlipFavorite, goodsTradeNo, totalCount, totalAmount});
        // The same write flags are passed on to the nested PayResponse.
        dest.writeParcelable(payResponse, flags);
        // These are the ten flags, in the order the constructor assigns them from index 0.
        dest.writeBooleanArray(new boolean[]{isRevocation, isShowSignPage, isShowPrintButton,
                isAutoFillEmailOrPhone, isShowEVoucherPage, isShowPosRefundCode, supportICCard, supportReversal,
                supportQpass, supportOffline});
    }

    @Override
    public int describeContents() {
        // Returns 0, declaring no special contents.
        return 0;
    }

    /**
     * Android uses this to rebuild the object from a Parcel, for example when reading it back out
     * of a Bundle.
     */
    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            return new TransactionInfo(in);
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };
}
