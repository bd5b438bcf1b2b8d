/*
 * Opens a floating mobile form, `rim_inv_selected_mobile`, showing the invoices selected on the
 * home page. The invoice selection is a cached JSON object whose keys are invoice ids, read under
 * `indexPageId` + "cache_selected_invoice". The attachment list is read under `indexPageId` +
 * "cache_selected_attach". Both are passed with the `showAttach` flag. The form's close is routed
 * back to the plugin under this service's type.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.CacheHelper;

import org.apache.commons.compress.utils.Lists;

/**
 * 已选发票
 *
 */
public class SelectedInvoiceOperateService extends AbstractOperateService {
    private static Log logger = LogFactory.getLog(SelectedInvoiceOperateService.class);

    public SelectedInvoiceOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        String indexPageId = (String) getCustomParams().get("indexPageId");
        // `showAttach` is read as a String from custom params and passed through unchanged.
        String showAttach = (String) getCustomParams().get("showAttach");
        String invoiceIds = CacheHelper.get(indexPageId + "cache_selected_invoice");
        String attachIds = CacheHelper.get(indexPageId + "cache_selected_attach");
        // Returns when the invoice cache is empty, or when the attachment cache holds exactly
        // "{}".
        if (StringUtils.isEmpty(invoiceIds) || "{}".equals(attachIds)) {
            return;
        }
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        Map<String, Object> customParams = getCustomParams();

        // `OrderedField` keeps the cached key order, so the id list matches it. For example,
        // {"101":…,"205":…} becomes [101, 205]; a non-numeric key makes `parseLong` throw.
        JSONObject invoiceList = JSONObject.parseObject(invoiceIds, Feature.OrderedField);
        logger.info("缓存中的发票信息:{}", invoiceList);
        List<Long> idList = new ArrayList<>(invoiceList.size());
        Set<String> set = invoiceList.keySet();
        set.stream().forEach(p -> idList.add(Long.parseLong(p)));
        logger.info("已选发票的id列表:{}", idList);

        customParams.put("data", idList);
        // A missing attachment cache becomes an empty list, so the form always receives a list.
        customParams.put("attachIds", StringUtils.isEmpty(attachIds) ? Lists.newArrayList() : JSONObject.parseArray(attachIds));
        customParams.put("showAttach", showAttach);
        showParameter.setCustomParams(customParams);

        showParameter.setFormId("rim_inv_selected_mobile");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // Tagging the callback with `type` lets the plugin send the close event back to the
        // matching service.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
        showParameter.setCloseCallBack(closeCallBack);

        plugin.getView().showForm(showParameter);
    }
}
