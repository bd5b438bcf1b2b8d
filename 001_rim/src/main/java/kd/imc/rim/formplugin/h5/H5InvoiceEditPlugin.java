/*
 * Backs a mobile form for viewing and editing the face data of one collected invoice, then saving
 * it. When the form opens, initView loads the invoice from the caller's parameters, either as JSON
 * or by re-verifying a serial number or main id. It shows the sample panel for that invoice type,
 * fills the mapped controls, and stores the invoice JSON twice in the page cache, as "invoice" and
 * as the untouched baseline "invoiceInit". propertyChanged writes every edit back into the cached
 * "invoice", and switches panels when the type changes. Clicking save_invoice validates the cached
 * invoice, compares it with the baseline, saves it through InvoiceCollectService, returns the
 * result to the parent form and closes.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * @title 移动端票面信息编辑插件
 */
public class H5InvoiceEditPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(H5InvoiceEditPlugin.class);
    /**
     * One collector service per plugin instance; only the save branch of click uses it.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the save_invoice button would not reach click.
        this.addClickListeners("save_invoice");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs initView before any user action, so the "invoice" and "invoiceInit" cache entries
        // exist by the time propertyChanged or click read them.
        this.initView();
    }

    /**
     * Reads the custom business parameters from the page cache key "fpzs_param_cache". initView
     * fills that key when the parent passed businessParam. Otherwise
     * FpzsMainService.cacheCustomParam is called first to fill it, and the cache is read again.
     */
    private JSONObject getBusinessParam() {
        JSONObject businessParam = new JSONObject();
        if (getPageCache().get("fpzs_param_cache") != null) {
            businessParam = JSON.parseObject(getPageCache().get("fpzs_param_cache"));
        } else {
            FpzsMainService.cacheCustomParam(this);
            businessParam = JSON.parseObject(getPageCache().get("fpzs_param_cache"));
        }
        logger.info("businessParam:" + businessParam);
        return businessParam;
    }

    /**
     * 界面按钮事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key of the clicked control picks the branch; clicks on other controls fall through
        // to default and do nothing.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "save_invoice":
                // The baseline and the current invoice are both JSON strings written by initView;
                // only the current one is changed afterwards by propertyChanged.
                JSONObject invoiceInit = JSONObject.parseObject(getPageCache().get("invoiceInit"));
                JSONObject invoice = JSONObject.parseObject(getPageCache().get("invoice"));
                //过路过桥费发票必填校验
               if(InvoiceConvertUtils.checkRoadBridgeMustInput(invoice)){
                   getView().showTipNotification("过路过桥费发票代码、出口不能同时为空");
                   return;
               }

                // 全电发票号码长度校验
                Long type = invoice.getLong("invoiceType");
                // For the two electric invoice types, the invoice number must be exactly 20
                // characters, so a missing number or a 19-character one stops the save here.
                if ((InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(type) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(type))
                        && (invoice.getString("invoiceNo") == null || invoice.getString("invoiceNo").length() != 20)) {
                    this.getView().showErrorNotification("全电发票的长度为20位");
                    return;
                }

                /**
                 * 标记发票内容是否修改，修改过-需要套用规则
                 * 发票内容变更自动套用采集规则
                 */
                boolean unChangedFlag = invoiceInit.toJSONString().equals(invoice.toJSONString());
                // When nothing was edited and the type is not a VAT type, the form closes without
                // saving or returning data. VAT types go on to the save call even when unchanged,
                // so that the compliance check still runs.
                if (invoiceInit.toJSONString().equals(invoice.toJSONString())
                        // 增值税类型发票必须走一遍合规校验
                        && !InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))) {
                    getView().close();
                    return;
                }

                /** 验证发票修改后直接提交,即保存并验证 */
                String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                // When the verify_save setting is "0", the invoice is marked with delete "2"
                // before it is handed to the save service.
                if ("0".equals(verifySaveFlag)) {
                    invoice.put("delete", "2");
                }
                logger.info("修改保存前的发票数据：" + invoice);
                // 增加套表时需要的自定义参数
                JSONObject businessParam = getBusinessParam();
                // Business parameters are merged into the invoice itself; any key they share with
                // an invoice field overwrites that field's value.
                invoice.putAll(businessParam);
                // The unchanged flag computed above is passed along, so the service can tell an
                // edited invoice from one resubmitted only for checking.
                JSONObject saveResult = invoiceCollectService.checkAndSaveInvoice(invoice, unChangedFlag);
                logger.info("修改保存结果：" + saveResult);
                // On failure the form stays open with the user's edits still cached, so save can
                // be pressed again.
                if (!saveResult.getBoolean("saveFlag")) {
                    getView().showTipNotification("保存失败！");
                    return;
                }
                JSONObject invoiceData = saveResult.getJSONObject("data");
                // 发票类型对上
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceData.getString("invoiceType"));
                // uploadSeq is taken from the submitted invoice and copied onto the saved data.
                Long uploadSeq = invoice.getLong("uploadSeq");
                invoiceData.put("invoiceType", invoiceType);
                invoiceData.put("uploadSeq", uploadSeq);
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("invoice", invoiceData);
                // 页面关闭刷新父页面数据
                getView().returnDataToParent(customParams);
                getView().close();
                break;
            default:
                break;
        }
    }

     /**
     * 属性改变事件：切换发票类型时切换票样展示，其余字段的修改同步到发票缓存
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String fieldKey = e.getProperty().getName();

        if (StringUtils.equals("invoicetype", fieldKey)) {
            String newInvoiceType = "";
            ChangeData[] changeDatas = e.getChangeSet();
            // Only a change set with exactly one entry is handled; any other change to the type
            // field is ignored.
            if (changeDatas.length == 1) {
                JSONObject invoice = JSONObject.parseObject(getPageCache().get("invoice"));
                if (invoice != null) {
                    logger.info("移动端发票编辑的发票数据：", invoice.toJSONString());
                    // The old type is read from the cache before it is overwritten, so the panel
                    // being left can be hidden.
                    String oldAwsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.getLong("invoiceType"));
                    getView().setVisible(Boolean.FALSE,
                            new String[]{"invoice_" + oldAwsInvoiceType});
                    newInvoiceType = changeDatas[0].getNewValue().toString();
                    // 清空变更流水号
                    invoice.put("serialNo", "");
                    // 变更发票数据类型，后续保存识别票样与发票数据是否一致
                    invoice.put("invoiceType", newInvoiceType);
                    String newAwsInvoiceTyep = InputInvoiceTypeEnum.getAwsType(Long.parseLong(newInvoiceType));
                    getView().setVisible(Boolean.TRUE,
                            new String[]{"invoice_" + newAwsInvoiceTyep});
                    // 变更值后刷新缓存中的数据
                    getPageCache().put("invoice", invoice.toJSONString());
                    // The map's keys are invoice field names, sometimes several joined by commas,
                    // and its values are control keys. Controls that exist on the form are shown
                    // and refilled for the new type.
                    Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));
                    for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                        if (null != this.getControl(invoiceField.getValue())) {
                            getView().setVisible(Boolean.TRUE,
                                    new String[]{invoiceField.getValue()});

                            // 遍历处理多个组件值到一个字段的情况，比如购方名称、行政区划名称、客户行政区划名称三个值都是用来合并为地址信息用的
                            if (invoiceField.getKey().contains(",")) {
                                String[] valueKeys = invoiceField.getKey().split(",");
                                // Each non-empty value overwrites the control in turn, so the last
                                // non-empty one wins. For example, with key "a,b", a="X" and
                                // b="Y", the control ends as "Y"; if b is empty it stays "X".
                                for (String valueKey : valueKeys) {
                                    if(StringUtils.isNotEmpty(invoice.getString(valueKey))){
                                        getModel().setValue(invoiceField.getValue(), invoice.getString(valueKey));

                                    }
                                }
                            } else {
                                // A single key is copied even when its value is null, which clears
                                // the control.
                                getModel().setValue(invoiceField.getValue(), invoice.getString(invoiceField.getKey()));
                            }
                        }
                    }
                }
            }

        } else {
            /**
             * 监听界面修改的值缓存到发票缓存中
             */
            Object newValue = null;
            ChangeData[] changeDatas = e.getChangeSet();
            // As in the type branch, multi-entry change sets are skipped and the cache is left
            // untouched.
            if (changeDatas.length == 1) {
                newValue = changeDatas[0].getNewValue();
                if (newValue instanceof Date) {
                    // Date pickers are stored as "yyyy-MM-dd" strings, so the cached invoice keeps
                    // plain string dates and no Date objects.
                    newValue = DateUtils.format((Date) newValue, "yyyy-MM-dd");
                }
                JSONObject invoice = JSONObject.parseObject(getPageCache().get("invoice"));
                Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));

                // 注意：一个界面字段可能对应多个发票字段（逗号分隔），如行政区划、客户行政区划、购方名称

                // 当前编辑的数据是否在票样字段中存在，不存在的话就不处理
                if (invoiceFieldMap.containsValue(fieldKey)) {
                    for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                        if (StringUtils.equals(invoiceField.getValue(), fieldKey)) {
                            //遍历处理多个组件值到一个字段的情况，比如购方名称、行政区划名称、客户行政区划名称三个值都是用来合并为地址信息用的
                            if (invoiceField.getKey().contains(",")) {
                                // A comma key fans one control value out to every listed field.
                                // For example, key "a,b" with new value "X" sets both a and b to
                                // "X".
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

                getPageCache().put("invoice", invoice.toJSONString());
            }
        }
    }

    private void initView() {
        // Every sample panel is hidden first, so only the panel matching the loaded invoice
        // becomes visible below.
        this.invisibleInvoiceFlex();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("编辑预览界面发票数据初始化：" + customParams);
        // 解析传递过来的自定义参数
        Object invoiceJson = customParams.get("invoice");
        //没有发票数据时使用流水号重新获取发票进行校验
        Object serialNo = customParams.get("serialNo");
        Object mainId = customParams.get("mainId");
        //与主表id一同用于查询发票进行校验
        String uncheckId = customParams.get("uncheckId")==null ? "" : customParams.get("uncheckId").toString();
        if (customParams.get("businessParam") != null) {
            // 传递本身不是一个对象，预览界面会将对象转成字符串，这里需要进行重新解析成JSONObject
            JSONObject businessParam = JSON.parseObject(customParams.get("businessParam").toString());
            logger.info("parentBusinessParam:" + businessParam);
            this.getView().getPageCache().put("fpzs_param_cache", businessParam.toJSONString());
        }
        JSONArray invoiceArray = null;
        JSONObject invoice = null;
        //优先使用发票数据，其次流水号，最后主表id
        if (invoiceJson != null) {
            invoice = JSONObject.parseObject(invoiceJson.toString());
        }else if (serialNo != null) {
            // Re-verifies the single serial number and receives the resulting invoices as a JSON
            // array.
            invoiceArray = VerifyUtil.verifyBySerialNos(new HashMap<>(), Stream.of(serialNo.toString()).collect(Collectors.toList()), true);
        }else if (mainId != null) {
            // mainId and uncheckId are each wrapped in a one-element list. Empty strings are
            // dropped, and the rest are trimmed and parsed as Long, so a non-numeric id throws
            // NumberFormatException.
            invoiceArray = VerifyUtil.verifyByMainIds(new HashMap(16), Collections.singletonList(mainId.toString()).stream().filter(StringUtils::isNotEmpty).map(v -> Long.parseLong(v.trim())).collect(Collectors.toList()), Collections.singletonList(uncheckId).stream().filter(StringUtils::isNotEmpty).map(v -> Long.parseLong(v.trim())).collect(Collectors.toList()), true);
        }
        // Only the first verified invoice is edited; an empty or null array leaves invoice null
        // and the form shows no panel.
        if(null != invoiceArray && invoiceArray.size() > 0) {
            invoice = invoiceArray.getJSONObject(0);
        }
        if (null != invoice) {
            // 确定发票类型
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            String awsInvoiceTyep = InputInvoiceTypeEnum.getAwsType(invoiceType);
            getView().setVisible(Boolean.TRUE, new String[]{"invoice_" + awsInvoiceTyep});

            // Storing the numeric code means propertyChanged and click can read the type with
            // getLong.
            invoice.put("invoiceType", invoiceType);
            getPageCache().put("invoice", invoice.toJSONString());
            // 存一个初始化数据放到缓存中比较数据是否被编辑过
            getPageCache().put("invoiceInit", invoice.toJSONString());

            // 处理界面展示的对应票面信息，这个和具体票样组件有关联，之后扩展每个票样都需要加对应逻辑
            Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
            // With no field map for the type, the panel is shown but neither the type field nor
            // any control is filled.
            if (invoiceFieldMap != null) {
                getModel().setValue("invoicetype", invoiceType);

                // Values whose field name is in the amount list are passed through
                // BigDecimalUtil.transToPoint with 2 as the digit argument before display. Only
                // the model gets the converted value; the cached invoice keeps the original.
                List<String> amountField = InvoiceCollectField.getAmountField();
                for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                    if (null != this.getControl(invoiceField.getValue())) {
                        getView().setVisible(Boolean.TRUE, new String[]{invoiceField.getValue()});
                        // 遍历处理多个组件值到一个字段的情况，比如购方名称、行政区划名称、客户行政区划名称三个值都是用来合并为地址信息用的
                        if (invoiceField.getKey().contains(",")) {
                            String[] valueKeys = invoiceField.getKey().split(",");
                            for (String valueKey : valueKeys) {
                                String fieldValue = invoice.getString(valueKey);
                                if(StringUtils.isNotEmpty(fieldValue)){
                                    if(amountField.contains(valueKey)){
                                        fieldValue = BigDecimalUtil.transToPoint(fieldValue,2);
                                    }
                                    getModel().setValue(invoiceField.getValue(), fieldValue);

                                }
                            }
                        } else {
                            String fieldValue = invoice.getString(invoiceField.getKey());
                            // Empty values skip the amount conversion but are still set, which
                            // clears the control.
                            if(StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())){
                                fieldValue = BigDecimalUtil.transToPoint(fieldValue,2);
                            }
                            getModel().setValue(invoiceField.getValue(), fieldValue);

                        }
                    }

                }
            }
        }
    }

    /**
     * Hides each sample panel by key. Any panel key that getAwsType can produce but that is not
     * listed here would not be hidden first.
     */
    private void invisibleInvoiceFlex() {
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_1"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_2"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_3"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_4"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_5"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_15"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_12"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_13"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_7"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_23"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_9"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_10"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_16"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_20"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_8"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_14"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_17"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_11"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_19"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_21"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_24"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_25"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_26"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_27"});
    }

}
