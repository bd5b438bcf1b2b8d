/*
 * Builds an ExpenseDTO from a bill-save request, including the organization resolved from
 * orgNumber and one ExpenseInvoiceDTO per invoiceData entry. It passes the DTO to
 * ExpenseService.save and returns the standard success result.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;

public class BillSaveService extends AbstractMessageServie {

    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        JSONObject jsonObj = JSONObject.parseObject(json);
        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(jsonObj.getString("billId"));
        dto.setExpenseNum(jsonObj.getString("billNo"));
        dto.setResource(jsonObj.getString("resource"));
        dto.setExpenseType(jsonObj.getString("billType"));
        dto.setStatus(jsonObj.getString("status"));
        // An empty or unknown orgNumber falls back to the current context's organization rather
        // than failing.
        dto.setOrgId(getOrgIdByNumber(jsonObj.getString("orgNumber")));
        // invoiceData is used without a null check, so a request that lacks it throws at
        // array.size() before anything is saved. An empty array saves the bill with an empty
        // invoice list.
        JSONArray array = jsonObj.getJSONArray("invoiceData");
        List<ExpenseInvoiceDTO> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            JSONObject invoice = array.getJSONObject(i);
            ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
            invoiceDto.setSerialNo(invoice.getString("serialNo"));
            // The request field deductionTaxAmount maps onto the DTO's deduction amount.
            invoiceDto.setDeductionAmount(invoice.getBigDecimal("deductionTaxAmount"));
            invoiceDto.setDeductionFlag(invoice.getString("deductionFlag"));
            invoiceDto.setOutputAmount(invoice.getBigDecimal("outputAmount"));
            invoiceDto.setRemark(invoice.getString("remark"));
            invoiceDto.setEntryId(invoice.getString("entryId"));
            list.add(invoiceDto);
        }
        dto.setInvoiceList(list);
        ExpenseService service = new ExpenseService();
        service.save(dto);

        return successResult();
    }

}
