/*
 * Supplies a HolytaxDeductService for each organisation and sets the selection batch size from
 * configuration.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;

/**
 * @Description Holytax勾选服务实现
 */
public class HolytaxDeductSelectService extends DeductSelectService {

    private static Log LOGGER = LogFactory.getLog(HolytaxDeductSelectService.class);

    /**
     * 默认勾选数量
     */
    private static final int DEFAULT_SIZE = 100;

    public HolytaxDeductSelectService() {
        // Reads "holytax_select_size" with 100 as default; only non-positive values fall back to
        // 100 and there is no upper cap, e.g. 0 becomes 100 while 800 is kept.
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "holytax_select_size");

        if (size <= 0) {
            size = DEFAULT_SIZE;
        }
        this.selectSize = size;
    }


    @Override
    public DeductService getDeductServiceImpl(Long orgId) {
        return new HolytaxDeductService(orgId);
    }

}
