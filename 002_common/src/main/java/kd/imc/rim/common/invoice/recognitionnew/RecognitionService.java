/*
 * Defines what an invoice recognition backend provides, plus default methods that cache raw
 * results in the rim_recognition_result entity. A cached record is keyed by file hash, page number
 * and interface type, where the type is the string an implementation's getServiceType returns.
 * saveRecognition writes that record and getRecognitionResultFromDb reads it back only if it was
 * written within the parameter's cache hours. AwsRecognitionService reads this cache before
 * calling out and saves after a fresh call.
 */
package kd.imc.rim.common.invoice.recognitionnew;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;

/**
 * 识别服务
 */
public interface RecognitionService {

    /**
     * 发票识别查验
     *
     * @param recognitionParam 识别查验的参数实体
     * @return 识别结果
     */
    RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) throws Exception;

    /**
     * 获取识别接口类型
     */
    String getServiceType(RecognitionParam recognitionParam);

    /**
     * Updates the first record matching hash, page and type if one exists, otherwise creates one,
     * so repeated saves overwrite rather than add rows; create_time is reset on every save, which
     * restarts the cache window.
     */
    default void saveRecognition(RecognitionParam recognitionParam, String recoType, String result, long takeTime) {

        QFilter filter1 = new QFilter("file_hash", "=", recognitionParam.getLocalHash());
        QFilter filter2 = new QFilter("page_no", "=", recognitionParam.getPageNo());
        QFilter filter3 = new QFilter("interface", "=", recoType);
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("rim_recognition_result", new QFilter[]{filter1, filter2, filter3}, "id", 1);
        DynamicObject reuslt = null;
        if (pks != null && pks.size() > 0) {
            reuslt = BusinessDataServiceHelper.loadSingle(pks.get(0), "rim_recognition_result");
        } else {
            reuslt = BusinessDataServiceHelper.newDynamicObject("rim_recognition_result");
        }
        reuslt.set("create_time", new Date());
        reuslt.set("file_hash", recognitionParam.getLocalHash());
        reuslt.set("page_no", recognitionParam.getPageNo());
        reuslt.set("file_url", recognitionParam.getFileUrl());
        reuslt.set("local_url", recognitionParam.getLocalUrl());
        reuslt.set("file_name", recognitionParam.getFileName());
        reuslt.set("take_time", takeTime);
        reuslt.set("creater", RequestContext.get().getUserId());
        reuslt.set("file_content_tag", result);
        reuslt.set("interface", recoType);
        SaveServiceHelper.save(new DynamicObject[]{reuslt});
    }

    default String getRecognitionResultFromDb(RecognitionParam recognitionParam, String recoType) {
        // A cache hour value of zero or below turns the cache lookup off entirely.
        if (recognitionParam.getCacheHour() < 1)
            return null;
        // 只取缓存小时数内保存的结果
        Calendar cd = Calendar.getInstance();
        cd.setTime(new Date());
        // Example: cacheHour 24 evaluated at 10:00 gives a cutoff of 10:00 the previous day;
        // records created before that are ignored.
        cd.add(Calendar.HOUR, 0 - recognitionParam.getCacheHour());

        QFilter filter3 = new QFilter("create_time", ">=", cd.getTime());
        QFilter filter1 = new QFilter("file_hash", "=", recognitionParam.getLocalHash());
        QFilter filter2 = new QFilter("page_no", "=", recognitionParam.getPageNo());
        QFilter filter4 = new QFilter("interface", "=", recoType);

        DynamicObject reuslt = QueryServiceHelper.queryOne("rim_recognition_result", "file_content_tag", new QFilter[]{filter1, filter2, filter3, filter4});
        if (reuslt != null) {
            return reuslt.getString("file_content_tag");
        }
        return null;
    }

}
