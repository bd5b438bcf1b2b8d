/*
 * Runs a screen with two tabbed client grids: entryentity lists clients with scheduled history
 * sync, and entryentity1 lists excluded clients, read from rim_his_sync_config rows with status
 * "0". Selecting a tab reloads its grid, toggles which toolbar buttons are visible and records the
 * active grid in the page cache under "sync", which the expense action reads. Submit writes
 * pending rim_his_sync_log tasks and calls InvoiceHisDataSyncService.start. Update and delete ask
 * a Yes/No question whose callback writes or removes rim_his_sync_config rows and reloads the
 * grid. Expense opens the rim_his_sync_bill modal for one client.
 */
package kd.imc.rim.formplugin.collector;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class InvoiceHisDataSyncPlugin extends AbstractFormPlugin implements TabSelectListener {

	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners(new String[] { "toolbarap" });
		Tab detailTab = this.getView().getControl("tabap");
		detailTab.addTabSelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.loadSyncList();
	}

	/**
	 * Shows the excluded clients. It sets the cache flag to "0" and leaves only delete visible,
	 * then clears entryentity1 and adds one row per status "0" config row, so a repeated call
	 * never duplicates rows.
	 */
	private void loadUnSyncList() {
		this.getPageCache().put("sync", "0");
		this.getView().setVisible(false, new String[] { "update", "submit" });
		this.getView().setVisible(true, new String[] { "delete" });
		QFilter filter = new QFilter("status", "=", "0");
		DynamicObjectCollection collect = QueryServiceHelper.query("rim_his_sync_config", "tax_no,company_name,clientid", new QFilter[] { filter });
		getModel().deleteEntryData("entryentity1");
		for (DynamicObject map : collect) {
			int index = getModel().createNewEntryRow("entryentity1");
			getModel().setValue("tax_no1", map.get("tax_no"), index);
			getModel().setValue("clientid1", map.get("clientid"), index);
			getModel().setValue("company_name1", map.get("company_name"), index);
		}
	}

	/**
	 * Shows the clients returned by InvoiceHisDataSyncService.queryClients, with update and submit
	 * visible. The grid is cleared first, and the flag "1" tells the expense action to read this
	 * grid.
	 */
	private void loadSyncList() {
		this.getPageCache().put("sync", "1");
		this.getView().setVisible(false, new String[] { "delete" });
		this.getView().setVisible(true, new String[] { "update", "submit" });
		List<Map<String, Object>> clientList = InvoiceHisDataSyncService.queryClients();
		getModel().deleteEntryData("entryentity");
		for (Map<String, Object> map : clientList) {
			int index = getModel().createNewEntryRow("entryentity");
			getModel().setValue("org", map.get("org"), index);
			getModel().setValue("tax_no", map.get("tax_no"), index);
			getModel().setValue("clientid", map.get("clientid"), index);
			getModel().setValue("company_name", map.get("company_name"), index);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		if ("submit".equals(evt.getItemKey())) {
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length < 1) {
				this.getView().showTipNotification("请先选择需要操作的记录", 4000);
				return;
			}
			// 选择的人已经同步的不能同步
			List<String> clientIdList = new ArrayList<String>(selectRows.length);
			for (int rowId : selectRows) {
				clientIdList.add((String) getModel().getValue("clientid", rowId));
			}
			// Collects clients that already have an rim log with status "2", the status given to
			// new tasks below, so they are not queued again. The check covers stored logs only, so
			// two selected rows with the same client ID both pass it.
			QFilter clientidFilter = new QFilter("clientid", "in", clientIdList);
			QFilter filter = new QFilter("status", "=", "2");
			QFilter filter2 = new QFilter("appid", "=", "rim");
			DynamicObjectCollection collect = QueryServiceHelper.query("rim_his_sync_log", "clientid", new QFilter[] { clientidFilter, filter, filter2 });
			Set<String> existsSet = new HashSet<String>();
			for (DynamicObject object : collect) {
				existsSet.add(object.getString("clientid"));
			}
			int failCount = 0;
			List<DynamicObject> saveList = new ArrayList<>(selectRows.length);
			for (int rowId : selectRows) {
				String clientid = (String) getModel().getValue("clientid", rowId);
				String taxNo = (String) getModel().getValue("tax_no", rowId);
				String companyName = (String) getModel().getValue("company_name", rowId);
				DynamicObject org = (DynamicObject) getModel().getValue("org", rowId);
				Date date = (Date) getModel().getValue("data_start_time", rowId);
				Long orgId = org.getLong("id");
				// A client already in progress adds one to failCount and is skipped; every other
				// selected row gets a new log.
				if (existsSet.contains(clientid)) {
					failCount++;
					continue;
				}
				DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("rim_his_sync_log");
				// A new task starts with zero attempts, zero successes and page 0, stamped with
				// the current time and the current user's ID parsed as a long.
				logObj.set("deal_times", 0);
				logObj.set("start_time", new Date());
				logObj.set("org", orgId);
				logObj.set("success", 0);
				logObj.set("page_no", 0);
				logObj.set("tax_no", taxNo);
				logObj.set("company_name", companyName);
				logObj.set("clientid", clientid);
				logObj.set("appid", "rim");
				logObj.set("creater", Long.parseLong(RequestContext.get().getUserId()));
				String dateStr = DateUtils.format(date);
				// With a start date chosen, data_date_start is DateUtils.trunc of it and
				// data_date_end is the formatted date plus 23:59:59 parsed as yyyy-MM-dd HH:mm:ss,
				// the chosen day's last second. Without a date, these three fields stay unset.
				if (date != null) {
					logObj.set("data_date", DateUtils.format(date));
					logObj.set("data_date_start", DateUtils.trunc(date));
					logObj.set("data_date_end", DateUtils.stringToDate(dateStr + " 23:59:59", "yyyy-MM-dd HH:mm:ss"));
				}
				logObj.set("sync_type", "1");
				logObj.set("status", "2");
				saveList.add(logObj);
			}
			// Nothing is saved when every selected client was skipped, but start is called either
			// way.
			if (!saveList.isEmpty()) {
				SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
			}
			InvoiceHisDataSyncService.start();
			// With failCount above zero, the message reports both counts: five rows with two in
			// progress report three tasks added and two refused.
			if (failCount > 0) {
				this.getView().showTipNotification("成功增加" + saveList.size() + "个同步任务," + failCount + "个在流程中不能重复增加", 4000);
			} else {
				this.getView().showSuccessNotification("成功增加" + saveList.size() + "个同步任务", 4000);
			}
		} else if ("delete".equals(evt.getItemKey())) {
			EntryGrid entryGrid = this.getControl("entryentity1");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length < 1) {
				this.getView().showTipNotification("请先选择需要操作的记录", 4000);
				return;
			}
			// Delete and update only ask for confirmation here; confirmCallBack reads the grid
			// selection again at the moment Yes is pressed and does the work.
			Map<Integer, String> btnNameMaps = new HashMap<>(2);
			btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
			this.getView().showConfirm("所选记录删除后将定时同步公有云数据？", "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
					new ConfirmCallBackListener("deleteCallBack"), btnNameMaps);
		} else if ("update".equals(evt.getItemKey())) {
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length < 1) {
				this.getView().showTipNotification("请先选择需要操作的记录", 4000);
				return;
			}
			Map<Integer, String> btnNameMaps = new HashMap<>(2);
			btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
			this.getView().showConfirm("所选记录将不会定时同步公有云数据？", "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
					new ConfirmCallBackListener("updateCallBack"), btnNameMaps);
		} else if ("expense".equals(evt.getItemKey())) {
			String entry = "entryentity";
			// 报销拉取需要的客户端ID
			String clientid = "clientid";
			// The cache flag picks the active tab's grid; any value other than "1", including no
			// value, means the excluded list.
			if (!"1".equals(this.getPageCache().get("sync"))) {
				// 不定时同步的客户端
				entry = "entryentity1";
				clientid = "clientid1";
			}
			EntryGrid entryGrid = this.getControl(entry);
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length < 1) {
				this.getView().showTipNotification("请先选择需要操作的记录", 4000);
				return;
			}
			// The excluded grid has no org column, so its clients are sent with org 0, and only
			// the first selected row is used.
			Long org = 0L;
			if ("entryentity".equals(entry)) {
				org = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org", selectRows[0]));
			}
			String clientId = (String) getModel().getValue(clientid, selectRows[0]);
			// 打开填写报销单号的弹窗
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("rim_his_sync_bill");
			// InvoiceHisDataSyncBillPlugin reads these two custom parameters in
			// afterCreateNewData.
			showParameter.setCustomParam("clientId", clientId);
			showParameter.setCustomParam("org", org);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, "rim_his_sync_bill");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);

		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only Yes acts; No closes the box and nothing changes.
		if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			if ("deleteCallBack".equals(callBackId)) {
				EntryGrid entryGrid = this.getControl("entryentity1");
				int[] selectRows = entryGrid.getSelectRows();
				List<String> clientids = new ArrayList<String>(selectRows.length);
				for (int row : selectRows) {
					clientids.add((String) getModel().getValue("clientid1", row));
				}
				// Deleting the config rows by client ID takes those clients off the excluded list,
				// which is then reloaded from the database.
				DeleteServiceHelper.delete("rim_his_sync_config", new QFilter[] { new QFilter("clientid", "in", clientids) });
				loadUnSyncList();
			} else if ("updateCallBack".equals(callBackId)) {
				EntryGrid entryGrid = this.getControl("entryentity");
				int[] selectRows = entryGrid.getSelectRows();
				DynamicObject[] configs = new DynamicObject[selectRows.length];
				RequestContext req = RequestContext.get();
				int i = 0;
				for (int row : selectRows) {
					// Each selected scheduled client becomes a new config row with status "0", the
					// status loadUnSyncList filters on, so it appears on the excluded tab; the
					// sync grid is then reloaded.
					DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_his_sync_config");
					object.set("creater", req.getUserId());
					object.set("clientid", getModel().getValue("clientid", row));
					object.set("tax_no", getModel().getValue("tax_no", row));
					object.set("company_name", getModel().getValue("company_name", row));
					object.set("create_time", new Date());
					object.set("status", "0");
					configs[i++] = object;
				}
				SaveServiceHelper.save(configs);
				loadSyncList();
			}
		}
	}

	/**
	 * tabpageap reloads the scheduled grid and tabpageap1 the excluded one; any other tab key
	 * changes nothing.
	 */
	@Override
	public void tabSelected(TabSelectEvent paramTabSelectEvent) {
		String tabKey = paramTabSelectEvent.getTabKey();
		if ("tabpageap".equals(tabKey)) {
			this.loadSyncList();
		} else if ("tabpageap1".equals(tabKey)) {
			this.loadUnSyncList();
		}
	}
}
