/*
 * Selects invoices for deduction one tax number at a time, in a flow that can pause for a password
 * form and resume. The page cache key "deduction_cache" holds a JSON object that maps each tax
 * number to its invoice payload. operate() walks that object. A tax number whose tax info has
 * dkType "4" must first be logged in; a failed login saves its place, opens the password form and
 * stops. closedCallBack processes the pending tax number and calls operate() again for the rest.
 * Each batch adds its counts and messages to "selectResult", and showResult reports the total once
 * no tax numbers remain.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 抵扣登录
 */
public class DeductionLoginOperateService extends InvoiceOperateService {

	private static Log LOGGER = LogFactory.getLog(DeductionLoginOperateService.class);

	/**
	 * currentOrgId is kept so closedCallBack can build a new service through InvoiceOperateFactory
	 * to continue the run.
	 */
	public DeductionLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
		this.plugin = plugin;
		this.type = type;
		this.currentOrgId = currentOrgId;
	}

	@Override
	public void operate() {
		String cache = plugin.getPageCache().get("deduction_cache");
		JSONObject json = JSONObject.parseObject(cache);
		// 已处理的税号列表
		List<String> list = new ArrayList<>(json.size());
		// 遍历处理税号
		for (Map.Entry<String, Object> entry : json.entrySet()) {
			String taxNo = entry.getKey();
			JSONObject invoiceObject = json.getJSONObject(taxNo);
			String dkType = null;
			// Missing tax info or any dkType other than "4" uses DeductionConstant's default type
			// and skips the login step.
			Map<String, String> info = TenantUtils.getTaxInfo(entry.getKey());
			if (info == null || !"4".equals(info.get("dkType"))) {
				dkType = DeductionConstant.getDkType();
			}
			else {
				dkType = "4";
				NewEtaxDeductService service = new NewEtaxDeductService(0L);
				JSONObject param = new JSONObject();
				// The tax info map is copied in whole as the login parameters.
				param.putAll(info);
				// 如果已登录则直接处理
				if ("success".equals(CacheHelper.get("Login" + taxNo))) {
					LOGGER.info("{}已登录", taxNo);
					batchSelectInvoices(dkType, invoiceObject);
					list.add(taxNo);
					continue;
				}
				//税盘登录
				JSONObject loginResult = service.login(param);
				if (!ResultContant.isSuccess(loginResult)) {
					// 如果登录失败给出提示
					FormShowParameter showParameter = new FormShowParameter();
					showParameter.setFormId("rim_shuipan_passwd");
					// The password form is pre-filled with the user name and password from the tax
					// info.
					showParameter.setCustomParam("taxNo", taxNo);
					showParameter.setCustomParam("userName", info.get("userName"));
					showParameter.setCustomParam("passWord", info.get("passWord"));
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
					showParameter.setCloseCallBack(closeCallBack);
					// loginTaxNo tells closedCallBack which tax number to resume after the form
					// closes.
					plugin.getPageCache().put("loginTaxNo", taxNo);
					// Tax numbers already done are removed from the cached JSON, so resuming does
					// not select their invoices again.
					for (String tt : list) {
						json.remove(tt);
						plugin.getPageCache().put("deduction_cache", json.toJSONString());
					}
					plugin.getView().showForm(showParameter);
					// Returning leaves the remaining tax numbers in the cache for the resumed run.
					return;
				}
			}
			// 勾选税号发票
			batchSelectInvoices(dkType, invoiceObject);
			//记录已处理的税号
			list.add(taxNo);
		}
		// 处理完成后将税号全部移除
		for(String tt : list){
			json.remove(tt);
		}
		// 全部处理完成后显示结果
		if (json.isEmpty()) {
			showResult();
		}
	}

	private void showResult() {
		String resultCache = plugin.getPageCache().get("selectResult");
		// Both cache keys are cleared before reporting, so the next run starts with fresh counts.
		plugin.getPageCache().remove("deduction_cache");
		plugin.getPageCache().remove("selectResult");
		JSONObject result = JSONObject.parseObject(resultCache);
		if (ResultContant.isSuccess(result)) {
			String message = result.getString("message");
			Integer failNum = result.getInteger("failNum");
			Integer successNum = result.getInteger("successNum");
			if (StringUtils.isEmpty(message)) {
				plugin.getView()
						.showSuccessNotification(String.format("操作成功:发票勾选成功%s份", successNum));
			}
			else {
				String[] messages = message.split(ViewUtil.LINE_SEPARATOR);
				// A single message with nothing selected is shown as a plain tip. Otherwise each
				// line becomes a warning in an operation-result dialog; for example, "a" and "b"
				// with 2 successes give two warnings and a bill count of 2 + failNum.
				if (successNum == 0 && messages.length == 1) {
					plugin.getView()
							.showTipNotification(message);
				}
				else {
					plugin.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
					OperationResult operationResult = new OperationResult();
					operationResult.setSuccess(false);
					operationResult.setMessage("");
					for (String msg : messages) {
						OperateErrorInfo errorInfo = new OperateErrorInfo();
						errorInfo.setLevel(ErrorLevel.Warning);
						errorInfo.setMessage(msg);
						errorInfo.setTitle("发票勾选/撤销勾选");
						operationResult.addErrorInfo(errorInfo);
					}
					//不显示默认提示
					operationResult.setShowMessage(false);
					operationResult.setBillCount(successNum + failNum);
					// The list holds the indices 0 to successNum-1, so its size matches the
					// success count; they are not invoice ids.
					List<Object> successPkIds = new ArrayList<>(successNum);
					for (int i = 0; i < successNum; i++) {
						successPkIds.add(i);
					}
					operationResult.setSuccessPkIds(successPkIds);
					plugin.getView().showOperationResult(operationResult, "发票勾选");
				}
			}
			//刷新列表
			BillList billlist = (BillList) this.plugin.getControl("billlistap");
			billlist.clearSelection();
			billlist.refresh();
		}
		else {
			String msg = "操作失败";
			// result is null when no batch has stored "selectResult", and then the message carries
			// no description.
			if (result != null) {
				msg += ":" + result.getString("description");
			}
			plugin.getView().showTipNotification(msg);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Only a "success" return from the password form resumes the run; any other return leaves
		// the cache as it is.
		if ("success".equals(closedCallBackEvent.getReturnData())) {
			String taxNo = plugin.getPageCache().get("loginTaxNo");
			String cache = plugin.getPageCache().get("deduction_cache");
			JSONObject json = JSONObject.parseObject(cache);
			// dkType "4" is fixed because only that branch opens the password form.
			batchSelectInvoices("4", json.getJSONObject(taxNo));
			json.remove(taxNo);
			if (json.isEmpty()) {
				showResult();
			}
			else {
				plugin.getPageCache().put("deduction_cache", json.toJSONString());
				// A new service from the factory under "deduct_login" re-runs operate() on the
				// cache that has just been rewritten.
				InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login", currentOrgId, plugin);
				service.operate();
			}
		}
	}

	/**
	 * Merges this batch into the running total in "selectResult". For example, a stored 3
	 * successes and 1 failure plus a batch of 2 and 0 gives 5 and 1, and the messages are joined
	 * end to end.
	 */
	private JSONObject batchSelectInvoices(String dkType, JSONObject invoiceObject) {
		DeductSelectService service = DeductServiceFactory.newInstanceForDeductSelect(dkType);
		String resultCache = plugin.getPageCache().get("selectResult");
		JSONObject resultInfo = null;
		int successNum = 0;
		int failNum = 0;
		StringBuilder message = new StringBuilder();
		if (resultCache != null) {
			resultInfo = JSONObject.parseObject(resultCache);
			successNum += resultInfo.getIntValue("successNum");
			failNum += resultInfo.getIntValue("failNum");
			String msg = resultInfo.getString("message");
			if (msg != null) {
				message.append(msg);
			}
		}
		else {
			// The first batch of a run starts from a fresh success object.
			resultInfo = ResultContant.createSuccessJSONObject();
		}
		JSONObject selectRtn = service.batchSelectInvoices(invoiceObject);
		if (!ResultContant.isSuccess(selectRtn)) {
			// A failed batch copies its errcode into the running result, where it remains for
			// later batches.
			resultInfo.put("errcode", selectRtn.get("errcode"));
		}
		successNum += selectRtn.getInteger("successNum");
		failNum += selectRtn.getInteger("failNum");
		message.append(selectRtn.get("message"));
		resultInfo.put("successNum", successNum);
		resultInfo.put("failNum", failNum);
		resultInfo.put("message", message.toString());
		plugin.getPageCache().put("selectResult", resultInfo.toJSONString());
		return resultInfo;
	}
}
