/*
 * Sets the inherited selectSize from config and gives the base DeductSelectService a
 * NewEtaxDeductService for each organisation it asks about.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;

/**
 * <p>
 * 勾选抵扣处理类
 * </p>
 */
public class NewEtaxDeductSelectService extends DeductSelectService {

	private static Log LOGGER = LogFactory.getLog(NewEtaxDeductSelectService.class);

	private static final int DEFAULT_SIZE = 100;

	public NewEtaxDeductSelectService() {
		int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "newtax_select_size");
		// A zero or negative configured value is replaced by 100, so selectSize is always
		// positive.
		if (size <= 0) {
			size = DEFAULT_SIZE;
		}
		this.selectSize = size;
	}

	@Override
	public DeductService getDeductServiceImpl(Long orgId) {
		// Each call builds a new service for the given org, and nothing is cached.
		return new NewEtaxDeductService(orgId);
	}
}
