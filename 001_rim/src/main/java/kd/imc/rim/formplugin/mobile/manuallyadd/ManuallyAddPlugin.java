/*
 * Drives the mobile page for adding one invoice by hand or by camera. On creation it sets up the
 * H5 upload control, caches incoming business parameters and resets the amount and check-code
 * fields. As the invoice code or number is typed, propertyChanged picks a field layout from the
 * detected invoice type. The "next step" click then sends only the fields that layout shows to
 * InvoiceCollectService.checkInvoice, and opens the check-result form on success. Camera uploads
 * open an upload-list form instead. closedCallBack passes results from either child form back to
 * this page's parent and closes this page.
 */
package kd.imc.rim.formplugin.mobile.manuallyadd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 类说明：发票增加的主页面
 */
public class ManuallyAddPlugin extends AbstractFormPlugin {
    /**
     * Records the raw camera-upload payload and every check result returned on "next step".
     */
    private static Log LOGGER = LogFactory.getLog(ManuallyAddPlugin.class);

    /**
     * 发票采集服务
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
    // 摄像头按钮
    private static final String CAMERA_BUTTON = "camera_button";
    //进入下一步
    private static final String NEXT_STEP = "next_step";

    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        // click acts only on NEXT_STEP. The camera button key is also handed to the H5 upload
        // control in afterCreateNewData.
        this.addClickListeners(CAMERA_BUTTON, NEXT_STEP);

    }

    /**
     * 1.初始化页面 2.展示摄像头按钮
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        CustomControl customcontrol = this.getControl("customcontrolap");
        // Binds the custom control to the camera button so that finished uploads arrive as the
        // "cameraUpload" event handled in customEvent.
        attachService.initH5AttachUpload(false, customcontrol, CAMERA_BUTTON);
        // 取得自定义参数传递
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 取得业务参数
        if (customParams != null && customParams.get("resource") != null) {
            // 公共业务参数
            JSONObject businessParam = new JSONObject(customParams);
            // The whole custom-parameter map is cached as JSON, but only when a "resource" entry
            // is present. Without it, nothing is cached.
            this.getView().getPageCache().put("fpzs_param_cache", businessParam.toJSONString());
        }

        // initView runs after the cache step. The page therefore always starts with invoice_amount
        // visible and every other amount or check-code field hidden and empty.
        this.initView();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        // Only the "cameraUpload" event is handled; other custom events are ignored. A payload
        // without "fileArray" forwards a null array.
        if ("cameraUpload".equals(e.getEventName())) {
            LOGGER.info("手工采集拍照上传数据：" + eventArgs);
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray fileArray = uploadData.getJSONArray("fileArray");
            Object showAttach = null;
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (customParams != null) {
                showAttach = customParams.get("showAttach");
            }
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            // The base parameters come from FpzsMainService for this page id. The uploaded files
            // and this page's own "showAttach" flag are added on top, then passed to the
            // upload-list form.
            Map<String, Object> formParams = FpzsMainService.getCustomParam(this.getView().getPageId());
            formParams.put("fileArray", fileArray);
            formParams.put("showAttach", showAttach);
            showParameter.setFormId("rim_h5_inv_upload_list");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(formParams);
            // The "manuslly_list" action id routes the list form's return through the last branch
            // of closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "manuslly_list"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 获取动作标识
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // This test runs before the action id is looked at. A child returning the string "import"
        // or "cancel" is therefore always passed up and closes this page, whichever form it came
        // from.
        if ("import".equals(returnData) || "cancel".equals(returnData)) {
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
        } else if (StringUtils.equals(actionId, "closeCurrent")) {
            // For the check-result form, data goes to the parent only when it is a JSONObject with
            // a non-empty "invoiceData". Any other return just closes this page without passing
            // data.
            if (returnData instanceof JSONObject
                    && !ObjectUtils.isEmpty(((JSONObject) returnData).get("invoiceData"))) {
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            } else {
                this.getView().close();
            }
        } else if (StringUtils.equals(actionId, "manuslly_list")) {
            // The upload list's return value is passed up unchecked, even when null. Action ids
            // other than the two named ones leave this page open.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // The code and number are cleared along with the amount fields, so no layout decision is
        // carried over from earlier input.
        this.getModel().setValue("invoice_code", "");
        this.getModel().setValue("invoice_no", "");
        this.getView().setVisible(true, new String[]{"invoice_amount"});
        this.getView().setVisible(false, new String[]{"motor_amount"});
        this.getView().setVisible(false, new String[]{"total_amount"});
        this.getView().setVisible(false, new String[]{"check_code5"});
        this.getView().setVisible(false, new String[]{"check_code6"});
        this.getView().setVisible(false, new String[]{"total_amount1"});
        this.getModel().setValue("invoice_amount", "");
        this.getModel().setValue("motor_amount", "");
        this.getModel().setValue("total_amount", "");
        this.getModel().setValue("check_code5", "");
        this.getModel().setValue("check_code6", "");
        this.getModel().setValue("total_amount1", "");
    }

    /**
     * 界面属性改变
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 属性名称
        String propertyName = e.getProperty().getName();
        // 发票代码
        Object invoiceCodeObj = this.getModel().getValue("invoice_code");
        // 发票号码
        Object invoiceNoObj = this.getModel().getValue("invoice_no");
        // 属性是发票代码和发票号码标志属性
        Boolean proFlag = StringUtils.equals("invoice_code", propertyName) || StringUtils.equals("invoice_no", propertyName);
        // 发票代码和号码都不为空
        Boolean valFlag = invoiceCodeObj != null && invoiceNoObj != null && !"".equals(invoiceNoObj);
        // 发票号码不为空
        Boolean eleFlag = invoiceNoObj != null && !"".equals(invoiceNoObj);
        // 电子发票只填发票号码
        if (proFlag && eleFlag && invoiceNoObj.toString().length() == 20) {
            this.initElectricView();
        } else if (proFlag && valFlag) {
            //判断发票类型，进行界面刷新
            String invoiceCode = this.getModel().getValue("invoice_code").toString();
            String invoiceNo = this.getModel().getValue("invoice_no").toString();
            // The type is a string code. Types 1/3/5/15 are split into blockchain and ordinary
            // layouts, 2/4 get the special layout, 12 motor and 13 used car. Any other result
            // leaves the current layout unchanged.
            String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
            if ("1".equals(invoiceType) || "3".equals(invoiceType) || "5".equals(invoiceType)|| "15".equals(invoiceType)) {
                // 区块链发票
                if (InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo)) {
                    this.initBlockChainView();
                } else {
                    this.initOrdinaryView();
                }
            } else if ("2".equals(invoiceType) || "4".equals(invoiceType)) {
                this.initSpecialView();
            } else if ("12".equals(invoiceType)) {
                this.initMotorView();
            } else if ("13".equals(invoiceType)) {
                this.initUsedcarView();
            }
        }
    }

    /**
     * 刷新为普票界面
     */
    private void initOrdinaryView() {
        // The ordinary layout asks only for check_code6 besides the code and number. Every field
        // that is hidden is also emptied, so a value typed under an earlier layout cannot linger.
        this.getView().setVisible(true, new String[]{"check_code6"});
        this.getView().setVisible(true, new String[]{"invoice_code"});
        this.getModel().setValue("check_code6", "");
        this.getView().setVisible(false, new String[]{"total_amount1"});
        this.getView().setVisible(false, new String[]{"motor_amount"});
        this.getView().setVisible(false, new String[]{"total_amount"});
        this.getView().setVisible(false, new String[]{"invoice_amount"});
        this.getView().setVisible(false, new String[]{"check_code5"});
        this.getModel().setValue("total_amount1", "");
        this.getModel().setValue("motor_amount", "");
        this.getModel().setValue("total_amount", "");
        this.getModel().setValue("invoice_amount", "");
        this.getModel().setValue("check_code5", "");
    }

    /**
     * 刷新为区块链发票界面
     */
    private void initBlockChainView() {
        // The blockchain layout needs both check_code5 and invoice_amount. These are the two
        // values click passes for this type.
        this.getView().setVisible(true, new String[]{"check_code5"});
        this.getView().setVisible(true, new String[]{"invoice_code"});
        this.getView().setVisible(true, new String[]{"invoice_amount"});
        this.getModel().setValue("check_code5", "");
        this.getModel().setValue("invoice_amount", "");
        this.getView().setVisible(false, new String[]{"total_amount1"});
        this.getView().setVisible(false, new String[]{"motor_amount"});
        this.getView().setVisible(false, new String[]{"total_amount"});
        this.getView().setVisible(false, new String[]{"check_code6"});
        this.getModel().setValue("total_amount1", "");
        this.getModel().setValue("motor_amount", "");
        this.getModel().setValue("total_amount", "");
        this.getModel().setValue("check_code6", "");
    }

    /**
     * 刷新为专票页面
     */
    private void initSpecialView() {
        // The special layout needs only invoice_amount. Both check-code fields are hidden and
        // cleared.
        this.getView().setVisible(true, new String[]{"invoice_amount"});
        this.getView().setVisible(true, new String[]{"invoice_code"});
        this.getModel().setValue("invoice_amount", "");
        this.getView().setVisible(false, new String[]{"motor_amount"});
        this.getView().setVisible(false, new String[]{"total_amount1"});
        this.getView().setVisible(false, new String[]{"check_code5"});
        this.getView().setVisible(false, new String[]{"check_code6"});
        this.getView().setVisible(false, new String[]{"total_amount"});
        this.getModel().setValue("motor_amount", "");
        this.getModel().setValue("total_amount", "");
        this.getModel().setValue("check_code5", "");
        this.getModel().setValue("check_code6", "");
        this.getModel().setValue("total_amount1", "");
    }

    /**
     * 刷新为电子发票界面
     */
    private void initElectricView() {
        // The electronic layout hides and clears invoice_code, because click sends an empty code
        // for 20-character numbers. total_amount1 is left visible and not reset.
        this.getView().setVisible(true, new String[]{"total_amount1"});
        this.getView().setVisible(false, new String[]{"motor_amount"});
        this.getView().setVisible(false, new String[]{"invoice_amount"});
        this.getView().setVisible(false, new String[]{"check_code5"});
        this.getView().setVisible(false, new String[]{"check_code6"});
        this.getView().setVisible(false, new String[]{"invoice_code"});
        this.getView().setVisible(false, new String[]{"total_amount"});
        this.getModel().setValue("motor_amount", "");
        this.getModel().setValue("invoice_amount", "");
        this.getModel().setValue("check_code5", "");
        this.getModel().setValue("check_code6", "");
        this.getModel().setValue("invoice_code", "");
        this.getModel().setValue("total_amount", "");
    }

    /**
     * 刷新为机动车发票界面
     */
    private void initMotorView() {
        // The motor layout shows only motor_amount besides the code. Click sends that amount for
        // type 12.
        this.getView().setVisible(true, new String[]{"motor_amount"});
        this.getView().setVisible(true, new String[]{"invoice_code"});
        this.getModel().setValue("motor_amount", "");
        this.getView().setVisible(false, new String[]{"total_amount"});
        this.getView().setVisible(false, new String[]{"invoice_amount"});
        this.getView().setVisible(false, new String[]{"check_code5"});
        this.getView().setVisible(false, new String[]{"check_code6"});
        this.getView().setVisible(false, new String[]{"total_amount1"});
        this.getModel().setValue("total_amount", "");
        this.getModel().setValue("invoice_amount", "");
        this.getModel().setValue("check_code5", "");
        this.getModel().setValue("check_code6", "");
        this.getModel().setValue("total_amount1", "");
    }

    /**
     * 刷新为二手车票页面
     */
    private void initUsedcarView() {
        // The used-car layout shows only total_amount, which click sends for type 13.
        this.getView().setVisible(true, new String[]{"total_amount"});
        this.getView().setVisible(true, new String[]{"invoice_code"});
        this.getModel().setValue("total_amount", "");
        this.getView().setVisible(false, new String[]{"motor_amount"});
        this.getView().setVisible(false, new String[]{"invoice_amount"});
        this.getView().setVisible(false, new String[]{"check_code5"});
        this.getView().setVisible(false, new String[]{"check_code6"});
        this.getView().setVisible(false, new String[]{"total_amount1"});
        this.getModel().setValue("motor_amount", "");
        this.getModel().setValue("invoice_amount", "");
        this.getModel().setValue("check_code5", "");
        this.getModel().setValue("check_code6", "");
        this.getModel().setValue("total_amount1", "");
    }

    /**
     * 控件点击事件
     *
     * @param eventObject
     */
    @Override
    public void click(EventObject eventObject) {
        super.click(eventObject);
        Control control = (Control) eventObject.getSource();
        // Every field is read up front whatever the layout. Each branch below then picks only the
        // values that match the detected type.
        if (StringUtils.equals(control.getKey(), "next_step")) {
            String invoice_code = (String) this.getModel().getValue("invoice_code");
            String invoice_no = (String) this.getModel().getValue("invoice_no");
            Date invoice_date = (Date) this.getModel().getValue("invoice_date");
            BigDecimal invoice_amount = (BigDecimal) this.getModel().getValue("invoice_amount");
            // The check codes are turned into strings with toString, unlike the other text fields,
            // which are cast.
            String check_code5 = this.getModel().getValue("check_code5").toString();
            String check_code6 = this.getModel().getValue("check_code6").toString();
            BigDecimal motor_amount = (BigDecimal) this.getModel().getValue("motor_amount");
            BigDecimal total_amount = (BigDecimal) this.getModel().getValue("total_amount");
            BigDecimal etotal_amount = (BigDecimal) this.getModel().getValue("total_amount1");
            //判断发票号码是否为空
            if (StringUtils.isEmpty(invoice_no)) {
                this.getView().showErrorNotification("请输入发票号码");
                return;
            }

            // The date is sent as eight digits, year then month then day.
            String dateStr = DateUtils.format(invoice_date, "yyyyMMdd");
            // 取得自定义参数传递
            Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
            // indexPageId must be present in this page's custom parameters. It selects the shared
            // business parameters and is forwarded to the result form.
            String indexPageId = (String) parentCustomParams.get("indexPageId");
            // 公共业务参数
            JSONObject businessParam = FpzsMainService.getBusinessParam(indexPageId, CollectTypeEnum.H5_HANDWORK.getCode());
            // Any "resource" value in the business parameters is replaced with the fixed
            // manual-add label.
            businessParam.put("resource", ("移动端手工添加"));
            JSONObject checkResultJson = new JSONObject();
            // 验证发票信息
            if (invoice_no.length() == 20) {
                checkResultJson = invoiceCollectService.checkInvoice("", invoice_no, null, dateStr, etotal_amount, "", businessParam);

            } else {
                //发票类型：1/3/5/15 普票类，2/4 专票类，12 机动车，13 二手车
                String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoice_code, invoice_no);
                // The string type from checkInvoiceType is mapped to the numeric invoice type that
                // checkInvoice expects.
                Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);

                if ("1".equals(invoiceType) || "3".equals(invoiceType) || "5".equals(invoiceType)|| "15".equals(invoiceType)) {
                    // 区块链发票
                    if (InvoiceConvertUtils.isBlockChainType(invoice_code, invoice_no)) {
                        // Blockchain invoices send invoice_amount together with check_code5.
                        // Ordinary invoices send no amount and check_code6.
                        checkResultJson = invoiceCollectService.checkInvoice(invoice_code, invoice_no, invoice_type, dateStr, invoice_amount, check_code5, businessParam);
                    } else {
                        // 验证发票信息
                        checkResultJson = invoiceCollectService.checkInvoice(invoice_code, invoice_no, invoice_type, dateStr, null, check_code6, businessParam);
                    }
                } else if ("2".equals(invoiceType) || "4".equals(invoiceType)) {
                    // Special invoices send invoice_amount and no check code. Motor invoices send
                    // motor_amount and used-car invoices send total_amount. A type outside these
                    // lists makes no call and leaves the empty object created above.
                    checkResultJson = invoiceCollectService.checkInvoice(invoice_code, invoice_no, invoice_type, dateStr, invoice_amount, null, businessParam);
                } else if ("12".equals(invoiceType)) {
                    checkResultJson = invoiceCollectService.checkInvoice(invoice_code, invoice_no, invoice_type, dateStr, motor_amount, null, businessParam);
                } else if ("13".equals(invoiceType)) {
                    checkResultJson = invoiceCollectService.checkInvoice(invoice_code, invoice_no, invoice_type, dateStr, total_amount, null, businessParam);
                }
            }
            LOGGER.info("移动端手工添加发票查验结果：" + checkResultJson);
            if (ResultContant.isSuccess(checkResultJson)) {
                JSONObject invoice = checkResultJson.getJSONObject("data");
                // 把查验结果的mainId一并传给下一页面
                Long mainId = checkResultJson.getLong("mainId");
                invoice.put("mainId", mainId);
                String serialNo = invoice.getString("serialNo");
                // The snapshot defaults to null. It is filled only when a rim_invoice_file row has
                // the same serial number.
                invoice.put("snapshotUrl", null);
                QFilter filter = new QFilter("serial_no", "=", serialNo);
                DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_file", "snapshot_url", new QFilter[]{filter});

                if (!ObjectUtils.isEmpty(object)) {
                    //存在快照
                    invoice.put("snapshotUrl", object.get("snapshot_url"));
                }
                Object showAttach = null;

                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                if (customParams != null) {
                    showAttach = customParams.get("showAttach");
                }
                // The checked invoice is cached as JSON on this page under
                // "mobileCheckInvoiceInfo" before the result form opens.
                this.getView().getPageCache().put("mobileCheckInvoiceInfo", invoice.toJSONString());

                Map<String, Object> formParams = Maps.newHashMap();
                formParams.put("invoice_info", invoice);
                formParams.put("indexPageId", indexPageId);
                formParams.put("showAttach", showAttach);
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("rim_mobile_check_info");
                showParameter.setCustomParams(formParams);
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                // "closeCurrent" sends the result form's return into the invoiceData branch of
                // closedCallBack.
                CloseCallBack closeCallBack = new CloseCallBack(this, "closeCurrent");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                // On failure the check service's "description" text is shown, and the page stays
                // open for correction.
                this.getView().showErrorNotification(checkResultJson.getString("description"));
            }
        }
    }
}
