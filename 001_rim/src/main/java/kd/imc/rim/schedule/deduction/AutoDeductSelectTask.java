/*
 * Scheduled job that runs automatic deduction selection for each enabled auto-deduction
 * configuration. Under a distributed lock it queries the ids of enabled configs, loads them as
 * full entities and hands each one to doTask. doTask calls the selection service once for each
 * taxpayer org row on the config. A config with no org rows first gets one row filled from its own
 * accounting org, tax number and name, which is saved and then used.
 */
package kd.imc.rim.schedule.deduction;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.deduction.AutoDeductSelectService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class AutoDeductSelectTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(AutoDeductSelectTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("自动勾选定时任务执行开始... ");
        // The lock name is shared across nodes, and a run that cannot acquire it only logs and
        // returns.
        try (DLock lock = DLock.create("AutoDeductSelectTask", "AutoDeductSelectTask");) {
            if (lock.tryLock()) {
                // 查询已启用的自动勾选任务配置
                QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
                QFilter[] qFilters = qFilter.toArray();
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_auto_deduction_task", "id", qFilters);
                // Ids are queried first and whole entities loaded after, because doTask reads and
                // may save the userorg entry collection, which flat query rows do not carry.
                Object[] ids = collection.stream().map(s -> s.get("id")).toArray();
                DynamicObject[] configs = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("rim_auto_deduction_task"));

                // When no config is enabled the array is empty and nothing runs.
                if (!ObjectUtils.isEmpty(configs)) {
                    for (DynamicObject config : configs) {
                        doTask(config);
                    }
                }
            } else {
                LOGGER.info("AutoDeductSelectTask-Lock");
            }
        }
    }

    /**
     * One service instance serves every org row of this config.
     */
    public void doTask(DynamicObject config) {
        AutoDeductSelectService selectService = new AutoDeductSelectService();
        DynamicObjectCollection userorg = config.getDynamicObjectCollection("userorg");
        // As an example, a config with accounting org 100 and taxno T gets one row with seq 1, org
        // 100 and tax number T.
        if (CollectionUtils.isEmpty(userorg)) {
            DynamicObject item = userorg.addNew();
            item.set("seq", 1);
            item.set("taxpayer_org", DynamicObjectUtil.getDynamicObjectLongValue(config.get("accountingorg")));
            item.set("taxpayer_tax_no",config.getString("taxno"));
            item.set("taxpayer_name", config.getString("taxname"));
            // Saving keeps the default row for later runs, and the loop below processes it in this
            // same run.
            SaveServiceHelper.save(new DynamicObject[]{config});
        }

        for (DynamicObject orgObj : userorg) {
            // Each row passes its own org id and tax number, so one config can run selection for
            // several taxpayers.
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObj.get("taxpayer_org"));
            selectService.autoDeductSelect(config, orgId, orgObj.getString("taxpayer_tax_no"));
        }
    }

}
