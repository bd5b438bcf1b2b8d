/*
 * Applies for an input/output invoice download by sending the tax number, invoice types, data
 * types and date range through InOutputInvoiceDownServiceImpl.applyInvoices. The reply, or an
 * error result built from a caught exception, is then passed to the inherited dealResult.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;

public class HolytaxInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(HolytaxInputOutInvoiceApplyServiceImpl.class);

    @Override
    public void applyInputOutDownInvoice(Long downBatchId, DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, Date begin, Date end) {
        JSONObject resultJson = null;
        JSONObject requestMap = new JSONObject();
        requestMap.put("taxNo", taxNo);
        requestMap.put("fplxs", invoiceType);
        requestMap.put("sjlxs", dataType);
        requestMap.put("kprqq", DateUtils.format(begin));
        requestMap.put("kprqz", DateUtils.format(end));
        //申请进销项发票
        InvoiceDownService service = new InOutputInvoiceDownServiceImpl();
        try {
            resultJson = service.applyInvoices(requestMap, orgId);
        } catch (MsgException msgException) {
            resultJson = ResultContant.createJSONObject(msgException.getErrorCode(), msgException.getErrorMsg());
            LOGGER.info("进销项申请失败:{},{}", taxNo, resultJson);
        } catch (Exception exception) {
            resultJson = ResultContant.createJSONObject("0202", "进销项申请失败");
            LOGGER.error("进销项申请失败:" + taxNo, exception);
        }
        dealResult(resultJson, initDynamicObject, downBatchId, orgId, taxNo);
    }
}
