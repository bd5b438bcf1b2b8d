/*
 * Maps string message-type keys to relative request paths and to numeric event-type codes. The
 * public String constants serve as keys; two private static maps, filled once during class
 * initialization, hold the lookups, and getUrl and getEventType only read them. The maps cover
 * different subsets of the keys, so a key may have a path, an event type, both or neither, and
 * each lookup returns null where the key is absent. EVENT_TYPE_URL is a single path kept outside
 * both maps.
 */
package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * aws接口类型常量
 */
public class AwsFpyConstant {
    /**
     * 发票抵扣登录方法代码
     */
    public static final String MSG_FPDK_FIRST_LOGIN = "fpdk_first_login";
    /**
     * Counterpart of MSG_FPDK_FIRST_LOGIN, mapped to /fpdk-gov/fpdk/secondLogin with no event
     * type; MSG_NEW_FPDK_LOGIN has no second-login counterpart and reuses the firstLogin path.
     */
    public static final String MSG_FPDK_SECOND_LOGIN = "fpdk_second_login";

    /**
     * 发票抵扣查询认证结果代码
     */
    public static final String MSG_FPDK_DKTJCX = "fpdk_dkgx_dktjcx";

    /**
     * 发票抵扣查询未认证代码
     */
    public static final String MSG_FPDK_WKTJCX = "fpdk_dkgx_wktjcx";

    /**
     * 发票抵扣查询认证结果代码
     */
    public static final String MSG_FPDK_DKGX = "fpdk_dkgx_gxInvoices";


    /**
     * 发票不抵扣查询认证结果代码
     */
    public static final String MSG_FPDK_BDKGX = "fpdk_bdkgx_gxInvoices";


    /**
     * 生成抵扣统计报表
     */
    public static final String MSG_FPDK_SCDKTJBB = "fpdk_scdktjbb";

    /**
     * 取消抵扣统计报表
     */
    public static final String MSG_FPDK_QXDKTJBB = "fpdk_qxdktjbb";

    /**
     * 查询发票信息
     */
    public static final String MSG_FPDK_QUERYINVOICE = "fpdk_queryInvoice";

    /**
     * 勾选确认
     */
    public static final String MSG_FPDK_GXCONFIRM = "fpdk_gxConfirm";

    /**
     * 新发票抵扣登录方法代码
     */
    public static final String MSG_NEW_FPDK_LOGIN = "new_fpdk_login";

    /**
     * 新发票抵扣查询认证结果代码
     */
    public static final String MSG_NEW_FPDK_DKTJCX = "new_fpdk_dkgx_dktjcx";

    /**
     * 新发票抵扣查询未认证代码
     */
    public static final String MSG_NEW_FPDK_WKTJCX = "new_fpdk_dkgx_wktjcx";

    /**
     * 新发票抵扣查询认证结果代码
     */
    public static final String MSG_NEW_FPDK_DKGX = "new_fpdk_gxInvoices";

    /**
     * 新发票不抵扣查询认证结果代码
     */
    public static final String MSG_NEW_NOT_FPDK_DKGX = "new_not_fpdk_gxInvoices";

    /**
     * 新清单发票抵扣查询认证结果代码
     */
    public static final String MSG_NEW_FPDK_CUSTOM_DKGX = "new_fpdk_custom_gxInvoices";

    /**
     * 新清单发票不抵扣查询认证结果代码
     */
    public static final String MSG_NEW_NOT_FPDK_CUSTOM_DKGX = "new_not_fpdk_custom_gxInvoices";

    /**
     * 新生成抵扣统计报表
     */
    public static final String MSG_NEW_FPDK_SCDKTJBB = "new_fpdk_scdktjbb";

    /**
     * 新取消抵扣统计报表
     */
    public static final String MSG_NEW_FPDK_QXDKTJBB = "new_fpdk_qxdktjbb";

    /**
     * 新勾选确认
     */
    public static final String MSG_NEW_FPDK_GXCONFIRM = "new_fpdk_gxConfirm";

    /**
     * 新查询发票信息
     */
    public static final String MSG_NEW_FPDK_QUERYINVOICE = "new_fpdk_queryInvoice";

    /**
     * 新查询清单发票信息
     */
    public static final String MSG_NEW_FPDK_QUERY_CUSTOM_INVOICE = "new_fpdk_queryCustomInvoice";
    /**
     * 新发票抵扣税款所属期抵扣查询代码
     */
    public static final String MSG_NEW_FPDK_TEXPERIOD_QUERYINVOICE = "new_fpdk_texperiod_queryInvoice";
    /**
     * 新清单发票抵扣税款所属期抵扣查询代码
     */
    public static final String MSG_NEW_FPDK_QUERY_TEXPERIOD_CUSTOM_INVOICE = "new_fpdk_texperiod_queryCustomInvoice";
    /**
     * 新获取根据纳税人识别号获取税款所属期
     */
    public static final String MSG_NEW_FPDK_GET_TAX_PERIOD = "new_fpdk_gettaxperiod";

    /**
     * 新根据纳税人识别号查询全量发票信息下载地址
     */
    public static final String MSG_NEW_FPDK_INPUT_DOWNLOAD_QUERY = "new_fpdk_inputDownloadQuery";


    /**
     * 全量抵扣 新获取根据纳税人识别号获取税款所属期
     */
    public static final String MSG_FPDK_CERT_GET_TAX_PERIOD = "fpdk_getTaxPeriod";

    /**
     * 全量抵扣 综合查询
     */
    public static final String MSG_FPDK_CERT_QUERY_INVOICES = "fpdk_queryInvoices";

    /**
     * 全量抵扣 根据纳税人识别号获取下载期：查询企业待确认/可勾选统计表
     */
    public static final String MSG_FPDK_CERT_GET_STATISTIC_TABLE = "fpdk_getStatisticTable";

    /**
     * 全量抵扣 发送生成企业待确认/可勾选统计表请求
     */
    public static final String MSG_FPDK_CERT_CREATE_STATISTIC_TABLE = "fpdk_createStatisticTable";


    /**
     * 全量抵扣 发送取消企业待确认/可勾选统计表请求
     */
    public static final String MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE = "fpdk_cancelStatisticTable";

    /**
     * 全量抵扣 确认企业待确认/可勾选统计表
     */
    public static final String MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE = "fpdk_confirmStatisticTable";

    /**
     * 全量抵扣 查询
     */
    public static final String MSG_FPDK_CERT_SELECT_IINVOICES = "fpdk_selectInvoices";

    /**
     * 全量抵扣 下载申请
     */
    public static final String MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY = "fpdk_downloadInvoicesApply";

    /**
     * 全量抵扣 下载查询
     */
    public static final String MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY = "fpdk_downloadInvoicesQuery";


/**
     * 黑名单信息下载
     */
    public static final String MSG_BLACK_LIST_DOWNLOAD = "download_blackList";



    /**
     * Has both lookups: path /m3/bill/firmament/img/invoice/check and event type "11".
     */
    public static final String MSG_CHECK = "aws_check";

    /**
     * 智能识别接口
     */
    public static final String MSG_RECOGNITION = "msg_recognition";

    /***
     * 纯影像识别接口
     */
    public static final String PURE_RECOGNITION = "pure_recognition";

    /**
     * Maps to /m3/bill/firmament/img/invoice/place/query and event type "12".
     */
    public static final String MSG_PLACEMAP = "msg_placemap";

    /**
     * 创建intelli发票跳转链接的KEY
     */
    public static final String MSG_GET_LINK_KEY = "get_link_key";

    /**
     * 获取授权码
     */
    public static final String MSG_GET_USER_KEY = "get_user_key";

    /**
     * 获取二维码
     */
    public static final String MSG_QR_CODE = "get_qrcode";

    /**
     * 查询发票
     */
    public static final String MSG_QUERY_INVOICE = "query_invoice";

    /**
     * Has event type "18" but no URL_MAP entry, so getUrl returns null for it.
     */
    public static final String MSG_BLOCK_CHAIN_CHECK = "block_chain_check";

    /**
     * These seven keys get event types "22" to "28" in declaration order and have no path in
     * URL_MAP. UNBAND_MAIL holds "unbind_mail", so lookups must use the constant, not a string
     * built from its name.
     */
    public static final String SEND_VERIFY_CODE = "send_verify_code";
    public static final String BIND_MAIL = "bind_mail";
    public static final String MYMAIL_LIST = "mymail_list";
    public static final String UNBAND_MAIL = "unbind_mail";
    public static final String MAIL_TASK = "mail_task";
    public static final String MAIL_RETRYTASK = "mail_retrytask";
    public static final String MAIL_DELTASK = "mail_deltask";




    /**
     * Event types "19" to "21"; no URL entry.
     */
    public static final String MSG_YUNPIAO_VALIDATE_CODE = "yunpiao_validatecode";
    public static final String MSG_YUNPIAO_AUTHORIZATION = "yunpiao_authorization";
    public static final String MSG_YUNPIAO_QUERY_INVOICE = "yunpiao_query_invoice";

    /**
     * Event type "29"; no URL entry.
     */
    public static final String MSG_CREATE_INVOICE_PDF = "create_invoice_pdf";


    /**
     * Event types "30" to "33" in this order; no URL entry.
     */
    public static final String MSG_COLLECT_CONFIRM = "msg_collect_confirm";
    public static final String MSG_TASK_LIST = "msg_task_list";
    public static final String MSG_TASK_RETRY = "msg_task_retry";
    public static final String MSG_TASK_DEL = "msg_task_del";


    /**
     * Event type "34"; no URL entry.
     */
    public static final String MSG_QUERY_SERIALNO = "msg_query_serial";



    /**
     * 轮询接口
     */
    public static final String MSG_POLLING = "msg_polling";

    /**
     * 回执接口
     */
    public static final String MSG_RECEIPT = "msg_receipt";

    /**
     * 状态更新接口
     */
    public static final String MSG_STATUS_UPDATE = "msg_status_update";

    /**
     * 根据费用id查询费用关联发票
     */
    public static final String MSG_GET_INVOICE_BY_EXPENSE = "msg_getInvoiceByExpense";


    /**
     * 合同识别
     */
    public static final String MSG_CONTRACT = "msg_contract";

    /**
     * 微信卡包：按卡券取发票票面（card_id、encrypt_code、app_id）
     */
    public static final String MSG_WX_CARD_INVOICE = "wx_card_invoice";


    /**
     * Event codes stored as decimal strings "1" to "35", one per key; MSG_FPDK_FIRST_LOGIN, every
     * MSG_NEW_ key, MSG_POLLING and MSG_CONTRACT are among the keys absent here.
     */
    private static final Map<String, String> EVENTTYPE_MAP = new HashMap<>();

    static {
        // The static block runs once at class initialization; the keys are compile-time constants,
        // so their declaration order relative to this block does not matter. Example:
        // getEventType("fpdk_getTaxPeriod") returns "1".
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_GET_TAX_PERIOD,"1");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_QUERY_INVOICES,"2");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_GET_STATISTIC_TABLE,"3");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_CREATE_STATISTIC_TABLE,"4");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE,"5");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE,"6");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_SELECT_IINVOICES,"7");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY,"8");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY,"9");
        // Codes 10 and 11 go to keys that also have paths, so for "aws_check" getEventType gives
        // "11" and getUrl gives "/m3/bill/firmament/img/invoice/check".
        EVENTTYPE_MAP.put(MSG_RECOGNITION,"10");
        EVENTTYPE_MAP.put(MSG_CHECK,"11");
        EVENTTYPE_MAP.put(MSG_PLACEMAP,"12");
        EVENTTYPE_MAP.put(MSG_BLACK_LIST_DOWNLOAD,"13");
        EVENTTYPE_MAP.put(MSG_GET_LINK_KEY,"14");
        EVENTTYPE_MAP.put(MSG_GET_USER_KEY,"15");
        EVENTTYPE_MAP.put(MSG_QR_CODE,"16");
        EVENTTYPE_MAP.put(MSG_QUERY_INVOICE,"17");
        // Every key from here on (codes 18 to 35) lacks a URL_MAP entry, so getUrl returns null
        // for it while getEventType does not.
        EVENTTYPE_MAP.put(MSG_BLOCK_CHAIN_CHECK,"18");
        EVENTTYPE_MAP.put(MSG_YUNPIAO_VALIDATE_CODE,"19");
        EVENTTYPE_MAP.put(MSG_YUNPIAO_AUTHORIZATION,"20");
        EVENTTYPE_MAP.put(MSG_YUNPIAO_QUERY_INVOICE,"21");
        EVENTTYPE_MAP.put(SEND_VERIFY_CODE,"22");
        EVENTTYPE_MAP.put(BIND_MAIL,"23");
        EVENTTYPE_MAP.put(MYMAIL_LIST,"24");
        EVENTTYPE_MAP.put(UNBAND_MAIL,"25");
        EVENTTYPE_MAP.put(MAIL_TASK,"26");
        EVENTTYPE_MAP.put(MAIL_RETRYTASK,"27");
        EVENTTYPE_MAP.put(MAIL_DELTASK,"28");
        EVENTTYPE_MAP.put(MSG_CREATE_INVOICE_PDF,"29");
        EVENTTYPE_MAP.put(MSG_COLLECT_CONFIRM,"30");
        EVENTTYPE_MAP.put(MSG_TASK_LIST,"31");
        EVENTTYPE_MAP.put(MSG_TASK_RETRY,"32");
        EVENTTYPE_MAP.put(MSG_TASK_DEL,"33");
        EVENTTYPE_MAP.put(MSG_QUERY_SERIALNO,"34");
        // PURE_RECOGNITION gets the last code, 35, though its constant is declared right after
        // MSG_RECOGNITION; codes follow the order of these puts, not of the declarations.
        EVENTTYPE_MAP.put(PURE_RECOGNITION,"35");


    }

    /**
     * An anonymous HashMap subclass whose instance initializer does the puts, so all entries exist
     * once the field is assigned. Paths start with a slash and carry no scheme or host.
     */
    private static final Map<String, String> URL_MAP = new HashMap<String, String>() {
        // HashMap is Serializable, so the anonymous subclass declares its own serialVersionUID.
        private static final long serialVersionUID = 1L;

        {
            // These ten keys map under /fpdk-gov/fpdk/ with no query part, and none has an event
            // type.
            put(AwsFpyConstant.MSG_FPDK_FIRST_LOGIN, "/fpdk-gov/fpdk/firstLogin");
            put(AwsFpyConstant.MSG_FPDK_SECOND_LOGIN, "/fpdk-gov/fpdk/secondLogin");
            // Key and path segments differ: "fpdk_dkgx_dktjcx" maps to the dqtjcx path, and
            // MSG_FPDK_WKTJCX to wqtjcx.
            put(AwsFpyConstant.MSG_FPDK_DKTJCX, "/fpdk-gov/fpdk/dkgx/dqtjcx");
            put(AwsFpyConstant.MSG_FPDK_WKTJCX, "/fpdk-gov/fpdk/dkgx/wqtjcx");
            put(AwsFpyConstant.MSG_FPDK_DKGX, "/fpdk-gov/fpdk/dkgx/gxInvoices");
            put(AwsFpyConstant.MSG_FPDK_BDKGX, "/fpdk-gov/fpdk/bdkgx/gxInvoices");
            put(AwsFpyConstant.MSG_FPDK_SCDKTJBB, "/fpdk-gov/fpdk/dkgx/scdktjbb");
            put(AwsFpyConstant.MSG_FPDK_QXDKTJBB, "/fpdk-gov/fpdk/dkgx/qxdktjbb");
            put(AwsFpyConstant.MSG_FPDK_QUERYINVOICE, "/fpdk-gov/fpdk/queryInvoice");
            put(AwsFpyConstant.MSG_FPDK_GXCONFIRM, "/fpdk-gov/fpdk/dkgx/gxConfirm");


            // The nine MSG_FPDK_CERT_ keys map under /m3/bill/firmament/img/holytax/ and are the
            // keys with event types 1 to 9, so both lookups succeed for them.
            put(AwsFpyConstant.MSG_FPDK_CERT_GET_TAX_PERIOD, "/m3/bill/firmament/img/holytax/period/query");
            put(AwsFpyConstant.MSG_FPDK_CERT_QUERY_INVOICES, "/m3/bill/firmament/img/holytax/invoices/query");
            put(AwsFpyConstant.MSG_FPDK_CERT_GET_STATISTIC_TABLE, "/m3/bill/firmament/img/holytax/statistics/query");
            put(AwsFpyConstant.MSG_FPDK_CERT_CREATE_STATISTIC_TABLE, "/m3/bill/firmament/img/holytax/statistics/create");
            put(AwsFpyConstant.MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE, "/m3/bill/firmament/img/holytax/statistics/cancel");
            put(AwsFpyConstant.MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE, "/m3/bill/firmament/img/holytax/statistics/confirm");
            // MSG_FPDK_CERT_SELECT_IINVOICES maps to invoices/gx, not to the invoices/query path
            // used by MSG_FPDK_CERT_QUERY_INVOICES.
            put(AwsFpyConstant.MSG_FPDK_CERT_SELECT_IINVOICES, "/m3/bill/firmament/img/holytax/invoices/gx");
            put(AwsFpyConstant.MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY, "/m3/bill/firmament/img/holytax/download/invoices/apply");
            put(AwsFpyConstant.MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY, "/m3/bill/firmament/img/holytax/download/invoices/query");

            put(AwsFpyConstant.MSG_RECOGNITION, "/m3/bill/firmament/img/invoice/recognition/check");
            put(AwsFpyConstant.MSG_CHECK, "/m3/bill/firmament/img/invoice/check");

            put(AwsFpyConstant.MSG_PLACEMAP, "/m3/bill/firmament/img/invoice/place/query");
            put(AwsFpyConstant.MSG_BLACK_LIST_DOWNLOAD, "/m3/bill/firmament/img/invoice/blackList/query");
            // These three keys sit under /m4/fpzs/ and MSG_QUERY_INVOICE under /m6/bill, yet each
            // still has an event type, 14 to 17.
            put(AwsFpyConstant.MSG_GET_LINK_KEY, "/m4/fpzs/getLinkKey");
            put(AwsFpyConstant.MSG_GET_USER_KEY, "/m4/fpzs/getUserKey");
            put(AwsFpyConstant.MSG_QR_CODE, "/m4/fpzs/expense/mini/program/qrcode");
            put(AwsFpyConstant.MSG_QUERY_INVOICE, "/m6/bill/invoice/query/v2");
            //轮询接口
            put(AwsFpyConstant.MSG_POLLING, "/polling/fpzs/invoice/data/v2");
            //回执接口
            put(AwsFpyConstant.MSG_RECEIPT, "/polling/fpzs/portal/receipt");
            //状态更新接口
            put(AwsFpyConstant.MSG_STATUS_UPDATE, "/m4/bill/fpzs/expense/status/update");
            //根据费用id查询费用关联发票
            put(AwsFpyConstant.MSG_GET_INVOICE_BY_EXPENSE, "/m4/bill/expense/message/query/expenseId/thirdparty");


            /**
             * 新发票抵扣各类接口
             */
            put(AwsFpyConstant.MSG_NEW_FPDK_LOGIN, "/fpdk-gov/fpdk/firstLogin?fpdk_type=4");
            // Like the login entry above, each path ends with the query string ?fpdk_type=4;
            // MSG_NEW_FPDK_DKTJCX gives "/fpdk-gov/fpdk/dkgx/dqtjcx?fpdk_type=4" where
            // MSG_FPDK_DKTJCX gives the bare path. Since the ? is already present, further
            // parameters must be joined with &.
            put(AwsFpyConstant.MSG_NEW_FPDK_DKTJCX, "/fpdk-gov/fpdk/dkgx/dqtjcx?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_WKTJCX, "/fpdk-gov/fpdk/dkgx/wqtjcx?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_DKGX, "/fpdk-gov/fpdk/dkgx/gxInvoices?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_NOT_FPDK_DKGX, "/fpdk-gov/fpdk/bdkgx/gxInvoices?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_SCDKTJBB, "/fpdk-gov/fpdk/dkgx/scdktjbb?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_QXDKTJBB, "/fpdk-gov/fpdk/dkgx/qxdktjbb?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_GXCONFIRM, "/fpdk-gov/fpdk/dkgx/gxConfirm?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_QUERYINVOICE, "/fpdk-gov/fpdk/queryinvoice?fpdk_type=4");
            // From here the new-style paths have no counterpart among the older fpdk entries, but
            // keep the same ?fpdk_type=4 suffix.
            put(AwsFpyConstant.MSG_NEW_FPDK_GET_TAX_PERIOD, "/fpdk-gov/fpdk/getSkssq?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_INPUT_DOWNLOAD_QUERY, "/fpdk-gov/fpdk/queryFullInvoices?fpdk_type=4");
            // MSG_NEW_NOT_FPDK_CUSTOM_DKGX differs from MSG_NEW_FPDK_CUSTOM_DKGX only by bdkgx
            // versus dkgx in the path.
            put(AwsFpyConstant.MSG_NEW_FPDK_CUSTOM_DKGX, "/fpdk-gov/fpdk/customBill/dkgx?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_NOT_FPDK_CUSTOM_DKGX, "/fpdk-gov/fpdk/customBill/bdkgx?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_TEXPERIOD_QUERYINVOICE, "/fpdk-gov/fpdk/query/ygxInvoices?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_QUERY_TEXPERIOD_CUSTOM_INVOICE, "/fpdk-gov/fpdk/query/ygxCustomBill?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_QUERY_CUSTOM_INVOICE, "/fpdk-gov/fpdk/customBill/query?fpdk_type=4");

            //合同识别
            put(AwsFpyConstant.MSG_CONTRACT, "/m3/bill/firmament/img/contract-recognition");
            //微信卡包发票
            put(AwsFpyConstant.MSG_WX_CARD_INVOICE, "/m4/fpzs/wxcard/invoice");
        }
    };

    /**
     * Returns the stored path, query suffix included, or null when type is null or unmapped, as
     * for SEND_VERIFY_CODE or PURE_RECOGNITION.
     */
    public static String getUrl(String type) {
        return URL_MAP.get(type);
    }
    /**
     * Returns the decimal-string code, e.g. "10" for MSG_RECOGNITION, or null when type is
     * unmapped, as for MSG_POLLING or MSG_WX_CARD_INVOICE; nothing in the class writes to the map
     * after the static block.
     */
    public static String getEventType(String type) {
        return EVENTTYPE_MAP.get(type);
    }

    /**
     * Held outside both maps, so neither getUrl nor getEventType returns it; it shares the
     * /m3/bill/firmament/img/ prefix with the holytax and invoice paths.
     */
    public static final String EVENT_TYPE_URL = "/m3/bill/firmament/img/handle";
}
