/*
 * Holds the string constants for invoice download: taxpayer field keys, data-type and sync-status
 * codes, cache and lock key prefixes, and the download modes. It also has one helper that reads an
 * integer page size from the "rim_deduction" configuration group. Everything is static and the
 * class keeps no mutable state.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 发票下载常量类
 *
 */
public class InvoiceDownloadConstant {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDownloadConstant.class);

    public static final String SHOW_TIPS1 = "当前组织没有配置对应的纳税人识别号或名称";

    public static final String TAXPAYERNAME = "tax_name";

    public static final String TAXPAYERNO = "tax_no";

    public static final String DATA_TYPE_INPUT = "1";

    public static final String DATA_TYPE_OUTPUT = "2";

    public static final String DATA_TYPE_INPUTTABLE = "3";

    public static final String SYNC_STATUS_YES = "1";

    public static final String SYNC_STATUS_NO = "2";

    public static final String SYNC_STATUS_FAIL = "0";

    /**
     * This code set reuses the values "1" and "2" from the DATA_TYPE_INPUT set above, so compare a
     * value only against the set it belongs to.
     */
    public static final String DATA_TYPE_HEAD = "1";

    public static final String DATA_TYPE_LACK = "2";

    public static final String DATA_TYPE_COMPLETE = "3";

    public static final String INVOICE_HEAD_CACHE_KEY = "invoice_head_down_cache";
    public static final String DOWN_BATCH_PREFIX = "DOWN";

    // 只下发票头
    public static final String DOWN_TYPE_HEAD = "head";
    // 认证期下发
    public static final String DOWN_TYPE_TAXPERIOD = "taxperiod";
    // 进项和销项
    public static final String DOWN_TYPE_INOUTPUT = "in_output";

    public static final String DEFAULT_DOWN_FREQUENCY = "2;8;14;20;26";

    public static final String DOWN_CHECK_CONFIG_KEY = "down_check_config_key";

    public static final String DOWN_INVOICE_LOCK = "rim.collectinvoicedata-";

    public static final String DOWN_LOGIN_LOCK = "down_login_";

    public static final String DOWN_LOGIN_FLAG = "fail";

    /**
     * 获取pagesize，配置缺失或无效时返回initPage
     */
    public static int getPageSizeFromConfig(int initPage, String configKey) {
        // The value is trimmed and then parsed. A missing value or a parse error leaves initPage
        // unchanged, and the error is logged with the key and the raw text. Example: " 200 " gives
        // 200, while "abc" logs and returns initPage. There is no range check, so "0" or "-5" is
        // returned as parsed.
        String sizeStr = RimConfigUtils.getConfig("rim_deduction", configKey);
        if (StringUtils.isNotEmpty(sizeStr)) {
            try {
                initPage = Integer.parseInt(sizeStr.trim());
            } catch (NumberFormatException e) {
                LOGGER.error("进销项下载大小设置错误" + configKey + sizeStr, e);
            }
        }
        return initPage;
    }
}
