/*
 * Saves receipts of the other type, which carry no issue date. Both setters clear invoiceDate in
 * the passed JSON before calling the base setter, so the base logic sees no date.
 * getInvoiceDynamicObject finds an existing record by serial number or creates a new one.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 功能：其他类型票据保存服务
 */
public class OtherSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoice, DynamicObject dynamicObject) {
        //其他类型票据开具日期为空
        invoice.put("invoiceDate",null);
        super.setInvoiceFieldValue(invoice, dynamicObject);
        dynamicObject.set("remark", invoice.getString("remark"));
        dynamicObject.set("total_amount", invoice.getBigDecimal("totalAmount"));
    }

    @Override
    public void setMainFieldValue(JSONObject invoice, DynamicObject dynamicObject) {
        //其他类型票据开具日期为空
        invoice.put("invoiceDate",null);
        super.setMainFieldValue(invoice, dynamicObject);
        dynamicObject.set("remark", invoice.getString("remark"));
        // The entity's invoice_date is also cleared directly, so a date written earlier is
        // removed.
        dynamicObject.set("invoice_date", null);
    }

    /**
     * 获取发票记录
     */
    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject source) {
        //按流水号查找已有记录，找不到则新建
        String serial_no = source.getString("serialNo");
        String entityId=InputInvoiceTypeEnum.getEntity(invoiceType);
        DynamicObject invoiceObj =null;
        if (StringUtils.isNotEmpty(serial_no)) {
            QFilter serialNoQFId = new QFilter("serial_no", "=", serial_no);
            // Matching uses serial_no alone, and at most one primary key is fetched.
            List<Object> idObjectList = QueryServiceHelper.queryPrimaryKeys(entityId,
                    new QFilter[]{serialNoQFId}, null, 1);
            if(null!=idObjectList&&! idObjectList.isEmpty()){
                invoiceObj=BusinessDataServiceHelper.loadSingle(idObjectList.get(0), entityId);
            }
        }
        // Reached when the serial number is empty or nothing matched; the new record gets the
        // tenant and a serial number through the inherited setSerialNo.
        if(invoiceObj==null){
            invoiceObj =BusinessDataServiceHelper.newDynamicObject(entityId);
            String tenantNo= TenantUtils.getTenantNo();
            invoiceObj.set("tenant_no",tenantNo);
            setSerialNo(source, invoiceObj);
        }
        return invoiceObj;
    }

}
