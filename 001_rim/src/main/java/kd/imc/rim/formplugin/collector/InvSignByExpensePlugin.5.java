package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Form plugin that signs collected invoices and attachments against their expense bill covers.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {
    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);


    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
    private ExpenseService expenseService = new ExpenseService();
    private ExpenseRelationService expenseRelationService = new ExpenseRelationService();
    private InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
    private AttachSaveService attachSaveService = new AttachSaveService();



    private void signInvoiceList() {
        TreeEntryGrid entryGrid = (TreeEntryGrid) this.getView().getControl("treeEntryEntity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length < 1) {
            this.getView().showTipNotification("请勾选进行签收", 3000);
            return;
        }

        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (invoiceJson == null || invoiceJson.size() < 1) {
            this.getView().showTipNotification("无单据发票可签收", 3000);
            return;
        }

        DynamicObjectCollection collection = this.getModel().getEntryEntity("treeEntryEntity");
        // 封面流水号 -> 其下的发票及附件流水号
        Map<String, List<String>> expenseAndInvoiceMap = new HashMap(2);
        String expenseNumSerialNo = null;
        for (DynamicObject dynamicObject : collection) {
            // 流水号
            String serialNo = dynamicObject.getString("serial_no");
            // 封面编号行
            if ("cover".equals(dynamicObject.getString("image_type"))) {
                expenseNumSerialNo = serialNo;
                List<String> invoiceAndAttach = new ArrayList<>(2);
                expenseAndInvoiceMap.put(serialNo, invoiceAndAttach);
            } else {
                List<String> invoiceAndAttach = expenseAndInvoiceMap.get(expenseNumSerialNo);
                if (invoiceAndAttach == null) {
                    continue;
                }
                invoiceAndAttach.add(serialNo);
            }
        }

        Map<String, ExpenseDTO> expenseDTOMap = new LinkedHashMap(6);
        Map<String, String> expenseSerialNoMap = new HashMap(2);
        if (validateInvoice(selectRows, invoiceJson, expenseAndInvoiceMap, expenseDTOMap, expenseSerialNoMap)) {
            return;
        }


        int expense_success_cnt = 0;
        int invoice_success_cnt = 0;
        int attach_success_cnt = 0;

        int expense_fail_cnt = 0;
        int invoice_fail_cnt = 0;
        int attach_fail_cnt = 0;
        Set<String> failExpenseSerialNoSet = new HashSet<>(2);

        for (Iterator<Map.Entry<String, ExpenseDTO>> it = expenseDTOMap.entrySet().iterator(); it.hasNext(); ) {
            validateSign(invoiceJson, expenseSerialNoMap, failExpenseSerialNoSet, it);
        }

        removeSignedRow(expenseDTOMap, expenseSerialNoMap, failExpenseSerialNoSet);

        for (Iterator<Map.Entry<String, ExpenseDTO>> iterator = expenseDTOMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, ExpenseDTO> entry = iterator.next();
            String expenseSerialNo = entry.getKey();
            ExpenseDTO expenseDTO = entry.getValue();

            int invoiceCnt = CollectionUtils.isEmpty(expenseDTO.getInvoiceList()) ? 0 : expenseDTO.getInvoiceList().size();
            int attachCnt = CollectionUtils.isEmpty(expenseDTO.getAttachDTOList()) ? 0 : expenseDTO.getAttachDTOList().size();
            String expenseNumTemp = expenseSerialNoMap.get(expenseSerialNo);
            if (failExpenseSerialNoSet.contains(expenseSerialNo) || (invoiceCnt == 0 && attachCnt == 0)) {
                logger.info("签收失败的单据号是：[{}]", expenseNumTemp);

                expense_fail_cnt++;
                invoice_fail_cnt += invoiceCnt;
                attach_fail_cnt += attachCnt;
                continue;
            }

            expense_success_cnt++;
            invoice_success_cnt += invoiceCnt;
            attach_success_cnt += attachCnt;
        }

        this.getView().showSuccessNotification(String.format("成功签收：共计单据%s份，发票%s份，附件%s份。签收失败：共计单据%s份，发票%s份，附件%s份。签收失败的发票请检查是否正确关联单据封面，或检查“!”上的具体错误提示。",
                expense_success_cnt, invoice_success_cnt, attach_success_cnt, expense_fail_cnt, invoice_fail_cnt, attach_fail_cnt), 15000);

    }



    private void validateSign(JSONObject invoiceJson, Map<String, String> expenseSerialNoMap, Set<String> failExpenseSerialNoSet, Iterator<Map.Entry<String, ExpenseDTO>> it) {
        Map.Entry<String, ExpenseDTO> entry = it.next();
        String expenseSerialNo = entry.getKey();
        ExpenseDTO expenseDTO = entry.getValue();
        boolean signFlag = true;
        String expenseNumTemp = expenseSerialNoMap.get(expenseSerialNo);

        boolean expenseRelationExitst = true;
        String resource = "";
        if (StringUtils.isNotEmpty(expenseNumTemp)) {
            QFilter qFilters = new QFilter("expense_num", "=", expenseNumTemp);
            expenseRelationExitst = expenseService.isExitst(qFilters);

            if (expenseRelationExitst) {
                DynamicObjectCollection expenseCollection = expenseService.findByFilter("expense_id,resource", qFilters);
                if (!CollectionUtils.isEmpty(expenseCollection)) {
                    resource = ((DynamicObject) expenseCollection.get(0)).getString("resource");
                    expenseDTO.setExpenseId(((DynamicObject) expenseCollection.get(0)).getString("expense_id"));
                }

                QFilter expenseRelationFilters = new QFilter("expense_num", "=", expenseNumTemp);
                DynamicObjectCollection expenseRelation = expenseRelationService.findByFilter("serial_no", expenseRelationFilters);
                List<String> serialNos = (List) expenseRelation.stream().map(c -> c.getString("serial_no")).collect(Collectors.toList());

                if (!CollectionUtils.isEmpty(serialNos)) {
                    for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                        String serialNo = expenseInvoiceDTO.getSerialNo();
                        JSONObject invoice = invoiceJson.getJSONObject(serialNo);

                        if (!serialNos.contains(serialNo) && !"6".equals(resource)) {
                            signFlag = false;
                            failExpenseSerialNoSet.add(expenseSerialNo);
                            addVerifyMsg(invoiceJson, serialNo, invoice, "多扫或错扫", "该单据前端业务人员没有采集该发票，不能做签收操作，请检查是否多扫或错扫");
                        } else {
                            clearVerifyMsg(invoiceJson, serialNo, invoice, "多扫或错扫");
                        }
                    }

                    if (!"6".equals(resource) && signFlag) {
                        QFilter qFilter = new QFilter("serial_no", "in", serialNos);
                        qFilter.and("invoice_type", "in", InputInvoiceTypeEnum.getPaperTypes());
                        DynamicObjectCollection paperInvoices = QueryServiceHelper.query("rim_invoice", "serial_no", qFilter.toArray());
                        List<String> paperSerialNos = (List) paperInvoices.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());

                        List<String> signSerialNos = (List) expenseDTO.getInvoiceList().stream().map(s -> s.getSerialNo()).collect(Collectors.toList());
                        if (!CollectionUtils.isEmpty(paperSerialNos) && !signSerialNos.containsAll(paperSerialNos)) {
                            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                                String serialNo = expenseInvoiceDTO.getSerialNo();
                                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                                signFlag = false;
                                failExpenseSerialNoSet.add(expenseSerialNo);
                                addVerifyMsg(invoiceJson, serialNo, invoice, "缺少纸质发票", "该单据缺少纸质发票，请检查");
                            }
                        } else {
                            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                                String serialNo = expenseInvoiceDTO.getSerialNo();
                                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                                clearVerifyMsg(invoiceJson, serialNo, invoice, "缺少纸质发票");
                            }
                        }
                    } else {
                        for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                            String serialNo = expenseInvoiceDTO.getSerialNo();
                            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                            clearVerifyMsg(invoiceJson, serialNo, invoice, "缺少发票");
                        }
                    }
                } else {
                    expenseRelationExitst = false;
                }
            }


            if (!expenseRelationExitst || "6".equals(resource)) {
                // 发票已关联到其他单据时，不允许做签收
                for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                    String serialNo = expenseInvoiceDTO.getSerialNo();

                    QFilter expenseRelationFilters = new QFilter("serial_no", "=", serialNo);
                    expenseRelationFilters.and("status", "!=", "1");
                    DynamicObjectCollection expenseRelation = expenseRelationService.findByFilter("expense_num", expenseRelationFilters);

                    JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                    if (!CollectionUtils.isEmpty(expenseRelation)) {
                        if (!expenseNumTemp.equals(((DynamicObject) expenseRelation.get(0)).getString("expense_num"))) {
                            signFlag = false;
                            failExpenseSerialNoSet.add(expenseSerialNo);
                            addVerifyMsg(invoiceJson, serialNo, invoice, "重复报销", "重复报销");
                        } else {
                            clearVerifyMsg(invoiceJson, serialNo, invoice, "重复报销");
                        }
                    }
                }
            }

            // 签收的发票及附件必须都要是检查通过，不能有错误级别
            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                String serialNo = expenseInvoiceDTO.getSerialNo();
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                if ("0".equals(invoice.getString("errorLevel"))) {
                    signFlag = false;
                    failExpenseSerialNoSet.add(expenseSerialNo);
                }
            }
        }

        for (ExpenseAttachDTO expenseAttachDTO : expenseDTO.getAttachDTOList()) {
            String serialNo = expenseAttachDTO.getSerialNo();
            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
            if ("0".equals(invoice.getString("errorLevel"))) {
                signFlag = false;
                failExpenseSerialNoSet.add(expenseSerialNo);
            }
        }

        if (StringUtils.isEmpty(expenseNumTemp)) {
            signFlag = false;
            logger.info("单据编号是空");

            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                String serialNo = expenseInvoiceDTO.getSerialNo();
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                if ("0".equals(invoice.getString("errorLevel"))) {
                    failExpenseSerialNoSet.add(expenseSerialNo);
                }
            }
        }
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));

        if (!signFlag) {
            return;
        }

        logger.info("签收规则通过：[{}]", expenseNumTemp);

        beginSignInvoice(invoiceJson, expenseDTO, expenseRelationExitst, resource);
    }

    private void addVerifyMsg(JSONObject invoiceJson, String serialNo, JSONObject invoice, String msgKey, String msgValue) {
        List<VerifyResultDto> resultList = (List) invoice.get("verifyResult");
        if (CollectionUtils.isEmpty(resultList)) {
            resultList = new ArrayList<>(2);
        } else {
            String validateMessage = invoice.getString("validateMessage");
            if (StringUtils.isNotEmpty(validateMessage) && validateMessage.indexOf(msgKey) != -1) {
                return;
            }
        }

        VerifyResultDto dto = new VerifyResultDto();
        dto.setName(msgValue);
        dto.setConfig("0");
        dto.setMsg(msgValue);

        resultList.add(dto);

        invoice.put("errorLevel", "0");
        invoice.put("validateMessage", VerifyService.getResultMsg(resultList));
        invoice.put("verifyResult", resultList);
        invoice.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));

        invoiceJson.put(serialNo, invoice);
    }

    private void clearVerifyMsg(JSONObject invoiceJson, String serialNo, JSONObject invoice, String msgKey) {
        // 清理之前的“多扫或错扫”、“重复报销”等错误提示
        List<VerifyResultDto> verifyList = JSON.parseArray(JSON.toJSONString(invoice.get("verifyResult")), VerifyResultDto.class);
        if (CollectionUtils.isEmpty(verifyList)) {
            return;
        }

        boolean haveError = false;
        for (Iterator<VerifyResultDto> iterator = verifyList.iterator(); iterator.hasNext(); ) {
            VerifyResultDto dto = iterator.next();
            String msg = dto.getMsg();
            if (StringUtils.isNotEmpty(msg) && msg.indexOf(msgKey) != -1) {
                haveError = true;
                iterator.remove();
                break;
            }
        }

        if (!haveError) {
            return;
        }

        String level = "3";
        for (VerifyResultDto dto : verifyList) {
            if (Integer.parseInt(dto.getConfig()) < Integer.parseInt(level)) {
                level = dto.getConfig();
            }
        }

        invoice.put("errorLevel", level);
        invoice.put("validateMessage", VerifyService.getResultMsg(verifyList));
        invoice.put("verifyResult", verifyList);
        invoice.put("validateMessage_html", VerifyService.getResultMsgHtml(verifyList));
        invoiceJson.put(serialNo, invoice);
    }

    private void beginSignInvoice(JSONObject invoiceJson, ExpenseDTO expenseDTO, boolean expenseRelationExitst, String resource) {
        attachSaveService.save(expenseDTO);
        expenseDTO.setDeleteAttachRelation(true);
        if (expenseRelationExitst && !"6".equals(resource)) {
            expenseService.saveCoverAndAttachmentRelation(expenseDTO);
        } else {
            expenseService.save(expenseDTO);
            // 回填发票的报销单号、报销状态及发票信息
            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                QFilter qFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
                String serialNo = expenseInvoiceDTO.getSerialNo();
                qFilter.and("serial_no", "=", serialNo);
                DynamicObject invoiceMain = invoiceQueryService.queryOne("expense_num, expense_status, invoice_info", qFilter);

                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                invoice.put("expenseNum", invoiceMain.get("expense_num"));
                invoice.put("expenseStatus", invoiceMain.get("expense_status"));
                invoice.put("invoice_info", invoiceMain.get("invoice_info"));
                invoiceJson.put(serialNo, invoice);
            }
        }

        List<String> serialNosList = new ArrayList<>(2);
        for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
            String serialNo = expenseInvoiceDTO.getSerialNo();
            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
            if (StringUtils.isNotEmpty(serialNo) && !"0".equals(invoice.getString("isStorage"))) {
                serialNosList.add(serialNo);
                logger.info("刷新签收状态的发票号码：[{}]", invoice.getString("invoiceNo"));

                String invoice_info = invoice.getString("invoice_info");
                // 将 or_0 标记改为 or_1，没有 or_1 时补上
                if (invoice_info.indexOf("or_0") != -1) {
                    invoice_info = invoice_info.replace("or_0", "or_1");
                } else if (invoice_info.indexOf("or_1") == -1) {
                    invoice_info = invoice_info + "or_1,";
                }
                invoice.put("invoice_info", invoice_info);

                invoice.put("originalState", "1");
                invoice.put("delete", "1");

                VerifyUtil.updateInvoiceDelStatus(serialNo, "rim_invoice_uncheck");
                invoiceJson.put(serialNo, invoice);

            }
        }

        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));


        logger.info("循环签收发票的数量是：[{}]", serialNosList.size());
        if (CollectionUtils.isEmpty(serialNosList)) {
            return;
        }

        // 签收
        boolean signResult = invoiceCollectService.signInvoice(serialNosList, "1");

        // 签收成功后回调
        if (signResult) {
            ExpenseCallBackService.signInvoiceBatch(serialNosList, "1");
        }
    }

}
