package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.FileUtils;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    /**
     * 多扫重扫校验
     */
    private boolean validateInvoice(int[] selectRows, JSONObject invoiceJson, Map<String, List<String>> expenseAndInvoiceMap, Map<String, ExpenseDTO> expenseDTOMap, Map<String, String> expenseSerialNoMap) {
        Set<String> expenseNumSet = new HashSet<>(selectRows.length);
        logger.info("validateInvoice:{}", invoiceJson);
        String expenseNum = null;
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeEntryEntity", rowIndex);
            if (!ObjectUtils.isEmpty(dynamicObject)) {
                // 发票或附件序号
                String serialNo = dynamicObject.getString("serial_no");
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                // 校验图片类型
                if ("cover".equals(dynamicObject.getString("image_type"))) {
                    //封面
                    String ducExpenseNum = dynamicObject.getString("expense_num");
                    if (!expenseNumSet.add(ducExpenseNum)) {
                        this.getView().showTipNotification("单据号不能重复", 3000);
                        return true;
                    }
                    // 封面序号
                    expenseNum = serialNo;
                    // 序号和单据号映射
                    expenseSerialNoMap.put(serialNo, ducExpenseNum);
                    // 单据对象
                    ExpenseDTO expenseDTO = new ExpenseDTO();
                    expenseDTO.setExpenseId(ducExpenseNum);
                    expenseDTO.setExpenseNum(ducExpenseNum);
                    expenseDTO.setResource("6");
                    expenseDTO.setStatus("60");
                    expenseDTO.setOrgId(RequestContext.get().getOrgId());
                    expenseDTO.setBillUser(RequestContext.get().getUserId());
                    expenseDTO.setInvoiceList(new ArrayList<>(2));
                    expenseDTO.setAttachDTOList(new ArrayList<>(2));
                    expenseDTO.setRowIndex(rowIndex);
                    if (!ObjectUtils.isEmpty(invoice)) {// 非空封面
                        ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
                        String localUrl = invoice.getString("downloadUrl");
                        if (StringUtils.isEmpty(localUrl)) {
                            localUrl = invoice.getString("attach_url");
                        }
                        if (StringUtils.isEmpty(localUrl)) {
                            localUrl = invoice.getString("snapshotUrl");
                        }
                        if (StringUtils.isEmpty(localUrl)) {
                            localUrl = invoice.getString("snapshot_url");
                        }
                        String type = FileUtils.getFileType(localUrl);
                        if ("pdf".equalsIgnoreCase(type)) {
                            expenseCoverDTO.setFileType(1);//pdf
                        } else {
                            expenseCoverDTO.setFileType(2);//图片
                        }
                        expenseCoverDTO.setLocalUrl(localUrl);
                        List<ExpenseCoverDTO> coverDTOList = new ArrayList<>(1);
                        coverDTOList.add(expenseCoverDTO);
                        expenseDTO.setCoverDTOList(coverDTOList);
                    }
                    expenseDTOMap.put(expenseNum, expenseDTO);
                } else if ("invoice".equals(dynamicObject.getString("image_type"))) {//发票
                    List<String> invoiceAndAttach = expenseAndInvoiceMap.get(expenseNum);
                    if (invoiceAndAttach != null) {
                        if (!invoiceAndAttach.contains(serialNo)) {
                            this.getView().showTipNotification("该单据前端业务人员没有采集该发票，不能做签收操作，请检查是否多扫或错扫", 3000);
                            return true;
                        }
                    }
                    ExpenseInvoiceDTO expenseInvoiceDTO = new ExpenseInvoiceDTO();
                    expenseInvoiceDTO.setSerialNo(serialNo);
                    expenseInvoiceDTO.setRowIndex(rowIndex);
                    ExpenseDTO expenseDTO = expenseDTOMap.get(expenseNum);
                    if (expenseDTO != null) {
                        expenseDTO.getInvoiceList().add(expenseInvoiceDTO);
                    }
                } else {//附件
                    List<String> invoiceAndAttach = expenseAndInvoiceMap.get(expenseNum);
                    if (invoiceAndAttach != null) {
                        if (!invoiceAndAttach.contains(serialNo)) {
                            this.getView().showTipNotification("该单据前端业务人员没有采集该附件，不能做签收操作，请检查是否多扫或错扫", 3000);
                            return true;
                        }
                    }
                    ExpenseAttachDTO expenseAttachDTO = new ExpenseAttachDTO();
                    expenseAttachDTO.setAttachType("2");// 单据附件2
                    expenseAttachDTO.setAttachName(invoice.getString("fileName"));
                    expenseAttachDTO.setAttachUrl(invoice.getString("snapshotUrl"));
                    expenseAttachDTO.setAttachRemark(invoice.getString("attachRemark"));
                    expenseAttachDTO.setRelationType("1");
                    expenseAttachDTO.setSerialNo(serialNo);
                    expenseAttachDTO.setRowIndex(rowIndex);
                    expenseAttachDTO.setAttachId(invoice.getString("id"));
                    ExpenseDTO expenseDTO = expenseDTOMap.get(expenseNum);
                    if (expenseDTO != null) {
                        expenseDTO.getAttachDTOList().add(expenseAttachDTO);
                    }
                }
            }
        }
        if (StringUtils.isEmpty(expenseNum)) {
            this.getView().showTipNotification("签收失败，未勾选发票对应的单据封面", 3000);
            return true;
        }
        return false;
    }

    private void removeSignedRow(Map<String, ExpenseDTO> expenseDTOMap, Map<String, String> expenseSerialNoMap, Set<String> failExpenseSerialNoSet) {
        // 需要删除的行
        List<Integer> rowIndexs = new ArrayList<>(2);
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (invoiceJson == null) {
            return;
        }
        Iterator<Map.Entry<String, ExpenseDTO>> it = expenseDTOMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ExpenseDTO> entry = it.next();
            String expenseSerialNo = entry.getKey();
            ExpenseDTO expenseDTO = entry.getValue();
            String expenseNumTemp = expenseSerialNoMap.get(expenseSerialNo);
            if (!StringUtils.isEmpty(expenseNumTemp) && !failExpenseSerialNoSet.contains(expenseSerialNo) && (!CollectionUtils.isEmpty(expenseDTO.getInvoiceList()) || !CollectionUtils.isEmpty(expenseDTO.getAttachDTOList()))) {
                boolean haveUnSign = false;
                for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                    String serialNo = expenseInvoiceDTO.getSerialNo();
                    JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                    String invoice_info = invoice.getString("invoice_info");
                    if (invoice_info.indexOf("or_1") == -1) {
                        haveUnSign = true;
                        break;
                    }
                }
                if (!haveUnSign) {
                    rowIndexs.add(expenseDTO.getRowIndex());
                    for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                        rowIndexs.add(expenseInvoiceDTO.getRowIndex());
                    }
                    for (ExpenseAttachDTO expenseAttachDTO : expenseDTO.getAttachDTOList()) {
                        rowIndexs.add(expenseAttachDTO.getRowIndex());
                    }
                }
            }
        }
        logger.info("需要移除的行：{}", rowIndexs);
        int[] selectRows = rowIndexs.stream().mapToInt(Integer::intValue).toArray();
        if (ArrayUtils.isEmpty(selectRows)) {
            logger.info("没有需要移除的行");
            refreshInvoiceGrid(null);
            return;
        }
        batchDeleteRow(selectRows, invoiceJson);
    }

    // 删除发票
    private void deleteRow() {
        // 选中行
        int index = this.getModel().getEntryCurrentRowIndex("treeEntryEntity");
        // 图像主档数据
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeEntryEntity", index);
        logger.info("删除的索引是：[{}]，行数据是：[{}]", index, dynamicObject);
        // 缓存中的详细信息
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        String serialNo = dynamicObject.getString("serial_no");
        // 发票或附件的详细信息
        JSONObject invoice = dataJson.getJSONObject(serialNo);
        logger.info("删除的发票数据是：[{}]", invoice);
        if (ObjectUtils.isEmpty(invoice)) {
            return;
        }
        // 删除行操作
        this.deleteOperate(index, dataJson, serialNo, invoice);
    }

    // 删除发票或附件操作
    private void deleteOperate(int index, JSONObject dataJson, String serialNo, JSONObject invoice) {
        // 序号和发票的顺序缓存
        String cache = this.getPageCache().get("serial_no_index");
        JSONObject invoiceSeqCache;
        if (StringUtils.isNotEmpty(cache)) {
            invoiceSeqCache = JSON.parseObject(cache);
        } else {
            invoiceSeqCache = new JSONObject();
        }
        // 单据和最大索引缓存
        String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
        JSONObject expenseMaxIndex;
        if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
            expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
        } else {
            expenseMaxIndex = new JSONObject();
        }
        String expenseNumber = invoice.getString("expenseNum");
        //若删除的是封面
        if ("cover".equals(invoice.getString("imageType")) && StringUtils.isNotEmpty(expenseNumber)) {
            //移除该单据的最大索引
            expenseMaxIndex.remove(expenseNumber);
            //移除该单据号对应的发票内的所有发票索引
            invoiceSeqCache.remove(expenseNumber);
            //重置最大索引缓存
            this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
        }
        // 将需要删除当前发票的信息从序号缓存中删除
        invoiceSeqCache.remove(serialNo);
        this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
        //分组集合
        DynamicObjectCollection collection = this.getModel().getEntryEntity("treeEntryEntity");
        //最大行索引
        int maxRowIndex = collection.size() - 1;
        //当前删除的主档或者发票索引
        int selectRow = index;
        logger.info("切入点的索引是：[{}]", selectRow);
        if (selectRow < maxRowIndex) {//确定重扫起始索引和终止索引，设置到缓存中，走补扫逻辑
            this.getPageCache().put("rescan_begin_index", String.valueOf(selectRow + 1));
            this.getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
            logger.info("补扫插入起始rowIndex是：[{}]，终止rowIndex是：[{}]", String.valueOf(selectRow + 1), maxRowIndex);
        } else {
            //直接找到它的上一条单据号不为空的主档，重置最大序号索引为该条
            int preRowIndex = index - 1;
            if (preRowIndex >= 0) {
                DynamicObject preDynamicObject = (DynamicObject) this.getModel().getEntryEntity("treeEntryEntity").get(preRowIndex);
                String preSerialNo = preDynamicObject.getString("serial_no");
                JSONObject preInvoiceObject = dataJson.getJSONObject(preSerialNo);
                boolean noExpenseNum = true;
                for (int i = index - 1; i >= 0; i--) {
                    DynamicObject invoiceObject = (DynamicObject) this.getModel().getEntryEntity("treeEntryEntity").get(i);
                    String serial_no = invoiceObject.getString("serial_no");
                    JSONObject preInvoice = dataJson.getJSONObject(serial_no);
                    String imageType = preInvoice.getString("imageType");
                    String expenseNum = preInvoice.getString("expenseNum");
                    if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)) {
                        noExpenseNum = false;
                        //向上找到最近的一个单据封面，可取它的序号给补扫菜单用
                        String fileIndex = preInvoice.getString("fileIndex");
                        this.getPageCache().put("fileIndex", fileIndex);
                        this.getPageCache().put("collect_expenseNum", expenseNum);
                        //设置该单据的最大序号为它的上一条序号
                        expenseMaxIndex.put(expenseNum, preInvoiceObject.getString("fileIndex"));
                        this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                        break;
                    }
                }
                if (noExpenseNum) {
                    String fileIndex = preInvoiceObject.getString("fileIndex");
                    this.getPageCache().put("fileIndex", fileIndex);
                    this.getPageCache().remove("collect_expenseNum");
                }
            } else {//如果他的上一条为空，则重置所有状态
                InvoiceCollectPluginService.setInvoiceSeqCache(getView().getPageId(), "{}");
                InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(), "{}");
                this.getPageCache().remove("fileIndex");
                this.getPageCache().remove("serial_no_index");
                this.getPageCache().remove("collect_expenseNum");
                this.getPageCache().remove("collect_expense_max_seq_cache");
            }
        }
        dataJson.remove(serialNo);
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), dataJson.toJSONString());
        //按删除操作重新排序
        this.sortExpenseInvoice("delete");
        // 重新查询表格
        this.getPageCache().remove("rescan_begin_index");
        this.getPageCache().remove("rescan_end_index");
        this.refreshInvoiceGrid(null);
        if (index > 0) {
            TreeEntryGrid entryGrid = this.getView().getControl("treeEntryEntity");
            // focus到被删除的上一行
            entryGrid.focusCell(index - 1, "operationcolumnap");
        }
    }

    // 删除发票或附件顶部按钮操作
    private void operateCustomTable() {
        //获取选中行数组
        TreeEntryGrid grid = this.getView().getControl("treeEntryEntity");
        int[] selectRows = grid.getSelectRows();
        if (ArrayUtils.isEmpty(selectRows)) {
            this.getView().showTipNotification("请勾选进行删除", 3000);
            return;
        }
        // 缓存中的详细信息
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (dataJson == null) {
            return;
        }
        //批量删除操作
        batchDeleteRow(selectRows, dataJson);
    }

    // 批量删除，只能往上重新计算缓存
    private void batchDeleteRow(int[] selectRows, JSONObject dataJson) {
        // 序号和发票的顺序缓存
        String cache = this.getPageCache().get("serial_no_index");
        JSONObject invoiceSeqCache;
        if (StringUtils.isNotEmpty(cache)) {
            invoiceSeqCache = JSON.parseObject(cache);
        } else {
            invoiceSeqCache = new JSONObject();
        }
        // 单据和最大索引缓存
        String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
        JSONObject expenseMaxIndex;
        if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
            expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
        } else {
            expenseMaxIndex = new JSONObject();
        }
        //分组集合
        DynamicObjectCollection collection = this.getModel().getEntryEntity("treeEntryEntity");
        //最大行索引
        int maxRowIndex = collection.size() - 1;
        //当前删除的主档索引
        int firstRowIndex = selectRows[0];
        logger.info("删除的起始索引是：[{}]", firstRowIndex);
        for (int i = firstRowIndex; i < collection.size(); i++) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeEntryEntity", i);
            String serialNo = dynamicObject.getString("serial_no");
            JSONObject invoice = dataJson.getJSONObject(serialNo);
            if (!ObjectUtils.isEmpty(invoice)) {
                String expenseNumber = invoice.getString("expenseNum");
                //若删除的是主档
                if ("cover".equals(invoice.getString("imageType")) && StringUtils.isNotEmpty(expenseNumber)) {
                    //移除该单据的最大索引
                    expenseMaxIndex.remove(expenseNumber);
                    //移除该单据号对应的发票内的所有发票索引
                    invoiceSeqCache.remove(expenseNumber);
                    //重置最大索引缓存
                    this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                }
                // 将需要删除当前发票的信息从序号缓存中删除
                invoiceSeqCache.remove(serialNo);
                this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
            }
        }
        if (((collection.size() - firstRowIndex) == selectRows.length)) {//直接找到它的上一条单据号不为空的主档，重置最大序号索引为该条
            int preRowIndex = firstRowIndex - 1;
            if (preRowIndex >= 0) {
                DynamicObject preDynamicObject = (DynamicObject) this.getModel().getEntryEntity("treeEntryEntity").get(preRowIndex);
                String preSerialNo = preDynamicObject.getString("serial_no");
                JSONObject preInvoiceObject = dataJson.getJSONObject(preSerialNo);
                boolean noExpenseNum = true;
                for (int i = preRowIndex; i >= 0; i--) {
                    DynamicObject invoiceObject = (DynamicObject) this.getModel().getEntryEntity("treeEntryEntity").get(i);
                    String serial_no = invoiceObject.getString("serial_no");
                    JSONObject preInvoice = dataJson.getJSONObject(serial_no);
                    String imageType = preInvoice.getString("imageType");
                    String expenseNum = preInvoice.getString("expenseNum");
                    if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)) {
                        noExpenseNum = false;
                        //向上找到最近的一个单据封面，可取它的序号给补扫菜单用
                        String fileIndex = preInvoice.getString("fileIndex");
                        this.getPageCache().put("fileIndex", fileIndex);
                        this.getPageCache().put("collect_expenseNum", expenseNum);
                        //设置该单据的最大序号为它的上一条序号
                        expenseMaxIndex.put(expenseNum, preInvoiceObject.getString("fileIndex"));
                        this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                        break;
                    }
                }
                if (noExpenseNum) {
                    String fileIndex = preInvoiceObject.getString("fileIndex");
                    this.getPageCache().put("fileIndex", fileIndex);
                    this.getPageCache().remove("collect_expenseNum");
                }
            } else {//如果前面没有行，则重置所有状态
                InvoiceCollectPluginService.setInvoiceSeqCache(getView().getPageId(), "{}");
                InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(), "{}");
                this.getPageCache().remove("fileIndex");
                this.getPageCache().remove("serial_no_index");
                this.getPageCache().remove("collect_expenseNum");
                this.getPageCache().remove("collect_expense_max_seq_cache");
            }
        } else {//确定重扫起始索引和终止索引，设置到缓存中，走补扫逻辑
            this.getPageCache().put("rescan_begin_index", String.valueOf(firstRowIndex + 1));
            this.getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
            logger.info("重置索引的起始rowIndex是：[{}]，终止rowIndex是：[{}]", String.valueOf(firstRowIndex + 1), maxRowIndex);
        }
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeEntryEntity", index);
            if (dynamicObject != null) {
                String serialNo = dynamicObject.getString("serial_no");
                dataJson.remove(serialNo);
            }
        }
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), dataJson.toJSONString());
        //批量删除后重置索引
        this.batchDeleteResetIndex();
        // 重新查询表格
        this.getPageCache().remove("rescan_begin_index");
        this.getPageCache().remove("rescan_end_index");
        this.refreshInvoiceGrid(null);
        if (firstRowIndex > 0) {
            TreeEntryGrid entryGrid = this.getView().getControl("treeEntryEntity");
            // focus到被删除的上一行
            entryGrid.focusCell(firstRowIndex - 1, "operationcolumnap");
        }
    }

}
