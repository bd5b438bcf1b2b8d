/*
 * Download engine that inherits all download logic from InvoiceMainInfoDownService and only
 * supplies orgId and the "2" deduct service implementation.
 */
package kd.imc.rim.common.invoice.collector.impl;

import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;

/**
 * @desc  下载引擎 - Holytax
 */
public class HolytaxInvoiceDownService extends InvoiceMainInfoDownService {


    public HolytaxInvoiceDownService(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public DeductService getDeductServiceImpl(Long orgId) {
        return DeductServiceFactory.newInstanceForDeduct("2", orgId);
    }
}
