/*
 * Shows one invoice in a preview form, fills its fields and hands edits back to the parent form.
 * When the form is created, initView builds the invoice JSON from the caller's invoice parameter
 * or by loading it by serial number, stores it in the page cache, fills and optionally masks or
 * locks the mapped controls, and shows the invoice image. propertyChanged then rewrites the cached
 * JSON on each single-field edit and sets editFlag to 1 in the page cache. click reads that flag
 * and the cached JSON, so it depends on initView having filled the cache first.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * 发票池编辑
 */
public class ExpenseEditPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(InvoiceCollectEditPlugin.class);

    /**
     * Key of the OK button; it is the only control given a click listener, and it is hidden when
     * editing is not allowed.
     */
    private static String submitButton = "btnok";

    private static String expenseNumCombo = "expense_num";

    private static String invoiceTypeCombo = "invoice_type_combo";


    /**
     * Both services are created per plugin instance: the first fetches the stored file record by
     * serial number, the second decides whether the panel flexpanelap2 is hidden.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
    private ExpenseRelationService expenseRelationService = new ExpenseRelationService();

    @Override
    public void registerListener(EventObject e) {
        Button submit = this.getControl(submitButton);
        submit.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // No recorded edit (flag absent or 0) means nothing is returned: the form just closes and
        // the parent receives no data.
        String editFlag = this.getPageCache().get("editFlag");
        if (StringUtils.isEmpty(editFlag) || "0".equals(editFlag)) {
            this.getView().close();
            return;
        }

        // Only serialNo and expenseNum of the edited JSON go back to the parent; other edited
        // fields stay in this page's cache.
        JSONObject invoice = JSONObject.parseObject(this.getPageCache().get("invoice"));
        Map<String, Object> returnData = new HashMap<>(4);
        String serialNo = invoice.getString("serialNo");
        returnData.put("serialNo", serialNo);
        returnData.put("expenseNum", invoice.getString("expenseNum"));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * 创建新数据后加载界面数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initView();
    }


    /**
     * 字段修改时，同步到缓存中json的发票数据
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // The page is marked edited before the change set is checked, so even a multi-row change
        // that is ignored below makes click return data.
        this.getPageCache().put("editFlag", "1");
        Object newValue = null;
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas.length == 1) {
            newValue = changeDatas[0].getNewValue();
            // Dates are stored as yyyy-MM-dd strings so the cached JSON keeps plain text values.
            if (newValue instanceof Date) {
                newValue = DateUtils.format((Date) newValue, "yyyy-MM-dd");
            }

        } else {
            return;
        }
        JSONObject invoice = JSONObject.parseObject(this.getPageCache().get("invoice"));
        // The field map runs from JSON key to control key and depends on the invoice type, which
        // initView stored as a Long in the cache.
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));
        if (invoiceFieldMap.containsValue(fieldKey)) {
            // There is no early exit: several JSON keys may map to the same control, and a
            // comma-separated key such as "a,b" writes the new value to both a and b.
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (StringUtils.equals(invoiceField.getValue(), fieldKey)) {
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            invoice.put(valueKey, newValue);
                        }
                    } else {
                        invoice.put(invoiceField.getKey(), newValue);
                    }
                }
            }
        }
        this.getPageCache().put("invoice", invoice.toJSONString());
    }

    private void initView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("编辑预览界面发票数据初始化：" + customParams);
        // The invoice parameter takes precedence over serialNo; with neither present the invoice
        // stays an empty JSON object.
        Object invoiceBody = customParams.get("invoice");
        Object editSerialNo = customParams.get("serialNo");
        JSONObject invoice = new JSONObject();
        if (invoiceBody != null) {
            invoice = JSONObject.parseObject(invoiceBody.toString());
        } else if (editSerialNo != null) {
            // 将发票流水号的发票取出来
            Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(editSerialNo.toString());
            // File and detail fields are merged into the main record's map, then the converter
            // chosen by the main record's invoice_type turns the combined map into invoice JSON.
            DynamicObject mainObj = mainDetailMap.get("main");
            Long invoiceType = mainObj.getLong("invoice_type");
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, null);

            Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(mainDetailMap.get("file"));
            Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(mainDetailMap.get("detail"));
            InvoiceConvertService.putAll(mainMap, fileMap);
            InvoiceConvertService.putAll(mainMap, bodyMap);

            invoice = convertService.convert(mainMap);
        }
        // The JSON's invoiceType is mapped to a Long id and written back below, so propertyChanged
        // can later read it with getLong.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));

        if (expenseRelationService.canEdit(invoice.getString("expenseNum"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2"});
        }
        invoice.put("invoiceType", invoiceType);
        // A second copy under invoiceInit keeps the initial state, while invoice is the working
        // copy that propertyChanged overwrites.
        this.getPageCache().put("invoiceInit", invoice.toJSONString());
        this.getPageCache().put("invoice", invoice.toJSONString());

        this.getModel().setValue("invoice_type_combo", invoiceType);
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        // 是否允许编辑页面数据
        Boolean editAllowFlag = false;
        // editAllow defaults to false when the caller omits it; when present it must be a Boolean
        // or the cast fails.
        if (null != customParams.get("editAllow")) {
            editAllowFlag = ((Boolean) customParams.get("editAllow"));
        }


        if (invoiceFieldMap != null) {
            // Adding expenseNum here makes the expense_num control get filled, masked and locked
            // by the same loop as the invoice fields.
            invoiceFieldMap.put("expenseNum", expenseNumCombo);

            List<String> amountField = InvoiceCollectField.getAmountField();

            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                // Mapped controls absent from this form are skipped entirely, neither shown nor
                // filled.
                if (null == this.getControl(invoiceField.getValue())) {
                    continue;
                }
                this.getView().setVisible(Boolean.TRUE, new String[]{invoiceField.getValue()});

                // 判断当前字段是否需要加密显示
                Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(), editAllowFlag);
                // For a comma-separated key the control is set once per non-empty source value, so
                // the last non-empty one wins; with keys "a,b" where b is empty, a's value is
                // kept.
                if (invoiceField.getKey().contains(",")) {
                    String[] valueKeys = invoiceField.getKey().split(",");
                    for (String valueKey : valueKeys) {
                        String fieldValue = invoice.getString(valueKey);
                        //判断字符串不为空
                        if (StringUtils.isNotEmpty(fieldValue)) {
                            // Amount keys are normalised through transToPoint with scale 2 before
                            // display.
                            if (amountField.contains(valueKey)) {
                                fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                            }
                            this.getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                        }
                    }
                } else {
                    String fieldValue = invoice.getString(invoiceField.getKey());
                    if (StringUtils.isNotEmpty(fieldValue)) {
                        if (amountField.contains(invoiceField.getKey())) {
                            fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                        }
                    }
                    // Unlike the comma branch, a single key is written even when its value is
                    // empty, which clears the control.
                    this.getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                }
                // 如果不可编辑，则设置为字段设置为只读
                if (!editAllowFlag) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{invoiceField.getValue()});
                }
            }
            // Without edit permission the OK button is hidden and the type combo is locked; when
            // the field map is null this block is skipped and both stay as they are.
            if (!editAllowFlag) {
                // 隐藏编辑按钮
                this.getView().setVisible(Boolean.FALSE, new String[]{submitButton});
                this.getView().setEnable(Boolean.FALSE, new String[]{invoiceTypeCombo});
            }
        }
        // 先判断invoice的snapshotUrl，若存在则展示；若不存在再根据invoice的serialNo去拿。

        String snapshotUrl = invoice.getString("snapshotUrl");
        // The no-data panel shows only when a serialNo exists but no stored snapshot_url is found;
        // if both snapshotUrl and serialNo are blank it stays hidden and no image is sent.
        boolean showNoDataFlex = false;
        if (!StringUtils.isBlank(snapshotUrl)) {
            //invoice中取snapshotUrl拿文件展示
            showInvoiceInfo(snapshotUrl, invoice.getString("orientation"), invoice.getString("pixel"), invoice.getString("region"));
        } else {
            // 从数据库中拉取文件展示
            String serialNo = invoice.getString("serialNo");
            if (!StringUtils.isBlank(serialNo)) {
                DynamicObject fileDynamicObject = invoiceCollectService.getFileBySerial(serialNo);
                if (null != fileDynamicObject && StringUtils.isNotEmpty(fileDynamicObject.getString("snapshot_url"))) {
                    logger.info("从数据库中拉取得文件信息为：" + fileDynamicObject);
                    // 有文件，那么展示
                    String imageUrl = fileDynamicObject.getString("snapshot_url");
                    String rotateDeg = fileDynamicObject.getString("rotation_angle");
                    String region = fileDynamicObject.getString("region");
                    String pixel = fileDynamicObject.getString("pixel");

                    showInvoiceInfo(imageUrl, rotateDeg, pixel, region);
                } else {
                    showNoDataFlex = true;
                }
            }
        }

        if (showNoDataFlex) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"no_data_flex"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"no_data_flex"});
        }
    }

    /**
     * 显示发票的信息
     *
     * @param url            文件路径
     * @param rotateDeg      旋转角度
     * @param pixel          像素
     * @param region         区域
     */
    private void showInvoiceInfo(String url, String rotateDeg, String pixel, String region) {
        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();
        // An empty url leaves out the url key; otherwise the stored path is turned into a preview
        // address. The control always gets a one-element list.
        if (StringUtils.isNotEmpty(url)) {
            urlMap.put("url", UrlServiceUtils.getAttachmentPreviewUrl(url));
        }

        urlMap.put("rotateDeg", rotateDeg);
        urlMap.put("pixel", pixel);
        urlMap.put("region", region);
        urlList.add(urlMap);

        CustomControl customcontrol = this.getControl("customcontrolap");
        // The payload scopes the image to this page id, names the target element and display mode,
        // and carries the current time in milliseconds.
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_flex_show");
        map.put("displayFlag", "cuteImage");
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
    }

}
