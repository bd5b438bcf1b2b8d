/*
 * Collects invoices. It saves recognized invoice JSON, verifies VAT invoices through
 * SimplyCheckService and saves the outcome, signs or unsigns original paper invoices, and detaches
 * the current user or organization from collected records. It also prepares non-VAT transport
 * tickets by computing deductible tax and standardizing places through the remote msg_placemap
 * call. In checkAndSaveInvoice, data flows through type normalization, then either remote
 * verification or convertUnVatInvoice, then a type-specific InvoiceSaveService. After that it
 * cleans up through delOldInvoice and deleteUncheckInvoiceBySerialNo. The organization, user and
 * tenant number come from RequestContext and TenantUtils rather than from parameters, so every
 * method needs a live request context.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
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
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票采集服务
 *
 */
public class InvoiceCollectService {

	/**
	 * Shared static logger for save timings, check results and the place-service responses.
	 */
	private static Log logger = LogFactory.getLog(InvoiceCollectService.class);

	/**
	 * Only signInvoice uses this instance, to refresh main-record data before saving; the other
	 * methods create a type-specific service with InvoiceSaveService.newInstance and shadow this
	 * name locally.
	 */
	private InvoiceSaveService invoiceSaveService = new InvoiceSaveService();

	/**
	 * 发票采集保存
	 * 
	 * @param invoice
	 * @return
	 */
	public JSONObject saveInvoice(JSONObject invoice, String filePath, String fileHash) {
		// A null invoice is returned as null without logging.
		if (null != invoice) {
			long start = System.currentTimeMillis();
			// repeat is preset to false so callers always find the key, even when nothing is
			// checked or saved below.
			invoice.put("repeat", Boolean.FALSE);
			// Only invoices that already carry a serialNo are checked and saved; any other invoice
			// comes back unchanged apart from the repeat flag.
			if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
				// 发票流水号不为空，则校验是否已存在并保存
				InvoiceSaveService invoiceSaveService = InvoiceSaveService
						.newInstance(invoice.getString("invoiceType"));
				// newInstance can return null for an invoice type that has no save service, and
				// then nothing is persisted.
				if (invoiceSaveService != null) {
					// The duplicate check runs before the save, so the flag reports a record that
					// existed before this call, not the one just written.
					boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoice);
					invoice.put("repeat", repeatFlag);

					// Only checkStatus "1" counts as verified; any other value, including a
					// missing one, goes to the unchecked store under the invoice's own resource
					// value.
					if (!"1".equals(invoice.getString("checkStatus"))) {
						// 验真不通过也需要保存
						InvoiceSaveResult saveResult = invoiceSaveService.saveUncheckInvoice(invoice,
								invoice.getString("resource"));
						invoice.put("mainId", saveResult.getMainId());
						invoice.put("unCheckId", saveResult.getUnCheckId());
					} else {
						// On the verified path the serial number, invoice_info, mainId and
						// invoiceId from the save result are written back into the same JSON that
						// is returned.
						InvoiceSaveResult saveResult = invoiceSaveService.save(invoice);
						invoice.put("serialNo", saveResult.getSerialNo());
						invoice.put("invoice_info", saveResult.getInvoiceInfo());
						invoice.put("mainId", saveResult.getMainId());
						invoice.put("invoiceId", saveResult.getInvoiceId());
					}
				}
			}
			// Logged whether or not anything was saved; the elapsed time is measured from the
			// start of the method.
			logger.info(invoice.getString("fileName") + "第" + invoice.getString("fileIndex")
					+ "页，InvoiceCollectService.saveInvoice发票入库统计信息:" + invoice.getString("serialNo")
					+ ",耗时：" + (System.currentTimeMillis() - start));
		}
		return invoice;
	}
	
	/**
	 * 发票查验并保存
	 * 
	 * @param invoiceData
	 * @param unChangedFlag
	 * @return
	 */
	public JSONObject checkAndSaveInvoice(JSONObject invoiceData, boolean unChangedFlag) {

		// start is the reference for both timing logs; result collects checkStatus, repeat, data
		// and saveFlag for the caller.
		long start = System.currentTimeMillis();
		JSONObject result = new JSONObject();
		boolean saveFlag = false;
		// resource, delete and the incoming serialNo are read now because invoiceData may be
		// replaced by the verification result later; oldSerialNo decides which superseded records
		// are cleaned up after saving.
		String resource = invoiceData.getString("resource");
		String delete = invoiceData.getString("delete");
		String oldSerialNo = invoiceData.getString("serialNo");

		// 小于1000的发票类型转换为标准类型编码
		if(StringUtils.isNotEmpty(invoiceData.getString("invoiceType")))
		{
			// parseLong throws NumberFormatException for a non-numeric type. Codes below 1000 are
			// mapped to the standard code through InputInvoiceTypeEnum.getInvoiceType; larger ones
			// are stored back as a Long so the getLong calls below read a number.
			Long  invoiceType = Long.parseLong(invoiceData.getString("invoiceType"));
			if(invoiceType <1000)
			{
				invoiceData.put("invoiceType", InputInvoiceTypeEnum.getInvoiceType(String.valueOf(invoiceType)).getCode());
			}
			else
			{
				invoiceData.put("invoiceType", invoiceType);
			}
		}
		
		// Starts as true and becomes false only when remote verification of a VAT invoice fails;
		// the non-VAT path never sets it to false.
		result.put("checkStatus", true);

		// Non-VAT invoices keep this unfilled object, and the later errcode "0000" tests read it.
		CheckResult checkResult = new CheckResult();

		// 是否增值税发票
		boolean flag = InvoiceConvertUtils.isVatInvoiceType(invoiceData.getLong("invoiceType"));

		if (flag) {

			String totalAmount = invoiceData.getString("totalAmount");
			String invoiceAmount = invoiceData.getString("invoiceAmount");

			// Used-car and electronic special or ordinary invoices are verified against
			// totalAmount; every other VAT type uses invoiceAmount, falling back to totalAmount
			// when it is empty. For example, an electronic ordinary invoice with totalAmount
			// "113.00" and invoiceAmount "100.00" is checked with 113.00. The chosen string must
			// be numeric because new BigDecimal throws otherwise.
			String checkAmount = "0";

			if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceData.getLong("invoiceType"))
					|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceData.getLong("invoiceType"))
					|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceData.getLong("invoiceType"))) {

				checkAmount = totalAmount;

			} else {

				checkAmount = invoiceAmount;

				if (StringUtils.isEmpty(invoiceAmount)) {

					checkAmount = totalAmount;
				}

			}

			CheckParam checkParam = new CheckParam(invoiceData.getString("invoiceCode"),
					invoiceData.getString("invoiceNo"), invoiceData.getLong("invoiceType"),
					invoiceData.getString("invoiceDate"), new BigDecimal(checkAmount),
					invoiceData.getString("checkCode"), null);
			Map<String, Object> extMap = Maps.newHashMap();
			// The organization comes from the invoice when present, otherwise from the current
			// request; the tax number then falls back to the one registered for that organization.
			Long org_id = invoiceData.getLong("org_id");
			if (org_id == null) {
				org_id = RequestContext.get().getOrgId();
			}
			extMap.put("orgId", org_id);

			String taxNo = invoiceData.getString("tax_no");
			if (StringUtils.isEmpty(taxNo)) {
				taxNo = TenantUtils.getTaxNoByOrgId(org_id);
			}

			extMap.put("taxNo", taxNo);
			// eid carries the current user id to the verification service.
			extMap.put("eid", RequestContext.get().getUserId());
			checkParam.setExtMap(extMap);

			// Remote verification; its errcode and data drive the success and failure branches
			// below.
			checkResult = SimplyCheckService.checkInvoice(checkParam, org_id, taxNo);

			// 部分查验信息临时备份
			String snapshotUrl = invoiceData.getString("snapshotUrl");
			String fileName = invoiceData.getString("fileName");
			String fileIndex = invoiceData.getString("fileIndex");
			String kdcloudUrl = invoiceData.getString("kdcloudUrl");
			String imageUrl = invoiceData.getString("imageUrl");
			String downloadUrl = invoiceData.getString("downloadUrl");
			String ofdUrl = invoiceData.getString("ofdUrl");
			String localUrl = invoiceData.getString("localUrl");
			String rotationAngle = invoiceData.getString("rotationAngle");
			String region = invoiceData.getString("region");
			String pixel = invoiceData.getString("pixel");
			Object originalState = invoiceData.get("originalState");
			Object companySeal = invoiceData.get("companySeal");
			Object continuousNo = invoiceData.get("continuousNo");
			String orgId = invoiceData.getString("org_id");
			String sourceArea = invoiceData.getString("sourceArea");
			String destArea = invoiceData.getString("destArea");
			// errcode is written on the incoming object, so it survives only on the failure path;
			// on success this object is discarded.
			invoiceData.put("errcode", checkResult.getErrcode());
			String imageType = invoiceData.getString("imageType");

			String barcode = null;
			String expenseNum = null;

			// 条码/费用编号
			if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceData.getLong("invoiceType"))) {
				JSONArray barcodeArray = invoiceData.getJSONArray("barcode");
				if (!CollectionUtils.isEmpty(barcodeArray)) {
					barcode = invoiceData.getString("barcode");
					String expenseNumTemp = (String) barcodeArray.get(0);
					if (StringUtils.isNotEmpty(expenseNumTemp)) {
						expenseNum = expenseNumTemp;
					}
				}
			}

			// "0000" is the success code for verification.
			if ("0000".equals(checkResult.getErrcode())) {
				// 部分查验信息临时备份
				String collectType = invoiceData.getString("collect_type");
				Object authenticateFlag = invoiceData.get("authenticateFlag");
				Object authenticateTime = invoiceData.get("authenticateTime");
				Object selectTime = invoiceData.get("selectTime");
				Object taxPeriod = invoiceData.get("taxPeriod");
				Object deductionPurpose = invoiceData.get("deductionPurpose");
				Object effectiveTaxAmount = invoiceData.get("effectiveTaxAmount");
				Object manageStatus = invoiceData.get("manageStatus");

				// The service data is round-tripped through fastjson into a fresh JSONObject, so
				// from here on the caller's original object is no longer modified.
				Object invoiceEntity = checkResult.getData();
				String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
				invoiceData = JSON.parseObject(invoiceCheckStr);

				invoiceData.put("resource", resource);

				// The two resource values are compared as given; either one marks the invoice as
				// deductible.
				if ("9".equals(resource) || "税盘".equals(resource)) {
					// 从税盘上采集的发票，默认就是可抵扣
					invoiceData.put("allowDeduction", "1");
				}

				// A missing checkStatus is defaulted to "1", which sends the invoice down the
				// verified save path.
				String checkStatus = invoiceData.getString("checkStatus");
				if (kd.bos.dataentity.utils.StringUtils.isEmpty(checkStatus)) {
					invoiceData.put("checkStatus", "1");
				}

				// 部分查验信息临时备份
				invoiceData.put("collect_type", collectType);
				invoiceData.put("authenticateFlag", authenticateFlag);
				invoiceData.put("authenticateTime", authenticateTime);
				invoiceData.put("selectTime", selectTime);
				invoiceData.put("taxPeriod", taxPeriod);
				invoiceData.put("deductionPurpose", deductionPurpose);
				invoiceData.put("effectiveTaxAmount", effectiveTaxAmount);
				invoiceData.put("manageStatus", manageStatus);

				invoiceData.put("imageType", imageType);
				invoiceData.put("barcode", barcode);
				invoiceData.put("expenseNum", expenseNum);
				invoiceData.put("fileIndex", fileIndex);
				invoiceData.put("delete", delete);
				invoiceData.put("kdcloudUrl", kdcloudUrl);
				invoiceData.put("fileName", fileName);

			} else {

				// On failure the original object is kept and only the service description is
				// added; result.checkStatus false tells the caller the verification did not pass.
				invoiceData.put("description", checkResult.getDescription());
				invoiceData.put("sourceArea", sourceArea);
				invoiceData.put("destArea", destArea);
				result.put("checkStatus", false);
			}

			// 部分查验信息临时备份
			if (StringUtils.isNotEmpty(snapshotUrl)) {
				invoiceData.put("fileName", fileName);
				invoiceData.put("fileIndex", fileIndex);
				invoiceData.put("snapshotUrl", snapshotUrl);
				invoiceData.put("imageUrl", imageUrl);
				invoiceData.put("downloadUrl", downloadUrl);
				invoiceData.put("ofdUrl", ofdUrl);
				invoiceData.put("localUrl", localUrl);
				invoiceData.put("rotationAngle", rotationAngle);
				invoiceData.put("region", region);
				invoiceData.put("pixel", pixel);
				invoiceData.put("kdcloudUrl", kdcloudUrl);
			}
			// org_id is restored as the string read earlier, even when it was absent.
			invoiceData.put("org_id", orgId);
			if (null != originalState) {
				invoiceData.put("originalState", originalState);
			}

			// 部分查验信息临时备份
			if (null != companySeal) {
				invoiceData.put("companySeal", companySeal);
			}
			if (null != continuousNo) {
				invoiceData.put("continuousNo", continuousNo);
			}

		} else {
			// Non-VAT invoices are not verified remotely; convertUnVatInvoice computes deduction
			// fields and sets checkStatus "1", so they always take the verified save path.
			convertUnVatInvoice(invoiceData, true);
		}

		// The type is read again because a verified invoice now carries the service's own type
		// value.
		if(StringUtils.isNotEmpty(invoiceData.getString("invoiceType"))){
			Long  invoiceType = Long.parseLong(invoiceData.getString("invoiceType"));
			// For HGJKS invoices totalTaxAmount is overwritten with totalAmount, so the stored tax
			// total equals the face total.
			if(InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)){
				//按照票面显示的含税合计金额展示
				invoiceData.remove("totalTaxAmount");
				invoiceData.put("totalTaxAmount", invoiceData.getBigDecimal("totalAmount"));
			}
		}

		logger.info("InvoiceCollectService.checkAndSaveInvoice查验发票统计信息结果：" + result + ",耗时："
				+ (System.currentTimeMillis() - start));

		// The save service is chosen by the final type; when none exists nothing is saved, result
		// has no data, and saveFlag stays false.
		InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceData.getString("invoiceType"));
		if (invoiceSaveService != null) {
			// 校验重复信息
			boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoiceData);
			result.put("repeat", repeatFlag);

			// unChangedFlag false marks the invoice as revised with isRevise "2".
			if(!unChangedFlag) {
				// 解析收票修改的标识,标识发票被修改
                invoiceData.put("isRevise", "2");
            }

			// Check codes longer than six characters keep only their last six, for example
			// "12345678901234567890" becomes "567890".
			String checkCode = invoiceData.getString("checkCode");
			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
				invoiceData.put("checkCode", checkCode.substring(checkCode.length() - 6));
			}
			// "1"表示真伪识别正确
			if (!"1".equals(invoiceData.getString("checkStatus"))) {

				// 验真不通过也需要保存
				InvoiceSaveResult saveResult = invoiceSaveService.saveUncheckInvoice(invoiceData, resource);
				// The unchecked save can assign a new serial number, which replaces the one in the
				// JSON.
				invoiceData.put("mainId", saveResult.getMainId());
				invoiceData.put("unCheckId", saveResult.getUnCheckId());
				invoiceData.put("serialNo", saveResult.getSerialNo());
				// When the serial number changed, the unchecked entry stored under the old serial
				// is removed or updated; an empty old serial makes that call return at once.
				if (!invoiceData.getString("serialNo").equals(oldSerialNo)) {
					// 删除旧流水
					deleteUncheckInvoiceBySerialNo(oldSerialNo, invoiceData.getString("checkStatus"));
				}

			} else {
				// Verified path: serialNo, invoice_info and mainId come from the save result;
				// invoiceId is not copied here.
				InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);
				invoiceData.put("serialNo", saveResult.getSerialNo());
				invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
				invoiceData.put("mainId", saveResult.getMainId());
			}

			String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
			// Invoices flagged as sale-list invoices get their attachment relation handled after
			// saving.
			if ("1".equals(isSaleListInvoice)) {
				RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
				recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
			}

			// A different serial means the edit produced a new invoice, so the old record is
			// detached from the current user and organization through delOldInvoice.
			if (StringUtils.isNotEmpty(oldSerialNo) && !invoiceData.getString("serialNo").equals(oldSerialNo)) {// 修改保存成新发票了
				delOldInvoice(oldSerialNo);
				// 验真不通过重新保存的时候，repeat设置为false，否则会提示重复收票
				if (!"1".equals(invoiceData.getString("checkStatus"))) {
					// A failed verification re-saved under a new serial would otherwise be
					// reported as a duplicate.
					result.put("repeat", false);
				}
			}
			// After a successful remote verification, any unchecked record under the old serial is
			// deleted, or updated to checked when it is tied to an expense.
			if ("0000".equals(checkResult.getErrcode())) { // 查验成功删掉未检数据
				deleteUncheckInvoiceBySerialNo(oldSerialNo, invoiceData.getString("checkStatus"));
			}
			result.put("data", invoiceData);
			saveFlag = true;
		}
		// saveFlag is true only when a save service existed for the final type.
		result.put("saveFlag", saveFlag);
		logger.info("InvoiceCollectService.checkAndSaveInvoice查验修改保存发票统计信息结果：" + result + ",耗时："
				+ (System.currentTimeMillis() - start));
		return result;
	}

	/**
	 * 查验发票
	 *
	 * @param invoiceCode
	 * @param invoiceNo
	 * @param invoiceType
	 * @param date
	 * @param invoiceAmount
	 * @param checkCode
	 * @return
	 */
	public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String date,
			BigDecimal invoiceAmount, String checkCode) {
		// Same as the full overload with no business parameters merged before saving.
		return checkInvoice(invoiceCode, invoiceNo, invoiceType, date, invoiceAmount, checkCode, null);
	}

	/**
	 * 保存查验发票信息
	 * @param invoiceCode
	 * @param invoiceNo
	 * @param invoiceType
	 * @param date
	 * @param invoiceAmount
	 * @param checkCode
	 * @param businessParam
	 * @return
	 */
	public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String date,
								   BigDecimal invoiceAmount, String checkCode, JSONObject businessParam) {

		// Unlike checkAndSaveInvoice, the organization and tax number always come from the request
		// context. errcode and description are always returned, but data and saving happen only on
		// "0000".
		JSONObject result = new JSONObject();
		CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, date, invoiceAmount, checkCode,
				null);
		Map<String, Object> extMap = Maps.newHashMap();
		extMap.put("orgId", RequestContext.get().getOrgId());
		String taxNo = TenantUtils.getTaxNoByOrgId(RequestContext.get().getOrgId());
		extMap.put("taxNo", taxNo);
		extMap.put("eid", RequestContext.get().getUserId());
		checkParam.setExtMap(extMap);
		CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam,
				Long.valueOf(RequestContext.get().getOrgId()), taxNo);
		result.put("errcode", checkResult.getErrcode());
		result.put("description", checkResult.getDescription());
		if ("0000".equals(checkResult.getErrcode())) {
			Object invoiceEntity = checkResult.getData();
			String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
			JSONObject invoiceData = JSON.parseObject(invoiceCheckStr);
			String checkStatus = invoiceData.getString("checkStatus");
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(checkStatus)) {
				invoiceData.put("checkStatus", "1");
			}
			// result.data holds this same object, so the business parameters, delete flag,
			// serialNo and invoice_info added later also appear in the returned data.
			ConvertFieldUtil.getStandardInvoice(invoiceData);
			result.put("data", invoiceData);
			// 保存发票信息
			InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceData.getString("invoiceType"));
			if (invoiceSaveService != null) {
				if (null != businessParam) {
					// Business parameters overwrite any verification fields with the same key.
					invoiceData.putAll(businessParam);
				}
				String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
				// The verify_save setting "0" stores the invoice with delete "2".
				if("0".equals(verifySaveFlag)) {
					invoiceData.put("delete", "2");
				}
				// The duplicate check runs before the save so an existing record is reported even
				// though save then runs.
				boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoiceData);
				result.put("repeat", repeatFlag);
				InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);

				String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
				if ("1".equals(isSaleListInvoice)) {
					RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
					recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
				}
				result.put("serialNo", saveResult.getSerialNo());
				result.put("mainId", saveResult.getMainId());
				result.put("invoiceId", saveResult.getInvoiceId());
				invoiceData.put("serialNo", saveResult.getSerialNo());
				invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
				// Once the verified invoice is saved, any unchecked record with the same code and
				// number is soft-deleted unless it is tied to an expense.
				deleteUncheckInvoice(invoiceCode, invoiceNo);
			}
		}

		return result;
	}

	/**
	 * 查验并保存发票，附带文件地址信息
	 * 
	 * @param invoiceCode
	 * @param invoiceNo
	 * @param invoiceType
	 * @param date
	 * @param invoiceAmount
	 * @param checkCode
	 * @param checkInfo
	 * @param businessParam
	 * @return
	 */
	public JSONObject checkInvoiceOfWx(String invoiceCode, String invoiceNo, Long invoiceType, String date,
			BigDecimal invoiceAmount, String checkCode, JSONObject checkInfo, JSONObject businessParam) {

		// Follows the same steps as checkInvoice, but also copies pdfUrl, imageUrl and snapshotUrl
		// from checkInfo. checkInfo must be non-null whenever a save service exists for the type.
		JSONObject result = new JSONObject();
		CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, date, invoiceAmount, checkCode,
				null);
		Map<String, Object> extMap = Maps.newHashMap();
		extMap.put("orgId", RequestContext.get().getOrgId());
		String taxNo = TenantUtils.getTaxNoByOrgId(RequestContext.get().getOrgId());
		extMap.put("taxNo", taxNo);
		extMap.put("eid", RequestContext.get().getUserId());
		checkParam.setExtMap(extMap);
		CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam,
				Long.valueOf(RequestContext.get().getOrgId()), taxNo);
		result.put("errcode", checkResult.getErrcode());
		result.put("description", checkResult.getDescription());
		if ("0000".equals(checkResult.getErrcode())) {
			Object invoiceEntity = checkResult.getData();
			String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
			JSONObject invoiceData = JSON.parseObject(invoiceCheckStr);
			String checkStatus = invoiceData.getString("checkStatus");
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(checkStatus)) {
				invoiceData.put("checkStatus", "1");
			}
			ConvertFieldUtil.getStandardInvoice(invoiceData);
			result.put("data", invoiceData);
			// 保存发票信息
			InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceData.getString("invoiceType"));
			if (invoiceSaveService != null) {
				if (null != businessParam) {
					invoiceData.putAll(businessParam);
				}
				boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoiceData);
				
				// The URLs are written after businessParam is merged, so they override any same
				// keys in it; they are added after the duplicate check and before saving.
				invoiceData.put("pdfUrl", checkInfo.getString("pdfUrl"));
				invoiceData.put("imageUrl", checkInfo.getString("imageUrl"));
				invoiceData.put("snapshotUrl", checkInfo.getString("snapshotUrl"));
				
				result.put("repeat", repeatFlag);
				// The verify_save setting "0" stores the invoice with delete "2", as in
				// checkInvoice.
				String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
				if("0".equals(verifySaveFlag)) {
					invoiceData.put("delete", "2");
				}
				InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);

				String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
				if ("1".equals(isSaleListInvoice)) {
					RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
					recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
				}
				result.put("serialNo", saveResult.getSerialNo());
				result.put("mainId", saveResult.getMainId());
				result.put("invoiceId", saveResult.getInvoiceId());
				invoiceData.put("serialNo", saveResult.getSerialNo());
				invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
				// Soft-deletes a matching unchecked record after the verified save, with the same
				// expense-relation guard as in checkInvoice.
				deleteUncheckInvoice(invoiceCode, invoiceNo);
			}
		}

		return result;

	}

	/**
	 * 签收发票
	 * 
	 * @param serialNosList
	 * @param status
	 * @return
	 */
	public boolean signInvoice(List<String> serialNosList, String status) {
		// Returns true only when at least one rim_invoice record matched; an empty match leaves
		// the flag false and writes no log.
		boolean signFlag = false;
		// All updates share one transaction; any Throwable marks it for rollback and is rethrown,
		// so main and type records change together or not at all.
		try(TXHandle h = TX.required()) {
			try {

				// serialNosList must be non-null; its size also caps how many primary keys the
				// query returns.
				List<DynamicObject> saveList = new ArrayList<>(serialNosList.size());
				String tenantNo = TenantUtils.getTenantNo();
				QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
				QFilter serialNosFilter = new QFilter("serial_no", "in", serialNosList);
				List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
						new QFilter[] { tenantFilter, serialNosFilter }, null, serialNosList.size());
				RequestContext request = RequestContext.get();
				// The current user id must be numeric because parseLong throws otherwise.
				Long receiver = Long.parseLong(request.getUserId());
				if (!CollectionUtils.isEmpty(idList)) {

					Map<String, List<String>> typeMap = new HashMap<>(8);
					DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(idList.toArray(),
							EntityMetadataCache.getDataEntityType("rim_invoice"));
					for (DynamicObject invoice : invoiceArray) {
						// Status "1" signs the invoice and stamps the time and receiver; any other
						// status stores that status and clears both fields.
						invoice.set("original_state", status);
						if ("1".equals(status)) {
							invoice.set("original_time", new Date());
							invoice.set("receiver", receiver);
						} else {
							invoice.set("original_time", null);
							invoice.set("receiver", null);
						}
						// The shared save service updates the main record's derived data before it
						// joins the batch saved at the end.
						invoiceSaveService.setMainInvoiceInfo(invoice);
						saveList.add(invoice);
						// Serials are grouped by the entity of their invoice type so that each
						// type table is loaded once. For example, serials A and B of one type and
						// C of another give two entries, [A, B] and [C].
						String entity = InputInvoiceTypeEnum.getEntity(invoice.getLong("invoice_type.id"));
						List<String> invoiceList = typeMap.get(entity);
						if (invoiceList == null) {
							invoiceList = new ArrayList<>(4);
						}
						invoiceList.add(invoice.getString("serial_no"));
						typeMap.put(entity, invoiceList);
					}

					for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {

						DynamicObject[] invoiceBodys = InvoiceQueryService.loadBySerialNo(entry.getKey(), " ",
								entry.getValue());
						// Type-specific records only get original_state; time and receiver live on
						// the main record.
						if (invoiceBodys != null) {
							for (DynamicObject body : invoiceBodys) {
								body.set("original_state", status);
							}
							ImcSaveServiceHelper.save(invoiceBodys);
						}
					}

					// The log records the requested serial list, including any serials that were
					// not found.
					if ("1".equals(status)) {
						InvoiceLog.insert("sign", serialNosList, "");
					} else {
						InvoiceLog.insert("unsign", serialNosList, "");
					}

					// Main records are saved after the type records, inside the same transaction.
					ImcSaveServiceHelper.save(saveList);
					signFlag = true;
				}
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
		return signFlag;
	}

	/**
	 * 删除当前用户对指定发票的采集记录
	 * 
	 * @param serialNo
	 * @return
	 */
	public boolean delInvoice(String serialNo) {
		// Returns true even for an empty serial number, when nothing is deleted.
		boolean signFlag = false;
		try (TXHandle h = TX.required()) {
			try {
				if (StringUtils.isNotEmpty(serialNo)) {
					Long userId = Long.valueOf(RequestContext.get().getUserId());
					MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
					Map<String, EntityType> entity = mainEntityType.getAllEntities();
					// The collect_user_entry entity type is taken from the rim_invoice metadata so
					// that the delete targets the entry rows rather than the invoices.
					EntityType collectUserType = entity.get("collect_user_entry");
					QFilter filter = new QFilter("serial_no", "=", serialNo);
					QFilter userfilter = new QFilter("collect_user_entry.collect_user", "=", userId);
					// Each matching row gives the id of a collection entry owned by the current
					// user for that serial.
					DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice",
							"collect_user_entry.id as id", new QFilter[] { filter, userfilter });
					List<Long> idList = new ArrayList<>(collect.size());
					for (DynamicObject obj : collect) {
						idList.add(obj.getLong("id"));
					}
					DeleteServiceHelper.delete(collectUserType, idList.toArray());
				}
				signFlag = true;
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
		return signFlag;
	}

	/**
	 * 删除旧发票
	 * 
	 * @param serialNo
	 */
	public boolean delOldInvoice(String serialNo) {
		// Detaches the current user and organization from an invoice's collection entries; the
		// invoice is marked deleted once no users or no organizations remain. Returns true when no
		// exception occurs, even if nothing matched.
		boolean signFlag = false;
		try (TXHandle h = TX.required()) {
			try {
				if (StringUtils.isNotEmpty(serialNo)) {
					String tenantNo = TenantUtils.getTenantNo();
					String userId = RequestContext.get().getUserId();
					String orgId = RequestContext.get().getOrgId() + ""; // 发票唯一的组织,进行分录的删除
					QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
					QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
					// Up to 100 ids are queried, but only the first loaded record is updated.
					List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
							new QFilter[] { tenantFilter, serialNoFilter }, null, 100);

					if (!CollectionUtils.isEmpty(idList)) {
						// 保存主数据
						DynamicObject[] mainDynamicObjects = BusinessDataServiceHelper.load(idList.toArray(),
								EntityMetadataCache.getDataEntityType("rim_invoice"));

						DynamicObject mainDynamicObject = mainDynamicObjects[0];

						DynamicObjectCollection userEntry = mainDynamicObject
								.getDynamicObjectCollection("collect_user_entry");
						// Entries are removed while iterating backwards so that removing one does
						// not shift the indexes still to be visited.
						for (int userIndex = userEntry.size() - 1; userIndex >= 0; userIndex--) {
							DynamicObject userDynamicObject = userEntry.get(userIndex);
							DynamicObject user = (DynamicObject) userDynamicObject.getDynamicObject("collect_user");
							if (user != null) {
								String pk = user.getPkValue() + "";
								if (pk.equals(userId)) {
									userEntry.remove(userIndex);
								}
							}
						}

						DynamicObjectCollection orgEntry = mainDynamicObject
								.getDynamicObjectCollection("collect_org_entry");

						for (int orgIndex = orgEntry.size() - 1; orgIndex >= 0; orgIndex--) {
							DynamicObject orgDynamicObject = orgEntry.get(orgIndex);
							DynamicObject org = (DynamicObject) orgDynamicObject.getDynamicObject("collect_org");
							if (org != null) {
								String pk = org.getPkValue() + "";
								// An organization entry is removed only while user entries remain.
								// For example, user entries [me, other] and org entries [myOrg]
								// become [other] and [], so the invoice is then marked deleted.
								// With user entries [me] alone, the user list empties first and
								// the org entry is kept, but the invoice is still marked deleted.
								if (pk.equals(orgId) && userEntry.size() != 0) {
									orgEntry.remove(orgIndex);
								}
							}
						}

						boolean isDeleted = false; // true则新发票也需要进行删除
						// delete "3" and zeroed tax_org and org_id mark the main record as
						// removed; isDeleted carries that decision to the type record.
						if (userEntry.size() == 0 || orgEntry.size() == 0) {
							mainDynamicObject.set("delete", "3");
							mainDynamicObject.set("tax_org", 0L);
							mainDynamicObject.set("org_id", 0L);
							isDeleted = true;
						}
						SaveServiceHelper.save(new DynamicObject[] { mainDynamicObject });
						// Unchecked rows for this serial are deleted whether or not the main
						// record was marked deleted.
						DeleteServiceHelper.delete("rim_invoice_uncheck",
								new QFilter[] { tenantFilter, serialNoFilter });

						if (isDeleted) {
							// The type record is located through the invoice_type of the main
							// record and is marked with the same delete "3" and zeroed
							// organization fields, plus modifier and time.
							Long invoiceType = DynamicObjectUtil
									.getDynamicObjectLongValue(mainDynamicObject.get("invoice_type"));
							String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
							List<String> serialNos = new ArrayList<>();
							serialNos.add(serialNo);
							DynamicObject[] objList = InvoiceQueryService.loadBySerialNo(entity, tenantNo, serialNos);
							if (objList != null && objList.length > 0) {
								for (DynamicObject obj : objList) {
									obj.set("delete", "3");
									obj.set("tax_org", 0L);
									obj.set("org", 0L);
									obj.set("modifytime", new Date());
									obj.set("modifier", userId);
								}
								SaveServiceHelper.save(objList);
							}
						}

					}
				}
				signFlag = true;
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
		return signFlag;
	}

	/**
	 * Prepares a non-VAT invoice. When deduction applies to its type, it computes the deductible
	 * tax for train, air, road and boat tickets with the matching tax rate. It then forces
	 * checkStatus "1" and, if configured, standardizes places. isNeedConvert copies alternative
	 * field names into the names used for saving.
	 */
	public void convertUnVatInvoice(JSONObject invoiceData, boolean isNeedConvert) {

		Long invoiceType = invoiceData.getLong("invoiceType");

		// 小于1000的是aws类型码，转换为标准类型编码
		if (invoiceType != null && invoiceType < 1000) {
			// Codes below 1000 are mapped only in the local variable; the invoiceType stored in
			// the JSON is left as it was.
			invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType.toString());
		}

		// 是否要计算抵扣信息
		boolean countFlag = DeductionUtils.countDeductionType(invoiceType);

		if (countFlag) {

			// invoiceDate may arrive as epoch milliseconds or as a string parsed by DateUtils; a
			// missing date throws.
			Object date = invoiceData.get("invoiceDate");
			Date invoiceDate;
			if (date instanceof Long) {
				invoiceDate = new Date((Long) date);
			} else {
				invoiceDate = DateUtils.stringToDate(date.toString());
			}

			// taxRate stays null unless a tax amount was computed, so a deductible type outside
			// the four branches below gets null rate and amounts written.
			BigDecimal taxRate = null;

			// 获取税额
			BigDecimal totalTaxAmount = null;

			// 国内旅客运输服务：火车票
			if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
				String customerIdentityNum = invoiceData.getString("customerIdentityNum");
				// The passenger identity number falls back to customerIdNo when
				// customerIdentityNum is empty.
				if (StringUtils.isEmpty(customerIdentityNum)) {
					customerIdentityNum = invoiceData.getString("customerIdNo");
				}
				totalTaxAmount = DeductionUtils.trainTaxAmountByInvoiceDate(invoiceDate,
						invoiceData.getBigDecimal("totalAmount"),
						invoiceData.getString("passengerName"),
						customerIdentityNum,
						invoiceData.getString("stationGetOn"),
						invoiceData.getString("stationGetOff"));
				if (isNeedConvert) {
					// 统一字段
					invoiceData.put("sequenceNo", invoiceData.getString("printingSequenceNo"));
					invoiceData.put("seatGrade", invoiceData.getString("seat"));
					invoiceData.put("customerIdNo", invoiceData.getString("customerIdentityNum"));
				}
			}
			// 国内旅客运输服务：机票行程单
			else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {

				// 机票抵扣计算逻辑
				String internationalFlag = invoiceData.getString("internationalFlag");
				// internationalFlag "2" gives zero deductible tax; because zero is not null, a tax
				// rate is still looked up.
				if ("2".equals(internationalFlag)) {
					totalTaxAmount = BigDecimal.ZERO;
				} else {
					BigDecimal otherAmount = invoiceData.getBigDecimal("otherAmount");
					// otherAmount falls back to otherTotalTaxAmount when absent.
					if (otherAmount == null) {
						otherAmount = invoiceData.getBigDecimal("otherTotalTaxAmount");
					}
					totalTaxAmount = DeductionUtils.airTaxAmountByInvoiceDate(invoiceDate,
							invoiceData.getBigDecimal("invoiceAmount"),
							invoiceData.getBigDecimal("fuelSurcharge"),
							invoiceData.getString("customerName"),
							otherAmount,
							invoiceData.getBigDecimal("totalAmount"),
							invoiceData.getBigDecimal("airportConstructionFee"),
							invoiceData.getString("placeOfDeparture"),
							invoiceData.getString("destination"));
				}

				// 设置票号变更标识
				setTicketChange(invoiceData);

				if (isNeedConvert) {
					// 统一字段
					invoiceData.put("eticketNo", invoiceData.getString("electronicTicketNum"));
					invoiceData.put("customerIdNo", invoiceData.getString("customerIdentityNum"));
				}

			}
			// 国内旅客运输服务：汽车票 || 公路汽车通用机打发票
			else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
				// The copy runs before the tax call because that call reads customerIdNo; with
				// isNeedConvert false the existing customerIdNo is used instead.
				if (isNeedConvert) {
					// 统一字段
					invoiceData.put("customerIdNo", invoiceData.getString("customerIdentityNum"));
				}
				totalTaxAmount = DeductionUtils.passengerTransport16TaxAmountByInvoiceDate(invoiceDate,
						invoiceData.getBigDecimal("totalAmount"),
						invoiceData.getString("passengerName"),
						invoiceData.getString("customerIdNo"),
						invoiceData.getBigDecimal("insurancePremium"),
						invoiceData.getString("stationGetOn"),
						invoiceData.getString("stationGetOff"));
			}

			// 国内旅客运输服务：船票
			else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
				// Boat tickets use customerIdNo directly and have no field copies.
				totalTaxAmount = DeductionUtils.passengerTransport20TaxAmountByInvoiceDate(invoiceDate,
						invoiceData.getBigDecimal("totalAmount"),
						invoiceData.getString("passengerName"),
						invoiceData.getString("customerIdNo"),
						invoiceData.getString("stationGetOn"),
						invoiceData.getString("stationGetOff"));
			}

			// 根据发票日期获取税率
			if (null != totalTaxAmount) {
				// The rate depends on both the invoice date and the standard type code.
				taxRate = DeductionUtils.taxRateByInvoiceDateAndInvoiceType(invoiceDate, invoiceType);
			}
			// 放进抵扣相关字段
			invoiceData.put("taxRate", taxRate);
			// totalTaxAmount and taxAmount always receive the same value.
			invoiceData.put("totalTaxAmount", totalTaxAmount);
			invoiceData.put("taxAmount", totalTaxAmount);
		}

		// Set unconditionally, so non-VAT invoices are always treated as verified by the save
		// step.
		invoiceData.put("checkStatus", "1");

		// 非增值税发票在此处做地点标准化
		String recognitionImplStr = RimConfigUtils.getConfig("rim_recog_check", "rimpl");

		// An empty rimpl setting or the AWS recognition class counts as AWS recognition; places
		// are converted only when convertplace is also "1".
		boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr)
				|| "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService".equals(recognitionImplStr);
		boolean isConvertPlace = "1".equals(RimConfigUtils.getConfig("rim_recog_check", "convertplace"));
		// 只有aws才进行省市区转换
		if (isAwsRecognition && isConvertPlace) {
			convertPlace(invoiceData);
		}
	}

	/**
	 * 设置票号变更标识：将机建费+燃油费+其他金额+票价的合计与总金额比较，合计大于总金额则票号发生变更，否则未变更。
	 *
	 * @param invoiceJson
	 */
	private void setTicketChange(JSONObject invoiceJson) {

		// 超过此数值的金额视为异常，不参与合计
		BigDecimal largeDecimal = new BigDecimal("9999999999.99");

		// 1：票号未变更；2：票号已变更
		invoiceJson.put("ticketChanges", 1);

		// Without otherAmount the flag stays 1 and nothing is summed.
		if (StringUtils.isNotEmpty(invoiceJson.getString("otherAmount"))) {

			// Sums the airport fee, fuel surcharge, other amount and fare. For example, 50 + 0 + 0
			// + 800 = 850: with totalAmount 850 the flag stays 1, and with totalAmount 800 it
			// becomes 2.
			BigDecimal totalAmountTemp = new BigDecimal("0");

			if (StringUtils.isNotEmpty(invoiceJson.getString("airportConstructionFee"))) {

				// Each amount is parsed on its own, so a malformed value is skipped without
				// affecting the others.
				try {
					BigDecimal airportConstructionFee = new BigDecimal(invoiceJson.getString("airportConstructionFee"));
					if (airportConstructionFee.compareTo(largeDecimal) <= 0) {
						totalAmountTemp = totalAmountTemp.add(airportConstructionFee);
					}
				} catch (Exception e) {
					// 金额格式异常时忽略
				}
			}

			if (StringUtils.isNotEmpty(invoiceJson.getString("fuelSurcharge"))) {

				try {
					BigDecimal fuelSurcharge = new BigDecimal(invoiceJson.getString("fuelSurcharge"));
					if (fuelSurcharge.compareTo(largeDecimal) <= 0) {
						totalAmountTemp = totalAmountTemp.add(fuelSurcharge);
					}
				} catch (Exception e) {
					// 金额格式异常时忽略
				}
			}

			if (StringUtils.isNotEmpty(invoiceJson.getString("otherAmount"))) {

				try {
					// The other amount and the fare are parsed with BigDecimalUtil.transDecimal;
					// the first two use the BigDecimal constructor.
					BigDecimal otherTotalTaxAmount = BigDecimalUtil.transDecimal(invoiceJson.getString("otherAmount"));
					if (otherTotalTaxAmount.compareTo(largeDecimal) <= 0) {
						totalAmountTemp = totalAmountTemp.add(otherTotalTaxAmount);
					}
				} catch (Exception e) {
					// 金额格式异常时忽略
				}
			}

			if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceAmount"))) {

				try {
					BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(invoiceJson.getString("invoiceAmount"));
					if (invoiceAmount.compareTo(largeDecimal) <= 0) {
						totalAmountTemp = totalAmountTemp.add(invoiceAmount);
					}
				} catch (Exception e) {
					// 金额格式异常时忽略
				}
			}

			// A missing totalAmount leaves the flag at 1.
			if (null != invoiceJson.getBigDecimal("totalAmount") && null != totalAmountTemp
					&& totalAmountTemp.compareTo(invoiceJson.getBigDecimal("totalAmount")) > 0) {
				invoiceJson.put("ticketChanges", 2);
			}
		}
	}

	/**
	 *
	 * 地点标准化
	 *
	 * @param invoiceJson
	 */
	public void convertPlace(JSONObject invoiceJson) {

		// 1.获取所有地点
		JSONArray cityArrayParam = new JSONArray();

		// 2.判断发票类型添加地点
		if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceType"))) {

			// Each request item carries a placeType and either the invoice code with the seller
			// text or a place name with a search key; the response is read as a map keyed by those
			// same strings.
			Long invoiceType = invoiceJson.getLong("invoiceType");

			// 增值税发票
			if (InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {

				if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceCode"))) {
					JSONObject cityParam = new JSONObject();
					cityParam.put("invoiceCode", invoiceJson.getString("invoiceCode"));
					// Seller name and address are joined as the lookup key; nullToK turns null or
					// the text "null" into an empty string.
					String salerAddressPhone = nullToK(invoiceJson.getString("salerName"))
							+ nullToK(invoiceJson.getString("salerAddressPhone"));

					cityParam.put("salerAddressPhone", salerAddressPhone);
					cityParam.put("placeType", 61);
					cityArrayParam.add(cityParam);
				}

			}
			// 机票行程单
			else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {

				// 出发地
				if (StringUtils.isNotEmpty(invoiceJson.getString("placeOfDeparture"))) {
					JSONObject cityParam = new JSONObject();
					cityParam.put("place", invoiceJson.getString("placeOfDeparture"));
					cityParam.put("key", "机场");
					cityParam.put("placeType", 3);
					cityArrayParam.add(cityParam);
				}
				// 目的地
				if (StringUtils.isNotEmpty(invoiceJson.getString("destination"))) {
					JSONObject cityParam = new JSONObject();
					cityParam.put("place", invoiceJson.getString("destination"));
					cityParam.put("key", "机场");
					cityParam.put("placeType", 3);
					cityArrayParam.add(cityParam);
				}
			}
			// 火车票
			else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {

				// 上车站
				if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn"))) {
					JSONObject cityParam = new JSONObject();
					// Train stations get the 站 suffix when it is missing; the lookup below applies
					// the same rule, so request and response keys match.
					cityParam.put("place",
							invoiceJson.getString("stationGetOn").contains("站") ? invoiceJson.getString("stationGetOn")
									: invoiceJson.getString("stationGetOn") + "站");
					cityParam.put("key", "火车站");
					cityParam.put("placeType", 1);
					cityArrayParam.add(cityParam);
				}
				// 下车站
				if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff"))) {
					JSONObject cityParam = new JSONObject();
					cityParam.put("place",
							invoiceJson.getString("stationGetOff").contains("站")
									? invoiceJson.getString("stationGetOff")
									: invoiceJson.getString("stationGetOff") + "站");
					cityParam.put("key", "火车站");
					cityParam.put("placeType", 1);
					cityArrayParam.add(cityParam);
				}
			}
			// 公路汽车 || 水运
			else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
					|| InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {

				// 上车站
				if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn"))) {
					JSONObject cityParam = new JSONObject();
					cityParam.put("place", invoiceJson.getString("stationGetOn"));
					cityParam.put("key", "交通");
					cityParam.put("placeType", 2);
					cityArrayParam.add(cityParam);
				}
				// 下车站
				if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff"))) {
					JSONObject cityParam = new JSONObject();
					cityParam.put("place", invoiceJson.getString("stationGetOff"));
					cityParam.put("key", "交通");
					cityParam.put("placeType", 2);
					cityArrayParam.add(cityParam);
				}
			}
		}

		// With no places collected, no call is made and sourceArea and destArea keep their
		// previous values.
		if (cityArrayParam.size() > 0) {
			// 3.调用省市区接口，返回数据
			Map<String, Object> placeParam = new HashMap<>();
			placeParam.put("data", cityArrayParam);

			JSONObject placeMapResult = ResultContant.createSuccessJSONObject();
			// A failed call is logged and the default result from
			// ResultContant.createSuccessJSONObject is kept, which then goes through the same
			// errcode and data test.
			try {
				placeMapResult = AwsFpyService.newInstance().postAppJson("msg_placemap",
						Long.valueOf(RequestContext.get().getOrgId()), placeParam);
				logger.info("aws省市区接口返回：" + placeMapResult);
			} catch (Exception e) {
				logger.info("调用aws省市区接口异常：{}", e);
			}

			JSONObject placeMap = new JSONObject();
			// placeMap stays empty unless errcode is "0000" and data is present; every lookup then
			// returns null and the areas become "__".
			if (placeMapResult != null
					&& StringUtils.isNotEmpty(placeMapResult.getString("errcode"))
					&& "0000".equals(placeMapResult.getString("errcode")) && null != placeMapResult.get("data")) {
				// 4.获取属性，赋值
				placeMap = placeMapResult.getJSONObject("data");

			}

			// Reached only when at least one place was sent, which requires a non-empty type.
			Long invoiceType = invoiceJson.getLong("invoiceType");
			// 增值税发票
			if (InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
				// 起始地
				String cityName = "";
				String areaName = "";
				String provinceName = "";
				String salerAddressPhone = nullToK(invoiceJson.getString("salerName"))
						+ nullToK(invoiceJson.getString("salerAddressPhone"));

				// The joined seller text is tried first and yields province, city and area; only
				// when it is empty is the invoice code used, and that yields only the city.
				if (StringUtils.isNotEmpty(salerAddressPhone)) {
					JSONObject place = placeMap.getJSONObject(salerAddressPhone);
					if (null != place) {
						if (StringUtils.isNotEmpty(place.getString("cityName"))) {
							cityName = place.getString("cityName");
						}
						if (StringUtils.isNotEmpty(place.getString("areaName"))) {
							areaName = place.getString("areaName");
						}
						if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
							provinceName = place.getString("provinceName");
						}
					}
				} else if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceCode"))) {
					JSONObject place = placeMap.getJSONObject(invoiceJson.getString("invoiceCode"));
					if (null != place) {
						if (StringUtils.isNotEmpty(place.getString("cityName"))) {
							cityName = place.getString("cityName");
						}
					}
				}
				// The format is province_city_area with empty parts kept, for example "P_C_" when
				// no area was returned; VAT invoices get an empty destArea.
				invoiceJson.put("sourceArea", provinceName + "_" + cityName + "_" + areaName);
				invoiceJson.put("destArea", "");

			}
			// 机票行程单
			else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {

				// 出发地
				String placeOfDepartureCityName = "";
				String placeOfDepartureAreaName = "";
				String placeOfDepartureProvinceName = "";

				// 目的地
				String destinationCityName = "";
				String destinationAreaName = "";
				String destinationProvinceName = "";

				// 出发地
				if (StringUtils.isNotEmpty(invoiceJson.getString("placeOfDeparture"))) {
					JSONObject place = placeMap.getJSONObject(invoiceJson.getString("placeOfDeparture"));
					if (null != place) {
						if (StringUtils.isNotEmpty(place.getString("cityName"))) {
							placeOfDepartureCityName = place.getString("cityName");
						}
						if (StringUtils.isNotEmpty(place.getString("areaName"))) {
							placeOfDepartureAreaName = place.getString("areaName");
						}
						if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
							placeOfDepartureProvinceName = place.getString("provinceName");
						}
					}
				}
				// 目的地
				if (StringUtils.isNotEmpty(invoiceJson.getString("destination"))) {
					JSONObject place = placeMap.getJSONObject(invoiceJson.getString("destination"));
					if (null != place) {
						if (StringUtils.isNotEmpty(place.getString("cityName"))) {
							destinationCityName = place.getString("cityName");
						}
						if (StringUtils.isNotEmpty(place.getString("areaName"))) {
							destinationAreaName = place.getString("areaName");
						}
						if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
							destinationProvinceName = place.getString("provinceName");
						}
					}

				}

				// sourceArea comes from the departure place and destArea from the destination,
				// both as province_city_area.
				invoiceJson.put("sourceArea", placeOfDepartureProvinceName + "_" + placeOfDepartureCityName + "_"
						+ placeOfDepartureAreaName);
				invoiceJson.put("destArea", destinationProvinceName + "_" + destinationCityName + "_"
						+ destinationAreaName);

			}

			// 火车票 || 公路汽车 || 水运
			else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
					|| InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
					|| InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {

				// 上车站
				String stationGetOnCityName = "";
				String stationGetOnAreaName = "";
				String stationGetOnProvinceName = "";

				// 下车站
				String stationGetOffCityName = "";
				String stationGetOffAreaName = "";
				String stationGetOffProvinceName = "";

				// 上车站
				if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn"))) {

					String stationGetOn = invoiceJson.getString("stationGetOn");
					// The suffix rule must match the one used when building the request, or the
					// lookup misses.
					if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
							&& !stationGetOn.contains("站")) {
						stationGetOn = stationGetOn + "站";
					}

					JSONObject place = placeMap.getJSONObject(stationGetOn);
					if (null != place) {
						if (StringUtils.isNotEmpty(place.getString("cityName"))) {
							stationGetOnCityName = place.getString("cityName");
						}
						if (StringUtils.isNotEmpty(place.getString("areaName"))) {
							stationGetOnAreaName = place.getString("areaName");
						}
						if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
							stationGetOnProvinceName = place.getString("provinceName");
						}
					}
				}
				// 下车站
				if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff"))) {
					String stationGetOff = invoiceJson.getString("stationGetOff");
					if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
							&& !stationGetOff.contains("站")) {
						stationGetOff = stationGetOff + "站";
					}

					JSONObject place = placeMap.getJSONObject(stationGetOff);
					if (null != place) {
						if (StringUtils.isNotEmpty(place.getString("cityName"))) {
							stationGetOffCityName = place.getString("cityName");
						}
						if (StringUtils.isNotEmpty(place.getString("areaName"))) {
							stationGetOffAreaName = place.getString("areaName");
						}
						if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
							stationGetOffProvinceName = place.getString("provinceName");
						}
					}

				}

				// sourceArea comes from the boarding station and destArea from the alighting
				// station, both as province_city_area.
				invoiceJson.put("sourceArea", stationGetOnProvinceName + "_" + stationGetOnCityName + "_"
						+ stationGetOnAreaName);
				invoiceJson.put("destArea", stationGetOffProvinceName + "_" + stationGetOffCityName + "_"
						+ stationGetOffAreaName);

			}
		}
	}

	/**
	 * 根据序列号获取关联的文件
	 * 
	 * @param serialNo
	 * @return
	 */
	public DynamicObject getFileBySerial(String serialNo) {
		// Returns null for an empty serial number or when no file record exists for the tenant;
		// otherwise it loads only the first matching id.
		DynamicObject mainDynamicObject = null;
		if (StringUtils.isNotEmpty(serialNo)) {
			String tenantNo = TenantUtils.getTenantNo();
			QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
			QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
			List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice_file",
					new QFilter[] { tenantFilter, serialNoFilter }, null, 1);
			if (!CollectionUtils.isEmpty(idList)) {

				mainDynamicObject = BusinessDataServiceHelper.loadSingle(idList.get(0), "rim_invoice_file");

			}
		}

		return mainDynamicObject;

	}

	/**
	 * 这里删除的是验真未通过的数据
	 * 
	 * @param invoiceCode
	 * @param invoiceNo
	 */
	public void deleteUncheckInvoice(String invoiceCode, String invoiceNo) {

		// Soft-deletes an unchecked record by tenant, code and number, skipping records already
		// marked delete "3". Only the first of up to 100 matches is considered.
		String tenantNo = TenantUtils.getTenantNo();
		QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
		QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
		QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
		QFilter deleteFilter = new QFilter("delete", "!=", "3");

		// 查询验真未通过的发票数据并做删除处理
		List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice_uncheck",
				new QFilter[] { tenantFilter, invoiceCodeFilter, invoiceNoFilter, deleteFilter }, null, 100);
		if (!CollectionUtils.isEmpty(idList)) {
			DynamicObject[] uncheckDynamicObjectsTemp = BusinessDataServiceHelper.load(idList.toArray(),
					EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));

			DynamicObject uncheckInvoice = uncheckDynamicObjectsTemp[0];

			// The record is kept when an expense relation with its serial has a used status and a
			// failed check status; only when no such relation exists is it marked delete "3".
			QFilter serialFilte = new QFilter("serial_no", "=", uncheckInvoice.getString("serial_no"));
			QFilter statusFilte = new QFilter("status", "in", ExpenseConstant.getUsedStatus());
			QFilter checkStatusFilte = new QFilter("check_status", "in", CheckContant.getFailStatus());
			DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense_relation",
					"expense_id,expense_num", new QFilter[] { serialFilte, statusFilte, checkStatusFilte });
			if (CollectionUtils.isEmpty(collect)) {
				// 删除数据
				uncheckInvoice.set("delete", "3");
				SaveServiceHelper.save(new DynamicObject[] { uncheckInvoice });
			}
		}
	}

	/**
	 * Deletes the unchecked row for a serial, or keeps it when it carries an expense status other
	 * than empty or "1". A kept row is marked checked with result "0000" when checkStatus is "1",
	 * and its update_time is always refreshed.
	 */
	private void deleteUncheckInvoiceBySerialNo(String serialNo, String checkStatus) {
		if (StringUtils.isEmpty(serialNo)) {
			return;
		}

		QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
		QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
		// queryOne returns only the id, so the full entity is loaded afterwards to read
		// expense_status and to save changes.
		DynamicObject unCheckObject = QueryServiceHelper.queryOne("rim_invoice_uncheck", "id",
				new QFilter[] { tenantFilter, serialNoFilter });
		if (unCheckObject == null) {
			return;
		}
		Long unCheckId = unCheckObject.getLong("id");
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("rim_invoice_uncheck");
		unCheckObject = BusinessDataServiceHelper.loadSingle(unCheckId, entityType);
		// 已有关联费用则保留
		String expense_status = unCheckObject.getString("expense_status");
		if (StringUtils.isEmpty(expense_status) || "1".equals(expense_status)) {
			DeleteServiceHelper.delete(entityType, new Object[] { unCheckId });
		} else {
			if ("1".equals(checkStatus)) {
				unCheckObject.set("check_status", "1");
				unCheckObject.set("check_time", new Date());
				unCheckObject.set("check_result", "0000");
			}
			unCheckObject.set("update_time", new Date());
			SaveServiceHelper.save(new DynamicObject[] { unCheckObject });
		}
	}

	/**
	 * Turns null or the literal text "null" into an empty string and returns toString() for
	 * anything else, for example nullToK("null") gives "".
	 */
	public String nullToK(Object input) {
		return (input == null || input.equals("null")) ? "" : input.toString();
	}
}
