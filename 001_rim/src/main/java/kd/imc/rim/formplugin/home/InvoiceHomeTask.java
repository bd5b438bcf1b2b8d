/*
 * Rebuilds the current month's invoice summary records from the t_rim_invoice table. execute runs
 * two grouped SQL queries over invoices created since the first day of the month with fdelete =
 * "1": one grouped by receipt state, the other by authentication flag. setSumData merges both
 * result sets into a map from organization to invoice type to DataSummarization, and
 * getTypeDataMap creates any missing entries. The task then deletes the rim_invoice_sum records
 * created this month and saves one new record per organization and type. The static lastDate is
 * shared by all runs in the class loader and is only logged.
 */
package kd.imc.rim.formplugin.home;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 进项发票统计任务
 */
public class InvoiceHomeTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(InvoiceHomeTask.class);
    public  static final String RIM_INVOICE = "rim_invoice";
	private static final String RIM_INVOICE_SUM = "rim_invoice_sum";
	private static final String CREATE_TIME = "createtime";
	public static final String EXCEPTION_INVOICE_MONTHLY_KEY = "exception_invoice_monthly";
	public static final String EXCEPTION_INVOICE_ALL_KEY = "exception_invoice_all";
	public static final String EXCEPTION_INVOICE_CARD_KEY = "exception_invoice_title";
	/**
	 * Starts at the first day of the month when the class loads and is reset at the end of each
	 * run that reaches the save step.
	 */
	private static Date lastDate = DateUtils.getFirstDateOfMonth(new Date());

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException{
		LOGGER.info("进项发票首页定时任务执行开始... 上次统计发票数据时间："+DateUtils.format(lastDate,"yyyy-MM-dd hh:mm:ss"));
		Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
		ORM.create();
		new QFilter(CREATE_TIME, ">=", firstDateOfTheMonth);
		new QFilter("delete", "=", "1");
		// The outer key is the organization id and the inner key is the invoice type id; both
		// queries add into the same entries.
		Map<Long, Map<Long, DataSummarization>> allData = new HashMap<Long, Map<Long, DataSummarization>>(16);
		// Because the query groups by original state, one type and organization can yield two
		// rows, e.g. state "0" and state "1", each with its own count and money sums. setSumData
		// adds these rows together.
		String sumAmountAndReceiveSql = "select finvoice_type as type, " +
				"forg_id as org, foriginal_state as original, count(foriginal_state) as originalnum, " +
				"sum(finvoice_amount) as amount, sum(ftotal_tax_amount) as tax, sum(ftotal_amount) as total " +
				"from t_rim_invoice where fcreatetime >= ? and  fdelete = ? " +
				"group by finvoice_type, forg_id, foriginal_state";
		Object[] amountParam = {firstDateOfTheMonth, "1" };
		JSONArray amountArray = DBUtils.queryJSONArray(sumAmountAndReceiveSql, amountParam);

		setSumData(amountArray, allData);


		// This query returns no money columns, so its rows only update the authenticated and
		// unauthenticated counts.
		String authSql = "select finvoice_type as type, forg_id as org, fauthenticate_flag as auth, " +
				"count(fauthenticate_flag) as authnum " +
				"from t_rim_invoice where fcreatetime >= ? and  fdelete = ? " +
				"group by finvoice_type, forg_id, fauthenticate_flag";
		Object[] authParam = {firstDateOfTheMonth, "1" };
		JSONArray authArray = DBUtils.queryJSONArray(authSql, authParam);

		setSumData(authArray, allData);

		// 删除本月已生成的汇总数据
		QFilter removeFilter = new QFilter("create_date", ">=", firstDateOfTheMonth);
		DeleteServiceHelper.delete(RIM_INVOICE_SUM, removeFilter.toArray());
		List<DynamicObject> sumDatas = new ArrayList<DynamicObject>(InputInvoiceTypeEnum.values().length + 1);
		if (CollectionUtils.isEmpty(allData)) {
			return;
		}
		for (Map.Entry<Long, Map<Long,DataSummarization>> orgData : allData.entrySet()) {
			if(ObjectUtils.isEmpty(orgData)||ObjectUtils.isEmpty(orgData.getKey())||ObjectUtils.isEmpty(orgData.getValue())){
				continue;
			}
			// 数据封装
			Long org = orgData.getKey();
			Map<Long, DataSummarization> typeDataMap = orgData.getValue();
			for (Map.Entry<Long, DataSummarization> entry : typeDataMap.entrySet()) {
				if (!ObjectUtils.isEmpty(entry) && !ObjectUtils.isEmpty(entry.getValue())) {
					Long type = entry.getKey();
					DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(RIM_INVOICE_SUM);
					obj.set("create_date", new Date());
					int received = entry.getValue().getReceived();
					int unreceived = entry.getValue().getUnreceived();
					// sum_count is received plus unreceived, e.g. 7 + 3 = 10. Rows whose original
					// state is neither "0" nor "1" are not counted.
					obj.set("sum_count", unreceived + received);
					obj.set("data_date_time", new Date());
					obj.set("input_invoice_type", type);
					obj.set("amount", entry.getValue().getSumAmount());
					obj.set("tax_amount", entry.getValue().getSumTaxAmount());
					obj.set("total_amount", entry.getValue().getSumTotalAmount());
					obj.set("received_count", received);
					obj.set("unreceive_count", unreceived);
					obj.set("certified_count", entry.getValue().getAuthed());
					obj.set("uncertified_count", entry.getValue().getUnauthed());
					obj.set("org", org);
					sumDatas.add(obj);
				}
			}
		}
		if (sumDatas.size() > 0) {
			ImcSaveServiceHelper.save(sumDatas);
		}

		// Skipped by the early return when the map is empty.
		lastDate = new Date();
		LOGGER.info("进项发票首页定时任务执行结束...");
	}

	/**
	 * 将sql查询的结果数据 累加到orgDataMap对象中
	 * @param dataArray       查询结果
	 * @param orgDataMap      数据容器
	 * @return
	 */
	private Map<Long, Map<Long, DataSummarization>> setSumData(JSONArray dataArray, Map<Long, Map<Long, DataSummarization>> orgDataMap){
		// sumAmountAndReceiveSql 或 authSql 的查询结果累加到orgDataMap对象中
		if (dataArray != null && dataArray.size() > 0) {
			for (int i = 0; i < dataArray.size(); i++) {
				JSONObject queryData = dataArray.getJSONObject(i);
				if(queryData == null || queryData.isEmpty()) {continue;}
				// Aliases are looked up in upper case (TYPE, ORG and so on); rows missing a type
				// or an organization are skipped.
				Long type = queryData.getLong("TYPE");
				if (ObjectUtils.isEmpty(type)) {
					continue;
				}
				Long org = queryData.getLong("ORG");
				if (ObjectUtils.isEmpty(org)) {
					continue;
				}
				Map<Long, DataSummarization> typeDataMap = getTypeDataMap(orgDataMap, org, type);

				// getTypeDataMap has just ensured an entry for this type, so data is not null.
				DataSummarization data = typeDataMap.get(type);
				String original = queryData.getString("ORIGINAL");
				Integer originalNum = queryData.getInteger("ORIGINALNUM");
				BigDecimal invoiceAmount = queryData.getBigDecimal("AMOUNT");
				BigDecimal totalTaxAmount = queryData.getBigDecimal("TAX");
				BigDecimal totalAmount = queryData.getBigDecimal("TOTAL");
				// Each row comes from only one of the two queries, so the other query's fields are
				// absent. An auth row has no ORIGINAL or AMOUNT, and a receipt row has no AUTHNUM,
				// so each block below acts only on rows from its own query.
				String auth =  queryData.getString("AUTH");
				Integer authNum = queryData.getInteger("AUTHNUM");

				if ("0".equals(original) && originalNum > 0) {
					data.setUnreceived(originalNum + data.getUnreceived());
				}
				if ("1".equals(original) && originalNum > 0) {
					data.setReceived(originalNum + data.getReceived());
				}

				if (!ObjectUtils.isEmpty(invoiceAmount)) {
					// The first amount replaces the null start value and later rows are added to
					// it: 100.00 then 250.50 gives 350.50.
					if (ObjectUtils.isEmpty(data.getSumAmount())) {
						data.setSumAmount(invoiceAmount);
					} else {
						data.setSumAmount(invoiceAmount.add(data.getSumAmount()));

					}
				}
				if (!ObjectUtils.isEmpty(totalTaxAmount)) {
					if (ObjectUtils.isEmpty(data.getSumTaxAmount())) {
						data.setSumTaxAmount(totalTaxAmount);
					} else {
						data.setSumTaxAmount(totalTaxAmount.add(data.getSumTaxAmount()));

					}
				}
				if (!ObjectUtils.isEmpty(totalAmount)) {
					if (ObjectUtils.isEmpty(data.getSumTotalAmount())) {
						data.setSumTotalAmount(totalAmount);
					} else {
						data.setSumTotalAmount(totalAmount.add(data.getSumTotalAmount()));

					}
				}
				// Flags "2" and "3" count as authenticated. Any other flag, including an empty
				// one, counts as unauthenticated when its count is positive.
				if (StringUtils.isNotEmpty(auth) && authNum != null && authNum > 0
						&& ("2".equals(auth) || "3".equals(auth))) {
					data.setAuthed(authNum + data.getAuthed());
				} else if(authNum != null && authNum > 0){
					data.setUnauthed(authNum + data.getUnauthed());
				}
			}
		}
		return orgDataMap;
	}

	/**
	 * 分别更新数据
	 * @param orgDataMap       数据容器
	 * @param org                 纳税人信息
	 * @param type                发票类型
	 * @return
	 */
	private Map<Long, DataSummarization> getTypeDataMap(Map<Long, Map<Long, DataSummarization>> orgDataMap, Long org, Long type) {
        // On return, the organization entry exists and holds a DataSummarization for the type.
        // Existing entries are kept, so repeated rows accumulate into the same object.
        Map<Long, DataSummarization> typeDataMap;
        if (CollectionUtils.isEmpty(orgDataMap)) {
            typeDataMap = new HashMap<Long, DataSummarization>(16);
            orgDataMap.put(org, typeDataMap);
            DataSummarization data = new DataSummarization();
            typeDataMap.put(type, data);
        } else {
            typeDataMap = orgDataMap.get(org);
            if (CollectionUtils.isEmpty(typeDataMap)) {
                typeDataMap = new HashMap<Long, DataSummarization>(16);
                orgDataMap.put(org, typeDataMap);
                DataSummarization data = new DataSummarization();
                typeDataMap.put(type, data);
            } else {
                DataSummarization data = typeDataMap.get(type);
                if (ObjectUtils.isEmpty(data)) {
                    data = new DataSummarization();
                    typeDataMap.put(type, data);
                }
            }
        }
		return typeDataMap;
	}

	/**
	 * Running totals for one organization and invoice type. The money sums stay null until a row
	 * brings a value, and the counts start at 0.
	 */
	static class DataSummarization {
		private BigDecimal sumAmount;
		private BigDecimal sumTaxAmount;
		private BigDecimal sumTotalAmount;
		private int received = 0;
		private int unreceived = 0;
		private int authed = 0;
		private int unauthed;

		public BigDecimal getSumAmount() {
			return sumAmount;
		}

		public void setSumAmount(BigDecimal sumAmount) {
			this.sumAmount = sumAmount;
		}

		public BigDecimal getSumTaxAmount() {
			return sumTaxAmount;
		}

		public void setSumTaxAmount(BigDecimal sumTaxAmount) {
			this.sumTaxAmount = sumTaxAmount;
		}

		public BigDecimal getSumTotalAmount() {
			return sumTotalAmount;
		}

		public void setSumTotalAmount(BigDecimal sumTotalAmount) {
			this.sumTotalAmount = sumTotalAmount;
		}

		public int getReceived() {
			return received;
		}

		public void setReceived(int received) {
			this.received = received;
		}

		public int getUnreceived() {
			return unreceived;
		}

		public void setUnreceived(int unreceived) {
			this.unreceived = unreceived;
		}

		public int getAuthed() {
			return authed;
		}

		public void setAuthed(int authed) {
			this.authed = authed;
		}

		public int getUnauthed() {
			return unauthed;
		}

		public void setUnauthed(int unauthed) {
			this.unauthed = unauthed;
		}

	}
}
