/*
 * Base class for asynchronous deduction selection. Subclasses query selection results by batch
 * number or for a single invoice. The shared recoverMainInvoiceStatus hands a
 * serial-number-to-status map to DeductInvoiceOperateService to put main invoices back into the
 * selecting state.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * @Description: 异步勾选基类
 */
public  abstract  class AsyncDeductSelectService {
    private static Log LOGGER = LogFactory.getLog(AsyncDeductSelectService.class);

    /**
     * 查询异步勾选结果
     */
    public abstract void queryAsyncSelectResultByBatchNo(List<String> batchNoList);

    /**
     * 同步勾选根据批次查询勾选结果
     */
    public abstract void querySelectResultByBatchNo(List<String> batchNoList);

    /**
     * 根据发票查询勾选结果
     */
    public abstract void querySelectResult(DynamicObject invoice);

    /**
     * 恢复勾选中状态
     */
    public void recoverMainInvoiceStatus(Map<String, String> serialNoStatusMap){
        // An empty map skips both the log and the update; a new DeductInvoiceOperateService is
        // created for each call.
        if(!CollectionUtils.isEmpty(serialNoStatusMap)){
            LOGGER.info("恢复勾选中状态:{}",serialNoStatusMap);
            DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
            operateService.updateMainInvoiceSelecting(serialNoStatusMap);
        }
    }
}
