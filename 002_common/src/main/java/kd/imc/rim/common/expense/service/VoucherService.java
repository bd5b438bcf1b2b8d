/*
 * Keeps voucher links between reimbursement bills, invoice serial numbers and accounting vouchers
 * in rim_vouch_relation, and copies them onto rim_invoice records and their reimvouchrelation
 * entry rows. saveVoucher and deleteVoucher parse a parameter map with fastjson and write or
 * remove relation rows inside a new transaction. They then refresh the invoice ledger and, when
 * ExpenseService.dealReimEntry() allows it, the entry rows. deleteVouchAndInvoiceMain recomputes
 * reimbursement status and expense numbers from rim_expense_relation and saves the invoices before
 * it removes serial-number relations. getVoucherInfoList builds payloads shaped like the
 * saveVoucher input from gl_voucher records.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class VoucherService{

	private static Log LOGGER = LogFactory.getLog(VoucherService.class);

	/**
	 * Written as bill_type on relation rows whose billid is an expense id;
	 * saveInvoiceVouchEntry(JSONArray, List) also writes it as the resource value.
	 */
	private static final String OPERATE_TYPE_SAVE = "1";
	
	/**
	 * Written as bill_type on relation rows whose billid is an invoice serial number;
	 * deleteVouchBySerialNos matches the same literal "2".
	 */
	private static final String OPERATE_TYPE_DELETE = "2";

	/**
	 * 保存凭证，支持批量
	 *
	 * @param param
	 * @return
	 */
	public String saveVoucher(Map<String, Object> param) {
		// Round-tripping the map through a JSON string lets nested values be read with fastjson's
		// typed getters such as getJSONArray.
		String json = SerializationUtils.toJsonString(param);
		LOGGER.info("保存凭证参数:" + json);
		JSONObject paramJson = JSONObject.parseObject(json);
		//报销单id、流水号必须不能都为空
		JSONArray expenseIdArray = paramJson.getJSONArray("expenseIdArray");
		JSONArray serialNoArray = paramJson.getJSONArray("serialNoArray");
		// At least one of the two arrays must be non-empty, otherwise MsgException code 1001 is
		// thrown before anything is read or written.
		if (CollectionUtils.isEmpty(expenseIdArray) && CollectionUtils.isEmpty(serialNoArray)) {
			LOGGER.error("报销单ID和流水号集合不能同时为空" + paramJson);
			throw new MsgException("1001", "报销单ID和流水号集合不能同时为空");
		}
		JSONObject voucherInfo;
		String vouchNo = null;
		// If voucherInfo lacks either a non-empty vouchId or a non-empty vouchNo, nothing is saved
		// and the method returns null, since vouchNo keeps its initial value.
		if ((voucherInfo = paramJson.getJSONObject("voucherInfo")) != null && StringUtils.isNotEmpty(voucherInfo.getString("vouchId")) && StringUtils.isNotEmpty(voucherInfo.getString("vouchNo"))) {
			String vouchId = voucherInfo.getString("vouchId");
			vouchNo = voucherInfo.getString("vouchNo");
			String resource = voucherInfo.getString("resource");
			String accountDateStr = voucherInfo.getString("accountDate");
			Date accountDate = null;
			Date accountTime = null;
			if (StringUtils.isNotEmpty(accountDateStr)) {
				// Dashes are stripped so that both yyyy-MM-dd and yyyyMMdd input parse with the
				// single yyyyMMdd pattern; a dash at index 0 does not trigger the replace.
				if (accountDateStr.indexOf('-') > 0) {
					accountDateStr = accountDateStr.replace("-", "");
				}
				// account_date holds the first day of the posting month while account_time keeps
				// the exact day, e.g. a posting on day 17 stores day 1 and day 17 of the same
				// month.
				accountDate = DateUtils.getFirstDateOfMonth((DateUtils.stringToDate(accountDateStr, "yyyyMMdd")));
				accountTime = DateUtils.stringToDate(accountDateStr, "yyyyMMdd");
			}
			QFilter idFilter = new QFilter("vouchid", "=", vouchId);
			QFilter resourceFilter = new QFilter("resource", "=", resource);
			// Loads the relations this voucher already has for the same resource, so a repeated
			// call updates those rows instead of inserting new ones.
			DynamicObjectCollection collect = QueryServiceHelper.query("rim_vouch_relation", "id,bill_type,billid", new QFilter[]{idFilter, resourceFilter});
			Map<String, Object> existsSet = new HashMap<>(8);
			if (!CollectionUtils.isEmpty(collect)) {
				for (DynamicObject obj : collect) {
					// The key is bill_type concatenated with billid, e.g. "2" plus serial "S1"
					// gives "2S1"; getVouchRelationList builds the same key to look rows up.
					existsSet.put(obj.getString("bill_type") + obj.getString("billid"), obj.get("id"));
				}
			}
			List<DynamicObject> vouchRelationList = new ArrayList<>();
			if (!CollectionUtils.isEmpty(expenseIdArray)) {
				// Expense ids become bill_type "1" rows; their serial numbers are then looked up
				// and merged, so the invoices behind each expense also get bill_type "2" rows
				// below.
				vouchRelationList.addAll(getVouchRelationList(expenseIdArray, OPERATE_TYPE_SAVE, vouchId, vouchNo, accountDate, accountTime, resource, existsSet));
				//expenseIdArray转为serialNos
				JSONArray serialNoArray2 = getSerialNosFromExpense(expenseIdArray);
				// Created when the caller sent only expense ids, so the merged serial list is
				// never null when addAll runs.
				if (serialNoArray == null) {
					serialNoArray = new JSONArray();
				}
				serialNoArray.addAll(serialNoArray2);
			}
			if (!CollectionUtils.isEmpty(serialNoArray)) {
				vouchRelationList.addAll(getVouchRelationList(serialNoArray, OPERATE_TYPE_DELETE, vouchId, vouchNo, accountDate, accountTime, resource, existsSet));
			}
			// requiresNew runs the relation save, invoice refresh and entry sync in their own
			// transaction; any Throwable marks it for rollback and is rethrown, so a failure in
			// any step undoes all three.
			try (TXHandle h = TX.requiresNew()) {
				try {
					// Inserts the new relation objects and updates the reloaded existing ones in a
					// single call.
					SaveServiceHelper.save(vouchRelationList.toArray(new DynamicObject[0]));
					// The merged serial list, including serials derived from expense ids, goes
					// through the JSONArray overload to ExpenseService; the entry sync that
					// follows gets the whole paramJson so it can resolve expense ids itself, and
					// it needs the non-null voucherInfo that this branch guarantees.
					updateInvoiceMain(serialNoArray);

					//发票分录积分数据同步
					saveInvoiceVouchEntry(paramJson);
				} catch (Throwable e1) {
					h.markRollback();
					throw e1;
				}
			}
		}
		// Returns the saved voucher number, or null when voucherInfo was incomplete.
		return vouchNo;
	}

	/**
	 * 外部接口删除凭证
	 *
	 * @param serialNo
	 */
	public void deleteVoucherOfAPI(String serialNo) {
		LOGGER.info("删除凭证参数:" + serialNo);
		// A blank serial number is ignored without error rather than rejected.
		if (StringUtils.isBlank(serialNo)) {
			return;
		}
		// Matches relation rows by billid alone, whatever their bill_type or resource, so every
		// voucher linked to this serial is removed.
		QFilter idFilter = new QFilter("billid", "=", serialNo);
		//根据流水号查询凭证记录
		DynamicObjectCollection collection = QueryServiceHelper.query("rim_vouch_relation", "id,billid", new QFilter[]{idFilter});
		if (!CollectionUtils.isEmpty(collection)) {
			// Uses TX.required instead of the requiresNew used by saveVoucher and deleteVoucher; a
			// failure marks rollback and is rethrown.
			try (TXHandle h = TX.required()) {
				try {
					List<Object> idList = collection.stream().map(v -> v.get("id")).collect(Collectors.toList());
					LOGGER.info("删除凭证参数id:" + idList);
					DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_vouch_relation"), idList.toArray(new Object[0]));
					JSONArray serialList = new JSONArray();
					serialList.add(serialNo);
					// Only the invoice ledger is refreshed here; this method leaves the
					// reimvouchrelation entry rows unchanged.
					updateInvoiceMain(serialList);
				} catch (Throwable e1) {
					h.markRollback();
					throw e1;
				}
			}
		}
	}

	/**
	 * 删除凭证
	 *
	 * @param param
	 */
	public String deleteVoucher(Map<String, Object> param) {
		String json = SerializationUtils.toJsonString(param);
		LOGGER.info("删除凭证参数:" + json);
		JSONObject paramJson = JSONObject.parseObject(json);
		String vouchId = paramJson.getString("vouchId");
		// vouchId is mandatory; resource is not checked and goes into the filter even when it is
		// absent.
		if (StringUtils.isEmpty(vouchId)) {
			throw new MsgException("1001", "凭证ID不能为空");
		}
		String resource = paramJson.getString("resource");
		QFilter idFilter = new QFilter("vouchid", "=", vouchId);
		QFilter resourceFilter = new QFilter("resource", "=", resource);
		//根据凭证id、资源查询凭证记录
		DynamicObjectCollection collection = QueryServiceHelper.query("rim_vouch_relation", "id,billid", new QFilter[]{idFilter, resourceFilter});
		if (!CollectionUtils.isEmpty(collection)) {
			try (TXHandle h = TX.requiresNew()) {
				try {
					Object[] idList = new Object[collection.size()];
					JSONArray serialList = new JSONArray();
					// Collects primary keys for deletion and every billid; billids of bill_type
					// "1" are expense ids, so the list mixes expense ids with serial numbers.
					for (int i = 0; i < collection.size(); i++) {
						DynamicObject obj = collection.get(i);
						idList[i] = obj.get("id");
						serialList.add(obj.getString("billid"));
					}
					DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_vouch_relation"), idList);
					updateInvoiceMain(serialList);
					// deleteInvoiceVouchEntry looks invoices up both by serial_no and by entry
					// reim_expense_id, which covers both kinds of billid collected above.
					deleteInvoiceVouchEntry(serialList, resource, vouchId);
				} catch (Throwable e1) {
					h.markRollback();
					throw e1;
				}
			}
		}
		// Returns the requested vouchId even when no relation row matched.
		return vouchId;
	}

	public DynamicObjectCollection queryVouchRelationBySerialNos(List<?> serialList) {
		// Returns null, not an empty collection, for an empty list.
		if(CollectionUtils.isEmpty(serialList)){
			return null;
		}
		// Only the billid condition is built and the bill type slot is left null, so rows of
		// either bill type can match.
		QFilter billidFilter = new QFilter("billid", "in", serialList);
		QFilter billTypeFilter = null;
		DynamicObjectCollection collection = QueryServiceHelper.query("rim_vouch_relation", "vouch_no,billid,account_time,account_date,resource", new QFilter[]{billidFilter,billTypeFilter});
		return collection;
	}


	/**
	 * Reads each element with getString and delegates to ExpenseService.updateInvoiceMain with a
	 * null second argument; it does not call the List overload of this class.
	 */
	public void updateInvoiceMain(JSONArray serialList) {
		ExpenseService expenseService = new ExpenseService();
		List<String> list = new ArrayList<>(serialList.size());
		for (int i = 0; i < serialList.size(); i++) {
			list.add(serialList.getString(i));
		}
		expenseService.updateInvoiceMain(list, null);
	}

	/**
	 * Runs one rim_expense_relation query per expense id; a serial shared by two expenses appears
	 * twice in the result.
	 */
	private JSONArray getSerialNosFromExpense(JSONArray expenseIdArray) {
		JSONArray serialNoArray = new JSONArray();
		for (int i = 0; i < expenseIdArray.size(); i++) {
			serialNoArray.addAll(queryExpenseSerialNo(expenseIdArray.getString(i)));
		}
		return serialNoArray;
	}

	/**
	 * Returns an empty list when the expense has no relation rows, so callers can addAll without a
	 * null check.
	 */
	private List<String> queryExpenseSerialNo(final String expenseId) {
		QFilter filter = new QFilter("expense_id", "=", expenseId);
		DynamicObjectCollection serialCollection = QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[]{filter});
		List<String> serialNoList = new ArrayList<>();
		if (!CollectionUtils.isEmpty(serialCollection)) {
			serialNoList = serialCollection.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
		}
		return serialNoList;
	}

	/**
	 * Builds relation objects for one bill type: rows found in existsSet are reloaded and the rest
	 * are created. Nothing is saved here; saveVoucher saves them inside its transaction.
	 */
	private List<DynamicObject> getVouchRelationList(JSONArray array, String billType, String vouchid, String vouchNo, Date accountDate, Date accountTime, String resource, Map<String, Object> existsSet) {
		List<DynamicObject> vouchRelationList = new ArrayList<>();
		DynamicObject vouchRelationObj = null;
		Set<String> set = new HashSet<>(array.size());
		String key;
		for (int i = 0; i < array.size(); i++) {
			// The key must have the bill_type plus billid form used when saveVoucher filled
			// existsSet.
			key = billType + array.get(i);
			Object kevValue = existsSet.get(key);
			//已经存在
			if(kevValue != null){
				// An existing row is reloaded as a full object so that the later save updates it
				// instead of inserting a new one.
				vouchRelationObj = BusinessDataServiceHelper.loadSingle(kevValue, "rim_vouch_relation");
			}else{
				// Skips repeated ids within this array so one voucher does not get two new rows
				// for the same billid; a repeated id that already exists is reloaded each time
				// instead of skipped.
				if(!set.add(array.getString(i))){
					continue;
				}
				// Identity fields are set only on new rows; bill_type, billid and vouchid stay
				// unchanged on reloaded rows.
				vouchRelationObj = BusinessDataServiceHelper.newDynamicObject("rim_vouch_relation");
				vouchRelationObj.set("bill_type", billType);
				vouchRelationObj.set("billid", array.get(i));
				vouchRelationObj.set("vouchid", vouchid);
			}
			if (vouchRelationObj != null){
				// Voucher number, dates and resource are written on new and existing rows alike,
				// so a resubmitted voucher refreshes them.
				vouchRelationObj.set("vouch_no",vouchNo);
				vouchRelationObj.set("account_date", accountDate);
				//如果没有凭证分录上传日期，使用当前日期
				if (accountTime != null)
					vouchRelationObj.set("account_time", accountTime);
				else
					vouchRelationObj.set("account_time", new Date());

				vouchRelationObj.set("resource", resource);
				vouchRelationList.add(vouchRelationObj);
			}
		}
		return vouchRelationList;
	}

	/**
	 * 删除凭证，并更新发票台账
	 * 
	 * @param serialList
	 * @param invoiceDtoMap
	 */
	public void deleteVouchAndInvoiceMain(List<String> serialList, Map<String, ExpenseInvoiceDTO> invoiceDtoMap) {
		QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
		QFilter serialFilter = new QFilter("serial_no", "in", serialList);
		// The tenant filter applies only to the invoice queries; this rim_expense_relation query
		// uses the serial filter alone.
		DynamicObjectCollection relationList = QueryServiceHelper.query("rim_expense_relation",
				"id,serial_no,status,expense_num", new QFilter[] { serialFilter });
		// statusMap keeps the highest numeric status per serial and expenNoMap the distinct
		// non-empty expense numbers; e.g. rows with status "2" and blank for one serial give 2,
		// since blank counts as 1.
		Map<String, Integer> statusMap = new HashMap<>(serialList.size());
		Map<String, Set<String>> expenNoMap = new HashMap<>(serialList.size());
		Integer status2;
		for (DynamicObject obj : relationList) {
			Integer status = getStausInteger(obj.getString("status"));
			String serailNo = obj.getString("serial_no");
			status2 = statusMap.get(serailNo);
			if (status2 == null || status > status2) {
				statusMap.put(serailNo, status);
			}
			Set<String> set = expenNoMap.get(serailNo);
			if (set == null) {
				set = new HashSet<>();
			}
			String expense_num = obj.getString("expense_num");
			if (StringUtils.isNotEmpty(expense_num)) {
				set.add(obj.getString("expense_num"));
			}
			// A serial whose rows have only blank expense numbers still gets an empty set, which
			// later clears expense_num.
			expenNoMap.put(serailNo, set);
		}
		DynamicObjectCollection mainList = QueryServiceHelper.query("rim_invoice",
				"id,serial_no,expense_status,expense_num", new QFilter[] { tenantFilter, serialFilter });
		// Only ids are queried here; updateMainExpense loads full objects so they can be modified
		// and saved.
		List<Object> pkList = new ArrayList<>(mainList.size());
		for (DynamicObject obj : mainList) {
			pkList.add(obj.get("id"));
		}
		// Skipped when no invoice matches, so load is not called with an empty key array.
		if (!CollectionUtils.isEmpty(pkList)) {
			updateMainExpense(invoiceDtoMap, statusMap, expenNoMap, pkList);

		}

		// 剔除明细也处理
		DynamicObjectCollection uncheckList = QueryServiceHelper.query("rim_invoice_uncheck",
				"id,serial_no,expense_status,expense_num", new QFilter[] { tenantFilter, serialFilter });
		List<Object> uncheckPkList = new ArrayList<>(uncheckList.size());
		for (DynamicObject obj : uncheckList) {
			uncheckPkList.add(obj.get("id"));
		}
		if (!CollectionUtils.isEmpty(uncheckPkList)) {
			updateUncheckExpense(invoiceDtoMap, statusMap, expenNoMap, uncheckPkList);
		}

		// 删除凭证
		if (!CollectionUtils.isEmpty(serialList)) {
			// Runs last because deleteVouchBySerialNos reads the expense_status values that the
			// updates above have just saved, and removes relations only for serials whose status
			// is now "1".
			deleteVouchBySerialNos(serialList);
		}
	}

	/**
	 * 处理剔除发票
	 * 
	 * @param invoiceDtoMap
	 * @param statusMap
	 * @param expenNoMap
	 * @param pkList
	 */
	private void updateUncheckExpense(Map<String, ExpenseInvoiceDTO> invoiceDtoMap, Map<String, Integer> statusMap,
			Map<String, Set<String>> expenNoMap, List<Object> pkList) {
		// Applies the same status and expense-number rules as updateMainExpense, but leaves
		// voucher fields and original_state alone and sets update_time instead of modifytime.
		DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(pkList.toArray(),
				EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
		Integer status2;
		for (DynamicObject obj : mainDynamicObjectsTemp) {
			String serailNo = obj.getString("serial_no");
			status2 = statusMap.get(serailNo);
			if (status2 != null) {
				obj.set("expense_status", status2.toString());
			} else {
				// A serial with no rim_expense_relation row falls back to status "1".
				obj.set("expense_status", "1");
			}
			Set<String> set = expenNoMap.get(serailNo);
			if (set != null && !set.isEmpty()) {
				String num = String.join(",", set);
				// expense_num is capped at 450 characters, e.g. a 500-character join keeps its
				// first 450; HashSet iteration order decides which numbers survive the cut.
				if (num.length() > 450) {
					obj.set("expense_num", num.substring(0, 450));
				} else {
					obj.set("expense_num", String.join(",", set));
				}
			} else {
				obj.set("expense_num", "");
			}
			if (invoiceDtoMap != null) {
				ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
				// org is overwritten only by a positive org id from the DTO.
				if (dto != null && dto.getOrgId() != null && dto.getOrgId() > 0) {
					obj.set("org", dto.getOrgId());
				}
			}
			obj.set("expense_time", new Date());
			obj.set("update_time", new Date());
		}
		SaveServiceHelper.save(mainDynamicObjectsTemp);
	}

	/**
	 * 更新发票台账的报销状态并清空凭证信息
	 * 
	 * @param invoiceDtoMap
	 * @param statusMap
	 * @param expenNoMap
	 * @param pkList
	 */
	private void updateMainExpense(Map<String, ExpenseInvoiceDTO> invoiceDtoMap, Map<String, Integer> statusMap,
			Map<String, Set<String>> expenNoMap, List<Object> pkList) {
		// Loaded as full objects, unlike the id query in the caller, so they can be changed and
		// saved.
		DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(pkList.toArray(),
				EntityMetadataCache.getDataEntityType("rim_invoice"));
		InvoiceSaveService service = new InvoiceSaveService();
		Integer status2;
		for (DynamicObject obj : mainDynamicObjectsTemp) {
			String serailNo = obj.getString("serial_no");
			String original_state = obj.getString("original_state");
			status2 = statusMap.get(serailNo);
			if (status2 != null) {
				obj.set("expense_status", status2.toString());
			} else {
				obj.set("expense_status", "1");
			}
			Set<String> set = expenNoMap.get(serailNo);
			if (set != null && !set.isEmpty()) {
				String num = String.join(",", set);
				if (num.length() > 450) {
					obj.set("expense_num", num.substring(0, 450));
				} else {
					obj.set("expense_num", String.join(",", set));
				}
			} else {
				obj.set("expense_num", "");
			}
			if (invoiceDtoMap != null) {
				ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
				if (dto != null) {
					// original_state only ever moves to "1", and original_time is set only on that
					// change; an invoice already at "1" keeps its time, and nothing here sets the
					// state back.
					if (!"1".equals(original_state) && "1".equals(dto.getOriginalState())) {
						obj.set("original_state", "1");
						obj.set("original_time", new Date());
					}
					if (dto.getOrgId() != null && dto.getOrgId() > 0) {
						obj.set("org", dto.getOrgId());
					}
				}
			}
			// Voucher number and both account dates are cleared on every loaded invoice, whatever
			// its new status.
			obj.set("vouch_no", "");
			obj.set("account_time", null);
			obj.set("account_date", null);
			obj.set("expense_time", new Date());
			obj.set("modifytime", new Date());
			// Called after all fields are set, so InvoiceSaveService works on the fully updated
			// object before the batch save.
			service.setMainInvoiceInfo(obj);
		}
		SaveServiceHelper.save(mainDynamicObjectsTemp);
	}

	/**
	 * A null or blank status counts as 1; non-numeric text makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private Integer getStausInteger(String status) {
		if (status != null && !"".equals(status.trim())) {
			return Integer.valueOf(status.trim());
		} else {
			return Integer.valueOf("1");
		}
	}

	/**
	 * 更新发票状态
	 * 
	 * @param serialNos
	 */
	public void updateInvoiceMain(List<String> serialNos, Integer expenseStatus) {
		// Sets expense_status to the given value, which may be null, and clears voucher number and
		// account dates on every matching invoice of the current tenant.
		QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
		QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
		DynamicObjectCollection mainList = QueryServiceHelper.query("rim_invoice", "id,serial_no,expense_status",
				new QFilter[] { tenantFilter, serialFilter });
		// Ids are queried first and full objects loaded afterwards so they can be saved.
		List<Object> pkList = mainList.stream().map(s -> s.get("id")).collect(Collectors.toList());
		DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(pkList.toArray(),
				EntityMetadataCache.getDataEntityType("rim_invoice"));
		InvoiceSaveService service = new InvoiceSaveService();
		for (DynamicObject obj : mainDynamicObjectsTemp) {
			obj.set("expense_status", expenseStatus);
			obj.set("vouch_no", "");
			obj.set("account_time", null);
			obj.set("account_date", null);
			obj.set("modifytime", new Date());
			service.setMainInvoiceInfo(obj);
		}
		SaveServiceHelper.save(mainDynamicObjectsTemp);
	}

	/**
	 * 删除凭证
	 * 
	 * @param serialNos
	 */
	private void deleteVouchBySerialNos(List<String> serialNos) {
		QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
		QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
		DynamicObjectCollection mainDynamicObjectsTemp = QueryServiceHelper.query("rim_invoice",
				"id,serial_no,expense_status", new QFilter[] { tenantFilter, serialFilter });
		// Only serials whose invoice now has expense_status "1" lose their bill_type "2"
		// relations; serials with a higher status keep them.
		List<Object> serialNos1 = mainDynamicObjectsTemp.stream()
				.filter(c -> StringUtils.equals("1", c.getString("expense_status"))).map(s -> s.get("serial_no"))
				.collect(Collectors.toList());
		QFilter serialNoFilter = new QFilter("billid", "in", serialNos1);
		QFilter billTypeFilter = new QFilter("bill_type", "=", "2");
		DynamicObjectCollection billList = QueryServiceHelper.query("rim_vouch_relation", "id,resource,vouchid",
				new QFilter[] { serialNoFilter, billTypeFilter });
		List<Object> pkIds = billList.stream().map(obj -> obj.get("id")).collect(Collectors.toList());
		QFilter deleteFlilter = new QFilter("id", "in", pkIds);
		// Deletes by a primary-key filter built from the ids of the relation query.
		DeleteServiceHelper.delete("rim_vouch_relation", deleteFlilter.toArray());
		for (DynamicObject relation : billList) {
			// Entry rows are cleared once per deleted relation, each time over the full serialNos
			// list with that relation's resource and vouchid, not just over the filtered serials.
			deleteInvoiceVouchEntry(serialNos, relation.getString("resource"), relation.getString("vouchid"));
		}
	}

	/**
	 * 保存报销单对应发票的凭证积分
	 * 
	 * @param serialList
	 * @param relationList 报销单的凭证关联
	 */
	public void saveInvoiceVouchEntry(JSONArray serialList, List<DynamicObject> relationList) {
		JSONObject paramJson = new JSONObject();
		paramJson.put("serialNoArray", serialList);
		// With no relation rows there is no voucher to copy from, so nothing is written.
		if (relationList.isEmpty()) {
			return;
		}
		// Only the first relation supplies the voucher id, number and date; the rest of the list
		// is not read.
		DynamicObject vouchRelation = relationList.get(0);
		JSONObject voucherInfo = new JSONObject();
		voucherInfo.put("vouchId", vouchRelation.get("vouchid"));
		voucherInfo.put("vouchNo", vouchRelation.get("vouch_no"));
		// resource is written as the constant "1", not as the relation's own resource.
		voucherInfo.put("resource", OPERATE_TYPE_SAVE);
		// account_date is already the first day of the month, so the entry rows get that day as
		// both account date and account time, not the original posting day.
		voucherInfo.put("accountDate", DateUtils.format(vouchRelation.getDate("account_date"), "yyyyMMdd"));
		// No expenseIdArray is put into paramJson, so every invoice found takes the branch that
		// appends a new entry row.
		paramJson.put("voucherInfo", voucherInfo);
		// 保存凭证积分
		saveInvoiceVouchEntry(paramJson);
	}

	/**
	 * 保存报销单对应发票的凭证积分
	 * 
	 * @param paramJson
	 */
	private void saveInvoiceVouchEntry(JSONObject paramJson) {
		// Entry sync is skipped entirely when ExpenseService.dealReimEntry() returns false.
		if (!ExpenseService.dealReimEntry()) {
			return;
		}
		// 根据流水号查找发票
		Set<String> paramSerialno = Sets.newHashSet();
		Set<String> serialNoOfExpenseId = Sets.newHashSet();
		Set<String> allSerialNo = Sets.newHashSet();

		// 首先用报销单Id查，然后用流水号查
		JSONArray expenseIdArray = paramJson.getJSONArray("expenseIdArray");
		// Serials reached through expense ids are kept apart from serials passed directly, because
		// the two kinds update the entry differently below.
		if (!CollectionUtils.isEmpty(expenseIdArray)) {
			JSONArray serialNoArrayOfExpense = getSerialNosFromExpense(expenseIdArray);
			serialNoOfExpenseId = serialNoArrayOfExpense.stream().map(v -> (String) v).collect(Collectors.toSet());
			allSerialNo.addAll(serialNoOfExpenseId);
		}
		JSONArray serialNoArray = paramJson.getJSONArray("serialNoArray");
		if (!CollectionUtils.isEmpty(serialNoArray)) {
			paramSerialno = serialNoArray.stream().map(v -> (String) v).collect(Collectors.toSet());
			allSerialNo.addAll(paramSerialno);
		}
		// 处理凭证
		JSONObject voucherInfo = paramJson.getJSONObject("voucherInfo");
		// voucherInfo must be present, otherwise this dereference fails; both callers supply it.
		String vouchId = voucherInfo.getString("vouchId");
		String vouchNo = voucherInfo.getString("vouchNo");
		String resource = voucherInfo.getString("resource");
		String accountDateStr = voucherInfo.getString("accountDate");

		Date accountDate = null;
		Date accountTime = null;
		// Same date rule as saveVoucher: the account date is the first of the month and the
		// account time is the exact day.
		if (StringUtils.isNotEmpty(accountDateStr)) {
			if (accountDateStr.indexOf('-') > 0) {
				accountDateStr = accountDateStr.replace("-", "");
			}
			accountDate = DateUtils.getFirstDateOfMonth((DateUtils.stringToDate(accountDateStr, "yyyyMMdd")));
			accountTime = DateUtils.stringToDate(accountDateStr, "yyyyMMdd");
		}
		// 添加Filter查询条件
		QFilter invoiceFilter = new QFilter("serial_no", "in", allSerialNo);
		List<String> listClumn = Lists.newArrayList("id", "serial_no", "reimvouchrelation.reim_resource",
				"reimvouchrelation.reim_entityid", "reimvouchrelation.reim_expense_id",
				"reimvouchrelation.reim_expense_num", "reimvouchrelation.reim_create_time",
				"reimvouchrelation.reim_status", "reimvouchrelation.reim_expense_type",
				"reimvouchrelation.vouch_vouchid", "reimvouchrelation.vouch_vouch_no",
				"reimvouchrelation.vouch_resource", "reimvouchrelation.vouch_account_date",
				"reimvouchrelation.vouch_account_time");

		String selectClumn = listClumn.stream().collect(Collectors.joining(","));
		// Loads each invoice with its reimvouchrelation entry rows so that both can be edited and
		// saved together.
		DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("rim_invoice", selectClumn,
				new QFilter[] { invoiceFilter });

		for (DynamicObject invoice : invoiceArr) {
			DynamicObjectCollection relationEntry = invoice.getDynamicObjectCollection("reimvouchrelation");
			// A serial reached through an expense id takes the update branch even if it was also
			// passed directly.
			String serialNo = invoice.getString("serial_no");
			// 如果以报销单号查找到
			if (serialNoOfExpenseId.contains(serialNo)) {
				// 更新凭证字段
				for (DynamicObject relation : relationEntry) {
					String expenseId = relation.getString("reim_expense_id");
					// Only rows of the expenses in this request are stamped; rows for other
					// expenses on the same invoice keep their voucher.
					if (expenseIdArray.contains(expenseId)) {
						// Blank values are stored as a single space, the same filler used for
						// empty text fields of new rows below.
						relation.set("vouch_vouchid", StringUtils.defaultIfBlank(vouchId, " "));
						relation.set("vouch_vouch_no", StringUtils.defaultIfBlank(vouchNo, " "));
						relation.set("vouch_resource", StringUtils.defaultIfBlank(resource, " "));
						relation.set("vouch_account_date", accountDate);
						relation.set("vouch_account_time", accountTime);
					}
				}
			} else {
				// 过来的是流水号，所以默认插入一条记录
				DynamicObject newRelation = new DynamicObject(relationEntry.getDynamicObjectType());
				// Serial-only links get a row whose reim_expense_id is a space;
				// StringUtils.isBlank treats that as blank, which is how deleteInvoiceVouchEntry
				// recognises these rows for removal.
				newRelation.set("reim_expense_id", " ");
				newRelation.set("reim_resource", " ");
				newRelation.set("reim_entityid", " ");
				newRelation.set("reim_expense_num", " ");
				newRelation.set("reim_create_time", new Date());
				newRelation.set("reim_status", " ");
				newRelation.set("reim_expense_type", " ");
				newRelation.set("vouch_vouchid", StringUtils.defaultIfBlank(vouchId, " "));
				newRelation.set("vouch_vouch_no", StringUtils.defaultIfBlank(vouchNo, " "));
				newRelation.set("vouch_resource", StringUtils.defaultIfBlank(resource, " "));
				newRelation.set("vouch_account_date", accountDate);
				newRelation.set("vouch_account_time", accountTime);
				relationEntry.add(newRelation);
			}

		}
		SaveServiceHelper.save(invoiceArr);
	}

	/**
	 * 删除报销单凭证积分
	 * 
	 * @param serialList
	 * @param resource
	 * @param vouchId
	 */
	private void deleteInvoiceVouchEntry(JSONArray serialList, String resource, String vouchId) {
		// Converts elements by cast, so each must already be a String or a ClassCastException is
		// thrown.
		deleteInvoiceVouchEntry(
				serialList.stream().map(v -> (String) v).collect(Collectors.toList()),
				resource, vouchId);
	}

	/**
	 * 删除报销单凭证积分
	 *
	 * @param serialList
	 * @param resource
	 * @param vouchId
	 */
	private void deleteInvoiceVouchEntry(List<String> serialList, String resource, String vouchId) {
		// Nothing is changed when ExpenseService.dealReimEntry() returns false.
		if (!ExpenseService.dealReimEntry()) {
			return;
		}
		QFilter invoiceFilter = new QFilter("serial_no", "in", serialList);
		List<String> listClumn = Lists.newArrayList("id", "serial_no", "reimvouchrelation.reim_resource",
				"reimvouchrelation.reim_entityid", "reimvouchrelation.reim_expense_id",
				"reimvouchrelation.reim_expense_num", "reimvouchrelation.reim_create_time",
				"reimvouchrelation.reim_status", "reimvouchrelation.reim_expense_type",
				"reimvouchrelation.vouch_vouchid", "reimvouchrelation.vouch_vouch_no",
				"reimvouchrelation.vouch_resource", "reimvouchrelation.vouch_account_date",
				"reimvouchrelation.vouch_account_time");

		String selectClumn = listClumn.stream().collect(Collectors.joining(","));
		DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("rim_invoice", selectClumn,
				new QFilter[] { invoiceFilter });

		// The second lookup by entry reim_expense_id covers callers such as deleteVoucher whose
		// list holds expense ids; an invoice matched by both queries is loaded twice.
		invoiceFilter = new QFilter("reimvouchrelation.reim_expense_id", "in", serialList);
		DynamicObject[] invoiceArrBillId = BusinessDataServiceHelper.load("rim_invoice", selectClumn,
				new QFilter[] { invoiceFilter });
		List<DynamicObject> invoiceList = new ArrayList<>(Arrays.asList(invoiceArr));
		invoiceList.addAll(Arrays.asList(invoiceArrBillId));

		for (DynamicObject invoice : invoiceList) {
			// Rows of this voucher that have no expense id were added for serial-only links and
			// are removed; rows with an expense id stay and only lose their voucher fields in the
			// loop below.
			DynamicObjectCollection relationEntry = invoice.getDynamicObjectCollection("reimvouchrelation");
			// 删除流水号方式的
			relationEntry
					.removeIf(v -> StringUtils.isBlank(v.getString("reim_expense_id")) && isCurrentVouch(v, resource, vouchId));
			// 报销单方式的, 清空凭证相关字段即可
			for (DynamicObject relation : relationEntry) {
				// isCurrentVouch requires both vouchid and resource to match, so rows of other
				// vouchers are left unchanged.
				if (!isCurrentVouch(relation, resource, vouchId)) {
					continue;
				}
				relation.set("vouch_vouchid", " ");
				relation.set("vouch_vouch_no", " ");
				relation.set("vouch_resource", " ");
				relation.set("vouch_account_date", null);
				relation.set("vouch_account_time", null);
			}
		}

		SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[0]));
	}

	// 通过凭证id获取凭证详细信息
	public List<JSONObject> getVoucherInfoList(Map<Long, Long> billPkMap) {
		// Inverts the map from bill pk to voucher pk into voucher pk to bill pks, e.g. b1 to v1,
		// b2 to v1 and b3 to v2 give v1 with [b1, b2] and v2 with [b3].
		Map<Long, List<Long>> voucherBillIdMap = new HashMap<>(billPkMap.size());
		// 1.构造凭证与单据的Map
		for (Map.Entry<Long, Long> e : billPkMap.entrySet()) {
			Long voucherPk = e.getValue();
			Long billPk = e.getKey();
			List<Long> billPks;
			if ((billPks = voucherBillIdMap.get(voucherPk)) == null) {
				billPks = new ArrayList<>(8);
			}
			billPks.add(billPk);
			voucherBillIdMap.put(voucherPk, billPks);
		}
		List<JSONObject> voucherInfoList = new ArrayList<>(voucherBillIdMap.size());
		// 2.查询保存凭证，输出凭证的信息
		QFilter qFilter = new QFilter("id", "in", voucherBillIdMap.keySet());
		// A voucher id with no gl_voucher row produces no output entry.
		DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher",
				"id, billno, period.number, bizdate, bookeddate",
				new QFilter[] { qFilter }
				);
		for (DynamicObject voucher : vouchers) {
			Long vouchId = voucher.getLong("id");
			List<Long> billPks = voucherBillIdMap.get(vouchId);
			// Bill pks are turned into invoice serial numbers so the result matches the
			// serialNoArray input of saveVoucher.
			List<String> serialNoList = InvoiceQueryService.getSerialNoListByIds(billPks);
			String vouchNo = voucher.getString("billno");
			String period = voucher.getString("period.number");
			JSONObject voucherJson = new JSONObject();
			voucherJson.put("serialNoArray", serialNoList);
			voucherJson.put("vouchId", vouchId);
			// resource is fixed to "10" for every voucher read from gl_voucher, both at the top
			// level and inside voucherInfo.
			voucherJson.put("resource", "10");
			// 准备vouchInfo
			JSONObject voucherInfo = new JSONObject();
			voucherInfo.put("vouchId", vouchId);
			voucherInfo.put("vouchNo", vouchNo);
			voucherInfo.put("period", period);
			voucherInfo.put("resource", "10");
			// accountDate comes from bookeddate, and saveVoucher strips dashes before parsing it
			// as yyyyMMdd; businessDate and period are extra keys that saveVoucher does not read.
			voucherInfo.put("accountDate", DateUtils.format(voucher.getDate("bookeddate")));
			voucherInfo.put("businessDate", DateUtils.format(voucher.getDate("bizdate")));

			voucherJson.put("voucherInfo", voucherInfo);
			voucherInfoList.add(voucherJson);
		}
		return voucherInfoList;

	}

	/**
	 * 是不是当前 凭证信息
	 * 
	 * @param relation
	 * @param resource
	 * @param vouchId
	 * @return
	 */
	private boolean isCurrentVouch(DynamicObject relation, String resource, String vouchId) {
		// Null-safe comparison in which both vouchid and resource must equal the given values.
		return StringUtils.equals(relation.getString("vouch_vouchid"), vouchId)
				&& StringUtils.equals(relation.getString("vouch_resource"), resource);
	}

}
