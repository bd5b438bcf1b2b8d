/*
 * Turns a form's query parameters into the request body of a tax-bureau invoice query and passes
 * it to the DeductService that the subclass picks for the org. orgId must be set before
 * downInvoice is called, since it supplies both the tax number and the service lookup.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 下载抵扣发票基类
 */
public abstract class InvoiceMainInfoDownService {
    
    protected AbstractFormPlugin plugin;
    
    protected Long orgId;
    
    /**
     * 按查询条件下载发票
     */
    public JSONObject downInvoice(JSONObject param) {

        // 组织税号
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        String invoiceType = param.getString("invoiceType");
        String manageStatus = param.getString("manageStatus");
        String invoiceStatus = param.getString("invoiceStatus");
        Date startDate = param.getDate("startDate");
        Date endDate = param.getDate("endDate");
        String startDateStr = DateUtils.format(startDate);
        String endDateStr = DateUtils.format(endDate);
        // 入参设置
        JSONObject paramJson = new JSONObject();
        paramJson.put("taxNo", taxNo);
        // jksbz starts as the string 1 for type 21 and the integer 0 otherwise. Any invoiceType
        // other than -1, null included, later resets it to 1, so 0 is sent only for -1.
        if ("21".equals(invoiceType)) {
            paramJson.put("jksbz", "1");
        } else {
            paramJson.put("jksbz", 0);
        }
        paramJson.put("synctype", "04");
        paramJson.put("versionNo", "");
        paramJson.put("synccondition", startDateStr + "," + endDateStr);
        paramJson.put("currentOrgId", 0);

        JSONObject searchOpt = new JSONObject();

        searchOpt.put("startTime", startDateStr);
        searchOpt.put("endTime", endDateStr);
        searchOpt.put("invoiceNo", "");
        searchOpt.put("invoiceCode", "");

        // 认证状态
        searchOpt.put("authenticateFlags", "");

        // -1为全部
        if (!"-1".equals(invoiceType)) {
            // 有发票类型过滤条件时，jksbz都设置成1
            paramJson.put("jksbz", "1");
            searchOpt.put("invoiceType", invoiceType);
        } else {
            searchOpt.put("invoiceType", "");
        }

        // For invoiceStatus and manageStatus, -1 leaves the key out entirely, whereas an
        // invoiceType of -1 is sent as an empty string.
        if (!"-1".equals(invoiceStatus)) {
            searchOpt.put("invoiceStatus", invoiceStatus);
        }

        if (!"-1".equals(manageStatus)) {
            searchOpt.put("manageStatus", manageStatus);
        }

        paramJson.put("searchOpt", searchOpt);
        
        DeductService deductService =  getDeductServiceImpl(orgId);
        // With no service for the org, the 0002 error is returned and no request is sent.
        if (deductService == null) {
            return ResultContant.createJSONObject("0002", "税局接口配置错误");
        }
        return deductService.queryInvoices(paramJson);
    }

    /**
     * 根据组织获取抵扣服务实现
     * @return
     */
    public abstract DeductService getDeductServiceImpl(Long orgId);

}
