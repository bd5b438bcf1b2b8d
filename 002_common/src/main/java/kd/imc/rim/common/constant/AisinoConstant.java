/*
 * Holds dotted request codes as plain public String constants, each beginning with "jx." and most
 * with "jx.rz."; there are no methods, maps or state, so callers send or compare the exact
 * strings.
 */
package kd.imc.rim.common.constant;

public class AisinoConstant {
    /**
     * Unlike every code below, this one has no "rz" segment: it is "jx.invoiceCheck".
     */
    public static final String INVOICE_CHECK_CODE = "jx.invoiceCheck";

    //简单发票查询查验
    public static final String INVOICE_QUERY_CODE = "jx.rz.invoicesQuery";
    //发票实时状态
    public static final String INVOICE_STATE_QUERY_CODE = "jx.rz.invoicesStateQuery";

    //增量信息获取查询请求
    public static final String INVOICE_SELECT_REQUEST_CODE = "jx.rz.select.request";
    //信息查询下载请求
    public static final String INVOICE_SELECT_QUERY_CODE = "jx.rz.select.query";
    //发票信息状态查询
    public static final String INVOICE_INFO_STATE_QUERY_CODE = "jx.rz.info.stateQuery";
    //证书统计请求
    public static final String INVOICE_CERT_STAT_REQUEST_CODE = "jx.rz.cert.statRequest";
    //证书统计查询
    public static final String INVOICE_CERT_STAT_QUERY_CODE = "jx.rz.cert.statQuery";
    //证书信息请求
    public static final String INVOICE_CERT_CERT_REQUEST_CODE = "jx.rz.cert.certRequest";
    //证书信息查询下载
    public static final String INVOICE_CERT_CERT_QUERY_CODE = "jx.rz.cert.certQuery";
    //发票信息查询
    public static final String INVOICE_INFO_QUERY_CODE = "jx.rz.info.invoiceQuery";
    //主体发票信息查询
    public static final String INVOICE_MAIN_QUERY_CODE = "jx.rz.invoices.mainQuery";
    /**
     * Equals INVOICE_MAIN_QUERY_CODE with ".new" appended, so a startsWith test on the older code
     * also matches this one; compare whole strings to tell them apart.
     */
    public static final String INVOICE_MAIN_QUERY_NEW_CODE = "jx.rz.invoices.mainQuery.new";
    //发票信息时间查询
    public static final String INVOICE_INFO_TIME_QUERY_CODE = "jx.rz.info.timeQuery";
    //企业信息查询
    public static final String INVOICE_CORP_QUERY_CODE = "jx.rz.corp.query";
    //企业信息异常告警查询
    public static final String INVOICE_CORP_ABNORMAL_CODE = "jx.rz.corp.unnormal";
    //企业非法税号告警查询
    public static final String INVOICE_CORP_ILLEGAL_CODE = "jx.rz.corp.illegal";
}
