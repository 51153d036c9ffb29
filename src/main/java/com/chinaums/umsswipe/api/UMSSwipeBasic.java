package com.chinaums.umsswipe.api;

import java.util.Hashtable;

/**
 * 智能刷卡设备api接口
 */
public interface UMSSwipeBasic {

    /**
     * Mpos的连接方式
     */
    public enum ConnectionMode {
        BLUETOOTH,// 蓝牙
        USB_CABLE// USB线
    }

    /**
     * PBOC状态
     * <p>
     * 磁条卡：
     * //MSC_PAY 刷卡消费
     * //ONLINE_PAY 联机消费和联机消费撤销
     * //ONLINE_INQUIRY 联机余额查询
     * //ONLINE_CREDIT_FOR_LOAD 联机圈存
     * //AUTHORIZATION 联机预授权和预授权撤销
     * //AUTHORIZATION_SETTLEMENT 联机预授权完成请求
     * <p>
     * IC卡
     * //OFFLINE_PAY 脱机PBOC
     * //ONLINE_OFFLINE_PAY 联机PBOC
     * //ONLINE_INQUIRY 联机余额查询
     * <p>
     * 東亞銀行
     * BEA_ONLINE_PAY
     * BEA_CNY_ONLINE_PAY
     */
    public enum PbocOption {
        /**
         * The order of these constants fixes their ordinal() values. Add new options at the end so
         * that code which maps or stores options by ordinal keeps its meaning. The list above
         * names only some of the options.
         */
        MSC_PAY,
        ONLINE_PAY,
        ONLINE_INQUIRY,
        ONLINE_CREDIT_FOR_LOAD,
        OFFLINE_INQUIRY_BALANCE,
        OFFLINE_INQUIRY_TRANSACTIONS,
        ONLINE_CANCEL,
        GET_TRACK2,
        AUTHORIZATION,
        AUTHORIZATION_COMPLETE,
        AUTHORIZATION_CANCEL,
        AUTHORIZATION_SETTLEMENT,
        AUTHORIZATION_COMPLETE_VOID,
        OFFLINE_PAY,
        ONLINE_OFFLINE_PAY,
        /**
         * The _ICCARD_MUST_QPASS entries pair with ONLINE_PAY and the AUTHORIZATION operations.
         * Each base operation has its own twin, so a new authorization step needs a matching twin
         * here too.
         */
        ONLINE_PAY_ICCARD_MUST_QPASS,
        AUTHORIZATION_ICCARD_MUST_QPASS,
        ONLINE_REFUND,
        GET_CARD_INFO,
        AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS,
        AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS,
        AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS,
        /**
         * The BEA options come last, after all the general options, which keeps the earlier
         * ordinals unchanged.
         */
        BEA_ONLINE_PAY,
        BEA_CNY_ONLINE_PAY
    }


    /**
     * Check card 检查卡片状态的结果
     * <p>
     * //NONE 没刷卡
     * //ICC IC卡
     * //QPASS 感应卡
     * //MCR 磁条卡
     */
    public enum CheckCardResult {

        /**
         * Only ICC, QPASS and MCR name a card kind. NOT_ICC, BAD_SWIPE, MAG_HEAD_FAIL, NO_RESPONSE
         * and OLD_DEVICE report failures, so callers should not treat every value other than NONE
         * as a card they can read.
         */
        NONE,
        ICC,
        QPASS,
        NOT_ICC,
        BAD_SWIPE,
        MCR,
        MAG_HEAD_FAIL,
        NO_RESPONSE,
        OLD_DEVICE,
        /**
         * PENDING_PROCESS reports a check that has not finished yet. It is not a final result.
         */
        PENDING_PROCESS
    }

    /**
     * These values are delivered through onReturnUpgradeFirmwareProgress. FINISHED and FAILED are
     * the two end states of an upgrade.
     */
    public enum UpgradeFirmwareInfo {
        STARTING,
        VERIFIED,
        LOADING,
        FINISHED,
        FAILED
    }

    /**
     * print return type
     * <p>
     * //OK 打印成功
     * //NOT_SUPPORTED 暂时不支持打印
     * //NO_PAPER 没有纸
     * //FAIL 打印失败
     */
    public enum PrintInfoResult {
        OK,
        NOT_SUPPORTED,
        NO_PAPER,
        FAIL
    }

    /**
     * battery status
     * <p>
     * LOW 电池余量低
     * CRITICALLY_LOW 电池余量很低
     */
    public enum BatteryStatus {
        /**
         * There is no normal level. Only the low states exist, and they are reported through
         * onBatteryLow.
         */
        LOW,
        CRITICALLY_LOW
    }

    /**
     * error code defines
     * <p>
     * //UNKNOWN 未知错误
     * //CMD_NOT_AVAILABLE 此次pboc选项无效
     * //TIMEOUT 连接超时
     * //DEVICE_BUSY 设备处于忙状态
     * //INPUT_OUT_OF_RANGE 传入数据过长
     * //INPUT_INVALID_FORMAT 传入的格式无效
     * //INPUT_ZERO_VALUES 传入的数据均为0
     * //INPUT_INVALID 传入的数据无效
     * //CASHBACK_NOT_SUPPORTED 不支持返现
     * //CRC_ERROR 传入数据CRC校验失败
     * //COMM_ERROR 通讯错误
     */
    public enum ErrorCode {
        UNKNOWN,
        CMD_NOT_AVAILABLE,
        TIMEOUT,
        DEVICE_BUSY,
        /**
         * DEVICE_RESET is missing from the list above. The same is true of any value added later,
         * so check the enum itself and not the comment.
         */
        DEVICE_RESET,
        INPUT_OUT_OF_RANGE,
        INPUT_INVALID_FORMAT,
        INPUT_ZERO_VALUES,
        /**
         * INPUT_ZERO_VALUES is a separate case from INPUT_INVALID, so input made up only of zeros
         * gets its own code.
         */
        INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED,
        CRC_ERROR,
        COMM_ERROR,
    }

    /**
     * transaction result defines
     * <p>
     * //APPROVED 同意批准交易
     * //TERMINATED 交易终止
     * //DECLINED 交易被拒绝
     * //CANCEL 取消交易
     * //DEVICE_ERROR 设备错误
     * //OFFLINE_ACCEPTED 脱机接受
     */
    public enum TransactionResult {
        APPROVED,
        TERMINATED,
        DECLINED,
        CANCEL,
        DEVICE_ERROR,
        /**
         * OFFLINE_ACCEPTED ends a transaction without an online approval, unlike APPROVED.
         */
        OFFLINE_ACCEPTED,
    }

    /**
     * PIN input type
     * <p>
     * //ENTERED 用户输入了pin码并且按了确定的键
     * //BYPASS 用户不想输入pin
     * //CANCEL 交易被取消
     * //UNSUPPORTED 不支持脱机pin码加密
     */
    public enum PINResult {
        ENTERED,
        BYPASS,
        CANCEL,
        /**
         * UNSUPPORTED means the device cannot do offline PIN encryption, not that the user
         * refused. Refusal is BYPASS or CANCEL.
         */
        UNSUPPORTED,
    }

    /**
     * Add/Update/Remove AID/RID
     * <p>
     * //REMOVE_ALL  清除设备上的所有aid
     * //ADD  增加aid
     * //REMOVE  删除从连接设备aid
     */
    public enum Operation {
        /**
         * One enum serves updateAID, updateRID and their list overloads, so a new operation here
         * affects all four.
         */
        REMOVE_ALL,
        ADD,
        REMOVE,
    }

    /**
     * IC Type
     * <p>
     * //CPUCARD CPU card.
     * //AT24CXX AT24C series card.
     * //SLE44X2 SLE44X2 series card.
     * //SLE44X8 SLE44X8 series card.
     * //AT88SC102 AT88SC102 card.
     * //AT88SC1604 AT88SC1604 card.
     * //AT88SC1608 AT88SC1608 card.
     */
    public enum ICCardType {
        /**
         * CPUCARD is the only processor card listed. The AT and SLE entries are memory card
         * families passed to powerOnIcc.
         */
        CPUCARD,
        AT24CXX,
        SLE44X2,
        SLE44X8,
        AT88SC102,
        AT88SC1604,
        AT88SC1608
    }

    /**
     * 交易类型定议
     * <p>
     * //GOODS 表示商品交易
     * //SERVICES 表示服务交易
     * //CASHBACK 表示有返现的交易
     * //INQUIRY 表示查询交易
     * //TRANSFER 表示转账交易
     * //PAYMENT 表示支付交易
     */
    public enum TransactionType {
        /**
         * A CASHBACK request can be answered with ErrorCode.CASHBACK_NOT_SUPPORTED when the device
         * cannot give cash back.
         */
        GOODS,
        SERVICES,
        CASHBACK,
        INQUIRY,
        TRANSFER,
        PAYMENT,
    }

    /**
     * 设置刷卡设备listener
     *
     * @param delegate
     */
    void setUMSSwipeDelegate(UMSSwipeBasicDelegate delegate);

    /**
     * enable the mpos device.
     * This API consists of four steps:
     * 1. Start connect device，call {@link startBluetooth(String ble_type,String address)}.
     * 2. Device will be connect,return a {@link onDeviceConnected()} notification.
     * 3. check if device is present call {@link checkDevice()}.
     * 4. Return result to device tells device is ready or not by {@link onReturnCheckDeviceResult} notification.
     *
     * @Description: 初始化刷卡设备
     */
    void startBluetooth(String ble_type, String address);

    /**
     * stop find device option when device can be found.
     *
     * @Description: 停止查找设备
     */
    void stopBluetooth();

    /**
     * check if device is connected or not and return a notification {@link onReturnCheckDeviceResult(boolean isDevicePresent)}.
     *
     * @Description: 检测连接状态。
     */
    void checkDevice();


    /**
     * UMSSwipe will power off after this API called.
     *
     * @Description: 关闭刷卡设备
     */
    void resetUMSSwipe();

    /**
     * @Description: 获取刷卡设备采集的卡片类型
     */
    void checkCard(PbocOption option, TransactionType type, Hashtable<String, String> transData);

    /**
     * @Description: 请求认证刷卡设备
     */
    void authenticateDevice(String randomData);

    /**
     * request PIN operation
     */
    void requestPIN();

    /**
     * get Hardware Info operation
     */
    void getDeviceInfo();

    /**
     * @Description: 获取刷卡设备ksn
     */
    void getKsn();

    /**
     * @return isDevicePresent
     * @Description: 检测设备的连接状态
     */
    boolean isDevicePresent();

    /**
     * 读取api版本号
     */
    String getApiVersion();

    /**
     * 固件升级
     */
    void upgradeFirmware(byte[] firmwareZip);

    /**
     * Notify MPOS to display language
     * <p>
     * 0x00 Use Chinese Simplified as the LCD display.
     * 0x01 Use Chinese Traditional as the LCD display.
     * 0x02 Use English as the LCD display.
     */
    void notifyLanguageSwitch(String lan);


    /**
     * 打印数据
     */
    void printInfo(int print_mode, String text);

    /**
     * 初始化刷卡设备中启动录音
     */
    void startAudio();

    /**
     * 停止刷卡设备中启动录音
     */
    void stopAudio();
}
