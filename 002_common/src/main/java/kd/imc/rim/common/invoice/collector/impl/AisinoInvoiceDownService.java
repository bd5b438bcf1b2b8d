/*
 * Downloads invoice main info for a tax number and date range from a deduction service by paging
 * through its query results and converting each page's invoices into a common shape. downInvoice
 * builds one request JSON and fetches page 1. downSurplusInvoice then reuses and changes that same
 * JSON for pages 2 to totalPages, while invoiceConvert appends converted rows to one shared array.
 * A failure on a later page stops paging and is passed back through the request JSON under
 * "failResult", so the response carries that error along with the invoices gathered before it.
 */
package kd.imc.rim.common.invoice.collector.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.AisinoConvertUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 *  下载引擎 - Aisino
 */
public class AisinoInvoiceDownService extends InvoiceMainInfoDownService {


    /**
     * The stored orgId is used both for the tax-number fallback and for choosing the deduct
     * service.
     */
    public AisinoInvoiceDownService(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public JSONObject downInvoice(JSONObject param) {
        String taxNo = param.getString("taxNo");
        // When param carries no tax number, the one linked to the organisation is used, and the
        // batch number is built from it.
        if (StringUtils.isEmpty(taxNo)) {
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        String invoiceType = param.getString("invoiceType");
        String deductFlag = param.getString("deductFlag");

        Date startDate = param.getDate("startDate");
        Date endDate = param.getDate("endDate");
        String startDateStr = DateUtils.format(startDate);
        String endDateStr = DateUtils.format(endDate);

        JSONObject paramJson = new JSONObject();
        //批次号
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        //页码
        int pageNum = 1;
        //发票类型
        String fplx = "00";
        // An empty type or "-1" keeps the default "00"; any other value is mapped through
        // HolytaxInvoiceTypeEnum.
        if(StringUtils.isNotEmpty(invoiceType) && !"-1".equals(invoiceType)){
            fplx = HolytaxInvoiceTypeEnum.getHolytaxTypeByAwsType(invoiceType);
        }


        paramJson.put("batchNo", batchNo);
        paramJson.put("fplx", fplx);
        paramJson.put("gxzt", deductFlag);
        paramJson.put("rzzt", "-1");
        paramJson.put("taxNo", taxNo);
        paramJson.put("kprqq", startDateStr);
        paramJson.put("kprqz", endDateStr);
        // pageNum starts at 1 here and is overwritten in place by downSurplusInvoice, so paramJson
        // is not left at page 1 after paging.
        paramJson.put("pageNum", pageNum);

        // Goes through the overridable factory method, which here yields the "3" implementation.
        DeductService deductService = getDeductServiceImpl(orgId);

        JSONObject result = deductService.queryInvoices(paramJson);

        JSONObject resultJson = new JSONObject();
        JSONObject data = null;
        JSONArray invoices = new JSONArray();
        if (ResultContant.isSuccess(result)) {
            data = result.getJSONObject("data");
            if (data != null) {
                invoiceConvert(invoices,data);
                // The first page's totalPages decides how many more requests follow; for example,
                // 3 means pages 2 and 3 are fetched.
                int totalPages = data.getInteger("totalPages");

                downSurplusInvoice(deductService,invoices,paramJson,totalPages);
                // Only downSurplusInvoice sets failResult, and only when a later page fails; it
                // then replaces the first-page result so the caller sees that error.
                JSONObject failResult = paramJson.getJSONObject("failResult");
                if (failResult != null) {
                    result = failResult;
                }
            }
        }

        // If the first query fails, invoices stays empty and errcode and description come from
        // that failed result.
        resultJson.put("errcode",result.getString("errcode"));
        resultJson.put("description",result.getString("description"));
        resultJson.put("data",invoices);
        return resultJson;
    }

    @Override
    public DeductService getDeductServiceImpl(Long orgId) {
        return DeductServiceFactory.newInstanceForDeduct("3", orgId);
    }


    /**
     * Fetches pages 2 to totalPages with the same request object and appends each page's converted
     * invoices in order.
     */
    private void downSurplusInvoice(DeductService deductService,JSONArray invoices,JSONObject paramJson,int totalPages){
        if (totalPages <= 1) {
            return;
        }
        JSONObject result = null;
        for (int currentPage = 2; currentPage <= totalPages; currentPage++) {
            paramJson.put("pageNum", currentPage);
            result = deductService.queryInvoices(paramJson);
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                // A successful page with empty data is skipped without ending the loop.
                if (ObjectUtils.isEmpty(data)) {
                    continue;
                }
                invoiceConvert(invoices,data);
            } else {
                // Pages after a failed one are not requested; the failure travels back to
                // downInvoice inside paramJson.
                paramJson.put("failResult", result);
                break;
            }
        }
    }

    /**
     * Converts each entry of invoicesData with AisinoConvertUtil and appends it; a missing or
     * empty list adds nothing.
     */
    private void invoiceConvert(JSONArray invoices,JSONObject data){
        JSONArray invoiceList = data.getJSONArray("invoicesData");
        if(!CollectionUtils.isEmpty(invoiceList)){
            JSONObject invoice = null;
            for(int i = 0 ; i < invoiceList.size() ; i++){
                invoice = AisinoConvertUtil.convertInvoiceMainInfo(invoiceList.getJSONObject(i));
                invoices.add(invoice);
            }
        }
    }


}
