/*
 * Fills the home-page card with six invoice counts for the current organization and month.
 * setModelData first switches the form to view status. It then loads the rim_invoice_sum records
 * created since the first day of the month and reads each one in full. Each record's counts are
 * sorted into electronic, special paper and certification buckets by input invoice type, and the
 * six totals are written to model fields.
 */
package kd.imc.rim.formplugin.home;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 进项首页卡片
 */
public class InvoiceHomePlugin extends AbstractFormPlugin {
    private static final String RIM_INVOICE_SUM = "rim_invoice_sum";

	@Override
	public void afterCreateNewData(EventObject e) {
		setModelData("0");
	}
	@Override
	public void registerListener(EventObject e) {
		String[] ids = {"allinvoice","commoninvoice","majorinvoice","labelap4"};
		this.addClickListeners(ids);
	}

	public void setModelData(String statisticstype) {
		getView().setStatus(OperationStatus.VIEW);
		QFilter filter = new QFilter("create_date", ">=", DateUtils.getFirstDateOfMonth(new Date())).and("org", "=", RequestContext.get().getOrgId());
		DynamicObject[] objs = BusinessDataServiceHelper.load(RIM_INVOICE_SUM, "id", filter.toArray());
		int receivedEInvoice = 0;
		int unreceivedEInvoice = 0;
		int receivedPaperInvoice = 0;
		int unreceivedPaperInvoice = 0;
		int authedInvoice = 0;
		int unauthedInvoice = 0;
		for (DynamicObject obj : objs) {
			if(!ObjectUtils.isEmpty(obj)){
				// The first load fetched only ids, so each record is reloaded in full to read its
				// counts.
				obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), RIM_INVOICE_SUM);
				Long inputType = obj.getLong("input_invoice_type_id");
				int receivedCount = obj.getInt("received_count");
				int unreceivedCount =  obj.getInt("unreceive_count");
				int certifiedCount = obj.getInt("certified_count");
				int uncertifiedCount = obj.getInt("uncertified_count");
				// The buckets overlap: a SPECIAL_ELECTRON or TOLL_ELECTRON record adds to both the
				// electronic totals and the certification totals. The paper totals come only from
				// SPECIAL_PAPER.
				Boolean isEInvoice = InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(inputType)
						|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(inputType)
						|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(inputType);
				Boolean isSpecialInvoice =InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(inputType);
				// Certified and uncertified counts are summed only for these four types; the
				// certification counts of any other type are ignored.
				Boolean isVATInvoice = InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(inputType)
						|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(inputType)
						|| InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(inputType)
						|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(inputType);
				if(isEInvoice){
					receivedEInvoice+=receivedCount;
					unreceivedEInvoice+=unreceivedCount;
				}
				if(isSpecialInvoice){
					receivedPaperInvoice+=receivedCount;
					unreceivedPaperInvoice+=unreceivedCount;
				}
				if(isVATInvoice){
					authedInvoice+=certifiedCount;
					unauthedInvoice+=uncertifiedCount;
				}
			}
		}
		// Every total stays 0 when no summary record matches, so the card shows zeros rather than
		// keeping earlier values.
		getModel().setValue("received_einvoice", receivedEInvoice);
		getModel().setValue("unreceived_einvoice", unreceivedEInvoice);
		getModel().setValue("received_paper_invoice", receivedPaperInvoice);
		getModel().setValue("unreceived_paper_invoice", unreceivedPaperInvoice);
		getModel().setValue("authed_invoice", authedInvoice);
		getModel().setValue("unauthed_invoice", unauthedInvoice);
	}
}
