package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 删除
 */
public class DeleteOperateService extends InvoiceOperateService {
	private static Log LOGGER = LogFactory.getLog(DeleteOperateService.class);
	private static final String DELETE = "delete";
	private static final String MODIFIER = "modifier";
	private static final String TAX_ORG = "tax_org";
	private static final String ORG = "org";
	private static final String MODIFYTIME = "modifytime";

	public DeleteOperateService(String type, AbstractFormPlugin plugin) {
		this.plugin = plugin;
		this.type = type;
	}

	@Override
	public void operate() {
		// Nothing happens, not even the selection check, unless checkPermission passes.
		if (checkPermission()) {
			AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
			ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
			if (CollectionUtils.isEmpty(selectCollection)) {
				plugin.getView().showTipNotification("请先选择发票", 2000);
				return;
			}
			Map<Integer, String> btnNameMaps = new HashMap<>(2);
			btnNameMaps.put(MessageBoxResult.No.getValue(),"取消");
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),"确认");
			plugin.getView().showConfirm("删除后数据无法查看，是否确认删除？", "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
					new ConfirmCallBackListener(this.type), btnNameMaps);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
			// The selection is read again here because it may have changed while the confirm box
			// was open.
			ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
			if (CollectionUtils.isEmpty(selectCollection)) {
				plugin.getView().showTipNotification("请先选择发票", 2000);
				return;
			}
			//获取用户id
			String userId = RequestContext.get().getUserId();
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
			DynamicObject[] objectList = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(), mainEntityType);
			//按类型分组的序列号
			Map<String, List<String>> typeSerialMap = new HashMap<>(8);
			// This is a soft delete. The delete flag is set to "3", the organisations are set to 0
			// and the collector entries are emptied. No row is removed.
			for (DynamicObject obj : objectList) {
				obj.set(DELETE, "3");
				obj.set(MODIFIER, userId);
				obj.set(TAX_ORG, 0L);
				obj.set(ORG, 0L);
				obj.set(MODIFYTIME, new Date());
				obj.set(MODIFIER, userId);
				DynamicObjectCollection userEntry = obj.getDynamicObjectCollection("collect_user_entry");
				if (userEntry != null) {
					userEntry.clear();
				}
				DynamicObjectCollection orgEntry = obj.getDynamicObjectCollection("collect_org_entry");
				if (orgEntry != null) {
					orgEntry.clear();
				}
				//获取发票类型对应的实体
				Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
				// Serial numbers are grouped by the entity that the invoice type maps to, so each
				// type-specific entity is loaded once.
				String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
				List<String> list = typeSerialMap.get(entity);
				if (list == null) {
					list = new ArrayList<>(8);
				}
				list.add(obj.getString("serial_no"));
				typeSerialMap.put(entity, list);
			}
			// The type-specific rows, the log and the main rows are saved in one transaction. Any
			// error marks it for rollback and is rethrown.
			try (TXHandle h = TX.required()) {
				try {
					String tenantNo = TenantUtils.getTenantNo();
					List<String> serialList = new ArrayList<>(selectCollection.size());
					for (Map.Entry<String, List<String>> entry: typeSerialMap.entrySet()) {
						DynamicObject[] objList = InvoiceQueryService.loadBySerialNo(entry.getKey(), tenantNo, entry.getValue());
						if (objList != null && objList.length > 0) {
							for (DynamicObject obj : objList) {
								obj.set(DELETE, "3");
								obj.set(TAX_ORG, 0L);
								obj.set(ORG, 0L);
								obj.set(MODIFYTIME, new Date());
								obj.set(MODIFIER, userId);
							}
							SaveServiceHelper.save(objList);
						}
						// Serials are logged even when no type-specific rows were found for them.
						serialList.addAll(entry.getValue());
					}
					InvoiceLog.insert(DELETE, serialList, "全票池删除");
					SaveServiceHelper.save(objectList);
				} catch (Throwable e) {
					h.markRollback();
					throw e;
				}
			}
			//刷新列表
			BillList billlist = (BillList) this.plugin.getControl("billlistap");
			billlist.clearSelection();
			billlist.refresh();
		}
	}
}
