/*
 * Writes attachment records to rim_attach and removes them together with their rim_attach_relation
 * links. save turns the attachment DTOs of an ExpenseDTO into rim_attach records. It copies file
 * data from an existing record when the DTO's attachId points to one, hashes the file otherwise,
 * and then replaces the DTO list with entries read back from the saved records.
 * batchUpdateCreatorid and deleteAttach only delete; relation rows hold attach_id as text, so both
 * compare it with the string form of the numeric id.
 */
package kd.imc.rim.common.invoice.query;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections4.CollectionUtils;

public class AttachSaveService {

    private static Log LOGGER = LogFactory.getLog(AttachSaveService.class);

    /**
     * Deletes the given rim_attach rows and then every relation row that points at them; an empty
     * list does nothing.
     */
    public void batchUpdateCreatorid(List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        QFilter deleteFilter = new QFilter("id", QCP.in, ids);
        DeleteServiceHelper.delete("rim_attach", deleteFilter.toArray());

        // Relation ids are matched as strings, e.g. 42 becomes "42".
        List<String> idSting = ids.stream().map(c -> c + "").collect(Collectors.toList());
        QFilter attachFilter = new QFilter("attach_id", QCP.in, idSting);
        DeleteServiceHelper.delete("rim_attach_relation", attachFilter.toArray());
    }

    /**
     * A null attachId does nothing. Without a serialNo, the attachment and all its relations are
     * deleted. With one, only relations whose relation_id equals it are removed, and the
     * attachment is deleted only when no other relation remains.
     */
    public static void deleteAttach(Long attachId, String serialNo) {
        if (StringUtils.isEmpty(serialNo) && attachId != null) {
            QFilter deleteFilter = new QFilter("id", QCP.equals, attachId);
            DeleteServiceHelper.delete("rim_attach", deleteFilter.toArray());
            QFilter attachFilter = new QFilter("attach_id", QCP.equals, attachId.toString());
            DeleteServiceHelper.delete("rim_attach_relation", attachFilter.toArray());
        } else if (!StringUtils.isEmpty(serialNo) && attachId != null) {
            QFilter attachFilter = new QFilter("attach_id", QCP.equals, attachId.toString());
            DynamicObjectCollection collect =
                QueryServiceHelper.query("rim_attach_relation", "id,relation_id", new QFilter[] {attachFilter});
            List<Object> deleteRelation = new ArrayList<Object>(2);
            Boolean hasOther = Boolean.FALSE;
            // Any relation with a different or empty relation_id counts as another use of the
            // attachment. E.g. relations S1 and S2 with serialNo S1 delete the S1 row and keep the
            // attachment; with no relations at all, the attachment is deleted.
            for (DynamicObject obj : collect) {
                if (!StringUtils.isEmpty(serialNo) && serialNo.equals(obj.getString("relation_id"))) {
                    deleteRelation.add(obj.get("id"));
                } else {
                    hasOther = Boolean.TRUE;
                }
            }
            if (!deleteRelation.isEmpty()) {
                // Matched relations are deleted by primary key in one call.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_attach_relation"),
                    deleteRelation.toArray());
            }
            if (!hasOther) {
                QFilter deleteFilter = new QFilter("id", QCP.equals, attachId);
                DeleteServiceHelper.delete("rim_attach", deleteFilter.toArray());
            }
        }
    }

    public void save(ExpenseDTO billExpense) {
        List<ExpenseAttachDTO> attachDTOList = billExpense.getAttachDTOList();
        if (CollectionUtils.isEmpty(attachDTOList)) {
            LOGGER.info("附件数据内容为空，不需要保存");
            return;
        }
        DynamicObject[] needSaveAttachs = new DynamicObject[attachDTOList.size()];
        // The current user id must parse as a long; otherwise Long.parseLong throws
        // NumberFormatException before anything is saved.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        int i = 0;
        // Maps each attach_no to its DTO's row index, so the index can be restored onto the saved
        // records, which carry no row index.
        Map<String, Integer> rowIndexMap = new HashMap<>(2);
        for (ExpenseAttachDTO attachDTO : attachDTOList) {
            // 检查是否是本地已存在的附件
            Long attachId = BigDecimalUtil.transDecimal(attachDTO.getAttachId()).longValue();
            // A zero or negative attachId, or one with no stored record, falls through to building
            // a new record from the DTO.
            if (attachId > 0) {
                DynamicObject existsSaveAttach = BusinessDataServiceHelper.loadSingle(attachId, "rim_attach");
                if (existsSaveAttach != null) {
                    DynamicObject needSaveAttach;
                    // 已经存在, 直接拿来用
                    List<Object> pks = QueryServiceHelper.queryPrimaryKeys("rim_attach",
                        new QFilter[] {new QFilter("attach_no", QCP.equals, attachDTO.getSerialNo())}, "id", 1);
                    // The record whose attach_no equals the DTO's serialNo is reused if found;
                    // otherwise a new record is built. Either way, its file fields are copied from
                    // the record named by attachId, which may be a different record.
                    if (CollectionUtils.isEmpty(pks)) {
                        needSaveAttach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                    } else {
                        needSaveAttach = BusinessDataServiceHelper.loadSingle(pks.get(0), "rim_attach");
                    }
                    // 赋值
                    needSaveAttach.set("attach_no", attachDTO.getSerialNo());
                    rowIndexMap.put(attachDTO.getSerialNo(), attachDTO.getRowIndex());
                    needSaveAttach.set("attach_url", existsSaveAttach.getString("attach_url"));
                    needSaveAttach.set("attach_name", existsSaveAttach.getString("attach_name"));
                    needSaveAttach.set("attach_type", existsSaveAttach.getString("attach_type"));
                    needSaveAttach.set("remark", existsSaveAttach.getString("remark"));
                    needSaveAttach.set("attach_hash_value", existsSaveAttach.getString("attach_hash_value"));
                    needSaveAttach.set("user", userId);
                    // The category is read from attach_category_id on the loaded record and stored
                    // as attach_category.
                    needSaveAttach.set("attach_category", existsSaveAttach.get("attach_category_id"));
                    needSaveAttach.set("file_extension", existsSaveAttach.getString("file_extension"));
                    needSaveAttach.set("snapshot_url", existsSaveAttach.getString("snapshot_url"));
                    // Creation time is reset to now even when an existing record is updated.
                    needSaveAttach.set("create_time", new Date());
                    needSaveAttach.set("update_time", new Date());
                    // 设置值
                    needSaveAttachs[i++] = needSaveAttach;
                    continue;
                }
            }
            DynamicObject needSaveAttach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
            // New records get a random attach_no rather than the DTO's serialNo.
            String attachNo = UUID.randomUUID();
            needSaveAttach.set("attach_no", attachNo);
            rowIndexMap.put(attachNo, attachDTO.getRowIndex());
            needSaveAttach.set("attach_url", attachDTO.getAttachUrl());
            needSaveAttach.set("attach_name", attachDTO.getAttachName());
            needSaveAttach.set("attach_type", attachDTO.getAttachType());
            needSaveAttach.set("remark", attachDTO.getAttachRemark());
            // 计算hashvalue  attach_hash_value
            FileService service = FileServiceFactory.getAttachmentFileService();
            // The SHA-256 hash is computed over the file read from the attachment file service at
            // attachUrl, so that file must already be stored there.
            InputStream fileInputStream = service.getInputStream(attachDTO.getAttachUrl());
            String attachHash = FileUtils.getSHA256(fileInputStream);
            needSaveAttach.set("attach_hash_value", attachHash);
            needSaveAttach.set("user", userId);
            needSaveAttach.set("create_time", new Date());
            needSaveAttach.set("update_time", new Date());
            needSaveAttachs[i++] = needSaveAttach;
        }
        if (ArrayUtils.isEmpty(needSaveAttachs)) {
            LOGGER.info("附件数据为空，无法保存");
            return;
        }
        // The saved objects come back carrying their ids, which the new DTOs take.
        DynamicObject[] attachSaveResult = (DynamicObject[])SaveServiceHelper.save(needSaveAttachs);
        // 保存返回的attachId
        List<ExpenseAttachDTO> attachCacheArray = new ArrayList<>(attachSaveResult.length);
        for (DynamicObject att : attachSaveResult) {
            ExpenseAttachDTO expenseAttachDTO = new ExpenseAttachDTO();
            expenseAttachDTO.setAttachId(att.getString("id"));
            expenseAttachDTO.setAttachUrl(att.getString("attach_url"));
            expenseAttachDTO.setAttachType(att.getString("attach_type"));
            expenseAttachDTO.setAttachNo(att.getString("attach_no"));
            expenseAttachDTO.setAttachName(att.getString("attach_name"));
            expenseAttachDTO.setAttachRemark(att.getString("remark"));
            // The row index is looked up by attach_no; when two DTOs share a serialNo, the later
            // row index applies to both.
            expenseAttachDTO.setRowIndex(rowIndexMap.get(att.getString("attach_no")));
            attachCacheArray.add(expenseAttachDTO);
        }
        // The new DTOs carry only id, url, type, attach number, name, remark and row index; other
        // fields of the incoming DTOs, such as serialNo, are not carried over.
        billExpense.setAttachDTOList(attachCacheArray);
    }

}
