/*
 * Saves one invoice JSON on a worker thread by choosing an InvoiceSaveService from its invoiceType
 * and returning that service's result.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class InvoiceSaveCallable implements Callable<InvoiceSaveResult> {

    private static final Log logger = LogFactory.getLog(InvoiceSaveCallable.class);
    private RequestContext rc;
    private JSONObject invoiceJson;

    public InvoiceSaveCallable(RequestContext rc, JSONObject invoiceJson) {
        this.rc = rc;
        this.invoiceJson = invoiceJson;
    }

    @Override
    public InvoiceSaveResult call() throws Exception {
        // Installs a copy of the caller's request context on this thread first, so the save below
        // runs under the submitter's context.
        RequestContext.copyAndSet(rc);

        String invoiceType = invoiceJson.getString("invoiceType");

        InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceType);
        InvoiceSaveResult saveResult = saveService.save(invoiceJson);
        return saveResult;
    }
}
