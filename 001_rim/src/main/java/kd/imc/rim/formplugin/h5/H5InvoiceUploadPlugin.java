/*
 * Drives a mobile H5 page where users upload invoice files, has each file recognised and checked,
 * and shows one card row per file with success, failure and duplicate markers. Files arrive either
 * in the page's opening parameters or in "cameraUpload" client events, and pass through
 * recognitionAndCheck into freshCardInvoice or a failure row. After that, refreshCount rebuilds
 * the header totals. The page cache entry "invoiceArrayCache" holds a JSON array whose slot index
 * matches the card entry row index, so every row insert or delete is mirrored there; refreshCount
 * also writes "invoiceSerialNos" and "failCount", which submit reads to hand invoice and
 * attachment ids back. Child forms that edit or operate on a row report back through
 * closedCallBack, and an "interval" custom event applies pending row updates from the page cache.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MobileIndexMinUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

/**
 * H5页面上传
 */
public class H5InvoiceUploadPlugin extends AbstractFormPlugin implements UploadListener, CellClickListener {

    /**
     * Shared logger; upload payloads, business parameters and recognition results are all logged
     * at info level.
     */
    private static Log logger = LogFactory.getLog(H5InvoiceUploadPlugin.class);

    /**
     * Key used for the card entry control, the model entry rows and client control method calls
     * alike; rows in this entry line up one-to-one with slots in the "invoiceArrayCache" page
     * cache array.
     */
    private static final String INVOICE_ENTITY = "invoice_entity";

    /**
     * Wires row taps on the invoice card entry to cellClick and the two buttons to click; without
     * this registration neither handler is reached.
     */
    @Override
    public void registerListener(EventObject e) {
        CardEntry cardEntry = this.getControl(INVOICE_ENTITY);
        cardEntry.addCellClickListener(this);
        this.addClickListeners("submit_button", "operation");
    }


    /**
     * Sets up the upload and polling controls first, then processes any files handed over in the
     * opening parameters so their rows exist as soon as the page shows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        CustomControl customcontrol = this.getControl("customcontrolap");
        // The Boolean.FALSE flag and the "add_continue" key are interpreted inside
        // InvoiceAttachCaremaService.
        attachService.initH5InvoiceUpload(Boolean.FALSE, customcontrol, "add_continue");
        //间隔轮询初始化
        CustomControl customInterval = this.getControl("custom_interval");
        // Polling is started on the "custom_interval" control; customEvent handles the events
        // named "interval" and applies any pending notifyData.
        ScannerService.startInterval(customInterval);

        // With no custom parameters nothing is recognised here, and the page waits for client
        // uploads.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            logger.info("初始化发票识别列表：" + customParams);

            //获取前端传来的文件地址，调用识别+查验接口
            JSONArray fileArray = new JSONArray();
            if (customParams.get("fileArray") != null) {
                // fileArray arrives as a JSON string; when it is absent the empty array is kept,
                // so recognitionAndCheck processes nothing but still runs refreshCount to set the
                // empty state.
                fileArray = JSON.parseArray(customParams.get("fileArray").toString());
            }
            // When the caller supplied "resource", the whole parameter map plus the H5 upload
            // collect_type becomes the cached business parameters, and getBusinessParam then
            // reuses it instead of building its own.
            if (customParams.get("resource") != null) {
                JSONObject businessParam = new JSONObject(customParams);
                businessParam.put("collect_type", CollectTypeEnum.H5_UPLOAD.getCode());
                logger.info("parentBusinessParam:" + businessParam);
                this.getView().getPageCache().put("fpzs_param_cache", businessParam.toJSONString());
            }
            recognitionAndCheck(fileArray, getBusinessParam());
        }
    }

    /**
     * Returns the business parameters sent with each recognition call. They come from the
     * "fpzs_param_cache" page cache entry if present; otherwise FpzsMainService.cacheCustomParam
     * is called and the same key is read back, so this path depends on that call filling the key.
     * A non-empty sourceSys overrides resource. For example, a cached {"sourceSys":"X"} returns
     * {"sourceSys":"X","resource":"X"}.
     */
    private JSONObject getBusinessParam() {
        JSONObject businessParam = new JSONObject();
        if (this.getPageCache().get("fpzs_param_cache") != null) {
            businessParam = JSON.parseObject(this.getPageCache().get("fpzs_param_cache"));
        } else {
            FpzsMainService.cacheCustomParam(this);
            businessParam = JSON.parseObject(this.getPageCache().get("fpzs_param_cache"));
            businessParam.put("collect_type", CollectTypeEnum.H5_UPLOAD.getCode());
        }
        String sourceSys = businessParam.getString("sourceSys");
        if (!StringUtils.isEmpty(sourceSys)) {
            businessParam.put("resource", sourceSys);
        }
        logger.info("businessParam:" + businessParam);
        return businessParam;
    }


    /**
     * "operation" opens the operate list for the first selected row, using the JSON stored in its
     * invoice_data field; a row with no invoice_data opens nothing.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "submit_button":
                this.submit();
                break;
            case "operation":
                CardEntry cardEntry = (CardEntry) this.getView().getControl(INVOICE_ENTITY);
                int row = cardEntry.getSelectRows()[0];
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(INVOICE_ENTITY, row);
                Object invoice_data = entryRowEntity.get("invoice_data");
                if (invoice_data != null) {
                    JSONArray invoiceArray = JSON.parseArray(invoice_data.toString());
                    showOperateView(invoiceArray, row);
                }
                break;
            default:
                break;
        }

    }


    /**
     * Tapping a row opens its details. A non-empty fail_description is shown as an error and stops
     * there; otherwise a non-empty invoice_data opens the update form. Failure rows built in
     * recognitionAndCheck set fail_description but never invoice_data, so they always take the
     * first branch.
     */
    @Override
    public void cellClick(CellClickEvent e) {
        //点击行事件
        int row = e.getRow();
        CardEntry cardEntry = (CardEntry) e.getSource();
        IDataModel model = cardEntry.getModel();
        String key = cardEntry.getKey();
        DynamicObject entryRowEntity = model.getEntryRowEntity(key, row);
        if (ObjectUtils.isEmpty(entryRowEntity)) {
            this.getView().showErrMessage("找不到数据key:" + key + "，行数：" + row, "");
            return;
        }
        Object invoice_data = entryRowEntity.get("invoice_data");
        Object fail_description = entryRowEntity.get("fail_description");

        if (fail_description != null) {
            String failStr = fail_description.toString();
            if (StringUtils.isNotEmpty(failStr)) {
                //识别失败
                this.getView().showErrMessage(failStr, "识别失败");
                return;
            }
        }


        if (invoice_data != null) {
            String invoiceStr = invoice_data.toString();
            if (StringUtils.isNotEmpty(invoiceStr)) {
                JSONArray invoiceArray = JSON.parseArray(invoiceStr);
                this.showInvoiceUpdateView(invoiceArray, row);
                return;
            }
        }

    }


    @Override
    public void cellDoubleClick(CellClickEvent e) {
        //双击行事件
    }

    /**
     * Handles the results of the child forms. For "h5_operate" only operate "del" acts; for
     * "h5_inv_update" the row is removed only when the returned invoices list is empty. Each
     * removal deletes the entry row and the same index in invoiceArrayCache and then calls
     * refreshCount, which keeps row i and slot i aligned. For example, deleting row 1 of 3 moves
     * slot 2 down to 1 just as the entry row below it moves.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            // 单据操作页关闭
            if ("h5_operate".equals(closedCallBackEvent.getActionId())) {
                Map<String, Object> callBackData = (Map<String, Object>) returnData;
                if (callBackData.get("row") != null && callBackData.get("operate") != null) {
                    String operate = callBackData.get("operate").toString();
                    // row may come back as a number or as text; converting through toString and
                    // parseInt accepts both.
                    int row = Integer.parseInt(callBackData.get("row").toString());
                    if ("del".equals(operate)) {
                        this.getModel().deleteEntryRow(INVOICE_ENTITY, row);
                        if (null != this.getView().getPageCache().get("invoiceArrayCache")) {
                            JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
                            invoiceArrayCache.remove(row);
                            this.getView().getPageCache().put("invoiceArrayCache", invoiceArrayCache.toJSONString());
                        }
                        this.refreshCount();
                    }

                }
            }

            //单据更新页关闭
            else if ("h5_inv_update".equals(closedCallBackEvent.getActionId())) {
                Map<String, Object> callBackData = (Map<String, Object>) returnData;
                if (callBackData.get("row") != null && callBackData.get("invoices") != null) {
                    int row = Integer.parseInt(callBackData.get("row").toString());
                    JSONArray invoices = JSON.parseArray(callBackData.get("invoices").toString());
                    // A non-empty list leaves the row and its cache slot unchanged in this
                    // handler.
                    if (invoices.size() == 0) {
                        //修改删除该行行信息
                        this.getModel().deleteEntryRow(INVOICE_ENTITY, row);
                        if (null != this.getView().getPageCache().get("invoiceArrayCache")) {
                            JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
                            invoiceArrayCache.remove(row);
                            this.getView().getPageCache().put("invoiceArrayCache", invoiceArrayCache.toJSONString());
                        }
                        this.refreshCount();
                    }
                }
            }

            //预下载页面关闭
            else if ("import".equals(returnData) || "cancel".equals(returnData)) {
                // Reached only when the action id matches neither child form. A returned "import"
                // or "cancel" is passed up to this page's own parent, and the page closes.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    /**
     * "cameraUploadStart" turns the loading display on, and "cameraUpload" turns it off only after
     * recognitionAndCheck has returned for every file in the payload.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        // 监听事件
        if ("cameraUploadStart".equals(e.getEventName())) {
            setLoading(true);
        } else if ("cameraUpload".equals(e.getEventName())) {
            logger.info("H5上传数据：" + eventArgs);
            // The payload's "fileArray" has the same item shape as the opening parameter: name,
            // url and status for each file.
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray fileArray = uploadData.getJSONArray("fileArray");
            recognitionAndCheck(fileArray, getBusinessParam());
            setLoading(false);
        } else if ("interval".equals(e.getEventName())) {
            // The notification is removed from the cache before it is applied, so each one is
            // handled on a single tick; an absent entry makes the tick a no-op. The payload is
            // {row, invoiceArray}. An empty invoiceArray deletes the row and its cache slot;
            // otherwise freshCardInvoice redraws the row with a null url and name, which takes the
            // preview from the invoice data and skips duplicate detection.
            String notifyDataStr = this.getView().getPageCache().get("notifyData");
            this.getView().getPageCache().remove("notifyData");
            if (StringUtils.isNotEmpty(notifyDataStr)) {
                JSONObject notifyData = JSON.parseObject(notifyDataStr);
                int row = notifyData.getIntValue("row");
                JSONArray invoiceArray = notifyData.getJSONArray("invoiceArray");
                //刷新界面
                if (invoiceArray.size() == 0) {
                    this.getModel().deleteEntryRow(INVOICE_ENTITY, row);
                    if (null != this.getView().getPageCache().get("invoiceArrayCache")) {
                        JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
                        invoiceArrayCache.remove(row);
                        this.getView().getPageCache().put("invoiceArrayCache", invoiceArrayCache.toJSONString());
                    }
                } else {
                    freshCardInvoice(invoiceArray, row, null, null);
                }
                this.refreshCount();

            }
        }
    }

    /**
     * Opens the update form floating over this page with the row's invoices, its row index, this
     * page id and the business parameters. showAttach is forwarded from this page's own opening
     * parameters and is null when there were none. The "h5_inv_update" callback id routes the
     * result back into closedCallBack.
     */
    private void showInvoiceUpdateView(JSONArray invoiceArray, int row) {
        //单据更新页
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        //传递参数给弹窗页面
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object showAttach = null;
        if (customParams != null) {
            showAttach = customParams.get("showAttach");
        }
        Map<String, Object> formParams = new HashMap<>(8);
        formParams.put("invoices", invoiceArray);
        formParams.put("row", row);
        formParams.put("parentPageId", this.getView().getPageId());
        formParams.put("businessParam", getBusinessParam());
        formParams.put("showAttach", showAttach);
        showParameter.setCustomParams(formParams);
        showParameter.setFormId("rim_h5_inv_update");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(this, "h5_inv_update");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the operate list modally with only invoices and row; its result comes back under
     * "h5_operate", where only a "del" operate changes anything.
     */
    private void showOperateView(JSONArray invoiceArray, int row) {
        //单据操作页
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        //传递参数给弹窗页面
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("invoices", invoiceArray);
        customParams.put("row", row);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_h5_operate_list");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "h5_operate");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * For each file: re-upload files already under this client's context path, work out a file
     * name, reject unsupported types with a message, and process only items whose status is
     * "success". A successful result with data adds a row filled by freshCardInvoice. A result
     * carrying only "attach" is treated as a goods list and adds no row. Anything else adds a
     * failure row. refreshCount runs once after the whole loop.
     */
    private void recognitionAndCheck(JSONArray fileArray, JSONObject businessParam) {
        IPageCache pageCahce = this.getView().getPageCache();
        //fileArray的类型为发票类型 OFD,PDF,其他
        for (int i = 0; i < fileArray.size(); i++) {
            JSONObject fileJson = fileArray.getJSONObject(i);
            //http地址的文件先下载再上传
            dealHttpUrl(fileJson);

            // With no name given, the name is the URL text after the last File.separator; with "/"
            // as separator, "a/b/inv.pdf" gives "inv.pdf".
            String fileName = fileJson.getString("name");
            if (StringUtils.isEmpty(fileName)) {
                String fileUrl = fileJson.getString("url");
                String testUrl = "";
                if (StringUtils.isNotEmpty(fileUrl)) {
                    testUrl = UrlService.getAttachmentFullUrl(fileUrl);
                }
                logger.info("1当前url的地址:{},测试地址：{}", fileUrl, testUrl);
                int separator = fileUrl.lastIndexOf(File.separator) + 1;
                fileName = fileUrl.substring(separator);
            } else {
                String fileUrl = fileJson.getString("url");
                String testUrl = "";
                if (StringUtils.isNotEmpty(fileUrl)) {
                    testUrl = UrlService.getAttachmentFullUrl(fileUrl);
                }
                logger.info("2当前url的地址:{},测试地址：{}", fileUrl, testUrl);
            }

            //仅支持图片、pdf、ofd格式
            String lowerCaseName = fileName.toLowerCase();
            // The lower-cased name is used only for the type check and the message; the row and
            // setImageAp receive the name as given.
            String fileType = FileUtils.getFileType(lowerCaseName);
            // Seven types are accepted: ofd, pdf, png, bmp, jpg, jpeg and webp. Any other value
            // returned by FileUtils.getFileType only produces a message, and the loop moves on to
            // the next file.
            if (!"ofd".equals(fileType) && !"pdf".equals(fileType) && !"png".equals(fileType) && !"bmp".equals(fileType) && !"jpg".equals(fileType) && !"jpeg".equals(fileType) && !"webp".equals(fileType)) {
                getView().showMessage("只支持图片，pdf，ofd格式的文件，当前文件名：" + lowerCaseName);
            } else {
                // Items with any status other than "success" are skipped silently, with no row and
                // no message.
                String status = fileJson.getString("status");
                if ("success".equals(status)) {
                    String urlPath = fileJson.getString("url");
                    if (StringUtils.isEmpty(fileName)) {
                        fileName = urlPath.substring(urlPath.lastIndexOf('/') + 1, urlPath.length());
                    }
                    //调用发票识别接口
                    JSONObject invoiceResult = RecognitionCheckService.getInstance().recognitionCheckInvoice(urlPath, fileName, null, businessParam);
                    logger.info(urlPath + "RecognitionCheckService移动端识别查验结果：" + invoiceResult);
                    // Only errcode "0000" with a non-empty data array gives an invoice row.
                    // createNewEntryRow returns the new row index, which also becomes this file's
                    // cache slot.
                    if ("0000".equals(invoiceResult.getString("errcode")) && null != invoiceResult.get("data") && invoiceResult.getJSONArray("data").size() > 0) {
                        int rowIndex = this.getModel().createNewEntryRow(INVOICE_ENTITY);
                        this.getModel().setValue("invoice_name", fileName, rowIndex);

                        //识别查验数据
                        JSONArray recognitionData = invoiceResult.getJSONArray("data");
                        freshCardInvoice(recognitionData, rowIndex, urlPath, fileName);
                    } else if ("0000".equals(invoiceResult.getString("errcode")) && invoiceResult.get("attach") != null && invoiceResult.getJSONArray("attach").size() > 0) {
                        //识别出的销货清单
                        JSONArray attachArray = invoiceResult.getJSONArray("attach");
                        // A goods list adds neither a card row nor a cache slot, so rows and slots
                        // stay aligned.
                        handleAttachList(attachArray);
                    } else {
                        // Failure row: it hides the status panels and toasts, stores the
                        // description in fail_description so cellClick can show it, and previews
                        // the uploaded file itself.
                        int rowIndex = this.getModel().createNewEntryRow(INVOICE_ENTITY);
                        this.getModel().setValue("invoice_name", fileName, rowIndex);
                        CardEntry cardEntry = this.getView().getControl(INVOICE_ENTITY);
                        cardEntry.setChildVisible(false, rowIndex, "cardentryflexpanelap3");
                        cardEntry.setChildVisible(false, rowIndex, "red_toast");
                        cardEntry.setChildVisible(false, rowIndex, "yellow_toast");
                        cardEntry.setChildVisible(false, rowIndex, "cardentryflex_success");
                        this.getModel().setValue("fail_description", invoiceResult.getString("description"), rowIndex);
                        //图片地址urlPath
                        String url = UrlService.getAttachmentPreviewUrl(urlPath);
                        setImageAp(rowIndex, url, fileName);

                        JSONArray invoiceArrayCache = null;
                        String invoiceCache = pageCahce.get("invoiceArrayCache");
                        if (null != invoiceCache) {
                            invoiceArrayCache = JSON.parseArray(invoiceCache);
                        } else {
                            invoiceArrayCache = new JSONArray();
                        }
                        // The slot holds a single object with failDescription and no serialNo.
                        // refreshCount therefore counts it once in invoiceCount and once in
                        // failCount, and that failCount then blocks submit.
                        JSONArray invoiceData = new JSONArray();
                        JSONObject failData = new JSONObject();
                        failData.put("failDescription", invoiceResult.getString("description"));
                        invoiceData.add(failData);
                        // fastjson's JSONArray.set pads with null entries when rowIndex is past
                        // the end, so the slot always lands at the row's own index.
                        invoiceArrayCache.set(rowIndex, invoiceData);
                        pageCahce.put("invoiceArrayCache", invoiceArrayCache.toJSONString());
                    }
                }
            }
        }

        //更新卡片头部信息
        this.refreshCount();

    }

    /**
     * Only reports. For each goods-list item it looks in invoiceArrayCache for an invoice with the
     * same invoiceNo and invoiceCode, then shows one notification saying whether a match was
     * found; nothing is written. If the cache is missing or empty, it asks for the invoice first
     * and returns without checking the remaining items.
     */
    private void handleAttachList(JSONArray attachArray) {
        if (attachArray == null || attachArray.size() == 0) {
            return;
        }
        for (int i = 0; i < attachArray.size(); i++) {
            JSONObject attach = attachArray.getJSONObject(i);
            String listInvoiceCode = attach.getString("invoiceCode");
            String listInvoiceNo = attach.getString("invoiceNo");
            JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
            if (invoiceArrayCache == null || invoiceArrayCache.size() == 0) {
                this.getView().showTipNotification("请先上传发票，再上传销货清单");
                return;
            }
            boolean existInvoice = false;
            for (int j = 0; j < invoiceArrayCache.size(); j++) {
                JSONArray invoiceArray;
                // A slot that cannot be read as an array is skipped rather than ending the search.
                try {
                    invoiceArray = invoiceArrayCache.getJSONArray(j);
                } catch (Exception e) {
                    //如果获取单据识别校验结果格式不对
                    continue;
                }
                if (invoiceArray == null || invoiceArray.size() == 0) {
                    continue;
                }
                boolean isBreak = false;
                for (int k = 0; k < invoiceArray.size(); k++) {
                    JSONObject invoice = invoiceArray.getJSONObject(k);
                    String invoiceNo = invoice.getString("invoiceNo");
                    String invoiceCode = invoice.getString("invoiceCode");
                    // 识别失败的行没有发票号码和代码
                    if (invoiceNo != null && invoiceNo.equals(listInvoiceNo)
                            && invoiceCode != null && invoiceCode.equals(listInvoiceCode)) {
                        existInvoice = true;
                        isBreak = true;
                        break;
                    }
                }
                if (isBreak) {
                    break;
                }
            }
            if (existInvoice) {
                this.getView().showTipNotification("已成功将销货清单关联至对应发票，可在发票详情的附件中查看");
            } else {
                this.getView().showTipNotification("列表中找不到销货清单对应的发票，请先上传该销货清单的发票");
            }
        }
    }

    /**
     * Rebuilds header totals from invoiceArrayCache rather than from the entry rows. Each object
     * in each slot counts as one invoice and adds its totalAmount, rounded half-up to 2 places
     * after each addition; each object without a serialNo also counts as a failure. Example: slot
     * 0 [{S1,"10.00"},{S2,"5.50"}] and slot 1 [{S3,"2.25"}] give 3 invoices, 17.75, failCount 0
     * and invoiceSerialNos "S1,S2,S3".
     */
    private void refreshCount() {
        int invoiceCount = 0;//发票数量
        int attachCount = 0;//附件数量
        BigDecimal invoiceTotalAmount = new BigDecimal("0.00");//发票金额

        List<String> invoiceSerialNos = new ArrayList<>();
        int failCount = 0;//失败数量
        if (null != this.getView().getPageCache().get("invoiceArrayCache")) {
            JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
            for (int cacheIndex = 0; cacheIndex < invoiceArrayCache.size(); cacheIndex++) {
                JSONArray invoiceArray = new JSONArray();
                try {
                    invoiceArray = invoiceArrayCache.getJSONArray(cacheIndex);
                } catch (Exception e) {
                    //如果获取单据识别校验结果格式不对
                    continue;
                }
                if (invoiceArray == null) {
                    continue;
                }
                List<String> serialNos = new ArrayList<>();
                for (int invoiceIndex = 0; invoiceIndex < invoiceArray.size(); invoiceIndex++) {
                    JSONObject invoice = invoiceArray.getJSONObject(invoiceIndex);
                    invoiceCount++;
                    BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoice.getString("totalAmount"));
                    invoiceTotalAmount = invoiceTotalAmount.add(totalAmount).setScale(2, BigDecimal.ROUND_HALF_UP);

                    if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
                        serialNos.add(invoice.getString("serialNo"));
                        invoiceSerialNos.add(invoice.getString("serialNo"));
                    } else {
                        failCount++;
                    }
                }

                List<Long> attachIds = getAttachListBySerialNos(serialNos);
                // Patches the attachment count inside the row's success_count text. It keeps the
                // text before "附件", inserts the fresh count, and keeps the text from the first
                // character with code 65509 onward. Both positions must be above 0, or the text
                // stays as it is. The row is addressed by cacheIndex, so this relies on slot i
                // being row i.
                String oldCountMsg = getModel().getValue("success_count", cacheIndex).toString();
                int start = oldCountMsg.indexOf("附件");
                int end = oldCountMsg.indexOf(65509);
                if (start > 0 && end > 0) {
                    String newCountMsg = oldCountMsg.substring(0, start).concat("附件" + attachIds.size() + "张,").concat(oldCountMsg.substring(end));
                    getModel().setValue("success_count", newCountMsg, cacheIndex);
                }

                attachCount += attachIds.size();
            }
        }
        Label invoicecount_label = this.getControl("invoicecount_label");
        invoicecount_label.setText(invoiceCount + "");

        Label invoicetotalamount_label = this.getControl("invoicetotalamount_label");
        invoicetotalamount_label.setText(BigDecimalUtil.decimalFormat(invoiceTotalAmount));

        Label attachcount_label = this.getControl("attachcount_label");
        attachcount_label.setText(attachCount + "");

        int rowCount = this.getModel().getEntryRowCount(INVOICE_ENTITY);
        if (rowCount > 0) {
            this.getView().setVisible(Boolean.FALSE, "data_empty");
        } else {
            this.getView().setVisible(Boolean.TRUE, "data_empty");
        }

        // The joined, comma-separated list is what submit splits back into serial numbers;
        // failCount is read there to block submission.
        this.getView().getPageCache().put("invoiceSerialNos", invoiceSerialNos.stream().filter(StringUtils::isNotEmpty).collect(Collectors.joining(",")));
        this.getView().getPageCache().put("failCount", failCount + "");

    }

    /**
     * The order of steps matters: launch context first, then id lookup, then the failure check.
     * Opened from rim_inv_collect_mobile directly, or from a rim* parent whose own parent is that
     * form, the page only closes, returning nothing. Any failure counted by refreshCount stops
     * submission with an error. Otherwise the ids go to the workbench or back to the parent.
     */
    private void submit() {
        Map<String, Object> customParams = new HashMap<>(2);
        Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>(2);
        String invoiceSerialNos = this.getView().getPageCache().get("invoiceSerialNos");
        List<Long> attachIds = new ArrayList<>();
        boolean min;
        // min is true when MobileIndexMinUtils.mobileIndex finds a page id for this view; it
        // selects the workbench path below.
        String pageId = MobileIndexMinUtils.mobileIndex(this.getView());
        if (pageId != null) {
            // 发票工作台入口
            min = true;
        } else {
            min = false;
        }

        // 收票登录移动端进入，添加完成直接返回
        boolean invCollect = false;
        String parentViewId = this.getView().getFormShowParameter().getParentFormId();
        String parentPAGEID = this.getView().getFormShowParameter().getParentPageId();

        //判断父页面是否为rim开头
        if (parentViewId != null && parentViewId.startsWith("rim")) {
            invCollect = StringUtils.equals(("rim_inv_collect_mobile"), parentViewId);
            if (invCollect) {
                this.getView().close();
                return;
            } else {
                //查看父页面的父页面
                IFormView parentView = this.getView().getViewNoPlugin(parentPAGEID);
                // Looks one level higher: the parent view, fetched without plugins, is closed
                // together with this page when its own parent is the collect form.
                String parentParentId = parentView.getFormShowParameter().getParentFormId();
                if (parentParentId != null && StringUtils.equals(("rim_inv_collect_mobile"), parentParentId)) {
                    parentView.close();
                    this.getView().close();
                    return;
                }

            }

        }


        if (StringUtils.isNotEmpty(invoiceSerialNos)) {
            List<String> serialNos = Arrays.asList(invoiceSerialNos.split(","));

            // Ids are resolved from the serial numbers cached by the last refreshCount; serials
            // that no longer match a rim_invoice record drop out.
            invoiceIds = getInvoiceMapBySerialNos(serialNos);

            attachIds = getAttachListBySerialNos(serialNos);
        }


        if (getView().getPageCache().get("failCount") != null && Integer.parseInt(this.getView().getPageCache().get("failCount")) > 0) {
            getView().showErrorNotification("导入失败，请点击查看失败发票");
            return;
        }

        //发票id为空
        if (invoiceIds.isEmpty()) {

            // With no ids, the notification says nothing could be added; the page then closes
            // unless it came from the workbench.
            this.getView().showSuccessNotification("没有可用发票添加！");
            if (!(min || invCollect)) {
                this.getView().close();
            }
        } else {//存在
            if (min) {
                //页面自定义参数
                Map<String, Object> params = FpzsMainService.getCustomParam(getView().getPageId());
                // indexPageId comes from this page's custom parameters and is the page passed to
                // addSelected with the ids before the "push_pc" operation runs.
                String indexPageId = (String) params.get("indexPageId");
                AbstractOperateService.addSelected(indexPageId, invoiceIds, attachIds);
                AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
                operate.operate();
            } else {
                // invoiceIds maps invoice id to total amount in serial order; together with
                // attachIds it is returned to the parent.
                customParams.put("invoiceIds", invoiceIds);
                customParams.put("attachIds", attachIds);
                getView().returnDataToParent(customParams);
                this.getView().close();
            }
        }

    }

    /**
     * Finds attachment ids linked to the given serial numbers in rim_attach_relation with
     * relation_type "3", using a single query; an empty input returns an empty list without
     * querying. Rows with an empty attach_id are skipped. The list is not de-duplicated, so its
     * size counts every matching relation row.
     */
    private List<Long> getAttachListBySerialNos(List<String> serialNos) {
        List<Long> attachIds = new ArrayList<>();
        if (serialNos.size() == 0) {
            return attachIds;
        }
        QFilter relationFilter = new QFilter("relation_id",
                QCP.in, serialNos)
                .and("relation_type", QCP.equals, "3");

        DynamicObjectCollection relationObjects = QueryServiceHelper.query("rim_attach_relation",
                "attach_id", relationFilter.toArray());
        if (relationObjects.isEmpty()) {
            return attachIds;
        }

        for (DynamicObject relationObject : relationObjects) {
            if (ObjectUtils.isEmpty(relationObject)) {
                continue;
            }
            Long attachId = relationObject.getLong("attach_id");
            if (ObjectUtils.isEmpty(attachId)) {
                continue;
            }

            attachIds.add(attachId);
        }

        return attachIds;
    }

    /**
     * Resolves each serial number to its rim_invoice id and total_amount, one queryOne per serial;
     * blank or unmatched serials are skipped. The LinkedHashMap keeps input order, and a later
     * serial that resolves to an id already present overwrites that amount instead of adding an
     * entry.
     */
    private Map<Long, BigDecimal> getInvoiceMapBySerialNos(List<String> serialNos) {


        Map<Long, BigDecimal> invoiceMap = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(serialNos)) {
            return invoiceMap;
        }
        for (String serialNo : serialNos) {
            if (StringUtils.isEmpty(serialNo)) {
                continue;
            }
            QFilter serialFilter = new QFilter("serial_no", QCP.equals, serialNo);
            DynamicObject mainObject = QueryServiceHelper.queryOne("rim_invoice",
                    "id,total_amount", serialFilter.toArray());
            if (ObjectUtils.isEmpty(mainObject)) {
                continue;
            }

            Long mainId = mainObject.getLong("id");
            BigDecimal totalAmount = mainObject.getBigDecimal("total_amount");

            invoiceMap.put(mainId, totalAmount);
        }
        return invoiceMap;
    }


    /**
     * Draws one card row from recognition results, then stores the final invoice list both in the
     * row's invoice_data and in its cache slot. Recognised entries with a serialNo are replaced by
     * freshly verified records; entries without one are kept as recognised and count as failures.
     * The method serves both new uploads (url and name given) and redraws from the interval event
     * (both null).
     */
    private void freshCardInvoice(JSONArray recognitionData, int rowIndex, String uploadUrl, String fileName) {
        CardEntry cardEntry = this.getView().getControl(INVOICE_ENTITY);

        logger.info("识别查验数量：{}", recognitionData.size());
        //先设置该卡片所有面板可见性为false,然后在按录入结果去匹配
        cardEntry.setChildVisible(false, rowIndex, "success_flexpanelap");
        cardEntry.setChildVisible(false, rowIndex, "fail_flexpanelap");
        cardEntry.setChildVisible(false, rowIndex, "cardentryflexpanelap3");
        cardEntry.setChildVisible(false, rowIndex, "red_toast1");
        cardEntry.setChildVisible(false, rowIndex, "red_toast2");
        cardEntry.setChildVisible(false, rowIndex, "red_toast3");
        cardEntry.setChildVisible(false, rowIndex, "yellow_toast");
        cardEntry.setChildVisible(false, rowIndex, "cardentryflex_fail");

        JSONArray invoiceData = new JSONArray();
        int successCount = 0;//成功数量
        BigDecimal successTotalAmount = new BigDecimal("0");//成功金额
        int failCount = 0;//失败数量
        BigDecimal failTotalAmount = new BigDecimal("0");//失败金额
        String previewUrl = "";
        List<String> serialNos = new ArrayList<>();
        String checkFailMsg = null;//查验失败类型
        Map<String, Long> seqMap = new HashMap<>(recognitionData.size());
        // Example: A(seq 1, S1, 100), B(seq 2, no serial, 20) and C(seq 3, S2, 50) give success 2
        // for 150, failure 1 for 20, and invoiceData starting as [B].
        for (int invoiceIndex = 0; invoiceIndex < recognitionData.size(); invoiceIndex++) {
            JSONObject invoice = recognitionData.getJSONObject(invoiceIndex);
            String serialNo = invoice.getString("serialNo");
            if (StringUtils.isNotEmpty(serialNo)) {
                serialNos.add(serialNo);
                seqMap.put(serialNo, invoice.getLong("uploadSeq"));
                successCount++;
                successTotalAmount = successTotalAmount.add(BigDecimalUtil.transDecimal(invoice.getString("totalAmount")));
            } else {
                invoiceData.add(invoice);

                failCount++;
                failTotalAmount = failTotalAmount.add(BigDecimalUtil.transDecimal(invoice.getString("totalAmount")));
            }

            //预览图片链接
            if (StringUtils.isNotEmpty(invoice.getString("kdcloudUrl"))) {
                // The preview link comes from the last entry with a kdcloudUrl, or else a
                // downloadUrl; it is used only when no upload url and name were passed in.
                previewUrl = invoice.getString("kdcloudUrl");
            } else if (StringUtils.isNotEmpty(invoice.getString("downloadUrl"))) {
                previewUrl = invoice.getString("downloadUrl");
            }
        }
        if (serialNos.size() > 0) {
            // Verified records take the place of the recognised ones. Their invoiceType is mapped
            // through InputInvoiceTypeEnum, and uploadSeq is copied back from seqMap by serialNo
            // so the recognition order can be restored.
            JSONArray list = VerifyUtil.verifyBySerialNos(new HashMap<>(), serialNos, true);
            for (int listIndex = 0; listIndex < list.size(); listIndex++) {
                JSONObject invoice = list.getJSONObject(listIndex);
                // 标准发票类型转为网络版发票类型
                invoice.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
                Long seq = seqMap.get(invoice.getString("serialNo"));
                invoice.put("uploadSeq", seq);
                // Verified records are appended after the unverified ones; the sort that follows
                // turns the example into [A', B, C'] by uploadSeq 1, 2, 3. Sorting happens only
                // when some entry verified, and it needs every entry's uploadSeq to be non-null.
                invoiceData.add(invoice);
            }
            // 按识别顺序排序
            invoiceData.sort((o1, o2) -> ((JSONObject) o1).getLong("uploadSeq").compareTo(((JSONObject) o2).getLong("uploadSeq")));
        }

        // This count is placed between "附件" and the amount in success_count, which is the spot
        // refreshCount later patches.
        List<Long> attachIds = getAttachListBySerialNos(serialNos);

        if (successCount > 0) {
            cardEntry.setChildVisible(true, rowIndex, "success_flexpanelap");
            this.getModel().setValue("success_count", "成功:" + successCount + "张," +
                    "附件" + attachIds.size() + "张," +
                    "￥" + BigDecimalUtil.decimalFormat(successTotalAmount) + "", rowIndex);
        }
        if (failCount > 0) {
            cardEntry.setChildVisible(true, rowIndex, "fail_flexpanelap");
            cardEntry.setChildVisible(true, rowIndex, "cardentryflexpanelap3");
            cardEntry.setChildVisible(true, rowIndex, "red_toast");
            this.getModel().setValue("fail_count", "失败:" + failCount + "张," + "￥" + BigDecimalUtil.decimalFormat(failTotalAmount) + "", rowIndex);
        }

        // New uploads preview the uploaded file under its own name. Redraws preview the invoice's
        // own link, and the name passed is the URL tail including its leading "/".
        if (StringUtils.isNotEmpty(uploadUrl) && StringUtils.isNotEmpty(fileName)) {
            String url = UrlService.getAttachmentPreviewUrl(uploadUrl);
            setImageAp(rowIndex, url, fileName);
        } else {
            //图片地址
            String url = UrlServiceUtils.getAttachmentPreviewUrl(previewUrl);
            String previewFileName = url.substring(url.lastIndexOf('/'));
            setImageAp(rowIndex, url, previewFileName);
        }

        logger.info("合规性校验后的发票上传结果" + invoiceData.toJSONString());

        // Builds the red toast suffix. Any check_status verify result gives "1", an entry with
        // neither verifyResult nor serialNo gives "2", and both kinds together give "3". For
        // example, one check_status failure plus one unrecognised entry shows red_toast3.
        for (int n = 0; n < invoiceData.size(); n++) {
            JSONObject invoice = invoiceData.getJSONObject(n);
            if (ObjectUtils.isEmpty(invoice)) {
                continue;
            }
            JSONArray verifyArray = invoice.getJSONArray("verifyResult");
            if (verifyArray != null) {
                List<VerifyResultDto> resultList = JSON.parseArray(verifyArray.toJSONString(), VerifyResultDto.class);
                //判断校验结果是否返回失败，是的话标记该发票已失败
                if (resultList.size() > 0) {
                    for (int resultIndex = 0; resultIndex < resultList.size(); resultIndex++) {
                        VerifyResultDto verifyResultDto = resultList.get(resultIndex);
                        if ("check_status".equals(verifyResultDto.getConfigType())) {
                            //失败类型字符串：1：查验失败；2：必填字段；3：查验失败+必填字段；
                            if (checkFailMsg == null) {
                                checkFailMsg = "1";
                            } else if (!"1".equals(checkFailMsg)) {
                                checkFailMsg = "3";
                            }
                        }
                    }
                }
            } else if (StringUtils.isEmpty(invoice.getString("serialNo"))) {
                //流水号为空也标记为失败
                //失败类型字符串：1：查验失败；2：必填字段；3：查验失败+必填字段；
                if (checkFailMsg == null) {
                    checkFailMsg = "2";
                } else if (!"2".equals(checkFailMsg)) {
                    checkFailMsg = "3";
                }
            }
        }
        if (StringUtils.isNotEmpty(checkFailMsg)) {
            cardEntry.setChildVisible(true, rowIndex, "cardentryflexpanelap3");
            cardEntry.setChildVisible(true, rowIndex, "red_toast" + checkFailMsg);
        }


        //单据信息存入缓存
        this.getModel().setValue("invoice_data", invoiceData.toJSONString(), rowIndex);
        JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
        if (invoiceArrayCache == null || invoiceArrayCache.size() == 0) {
            invoiceArrayCache = new JSONArray();
        }
        //判断是否重复采集，只要有一张是重复的，则标记整单为重复采集
        if (uploadUrl != null && !CollectionUtils.isEmpty(serialNos)) {
            // Duplicate detection runs only for new uploads with at least one serial number. Any
            // existing slot holding one of this row's serial numbers marks the row "重复采集" with the
            // yellow toast. It runs before this row's slot is written, so a new row cannot match
            // itself.
            for (int i = 0; i < invoiceArrayCache.size(); i++) {
                if (CollectionUtils.isEmpty(invoiceArrayCache.getJSONArray(i))) {
                    continue;
                }
                Boolean containSameInvoice = Boolean.FALSE;
                for (int j = 0; j < invoiceArrayCache.getJSONArray(i).size(); j++) {
                    JSONObject invoice = invoiceArrayCache.getJSONArray(i).getJSONObject(j);
                    if (ObjectUtils.isEmpty(invoice)) {
                        continue;
                    }
                    String uploadedSerialNo = invoice.getString("serialNo");
                    if (serialNos.contains(uploadedSerialNo)) {
                        containSameInvoice = Boolean.TRUE;
                        break;
                    }
                }
                if (containSameInvoice) {
                    Label yellowLabel = this.getControl("yellow_toast");
                    yellowLabel.setText("重复采集");
                    cardEntry.setChildVisible(true, rowIndex, "yellow_toast");
                    cardEntry.setChildVisible(true, rowIndex, "cardentryflexpanelap3");
                    break;
                }
            }
        }
        // Writing the slot last keeps the cache in step with the row; for a redraw this replaces
        // the row's earlier slot.
        invoiceArrayCache.set(rowIndex, invoiceData);
        this.getView().getPageCache().put("invoiceArrayCache", invoiceArrayCache.toJSONString());
    }

    /**
     * Shows a file preview on a row. Names ending in "pdf" or "ofd" hide the image and set a
     * background icon on the card panel through a client control call; any other name puts the
     * preview URL into the imageap field. An empty URL leaves the row unchanged.
     */
    private void setImageAp(int rowIndex, String imageUrl, String fileName) {


        if (StringUtils.isEmpty(imageUrl)) {
            return;
        }
        imageUrl = UrlServiceUtils.getAttachmentPreviewUrl(imageUrl);

        ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);


        //Map本身就是引用，所以设置在一起
        Map<String, Object> pmap = new HashMap<>(2);
        //动态设置css样式
        Map<String, Object> propertiesMap = new HashMap<>(2);


        CardEntry cardEntry = this.getView().getControl(INVOICE_ENTITY);
        if (fileName.endsWith("pdf")) {
            cardEntry.setChildVisible(false, rowIndex, "imageap");
            propertiesMap.put("bgik", "url(\"icons/mobile/label/fpy_pdf.png?v=1.0\")");
            pmap.put("cardentryflexpanelap", propertiesMap);
            client.invokeControlMethod(INVOICE_ENTITY, "setCustomProperties", rowIndex, pmap);
        } else if (fileName.endsWith("ofd")) {
            cardEntry.setChildVisible(false, rowIndex, "imageap");
            propertiesMap.put("bgik", "url(\"icons/mobile/label/fpy_ofd.png?v=1.0\")");
            pmap.put("cardentryflexpanelap", propertiesMap);
            client.invokeControlMethod(INVOICE_ENTITY, "setCustomProperties", rowIndex, pmap);
        } else {
            this.getModel().setValue("imageap", imageUrl, rowIndex);
        }


    }


    /**
     * Sends the div id "flexpanelap6" and the visible flag to the dialog custom control as its
     * data, which switches the loading display on or off.
     */
    private void setLoading(boolean visible) {
        CustomControl customControlAp = this.getControl("dialog_customcontrolap");
        //创建参数对象
        JSONObject cameraUploadParam = new JSONObject();
        //设置参数(要执行的方法参数 参数对应的部分)
        cameraUploadParam.put("divId", "flexpanelap6");
        cameraUploadParam.put("operator", visible);
        customControlAp.setData(cameraUploadParam);
    }


    /**
     * 下载本平台http地址的文件并重新上传
     *
     * @param fileJson
     */
    private void dealHttpUrl(JSONObject fileJson) {
        if (fileJson == null) {
            return;
        }
        String fileUrl = fileJson.getString("url");
        // Only URLs under this client's full context path are downloaded and uploaded again. The
        // new URL is written back into fileJson, so the caller's later reads of "url" see it. If
        // the re-upload returns no URL, the original is kept.
        if (!StringUtils.isEmpty(fileUrl) && fileUrl.startsWith(RequestContext.get().getClientFullContextPath())) {
            String url = FileUtils.downLoadAndUpload(fileUrl, null, false);
            if (!StringUtils.isEmpty(url)) {
                fileJson.put("url", url);
            }
        }
    }
}
