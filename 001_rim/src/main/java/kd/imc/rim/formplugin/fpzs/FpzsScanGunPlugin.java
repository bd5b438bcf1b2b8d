/*
 * Takes barcode-scanner input typed into the qrstring field and parses it as comma-separated
 * invoice QR data. The invoice is verified through SimplyCheckService and saved through the save
 * service for its type. Accepted invoices build up in the page cache as two parallel JSON arrays,
 * invoiceIds and checkResults, and repeats are detected by serial number. The field is cleared
 * after each scan so the next scan starts empty. Clicking btnok returns both arrays to the parent
 * view and closes it, while labelap1 opens a help page.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceResourceEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 枪扫码收发票
 */
public class FpzsScanGunPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(FpzsScanGunPlugin.class);

    public FpzsScanGunPlugin() {
        super();
    }

    @Override
    public void registerListener(EventObject e) {
        // Clicks on these two controls are handled in click.
        this.addClickListeners("labelap1", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        TextEdit textEdit = (TextEdit) this.getView().getControl("");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] data = e.getChangeSet();
        // Only the first entry of the change set is read, and its new value is assumed to be a
        // String. If clearing the field below raised a change, the empty value would be skipped by
        // the isNotEmpty check.
        String value = (String) data[0].getNewValue();
        Map<String, Object> busiParams = this.getView().getFormShowParameter().getCustomParams();
        if (StringUtils.isNotEmpty(value)) {
            //01，02，04，20898424，00000002470，2019-07-08，599.00，00000000000057406038,3DED,
            String fpInfo[] = value.replace('，',',').split(",");//可能会存在中文逗号
            // Fields up to index 6 are read, so at least seven are needed; shorter input only gets
            // the "format wrong" tip.
            if (fpInfo.length >= 7) {
                String invoiceCode = fpInfo[2]; //Invoice_Code_cn
                String invoiceNo = fpInfo[3]; //Invoice_No_cn;
                String invoiceDate = fpInfo[5];//开票日期
                String invoiceAmount = fpInfo[4]; //AmountWithoutTax_cn
                String checkCode = null;

                // Only the last six characters of the check-code field are kept; in the sample
                // above, 00000000000057406038 becomes 406038. A shorter value is used whole.
                if (fpInfo[6].length() >= 6) {
                    checkCode = fpInfo[6].substring(fpInfo[6].length() - 6, fpInfo[6].length());   //校验码
                } else
                    checkCode = fpInfo[6];

                // The invoice type is inferred from the code and number, then mapped to the
                // internal type id that CheckParam expects.
                String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);

                try{
                    // new BigDecimal throws on a non-numeric amount, and the catch below reports
                    // that as a format error.
                    CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoice_type, invoiceDate, new BigDecimal(invoiceAmount), checkCode, null);
                    Map<String, Object> extMap = Maps.newHashMap();
                    extMap.put("orgId", RequestContext.get().getOrgId());
                    String taxNo = TenantUtils.getTaxNoByOrgId(RequestContext.get().getOrgId());
                    extMap.put("taxNo", taxNo);
                    extMap.put("eid", RequestContext.get().getUserId());
                    checkParam.setExtMap(extMap);
                    CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, RequestContext.get().getOrgId(), taxNo);
                    
                // Only errcode "0000" continues to the save; otherwise the description is shown,
                // or the whole result when there is no description.
                if("0000".equals(checkResult.getErrcode())){
                    Object invoiceEntity = checkResult.getData();

                    // The check data is serialized and parsed back so it can be edited as a
                    // JSONObject.
                    String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);

                    JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
                    String checkStatus = invoiceJson.getString("checkStatus");
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(checkStatus)) {
                        invoiceJson.put("checkStatus", "1");
                    }
                    // A missing checkStatus is set to "1", then the fields are normalized to the
                    // standard invoice layout before the source and collect type are stamped.
                    ConvertFieldUtil.getStandardInvoice(invoiceJson);
                    invoiceJson.put("resource", InvoiceResourceEnum.fpzs_scanner);
                    invoiceJson.put("collect_type", CollectTypeEnum.PC_SCAN_GUN.getCode());
                    if (busiParams != null) {
                        // putIfAbsent lets caller parameters fill only keys the invoice lacks, so
                        // they never overwrite verified data.
                        busiParams.forEach(invoiceJson::putIfAbsent);
                    }
                    InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
                    // With no save service for this type, nothing is saved and no message is
                    // shown, but the field is still cleared below.
                    if (service != null) {
                        String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                        // When the verify_save config is "0", delete is set to "2" before saving.
                        if ("0".equals(verifySaveFlag)) {
                            invoiceJson.put("delete", "2");
                        }
                        InvoiceSaveResult result =service.save(invoiceJson);

                        String isSaleListInvoice=invoiceJson.getString("isSaleListInvoice");//是否销售清单
                        // For a sales-list invoice, its attachment relations are also handled.
                        if("1".equals(isSaleListInvoice)){
                            RecognitionCheckHelper recognitionCheckHelper=new RecognitionCheckHelper();
                            recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                        }

                        invoiceJson.put("serialNo", result.getSerialNo());
                        invoiceJson.put("invoice_info", result.getInvoiceInfo());
                        invoiceJson.put("mainId", result.getMainId());
                        invoiceJson.put("invoiceId", result.getInvoiceId());

                        JSONArray invoiceIds = null;
                        JSONArray checkResults = null;
                        // Both cache keys are always written together, so position i in each array
                        // belongs to the same scan.
                        String cacheInvoiceIds = this.getView().getPageCache().get("invoiceIds");
                        String cacheCheckResults = this.getView().getPageCache().get("checkResults");
                        if (StringUtils.isEmpty(cacheInvoiceIds)) {
                            invoiceIds = new JSONArray();
                            checkResults = new JSONArray();
                        } else {
                            invoiceIds = JSONArray.parseArray(cacheInvoiceIds);
                            checkResults = JSONArray.parseArray(cacheCheckResults);
                        }
                        // The duplicate check runs after save, so a repeated scan still reaches
                        // the save service. It is just not added to the arrays, and the count
                        // stays unchanged.
                        if (StringUtils.isNotEmpty(cacheCheckResults) && checkResults.size() > 0) {
                            List<String> serialNos = new ArrayList<>(checkResults.size());
                            for (int i = 0; i < checkResults.size(); i++) {
                                JSONObject json = checkResults.getJSONObject(i);
                                if (json != null)
                                    serialNos.add(json.getString("serialNo"));
                            }
                            if (!CollectionUtils.isEmpty(serialNos) && serialNos.contains(result.getSerialNo())) {
                                this.getView().showTipNotification("重复扫描", 2000);
                                this.getModel().beginInit();
                                this.getModel().setValue("qrstring", "");
                                this.getModel().endInit();
                                // This path clears the field itself because the return skips the
                                // shared clearing at the end.
                                return;
                            }
                        }
                        // The main id is stored as a string and parsed back into Long when btnok
                        // returns the list.
                        invoiceIds.add(result.getMainId().toString());
                        checkResults.add(invoiceJson);
                        // After the add above, this condition always holds, so the cache, the
                        // notification and the counter label update on every new scan.
                        if (!invoiceIds.isEmpty()) {
                            this.getView().getPageCache().put("invoiceIds", invoiceIds.toJSONString());
                            this.getView().getPageCache().put("checkResults", checkResults.toJSONString());
                            this.getView().showSuccessNotification("录入成功");
                            Label label = (Label) this.getControl("success");
                            label.setText("扫码成功份数：" + invoiceIds.size());
                        }

                    }
                }else {
                    if(StringUtils.isNotEmpty(checkResult.getDescription()))
                        this.getView().showTipNotification("查验失败:"+checkResult.getDescription(),2000);
                    else
                        this.getView().showTipNotification("查验失败:"+checkResult,2000);
                }

                }catch (Exception ex){
                    // Any exception during check or save is shown as a format error and logged.
                    this.getView().showErrorNotification("格式有误:" + ex.getMessage());
                    logger.info("扫码枪获取的数据格式有误："+ex);
                }

            }else {
                this.getView().showTipNotification("二维码数据格式有误", 2000);
            }
            // Clearing runs for every non-empty input, whether it succeeded, failed, or had too
            // few fields.
            this.getModel().beginInit();
            this.getModel().setValue("qrstring", "");
            this.getModel().endInit();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("labelap1".equals(control.getKey())) {
            this.getView().openUrl("https://jingyan.baidu.com/article/363872ec3b3a3a6e4ba16fc0.html");
        }
        if ("btnok".equals(control.getKey())) {
            String invoiceIdsStr = this.getView().getPageCache().get("invoiceIds");
            String checkResultsStr = this.getView().getPageCache().get("checkResults");

            // If nothing was scanned, the view closes without returning data to the parent.
            if (StringUtils.isNotEmpty(invoiceIdsStr)) {
                Map<String, Object> customParams = new HashMap<String, Object>(1);
                // The string ids are converted to a Long list for the parent; checkResults is
                // passed on as parsed JSON.
                List<Long> invoiceIds = JSONArray.parseArray(invoiceIdsStr).toJavaList(Long.class);
                JSONArray checkResults = JSONArray.parseArray(checkResultsStr);
                customParams.put("invoiceIds", invoiceIds);
                customParams.put("checkResults", checkResults);
                this.getView().returnDataToParent(customParams);
            }
            this.getView().close();

        }
    }

}
