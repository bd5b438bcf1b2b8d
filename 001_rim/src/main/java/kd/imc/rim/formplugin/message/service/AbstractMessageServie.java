/*
 * Base of the message services. newInstance maps a request type string to a concrete service, and
 * each subclass implements doBusiness to turn a request object into an ApiResult. The shared
 * helpers build the standard success result and resolve an organization number to an id. Callers
 * pick a service by type and then call doBusiness on it, and no state is kept between calls.
 */
package kd.imc.rim.formplugin.message.service;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.message.constant.ErrorType;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractMessageServie {

    private static Log LOGGER = LogFactory.getLog(AbstractMessageServie.class);

    public static final String MSG_EVENTCODE = "getEventCode";

    public static final String MSG_BILL_SAVE = "billSave";

    public static final String MSG_BILL_DELETE = "billDel";

    public static final String MSG_INVOICE_QYERY = "invoiceQuery";

    public static final String MSG_INVOICE_CHECK = "invoiceCheck";

    public static final String MSG_VOUCHER_SAVE = "voucherSave";

    public static final String MSG_VOUCHER_DELETE = "voucherDel";

    public static final String MSG_PUSH = "queryPushMsg";

    public static final String MSG_EXPENSE_VOUCHER = "expenseVoucherSave";

    public static final String MSG_RECOGNITIONCHECK = "recognitionCheck";

    public static final String MSG_INVOICEEDIT = "invoiceEdit";

    public static final String MSG_CHECKREPEAT = "checkRepeat";

    public static final String MSG_QUERYTAXPERIOD = "queryTaxPeriod";

    public static final String MSG_DEDUCTSELECT = "deductSelect";

    public static final String MSG_STATISTICOPERATE = "statisticOperate";

    public static final String MSG_SELECTCONFIRM = "selectConfirm";

    public static final String MSG_DELETE_ATTACH = "deleteAttach";

    /**
     * Builds a new service on every call. Types with no case here, such as queryTaxPeriod,
     * deductSelect, statisticOperate and selectConfirm, fall to default and return null, so
     * callers must check for null. A null type throws NullPointerException from the string switch.
     */
    public static AbstractMessageServie newInstance(String type) {
        switch (type) {
            case MSG_EVENTCODE:
                return new EventCodeService();
            case MSG_BILL_SAVE:
                return new BillSaveService();
            case MSG_BILL_DELETE:
                return new BillDeleteService();
            case MSG_INVOICE_QYERY:
                return new InvoiceQueryService();
            case MSG_PUSH:
                return new PushMsgService();
            case MSG_INVOICE_CHECK:
                return new InvoiceCheckService();
            case MSG_VOUCHER_SAVE:
                return new VoucherSaveService();
            case MSG_VOUCHER_DELETE:
                return new VoucherDelService();
            case MSG_EXPENSE_VOUCHER:
                return new ExpenseVoucherSaveService();
            case MSG_RECOGNITIONCHECK:
                return new RecognitionCheckOpenService();
            case MSG_INVOICEEDIT:
                return new InvoiceEditOpenService();
            case MSG_CHECKREPEAT:
                return new CheckRepeatOpenService();
            case MSG_DELETE_ATTACH:
                return new DeleteAttachService();
            default:
                break;
        }
        return null;
    }

    public abstract ApiResult doBusiness(Object reqObject);

    public ApiResult successResult() {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        // Code and message both come from ErrorType.SUCCESS, so every service that ends with this
        // helper reports the same success code.
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        return result;
    }

    public Long getOrgIdByNumber(String orgNumber) {
    	if (!StringUtils.isEmpty(orgNumber)) {
    		try {
    			QFilter filter = new QFilter("number", "=", orgNumber);
                // Asks for at most two primary keys but uses only the first. If several
                // organizations share a number, the one returned depends on the query's order.
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{filter}, null, 2);
                if (!CollectionUtils.isEmpty(pks)) {
                	return (Long)pks.get(0);
                }
                LOGGER.info("组织编码{}不存在", orgNumber);
    		}catch(Exception e) {
    			LOGGER.info("组织编码{}查询组织失败:{}", orgNumber, e.getMessage());
    		}
    	}
        // Fallback for an empty number, no matching organization or a failed query: the
        // organization of the current request context.
        return RequestContext.get().getOrgId();
    }
}
