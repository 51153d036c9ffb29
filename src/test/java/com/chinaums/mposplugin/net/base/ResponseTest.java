/*
 * Pins down how BaseResponse and PayResponse report errors and how they round-trip through JSON
 * and Parcel. A non-blank respCode decides the outcome before errCode is looked at. A blank
 * respCode defers to errCode, and when errCode is missing hasError throws. A Parcel carries a
 * class name followed by the raw JSON, and CREATOR rebuilds the subclass that is named, or returns
 * null for a class that cannot be found.
 */
package com.chinaums.mposplugin.net.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseTest {

    private static PayResponse pay(String json) {
        return BaseResponse.fromJsonString(json, PayResponse.class);
    }

    @Test
    public void respCodeDecidesBeforeErrCode() {
        // errCode "0000" and errInfo "ok" are ignored because respCode "05" is present; both the
        // code and the message come from the resp fields.
        PayResponse r = pay("{\"errCode\":\"0000\",\"respCode\":\"05\",\"respInfo\":\"declined\",\"errInfo\":\"ok\"}");
        assertTrue(r.hasError());
        assertEquals("05", r.getErrorCode());
        assertEquals("declined", r.getErrorMsg());

        PayResponse ok = pay("{\"errCode\":\"0000\",\"respCode\":\"00\"}");
        assertFalse(ok.hasError());
    }

    @Test
    public void blankRespCodeDefersToErrCode() {
        PayResponse bad = pay("{\"errCode\":\"1001\",\"errInfo\":\"no order\"}");
        assertTrue(bad.hasError());
        assertEquals("1001", bad.getErrorCode());
        assertEquals("no order", bad.getErrorMsg());
        // A respCode of a single space counts as blank, so errCode "0000" decides and there is no
        // error.
        assertFalse(pay("{\"errCode\":\"0000\",\"respCode\":\" \"}").hasError());
    }

    @Test(expected = RuntimeException.class)
    public void blankErrCodeThrows() {
        // There is no errCode, and even respCode "00" does not stop hasError from throwing.
        pay("{\"respCode\":\"00\"}").hasError();
    }

    @Test
    public void missingCodesReadAsUnknown() {
        PayResponse r = new PayResponse();
        // A fresh response with no codes reads as "?" and "UNKNOWN" instead of null.
        assertEquals("?", r.getErrorCode());
        assertEquals("UNKNOWN", r.getErrorMsg());
    }

    @Test
    public void jsonAndParcelRoundTrip() {
        String json = "{\"errCode\":\"0000\",\"orderId\":\"O1\",\"salesSlipDetails\":[{\"id\":\"1\",\"name\":\"n\",\"value\":\"v\"}]}";
        PayResponse r = pay(json);
        assertEquals("O1", r.orderId);
        // The JSON key salesSlipDetails fills the remarks list.
        assertEquals("v", r.remarks.get(0).value);

        Parcel p = Parcel.obtain();
        r.writeToParcel(p, 0);
        p.setDataPosition(0);
        // CREATOR is read through BaseResponse yet returns a PayResponse, and the original JSON
        // text is kept in _rawJson.
        PayResponse back = (PayResponse) BaseResponse.CREATOR.createFromParcel(p);
        assertEquals("O1", back.orderId);
        assertEquals(json, back._rawJson);
        assertEquals("n", back.remarks.get(0).name);

        Parcel unknown = Parcel.obtain();
        // The layout written by hand mirrors writeToParcel: a class name, then the JSON; an
        // unloadable name gives null instead of an exception.
        unknown.writeString("com.example.Missing");
        unknown.writeString(json);
        unknown.setDataPosition(0);
        assertNull(BaseResponse.CREATOR.createFromParcel(unknown));
    }
}
