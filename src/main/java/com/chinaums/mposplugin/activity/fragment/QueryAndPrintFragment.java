/*
 * Fetches the printable summary of transactions from the server as soon as the page is created;
 * the page has no view content of its own. On success it adds the slip text and the success totals
 * to the incoming arguments and switches to the print info page with them. On timeout or error it
 * finishes with a result bundle whose ums_response holds the JSON error response for the
 * query-print transaction.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.DeviceUtil;
import com.chinaums.mposplugin.ResponseBuilder;
import com.chinaums.mposplugin.ActionCallback;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.PrintBillAaction;
import com.chinaums.mposplugin.net.base.BaseResponse;

public class QueryAndPrintFragment extends BaseFragment {
    private TransactionInfo transactionInfo;
    @Override
    protected String getTitle() {
        return "";
    }

    @Override
    protected void initView(View contentView) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.umsmpospi_fragment_default, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The caller has to supply this object in the arguments, because onSuccess writes the
        // totals and the operator into it.
        transactionInfo = (TransactionInfo) args.get("TransactionInfo");

        PrintBillAaction.Request request = new PrintBillAaction.Request();
        request.employee = args.getString("operator", "");
        // The html sign format is requested only when the device supports it; otherwise signFormat
        // keeps its default.
        if (DeviceUtil.supportsHtmlSign(MyApplication.getContext(), true)) {
            request.signFormat = "html";
        }
        sendRequest(request, NetManager.TIMEOUT.NORMAL, PrintBillAaction.Response.class, true, new ActionCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                PrintBillAaction.Response response = (PrintBillAaction.Response) baseResponse;

                // The same args bundle goes on to the next page, so it keeps every original
                // argument plus message, which holds the slip text ending in CRLF, and the updated
                // TransactionInfo.
                args.putString("message", response.paperSalesSlipDetail + "\r\n");
                transactionInfo.totalCount = response.totalCountSuccess;
                transactionInfo.totalAmount = response.totalAmountSuccess;
                transactionInfo.operator = args.getString("operator", "");
                args.putParcelable("TransactionInfo", transactionInfo);

                switchPage("page_query_print_info", args, PageSwitcherConst.AnimType.NONE);
            }

            @Override
            public void onTimeout(Context context) {
                Bundle bundle = new Bundle();
                // A timeout is reported with resultStatus timeout and a network error that carries
                // the FAIL_NETWORK_N sub code and the connect-timeout text.
                bundle.putString("resultStatus", "timeout");
                bundle.putString("resultInfo", MyApplication.getResString(R.string.umsmpospi_connect_timeout));
                ResponseParam param = new ResponseParam();
                param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
                bundle.putString("ums_response", ResponseBuilder.buildResponse(Const.Transaction.UMS_DEVICE_QUERY_PRINT, param, null,
                        Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(),
                        Const.SUB.FAIL_NETWORK_N.getCode(), getResources().getString(R.string.umsmpospi_connect_timeout)));
                finishWithResult(bundle);
            }

            @Override
            public void onError(Context context, String errorCode, String errorMsg, BaseResponse baseResponse) {
                Bundle bundle = new Bundle();
                bundle.putString("resultStatus", "fail");
                bundle.putString("resultInfo", errorMsg);
                ResponseParam param = new ResponseParam();
                // TimeUtil.isRemoteError picks the error class. A remote code passes the server's
                // code and message through under the business error main code with the REMOTE
                // platform; any other code is reported as a network error from the app with
                // FAIL_NETWORK_N.
                if (TimeUtil.isRemoteError(errorCode)) {
                    param.sub_code_platform = Const.SUB_CODE_PLATFORM.REMOTE.getCode();
                    bundle.putString("ums_response", ResponseBuilder.buildResponse(Const.Transaction.UMS_DEVICE_QUERY_PRINT, param, null,
                            Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg));
                } else {
                    param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
                    bundle.putString("ums_response", ResponseBuilder.buildResponse(Const.Transaction.UMS_DEVICE_QUERY_PRINT, param, null,
                            Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), errorMsg));
                }

                finishWithResult(bundle);
            }
        });

    }
}
