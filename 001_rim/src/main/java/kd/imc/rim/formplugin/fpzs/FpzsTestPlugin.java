/*
 * Backs a test form that drives the invoice-assistant services from toolbar buttons, uploads and
 * grid hyperlinks. Toolbar keys either open modal child forms or call the FpzsService biz service
 * through DispatchServiceHelper and show its JSON reply. Opened forms get custom params built from
 * the header fields and from each row of the company_info entry. afterCreateNewData seeds
 * expenseid and expense_num, and most later actions send them along. closedCallBack turns invoice
 * data returned by child forms into entryentity rows. The operate method dispatches on the
 * "method" field with "param" as its argument, covering scheduled tasks, config cache, PDF
 * generation, bulk record updates and seal re-recognition.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.file.FileGenerateService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.service.PdfHandleService;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.SignatureUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * 发票助手测试
 */
public class FpzsTestPlugin extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener {
    /**
     * Used only by the updateCompanySeal paths, which log a failure and carry on instead of
     * throwing.
     */
    private static Log LOGGER = LogFactory.getLog(FpzsTestPlugin.class);

    /**
     * Without these registrations itemClick and afterUpload (toolbar "toolbarap") and
     * hyperLinkClick (grid "entryentity") would never be called on this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        Toolbar t = (Toolbar) this.getView().getControl("toolbarap");
        t.addUploadListener(this);

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both fields get the current epoch milliseconds, read by two separate calls, so they
        // usually hold the same number. These values become billId/billNo or expenseId in every
        // later request.
        this.getModel().setValue("expenseid", System.currentTimeMillis());
        this.getModel().setValue("expense_num", System.currentTimeMillis());
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each URL is checked in the attachment store before it is read. Only existing files get
        // the byte read, the originality check and the format conversion.
        Object[] urls = evt.getUrls();

        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // One JSONObject is reused for every URL, so with several uploads each key ends up holding
        // the values of the last file that wrote it.
        JSONObject ta = new JSONObject();
        for (Object url : urls) {
            String u = String.valueOf(url);
            ta.put("file", u);
            if (fileService.exists(u)) {
                String fileType = FileUtils.getFileType(u);
                // The three timings share one start point, so they are cumulative. For example, 40
                // ms to read, 10 ms to check and 200 ms to convert are recorded as getByte 40,
                // SignatureUtils 50 and convert 250.
                long begin = System.currentTimeMillis();
                byte[] byteArray = FileUtils.getByte(fileService.getInputStream(u));
                ta.put("getByte", System.currentTimeMillis() - begin);
                Boolean isOriginal = SignatureUtils.isOriginal(byteArray, fileType);
                ta.put("SignatureUtils", System.currentTimeMillis() - begin);
                ta.put("isOriginal", isOriginal);
                FileConvertResult fileConvertResult = FileConvertUtils.convert(byteArray, fileType);
                ta.put("convertResult", fileConvertResult);
                ta.put("convert", System.currentTimeMillis() - begin);
            }
        }
        this.getView().showMessage(ta.toJSONString());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Each key is tested in its own if. The keys are distinct, so one click runs at most one
        // branch. "save" and "submit" differ only in the status passed to saveInvoice ("1" versus
        // "30").
        String key = evt.getItemKey();
        if ("import".equals(key)) {
            importInvoice();
        }
        if ("edit".equals(key)) {
            FormShowParameter para = new FormShowParameter();
            Map<String, Object> customParam = new HashMap<>(8);
            // The serial number handed to the edit form is the tax_no value at row 0, not a
            // serial_no from the invoice grid.
            customParam.put("serialNo", (String) this.getModel().getValue("tax_no", 0));
            customParam.put("editAllow", Boolean.TRUE);
            customParam.put("resource", "发票助手4");
            para.setCaption("发票编辑");
            para.setCustomParams(customParam);
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setFormId("rim_inv_collect_edit");
            // The callback key equals the form id, and closedCallBack receives the child form's
            // return data when it closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_collect_edit");
            para.setCloseCallBack(closeCallBack);
            this.getView().showForm(para);
        }
        if ("view".equals(key)) {
            viewInvoice();
        }
        if ("savevoucher".equals(key)) {
            saveVoucher("");
        }
        if ("delete".equals(key)) {
            deleteInvoice();
        }
        if ("save".equals(key)) {
            saveInvoice("1");
        }
        if ("submit".equals(key)) {
            saveInvoice("30");
        }
        if ("query".equals(key)) {
            queryInvoice();
        }
        if ("socket".equals(key)) {
            socket();
        }
        if ("operate".equals(key)) {
            operate();
        }
        if ("del_attach".equals(key)) {
            showAttachDel();
        }
        if ("request_aws".equals(key)) {
            requestAws();
        }
    }

    /**
     * Sends a signed token request to the configured endpoint and shows whether it answered, along
     * with the HTTP status and body.
     */
    private void requestAws() {
        // The cache entry is removed before reading, so the request uses the config values as they
        // currently stand rather than a cached copy.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        Map<String, String> config = ImcConfigUtil.getValue("dim_imc_config_fpy");
        String tokenUrl = config.get("dim_imc_config_fpy_url") + "/base/oauth/token";
        String clientId = config.get("dim_imc_config_fpy_clientid");
        String proxy = config.get("dim_imc_config_fpy_proxy");
        String clientSecret = config.get("dim_imc_config_fpy_clientsecret");
        HttpClient httpClient = HttpUtil.getConnection(proxy);
        HttpPost httpPost = new HttpPost(tokenUrl);
        CloseableHttpResponse response = null;
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The signature is the MD5 hex of clientId + clientSecret + timestamp concatenated. The
        // secret itself is not put in the body, only the id, the signature and the same timestamp
        // string.
        String sign = MD5.md5Hex(clientId + clientSecret + timestamp);
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("client_id", clientId);
        jsonParam.put("sign", sign);
        jsonParam.put("timestamp", timestamp);
        String resultString = null;
        try {
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");
            StringEntity httpEntity = new StringEntity(jsonParam.toJSONString(), "UTF-8");
            httpPost.setEntity(httpEntity);
            response = (CloseableHttpResponse) httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The body is read as UTF-8 and then consumed so the entity is fully drained
                // before the response is closed.
                resultString = EntityUtils.toString(entity, "UTF-8");
                EntityUtils.consume(entity);
            }
            // Status 200 and status 500 both produce the "connected" message. Any other status
            // produces the "failed" message. An exception with no response at all goes to the
            // catch, which shows only the exception message.
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                this.getView().showMessage("连接成功[" + tokenUrl + "] statusCode[" + statusCode + "]" + resultString);
            } else {
                this.getView().showMessage("连接失败[" + tokenUrl + "] statusCode[" + statusCode + "]" + resultString);
            }
        } catch (Exception e) {
            this.getView().showMessage("连接失败[" + tokenUrl + "]" + "error" + e.getMessage());
        } finally {
            // Cleanup exceptions are swallowed so that they cannot replace the message already
            // shown. The request is aborted and released even after a successful read.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException ex) {
                // ignore
            }
            try {
                httpPost.abort();
                httpPost.releaseConnection();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The return data is cast to JSONObject. When it is null nothing happens. Otherwise each
        // element of its invoiceData array adds one entryentity row, copying serialNo, invoiceCode
        // and invoiceNo into serial_no, invoice_code and invoice_no. The whole result is then
        // shown.
        JSONObject result = (JSONObject) closedCallBackEvent.getReturnData();
        if (result != null) {
            Object obj = result.getJSONArray("invoiceData");
            if (obj != null) {
                List<Map<String, Object>> invoiceData = (List<Map<String, Object>>) obj;
                for (Map<String, Object> item : invoiceData) {
                    int index = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("serial_no", item.get("serialNo"), index);
                    this.getModel().setValue("invoice_code", item.get("invoiceCode"), index);
                    this.getModel().setValue("invoice_no", item.get("invoiceNo"), index);
                }
            }

            this.getView().showMessage(SerializationUtils.toJsonString(result));
        }
    }

    /**
     * Opens the rim_fpzs_main modal with bill identity, source markers, bill type, organization
     * and company list. On close, closedCallBack can append the returned invoices to the grid.
     */
    public void importInvoice() {
        FormShowParameter para = new FormShowParameter();
        Map<String, Object> customParam = new HashMap<>(8);
        customParam.put("billId", this.getModel().getValue("expenseid"));
        customParam.put("billNo", this.getModel().getValue("expense_num"));
        customParam.put("resource", "发票助手4");
        customParam.put("sourceSys", "fpzsTest");
        customParam.put("viewPage", "fpzsTest");
        customParam.put("entityId", "fpzsTest");

        DynamicObject bill_type = (DynamicObject) this.getModel().getValue("bill_type");
        if (bill_type != null) {
            // billType is the number of the selected bill type. When no bill type is chosen, the
            // key is left out rather than sent as null.
            customParam.put("billType", bill_type.getString("number"));
        }
        customParam.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("orgid")));

        String show = (String) this.getModel().getValue("show");
        // Only a show value of exactly "0" adds delete="2". Any other value, including null,
        // leaves the key absent.
        if ("0".equals(show)) {
            customParam.put("delete", "2");
        }

        // One map per company_info row, holding that row's tax_no as taxNo and company_name as
        // name. An empty entry sends an empty list. viewInvoice and hyperLinkClick build the same
        // list.
        List<Map<String, String>> companyInfo = new ArrayList<>(8);
        int rowCount = this.getModel().getEntryRowCount("company_info");
        for (int i = 0; i < rowCount; i++) {
            Map<String, String> row = new HashMap<>(8);
            row.put("taxNo", (String) this.getModel().getValue("tax_no", i));
            row.put("name", (String) this.getModel().getValue("company_name", i));
            companyInfo.add(row);
        }
        customParam.put("companyInfo", companyInfo);
        para.setCustomParams(customParam);

        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("rim_fpzs_main");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_main");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Opens rim_view_invoice as a modal for every invoice currently in the grid. This method sends
     * expenseId where the import form receives billId.
     */
    public void viewInvoice() {
        FormShowParameter para = new FormShowParameter();
        List<String> serialList = new ArrayList<>(8);
        DynamicObjectCollection invInfoEntitys = this.getModel().getEntryEntity("entryentity");
        // Each row's serial_no is collected in grid order. An empty grid still opens the form,
        // with an empty serialList.
        if (!CollectionUtils.isEmpty(invInfoEntitys)) {
            for (DynamicObject invInfo : invInfoEntitys) {
                serialList.add(invInfo.getString("serial_no"));
            }
        }

        DynamicObject bill_type = (DynamicObject) this.getModel().getValue("bill_type");
        Map<String, Object> customParam = new HashMap<>(8);

        if (bill_type != null) {
            customParam.put("billType", bill_type.getString("number"));
        }
        customParam.put("expenseId", this.getModel().getValue("expenseid"));
        customParam.put("sourceSys", "fpzsTest");
        customParam.put("viewPage", "fpzsTest");
        customParam.put("entityId", "fpzsTest");
        customParam.put("resource", "发票助手4");

        customParam.put("serialList", serialList);
        List<Map<String, String>> companyInfo = new ArrayList<>(8);
        int rowCount = this.getModel().getEntryRowCount("company_info");
        for (int i = 0; i < rowCount; i++) {
            Map<String, String> row = new HashMap<>(8);
            row.put("taxNo", (String) this.getModel().getValue("tax_no", i));
            row.put("name", (String) this.getModel().getValue("company_name", i));
            companyInfo.add(row);
        }

        customParam.put("companyInfo", companyInfo);
        para.setCustomParams(customParam);

        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("rim_view_invoice");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Calls FpzsService.save with the bill identity and one entry per grid row. The given status
     * is set both on the whole request and on every row, and deductionFlag is fixed to "1".
     */
    public void saveInvoice(String status) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("billId", this.getModel().getValue("expenseid"));
        param.put("billNo", this.getModel().getValue("expense_num"));
        param.put("sourceSys", "fpzsTest");
        param.put("viewPage", "fpzsTest");
        param.put("entityId", "fpzsTest");
        param.put("status", status);

        // The notification does not return, so the request is still built and sent when expenseid
        // is null.
        if (this.getModel().getValue("expenseid") == null) {
            this.getView().showErrorNotification("报销单id为空");
        }

        DynamicObject bill_type = (DynamicObject) this.getModel().getValue("bill_type");
        if (bill_type != null) {
            param.put("billType", bill_type.getString("number"));
        }

        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // An empty grid is treated as two rows, so the loop still reads serial_no at indexes 0 and
        // 1.
        if (rowCount == 0) {
            rowCount = 2;
        }

        List<Map<String, Object>> invoiceData = new ArrayList<>(2);
        for (int i = 0; i < rowCount; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("serialNo", this.getModel().getValue("serial_no", i));
            row.put("deductionFlag", "1");
            row.put("status", status);
            invoiceData.add(row);
        }
        param.put("invoiceData", invoiceData);
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "save", new Object[]{param});
        // The service reply is read as a JSONObject. Only errcode "0000" counts as success;
        // anything else shows the reply's description.
        if ("0000".equals(result.getString("errcode"))) {
            this.getView().showSuccessNotification("保存成功");
        } else {
            this.getView().showErrorNotification(result.getString("description"));
        }
    }

    /**
     * Opens the attachment-delete modal for this bill with queryDb set to true. No bill number or
     * bill type is passed, unlike the import and view forms.
     */
    public void showAttachDel() {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("rim_fpzs_attach_delete");
        Map<String, Object> customParam = new HashMap<>(4);
        customParam.put("billId", this.getModel().getValue("expenseid"));
        customParam.put("entityId", "fpzsTest");
        customParam.put("resource", "发票助手4");

        customParam.put("queryDb", Boolean.TRUE);
        para.setCustomParams(customParam);
        para.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_delete");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Calls FpzsService.delete with the same header parameters as saveInvoice but no invoice rows,
     * and shows the raw reply as JSON.
     */
    public void deleteInvoice() {
        Map<String, Object> param = new HashMap<>(8);
        param.put("billId", this.getModel().getValue("expenseid"));
        param.put("billNo", this.getModel().getValue("expense_num"));
        param.put("sourceSys", "fpzsTest");
        param.put("viewPage", "fpzsTest");
        param.put("entityId", "fpzsTest");

        // The notification does not return, so the delete call is made even when expenseid is
        // null.
        if (this.getModel().getValue("expenseid") == null) {
            this.getView().showErrorNotification("报销单id为空");
        }

        DynamicObject bill_type = (DynamicObject) this.getModel().getValue("bill_type");
        if (bill_type != null) {
            param.put("billType", bill_type.getString("number"));
        }

        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "delete", new Object[]{param});
        this.getView().showMessage(SerializationUtils.toJsonString(result));
    }

    /**
     * Unlike save and delete, the service gets the bare list of serial numbers rather than a
     * parameter map.
     */
    public void queryInvoice() {
        List<String> serialNos = new ArrayList<>(2);

        int rowCount = this.getModel().getEntryRowCount("entryentity");

        // Reads serial_no from every grid row in order. An empty grid sends an empty list.
        for (int i = 0; i < rowCount; i++) {
            serialNos.add((String) this.getModel().getValue("serial_no", i));
        }
        Object result = DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "query", new Object[]{serialNos});
        this.getView().showMessage(SerializationUtils.toJsonString(result));
    }

    /**
     * Pushes a message through the platform message sender, using row 0 of tax_no as the first
     * send argument and row 0 of company_name as the message. It then echoes both values.
     */
    public void socket() {
        String identifytype = (String) this.getModel().getValue("tax_no", 0);
        String msg = (String) this.getModel().getValue("company_name", 0);
        MsgSendFactory.getSender().send(identifytype, msg);
        this.getView().showMessage(identifytype + "  " + msg);
    }

    /**
     * Sends fixed voucher data (id, number, accounting date) and two fixed serial numbers to
     * FpzsService.saveVoucher. The reply is read as a plain Map, so description is converted with
     * String.valueOf before it is shown.
     */
    public void saveVoucher(String status) {
        Map<String, Object> param = new HashMap<>();
        Map<String, Object> voucherInfo = new HashMap<>();
        voucherInfo.put("vouchId", "billId21221");
        voucherInfo.put("vouchNo", "billNo2122");
        voucherInfo.put("accountDate", "2021-02-03");

        List<String> serialNoArray = new ArrayList<>();
        serialNoArray.add("0cfc56dcca9642e5b6bfa9166c3b734b0");
        serialNoArray.add("783cd4339dce417eaed769f0ede610af0");
        param.put("serialNoArray", serialNoArray);
        param.put("voucherInfo", voucherInfo);

        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "saveVoucher", new Object[]{param});
        if ("0000".equals(result.get("errcode"))) {
            this.getView().showSuccessNotification("保存成功");
        } else {
            this.getView().showErrorNotification(String.valueOf(result.get("description")));
        }
    }

    /**
     * Dispatches on the "method" field and passes the "param" field as input. The first match
     * wins: exact "schedule", then any method containing "startDownAwsFile", then any containing
     * "FpzsAwsService.", then the exact names below. Anything else is forwarded to FpzsService
     * under the method name.
     */
    public void operate() {
        String method = (String) this.getModel().getValue("method");
        String param = (String) this.getModel().getValue("param");

        if ("schedule".equals(method)) {
            try {
                RequestContext rct = RequestContext.get();
                // A class is run only if its name starts with "kd.imc.rim." and it is an
                // AbstractTask subtype. The check loads the class with initialize=false, so static
                // initializers do not run until the class passes.
                if (!param.startsWith("kd.imc.rim.")
                        || !AbstractTask.class.isAssignableFrom(Class.forName(param, false, FpzsTestPlugin.class.getClassLoader()))) {
                    throw new MsgException(param + "不是收票应用的调度任务");
                }
                // The no-arg constructor creates the task, which then runs in the current request
                // context with a null parameter map.
                AbstractTask tk = (AbstractTask) Class.forName(param).newInstance();
                tk.execute(rct, null);
            } catch (Exception e) {
                throw new MsgException(e, "错误");
            }
        } else if (method.indexOf("startDownAwsFile") >= 0) {
            FileGenerateService.startDownAwsFile();
        } else if (method.indexOf("FpzsAwsService.") >= 0) {
            // The service method is the field value with its prefix removed. For example, method
            // "FpzsAwsService.query" with param {"a":1} calls FpzsAwsService.query with that
            // parsed object.
            JSONObject json = JSONObject.parseObject(param);
            Object obj = DispatchServiceHelper.invokeBizService("imc", "rim",
                    "FpzsAwsService", method.replace("FpzsAwsService.", ""), new Object[]{json});
            this.getView().showMessage(SerializationUtils.toJsonString(obj));
        } else if ("removeCache".equals(method)) {
            ImcConfigUtil.removeCache(param);
        } else if ("getCache".equals(method)) {
            Map<String, String> m = ImcConfigUtil.getValue(param);
            this.getView().showMessage(SerializationUtils.toJsonString(m));
        } else if ("PdfService".equals(method)) {
            // param is a single serial number. The lookup returns separate "main", "file" and
            // "detail" objects for that invoice.
            Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(param);
            DynamicObject mainObj = mainDetailMap.get("main");
            Long invoiceType = mainObj.getLong("invoice_type");
            // The invoice_type of the main record selects the converter that builds the invoice
            // JSON.
            InvoiceConvertService invoiceConvertService = InvoiceConvertService.newInstance(invoiceType, null);

            Map<String, Object> mainMaps = DynamicObjectUtil.dynamicObjectToMap(mainObj);
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(mainDetailMap.get("file"));
            Map<String, Object> bodyMaps = DynamicObjectUtil.dynamicObjectToMap(mainDetailMap.get("detail"));
            // The file and detail fields are merged into the main map, so the converter receives
            // one flat map.
            InvoiceConvertService.putAll(mainMaps, fileMap);
            InvoiceConvertService.putAll(mainMaps, bodyMaps);

            JSONObject invoiceInfo = invoiceConvertService.convert(mainMaps);
            PdfHandleService serivce = new PdfHandleService();
            // The generated PDF bytes are run through the same conversion used for uploads, and
            // that conversion result is what the user sees.
            byte[] bb = serivce.generate(invoiceInfo);
            this.getView().showMessage(SerializationUtils.toJsonString(FileConvertUtils.convert(bb, "pdf")));

        } else if ("newInstance".equals(method)) {
            try {
                // Only names starting with "kd.imc.rim." are accepted. The class is created with
                // its no-arg constructor and serialized to JSON for display, and any failure is
                // rethrown as a KDBizException naming param.
                if (!param.startsWith("kd.imc.rim.")) {
                    throw new MsgException(param + "不是收票应用的类");
                }
                Object cls = Class.forName(param);
                Object classzz = ((Class) cls).newInstance();
                this.getView().showMessage(SerializationUtils.toJsonString(classzz));
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", param + "加载失败"), new Object[0]);
            }
        } else if ("updateDownLog".equals(method)) {
            // Expects param as JSON with batchNos and optional govStatus, totalNum and applyDate.
            // It updates rim_down_log rows whose batch_no is among the batch numbers and whose
            // inout is "1" or "2".
            try {
                JSONObject json = JSONObject.parseObject(param);
                String govStatus = json.getString("govStatus");
                String totalNum = json.getString("totalNum");
                String apply_date = json.getString("applyDate");
                // A missing or empty govStatus defaults to "6". For example, {"batchNos":"B1"}
                // sets gov_status to "6" on every matching log.
                if (StringUtils.isEmpty(govStatus)) {
                    govStatus = "6";
                }
                String batchNos = json.getString("batchNos");
                if (StringUtils.isNotEmpty(batchNos)) {
                    QFilter build = new QFilter("batch_no", "in", CommonUtils.getMultiValues(batchNos))
                            .and("inout", "in", new String[]{"1", "2"});
                    DynamicObject[] objects = BusinessDataServiceHelper.load("rim_down_log",
                            "id,gov_status,total_num,apply_date,modifytime", build.toArray());
                    if (!ObjectUtils.isEmpty(objects)) {
                        for (DynamicObject object : objects) {
                            object.set("gov_status", govStatus);
                            object.set("modifytime", new Date());
                            if (StringUtils.isNotEmpty(totalNum)) {
                                // totalNum must be an integer string. A value such as "12a" throws
                                // inside the loop before save runs, and the exception is rethrown
                                // as a KDBizException.
                                object.set("total_num", Integer.parseInt(totalNum));
                            }
                            if (StringUtils.isNotEmpty(apply_date)) {
                                // total_num and apply_date are overwritten only when given.
                                // gov_status and modifytime are set on every matched row.
                                object.set("apply_date", DateUtils.stringToDate(apply_date));
                            }
                        }
                        SaveServiceHelper.save(objects);
                    }
                } else {
                    this.getView().showErrorNotification("批次号不能为空");
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", param + "更新失败"), new Object[0]);
            }
            this.getView().showSuccessNotification("更新成功");
        } else if ("updateDownInput".equals(method)) {
            // Resets rim_down_input rows to sync_status "2" with handle_num 0. Rows are selected
            // by sync_status (default "0"), plus inout and serial_no when those are given.
            try {
                JSONObject json = JSONObject.parseObject(param);
                String serialNos = "";
                String inout = "";
                String syncStatus = "";
                // A null parse result keeps all three filters empty, so only sync_status "0"
                // applies and every row in that state is reset.
                if (json != null) {
                    serialNos = json.getString("serialNos");
                    inout = json.getString("inout");
                    syncStatus = json.getString("syncStatus");
                }
                if (StringUtils.isEmpty(syncStatus)) {
                    syncStatus = "0";
                }
                QFilter build = new QFilter("sync_status", "=", syncStatus);
                // For example, {"inout":"1","serialNos":"S1"} selects rows with sync_status "0",
                // inout "1" and serial_no among the values parsed from "S1".
                if (StringUtils.isNotEmpty(inout)) {
                    build.and("inout", "=", inout);
                }
                if (StringUtils.isNotEmpty(serialNos)) {
                    build.and("serial_no", "in", CommonUtils.getMultiValues(serialNos));
                }
                DynamicObject[] objects = BusinessDataServiceHelper.load("rim_down_input",
                        "id,handle_num,sync_status,modifytime", build.toArray());
                if (!ObjectUtils.isEmpty(objects)) {
                    for (DynamicObject object : objects) {
                        object.set("sync_status", "2");
                        object.set("modifytime", new Date());
                        object.set("handle_num", 0);
                    }
                    SaveServiceHelper.save(objects);
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", param + "更新失败"), new Object[0]);
            }
            this.getView().showSuccessNotification("更新成功");
        } else if ("createFile".equals(method)) {

            // Starts file generation for each rim_invoice row whose serial_no is among serialNos.
            try {
                JSONObject json = JSONObject.parseObject(param);
                String serialNos = "";
                if (json != null) {
                    serialNos = json.getString("serialNos");
                }
                // The early return skips the success notification at the end of this branch.
                if (StringUtils.isEmpty(serialNos)) {
                    this.getView().showTipNotification("serialNos不能为空");
                    return;
                }

                QFilter build = new QFilter("serial_no", "in", CommonUtils.getMultiValues(serialNos));
                DynamicObjectCollection objects = QueryServiceHelper.query("rim_invoice", "serial_no,invoice_type", build.toArray());

                if (!CollectionUtils.isEmpty(objects)) {
                    for (DynamicObject object : objects) {
                        JSONObject invoiceObject = new JSONObject();
                        // The invoice type is read as a long and passed in a small JSON object,
                        // which is the only invoice data the asynchronous generator receives here.
                        invoiceObject.put("invoiceType", DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type")));
                        FileGenerateService.asyncCreateAndSaveFile(object.getString("serial_no"), invoiceObject);
                    }
                } else {
                    // This branch runs when none of the given serial numbers matches an invoice.
                    this.getView().showTipNotification("流水号错误");
                }

            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", param + "生成图片失败"), new Object[0]);
            }

            this.getView().showSuccessNotification("生成图片成功");
        } else if ("updateCompanySeal".equals(method)) {
            FileService fileService = FileServiceFactory.getAttachmentFileService();

            InputStream resourceAsStream = null;
            InputStreamReader ibf = null;
            BufferedReader bf = null;
            try {
                resourceAsStream = fileService.getInputStream(param);

                // The reader uses the platform default charset, since none is passed.
                ibf = new InputStreamReader(resourceAsStream);
                bf = new BufferedReader(ibf);
                // An IOException while reading ends the loop quietly. Serial numbers already
                // processed keep their updates.
                try {
                    String str;
                    while ((str = bf.readLine()) != null) {
                        updateCompanySeal(str);
                    }
                } catch (IOException e) {
                    // skip
                }

            } catch (Exception e) {
                // Any other failure, such as a missing file, is only logged with the path.
                LOGGER.info("文件处理失败{}", param);
            } finally {
                // Each stream is closed in its own try, from the outer reader inward, so a failing
                // close does not skip the remaining ones.
                try {
                    if (bf != null) {
                        bf.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (ibf != null) {
                        ibf.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (resourceAsStream != null) {
                        resourceAsStream.close();
                    }
                } catch (IOException e) {
                }
            }
        } else {
            // param is parsed with JSON.parse, so it can be an object, an array or a plain value.
            // That value is passed as the single argument to the FpzsService method named by
            // method.
            Object json = JSON.parse(param);
            Object obj = DispatchServiceHelper.invokeBizService("imc", "rim",
                    "FpzsService", method, new Object[]{json});
            this.getView().showMessage(SerializationUtils.toJsonString(obj));
        }
    }

    /**
     * Clicking a serial_no cell opens rim_view_invoice for that row's invoice only. It uses the
     * same parameters as viewInvoice but opens in a new main tab instead of a modal.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg0) {
        String fieldName = arg0.getFieldName();
        if ("serial_no".equals(fieldName)) {
            FormShowParameter para = new FormShowParameter();
            List<String> serialList = new ArrayList<>(8);
            // The row index from the event selects the clicked row, and only that row's serial
            // number goes into serialList.
            DynamicObject invInfo = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(arg0.getRowIndex());
            serialList.add(invInfo.getString("serial_no"));

            DynamicObject bill_type = (DynamicObject) this.getModel().getValue("bill_type");
            Map<String, Object> customParam = new HashMap<>(8);

            if (bill_type != null) {
                customParam.put("billType", bill_type.getString("number"));
            }
            customParam.put("expenseId", this.getModel().getValue("expenseid"));
            customParam.put("sourceSys", "fpzsTest");
            customParam.put("viewPage", "fpzsTest");
            customParam.put("entityId", "fpzsTest");
            customParam.put("resource", "发票助手4");

            customParam.put("serialList", serialList);
            List<Map<String, String>> companyInfo = new ArrayList<>(8);
            int rowCount = this.getModel().getEntryRowCount("company_info");
            for (int i = 0; i < rowCount; i++) {
                Map<String, String> row = new HashMap<>(8);
                row.put("taxNo", (String) this.getModel().getValue("tax_no", i));
                row.put("name", (String) this.getModel().getValue("company_name", i));
                companyInfo.add(row);
            }

            customParam.put("companyInfo", companyInfo);
            para.setCustomParams(customParam);

            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            para.setFormId("rim_view_invoice");
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
            para.setCloseCallBack(closeCallBack);
            this.getView().showForm(para);
        }
    }

    /**
     * Re-runs recognition on an invoice image and sets company_seal to "1" when a company seal is
     * found. Blank serial numbers, unknown invoices and invoices already marked "1" are skipped.
     */
    private void updateCompanySeal(String serialNo) {
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        QFilter filter = new QFilter("serial_no", "=", serialNo);
        DynamicObject object = QueryServiceHelper.queryOne("rim_invoice", "id,company_seal", new QFilter[]{filter});
        if (object != null && !"1".equals(object.get("company_seal"))) {
            DynamicObject fileobject = QueryServiceHelper.queryOne("rim_invoice_file", "id,image_url,snapshot_url", new QFilter[]{filter});
            // image_url is used first. snapshot_url is the fallback when image_url is empty.
            String fileUrl = fileobject.getString("image_url");
            if (StringUtils.isEmpty(fileUrl)) {
                fileUrl = fileobject.getString("snapshot_url");
            }
            Map<String, Object> extMap = new HashMap<>(8);
            RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
            // Only the extension of this name matters. It carries the file type of the stored URL,
            // for example "aaa.pdf" for a PDF source.
            String fileName = "aaa." + FileUtils.getFileType(fileUrl);
            try {
                FormFileEntity fileEntity = recognitionCheckHelper.getFormFileEntity(fileUrl, fileName);
                List<JSONObject> recognitionResultList = recognitionCheckHelper.recognitionInvoiceFile(fileEntity, extMap);
                if (!recognitionResultList.isEmpty()) {
                    // Only the first recognition result is checked, and only a companySeal of "1"
                    // triggers an update.
                    boolean companySeal = "1".equals(recognitionResultList.get(0).getString("companySeal"));
                    if (companySeal) {
                        // The invoice is loaded by id as a business object so it can be saved. The
                        // earlier query rows are used only to decide whether an update is needed.
                        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(object.get("id"), "rim_invoice");
                        invoice.set("company_seal", "1");
                        SaveServiceHelper.save(new DynamicObject[]{invoice});
                    }

                }
            } catch (Exception e) {
                // Recognition or save errors are logged per serial number and swallowed, so one
                // bad invoice does not stop the remaining lines of the batch.
                LOGGER.info("修改签章标识失败{}", serialNo);
            }
        }
    }
}
