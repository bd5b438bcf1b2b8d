/*
 * Persists a collected invoice, given as a JSON payload, into three kinds of record: a
 * type-specific detail entity, the shared "rim_invoice" main entity (with its collecting-user and
 * collecting-org entry rows), and, for invoices that failed verification, "rim_invoice_uncheck"
 * plus history rows. newInstance picks a subclass for the external type code and stores the
 * numeric code in the invoiceType field, which most methods here read, so that field must be set
 * before they are called. save and saveUncheckInvoice each run inside a required transaction: they
 * normalise the JSON, load or create the records, fill them through setInvoiceValue,
 * setMainFieldValue, setDeductionFieldValue, setDeductionFlag and setMainInvoiceInfo, start file
 * storage, and save. saveFileSync builds a file record and finishes it on a thread pool, using
 * short-lived cache keys keyed by serial number.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.file.FileGenerateService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.save.impl.AirSaveService;
import kd.imc.rim.common.invoice.save.impl.CustomSaveService;
import kd.imc.rim.common.invoice.save.impl.ElectricSaveService;
import kd.imc.rim.common.invoice.save.impl.FinancialSaveService;
import kd.imc.rim.common.invoice.save.impl.GeneralSaveService;
import kd.imc.rim.common.invoice.save.impl.InvoiceHisSaveService;
import kd.imc.rim.common.invoice.save.impl.MotorSaveService;
import kd.imc.rim.common.invoice.save.impl.OrdinarySaveService;
import kd.imc.rim.common.invoice.save.impl.OtherSaveService;
import kd.imc.rim.common.invoice.save.impl.OverSeaSaveService;
import kd.imc.rim.common.invoice.save.impl.QuotaSaveService;
import kd.imc.rim.common.invoice.save.impl.SpecialSaveService;
import kd.imc.rim.common.invoice.save.impl.TaxProofSaveService;
import kd.imc.rim.common.invoice.save.impl.TaxiSaveService;
import kd.imc.rim.common.invoice.save.impl.TollSaveService;
import kd.imc.rim.common.invoice.save.impl.TrainRefundSaveService;
import kd.imc.rim.common.invoice.save.impl.TrainSaveService;
import kd.imc.rim.common.invoice.save.impl.TransportSaveService;
import kd.imc.rim.common.invoice.save.impl.UserCarSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.service.PdfHandleService;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Base save service for every invoice type; subclasses chosen by newInstance can override
 * setInvoiceFieldValue, and generatePdf checks the concrete subclass to decide whether a PDF can
 * be generated.
 */
public class InvoiceSaveService {
	private static Log logger = LogFactory.getLog(InvoiceSaveService.class);
	/**
	 * 发票类型
	 */
	protected Long invoiceType;

	/**
	 * Resolves the external type string to a numeric code through InputInvoiceTypeEnum and maps
	 * groups of codes to one subclass, e.g. paper, electronic and roll ordinary invoices all go to
	 * OrdinarySaveService. A null or 0 code returns null at once, and a code matching no branch
	 * also returns null because saveService stays null, so callers must handle a null service.
	 */
	public static InvoiceSaveService newInstance(String invoiceType) {
		InvoiceSaveService saveService = null;
		Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
		if (type == null || type == 0) {
			return null;
		}
		if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(type)
				|| InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(type)
				|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(type)) {
			// 普通电子、普通纸质和普通卷票
			saveService = new OrdinarySaveService();
		} else if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(type)
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(type)) {
			// 电子专票和纸质专票
			saveService = new SpecialSaveService();
		} else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(type)) {
			// 民航机票
			saveService = new AirSaveService();
		} else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(type)) {
			// 通行费电子发票
			saveService = new TollSaveService();
		} else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(type)
				|| InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(type)
				|| InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(type)) {
			// 普通机打、普通电子和过路过桥费
			saveService = new GeneralSaveService();
		} else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(type)) {
			// 火车票
			saveService = new TrainSaveService();
		}else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(type)
				|| InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(type)) {
			// 公路 水路 运输
			saveService = new TransportSaveService();
		} else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(type)) {
			// 机打的士发票
			saveService = new TaxiSaveService();
		} else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(type)) {
			// 定额发票
			saveService = new QuotaSaveService();
		} else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(type)) {
			// 完税证
			saveService = new TaxProofSaveService();
		} else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(type)) {
			// 其他发票
			saveService = new OtherSaveService();
		} else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(type)) {
			//机动车发票
			saveService = new MotorSaveService();
		} else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(type)) {
			//二手车发票
			saveService = new UserCarSaveService();
		} else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(type)) {
			//海关缴款书
			saveService = new CustomSaveService();
		} else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(type)) {
			//火车票退票
			saveService = new TrainRefundSaveService();
		} else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(type)) {
			//财政电子票据
			saveService = new FinancialSaveService();
		} else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(type)
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(type)) {
			//全电
			saveService = new ElectricSaveService();
		} else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type)) {
			saveService = new OverSeaSaveService();
		}
		// Only a matched service gets the numeric type; the shared subclasses rely on it to know
		// which of their several codes they are handling.
		if (saveService != null) {
			saveService.setInvoiceType(type);
		}
		return saveService;
	}

	/**
	 * 保存发票
	 */
	public InvoiceSaveResult save(JSONObject invoiceJson) {
		// Everything below, including both saves and the InvoiceLog insert, runs in one required
		// transaction; the catch marks it for rollback and rethrows, and finally always closes the
		// handle.
		TXHandle h = TX.required();
		try {
			long start = System.currentTimeMillis();
			// Must run before setReplaceOrgFlag: a buyer tax number made only of zeros becomes "",
			// and setReplaceOrgFlag then skips setting "replaceorg", so getOrgId does not try to
			// look up an org by that number.
			toEmptyAll0BuyerTaxNo(invoiceJson);
			// 采集状态修改
			changeInvoiceStatus(invoiceJson);
			// Copies the "replaceorg" config value into the JSON when a buyer tax number is
			// present; getOrgId and overrideOrg read it later when setting the org on both
			// records.
			setReplaceOrgFlag(invoiceJson);
			// 非清单发票默认清单补全
			if (!"1".equals(invoiceJson.getString("isSaleListInvoice"))) {
				invoiceJson.put("salelistComplete", "1");
			}
			// 接口传过来的serialNo
			String awsSerialNo = invoiceJson.getString("serialNo");
			// The incoming serial number is logged and later returned as awsSerialNo; the stored
			// serial_no can differ because setSerialNo replaces it when already used.
			logger.info("查验回来的serialno：{}", awsSerialNo);
			InvoiceSaveResult result = new InvoiceSaveResult();
			// 发票对象
			DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
			// Fills the detail record; the base version only applies the shared fields through
			// setInvoiceValue, and subclasses may add type-specific ones.
			setInvoiceFieldValue(invoiceJson, invoiceObject);
			setDeductionFieldValue(invoiceType, invoiceObject, invoiceJson);
			// 发票表-主对象存储
			DynamicObject mainObject = getMainDynamicObject(invoiceObject, invoiceJson);
			// A main record created by getMainDynamicObject has no id yet, so checkIdIsNull
			// reports it as new; only then is the detail createtime taken from billCreateTime1 (or
			// now, via getDate).
			Boolean newFlag = checkIdIsNull(mainObject.getPkValue());
			if (newFlag) {
				invoiceObject.set("createtime", getDate(invoiceJson, "billCreateTime1"));
			}
			// 发票表-主对象属性设置 名字主要需要同发票对象保存一致
			logger.info("发票save的invoiceJson：" + invoiceJson);
			// Main fields come from the same JSON as the detail, so the field names match between
			// the two records.
			setMainFieldValue(invoiceJson, mainObject);
			// 查询销方黑名单
			DeductionConstant.searchBlacklist(mainObject.getString("saler_tax_no"));
			// Deduction fields are applied to the main record after setMainFieldValue, so
			// authentication data is not overwritten by the general field copy.
			setDeductionFieldValue(invoiceType, mainObject, invoiceJson);
			// The main record's stored expense and transport-deduction states are written back
			// into the JSON so that setDeductionFlag and the later consumers of invoiceJson work
			// with the stored values, not only the incoming ones.
			String expense_status = mainObject.getString("expense_status");
			invoiceJson.put("expenseStatus", expense_status);
			invoiceJson.put("transportDeduction", mainObject.getString("transport_deduction"));
			// The flag is set on the detail record here and on the main record on the next call;
			// both use the same invoiceJson, including the prev_check_status that
			// getMainDynamicObject stored for an existing record.
			setDeductionFlag(invoiceJson, invoiceObject);
			// 发票表-记录发票抵扣标识以及可抵扣金额，以及抵扣状态，这样查询的时候可以快点
			setDeductionFlag(invoiceJson, mainObject);
			// Builds the invoice_info tag string from the main record's states; it also resets the
			// invoiceType field from the record's invoice_type.
			setMainInvoiceInfo(mainObject);
			// Aligns the two records on one serial number: the main record's if present, else the
			// detail's, else a new one, so files and logs below use a value both records share.
			setSerialNo(mainObject, invoiceObject);
			// 文件保存
			String snapshotUrl = invoiceJson.getString("snapshotUrl");
			String serial_no = invoiceObject.getString("serial_no");
			// File storage depends on the snapshot: an http URL is saved asynchronously, any other
			// non-empty value is saved by running FileSaveTask on this thread, and with no
			// snapshot the detail record is converted by the type's converter and a file is
			// generated asynchronously from it.
			if (StringUtils.isNotEmpty(snapshotUrl)) {
				if (snapshotUrl.startsWith("http")) {
					FileGenerateService.asyncSaveFile(serial_no, invoiceJson);
				} else {
					FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(), serial_no, invoiceJson);
					fileSaveTask.call();
				}
			} else {
				// 无文件生成文件
				Map<String, Object> stringObjectMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
				InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
				JSONObject generateInfo = convertService.convert(stringObjectMap);
				// The converter works from the stored detail fields, so the check status is added
				// from the JSON for the generated file.
				generateInfo.put("checkStatus",invoiceJson.getString("checkStatus"));
				logger.info("底账generateInfo:{}",generateInfo);
				FileGenerateService.asyncCreateAndSaveFile(serial_no, generateInfo);
			}
			// Ek插件
			InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
			// Extension hook run with the main record, detail record and JSON just before they are
			// persisted; afterSave receives the assembled result.
			ekService.beforeSave(mainObject, invoiceObject, invoiceJson);
			InvoiceCheckUtils.enIDNum(invoiceObject);
			// The detail is saved before the main record; both saves belong to the transaction
			// opened above.
			SaveServiceHelper.save(new DynamicObject[]{invoiceObject});
			SaveServiceHelper.save(new DynamicObject[]{mainObject});
			// For VAT invoice types the matching unverified record is removed now that a verified
			// one was saved.
			clearUncheckInvoice(mainObject);
			String serialNo = invoiceObject.getString("serial_no");
			String resource = invoiceJson.getString("resource");
			String originalState = mainObject.getString("original_state");
			// An invoice whose main record is marked as original ("1") is reported to the expense
			// side through signInvoice.
			if ("1".equals(originalState)){
				ExpenseCallBackService.signInvoice(serialNo,"1");
			}

			// Result values are read after saving so that generated ids are populated.
			result.setNewFlag(newFlag);
			result.setInvoiceEntity(invoiceObject.getDynamicObjectType().getName());
			result.setInvoiceType(invoiceType);
			result.setSerialNo(serialNo);
			result.setAwsSerialNo(awsSerialNo);
			result.setInvoiceId(invoiceObject.get("id"));
			result.setMainId(mainObject.get("id"));
			result.setTenantNo(invoiceObject.getString("tenant_no"));
			result.setInvoiceInfo(mainObject.getString("invoice_info"));

			ekService.afterSave(result);
			logger.info(invoiceJson.getString("fileName") + "第" + invoiceJson.getString("fileIndex")
					+ "页，InvoiceSaveService.save统计信息:" + result.getSerialNo() + ",耗时：" + (System.currentTimeMillis() - start));
			// The log entry links the main and detail ids with the request trace id; the org id is
			// read as a long from the main record's org reference.
			JSONObject logInfo = new JSONObject();
			logInfo.put("mainId",result.getMainId());
			logInfo.put("invId",result.getInvoiceId());
			logInfo.put("trace",RequestContext.get().getTraceId());
			Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org"));
			InvoiceLog.insert("save", serialNo, logInfo.toJSONString(),orgId,resource,invoiceJson.getString("collect_type"));
			return result;
		}catch (Throwable e){
			logger.error("发票保存失败", e);
			h.markRollback();
			// Rethrowing after marking rollback lets the caller see the failure while the
			// transaction discards every save made above.
			throw e;
		} finally {
			h.close();
		}
	}

	/**
	 * 保存未校验发票
	 */
	public InvoiceSaveResult saveUncheckInvoice(JSONObject invoiceJson, String recource) {
		// Records an invoice that has not passed verification. With no matching rim_invoice for
		// tenant, code, number and type, it creates an unverified record, a main record, history
		// rows, files and a detail record; otherwise it loads the first match, updates or creates
		// the unverified record with that serial number, and only updates the main and detail
		// records when the main one is not already verified. The local invoiceType parsed from the
		// JSON is used for the filters and fields here, while helper calls still read the
		// invoiceType field.
		TXHandle h = TX.required();
		try {
			long start = System.currentTimeMillis();
			changeInvoiceStatus(invoiceJson);
			setReplaceOrgFlag(invoiceJson);
			// 未校验发票
			InvoiceSaveResult saveResult = new InvoiceSaveResult();
			// Tenant, org, user and a fresh serial number are fixed once; in the existing-record
			// branch the serial number is replaced by the main record's own.
			String tenantNo = TenantUtils.getTenantNo();
			Long orgId = getOrgId(invoiceJson);
			String userId = RequestContext.get().getUserId();
			String serialNo = UUID.randomUUIDZero();
			boolean newFlag = false;

			// 发票号码和代码在未使用或者作废之间不能重复
			String invoiceCode = invoiceJson.getString("invoiceCode");
			String invoiceNo = invoiceJson.getString("invoiceNo");
			// 发票类型
			String awsType = invoiceJson.getString("invoiceType");
			// Local variable derived from the JSON type; it shadows the invoiceType field for the
			// rest of this method.
			Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);

			QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
			QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
			// Fully electronic invoices are looked up without the code condition, matching how
			// getInvoiceDynamicObject stores them with no invoice code.
			if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
					|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
				invoiceCodeFilter = null;
			}
			QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
			QFilter typeFilter = new QFilter("invoice_type", "=", invoiceType);
			// At most 100 ids are returned, and only the first is used in the branch below.
			List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
					new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, typeFilter}, null, 100);
			// 发票未校验原因
			String checkDescription = CheckContant.getCheckResultDesc(invoiceJson.getString("errcode"));
			if (StringUtils.isEmpty(checkDescription)
					&& StringUtils.isNotEmpty(invoiceJson.getString("description"))) {
				checkDescription = invoiceJson.getString("description");
			}
			String checkResult = "[" + invoiceJson.getString("errcode") + "]" + checkDescription;
			String file_name = invoiceJson.getString("fileName");
			// Long file names keep their last 50 characters so the extension end survives; a
			// 60-character name keeps characters 10 to 59.
			if(StringUtils.isNotEmpty(file_name) && file_name.length() > 50){
				file_name = file_name.substring(file_name.length() - 50);
			}
			if (CollectionUtils.isEmpty(idList)) {
				// New branch: no main record exists yet, so the unverified record, main record and
				// detail record are all created here.
				newFlag = true;
				DynamicObject invoiceDynamicObject = BusinessDataServiceHelper
						.newDynamicObject("rim_invoice_uncheck");
				invoiceDynamicObject.set("tenant_no", tenantNo);
				invoiceDynamicObject.set("org", orgId);
				invoiceDynamicObject.set("creater", userId);
				invoiceDynamicObject.set("serial_no", serialNo);
				invoiceDynamicObject.set("invoice_type", invoiceType);
				invoiceDynamicObject.set("invoice_code", invoiceCode);
				invoiceDynamicObject.set("invoice_no", invoiceNo);
				invoiceDynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
				invoiceDynamicObject.set("check_code", invoiceJson.getString("checkCode"));
				invoiceDynamicObject.set("invoice_amount", invoiceJson.getString("invoiceAmount"));
				invoiceDynamicObject.set("total_tax_amount", invoiceJson.getString("totalTaxAmount"));
				invoiceDynamicObject.set("total_amount", invoiceJson.getString("totalAmount"));
				invoiceDynamicObject.set("saler_name", invoiceJson.getString("salerName"));
				invoiceDynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
				invoiceDynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
				invoiceDynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
				invoiceDynamicObject.set("check_result", checkResult);
				// New unverified records start with expense_status "1", the default that
				// getMainDynamicObject also uses for new main records.
				invoiceDynamicObject.set("expense_status", "1");
				String checkStatus = invoiceJson.getString("checkStatus");
				// A missing check status is stored as "2".
				if(StringUtils.isEmpty(checkStatus)){
					checkStatus = "2";
				}
				invoiceDynamicObject.set("check_status",checkStatus);
				invoiceDynamicObject.set("resource", recource);
				invoiceDynamicObject.set("collect_type", invoiceJson.getString("collect_type"));
				// The JSON delete value is taken as given when present; otherwise "1" is stored.
				if (StringUtils.isNotEmpty(invoiceJson.getString("delete"))) {
					invoiceDynamicObject.set("delete", invoiceJson.getString("delete"));
				} else {
					invoiceDynamicObject.set("delete", "1");
				}
				invoiceDynamicObject.set("create_time", new Date());
				invoiceDynamicObject.set("update_time", new Date());
				// A seal value from the JSON wins; otherwise an existing value is kept and only an
				// empty one becomes "0".
				if(StringUtils.isNotEmpty(invoiceJson.getString("companySeal"))){
					invoiceDynamicObject.set("company_seal", invoiceJson.getString("companySeal"));
				}else {
					String company_seal = invoiceDynamicObject.getString("company_seal");
					if(StringUtils.isEmpty(company_seal)){
						invoiceDynamicObject.set("company_seal", "0");
					}
				}
				// continuous_no is always stored as "1" or "0"; anything other than "1" in the
				// JSON becomes "0".
				if("1".equals(invoiceJson.getString("continuousNo"))){
					invoiceDynamicObject.set("continuous_no", "1");
				}else {
					invoiceDynamicObject.set("continuous_no", "0");
				}
				if(StringUtils.isNotEmpty(file_name)){
					invoiceDynamicObject.set("file_name", file_name);
				}
				// isRevise "2" in the JSON means the record is marked revised ("1"); otherwise "0"
				// is set only when the field is still empty.
				if ("2".equals(invoiceJson.getString("isRevise"))){
					invoiceDynamicObject.set("is_revise","1");
				}else if (invoiceDynamicObject.get("is_revise") == null){
					invoiceDynamicObject.set("is_revise","0");
				}
				String page_no = invoiceJson.getString("fileIndex");
				// page_no is only set when a file index is given, and then parsed as an integer.
				if(StringUtils.isNotEmpty(page_no)){
					invoiceDynamicObject.set("page_no",invoiceJson.getInteger("fileIndex"));
				}
				setDeductionFieldValue(invoiceType, invoiceDynamicObject, invoiceJson);
				setMainInvoiceInfo(invoiceDynamicObject);
				String invoice_info = invoiceDynamicObject.getString("invoice_info");
				String originalState = invoiceJson.getString("originalState");
				// setMainInvoiceInfo reads original_state from this record, which was never set
				// here, so it writes "or_0"; the JSON's original flag is applied by text
				// replacement, e.g. "ty_x,ex_1,ch_2,or_0," becomes "ty_x,ex_1,ch_2,or_1,".
				if(StringUtils.isNotEmpty(invoice_info) && "1".equals(originalState)){
					invoice_info = invoice_info.replaceAll("or_0","or_1");
					invoiceDynamicObject.set("invoice_info",invoice_info);
				}
				// History rows for the unverified record are built from its state at this point
				// and saved later together with the main record's rows.
				Map<String, String> oldMap = InvoiceHisSaveService.dynamicObjectToMap(invoiceDynamicObject);
				List<DynamicObject> hisList = InvoiceHisSaveService.createDynamicObject(oldMap, invoiceDynamicObject);

				DynamicObject mainDynamicObject = BusinessDataServiceHelper
						.newDynamicObject("rim_invoice");
				mainDynamicObject.set("tenant_no", tenantNo);
				mainDynamicObject.set("org", orgId);
				mainDynamicObject.set("serial_no", serialNo);
				mainDynamicObject.set("invoice_type", invoiceType);
				mainDynamicObject.set("createtime", new Date());
				mainDynamicObject.set("modifytime", new Date());
				mainDynamicObject.set("invoice_code", invoiceCode);
				mainDynamicObject.set("invoice_no", invoiceNo);
				mainDynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
				mainDynamicObject.set("invoice_amount", invoiceJson.getString("invoiceAmount"));
				mainDynamicObject.set("total_tax_amount", invoiceJson.getString("totalTaxAmount"));
				mainDynamicObject.set("total_amount", invoiceJson.getString("totalAmount"));
				mainDynamicObject.set("saler_name", invoiceJson.getString("salerName"));
				mainDynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
				mainDynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
				mainDynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
				mainDynamicObject.set("expense_status", "1");
				String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
				if (!"1".equals(isSaleListInvoice)) {
					mainDynamicObject.set("salelist_complete", "1");
				}
				mainDynamicObject.set("check_result", checkResult);
				String mainCheckStatus = invoiceJson.getString("checkStatus");
				if(StringUtils.isEmpty(mainCheckStatus)){
					mainCheckStatus = "2";
				}
				mainDynamicObject.set("check_status",mainCheckStatus);
				mainDynamicObject.set("resource", recource);
				mainDynamicObject.set("audit_result", "0");
				if (StringUtils.isNotEmpty(invoiceJson.getString("delete"))) {
					mainDynamicObject.set("delete", invoiceJson.getString("delete"));
				} else {
					mainDynamicObject.set("delete", "1");
				}
				if ("2".equals(invoiceJson.getString("isRevise"))){
					mainDynamicObject.set("is_revise","1");
				}else if (mainDynamicObject.get("is_revise") == null){
					mainDynamicObject.set("is_revise","0");
				}
				// Adds or updates the collecting-user and collecting-org entry rows before field
				// copying, so a new record carries the current user and org.
				setUserAndOrg(userId, String.valueOf(orgId), getRimUser(invoiceJson),mainDynamicObject);
				Map<String, String> oldMap1 = null;
				// The id is generated up front so that the history snapshot and
				// saveResult.setMainId already have it before the record is saved.
				if (checkIdIsNull(mainDynamicObject.getPkValue())) {
					mainDynamicObject.set("id", ORM.create().genLongId(mainDynamicObject.getDataEntityType().getName()));
					oldMap1 = InvoiceHisSaveService.dynamicObjectToMap(mainDynamicObject);

				} else {
					oldMap1 = InvoiceHisSaveService.dynamicObjectToMap(mainDynamicObject);
				}

				// setMainFieldValue runs after the defaults above and overwrites many of them from
				// the JSON, parsing amounts through getObject and applying setInvoiceValue's org
				// and delete rules.
				setMainFieldValue(invoiceJson, mainDynamicObject);
				setDeductionFieldValue(invoiceType, mainDynamicObject, invoiceJson);
				String expense_status = mainDynamicObject.getString("expense_status");
				invoiceJson.put("expenseStatus", expense_status);
				invoiceJson.put("transportDeduction", mainDynamicObject.getString("transport_deduction"));
				setDeductionFlag(invoiceJson, mainDynamicObject);
				mainDynamicObject.set("modifytime", new Date());
				setMainInvoiceInfo(mainDynamicObject);
				// The final tag is copied into the JSON because the result at the end of the
				// method reads it from there.
				invoiceJson.put("invoice_info", mainDynamicObject.getString("invoice_info"));
				saveResult.setMainId(mainDynamicObject.get("id"));
				saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
				// The snapshot taken before setMainFieldValue is paired with the updated record
				// when building its history rows.
				hisList.addAll(InvoiceHisSaveService.createDynamicObject(oldMap1, mainDynamicObject));

				// 文件上传
				String snapshotUrl = invoiceJson.getString("snapshotUrl");
				// Same file routing as save, except that with no snapshot the raw JSON is passed
				// for file generation instead of a converted detail map.
				if (StringUtils.isNotEmpty(snapshotUrl)) {
					if (snapshotUrl.startsWith("http")) {
						FileGenerateService.asyncSaveFile(serialNo, invoiceJson);
					} else {
						FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(), serialNo, invoiceJson);
						fileSaveTask.call();
					}
				} else {
					FileGenerateService.asyncCreateAndSaveFile(serialNo, invoiceJson);
				}


				// Main record first, then all history rows; the unverified record is saved further
				// down, once invoice_detail_tag has been filled.
				SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
				SaveServiceHelper.save(hisList.toArray(new DynamicObject[hisList.size()]));
				// 未校验发票保存
				DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
				setInvoiceFieldValue(invoiceJson, invoiceObject);
				setDeductionFieldValue(invoiceType, invoiceObject, invoiceJson);
				invoiceObject.set("org", orgId);
				invoiceObject.set("creator", userId);
				invoiceObject.set("org_id", orgId);
				invoiceObject.set("creator_id", userId);
				// invoice_detail_tag stores {"detail": detail fields, "file": file URLs, type,
				// region, rotation and pixel} as one JSON string on the unverified record.
				Map<String, Object> detailMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
				JSONObject detailMapJson = new JSONObject();
				JSONObject fileMap = new JSONObject();
				fileMap.put("pdf_url", invoiceJson.getString("pdfUrl"));
				fileMap.put("ofd_url", invoiceJson.getString("ofdUrl"));
				fileMap.put("image_url", invoiceJson.getString("imageUrl"));
				fileMap.put("snapshot_url", invoiceJson.getString("snapshotUrl"));
				fileMap.put("original_type", invoiceJson.getString("fileType"));
				fileMap.put("region", invoiceJson.get("region"));
				fileMap.put("rotation_angle", invoiceJson.get("rotationAngle"));
				fileMap.put("pixel",invoiceJson.get("pixel"));
				detailMapJson.put("detail", detailMap);
				detailMapJson.put("file", fileMap);
				invoiceDynamicObject.set("invoice_detail_tag", detailMapJson.toJSONString());
				SaveServiceHelper.save(new DynamicObject[]{invoiceDynamicObject});
				// The detail record is saved after the unverified record; both belong to the same
				// transaction.
				SaveServiceHelper.save(new DynamicObject[]{invoiceObject});
				saveResult.setUnCheckId(invoiceDynamicObject.get("id"));

			} else {

				// 查出rim_invoice的信息来更新rim_invoice_uncheck
				DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(idList.toArray(),
						EntityMetadataCache.getDataEntityType("rim_invoice"));
				// Existing branch: only the first loaded main record is updated.
				DynamicObject mainInvoice = mainDynamicObjectsTemp[0];
				// 主对象保存发票清单完整方便后面补全
				String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
				String salelist_complete = mainInvoice.getString("salelist_complete");
				// salelist_complete is only filled when still empty and the invoice is not a
				// sale-list invoice, so a value already stored is never changed here.
				if(StringUtils.isEmpty(salelist_complete) && !"1".equals(isSaleListInvoice)){
					mainInvoice.set("salelist_complete", "1");
				}
				// The stored serial number replaces the generated one so the unverified record,
				// files and result all refer to the existing invoice.
				serialNo = mainInvoice.getString("serial_no");
				setUserAndOrg(userId, String.valueOf(orgId), getRimUser(invoiceJson), mainInvoice);
				// History rows for the main record are built here, before any of the updates below
				// are applied to it.
				Map<String, String> oldMap = InvoiceHisSaveService.dynamicObjectToMap(mainInvoice);
				List<DynamicObject> hisList = InvoiceHisSaveService.createDynamicObject(oldMap, mainInvoice);

				// The unverified record is found by tenant and serial number; a new one is created
				// when none exists.
				QFilter serialNoFilter = new QFilter("serial_no", "=", mainInvoice.getString("serial_no"));
				List<Object> uncheckIdList = QueryServiceHelper.queryPrimaryKeys("rim_invoice_uncheck",
						new QFilter[]{tenantFilter, serialNoFilter}, null, 100);
				DynamicObject uncheckInvoice = null;
				if (CollectionUtils.isEmpty(uncheckIdList)) {
					uncheckInvoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice_uncheck");
				} else {
					DynamicObject[] uncheckDynamicObjectsTemp = BusinessDataServiceHelper.load(
							uncheckIdList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
					uncheckInvoice = uncheckDynamicObjectsTemp[0];
				}
				uncheckInvoice.set("tenant_no", tenantNo);
				// overrideOrg decides whether the existing org is replaced; a record already
				// linked to a used expense keeps its org unless replaceorg is "1".
				if(overrideOrg(uncheckInvoice,invoiceJson)){
					uncheckInvoice.set("org", orgId);
				}
				uncheckInvoice.set("creater", userId);
				uncheckInvoice.set("serial_no", serialNo);

				uncheckInvoice.set("invoice_type", invoiceType);
				uncheckInvoice.set("invoice_code", invoiceCode);
				uncheckInvoice.set("invoice_no", invoiceNo);
				uncheckInvoice.set("invoice_date", invoiceJson.getDate("invoiceDate"));
				uncheckInvoice.set("check_code", invoiceJson.getString("checkCode"));
				uncheckInvoice.set("invoice_amount", invoiceJson.getString("invoiceAmount"));
				uncheckInvoice.set("total_tax_amount", invoiceJson.getString("totalTaxAmount"));
				uncheckInvoice.set("total_amount", invoiceJson.getString("totalAmount"));
				uncheckInvoice.set("saler_name", invoiceJson.getString("salerName"));
				uncheckInvoice.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
				uncheckInvoice.set("buyer_name", invoiceJson.getString("buyerName"));
				uncheckInvoice.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
				uncheckInvoice.set("expense_status", "1");
				// The unverified record takes the main record's expense status when one is stored;
				// otherwise "1".
				if(!StringUtils.isEmpty(mainInvoice.getString("expense_status"))){
					uncheckInvoice.set("expense_status", mainInvoice.getString("expense_status"));
				}
				uncheckInvoice.set("check_result", checkResult);
				// Unlike the new-record branch, the check status here is always "2", whatever the
				// JSON says.
				uncheckInvoice.set("check_status","2");
				uncheckInvoice.set("resource", recource);
				uncheckInvoice.set("collect_type", invoiceJson.getString("collect_type"));
				// A JSON delete value is applied only when the stored value is not "1"; with no
				// JSON value the stored value becomes "1".
				if (StringUtils.isNotEmpty(invoiceJson.getString("delete"))) {
					String delete = uncheckInvoice.getString("delete");
					if(!"1".equals(delete)){
						uncheckInvoice.set("delete", invoiceJson.getString("delete"));
					}
				} else {
					uncheckInvoice.set("delete", "1");
				}
				uncheckInvoice.set("update_time", new Date());
				// create_time is set only once; update_time is refreshed on each call.
				if(uncheckInvoice.get("create_time") == null){
					uncheckInvoice.set("create_time", new Date());
				}

				if(StringUtils.isNotEmpty(invoiceJson.getString("companySeal"))){
					uncheckInvoice.set("company_seal", invoiceJson.getString("companySeal"));
				}else {
					String company_seal = uncheckInvoice.getString("company_seal");
					if(StringUtils.isEmpty(company_seal)){
						uncheckInvoice.set("company_seal", "0");
					}
				}
				if("1".equals(invoiceJson.getString("continuousNo"))){
					uncheckInvoice.set("continuous_no", "1");
				}else {
					uncheckInvoice.set("continuous_no", "0");
				}
				if ("2".equals(invoiceJson.getString("isRevise"))){
					uncheckInvoice.set("is_revise","1");
				}else if (uncheckInvoice.get("is_revise") == null){
					uncheckInvoice.set("is_revise","0");
				}
				if(StringUtils.isNotEmpty(file_name)){
					uncheckInvoice.set("file_name", file_name);
				}
				String page_no = invoiceJson.getString("fileIndex");
				if(StringUtils.isNotEmpty(page_no)){
					uncheckInvoice.set("page_no",invoiceJson.getInteger("fileIndex"));
				}
				setDeductionFieldValue(invoiceType, uncheckInvoice, invoiceJson);
				setMainInvoiceInfo(uncheckInvoice);
				String invoice_info = uncheckInvoice.getString("invoice_info");
				String originalState = invoiceJson.getString("originalState");
				if(StringUtils.isNotEmpty(invoice_info) && "1".equals(originalState)){
					invoice_info = invoice_info.replaceAll("or_0","or_1");
					uncheckInvoice.set("invoice_info",invoice_info);
				}
				// 文件上传
				String snapshotUrl = invoiceJson.getString("snapshotUrl");
				// Files are stored only when the main record is not verified ("1"), so an
				// unverified resubmission never replaces files of a verified invoice.
				if(!"1".equals(mainInvoice.getString("check_status"))){
					if (StringUtils.isNotEmpty(snapshotUrl)) {
						if (snapshotUrl.startsWith("http")) {
							FileGenerateService.asyncSaveFile(serialNo, invoiceJson);
						} else {
							FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(), serialNo, invoiceJson);
							fileSaveTask.call();
						}
					} else {
						FileGenerateService.asyncCreateAndSaveFile(serialNo, invoiceJson);
					}
				}

				mainInvoice.set("tenant_no", tenantNo);
				if(overrideOrg(mainInvoice,invoiceJson)){
					mainInvoice.set("org", orgId);
				}
				mainInvoice.set("serial_no", serialNo);
				mainInvoice.set("invoice_type", invoiceType);
				mainInvoice.set("invoice_code", invoiceCode);
				mainInvoice.set("invoice_no", invoiceNo);
				mainInvoice.set("invoice_date", invoiceJson.getDate("invoiceDate"));
				mainInvoice.set("invoice_amount", invoiceJson.getString("invoiceAmount"));
				mainInvoice.set("total_tax_amount", invoiceJson.getString("totalTaxAmount"));
				mainInvoice.set("total_amount", invoiceJson.getString("totalAmount"));
				mainInvoice.set("saler_name", invoiceJson.getString("salerName"));
				mainInvoice.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
				mainInvoice.set("buyer_name", invoiceJson.getString("buyerName"));
				mainInvoice.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
				if(StringUtils.isEmpty(mainInvoice.getString("expense_status"))){
					mainInvoice.set("expense_status", "1");
				}
				// 发票未校验原因
				mainInvoice.set("check_result", checkResult);
				mainInvoice.set("resource", recource);
				// If the stored delete value is not "1", createtime is refreshed and delete comes
				// from the JSON or defaults to "1"; a stored "1" is kept as is.
				if(!"1".equals(mainInvoice.get("delete"))){
					mainInvoice.set("createtime", new Date());
					if (StringUtils.isNotEmpty(invoiceJson.getString("delete"))) {
						mainInvoice.set("delete", invoiceJson.getString("delete"));
					} else {
						mainInvoice.set("delete", "1");
					}
				}else{
					// 删除的发票  优先级高
					mainInvoice.set("delete", "1");
				}
				mainInvoice.set("modifytime", new Date());
				if ("2".equals(invoiceJson.getString("isRevise"))){
					mainInvoice.set("is_revise","1");
				}else if (mainInvoice.get("is_revise") == null){
					mainInvoice.set("is_revise","0");
				}
				if(StringUtils.isNotEmpty(invoiceJson.getString("companySeal"))){
					mainInvoice.set("company_seal", invoiceJson.getString("companySeal"));
				}else {
					String company_seal = mainInvoice.getString("company_seal");
					if(StringUtils.isEmpty(company_seal)){
						mainInvoice.set("company_seal", "0");
					}
				}
				if("1".equals(invoiceJson.getString("continuousNo"))){
					mainInvoice.set("continuous_no", "1");
				}else {
					mainInvoice.set("continuous_no", "0");
				}
				// Deduction flag, deduction fields and tag are recomputed on the main record even
				// when it is verified, but that record is only saved in the branch at the end.
				setDeductionFlag(invoiceJson, mainInvoice);
				setDeductionFieldValue(invoiceType, mainInvoice, invoiceJson);
				setMainInvoiceInfo(mainInvoice);

				// The detail record is filled here but saved only together with the main record
				// when that record is not verified.
				DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
				setInvoiceFieldValue(invoiceJson, invoiceObject);
				setDeductionFieldValue(invoiceType, invoiceObject, invoiceJson);
				invoiceObject.set("org", orgId);
				invoiceObject.set("creator", userId);
				invoiceObject.set("org_id", orgId);
				invoiceObject.set("creator_id", userId);
				Map<String, Object> detailMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
				JSONObject detailMapJson = new JSONObject();
				JSONObject fileMap = new JSONObject();
				fileMap.put("pdf_url", invoiceJson.getString("pdfUrl"));
				fileMap.put("ofd_url", invoiceJson.getString("ofdUrl"));
				fileMap.put("image_url", invoiceJson.getString("imageUrl"));
				fileMap.put("snapshot_url", invoiceJson.getString("snapshotUrl"));
				fileMap.put("original_type", invoiceJson.getString("fileType"));
				fileMap.put("region", invoiceJson.get("region"));
				fileMap.put("rotation_angle", invoiceJson.get("rotationAngle"));
				fileMap.put("pixel",invoiceJson.get("pixel"));
				detailMapJson.put("detail", detailMap);
				detailMapJson.put("file", fileMap);
				// The same detail/file JSON layout as in the new-record branch is stored on the
				// unverified record.
				uncheckInvoice.set("invoice_detail_tag", detailMapJson.toJSONString());

				// The unverified record is saved before its history is built, so its generated id
				// is available for the result.
				SaveServiceHelper.save(new DynamicObject[]{uncheckInvoice});
				saveResult.setUnCheckId(uncheckInvoice.get("id"));
				Map<String, String> oldMap1 = InvoiceHisSaveService.dynamicObjectToMap(uncheckInvoice);
				hisList.addAll(InvoiceHisSaveService.createDynamicObject(oldMap1, uncheckInvoice));
				// A verified main record ("1") and its detail record are left unsaved; any other
				// main record is set to "2" and saved with its detail.
				if(!"1".equals(mainInvoice.getString("check_status"))){
					mainInvoice.set("check_status", "2");
					mainInvoice.set("modifytime", new Date());
					SaveServiceHelper.save(new DynamicObject[]{mainInvoice});
					SaveServiceHelper.save(new DynamicObject[]{invoiceObject});
				}
				// The tag is taken from the main record in memory, which for a verified record may
				// differ from what is stored.
				invoiceJson.put("invoice_info", mainInvoice.getString("invoice_info"));
				saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
				saveResult.setMainId(mainInvoice.get("id"));
				SaveServiceHelper.save(hisList.toArray(new DynamicObject[hisList.size()]));
			}
			saveResult.setSerialNo(serialNo);
			saveResult.setNewFlag(newFlag);
			saveResult.setTenantNo(tenantNo);
			saveResult.setInvoiceType(invoiceType);
			// The serial number actually used is written back into the JSON so callers can reuse
			// it.
			invoiceJson.put("serialNo", serialNo);
			saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
			saveResult.setInvoiceJson(invoiceJson);
			logger.info(invoiceJson.getString("fileName") + "第" + invoiceJson.getString("fileIndex")
					+ "页，InvoiceSaveService.saveUncheckInvoice统计信息:" + serialNo + ",耗时："
					+ (System.currentTimeMillis() - start));
			InvoiceLog.insert("save", serialNo, "未查验",orgId,invoiceJson.getString("resource"),invoiceJson.getString("collect_type"));
			return saveResult;
		}catch (Throwable e){
			h.markRollback();
			throw e;
		} finally {
			h.close();
		}
	}

	/**
	 * 判断当前发票是否已存在
	 *
	 * @param invoiceJson
	 * @return
	 */
	public boolean isInvoiceExists(JSONObject invoiceJson) {
		// Finds the serial number in one of two ways: when checkStatus is present and not "1", by
		// looking up rim_invoice on tenant, code, number and the invoiceType field; otherwise
		// through getInvoiceDynamicObject, which may return an unsaved new record with a freshly
		// chosen serial number. The result is true only when rim_invoice holds a record with that
		// tenant and serial number.
		String tenantNo = TenantUtils.getTenantNo();
		String serialNo = "";
		QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
		if (StringUtils.isNotEmpty(invoiceJson.getString("checkStatus"))
				&& !"1".equals(invoiceJson.getString("checkStatus"))) {
			QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceJson.getString("invoiceCode"));
			QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
			QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceJson.getString("invoiceNo"));
			DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no",
					new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter});
			if (null != idObject) {
				serialNo = idObject.getString("serial_no");
			}
		} else {
			DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
			serialNo = invoiceObject.getString("serial_no");
		}
		QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
		List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
				new QFilter[]{tenantFilter, serialFilter}, null, 100);

		if (!CollectionUtils.isEmpty(idList)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断当前发票是否删除
	 *
	 * @param invoiceJson
	 * @return
	 */
	public String setInvoiceFiled(JSONObject invoiceJson) {
		// Uses the same lookup as isInvoiceExists, then returns "1" when the first matching main
		// record's delete value is "1" and "2" in every other case, including when no record is
		// found.
		String tenantNo = TenantUtils.getTenantNo();
		String serialNo = "";
		QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
		if (StringUtils.isNotEmpty(invoiceJson.getString("checkStatus"))
				&& !"1".equals(invoiceJson.getString("checkStatus"))) {
			QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceJson.getString("invoiceCode"));
			QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
			QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceJson.getString("invoiceNo"));
			DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no",
					new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter});
			if (null != idObject) {
				serialNo = idObject.getString("serial_no");
			}
		} else {
			DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
			serialNo = invoiceObject.getString("serial_no");
		}
		QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
		List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
				new QFilter[]{tenantFilter, serialFilter}, null, 100);

		if (!CollectionUtils.isEmpty(idList)) {
			DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(idList.toArray(),
					EntityMetadataCache.getDataEntityType("rim_invoice"));
			if (ArrayUtils.isNotEmpty(invoiceArray)) {
				String delete = invoiceArray[0].getString("delete");
				return "1".equals(delete) ? "1" : "2";
			}
		}
		return "2";
	}

	/**
	 * 当前用户的发票是否存在
	 *
	 * @param invoiceJson
	 * @return
	 */
	public boolean checkInvoiceExists(JSONObject invoiceJson) {
		// Same serial-number lookup as isInvoiceExists, but fully electronic invoices drop the
		// code condition. Returns true only when the current request user appears as collect_user
		// in the collect_user_entry rows of the first matching main record; the ids are compared
		// as strings.
		String tenantNo = TenantUtils.getTenantNo();
		String userId = RequestContext.get().getUserId();
		String serialNo = "";
		QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
		if (StringUtils.isNotEmpty(invoiceJson.getString("checkStatus"))
				&& !"1".equals(invoiceJson.getString("checkStatus"))) {
			String invoiceNo = invoiceJson.getString("invoiceNo");
			QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceJson.getString("invoiceCode"));
			if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
					|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
				logger.info("全电发票校验是否已采集过该发票,{}", invoiceNo);
				invoiceCodeFilter = null;
			}
			QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
			QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
			DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,delete",
					new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter});
			if (null != idObject) {
				logger.info("已采集过，流水号：{}", idObject.getString("serial_no"));
				serialNo = idObject.getString("serial_no");
			}
		} else {
			DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
			serialNo = invoiceObject.getString("serial_no");
		}
		QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
		List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
				new QFilter[]{tenantFilter, serialFilter}, null, 100);

		if (CollectionUtils.isEmpty(idList)) {
			return false;
		} else {
			DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(idList.toArray(),
					EntityMetadataCache.getDataEntityType("rim_invoice"));
			DynamicObject invoice = mainDynamicObjectsTemp[0];
			DynamicObjectCollection userEntry = invoice.getDynamicObjectCollection("collect_user_entry");
			for (DynamicObject userObj : userEntry) {
				DynamicObject user = userObj.getDynamicObject("collect_user");
				if (null != user) {
					String pk = user.getPkValue() + "";
					if (pk.equals(userId)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Takes the org from "org_id", then "org", then the request context. Looks up the main record
	 * by the detail's tenant and serial number: a new one gets defaults (status "C", expense "1",
	 * original "0", audit "0", createtime from billCreateTime1), an existing one records its check
	 * status as prev_check_status in the JSON for setDeductionFlag and pushes a stored delete "1"
	 * into the JSON.
	 */
	public DynamicObject getMainDynamicObject(DynamicObject invoiceObject, JSONObject invoiceJson) {
		String userId = RequestContext.get().getUserId();
		String orgId = invoiceJson.getString("org_id");
		if (orgId == null) {
			orgId = invoiceJson.getString("org");
			if (orgId == null) {
				orgId = RequestContext.get().getOrgId() + "";
			}
		}
		String tenantNo = invoiceObject.getString("tenant_no");
		String serialNo = invoiceObject.getString("serial_no");

		QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
		QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
		List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
				new QFilter[]{tenantFilter, serialFilter}, null, 100);
		DynamicObject mainDynamicObject = null;
		Boolean newFlag = Boolean.FALSE;
		Date createTime = getDate(invoiceJson, "billCreateTime1");
		if (CollectionUtils.isEmpty(idList)) {
			newFlag = Boolean.TRUE;
			mainDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
			mainDynamicObject.set("tenant_no", tenantNo);
			mainDynamicObject.set("org", orgId);
			mainDynamicObject.set("serial_no", serialNo);
			mainDynamicObject.set("billstatus", "C");
			mainDynamicObject.set("invoice_type", invoiceType);
			// 默认未抵扣
			mainDynamicObject.set("expense_status", "1");
			mainDynamicObject.set("check_status", invoiceJson.getString("checkStatus"));
			if(StringUtils.isNotEmpty(invoiceJson.getString("resource"))){
				mainDynamicObject.set("resource", invoiceJson.get("resource"));
			}

			mainDynamicObject.set("original_state","0");
			// 开票时间
			mainDynamicObject.set("createtime", createTime);
			mainDynamicObject.set("audit_result", "0");
		} else {
			mainDynamicObject = BusinessDataServiceHelper.loadSingle(idList.get(0), "rim_invoice");
			invoiceJson.put("prev_check_status",mainDynamicObject.getString("check_status"));
			String delete = mainDynamicObject.getString("delete");
			if("1".equals(delete)){
				// A stored delete "1" is passed on through the JSON so the following field copies
				// see it.
				invoiceJson.put("delete", "1");
			}
		}

		// 判断当前发票是否修复：1 修复
		if (StringUtils.equals(invoiceJson.getString("isRevise"), "2")) {
			mainDynamicObject.set("is_revise", "1");
		} else if(mainDynamicObject.get("is_revise") == null){
			mainDynamicObject.set("is_revise", "0");
		}
		String checkStatus = invoiceJson.getString("checkStatus");
		// Only statuses "1" and "4" overwrite the stored check status and clear check_result; for
		// "1" on types that need checking, check_time is set once and is_revise reset to "0".
		if("1".equals(checkStatus) || "4".equals(checkStatus)){
			mainDynamicObject.set("check_status", checkStatus);
			mainDynamicObject.set("check_result", "");
			if("1".equals(checkStatus) && InputInvoiceTypeEnum.needCheck(invoiceType)){
				if(null == mainDynamicObject.get("check_time")){
					mainDynamicObject.set("check_time", new Date());
				}
				mainDynamicObject.set("is_revise","0");
			}
		}
		// Collecting entries are updated for a new record, or for an existing one unless
		// overrideOrg is "0"; e.g. an existing record with overrideOrg "0" keeps its entry rows
		// unchanged.
		if(newFlag || !"0".equals(invoiceJson.getString("overrideOrg"))){
			setUserAndOrg(userId, orgId,getRimUser(invoiceJson), mainDynamicObject);
		}
		mainDynamicObject.set("modifytime", new Date());
		return mainDynamicObject;
	}

	/**
	 * 设置抵扣标识
	 *
	 * @param invoiceJson
	 * @param mainDynamicObject
	 */
	public void setDeductionFlag(JSONObject invoiceJson, DynamicObject mainDynamicObject) {
		// Ordinary electronic invoices use canBeDeductionForOrdinary and train, air, road and boat
		// invoices use canBeDeductionForTransport, both defaulting an empty transport_deduction to
		// "0". Types where canDeduction holds are then handled by a separate check, with an empty
		// authenticate_flag defaulting to "0". The org for the deduction checks comes from the
		// record's org reference.
		Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("org"));
		// 普通发票
		if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)) {
			// 可抵扣标识
			String deduction_flag = DeductionConstant.canBeDeductionForOrdinary(invoiceJson, orgId);
			mainDynamicObject.set("deduction_flag", deduction_flag);
			if(StringUtils.isEmpty(mainDynamicObject.getString("transport_deduction"))){
				mainDynamicObject.set("transport_deduction", "0");
			}
		} else  if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
					|| InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
					|| InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
					|| InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {

				// 可抵扣标识
				String deduction_flag = DeductionConstant.canBeDeductionForTransport(invoiceJson, orgId);
				mainDynamicObject.set("deduction_flag", deduction_flag);
			if (StringUtils.isEmpty(mainDynamicObject.getString("transport_deduction"))) {
				mainDynamicObject.set("transport_deduction", "0");
			}
		}
		// 专用发票
		if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
			// 可抵扣标识
			String deduction_flag = DeductionConstant.canBeDeductionForTaxInvoice(invoiceJson);
			// 已抵扣的且已校验的则不修改
			if(!ExpenseConstant.isUsed(mainDynamicObject.getString("expense_status"))
					|| !"1".equals(invoiceJson.getString("prev_check_status"))){
				mainDynamicObject.set("deduction_flag", deduction_flag);
			}
			String authenticateFlag = mainDynamicObject.getString("authenticate_flag");
			if(StringUtils.isEmpty(authenticateFlag)){
				mainDynamicObject.set("authenticate_flag", "0");
			}
		}
	}

	/**
	 * The user entry is matched on both user id and rim user, so the same user collecting under a
	 * different rim user adds another row; a match only updates its org. The org entry is matched
	 * on org id alone and a match only updates its user; unmatched cases append a new row with the
	 * current time.
	 */
	private void setUserAndOrg(String userId, String orgId, Long rimUser, DynamicObject mainDynamicObject) {
		// 设置中间表
		DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
		Boolean curUserFlag = Boolean.FALSE;
		if (!CollectionUtils.isEmpty(userEntry)) {
			for (DynamicObject userObj : userEntry) {
				DynamicObject user = userObj.getDynamicObject("collect_user");
				if (null != user) {
					String pk = user.getPkValue() + "";
					Long rim_user = userObj.getLong("rim_user");
					if (pk.equals(userId) && rim_user.equals(rimUser)) {
						userObj.set("collect_user_org", orgId);
						curUserFlag = Boolean.TRUE;
						break;
					}
				}
			}
		}
		if (!curUserFlag) {
			DynamicObject item = userEntry.addNew();
			item.set("collect_user", userId);
			item.set("rim_user", rimUser);
			item.set("collect_user_org", orgId);
			item.set("collect_user_time", new Date());
		}

		// 设置组织表
		DynamicObjectCollection orgEntry = mainDynamicObject.getDynamicObjectCollection("collect_org_entry");
		Boolean curOrgFlag = Boolean.FALSE;
		if (!CollectionUtils.isEmpty(orgEntry)) {
			for (DynamicObject orgObj : orgEntry) {
				DynamicObject org = orgObj.getDynamicObject("collect_org");
				if (org != null) {
					String pk = org.getPkValue() + "";
					if (pk.equals(orgId)) {
						orgObj.set("collect_org_user", userId);
						curOrgFlag = Boolean.TRUE;
						break;
					}
				}
			}
		}
		if (!curOrgFlag) {
			DynamicObject item = orgEntry.addNew();
			item.set("collect_org_user", userId);
			item.set("collect_org", orgId);
			item.set("collect_org_time", new Date());
		}
	}

	/**
	 * 按发票代码、号码获取发票明细对象，不存在时新建并设置流水号
	 *
	 * @return
	 */
	public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
		// Reads the invoiceType field, so it must be set beforehand. The serial number comes from
		// the rim_invoice match on tenant, code, number and type; the detail record is looked up
		// in the type's own entity on tenant, code and number only. A new detail record gets
		// tenant, code (not for fully electronic types), number and either the main record's
		// serial or one from setSerialNo; a loaded one takes the main record's serial when found
		// and the current type.
		String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
		String tenantNo = TenantUtils.getTenantNo();
		String invoiceNo = invoiceJson.getString("invoiceNo");
		QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
		QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
		QFilter invoiceCodeFilter = null;
		if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
				&& !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
			invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceJson.getString("invoiceCode"));
		}
		QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
		DynamicObject idObject = null;
		String serialNo = null;
		DynamicObject serialObject = QueryServiceHelper.queryOne("rim_invoice", "serial_no,delete",
				new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter});
		if(serialObject != null){
			serialNo = serialObject.getString("serial_no");
		}

		idObject = QueryServiceHelper.queryOne(entityId, "id",
				new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter});

		DynamicObject invoiceDynamicObject = null;
		if (null == idObject) {
			invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
			String invoice_no = invoiceJson.getString("invoiceNo");
			invoiceDynamicObject.set("tenant_no", tenantNo);
			if (!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
					&& !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
				invoiceDynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
			}
			invoiceDynamicObject.set("invoice_no", invoice_no);
			if(StringUtils.isEmpty(serialNo)){
				setSerialNo(invoiceJson, invoiceDynamicObject);
			}else {
				invoiceDynamicObject.set("serial_no", serialNo);
			}
		} else {
			invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
			if(StringUtils.isNotEmpty(serialNo)){
				invoiceDynamicObject.set("serial_no",serialNo);
			}
			invoiceDynamicObject.set("invoice_type", invoiceType);
		}
		return invoiceDynamicObject;
	}

	public void setMainInvoiceInfo(DynamicObject invoiceObject) {
		// Builds invoice_info as comma-terminated tokens: ty_ external type, st_ invoice status,
		// ex_ expense status (default 1), ch_ check status for types needing checking, or_
		// original state, au_ authentication flag, td_ transport deduction, and mo_1 when revised.
		// E.g. status "0", no expense status, check "1", no original state, flag "0" and revised
		// gives "ty_<type>,st_0,ex_1,ch_1,or_0,au_0,mo_1,". It also resets the invoiceType field
		// from the record.
		Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
		// 作废
		String invoiceStatus = (String) invoiceMap.get("invoice_status");
		// 已抵扣
		String expenseStatus = (String) invoiceMap.get("expense_status");
		// 已查验
		String checkStatus = (String) invoiceMap.get("check_status");
		// 原件
		String originalState = (String) invoiceMap.get("original_state");
		if(!"1".equals(originalState)){
			originalState = "0";
			// original_state and is_revise are only written when the record's map contains that
			// key, so entities without the property are not touched.
			if(invoiceMap.containsKey("original_state")){
				invoiceObject.set("original_state","0");
			}
		}

		String authenticateFlag = invoiceObject.getString("authenticate_flag");
		// 运输发票抵扣
		String transportDeduction = (String) invoiceMap.get("transport_deduction");
		StringBuilder infoString = new StringBuilder();
		invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoiceObject.get("invoice_type"));
		String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
		if (StringUtils.isNotEmpty(awsType)) {
			infoString.append("ty_").append(awsType).append(',');
		}
		if (StringUtils.isNotEmpty(invoiceStatus)) {
			infoString.append("st_").append(invoiceStatus).append(',');
		}
		if (StringUtils.isNotEmpty(expenseStatus)) {
			infoString.append("ex_").append(expenseStatus).append(',');
		} else {
			infoString.append("ex_").append('1').append(',');
		}
		if(InputInvoiceTypeEnum.needCheck(invoiceType)){
			if (StringUtils.isNotEmpty(checkStatus)) {
				infoString.append("ch_").append(checkStatus).append(',');
			}
		}else {
			// Types that need no checking are stored as checked ("1") and get no ch_ token.
			invoiceObject.set("check_status","1");
		}

		if (StringUtils.isNotEmpty(originalState)) {
			infoString.append("or_").append(originalState).append(',');
		}

		if (StringUtils.isNotEmpty(authenticateFlag)) {
			infoString.append("au_").append(authenticateFlag).append(',');
		}
		if(StringUtils.isNotEmpty(transportDeduction)){
			infoString.append("td_").append(transportDeduction).append(',');
		}
		String is_revise =  (String) invoiceMap.get("is_revise");
		if ("1".equals(is_revise)){
			infoString.append("mo_" + "1").append(',');
		}else if(invoiceMap.containsKey("is_revise")){
			invoiceObject.set("is_revise", "0");
		}
		invoiceObject.set("invoice_info", infoString.toString());
	}

	public void clearUncheckInvoice(DynamicObject invoiceDynamic) {
		// Only VAT invoice types with a serial number remove the unverified record, matched by
		// code and number.
		if (InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
			if (StringUtils.isNotEmpty(invoiceDynamic.getString("serial_no"))) {
				InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
				invoiceCollectService.deleteUncheckInvoice(invoiceDynamic.getString("invoice_code"),
						invoiceDynamic.getString("invoice_no"));
			}
		}
	}

	public void saveFileSync(String tenantNo, String serialNo, JSONObject invoiceJson, boolean override) {
		// Does nothing for an empty serial number. Loads the main record's original, seal and
		// continuity fields and the existing file record (or creates one), fills the file record's
		// URLs, caches it under "FileCache:" plus the serial number, and then finishes and saves
		// it on a thread pool. A pending "FileType" cache value of "1" stops before the task is
		// started.
		if (StringUtils.isEmpty(serialNo)) {
			return;
		}
		String snapshotUrl = invoiceJson.getString("snapshotUrl");
		QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
		QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
		DynamicObject mainDynamicObject = QueryServiceHelper.queryOne("rim_invoice", "original_state,original_time,continuous_no,company_seal",
				new QFilter[]{tenantFilter, serialFilter});
		DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file",
				"id,original_state,snapshot_url", new QFilter[]{tenantFilter, serialFilter});
		if (fileIdDynamicObject == null) {
			fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
			fileIdDynamicObject.set("tenant_no", tenantNo);
			fileIdDynamicObject.set("serial_no", serialNo);
			fileIdDynamicObject.set("create_time", new Date());
			fileIdDynamicObject.set("update_time", new Date());
		} else {
			fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"),
					"rim_invoice_file");
			fileIdDynamicObject.set("update_time", new Date());
		}
		String fileState = fileIdDynamicObject.getString("original_state");
		String originalState = "0";
		if(mainDynamicObject != null) {
			originalState = mainDynamicObject.getString("original_state");
		}
		// 查询数据库别的流水号已存在快照进行关联
		String fileSnapshotUrl = fileIdDynamicObject.getString("snapshot_url");
		// With no incoming snapshot and a file record that already has one, nothing is saved; the
		// main record's original, time, continuity and seal values are copied back into the JSON
		// instead.
		if(StringUtils.isEmpty(snapshotUrl)){
			if(!StringUtils.isEmpty(fileSnapshotUrl)){
				if(mainDynamicObject != null){
					invoiceJson.put("originalState", mainDynamicObject.getString("original_state"));
					invoiceJson.put("originalTime",
							DynamicObjectUtil.fieldToString(mainDynamicObject.get("original_time"), "yyyy-MM-dd HH:mm:ss"));
					invoiceJson.put("continuousNo",mainDynamicObject.getString("continuous_no"));
					invoiceJson.put("companySeal",mainDynamicObject.getString("company_seal"));
				}
				return;
			}
		}else {

			// When the main record is original and a file snapshot exists, the call returns early
			// if the file record is original, or if neither the file record nor the JSON is
			// original; it only continues when a copy is being upgraded by a JSON originalState of
			// "1".
			if("1".equals(originalState)){
				if(StringUtils.isEmpty(fileSnapshotUrl)){
					// 底账没有生成直接往下走继续生成底账 并更新file
				}else {
					// 副本想要改成原件直接改变状态不重新保存
					// 要么就是文件和交付原型地址都是原件
					boolean stateFlag = "1".equals(fileState);
					String invoiceOriginalState = invoiceJson.getString("originalState");
					boolean stateFlag_2 = !"1".equals(fileState) && !"1".equals(invoiceOriginalState);
					if(stateFlag || stateFlag_2) {
						if(mainDynamicObject != null){
							invoiceJson.put("originalState", mainDynamicObject.getString("original_state"));
							invoiceJson.put("originalTime",
									DynamicObjectUtil.fieldToString(mainDynamicObject.get("original_time"), "yyyy-MM-dd HH:mm:ss"));
							invoiceJson.put("continuousNo",mainDynamicObject.getString("continuous_no"));
							invoiceJson.put("companySeal",mainDynamicObject.getString("company_seal"));
						}
						return;
					}
				}
			}
		}

		String fileType = invoiceJson.getString("fileType");
		// A missing file type defaults to "2", which matches neither "pdf" nor "ofd", so the cloud
		// or local URL then goes into image_url.
		if (StringUtils.isEmpty(fileType)) {
			fileType = "2";
		}

		fileIdDynamicObject.set("rotation_angle", invoiceJson.getBigDecimal("rotationAngle"));
		fileIdDynamicObject.set("region", invoiceJson.getString("region"));
		fileIdDynamicObject.set("pixel", invoiceJson.getString("pixel"));

		String kdCloudUrlTemp = invoiceJson.getString("kdcloudUrl");
		if (StringUtils.isEmpty(kdCloudUrlTemp)) {
			kdCloudUrlTemp = invoiceJson.getString("localUrl");
		}
		if (StringUtils.isNotEmpty(kdCloudUrlTemp) && fileType.equals("pdf")) {
			fileIdDynamicObject.set("pdf_url", kdCloudUrlTemp);
		}else if(StringUtils.isNotEmpty(kdCloudUrlTemp) && fileType.equals("ofd")){
			fileIdDynamicObject.set("ofd_url", kdCloudUrlTemp);
		} else {
			fileIdDynamicObject.set("image_url", kdCloudUrlTemp);
		}

		fileIdDynamicObject.set("snapshot_url", invoiceJson.getString("snapshotUrl"));

		// Explicit OFD, PDF and image URLs from the JSON override the ones chosen from the file
		// type above.
		String ofdUrlTemp = invoiceJson.getString("ofdUrl");
		if (StringUtils.isNotEmpty(ofdUrlTemp)) {
			fileIdDynamicObject.set("ofd_url", ofdUrlTemp);
		}
		String pdfUrlTemp = invoiceJson.getString("pdfUrl");
		if (StringUtils.isNotEmpty(pdfUrlTemp)) {
			fileIdDynamicObject.set("pdf_url", pdfUrlTemp);
		}
		String imageUrlTemp = invoiceJson.getString("imageUrl");
		if (StringUtils.isNotEmpty(imageUrlTemp)) {
			fileIdDynamicObject.set("image_url", imageUrlTemp);
		}
		setFileType(fileIdDynamicObject);

		// The prepared record is cached for 300 time units while the asynchronous save runs; the
		// task removes the key when it finishes.
		CacheHelper.put("FileCache:" + serialNo, JSON.toJSONString(DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject)), 300);

		DynamicObject finalFileIdDynamicObject = fileIdDynamicObject;
		String cacheFileType = CacheHelper.get("FileType" + serialNo);
		// A "FileType" value of "1" means a save for an original is still pending, so this call
		// does not queue another.
		if("1".equals(cacheFileType)){
			return;
		}
		ThreadPools.executeOnceIncludeRequestContext("InvoiceSaveService.saveFileSync", () -> {
			// Caches the state being saved for 20 time units so that another call arriving during
			// the save sees it; early returns inside the task skip the removal at the end, so both
			// keys then stay until they expire.
			String fileOriginalState = StringUtils.isEmpty(invoiceJson.getString("originalState")) ? "0" : invoiceJson.getString("originalState");
			// 缓存已存文件状态 不低于当前状态 防止立即更新
			CacheHelper.put("FileType" + serialNo, fileOriginalState, 20);

			finalFileIdDynamicObject.set("original_state", invoiceJson.getString("originalState"));

			// Without a snapshot the PDF is generated from the stored detail record, and the
			// generated URLs are written into both the file record and the caller's JSON, marking
			// the state as "2".
			if (StringUtils.isEmpty(snapshotUrl)) {
				try {
					// 生成底账pdf和快照
					FileConvertResult fileConvertResult = generatePdf(tenantNo, serialNo);
					// generatePdf returns null for unsupported types, a missing detail record or a
					// lock already taken, and then nothing is saved.
					if (fileConvertResult == null) {
						return;
					}
					logger.info("生成底账数据{},{},{}", serialNo, fileConvertResult.getPdfUrl(), fileConvertResult.getImageUrl());
					invoiceJson.put("imageUrl", fileConvertResult.getImageUrl());
					invoiceJson.put("ofdUrl", fileConvertResult.getOfdUrl());
					invoiceJson.put("pdfUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("snapshotUrl", fileConvertResult.getSnapshotUrl());
					invoiceJson.put("localUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("kdcloudUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("downloadUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("originalState","2");

					finalFileIdDynamicObject.set("pdf_url", fileConvertResult.getPdfUrl());
					finalFileIdDynamicObject.set("image_url", fileConvertResult.getImageUrl());
					finalFileIdDynamicObject.set("snapshot_url", fileConvertResult.getSnapshotUrl());
					finalFileIdDynamicObject.set("original_state", "2");
				} catch (Exception e) {
					logger.error("生成底账数据失败{}", serialNo, e);
					return;
				}

			} else {
				String ofdUrl = finalFileIdDynamicObject.getString("ofd_url");
				String kdCloudUrl = invoiceJson.getString("kdcloudUrl");
				if (StringUtils.isEmpty(kdCloudUrl)) {
					kdCloudUrl = invoiceJson.getString("localUrl");
				}
				String snapshot = finalFileIdDynamicObject.getString("snapshot_url");
				// Unless the config value down_invoice_file is "0", the OFD, snapshot and cloud
				// files are downloaded and re-uploaded under the serial number with a suffix.
				boolean downFile = !"0".equals(RimConfigUtils.getConfig("down_invoice_file"));
				if(downFile){
					if(!StringUtils.isEmpty(ofdUrl)){
						ofdUrl = FileUtils.downLoadAndUpload(ofdUrl , serialNo + "_ofd");
					}
					snapshot = FileUtils.downLoadAndUpload(snapshot , serialNo + "_snap");
					kdCloudUrl = FileUtils.downLoadAndUpload(kdCloudUrl , serialNo + "_kd");
				}
				if (StringUtils.isEmpty(snapshot) && StringUtils.isEmpty(kdCloudUrl) && StringUtils.isEmpty(ofdUrl)) {
					return;
				}

				// The URL's ending picks the field: ".pdf" fills pdf_url and ".ofd" fills ofd_url,
				// both with the snapshot as image; any other URL becomes the image, overridden by
				// the JSON's imageUrl when present.
				if (StringUtils.isNotEmpty(kdCloudUrl) && kdCloudUrl.endsWith("pdf")) {
					finalFileIdDynamicObject.set("pdf_url", kdCloudUrl);
					finalFileIdDynamicObject.set("image_url",snapshot);
				} else if (StringUtils.isNotEmpty(kdCloudUrl) && kdCloudUrl.endsWith("ofd")) {
					finalFileIdDynamicObject.set("ofd_url", kdCloudUrl);
					finalFileIdDynamicObject.set("image_url",snapshot);
				} else if (StringUtils.isNotEmpty(kdCloudUrl)) {
					finalFileIdDynamicObject.set("image_url", kdCloudUrl);
					if(StringUtils.isNotEmpty(invoiceJson.getString("imageUrl"))){
						finalFileIdDynamicObject.set("image_url", invoiceJson.getString("imageUrl"));
					}
				}
				setFileType(finalFileIdDynamicObject);


				finalFileIdDynamicObject.set("snapshot_url", snapshot);
				// An empty image falls back to the snapshot, and an OFD URL forces original_type
				// "4".
				if (StringUtils.isEmpty(finalFileIdDynamicObject.getString("image_url"))) {
					finalFileIdDynamicObject.set("image_url",  snapshot);
				}
				if(StringUtils.isNotEmpty(ofdUrl)){
					finalFileIdDynamicObject.set("original_type","4");
					finalFileIdDynamicObject.set("ofd_url",ofdUrl);
				}
			}
			logger.info("异步上传和保存文件{},{},{},{}", serialNo, finalFileIdDynamicObject.getString("snapshot_url"),
					finalFileIdDynamicObject.getString("image_url"), finalFileIdDynamicObject.getString("pdf_url"));
			SaveServiceHelper.save(new DynamicObject[]{finalFileIdDynamicObject});

			CacheHelper.remove("FileCache:" + serialNo);
			CacheHelper.remove("FileType" + serialNo);
		});
	}

	/**
	 * original_type follows the best file present: "4" when an OFD URL exists, otherwise "1" for a
	 * PDF, otherwise "2".
	 */
	private void setFileType(DynamicObject fileObject){
		if (!StringUtils.isEmpty(fileObject.getString("ofd_url"))){
			fileObject.set("original_type","4");
		} else if (!StringUtils.isEmpty(fileObject.getString("pdf_url"))){
			fileObject.set("original_type", "1");
		} else{
			fileObject.set("original_type", "2");
		}
	}

	/**
	 * Only runs when allowDeduction is "1". For deductible types, an empty JSON authenticateFlag
	 * with a stored flag returns from the whole method, skipping the transport part as well;
	 * otherwise the flag defaults to "0". A non-zero flag stores times, tax period, effective tax
	 * and purpose; "0" clears them unless the stored flag is "4", which also returns early.
	 */
	public void setDeductionFieldValue(Long invoiceType, DynamicObject dynamicObject, JSONObject invoiceJson) {
		String allowDeduction = invoiceJson.getString("allowDeduction");
		// 属于可抵扣范围发票类型查询用
		if ("1".equals(allowDeduction)) {
			if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
				// 认证标识：0无操作 1勾选认证 2勾选撤销 3导入认证
				String authenticateFlag = invoiceJson.getString("authenticateFlag");
				// 认证相关字段都没有查验历史不是强标
				if(StringUtils.isEmpty(authenticateFlag)){
					if(StringUtils.isNotEmpty(dynamicObject.getString("authenticate_flag"))){
						return;
					}
					authenticateFlag = "0";
				}

				Date authenticateTime = invoiceJson.getDate("authenticateTime");
				if (authenticateTime == null) {
					// Without an explicit time, flag "2" uses selectAuthenticateTime and "3" uses
					// scanAuthenticateTime; other flags leave it null.
					if ("2".equals(authenticateFlag)) {
						authenticateTime = invoiceJson.getDate("selectAuthenticateTime");
					} else if ("3".equals(authenticateFlag)) {
						authenticateTime = invoiceJson.getDate("scanAuthenticateTime");
					}
				}
				if (!"0".equals(authenticateFlag)) {
					// 认证时间
					dynamicObject.set("authenticate_time", authenticateTime);
					dynamicObject.set("select_time", invoiceJson.getDate("selectTime"));

					// 认证所属期
					if(!StringUtils.isEmpty(invoiceJson.getString("taxPeriod"))){
						// The tax period is parsed with the "yyyyMM" pattern from taxPeriod,
						// falling back to tax_period.
						dynamicObject.set("tax_period",
								DateUtils.stringToDate(invoiceJson.getString("taxPeriod"), "yyyyMM"));
					} else if(!StringUtils.isEmpty(invoiceJson.getString("tax_period"))){
						dynamicObject.set("tax_period",
								DateUtils.stringToDate(invoiceJson.getString("tax_period"), "yyyyMM"));
					}

					// 有效税额
					dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effectiveTaxAmount"));
					// 不抵扣用途
					String deductionPurpose = invoiceJson.getString("deductionPurpose");
					if(StringUtils.isNotEmpty(deductionPurpose)){
						dynamicObject.set("deduction_purpose", deductionPurpose);
					}
					// not_deductible_type is only kept for purpose "2" and cleared for any other
					// purpose.
					if("2".equals(deductionPurpose)){
						dynamicObject.set("not_deductible_type", invoiceJson.getString("notDeductibleType"));
					}else {
						dynamicObject.set("not_deductible_type", null);
					}
				} else if("0".equals(authenticateFlag)){
					// 不更新后悔状态 不进行处理
					String oldAuthenticateFlag = dynamicObject.getString("authenticate_flag");
					if("4".equals(oldAuthenticateFlag)){
						return;
					}
					dynamicObject.set("authenticate_time", null);
					dynamicObject.set("select_time", null);
					dynamicObject.set("tax_period", null);
					dynamicObject.set("deduction_purpose","");
					dynamicObject.set("effective_tax_amount", null);
					dynamicObject.set("not_deductible_type", null);
				}

				// 发票的认证状态
				dynamicObject.set("authenticate_flag", authenticateFlag);
				// 发票管理状态
				dynamicObject.set("manage_status", invoiceJson.getString("manageStatus"));
			}
			// For types where canTransportDeduction holds, an empty JSON value with a stored one
			// returns without change; otherwise a non-zero value stamps the current time, the tax
			// period and totalTaxAmount as effective tax, and "0" clears them.
			if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
				String transportDeduction = invoiceJson.getString("transportDeduction");
				if(StringUtils.isEmpty(transportDeduction)){
					if(StringUtils.isNotEmpty(dynamicObject.getString("transport_deduction"))){
						return;
					}
					transportDeduction = "0";
				}
				dynamicObject.set("transport_deduction", transportDeduction);
				if(!"0".equals(transportDeduction)){
					// 认证时间
					dynamicObject.set("authenticate_time", new Date());
					// 认证所属期
					if(!StringUtils.isEmpty(invoiceJson.getString("taxPeriod"))){
						dynamicObject.set("tax_period",
								DateUtils.stringToDate(invoiceJson.getString("taxPeriod"), "yyyyMM"));
					} else if(!StringUtils.isEmpty(invoiceJson.getString("tax_period"))){
						dynamicObject.set("tax_period",
								DateUtils.stringToDate(invoiceJson.getString("tax_period"), "yyyyMM"));
					}
					// 有效税额
					dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("totalTaxAmount"));
				}else {
					dynamicObject.set("authenticate_time", null);
					dynamicObject.set("tax_period", null);
					dynamicObject.set("effective_tax_amount", null);
				}
			}
		}

	}

	/**
	 * Joins code and number with a hyphen, e.g. code "A1" and number "77" give "A1-77"; a missing
	 * code appears as "null".
	 */
	public String getBillNo(JSONObject invoiceJson) {
		return invoiceJson.getString("invoiceCode") + "-" + invoiceJson.getString("invoiceNo");
	}

	/**
	 * 设置具体实体中的属性值 具体的子类需要进行实现
	 *
	 * @param invoiceJson
	 * @param dynamicObject
	 */
	public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
		// Base behaviour is just the shared field copy; subclasses may override this to set
		// type-specific detail fields.
		setInvoiceValue(invoiceJson, dynamicObject);
	}

	/**
	 * 主对象属性设置
	 */
	public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
		// Applies the shared fields, then the main-record fields: salelist_sum defaults to 0,
		// amounts go through getObject so oversized or unparsable values become zero, and empty
		// buyer or seller tax numbers fall back to the ID numbers.
		setInvoiceValue(invoiceJson, dynamicObject);
		// 是否存在清单
		String salelistComplete = invoiceJson.getString("salelistComplete");
		if (StringUtils.isNotEmpty(salelistComplete)) {
			dynamicObject.set("salelist_complete", invoiceJson.getString("salelistComplete"));
		}
		Integer salelistSum = invoiceJson.getInteger("salelistSum");
		if (salelistSum != null) {
			dynamicObject.set("salelist_sum", salelistSum);
		} else {
			dynamicObject.set("salelist_sum", 0);
		}
		dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
		// Types without an invoice amount store zero; the others use invoiceAmount, falling back
		// to amount.
		if (InvoiceConvertUtils.isInvoiceAmountInvoiceType(invoiceType)) {
			if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceAmount"))) {
				dynamicObject.set("invoice_amount", getObject(invoiceJson, "invoiceAmount", BigDecimal.class));
			} else {
				dynamicObject.set("invoice_amount", getObject(invoiceJson, "amount", BigDecimal.class));
			}
		} else {
			// 客运发票不存在
			dynamicObject.set("invoice_amount", BigDecimal.ZERO);
		}
		dynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
		dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
		dynamicObject.set("invoice_status", invoiceJson.getString("invoiceStatus"));
		if (StringUtils.isNotEmpty(invoiceJson.getString("totalTaxAmount"))) {
			dynamicObject.set("total_tax_amount", getObject(invoiceJson, "totalTaxAmount", BigDecimal.class));
		} else {
			dynamicObject.set("total_tax_amount", getObject(invoiceJson, "taxAmount", BigDecimal.class));
		}
		dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
		dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
		if (StringUtils.isEmpty(invoiceJson.getString("buyerTaxNo"))) {
			dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerIdNo"));
		}
		dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
		dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
		if (StringUtils.isEmpty(invoiceJson.getString("salerTaxNo"))) {
			dynamicObject.set("saler_tax_no", invoiceJson.getString("salerIdNo"));
		}
		dynamicObject.set("total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class));

		if (StringUtils.isEmpty(dynamicObject.getString("is_revise"))) {
			dynamicObject.set("is_revise", "0");
		}
		if(StringUtils.isNotEmpty(invoiceJson.getString("companySeal"))){
			dynamicObject.set("company_seal", invoiceJson.getString("companySeal"));
		}else {
			String company_seal = dynamicObject.getString("company_seal");
			if(StringUtils.isEmpty(company_seal)){
				dynamicObject.set("company_seal", "0");
			}
		}
		if("1".equals(invoiceJson.getString("continuousNo"))){
			dynamicObject.set("continuous_no", "1");
		}else {
			dynamicObject.set("continuous_no", "0");
		}
		// 原件状态 手工标记的有且只能为原件
		String originalState = dynamicObject.getString("original_state");
		Date original_time = dynamicObject.getDate("original_time");
		// For an original, original_time and receiver are each set only once, the receiver from
		// the request user id, which must parse as a long; any other state clears the time and
		// sets the receiver to 0.
		if ("1".equals(originalState)) {
			if(original_time == null){
				dynamicObject.set("original_time", getDate(invoiceJson, "originalTime"));
			}
			Object receiver = dynamicObject.get("receiver");
			// 原件领用人的只含查验者设置
			if(receiver == null){
				RequestContext request = RequestContext.get();
				dynamicObject.set("receiver", Long.parseLong(request.getUserId()));
			}

		}else{
			dynamicObject.set("original_time", null);
			dynamicObject.set("receiver", 0);
		}

		dynamicObject.set("dest_area", invoiceJson.getString("destArea"));
		dynamicObject.set("source_area", invoiceJson.getString("sourceArea"));
		dynamicObject.set("collect_type", invoiceJson.getString("collect_type"));
	}

	/**
	 * 发票对象的公共属性设置
	 *
	 * @param invoiceJson
	 * @param dynamicObject
	 */
	public void setInvoiceValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
		// Shared by detail and main records: org via overrideOrg, tax org from the JSON or looked
		// up (by buyer tax number for types needing checks, by org otherwise), type, creator,
		// status "C", bill number and incoming serial. original_state can only be raised to "1",
		// defaulting to "0". Expense status and resource are only filled when empty.
		if (dynamicObject == null) {
			return;
		}
		Long orgId = getOrgId(invoiceJson);
		if(overrideOrg(dynamicObject,invoiceJson)){
			dynamicObject.set("org", orgId);
		}
		Long taxOrg = invoiceJson.getLong("tax_org");
		if(taxOrg != null){
			dynamicObject.set("tax_org", taxOrg);
		}else if(InputInvoiceTypeEnum.needCheck(invoiceType)){
			dynamicObject.set("tax_org", TenantUtils.getTaxOrgId(null, invoiceJson.getString("buyerTaxNo")));
		}else {
			dynamicObject.set("tax_org", TenantUtils.getTaxOrgId(orgId));
		}

		// 发票类型
		dynamicObject.set("invoice_type", invoiceType);
		dynamicObject.set("creator", RequestContext.get().getUserId());
		// 单据状态必须填 不然不会走提交触发事件
		dynamicObject.set("billstatus", "C");
		dynamicObject.set("modifytime", new Date());
		dynamicObject.set("billno", getBillNo(invoiceJson));
		dynamicObject.set("aws_serial_no", invoiceJson.getString("serialNo"));
		// 开票时间
		if (dynamicObject.get("createtime") == null) {
			// This only fills an empty createtime; the delete handling below replaces it again
			// unless the stored delete value is "1".
			dynamicObject.set("createtime", getDate(invoiceJson, "billCreateTime1"));
		}
		// 原件状态 高于其他值只能改为原件

		String originalState = invoiceJson.getString("originalState");
		if("1".equals(originalState)){
			dynamicObject.set("original_state","1");
		}
		if(StringUtils.isEmpty(dynamicObject.getString("original_state"))){
			dynamicObject.set("original_state", "0");
		}

		if (StringUtils.isEmpty(dynamicObject.getString("expense_status"))) {
			if (StringUtils.isNotEmpty(invoiceJson.getString("expendStatus"))) {
				dynamicObject.set("expense_status", invoiceJson.getString("expendStatus"));
			} else {
				dynamicObject.set("expense_status", "1");
			}
		}
		// 系统来源问题
		if(StringUtils.isEmpty(dynamicObject.getString("resource"))){
			String sourceSys = invoiceJson.getString("sourceSys");
			if(sourceSys != null ){
				dynamicObject.set("resource", sourceSys);
			}else {
				dynamicObject.set("resource", invoiceJson.getString("resource"));
			}
		}
		Date createTime = getDate(invoiceJson, "billCreateTime1");
		String oldDelete = dynamicObject.getString("delete");
		String userDelete = invoiceJson.getString("delete");
		// A valid JSON delete value wins; otherwise an empty stored value becomes "1", "99" keeps
		// the stored value and anything else becomes "1". A stored "1" is then restored at the
		// end, so it never changes here: stored "1" with JSON "2" ends as "1".
		if(StringUtils.isNotEmpty(userDelete)
				&& InputInvoiceConstant.checkDeleteValidity(userDelete)){
			// 用户设置 手动更新
			dynamicObject.set("delete", userDelete);
		}else if(StringUtils.isEmpty(oldDelete)){
			// 未删
			dynamicObject.set("delete", "1");
		}else if("99".equals(userDelete)){
			dynamicObject.set("delete", oldDelete);
		}else {
			dynamicObject.set("delete", "1");
		}
		if (!"1".equals(oldDelete)) {
			dynamicObject.set("createtime", createTime);
		}else{
			dynamicObject.set("delete", oldDelete);
		}
		dynamicObject.set("modifier", RequestContext.get().getUserId());
	}

	/**
	 * 获取发票所属组织id
	 *
	 * @param invoiceJson
	 * @return
	 */
	public Long getOrgId(JSONObject invoiceJson) {
		// When replaceorg is "1" and a buyer tax number exists, a positive org found by that
		// number is returned. Otherwise an empty org_id falls back to the request org, a numeric
		// one is parsed, and a non-numeric one such as "abc" gives null.
		String buyerTaxNo = invoiceJson.getString("buyerTaxNo");
		String replaceOrg = invoiceJson.getString("replaceorg");
		// 电子发票已抬头作为主要判断
		if (!StringUtils.isEmpty(buyerTaxNo) && "1".equals(replaceOrg)) {
			Long orgId = TenantUtils.getOrgByNumberOrTaxNo(null, buyerTaxNo);
			if (orgId > 0L) {
				return orgId;
			}
		}
		String org_id = invoiceJson.getString("org_id");
		Long orgId = null;
		if (StringUtils.isEmpty(org_id)) {
			orgId = RequestContext.get().getOrgId();
		} else if (StringUtils.isNumeric(org_id)) {
			orgId = Long.parseLong(org_id);
		}
		return orgId;
	}

	/**
	 * Null and a numeric zero count as no id; any id that does not parse as an int counts as
	 * present, e.g. 1234567890123 exceeds the int range, so the parse fails and false is returned.
	 */
	private Boolean checkIdIsNull(Object id) {
		if (id == null) {
			return Boolean.TRUE;
		}
		try {
			return Integer.parseInt(id.toString()) == 0;
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * Checked in order: a null record, an org that is not positive or replaceorg "1" allow the org
	 * to be replaced; overrideOrg "0" then keeps it; a used expense status keeps it; anything else
	 * allows replacement. So replaceorg "1" wins over overrideOrg "0".
	 */
	private Boolean overrideOrg(DynamicObject dynamicObject,JSONObject invoiceJson) {
		if (dynamicObject == null) {
			return Boolean.TRUE;
		}
		Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
		if(orgId <= 0L){
			return Boolean.TRUE;
		}
		// 抬头变更 强制重置组织
		if("1".equals(invoiceJson.getString("replaceorg"))){
			return  Boolean.TRUE;
		}
		if("0".equals(invoiceJson.getString("overrideOrg"))
				&& orgId > 0L){
			return  Boolean.FALSE;
		}
		// 原件识别管理与归集创建关联 重置归属组织
		// 已归集的发票为手工创建或已经设置了 不重置
		Object expense_status = DynamicObjectUtil.getValue(dynamicObject, "expense_status");
		Boolean isUsed = ExpenseConstant.isUsed(expense_status);
		logger.info("orgId:{},isUsed:{}",orgId,isUsed);
		if(orgId > 0L && isUsed){
			return  Boolean.FALSE;
		}

		return Boolean.TRUE;
	}

	public void setInvoiceType(Long invoiceType) {
		this.invoiceType = invoiceType;
	}

	/**
	 * 获取收票人
	 *
	 * @param invoiceJson
	 * @return
	 */
	private Long getRimUser(JSONObject invoiceJson) {
		// A missing rim_user counts as 0; any other value is parsed from its string form and a
		// non-numeric one throws NumberFormatException.
		Object rim_user = invoiceJson.get("rim_user");
		if (rim_user == null)
			return 0L;
		return Long.parseLong(rim_user.toString());
	}

	/**
	 * 设置流水号，避免同一张发票重复
	 *
	 * @param invoiceJson
	 * @param dynamicObject
	 */
	public void setSerialNo(JSONObject invoiceJson, DynamicObject dynamicObject) {
		// The incoming serial number is reused only when no rim_invoice record has it, checked
		// without a tenant condition; otherwise, or when blank, a new one is generated.
		String awsSerial = invoiceJson.getString("serialNo");
		if (!StringUtils.isBlank(awsSerial)) {
			QFilter serialNoFilter = new QFilter("serial_no", "=", awsSerial);
			DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no",
					new QFilter[]{serialNoFilter});
			if(null != idObject){
				dynamicObject.set("serial_no", UUID.randomUUIDZero());
			}else {
				dynamicObject.set("serial_no", awsSerial);
			}
		} else {
			dynamicObject.set("serial_no", UUID.randomUUIDZero());
		}
	}

	/**
	 * Precedence: the main record's serial number, then the detail's, then a new one; both records
	 * always end with the same value.
	 */
	private static void setSerialNo(DynamicObject mainObject, DynamicObject invoiceObject) {
		String serailNo = mainObject.getString("serial_no");
		// 主对象不存在取对象流水号，对象流水号不存在生成新的流水号
		if (StringUtils.isBlank(serailNo)) {
			serailNo = invoiceObject.getString("serial_no");
		}
		if (StringUtils.isBlank(serailNo)) {
			serailNo = UUID.randomUUIDZero();
		}
		mainObject.set("serial_no", serailNo);
		invoiceObject.set("serial_no", serailNo);
	}

	/**
	 * 删除收票方与收票人的关系
	 *
	 * @param mainId
	 * @param collectUser
	 * @param rimUser
	 */
	public void deleteRelation(Long mainId, Long collectUser, Long rimUser) {
		// Finds the collect_user_entry row ids on the given main record that match both the
		// collecting user and the rim user, and deletes those rows through the entry's entity
		// type.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
		Map<String, EntityType> entity = mainEntityType.getAllEntities();
		EntityType collectUserType = entity.get("collect_user_entry");

		QFilter filter = new QFilter("id", "=", mainId);
		QFilter userfilter = new QFilter("collect_user_entry.collect_user", "=", collectUser);
		QFilter rimfilter = new QFilter("collect_user_entry.rim_user", "=", rimUser);

		DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice", "collect_user_entry.id as id",
				new QFilter[]{filter, userfilter, rimfilter});
		List<Long> idList = new ArrayList<>(collect.size());
		for (DynamicObject obj : collect) {
			idList.add(obj.getLong("id"));
		}
		DeleteServiceHelper.delete(collectUserType, idList.toArray());
	}

	public Long getInvoiceType() {
		return invoiceType;
	}


	/**
	 * An empty value or one that fails JSON date parsing gives the current time instead of null.
	 */
	public static Date getDate(JSONObject invoiceJson, String key) {
		String billCreateTime1 = invoiceJson.getString(key);
		if (StringUtils.isEmpty(billCreateTime1)) {
			return new Date();
		}
		try {
			return invoiceJson.getDate(key);
		} catch (JSONException ignore) {
		}
		return new Date();
	}

	/**
	 * Returns the first non-null value among the keys, in order; e.g. keys "a","b" with only "b"
	 * present return b's value, and null when none is present.
	 */
	public <T> T getJSONValue(JSONObject invoiceJson, Class<T> clazz, String... keys) {
		for (String key : keys) {
			T value = invoiceJson.getObject(key, clazz);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	private FileConvertResult generatePdf(String tenantId, String serialNo) {

		// Only ordinary, special and toll subclasses generate a PDF; every other type returns
		// null.
		if (this instanceof OrdinarySaveService ||
				this instanceof SpecialSaveService ||
				this instanceof TollSaveService) {
			// One fixed lock name is shared by every serial number, so concurrent calls for
			// different invoices contend for it; when tryLock fails, null is returned without
			// waiting.
			try (DLock lock = DLock.create("generatePdfLock", "generatePdfLock");) {
				if (lock.tryLock()) {
					String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
					String tenantNo = TenantUtils.getTenantNo();
					// The detail record is read back by serial number, converted by the type's
					// converter, rendered as PDF bytes and turned into the result URLs.
					DynamicObject[] detail = InvoiceQueryService.loadBySerialNo(entity, tenantNo, new String[]{serialNo});
					if (detail != null && detail.length > 0) {
						Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(detail[0]);
						InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
						JSONObject result = convertService.convert(mainMap);
						PdfHandleService pdfService = new PdfHandleService();
						byte[] pdfByte = pdfService.generate(result);
						return FileConvertUtils.convert(pdfByte, "pdf");
					}
				}
			}
		}
		return null;
	}

	private static void changeInvoiceStatus(JSONObject invoiceJson){
		// Status "8" is mapped to "3"; the comparison uses the raw value, so only the string "8"
		// matches, not the number 8.
		if("8".equals(invoiceJson.get("invoiceStatus"))){
			invoiceJson.put("invoiceStatus","3");
		}
	}

	/**
	 * Only a payload with a buyer tax number receives the "replaceorg" config value, which
	 * getOrgId and overrideOrg read.
	 */
	private static void setReplaceOrgFlag(JSONObject invoiceJson){
		String buyerTaxNo = invoiceJson.getString("buyerTaxNo");
		// 电子发票已抬头作为主要判断
		if (!StringUtils.isEmpty(buyerTaxNo)) {
			String isShowUncheck = RimConfigUtils.getConfig("rim_config","replaceorg");
			invoiceJson.put("replaceorg",isShowUncheck);
		}
	}

	/**
	 * Upper bound for parsed amounts; getObject replaces larger values with zero.
	 */
	private static BigDecimal maxAmount = new BigDecimal("9999999999999.9999999999");
	/**
	 * For BigDecimal, a missing key makes compareTo fail and yields zero, and a value above
	 * maxAmount also yields zero, e.g. 14 integer digits exceed the 13-digit bound; dates that
	 * fail to parse yield null; other types return the raw value.
	 */
	protected <T> T getObject(JSONObject json, String fieldKey, Class<T> clazz) {
		if (BigDecimal.class.isAssignableFrom(clazz)) {
			try {
				BigDecimal big = json.getBigDecimal(fieldKey);
				if (big.compareTo(InvoiceSaveService.maxAmount) <= 0) {
					return (T) big;
				} else {
					return (T) BigDecimal.ZERO;
				}
			} catch (Exception e) {
				return (T) BigDecimal.ZERO;
			}
		} else if (Date.class.isAssignableFrom(clazz)) {
			try {
				return (T) json.getDate(fieldKey);
			} catch (Exception e) {
				return null;
			}
		}else {
			return (T) json.get(fieldKey);
		}
	}

	/**
	 * True for a named line with zero quantity, no unit and zero unit price whose name contains
	 * "合计", or both "详见" and "清单". num and unitPrice must not be null, or compareTo throws.
	 */
	public static boolean ignoreGoodsName(String goodsName,BigDecimal num,String unit , BigDecimal unitPrice){
		return StringUtils.isNotEmpty(goodsName)
				&& BigDecimal.ZERO.compareTo(num) == 0
				&& StringUtils.isEmpty(unit)
				&& BigDecimal.ZERO.compareTo(unitPrice) == 0
				&& (goodsName.contains("合计") || (goodsName.contains("详见") && goodsName.contains("清单")));
	}

	/**
	 * Only for types that need checking: removing every "0" from the tax number and finding blank
	 * text, e.g. "000000" or "0 0", clears the number to "".
	 */
	private void toEmptyAll0BuyerTaxNo(JSONObject invoiceJson){
		if(InputInvoiceTypeEnum.needCheck(invoiceType)){
			String buyerTaxNo = invoiceJson.getString("buyerTaxNo");
			if(!StringUtils.isEmpty(buyerTaxNo)){
				buyerTaxNo = buyerTaxNo.replace("0","");
				if(StringUtils.isBlank(buyerTaxNo)){
					invoiceJson.put("buyerTaxNo","");
				}
			}
		}
	}

	/**
	 * Cuts to the first maxLength characters when the string is at least that long, e.g. "abcdef"
	 * with 3 gives "abc"; null and shorter strings come back unchanged.
	 */
	protected static String subString(String str,int maxLength){
		if(str != null && str.length() >= maxLength){
			return str.substring(0,maxLength);
		}
		return str;
	}
}
