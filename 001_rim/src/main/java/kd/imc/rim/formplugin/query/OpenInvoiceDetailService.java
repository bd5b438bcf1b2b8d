/*
 * Opens a read-only preview of one invoice, found either by its main id or by its serial number.
 * Each public method wraps its key in a one-element list, loads the invoice records through
 * VerifyUtil and passes them to openView. openView merges the main, file and detail records into
 * one map, converts it with a converter chosen by invoice type, and shows the result in a modal
 * form. No state is kept between calls.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 发票预览
 */
public class OpenInvoiceDetailService {


    /**
     * 发票预览
     */
    public static void openEditViewByMainId(AbstractFormPlugin plugin, Long mainId) {
        // 查询发票信息
        List<Long> idList = new ArrayList<>(1);
        idList.add(mainId);
        // openView reads only the first element of this list; an empty list makes it show a
        // deleted-invoice tip instead of a form.
        List<Map<String, DynamicObject>> dataList = VerifyUtil.queryInvoiceDynamicObjectByMainIds(idList);

        // 打开发票预览页面
        openView(plugin, dataList);
    }

    /**
     * 发票预览
     */
    public static void openEditViewBySerialNo(AbstractFormPlugin plugin, String serialNo) {
        // 查询发票信息
        List<String> serialNoList = new ArrayList<>(1);
        serialNoList.add(serialNo);
        List<Map<String, DynamicObject>> dataList = VerifyUtil.queryInvoiceDynamicObjectBySerialNos(serialNoList);

        // 打开发票预览页面
        openView(plugin, dataList);
    }

    private static void openView(AbstractFormPlugin plugin,List<Map<String, DynamicObject>> dataList) {
        Map<String, Object> customParams = new HashMap<>(8);
        // No match for the key is reported to the user as a deleted invoice, and openView returns
        // before any conversion.
        if (CollectionUtils.isEmpty(dataList)) {
            plugin.getView().showTipNotification("该发票已删除");
            return;
        }
        Map<String, DynamicObject> map = dataList.get(0);
        DynamicObject mainObj = map.get("main");
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObj.get("invoice_type"));
        // The converter is chosen from the invoice type stored on the main record, so each invoice
        // type gets its own conversion of the merged fields.
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
        Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
        Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
        // File fields are merged into the main map first and detail fields second, so the
        // converter receives a single map.
        InvoiceConvertService.putAll(mainMap,fileMap);
        InvoiceConvertService.putAll(mainMap,bodyMap);
        JSONObject result = convertService.convert(mainMap);

        // 打开发票预览界面
        FormShowParameter showParameter = new FormShowParameter();
        customParams.put("invoice", result);
        // The converted invoice and an editAllow value of false are the only custom parameters
        // passed to the preview form.
        customParams.put("editAllow", false);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("rim_inv_collect_edit");
        showParameter.setCaption("发票预览");
        plugin.getView().showForm(showParameter);
    }
}
