/*
 * Runs one download service over a batch of log records as a Callable, so the batch can run on an
 * executor thread under the submitting request's context.
 */
package kd.imc.rim.common.invoice.download;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;

public class InvoiceDownServiceTask implements Callable<Boolean> {

    private RequestContext rc;
    private InvoiceDownService downService;
    private List<DynamicObject> downLogs;

    public InvoiceDownServiceTask(RequestContext rc, InvoiceDownService downService, List<DynamicObject> downLogs) {
        this.rc = rc;
        this.downService = downService;
        this.downLogs = downLogs;
    }

    @Override
    public Boolean call() throws Exception {
        // Installs a copy of the captured context on the current, likely pooled, thread before any
        // service call runs.
        RequestContext.copyAndSet(rc);
        // Returns false without work when the list is null or empty or the factory gave no
        // service; an exception from invoiceDown ends the loop and propagates out of call.
        if (!CollectionUtils.isEmpty(downLogs) && downService != null) {
            for (DynamicObject dynamicObject : downLogs) {
                downService.invoiceDown(dynamicObject, rc);
            }
            return true;
        }
        return false;
    }
}
