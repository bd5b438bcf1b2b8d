/*
 * Concrete query extension that overrides only getListConfig and returns the given configuration
 * object unchanged, so every other hook keeps its interface default.
 */
package kd.imc.rim.common.ek.service.impl;

import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.invoice.query.config.ListConfig;

/**
 * 发票查询服务
 */
public class InvoiceQueryEkServiceImpl implements InvoiceQueryEkService {

    @Override
    public ListConfig getListConfig(String queryType, String invoiceType, ListConfig listConfig) {

        return listConfig;
    }
}
