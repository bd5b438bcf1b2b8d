/*
 * Holds the invoice check status codes and turns check error codes into messages or ErrorCode
 * objects. getFailStatus and getSuccessStatus group the four status codes into two sets for
 * filtering. convertAisinoErrCode rewrites an external error code into the product's own code,
 * which getCheckResultDesc can then turn into a fixed Chinese message. getCustomErrorCode instead
 * looks the code up in the rim_error_code data entity. The methods keep no state and may be called
 * in any order.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票查验常量
 *
 */
public class CheckContant {
    /**
     * 查验状态:成功
     */
    public final static String CHECK_STATUS_SUCCESS = "1";
    /**
     * 查验状态:失败
     */
    public final static String CHECK_STATUS_FAIL = "2";
    /**
     * 查验状态:未查验
     */
    public final static String CHECK_STATUS_UNCHECK = "3";
    /**
     * 查验状态:不查验
     */
    public final static String CHECK_STATUS_NOT_CHECK = "4";
    /**
     * 缓存查验错误标识
     */
    public final static String CHECK_FAIL_CACHE_KEY = "check_fail-";

    /**
     * Builds a new array on each call, so a caller may change it without affecting others; the
     * unchecked status 3 counts as failed alongside status 2.
     */
    public final static String[] getFailStatus() {
        return new String[]{CHECK_STATUS_FAIL, CHECK_STATUS_UNCHECK};
    }

    /**
     * Pairs success 1 with not-to-check 4, so invoices that skip checking are grouped with passed
     * ones; a new array is built on each call.
     */
    public static String[] getSuccessStatus() {
        return new String[]{CHECK_STATUS_SUCCESS, CHECK_STATUS_NOT_CHECK};
    }

    /**
     * 爱信诺错误代码 转 产品错误代码
     */
    public static String convertAisinoErrCode(String errCode) {

        // Null or empty input yields an empty string rather than null.
        if (StringUtils.isEmpty(errCode)) {
            return "";
        }
        // A code with no case below is returned unchanged, so a code that is already product-level
        // passes straight through.
        String prodErrCode = errCode;
        // Example: 4001 becomes 1006, and getCheckResultDesc("1006") then gives the message that
        // the local tax bureau network is unstable.
        switch (errCode) {
            case "0002":
                prodErrCode = "1001";
                break;
            case "4000":
                prodErrCode = "1004";
                break;
            case "4001":
                prodErrCode = "1006";
                break;
            case "4002":
                prodErrCode = "0315";
                break;
            case "4004":
                prodErrCode = "0316";
                break;
            case "4009":
                prodErrCode = "0313";
                break;
            // Both 4010 and 4011 become 0314, which getCheckResultDesc renders as the message that
            // the check code and the pre-tax amount may not both be empty.
            case "4010":
            case "4011":
                prodErrCode = "0314";
                break;
            default:
                break;
        }
        return prodErrCode;
    }

    /**
     * 获取查验错误描述
     */
    public static String getCheckResultDesc(String checkResult) {
        // Null gives an empty string, and a code with no case below also leaves desc empty, so the
        // result does not tell an unknown code from a null one.
        if (checkResult == null) {
            return "";
        }
        String desc = "";
        switch (checkResult) {
            case "1001":
                desc = "该发票当天查验已超过5次，请第二天再试";
                break;
            case "1002":
                desc = "地方税局网络不稳定，请稍后再试";
                break;
            case "3109":
                desc = "该企业查验次数已用完，请联系管理员";
                break;
            case "0005":
                desc = "请求参数不合法";
                break;
            case "0006":
                desc = "发票信息与查验结果不一致，请点编辑按钮检查必填字段是否正确";
                break;
            case "0009":
                desc = "所查发票不存在，请联系开票方确认";
                break;
            case "1007":
                desc = "鉴权失败，请联系管理员";
                break;
            case "1004":
                desc = "该企业查验次数已用完，请联系管理员";
                break;
            case "1005":
                desc = "发票不规范，请检查必填字段是否正确";
                break;
            case "1006":
                desc = "地方税局网络不稳定，请稍后再试";
                break;
            case "1008":
                desc = "必传参数不能为空";
                break;
            case "1009":
                desc = "参数长度不正确";
                break;
            case "1021":
                desc = "网络超时";
                break;
            case "3110":
                desc = "发票查验地区税局服务暂停，请联系管理员";
                break;
            case "1015":
                desc = "抱歉，超过5年的发票不可查验！若发票信息有误可编辑保存后再查验";
                break;
            case "1014":
                desc = "该发票暂未上传税局底账库，请明天再试";
                break;
            case "0301":
                desc = "查验服务异常，请联系管理员";
                break;
            case "0313":
                desc = "发票日期格式错误";
                break;
            case "0314":
                desc = "校验码与不含税金额不能同时为空";
                break;
            case "0315":
                desc = "发票代码不能为空";
                break;
            case "0316":
                desc = "发票号码不能为空";
                break;
            case "0001":
                desc = "该应用没有查验权限";
                break;
            // 0002 has its own message here, while convertAisinoErrCode maps 0002 to 1001, so the
            // message shown depends on whether the code was converted first.
            case "0002":
                desc = "该应用查验权限过期";
                break;
            case "1132":
                desc = "调用接口服务错误，请稍后再试";
                break;
            case "4003":
                desc = "发票代码长度只能为12或者10";
                break;
            case "4005":
                desc = "发票号码长度只能为8";
                break;
            case "4006":
                desc = "发票类型不能为空";
                break;
            case "4007":
                desc = "发票类型内容错误";
                break;
            case "4008":
                desc = "开票日期不能为空";
                break;
            case "4012":
                desc = "校验码长度必须为6";
                break;
            case "3999":
                desc = "税局端口异常，请稍后重新进行查验";
                break;
            case "4999":
                desc = "不查验";
                break;
        }

        return desc;
    }

    public static ErrorCode getCustomErrorCode(String errCode) {
        // Uses isNotBlank, so a whitespace-only code returns null here, whereas
        // convertAisinoErrCode treats only null or empty input as missing.
        if (StringUtils.isNotBlank(errCode)) {
            QFilter filter1 = new QFilter("interface", "=", "check");
            QFilter filter2 = new QFilter("out_code", "=", errCode);
            // Matches the row whose interface is check and whose out_code equals the given code,
            // reading only rim_code and rim_desc; when no row is found the method falls through to
            // return null.
            DynamicObject obj = QueryServiceHelper.queryOne("rim_error_code", "rim_code,rim_desc",new QFilter[]{filter1, filter2});
            if (obj != null)
                return new ErrorCode(obj.getString("rim_code"), obj.getString("rim_desc"));
        }
        return null;
    }
}
