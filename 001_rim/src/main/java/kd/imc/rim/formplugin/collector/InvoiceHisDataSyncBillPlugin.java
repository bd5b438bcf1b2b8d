/*
 * Pulls the invoices linked to one expense document from a remote invoice service and stores them
 * for an organisation. The form opens as a modal with org and clientId parameters. When the user
 * presses btnok, the click looks up the client's credentials with getClient and obtains an access
 * token. It then asks for the expense's invoice serial numbers, requests the full invoice data for
 * those numbers and hands it to InvoiceHisDataSyncService.saveInvoice. Each remote URL is built
 * with the token, and an IOException in any call ends the click as a KDException.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class InvoiceHisDataSyncBillPlugin extends AbstractFormPlugin {
	private static Log LOGGER = LogFactory.getLog(InvoiceHisDataSyncBillPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { "btnok" });
	}

	/**
	 * Copies the org and clientId passed in by the opening form into the model; click reads them
	 * back from the model, not from the show parameter.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		getModel().setValue("org", customParams.get("org"));
		getModel().setValue("clientId", customParams.get("clientId"));
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		if ("btnok".equals(control.getKey())) {
			Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org"));
			Map<String, String> client = this.getClient((String) getModel().getValue("clientId"));
			// getClient returns null when neither configuration table has an enabled row for this
			// client ID, so the click stops with a 3000 ms tip before any remote call.
			if (client == null) {
				this.getView().showTipNotification("配置错误", 3000);
				return;
			}
			// 发票云的认证信息
			AwsFpyService service = AwsFpyService.newInstance("sync_his");
			// 获取token
			String token = null;
			try {
				token = service.getAccessToken(client.get("clientId"), client.get("clientSecret"));
			} catch (IOException e) {
				throw new KDException(e, new ErrorCode("9999", "获取token失败"));
			}
			JSONObject param = new JSONObject();
			param.put("expenseId", this.getModel().getValue("expenseid"));
			String url = service.getUrl("msg_getInvoiceByExpense", token);
			JSONObject expenseInfo = null;
			try {
				expenseInfo = service.postAppJson(url, param.toJSONString());
			} catch (IOException e) {
				throw new KDException(e, new ErrorCode("9999", "获取报销单信息失败"));
			}
			// Only a response that ResultContant judges successful goes on; otherwise the raw
			// response is shown for 5000 ms and nothing is saved.
			if (ResultContant.isSuccess(expenseInfo)) {
				JSONObject data = expenseInfo.getJSONObject("data");
				JSONArray array = data.getJSONArray("invoice");
				// An expense with no invoices raises a business exception instead of sending an
				// empty serial list.
				if (CollectionUtils.isEmpty(array)) {
					throw new KDBizException(new ErrorCode("9999", "发票不存在"));
				}
				// Each invoice adds its serialNo in response order, and the second request fetches
				// all of them in one call.
				List<String> serialList = new ArrayList<>(16);
				for (int i = 0; i < array.size(); i++) {
					JSONObject invoice = array.getJSONObject(i);
					serialList.add(invoice.getString("serialNo"));
				}
				String syncUrl = service.getUrl("query_invoice", token);
				param = new JSONObject();
				param.put("serialNo", serialList);
				param.put("expenseInfo", "1");
				try {
					LOGGER.info("同步aws发票{}", param.toJSONString());
					JSONObject result = service.postAppJson(syncUrl, param.toJSONString());
					if (ResultContant.isSuccess(result)) {
						JSONArray invoiceData = result.getJSONArray("data");
						// The success message counts the elements of the returned data array, so
						// three elements give a count of 3.
						InvoiceHisDataSyncService.saveInvoice(orgId, RequestContext.get(), invoiceData);
						this.getView().showSuccessNotification("成功下载" + invoiceData.size() + "个发票");
					} else {
						this.getView().showTipNotification("同步失败" + result, 5000);
					}
				} catch (IOException e) {
					throw new KDException(e, new ErrorCode("9999", "下载发票数据失败"));
				}
			} else {
				this.getView().showTipNotification("查询报销单失败" + expenseInfo, 5000);
			}
		}
	}

	/**
	 * Looks up the enabled row for clientId, first in er_bd_kdinvoicecloudcfg and then in
	 * er_bd_kdinvoicecloudcfgct. It returns the first match's client ID, secret and encryption
	 * key, or null when neither table has a match. String.valueOf turns a null column into the
	 * text "null".
	 */
	public Map<String, String> getClient(String clientId) {
		boolean enable = true;
		// 设置查询条件为客户端ID
		QFilter filter = new QFilter("client_id", "=", clientId);
		QFilter enableQFilter = new QFilter("enable", "=", enable);
		DynamicObjectCollection configResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfg",
				// 填好要查询的字段
				"id,org,taxregnum,firmname,client_id,client_secret,encrypt_key",
				// 设置过滤条件
				new QFilter[] { enableQFilter, filter });
		if (configResult != null && !configResult.isEmpty()) {
			Map<String, String> client = new HashMap<>(4);
			DynamicObject obj = configResult.get(0);
			client.put("clientId", String.valueOf(obj.get("client_id")));
			client.put("clientSecret", String.valueOf(obj.get("client_secret")));
			client.put("encryptKey", String.valueOf(obj.get("encrypt_key")));
			return client;
		}
		DynamicObjectCollection groupResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfgct",
				// 填好要查询的字段
				"client_id,client_secret,encrypt_key,createorg,taxregnum,firmname",
				// 设置过滤条件
				new QFilter[] { enableQFilter, filter });
		if (groupResult != null && !groupResult.isEmpty()) {
			Map<String, String> client = new HashMap<>(4);
			DynamicObject obj = groupResult.get(0);
			client.put("clientId", String.valueOf(obj.get("client_id")));
			client.put("clientSecret", String.valueOf(obj.get("client_secret")));
			client.put("encryptKey", String.valueOf(obj.get("encrypt_key")));
			return client;
		}
		return null;
	}
}
