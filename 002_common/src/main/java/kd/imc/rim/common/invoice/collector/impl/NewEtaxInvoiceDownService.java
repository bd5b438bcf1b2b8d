/*
 * Download engine that inherits all download logic from InvoiceMainInfoDownService and only
 * supplies orgId and the "4" deduct service implementation.
 */
package kd.imc.rim.common.invoice.collector.impl;

import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;

/**
 * @desc  下载引擎 - 新电子税局
 */
public class NewEtaxInvoiceDownService extends InvoiceMainInfoDownService {


    public NewEtaxInvoiceDownService(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public DeductService getDeductServiceImpl(Long orgId) {
        return DeductServiceFactory.newInstanceForDeduct("4", orgId);
    }

}
