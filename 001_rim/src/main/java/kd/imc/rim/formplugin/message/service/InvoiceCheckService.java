/*
 * Verifies one invoice from the request's identification fields and, when verification succeeds,
 * saves it and returns the stored record. Required fields are checked first and then passed to
 * SimplyCheckService together with the current org and its tax number. Only errcode "0000" leads
 * to saving: the invoice is tagged as checked and collected by the message service, linked to
 * attachments when flagged, then queried back by serial number. Any other errcode is thrown as a
 * MsgException, and a null check result is thrown with code "0005".
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class InvoiceCheckService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String invoiceCode = jsonObj.getString("invoiceCode");
        String invoiceNo = jsonObj.getString("invoiceNo");
        String invoiceDate = jsonObj.getString("invoiceDate");
        String checkCode = jsonObj.getString("checkCode");
        String invoiceAmount = jsonObj.getString("invoiceAmount");

        if (StringUtils.isEmpty(invoiceNo)) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), "invoiceNo" + ErrorType.PARAM_NULL.getName());
        }
        //是否电票
        boolean isElectricInvoice = invoiceNo.length() == 20;
        if (!isElectricInvoice && StringUtils.isEmpty(invoiceCode)) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), "invoiceCode" + ErrorType.PARAM_NULL.getName());
        }
        if (StringUtils.isEmpty(invoiceDate)) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), "invoiceDate" + ErrorType.PARAM_NULL.getName());
        }
        // Dashes are stripped, so a yyyy-MM-dd value becomes yyyyMMdd before the check.
        if (invoiceDate.indexOf('-') > 0) {
            invoiceDate = invoiceDate.replace("-", "");
        }
        // The amount is optional, but a given value must parse as a BigDecimal, otherwise
        // PARAM_ERROR is thrown.
        if (!StringUtils.isEmpty(invoiceAmount)) {
            try {
                new BigDecimal(invoiceAmount);
            } catch (Exception e) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "invoiceAmount" + ErrorType.PARAM_ERROR.getName());
            }
        }

        ApiResult result = new ApiResult();
        // The type is derived from code and number, but any 20-character number is overridden to
        // "26" regardless of the derived value.
        String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
        if (isElectricInvoice) {
            invoiceType = "26";
        }
        Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        // The check runs under the org from the request context and that org's tax number.
        Long orgId = RequestContext.get().getOrgId();
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        // Non-numeric amounts were already rejected above, so this catch is only reached for an
        // empty or null amount, which is checked as zero.
        BigDecimal checkAmount = BigDecimal.ZERO;
        try {
            checkAmount = new BigDecimal(invoiceAmount);
        } catch (Exception e) {
            // 金额为空时按零查验
        }
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoice_type, invoiceDate, checkAmount, checkCode, null);
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
        if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
            // The org is looked up again from the request's orgNumber and taxNo, so the saved
            // invoice's org can differ from the org used for the check; a non-positive result sets
            // replaceOrg instead of org_id.
            orgId = TenantUtils.getOrgByNumberOrTaxNo(jsonObj.getString("orgNumber"), jsonObj.getString("taxNo"));
            Object invoiceEntity = checkResult.getData();
            //查验成功后保存发票
            String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
            JSONObject invoice = JSON.parseObject(invoiceCheckStr);
            if (orgId > 0) {
                invoice.put("org_id", orgId);
            } else {
                invoice.put("replaceOrg", "1");
            }
            invoice.put("checkStatus", "1");
            // The save service is picked by the verified invoiceType; collect_type and resource
            // are still added before save is called.
            InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
            invoice.put("collect_type", CollectTypeEnum.MSG_SERVICE.getCode());
            invoice.put("resource", "第三方");
            InvoiceSaveResult saveResult = invoiceSaveService.save(invoice);

            // isSaleListInvoice is read from the verified data; only "1" triggers the attachment
            // linking.
            String isSaleListInvoice = invoice.getString("isSaleListInvoice");
            //保存后 关联图片
            if ("1".equals(isSaleListInvoice)) {
                RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                recognitionCheckHelper.dealInvoiceAttachRelation(invoice);
            }

            // The saved invoice is queried back by its serial number; the response map's errcode,
            // description and data are copied into the result, and success is set to true whatever
            // that errcode is.
            FpzsService server = new FpzsService();
            List<String> serailList = new ArrayList<>(8);
            serailList.add(saveResult.getSerialNo());
            Map<String, Object> map = server.query(serailList);
            result.setErrorCode(((String) map.get("errcode")));
            result.setMessage((String) map.get("description"));
            result.setData(map.get("data"));
            result.setSuccess(true);

            return result;
        } else if (checkResult != null) {
            // The check's own errcode becomes the exception code, and its description from
            // CheckContant is appended to the message.
            String errorCode = checkResult.getErrcode();
            throw new MsgException(errorCode, "查验失败:" + CheckContant.getCheckResultDesc(errorCode));
        } else {
            throw new MsgException("0005", "查验失败:" + CheckContant.getCheckResultDesc("0005"));

        }

    }

}
