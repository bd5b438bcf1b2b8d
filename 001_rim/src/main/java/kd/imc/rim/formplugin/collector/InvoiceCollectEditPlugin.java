/*
 * Backs an invoice edit and preview form. It loads one invoice as JSON, either from the form's
 * custom parameters or from stored records found by serial number, shows only the field controls
 * belonging to its invoice type, and renders its image in a custom control. The working copy lives
 * in the page cache under "invoice", with a frozen copy under "invoiceInit". initView must run
 * first so both entries exist before any click or property change reads them. Field edits are
 * written back into the cached JSON; submit compares the two copies, asks for confirmation, saves
 * through the collect service, records per-field change history and hands the result back to the
 * parent form.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceSalesListService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileGenerateTask;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * 发票归集编辑界面
 *
 */
public class InvoiceCollectEditPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final Log logger = LogFactory.getLog(InvoiceCollectEditPlugin.class);

    /**
     * Control keys used throughout the class; they are declared mutable but are only read here.
     */
    private static String submitButton = "submitbutton";
    private static String detailButton = "detail_button";
    private static String invoiceTypeCombo = "invoice_type_combo";
    private static String VIEW_ORIGINAL_FILE = "view_original_file";
    private static String VIEW_SNAPSHOT_FILE = "view_snapshot_file";
    private static String CREATE_IMAGE_FILE = "create_image_file";
    /**
     * Page-cache key for the working invoice JSON. It is also the custom-parameter key under which
     * a caller passes the invoice in, and under which saved data is returned to the parent.
     */
    private static String INVOICE_CACHE_KEY = "invoice";


    /**
     * Shared by setFileInfo, for the file lookup, and by confirmCallBack, for the save.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * Routes tab switches to tabSelected and every listed button, including submit, to click.
     */
    @Override
    public void registerListener(EventObject e) {
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

        Button submit = this.getControl(submitButton);
        submit.addClickListener(this);

        // The two sales-list and image toggles, the original, snapshot and create-image buttons
        // and the detail button all arrive in click and are told apart by control key.
        this.addClickListeners(new String[]{"show_saleslist", "show_image", VIEW_ORIGINAL_FILE, CREATE_IMAGE_FILE, VIEW_SNAPSHOT_FILE,detailButton});
    }


    /**
     * Switches between the invoice panel and the attachment panel. Opening the attachment tab
     * loads the attachments related to this invoice's serial number and embeds the attachment
     * viewer form inside the attachment panel, passing the rows as a JSON array. With no relations
     * it shows a tip and switches back to the invoice panel.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String key = tabSelectEvent.getTabKey();
        if ("tab_invoice".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap_atach");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap");
        } else if ("tab_attach".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap_atach");

            String serialNo = getSerialNo();

            // Same relation filter as showAttachTab, which hides this tab entirely when the query
            // finds no rows at form load.
            QFilter attachFilter = new QFilter("relation_id", QCP.equals, serialNo);
            QFilter typeFilter = new QFilter("relation_type", QCP.equals, "3");

            // Only the relation rows are read here; the attachment details come from a second
            // query keyed by the collected attach ids.
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation", "id,attach_id", new QFilter[]{attachFilter, typeFilter});
            if (!CollectionUtils.isEmpty(collect)) {
                List<Long> attachIdList = new ArrayList<>(collect.size());
                // attach_id is normalised through BigDecimalUtil to a long so that every id in the
                // in-filter has the same type.
                collect.forEach(obj -> attachIdList.add(BigDecimalUtil.transDecimal(obj.get("attach_id")).longValue()));
                QFilter idFilter = new QFilter("id", QCP.in, attachIdList);
                DynamicObjectCollection attList = QueryServiceHelper.query("rim_attach", "attach_no,attach_url,snapshot_url,create_time,attach_name,attach_type,remark,attach_category_id", new QFilter[]{idFilter});
                JSONArray array = new JSONArray();
                attList.forEach(obj -> {
                    JSONObject json = new JSONObject();
                    json.put("attachNo", obj.getString("attach_no"));
                    json.put("localUrl", obj.getString("attach_url"));
                    json.put("snapshotUrl", obj.getString("snapshot_url"));
                    json.put("attachName", obj.getString("attach_name"));
                    json.put("attachCategory", obj.getString("attach_category_id"));
                    json.put("fileType", obj.getString("attach_type"));
                    json.put("attachRemark", obj.getString("remark"));
                    json.put("createTime", obj.getDate("create_time"));
                    array.add(json);
                });
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("attachArray", array);

                FormShowParameter param = new FormShowParameter();
                param.setCustomParams(customParams);
                param.setFormId("rim_view_attach");
                // InContainer together with the target key places the viewer inside the attachment
                // panel rather than opening a separate page.
                param.getOpenStyle().setShowType(ShowType.InContainer);
                param.getOpenStyle().setTargetKey("flexpanelap_atach");
                this.getView().showForm(param);
            } else {
                // The tip stays for 5000 ms, and the panels are reset so the empty attachment
                // panel is not left showing.
                this.getView().showTipNotification("当前发票没有关联附件", Integer.valueOf(5000));
                this.getView().setVisible(Boolean.FALSE, "flexpanelap_atach");
                this.getView().setVisible(Boolean.TRUE, "flexpanelap");
            }
        }
    }

    /**
     * Dispatches button clicks by control key. Submit reads both cached copies and stops with a
     * tip when checkRoadBridgeMustInput reports a blank. It closes straight away when nothing
     * changed and the type is not VAT. Otherwise it opens a yes/no confirm whose callback id
     * "updateInvoice" is handled in confirmCallBack.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(submitButton, key)) {
            // Both entries are written by initView; clicking submit before it has run would leave
            // these parses with nothing to read.
            JSONObject invoiceInit = JSONObject.parseObject(this.getPageCache().get("invoiceInit"));
            JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));

            boolean hasBlank = InvoiceConvertUtils.checkRoadBridgeMustInput(invoice);
            if (hasBlank) {
                this.getView().showTipNotification("过路过桥费发票代码、出口不能同时为空");
                return;
            }
            // VAT invoice types always reach the confirm and save path, even when unchanged;
            // confirmCallBack then passes the unchanged flag on to the save.
            if (invoiceInit.toJSONString().equals(invoice.toJSONString()) && !InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))) {
                // TODO 此处是否需要限制提交时字段合规,比如限制校验状态和报销状态
                this.getView().close();
            } else {
                Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
                this.getView().showConfirm("是否确认修改", "", MessageBoxOptions.YesNo, ConfirmTypes.Save, new ConfirmCallBackListener("updateInvoice"), btnNameMaps);
            }
        } else if (!StringUtils.equals("show_saleslist", key) && !StringUtils.equals("show_image", key)) {
            if (StringUtils.equals(CREATE_IMAGE_FILE, key)) {
                this.createImage();
            } else if (StringUtils.equals(VIEW_ORIGINAL_FILE, key)) {
                this.showOriginalFile("1");
            } else if (StringUtils.equals(VIEW_SNAPSHOT_FILE, key)) {
                this.showOriginalFile("0");
            } else if (StringUtils.equals(detailButton, key)) {
                this.showDetail();
            }
        } else {
            // Only show_saleslist and show_image reach this call, which switches the view between
            // sales list and image.
            InvoiceSalesListService.clickChange(key, this.getView());
        }
    }

    /**
     * Shows either the original file, when originalStatus is "1", or the snapshot image, for any
     * other value. The view is first switched to image mode. Afterwards the two view buttons are
     * swapped so only the opposite choice stays visible. Nothing happens when the invoice cache is
     * empty.
     */
    private void showOriginalFile(String originalStatus) {
        InvoiceSalesListService.clickChange("show_image", this.getView());
        String invoice = this.getPageCache().get(INVOICE_CACHE_KEY);
        if (StringUtils.isNotEmpty(invoice)) {
            JSONObject invoiceJson = JSONObject.parseObject(invoice);
            // 旧数据没localUrl,则用pdfUrl or imageUrl
            String pdfUrl = (String) CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{"pdfurl", "localUrl", "downloadUrl"});
            if (StringUtils.isEmpty(pdfUrl)) {
                pdfUrl = invoiceJson.getString("imageUrl");
            }
            String snapshotUrl = invoiceJson.getString("snapshotUrl");
            // Rotation prefers orientation and falls back to rotationAngle, the same rule initView
            // uses.
            String rotateDeg = invoiceJson.getString("orientation");
            if (StringUtils.isEmpty(rotateDeg)) {
                rotateDeg = invoiceJson.getString("rotationAngle");
            }
            String pixel = invoiceJson.getString("pixel");
            String region = invoiceJson.getString("region");
            String fileType = invoiceJson.getString("fileType");
            // fileType "1" makes showInvoiceInfo use the non-image display. A pdf suffix, or a
            // stored fileType of "1" or "4", forces it; for example, a URL ending in .PDF with
            // fileType "2" is shown as "1". Any other case keeps the stored fileType.
            if ("1".equals(originalStatus)) {
                if (StringUtils.isNotEmpty(pdfUrl)) {
                	String fType = FileUtils.getFileType(pdfUrl);//再根据文件后缀名判断以防万一
                	if("pdf".equalsIgnoreCase(fType) || "1".equals(fileType) || "4".equals(fileType)){
                        fileType = "1";
                    }
                }
                this.showInvoiceInfo(pdfUrl, rotateDeg, pixel, region, fileType);
                this.getView().setVisible(Boolean.TRUE, VIEW_SNAPSHOT_FILE);
                this.getView().setVisible(Boolean.FALSE, VIEW_ORIGINAL_FILE);
            } else {
                // The snapshot is always passed as type "2", so it is drawn with the image
                // display.
                this.showInvoiceInfo(snapshotUrl, rotateDeg, pixel, region, "2");
                this.getView().setVisible(Boolean.FALSE, VIEW_SNAPSHOT_FILE);
                this.getView().setVisible(Boolean.TRUE, VIEW_ORIGINAL_FILE);
            }
        }
    }

    /**
     * Generates a ledger image synchronously by calling FileGenerateTask.call on the current
     * thread with the request context, serial number and cached invoice. On success the returned
     * URLs and file type are copied into the cached JSON. The snapshot is then shown unrotated,
     * and the create button is swapped for view-original. On failure the result's description is
     * shown in a tip.
     */
    private void createImage() {
        String invoice = this.getPageCache().get(INVOICE_CACHE_KEY);
        if (StringUtils.isNotEmpty(invoice)) {
            JSONObject invoiceJson = JSONObject.parseObject(invoice);
            FileGenerateTask fileGenerateTask = new FileGenerateTask(RequestContext.get(), invoiceJson.getString("serialNo"), invoiceJson);
            JSONObject result = fileGenerateTask.call();
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                String snapshotUrl = data.getString("snapshotUrl");
                invoiceJson.put("snapshotUrl", snapshotUrl);
                invoiceJson.put("localUrl", data.getString("localUrl"));
                invoiceJson.put("pdfUrl", data.getString("pdfUrl"));
                invoiceJson.put("kdcloudUrl", data.getString("kdcloudUrl"));
                invoiceJson.put("downloadUrl", data.getString("downloadUrl"));
                invoiceJson.put("fileType", data.getString("fileType"));
                // The cache must be rewritten because showOriginalFile and confirmCallBack read
                // the invoice from the cache, not from this local object.
                this.getPageCache().put(INVOICE_CACHE_KEY, invoiceJson.toJSONString());
                this.showInvoiceInfo(snapshotUrl, "0", "", "", "2");
                this.isShowCreateImg(Boolean.FALSE);
            } else {
                this.getView().showTipNotification("生成底账图片失败:" + result.get("description"));
            }
        }
    }
    /**
     * 查看明细
     */
    private void showDetail(){
        // Opens the invoice detail query form in a new main tab for this one invoice. The type
        // comes from the combo box value, parsed as a long, rather than from the cache. The serial
        // number comes from the cached JSON, and an error tip is shown when it is missing. An
        // empty cache returns silently.
        Long invoiceType = Long.parseLong((String) this.getModel().getValue(invoiceTypeCombo));
        String invoiceStr = this.getPageCache().get(INVOICE_CACHE_KEY);
        if (StringUtils.isEmpty(invoiceStr)) {
            return;
        }
        JSONObject invoiceJson = JSONObject.parseObject(invoiceStr);
        String serialNo = invoiceJson.getString("serialNo");
        if(StringUtils.isEmpty(serialNo)) {
            this.getView().showErrorNotification("找不到发票的流水号，无法查看明细");
            return;
        }
        Map<Long, List<String>> typeSerialNoMap = new HashMap<>(1);
        List<String> serialNos = new ArrayList<>(1);
        serialNos.add(serialNo);

        typeSerialNoMap.put(invoiceType, serialNos);

        //查看发票明细表单FormID
        String invoiceDetailFormId = "rim_invoice_query_detail";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(invoiceDetailFormId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The detail form receives the map as a JSON string under serialNoMapStr, one type key
        // mapped to a one-element serial number list.
        String serialNoMapStr = SerializationUtils.toJsonString(typeSerialNoMap);
        formShowParameter.setCustomParam("serialNoMapStr", serialNoMapStr);

        //打开明细列表页面
        this.getView().showForm(formShowParameter);
    }

    /**
     * Acts only on a Yes answer to the "updateInvoice" confirm. It re-reads both cached copies
     * and, when the verify_save config is "0", first adjusts the delete flag. It then saves
     * through checkAndSaveInvoice. On success it rewrites the change history against the serial
     * number the save returned, hands data back to the parent and closes the form. A failed save
     * shows a tip and leaves the form open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) && "updateInvoice".equals(callBackId)) {
            JSONObject invoiceInit = JSONObject.parseObject(this.getPageCache().get("invoiceInit"));
            JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));
            // Compares the serialized text of both copies; the result is passed to
            // checkAndSaveInvoice.
            boolean unChangedFlag = invoiceInit.toJSONString().equals(invoice.toJSONString());  // 添加是否修改的标志
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            // A non-empty "resource" parameter selects the summary reply below instead of the
            // row-based reply.
            String resoure = (String) params.get("resource");
            Map<String, Object> customParams = new HashMap<>(8);
            // Captured before the save; the parent receives it alongside the saved data, whose
            // serial number is read from the save result.
            String oldSerialNo = invoice.getString("serialNo");
            
            
            logger.info("修改保存前的发票数据："+invoice);
            String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
            
            // Only with verify_save set to "0" does validDeleteStatus write a delete flag into the
            // local invoice before it is saved.
            if("0".equals(verifySaveFlag)) {
            	validDeleteStatus(invoice);
            }
            
            JSONObject saveResult = invoiceCollectService.checkAndSaveInvoice(invoice,unChangedFlag);
            
            logger.info("修改保存结果："+saveResult);
            if (!saveResult.getBoolean("saveFlag")) {
                this.getView().showTipNotification("保存失败！");
                return;
            }else {
                // The serial number after saving can differ from the submitted one; history rows
                // are written under this final value.
                String finalSerialNo = saveResult.getJSONObject("data").getString("serialNo");

                // insert modify old data
                insertModifyHisInfo(invoiceInit, JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY)), finalSerialNo);

                if (StringUtils.isNotEmpty(resoure)) {
                    JSONObject data = new JSONObject();
                    JSONObject invoiceData = new JSONObject();
                    JSONObject detailData = new JSONObject();
                    detailData.put("checkStatus", invoice.getString("checkStatus"));
                    detailData.put("expenseStatus", invoice.getString("expenseStatus"));
                    // serialNo and oldSerialNo here come from the submitted invoice, not from the
                    // save result.
                    detailData.put("serialNo", invoice.getString("serialNo"));
                    detailData.put("oldSerialNo", invoice.getString("oldSerialNo"));
                    // The stored numeric type is converted back with getAwsType for the parent.
                    detailData.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoice.getLong("invoiceType")));
                    detailData.put("invoiceCode", invoice.get("invoiceCode"));
                    detailData.put("invoiceNo", invoice.get("invoiceNo"));
                    detailData.put("amount", invoice.get("amount"));
                    detailData.put("totalAmount", invoice.get("totalAmount"));
                    detailData.put("totalTaxAmount", invoice.get("totalTaxAmount"));
                    detailData.put("taxAmount", invoice.get("taxAmount"));
                    detailData.put("sallerName", invoice.get("sallerName"));
                    detailData.put("sallerTaxNo", invoice.get("sallerTaxNo"));
                    invoiceData.put("data", detailData);
                    // The parent receives the summary nested as data.data.
                    data.put("data", invoiceData);
                    this.getView().returnDataToParent(data);
                    this.getView().close();
                } else {
                    Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
                    // The row and entryName given by the parent are echoed back so the parent can
                    // match this reply to its own entry.
                    customParams.put("repeat", saveResult.getBoolean("repeat"));
                    customParams.put(INVOICE_CACHE_KEY, saveResult.getJSONObject("data"));
                    customParams.put("oldSerialNo", oldSerialNo);
                    customParams.put("row", parentCustomParams.get("row"));
                    customParams.put("entryName", parentCustomParams.get("entryName"));
                    this.getView().returnDataToParent(customParams);
                    this.getView().close();
                }
            }
        }
    }
    
    /**
     * 已存在删除状态的同一发票时, 将发票标记为删除状态
     * @param invoice
     */
    private void validDeleteStatus(JSONObject invoice) {
    	// Sets the invoice's delete flag to "2", then looks up a stored invoice with the same type
    	// and number, and the same code unless the type is electric ordinary or electric special,
    	// where the code condition is set to null. When that record's delete is "1", the flag
    	// becomes "1". A null invoice is left alone.
    	if(invoice == null) {
    		return;
    	}
    	
    	invoice.put("delete", "2");
    	
        Long invoiceType = invoice.getLong("invoiceType");
    	QFilter codeFilter = new QFilter("invoice_code", QCP.equals, invoice.getString("invoiceCode"));
		
		  if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) ||
		  InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
		  codeFilter = null; 
		  }
		 
    	
    	QFilter typeFilter = new QFilter("invoice_type", QCP.equals, invoiceType);
    	QFilter noFilter = new QFilter("invoice_no", QCP.equals, invoice.getString("invoiceNo"));

    	// queryOne yields a single row or null; a null result keeps the "2" set above.
    	DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,delete"
    			, new QFilter[] {codeFilter, typeFilter, noFilter });
    	
    	if(null != idObject) {
    		String delete = idObject.getString("delete");
    		if("1".equals(delete)) {
    			invoice.put("delete", "1");
    		}
    	}
    	
    }

    /**
     * Rebuilds the modification history for this invoice by replacing it rather than appending.
     * Rows under both the pre-save and the final serial number are deleted first, then new rows
     * are written under the final number. A type change yields a single row naming the old and new
     * type. Otherwise every key of the before JSON whose value differs afterwards becomes one row.
     * If either copy is null, everything is skipped, including the deletes.
     */
    private void insertModifyHisInfo(JSONObject beforeInvoiceInfo, JSONObject afterInvoiceInfo, String finalSerialNo) {
        if (beforeInvoiceInfo == null || afterInvoiceInfo == null) {
            return;
        }
        String beforeSerialNo = beforeInvoiceInfo.getString("serialNo");
        Long beforeInvoiceType = beforeInvoiceInfo.getLong("invoiceType");
        Long afterInvoiceType = afterInvoiceInfo.getLong("invoiceType");

        QFilter qFilter = new QFilter("serial_no", QCP.equals, beforeSerialNo);
        // Both serial numbers are cleared because the save may have moved the invoice to a new
        // one.
        DeleteServiceHelper.delete("rim_verify_modify_his", new QFilter[]{qFilter});

        QFilter nowQFilter = new QFilter("serial_no", QCP.equals, finalSerialNo);
        DeleteServiceHelper.delete("rim_verify_modify_his", new QFilter[]{nowQFilter});

        // A type change records only the type, since field-by-field comparison would need one
        // entity's metadata for both copies.
        if (!beforeInvoiceType.equals(afterInvoiceType)) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_verify_modify_his");
            object.set("serial_no", finalSerialNo);
            object.set("modify_key", "invoice_type");
            object.set("modify_name", "发票类型");
            // History stores the display names of both types, not their codes.
            object.set("before_value", InputInvoiceTypeEnum.getInvoiceType(beforeInvoiceType).getName());
            object.set("after_value", InputInvoiceTypeEnum.getInvoiceType(afterInvoiceType).getName());
            object.set("create_time", new Date());
            object.set("modifier", RequestContext.get().getUserId());
            SaveServiceHelper.save(new DynamicObject[]{object});
        } else {
            Long invoiceType = beforeInvoiceInfo.getLong("invoiceType");
            String entityName = InputInvoiceTypeEnum.getEntity(invoiceType);
            // Display names come from the entity mapped to this invoice type; filedMap maps each
            // field name to its localized display name, and properties without one are left out.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            Map<String, Object> filedMap = Maps.newHashMap();
            if (dataEntityType != null) {
                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                for (IDataEntityProperty property : properties) {
                    if (property.getDisplayName() != null) {
                        filedMap.put(property.getName(), property.getDisplayName().getLocaleValue());
                    }
                }
            }

            // Iteration covers only keys of the before copy, so keys that exist only after the
            // edit produce no history.
            Set<Map.Entry<String, Object>> keySet = beforeInvoiceInfo.entrySet();
            for (Iterator<Map.Entry<String, Object>> iterator = keySet.iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Object> keyValue = iterator.next();
                String key = keyValue.getKey();
                String beforeVal = beforeInvoiceInfo.getString(key);
                String afterVal = afterInvoiceInfo.getString(key);
                boolean isModify;
                // Numbers are compared by value, so "100.0" against "100.00" is unchanged. Values
                // that fail isNum, such as "1e2", fall back to exact string comparison, so "100"
                // against "1e2" counts as a change.
                if (isNum(beforeVal) && isNum(afterVal)) {
                    BigDecimal d1 = new BigDecimal(beforeVal);
                    BigDecimal d2 = new BigDecimal(afterVal);
                    isModify = d1.compareTo(d2) != 0;
                } else {
                    isModify = !StringUtils.equals(beforeVal, afterVal);
                }
                // The entity field name comes from getConvertKey's explicit mapping first, or else
                // from camelCase-to-underscore conversion, for example invoiceCode to
                // invoice_code.
                String convertKey = getConvertKey(key);
                if (isModify) {
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_verify_modify_his");
                    object.set("serial_no", finalSerialNo);
                    object.set("modify_key", key);

                    if (convertKey != null) {
                        object.set("modify_name", filedMap.get(convertKey));
                    } else {
                        object.set("modify_name", filedMap.get(humpToLine(key)));
                    }
                    // Keys with no display name in filedMap are skipped; the row is built first
                    // but only saved when a name was found.
                    if (StringUtils.isEmpty(object.getString("modify_name"))) {
                        continue;
                    }
                    Object beforeValue = keyValue.getValue();
                    // An empty before value is recorded as "空" (empty), while the after value is
                    // stored as it is.
                    object.set("before_value", ObjectUtils.isEmpty(beforeValue) ? "空" : beforeValue);
                    object.set("after_value", afterInvoiceInfo.get(key));
                    object.set("create_time", new Date());
                    object.set("modifier", RequestContext.get().getUserId());
                    // Each changed field is saved in its own call.
                    SaveServiceHelper.save(new DynamicObject[]{object});
                }
            }
        }
    }

    /**
     * Maps JSON keys whose entity field names don't follow the camelCase-to-underscore rule onto
     * those names, and returns null for every other key. Both seat and seatNo map to seat_grade.
     * The map is rebuilt on each call.
     */
    private String getConvertKey(String key) {
        HashMap<String, String> map = Maps.newHashMap();
        map.put("electronicTicketNum", "eticket_no");
        map.put("otherTotalTaxAmount", "other_amount");
        map.put("customerIdentityNum", "customer_id_no");
        map.put("buyerIdNo", "buyer_cardno");
        map.put("certificateNo", "certificate_num");
        map.put("commodityInspectionNo", "commodity_inspection_num");
        map.put("engineNo", "engine_num");
        map.put("amount", "invoice_amount");
        map.put("limitedCount", "limite_people");
        map.put("ftime", "time");
        map.put("produceArea", "producing_area");
        map.put("vehicleIdentificationNo", "vehicle_identification_code");
        map.put("seat", "seat_grade");
        map.put("printingSequenceNo", "sequence_no");
        map.put("seatNo", "seat_grade");
        if (map.keySet().contains(key)) {
            return map.get(key);
        } else {
            return null;
        }
    }

    /**
     * Accepts only a plain decimal: an optional minus sign, no leading zeros except a lone 0, and
     * an optional fraction. For example "-0.5" and "12" match, while "012", "1.", "+1" and "1e3"
     * don't. Null or empty returns false.
     */
    private boolean isNum(String val) {
        if (StringUtils.isEmpty(val)) {
            return false;
        }
        String check = "-?(0|[1-9]\\d*)(\\.\\d+)?";
        return Pattern.matches(check, val);
    }

    /**
     * Replaces each uppercase ASCII letter with an underscore followed by its lowercase form. For
     * example "totalTaxAmount" becomes "total_tax_amount", and a leading capital gives a leading
     * underscore, so "Abc" becomes "_abc".
     */
    private String humpToLine(String str) {
        Pattern humpPattern = Pattern.compile("[A-Z]");
        Matcher matcher = humpPattern.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, "_" + matcher.group(0).toLowerCase());
        }
        matcher.appendTail(sb);
        return sb.toString();
    }


    /**
     * Runs when the form's data is created. It hides the snapshot and create-image buttons, lets
     * initView fill the fields and both cache entries, then initialises the sales list.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, VIEW_SNAPSHOT_FILE, CREATE_IMAGE_FILE);
        this.initView();
        InvoiceSalesListService.getInstance().initSaleslist(this.getView());
    }

    /**
     * Keeps the cached working JSON in step with the form; field maps pair one or more
     * comma-joined JSON keys with a control key. A new type in the combo hides the old type's
     * controls and stores the new type. For the electric types it also clears invoiceCode. It then
     * shows the new type's controls and refills them from the JSON. Any other field's change is
     * converted and written under every JSON key mapped to that control.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();

        if (StringUtils.equals(invoiceTypeCombo, fieldKey)) {
            String newInvoiceType = "";

            ChangeData[] changeDatas = e.getChangeSet();
            // Only a single-row change is handled; change sets of any other size leave the cache
            // untouched.
            if (changeDatas.length == 1) {
                newInvoiceType = changeDatas[0].getNewValue().toString();
                logger.info("修改发票{}-{}", fieldKey, newInvoiceType);
                JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));
                Map<String, String> oldInvoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));
                for (Map.Entry<String, String> invoiceField : oldInvoiceFieldMap.entrySet()) {
                    if (null != this.getControl(invoiceField.getValue())) {
                        // Controls listed in the field map but absent from this form are skipped.
                        this.getView().setVisible(Boolean.FALSE, invoiceField.getValue());
                    }
                }

                // Stored as the combo's string value, whereas initView stores the type as a Long.
                invoice.put("invoiceType", newInvoiceType);
                if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(Long.parseLong(newInvoiceType)) ||
                        InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(Long.parseLong(newInvoiceType))) {//将电子发票的发票代码设置为空
                    invoice.put("invoiceCode", "");
                }

                // Cached before refilling, because each setValue below fires propertyChanged again
                // and that handler re-reads the cache.
                this.getPageCache().put(INVOICE_CACHE_KEY, invoice.toJSONString());

                Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));
                for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                    if (null != this.getControl(invoiceField.getValue())) {
                        this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                        // When several JSON keys feed one control, each non-empty one is set in
                        // turn, so the last non-empty key wins. For example, with "a,b" and both
                        // keys set, the control shows b.
                        if (invoiceField.getKey().contains(",")) {
                            String[] valueKeys = invoiceField.getKey().split(",");
                            for (String valueKey : valueKeys) {
                                if (StringUtils.isNotEmpty(invoice.getString(valueKey))) {
                                    this.getModel().setValue(invoiceField.getValue(), invoice.getString(valueKey));
                                }
                            }
                        } else {
                            // A single key is set even when its value is empty, which clears the
                            // control.
                            this.getModel().setValue(invoiceField.getValue(), invoice.getString(invoiceField.getKey()));
                        }
                    }
                }
            }
        } else {
            Object newValue = null;
            ChangeData[] changeDatas = e.getChangeSet();
            if (changeDatas.length == 1) {
                newValue = changeDatas[0].getNewValue();
                logger.info("修改发票{}-{}", fieldKey, newValue);
                // Dates become yyyy-MM-dd strings and base-data objects become their id, so the
                // JSON only holds plain values.
                if (newValue instanceof Date) {
                    newValue = DateUtils.format((Date) newValue, "yyyy-MM-dd");
                } else if (newValue instanceof DynamicObject) {
                    newValue = ((DynamicObject) newValue).get("id");
                }

                JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));
                Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));
                if (invoiceFieldMap.containsValue(fieldKey)) {
                    for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                        if (StringUtils.equals(invoiceField.getValue(), fieldKey)) {
                            // A comma-joined mapping writes the same value to every listed key.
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
                // Written back for every single-row change, even when the field is not mapped for
                // this type.
                this.getPageCache().put(INVOICE_CACHE_KEY, invoice.toJSONString());
            }
        }
    }

    /**
     * Builds the working invoice JSON and lays out the form. The JSON comes from the "invoice"
     * custom parameter, or else is assembled from the stored main, file and detail records found
     * by the "serialNo" parameter; with neither it stays empty. It then decides edit permission,
     * fills the type's controls and picks the image. The result is cached as "invoiceInit" before
     * the image lookup and as "invoice" at the end.
     */
    private void initView() {
        // 初始化隐藏所有字段
        this.initHiding();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("编辑预览界面发票数据初始化："+ customParams);
        Object invoiceBody = customParams.get(INVOICE_CACHE_KEY);
        Object editSerialNo = customParams.get("serialNo");
        JSONObject invoice = new JSONObject();
        if (invoiceBody != null) {
            invoice = JSONObject.parseObject(invoiceBody.toString());
            String snapshotUrl = invoice.getString("snapshotUrl");
            String serialNo = invoice.getString("serialNo");
            // Only a snapshot URL starting with http, together with a serial number, triggers the
            // file lookup. A non-empty FileCache entry for that serial shows a 3-second "still
            // processing" tip, and setFileInfo then overlays the stored file fields.
            if (StringUtils.isNotEmpty(snapshotUrl) && snapshotUrl.startsWith("http") && StringUtils.isNotEmpty(serialNo)) {
                String fileCache = CacheHelper.get("FileCache:" + serialNo);
                if (StringUtils.isNotEmpty(fileCache)) {
                    this.getView().showTipNotification("该发票预览图片正在处理中,请稍等片刻..", 3000);
                }
                this.setFileInfo(invoice);
            }
        } else if (editSerialNo != null) {
            // The main, file and detail maps are merged with InvoiceConvertService.putAll and
            // converted into the same JSON shape as the custom-parameter path.
            Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(editSerialNo.toString());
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

        // invoiceType in the JSON is in the external form and is converted to the internal Long
        // used by the combo and the field maps.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        if (!InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
        }

        // Runs on the external type value before the later line overwrites invoiceType with the
        // Long.
        List<InputInvoiceTypeEnum> detailType = Arrays.asList(InputInvoiceTypeEnum.getDetialType());
        if(!detailType.contains(InputInvoiceTypeEnum.getInvoiceType(invoice.getString("invoiceType")))){
            this.getView().setVisible(false,detailButton);
        }

        // From here on both cache entries hold the type as a Long.
        invoice.put("invoiceType", invoiceType);
        // 将初始化后的发票信息放入缓存对象
        this.getPageCache().put("invoiceInit", invoice.toJSONString());
        this.getModel().setValue(invoiceTypeCombo, invoiceType);
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        // Edit permission is decided in order. An explicit editAllow parameter wins. Otherwise a
        // non-empty expenseStatus other than "1" locks the form. Otherwise non-VAT types are
        // editable, and VAT types are editable when checkStatus is non-empty and not "1".
        // Everything else stays locked; for example, a VAT invoice with checkStatus "1" and no
        // editAllow is read-only.
        Boolean editAllowFlag = Boolean.FALSE;
        if(null!=customParams.get("editAllow")){
            editAllowFlag = (Boolean) customParams.get("editAllow");
        }else if(StringUtils.isNotEmpty(invoice.getString("expenseStatus")) && !"1".equals(invoice.getString("expenseStatus"))){
            editAllowFlag = Boolean.FALSE;
        }else if(!InvoiceConvertUtils.isVatInvoiceType(invoiceType)){ //非增值税发票 如会议费发票
            editAllowFlag = Boolean.TRUE;
        }else if(InvoiceConvertUtils.isVatInvoiceType(invoiceType) && StringUtils.isNotEmpty(invoice.getString("checkStatus")) && !"1".equals(invoice.getString("checkStatus"))){
            editAllowFlag = Boolean.TRUE;
        }
        if(invoiceFieldMap != null){
            List<String> amountField = InvoiceCollectField.getAmountField();
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null != this.getControl(invoiceField.getValue())) {
                    this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                    // encryptField decides per control, given the edit flag, whether the displayed
                    // value passes through InvoiceConvertService.encrypt.
                    Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(),editAllowFlag);
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            String fieldValue = invoice.getString(valueKey);
                            if (StringUtils.isNotEmpty(fieldValue)) {
                                // 金额字段统一格式化
                                if (amountField.contains(valueKey)) {
                                    // Amount keys are formatted with transToPoint to 2 decimal
                                    // places before display.
                                    fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                                }
                                this.getModel().setValue(invoiceField.getValue(), encrypt?InvoiceConvertService.encrypt(fieldValue):fieldValue);
                            }
                        }
                    } else {
                        String fieldValue = invoice.getString(invoiceField.getKey());
                        if (StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
                            // 金额字段统一格式化
                            fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                        }
                        this.getModel().setValue(invoiceField.getValue(), encrypt?InvoiceConvertService.encrypt(fieldValue):fieldValue);
                    }
                    // In read-only mode each shown control is disabled; after the loop, submit is
                    // hidden and the type combo locked.
                    if(!editAllowFlag){
                        this.getView().setEnable(Boolean.FALSE, invoiceField.getValue());
                    }
                }
            }
            if(!editAllowFlag){
                this.getView().setVisible(Boolean.FALSE,submitButton);
                this.getView().setEnable(Boolean.FALSE,invoiceTypeCombo);
            }
        }
        // 初始化图片控件
        String snapshotUrl = invoice.getString("snapshotUrl");
        // The image is chosen in order: the cached snapshotUrl first, then a stored file found by
        // serial number. With neither, the no-data panel is shown, with the create-image button
        // for types that can generate a PDF and with view-original hidden otherwise.
        boolean showNoDataFlex = false;
        if (!StringUtils.isBlank(snapshotUrl)) {
            String rotateDeg = invoice.getString("orientation");
            if (StringUtils.isEmpty(rotateDeg)) {
                rotateDeg = invoice.getString("rotationAngle");
            }
            this.showInvoiceInfo(snapshotUrl, rotateDeg, invoice.getString("pixel"), invoice.getString("region"), "2");
        } else {
            String serialNo = invoice.getString("serialNo");
            if (!StringUtils.isBlank(serialNo)) {
                //通过流水号查找对应的文件信息
                boolean isSetFile = this.setFileInfo(invoice);
                if (isSetFile) {
                    String imageUrl = invoice.getString("snapshotUrl");
                    String rotateDeg = invoice.getString("orientation");
                    if (StringUtils.isEmpty(rotateDeg)) {
                        rotateDeg = invoice.getString("rotationAngle");
                    }

                    String region = invoice.getString("region");
                    String pixel = invoice.getString("pixel");
                    this.showInvoiceInfo(imageUrl, rotateDeg, pixel, region, "2");
                } else {
                    //没有图片控件
                    showNoDataFlex = true;
                    //可生成PDF的发票类型显示生成底账图片按钮
                    if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType)) {
                        // 显示按钮, 隐藏查看原文件.
                        this.isShowCreateImg(Boolean.TRUE);
                    } else {
                        //没原文件,超过范围无法生成变成图片的, 不显示查看原始影像按钮
                        this.getView().setVisible(Boolean.FALSE, VIEW_ORIGINAL_FILE);
                    }
                }
            }
        }
        // Whenever the no-data panel is not needed, view-original is shown, including when there
        // is no serial number and no snapshot.
        if (showNoDataFlex) {
            this.getView().setVisible(Boolean.TRUE, "no_data_flex");
        } else {
            this.getView().setVisible(Boolean.FALSE, "no_data_flex");
            this.getView().setVisible(Boolean.TRUE, VIEW_ORIGINAL_FILE);
        }

        // Written last, so it includes any file fields setFileInfo added after invoiceInit was
        // cached.
        this.getPageCache().put(INVOICE_CACHE_KEY, invoice.toJSONString());

    }

    /**
     * Looks up the stored file record by serial number; only a record with a non-empty
     * snapshot_url counts. Its fields are copied into the given JSON through the converter's
     * setFileField, which mutates the caller's object, and true is returned. Otherwise the JSON is
     * untouched and false is returned.
     */
    private boolean setFileInfo(JSONObject invoice) {
        String serialNo = invoice.getString("serialNo");
        DynamicObject fileDynamicObject = this.invoiceCollectService.getFileBySerial(serialNo);
        if (null != fileDynamicObject && StringUtils.isNotEmpty(fileDynamicObject.getString("snapshot_url"))) {
            logger.info("从数据库中拉取得文件信息为：" + fileDynamicObject);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, null);
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(fileDynamicObject);
            convertService.setFileField(invoice, fileMap);
            return true;
        }
        return false;
    }

    /**
     * Sends one image description to the custom control: the preview URL, omitted when url is
     * empty, plus rotation, pixel and region, along with the page id and flex target. fileType "1"
     * switches displayFlag from cuteImage to showOther. The timestamp makes each payload differ,
     * even for the same image.
     */
    private void showInvoiceInfo(String url, String rotateDeg, String pixel, String region, String fileType) {
        List<Map<String, Object>> urlList = new ArrayList<>();
        Map<String, Object> urlMap = new HashMap<>();
        if (StringUtils.isNotEmpty(url)) {
            urlMap.put("url", UrlServiceUtils.getAttachmentPreviewUrl(url));
        }
        urlMap.put("rotateDeg", rotateDeg);
        urlMap.put("pixel", pixel);
        urlMap.put("region", region);
        urlList.add(urlMap);
        CustomControl customcontrol = this.getControl("customcontrolap");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_flex_show");
        map.put("displayFlag", "cuteImage");
        if (StringUtils.equals(fileType, "1")) {
            map.put("displayFlag", "showOther");
        }
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
    }

    /**
     * Shows either the create-image button or view-original, and hides the other.
     */
    private void isShowCreateImg(Boolean value) {
        this.getView().setVisible(value, CREATE_IMAGE_FILE);
        this.getView().setVisible(!value, VIEW_ORIGINAL_FILE);
    }


    /**
     * Resets the attachment tab, then hides every invoice field control, so initView only re-shows
     * the current type's fields.
     */
    private void initHiding() {
        showAttachTab();
        //全部字段加入隐藏集合
        Set<String> allInvoiceField = InvoiceCollectField.getAllInvoiceField();
        this.getView().setVisible(Boolean.FALSE, allInvoiceField.toArray(new String[allInvoiceField.size()]));

    }

    /**
     * Starts on the invoice panel and keeps the attachment tab only when the serial number has
     * type "3" relations; otherwise, including when there is no serial number, the tab is hidden.
     */
    private void showAttachTab() {
        this.getView().setVisible(Boolean.FALSE, "flexpanelap_atach");
        this.getView().setVisible(Boolean.TRUE, "flexpanelap");

        String serialNo = getSerialNo();
        if (StringUtils.isNotBlank(serialNo)) {
            QFilter attachFilter = new QFilter("relation_id", QCP.equals, serialNo);
            QFilter typeFilter = new QFilter("relation_type", QCP.equals, "3");

            DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation", "id,attach_id", new QFilter[]{attachFilter, typeFilter});
            if (!CollectionUtils.isEmpty(collect)) {
                return;
            }
        }
        this.getView().setVisible(Boolean.FALSE, "tab_attach");
    }

    /**
     * Reads the form's custom parameters, not the page cache, so it works before initView has
     * cached anything. With an invoice parameter it returns that JSON's serialNo, which may be
     * null, without falling back. Otherwise it returns the serialNo parameter, or null.
     */
    private String getSerialNo() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object invoiceBody = customParams.get(INVOICE_CACHE_KEY);
        Object editSerialNo = customParams.get("serialNo");
        JSONObject invoice = new JSONObject();
        if (invoiceBody != null) {
            invoice = JSONObject.parseObject(invoiceBody.toString());
            return invoice.getString("serialNo");
        } else if (editSerialNo != null) {
            return editSerialNo.toString();
        }
        return null;
    }

}
