/*
 * Downloads one organization's invoices page by page from a remote query service, saves each one
 * through a save service chosen by its invoice type, and records the run's progress in a shared
 * cache entry. call() first installs the caller's request context, then gets an access token and
 * query URL, and posts encrypted requests for pages of 300. The loop ends when a request fails or
 * a page comes back empty. Afterwards the run's summary is written into the "rim_history_data"
 * cache map under the client id, next to the entries of other clients.
 */
package kd.imc.rim.schedule.invoicehisdata.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;

/**
 * Returns code "0001" when no record was given, "0000" when the loop ended on an empty page, and
 * "0002" when a request failed.
 */
public class InvoiceHisDataTask implements Callable<JSONObject> {
    private static Log LOGGER = LogFactory.getLog(InvoiceHisDataTask.class);
    private RequestContext ctx;
    private DynamicObject loadObject;

    public InvoiceHisDataTask(RequestContext ctx, DynamicObject loadObject) {
        this.ctx = ctx;
        this.loadObject = loadObject;
    }

    @Override
    public JSONObject call() throws Exception {
        if (loadObject == null) {
            return ResultContant.createJSONObject("0001", "数据为空");
        }
        // Copies the submitting thread's context onto the thread running the task, before any
        // token, cache or save call.
        RequestContext.copyAndSet(ctx);
        Boolean isSuccess = Boolean.TRUE;
        JSONObject cacheResult = new JSONObject();
        String clientid = loadObject.getString("client_id");
        DynamicObject org = (DynamicObject) loadObject.get("org");
        // The record must carry an org reference, because a null org throws NullPointerException
        // here.
        Long orgId = org.getLong("id");
        AwsFpyService service=AwsFpyService.newInstance();
        // The whole shared map is read so that only this client's entry is replaced when it is
        // written back at the end.
        String cache=CacheHelper.get("rim_history_data");
        JSONObject cacheData=new JSONObject();
        if (cache!=null){
            cacheData=JSONObject.parseObject(cache);
        }
        String token = service.getAccessToken(orgId);
        String url=service.getUrl("query_invoice", token);
        // pageNo is incremented before each request, so the first page requested is 1.
        int pageNo=0;
        int total=0;
        cacheResult.put("start_time", new Date());
        cacheResult.put("status", 2);
        String today=DateUtils.format(new Date(), "yyyy-MM-dd");
        while (true){
            pageNo++;
            String content="{\"pageSize\":300,\"pageNo\":"+pageNo+",\"startTime\":\""+today+"\"}";
            LOGGER.info("下载历史发票"+clientid+content);
            // The request is logged before it is encrypted, so the log holds the readable paging
            // parameters.
            content=service.encrypt(content, token);
            JSONObject result= service.postAppJson(url, content);
            // On failure the status stays 2, and count and pageNo keep the values from the last
            // successful page.
            if (!ResultContant.isSuccess(result)){
                LOGGER.info("下载历史发票失败"+result);
                isSuccess=Boolean.FALSE;
                cacheResult.put("end_time", new Date());
                break;
            }
            JSONArray data=result.getJSONArray("data");
            if (data==null||data.isEmpty()){
                cacheResult.put("end_time", new Date());
                cacheResult.put("status", 3);
                break;
            }
            // total also counts invoices skipped for an unknown type; pages of 300 and then 120
            // give a count of 420.
            total+=data.size();
            for (int i =0;i<data.size();i++){
                JSONObject invoice=data.getJSONObject(i);
                invoice.put("org_id",orgId);
                String invoiceType=invoice.getString("invoiceType");
                InvoiceSaveService saveService=InvoiceSaveService.newInstance(invoiceType);
                if (saveService!=null){
                    // Each invoice is given override "0" and the org id before it is saved.
                    invoice.put("override","0");
                    saveService.save(invoice);
                }else{
                    LOGGER.info("下载历史发票类型错误"+invoice);
                }
            }
            cacheResult.put("count", total);
            cacheResult.put("pageNo", pageNo);
        }
        // The cache is written only once, after the loop, so the entry shows no progress while
        // pages are still being fetched.
        cacheData.put(clientid, cacheResult);
        CacheHelper.put("rim_history_data",cacheData.toJSONString(),3600*24*100);
        return isSuccess?ResultContant.createJSONObject("0000", "下载发票数据成功"):ResultContant.createJSONObject("0002", "下载发票数据失败");
    }
}
