/*
 * Writes a TransactionInfo with a nested PayResponse to a Parcel and reads it back through
 * CREATOR, checking that set fields survive, unset fields keep their defaults and the nested
 * response keeps its data.
 */
package com.chinaums.mposplugin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionInfoTest {

    @Test
    public void parcelRoundTrip() {
        TransactionInfo info = new TransactionInfo();
        info.transactionType = 22;
        // The value is larger than an int can hold, so this also checks that the amount is written
        // as a long.
        info.amount = 12345678901L;
        info.orderId = "O1";
        info.totalAmount = "900";
        info.signEmailNo = "a@b.cn";
        info.isShowSignPage = true;
        info.supportOffline = true;
        info.payResponse = BaseResponse.fromJsonString("{\"errCode\":\"0000\",\"voucherNo\":\"V9\"}", PayResponse.class);

        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before reading, or CREATOR would start reading after
        // the written data.
        parcel.setDataPosition(0);
        TransactionInfo back = TransactionInfo.CREATOR.createFromParcel(parcel);

        assertEquals(22, back.transactionType);
        assertEquals(12345678901L, back.amount);
        assertEquals("O1", back.orderId);
        assertEquals("900", back.totalAmount);
        assertEquals("a@b.cn", back.signEmailNo);
        // memo and isRevocation were never set, so they must come back null and false.
        assertNull(back.memo);
        assertTrue(back.isShowSignPage);
        assertTrue(back.supportOffline);
        assertFalse(back.isRevocation);
        assertEquals("V9", back.payResponse.voucherNo);
    }
}
