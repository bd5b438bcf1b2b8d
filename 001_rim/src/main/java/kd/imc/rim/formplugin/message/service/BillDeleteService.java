/*
 * Turns a bill-delete request into an ExpenseDTO that holds the bill id, number, source, type,
 * status and invoice serial numbers. It hands the DTO to ExpenseService.delete and reports success
 * if that call returns without throwing.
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

import org.apache.commons.lang3.StringUtils;

public class BillDeleteService extends AbstractMessageServie {


    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        JSONObject jsonObj = JSONObject.parseObject(json);
        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(jsonObj.getString("billId"));
        dto.setExpenseNum(jsonObj.getString("billNo"));
        dto.setResource(jsonObj.getString("resource"));
        dto.setExpenseType(jsonObj.getString("billType"));
        dto.setStatus(jsonObj.getString("status"));
        // serialNos is first read as a string only to test for emptiness. When it is absent or
        // empty, the DTO gets no invoice list at all; otherwise each array element becomes one
        // ExpenseInvoiceDTO that carries only its serial number.
        String serialNos = jsonObj.getString("serialNos");
        if (!StringUtils.isEmpty(serialNos)) {
            JSONArray array = jsonObj.getJSONArray("serialNos");
            List<ExpenseInvoiceDTO> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                String invoice = array.getString(i);
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                invoiceDto.setSerialNo(invoice);
                list.add(invoiceDto);
            }
            dto.setInvoiceList(list);
        }
        ExpenseService service = new ExpenseService();
        service.delete(dto);

        return successResult();
    }

}
