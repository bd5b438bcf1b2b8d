/*
 * Turns uploaded invoice files into recognition records, checks VAT invoices against a check
 * service, and records sale-list pages as attachments linked to invoices through the rim_attach,
 * rim_attach_relation and rim_invoice entities. recognitionInvoiceFile handles each page or
 * sub-file. It either converts invoice data the file already carries or calls the configured
 * recognition service, which is counted in a shared cache counter. Each result becomes a
 * JSONObject tagged with file hash, page number and file name. checkInvoiceByRecognitionInfo then
 * swaps VAT records for check results merged with recognition-only fields. bindAttachInvoice,
 * dealInvoiceAttachRelation and calcSaleListComplete save sale-list attachments keyed by a
 * "code_no" attach number and recompute page totals and completeness; throughout, errcode "0000"
 * means success.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.model.type.OtherInvoice;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionFactory;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.ItextPdfUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.compress.utils.Lists;

/**
 * <p>
 * 功能描述: 识别查验帮助类，识别文件，查验识别结果，将数据组装成特定格式
 */
public class RecognitionCheckHelper {

	private static Log logger = LogFactory.getLog(RecognitionCheckHelper.class);

	/**
	 * Compared with the configured "rimpl" class name; an empty setting is treated the same as
	 * this value, so the non-default field adjustments in setOtherInfoByType are skipped in both
	 * cases.
	 */
	private static final String awsRecognitionImpl = "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService";

	/**
	 * Used only by recognitionInvoiceMix, to convert non-VAT records that already have a serialNo.
	 */
	private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

	/**
	 * Returns one JSONObject per recognized invoice across all pages, in page order, with pageNo
	 * counting from 1. A non-"0000" recognition result aborts the whole call with a MsgException,
	 * and records from earlier pages are then lost.
	 */
	public List<JSONObject> recognitionInvoiceFile(FormFileEntity fileEntity,
			Map<String, Object> extMap) throws Exception {
		List<JSONObject> resultList = Lists.newArrayList();
		List<FormFileEntity> fileEntityList = fileEntity.getSubFileList();
		// An unsplit file is treated as a single page made of the entity itself.
		if (fileEntityList == null || fileEntityList.isEmpty()) {
			fileEntityList = new ArrayList<>(1);
			fileEntityList.add(fileEntity);
		}
		int pageNo = 0;
		// Reads "rimpl" (recognition implementation) and "cache_hour" from the rim_recog_check
		// config group.
		Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
		String recognitionImplStr = configMap.get("rimpl");
		boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr)
				|| awsRecognitionImpl.equals(recognitionImplStr);
		String cachhour = configMap.get("cache_hour");
		// The cache lifetime defaults to 24 and is clamped at zero, so a configured "-3" becomes
		// 0; a non-numeric value is passed to BigDecimalUtil.transDecimal as is.
		int cacheHour = 24;
		if (!StringUtils.isEmpty(cachhour)) {
			cacheHour = BigDecimalUtil.transDecimal(configMap.get("cache_hour")).intValue();
			if (cacheHour < 0) {
				cacheHour = 0;
			}
		}
		for (FormFileEntity entity : fileEntityList) {
			pageNo++;
			String fileName = entity.getFileName();
			// The decoded stream is read fully into memory so the same bytes can be hashed and
			// then replayed through two independent streams.
			try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(
					FileServiceFactory.getAttachmentFileService().getInputStream(entity.getFileUrl()))) {
				byte[] streamByte = FileUtils.getByte(fileInputStream);
				String fileHash = FileConvertUtils.getSHA256(streamByte);
				// 限流
				long threadCount = 0L;
				boolean exceptionDecr = false;
				int countTimeOut = 60;
				// Two streams over the same bytes are needed because main recognition and
				// sale-list recognition each consume their own stream.
				try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(streamByte);
					 ByteArrayInputStream saleListByteArrayStream = new ByteArrayInputStream(streamByte)) {
					RecognitionParam recognitionParam = new RecognitionParam(byteArrayInputStream, extMap);
					recognitionParam.setFileName(fileName);
					// The URL and hash come from the parent entity, not the page, so every page of
					// a split PDF shares them. The page's own SHA-256 is used only when the parent
					// has no hash.
					recognitionParam.setLocalUrl(fileEntity.getFileUrl());
					recognitionParam.setLocalHash(fileEntity.getFileHash());
					if (StringUtils.isEmpty(recognitionParam.getLocalHash())) {
						recognitionParam.setLocalHash(fileHash);
					}
					recognitionParam.setFileUrl(entity.getFileUrl());
					recognitionParam.setPageNo(pageNo);
					recognitionParam.setCacheHour(cacheHour);
					if (extMap.get("recogType") != null) {
						recognitionParam.setRecogType(extMap.get("recogType").toString());
					}
					RecognitionResult recognitionResult = new RecognitionResult();

					//文件已带发票数据时直接转换，不再调用识别接口
					JSONObject analysisInvoiceInfo = entity.getInvoiceInfo();
					// Pages that already carry invoice data skip the remote service and the
					// counter entirely.
					if(analysisInvoiceInfo == null || ObjectUtils.isEmpty(analysisInvoiceInfo)) {
						// The flag is set before the increment so that, if the service throws, the
						// catch block can undo the increment. It is cleared after the decrement so
						// a later failure does not decrement a second time.
						exceptionDecr = true;
						threadCount = CacheHelper.inc("recogThread", countTimeOut);
						logger.info("识别线程数量{}", threadCount);
						recognitionResult = RecognitionFactory
								.getRecognitionService(recognitionImplStr).recognitionInvoice(recognitionParam);
						threadCount = CacheHelper.decr("recogThread", countTimeOut);
						exceptionDecr = false;
					}else{
						List<Object> entityList = Lists.newArrayList();
						JSONArray invoiceArray = new JSONArray();
						invoiceArray.add(analysisInvoiceInfo);
						String itemsKey = "items";
						// The single invoice object is wrapped in an array because
						// convertRecognitionEntity converts a list and reads line items under the
						// "items" key. The result is then marked "0000" as if recognition had
						// succeeded.
						ConvertFieldUtil.convertRecognitionEntity(entityList, invoiceArray, itemsKey);
						recognitionResult.setErrcode("0000");
						recognitionResult.setData(entityList);
						logger.info("全电票转识别结果：{}", recognitionResult);
					}

					// A null result from the service produces no records for this page and no
					// error.
					if (recognitionResult != null) {
						if (!"0000".equals(recognitionResult.getErrcode())) {
							StringBuilder sb = getMsgExceptionInfo(recognitionResult);
							throw new MsgException(sb.toString());
						}
						List<Object> recognitionDataList = recognitionResult.getData();
						RecognitionParam saleListParam = new RecognitionParam(saleListByteArrayStream, extMap);
						saleListParam.setFileName(fileName);
						// Sale-list page numbers are written onto the OtherInvoice objects before
						// supRecognitionInfo serializes them, so pageNum ends up in the JSON.
						saleListRecognition(recognitionDataList, saleListParam);
						supRecognitionInfo(recognitionDataList, isAwsRecognition, fileHash, fileName, pageNo,
								resultList);
					}
				} catch (Throwable t) {
					// The counter is decremented only if the increment happened and returned a
					// positive count.
					if (exceptionDecr && threadCount > 0) {
						threadCount = CacheHelper.decr("recogThread", countTimeOut);
					}
					logger.error("ByteArrayInputStream error:", t);
					// The error is rethrown after logging; the outer try-with-resources still
					// closes the file stream.
					throw t;
				}
			}
		}
		return resultList;
	}

	/*
	 * 识别其他票，如果是份清单，清单页码识别
	 * */
	private void saleListRecognition(List<Object> recognitionDataList, RecognitionParam recognitionParam) {
		// Does nothing unless a sale-list service URL is configured. Only OtherInvoice items that
		// have both code and number and a title containing "清单" trigger a sale-list recognition
		// call. Errors there are logged and the invoice is left without a page number.
		String url = RimConfigUtils.getConfig("rim_recog_check", "salelistposturl");
		if (StringUtils.isEmpty(url) || recognitionDataList == null) {
			return;
		}
		List<Object> resultList = Lists.newArrayList();
		recognitionDataList.stream().forEach(f -> {
			if (f instanceof OtherInvoice) {
				OtherInvoice otherInvoice = (OtherInvoice) f;
				String invoiceCode = otherInvoice.getInvoiceCode();
				String invoiceNo = otherInvoice.getInvoiceNo();
				boolean emptyCheck = StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo);
				boolean titleCheck = StringUtils.isNotEmpty(otherInvoice.getTitle())
						&& otherInvoice.getTitle().contains("清单");
				if (emptyCheck && titleCheck) {
					try {
						List<JSONObject> saleListRecognitionList = saleListPost(recognitionParam);
						for (JSONObject saleList : saleListRecognitionList) {
							String saleListCode = saleList.getString("invoiceCode");
							String saleListNo = saleList.getString("invoiceNo");
							String saleListPageNum = saleList.getString("pageNum");
							// The page number is copied only from a sale-list entry with the same
							// code and number; if several match, the last one wins.
							if (invoiceCode.equals(saleListCode) && invoiceNo.equals(saleListNo)) {
								otherInvoice.setPageNum(saleListPageNum);
							}
						}
					} catch (Exception e) {
						logger.info("销货清单识别出错：", e);
					}
				}
			}
			resultList.add(f);
		});
	}

	/**
	 * Returns only entries that have invoiceCode, invoiceNo and pageNum all non-empty. A null or
	 * non-"0000" result gives an empty list instead of an error.
	 */
	private List<JSONObject> saleListPost(RecognitionParam recognitionParam) throws Exception {
		RecognitionResult recognitionResult = RecognitionFactory.getSaleListRecognitionService()
				.recognitionInvoice(recognitionParam);
		if (recognitionResult != null && "0000".equals(recognitionResult.getErrcode())) {
			List<JSONObject> data = recognitionResult.getData();
			return data.stream().filter(f -> {
				String invoiceCode = f.getString("invoiceCode");
				String invoiceNo = f.getString("invoiceNo");
				String pageNum = f.getString("pageNum");
				if (StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo)
						&& StringUtils.isNotEmpty(pageNum)) {
					return true;
				} else {
					return false;
				}
			}).collect(Collectors.toList());

		}
		return Lists.newArrayList();
	}

	/**
	 * Builds a message of the form 识别失败，识别接口返回：【errcode】description for the MsgException thrown by
	 * recognitionInvoiceFile.
	 */
	private StringBuilder getMsgExceptionInfo(RecognitionResult recognitionResult) {
		StringBuilder sb = new StringBuilder();
		sb.append("识别失败，识别接口返回：【");
		sb.append(recognitionResult.getErrcode());
		sb.append('】');
		sb.append(recognitionResult.getDescription());
		return sb;
	}

	/**
	 * Appends one normalized JSONObject to resultList for each non-null recognized object,
	 * converting it through a JSON string round trip. Records that fail validation are still
	 * appended, but without a generated serialNo.
	 */
	private void supRecognitionInfo(List<Object> recognitionDataList, boolean isAwsRecognition, String fileHash,
			String fileName, int pageNo, List<JSONObject> resultList) {
		if (recognitionDataList == null || recognitionDataList.size() == 0) {
			return;
		}
		for (Object object : recognitionDataList) {
			if (object == null) {
				continue;
			}
			String invoiceStr = JSONObject.toJSONString(object);
			JSONObject recognitionInfo = JSON.parseObject(invoiceStr);
			if (recognitionInfo == null) {
				continue;
			}
			// This runs before invoiceType is read again below, so a roll invoice retyped as
			// electronic is handled as electronic from here on.
			dealElectric(recognitionInfo);
			boolean isPass = false;
			if (recognitionInfo != null && object.getClass() != null) {
				// Validation uses the required fields of the recognized object's class.
				// Road-and-bridge invoices must also have either invoiceCode or exit, or they
				// fail.
				isPass = ConvertFieldUtil.checkNullValidate(recognitionInfo, object.getClass());
				Long invoiceType = recognitionInfo.getLong("invoiceType");
				if (isPass && InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
					String invoiceCode = recognitionInfo.getString("invoiceCode");
					String exit = recognitionInfo.getString("exit");
					if (StringUtils.isEmpty(invoiceCode) && StringUtils.isEmpty(exit)) {
						isPass = false;
					}
				}
			}
			// Only records that pass validation get a generated serialNo. recognitionInvoiceMix
			// depends on this to choose between full conversion and field renaming.
			if (isPass && StringUtils.isEmpty(recognitionInfo.getString("serialNo"))) {
				recognitionInfo.put("serialNo", UUID.randomUUID());
			}
			Long invoiceType = recognitionInfo.getLong("invoiceType");
			String currency_code = recognitionInfo.getString("currency_code");
			// currency is always rebuilt from currency_code, including when the code is missing.
			recognitionInfo.put("currency", InvoiceConvertUtils.changeCurrency(currency_code));
			if (!isAwsRecognition) {
				setOtherInfoByType(invoiceType, recognitionInfo);
			}
			//非增值税发票识别结果，标记识别完成
			if (!InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
				recognitionInfo.put("checkStatus", "1");
				//识别数据混合处理
				recognitionInvoiceMix(recognitionInfo, invoiceType);
			}
			if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
				markSaleListInvoice(recognitionInfo);
			}
			// These three tags are added to every record, valid or not. bindAttachInvoice and
			// putRecognitionInfo later rely on pageNo and fileName.
			recognitionInfo.put("fileHash", fileHash);
			recognitionInfo.put("pageNo", pageNo);
			recognitionInfo.put("fileName", fileName);
			resultList.add(recognitionInfo);
		}
	}

	//识别才能确定是否销货清单，所以需要识别后标记一下
	private void markSaleListInvoice(JSONObject recognitionInfo) {
		// Defaults to "0". The flag becomes "1" only for exactly one item whose goodsName contains
		// both "详见" and "清单"; two items always give "0".
		JSONArray items = recognitionInfo.getJSONArray("items");
		recognitionInfo.put("isSaleListInvoice", "0");
		if(items!=null && items.size() == 1 ){
			String goodsName = items.getJSONObject(0).getString("goodsName");
			if(StringUtils.isNotEmpty(goodsName) && goodsName.contains("详见") && goodsName.contains("清单")){
				recognitionInfo.put("isSaleListInvoice", "1");
			}
		}
	}

	/**
	 * A roll-type record with a 20-character invoiceNo and no invoiceCode is retyped as
	 * ELECTRIC_SPECIAL. It gets a serialNo if it has none, even before validation. Only length is
	 * tested, not digits.
	 */
	private void dealElectric(JSONObject recognitionInfo) {
		String invoiceNo = recognitionInfo.getString("invoiceNo");
		String invoiceCode = recognitionInfo.getString("invoiceCode");
		Long invoiceType = recognitionInfo.getLong("invoiceType");
		if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20
				&& InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
				&& StringUtils.isEmpty(invoiceCode)) {
			recognitionInfo.put("invoiceType", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
			String serialNo = recognitionInfo.getString("serialNo");
			if (StringUtils.isEmpty(serialNo)) {
				recognitionInfo.put("serialNo", UUID.randomUUID());
			}
		}
	}

	/**
	 * 按文件类型构建文件实体，pdf文件进行拆分提取
	 */
	public FormFileEntity getFormFileEntity(String url, String fileName) throws IOException {
		// For a PDF the entity returned by ItextPdfUtils.extractpdf replaces the one built here.
		// OFD files are flagged as signed, and any other file gets its type from the file name.
		FormFileEntity fileEntity = new FormFileEntity(url, fileName);
		if (FileUtils.checkFileType(fileName, "pdf")) {
			return ItextPdfUtils.extractpdf(url, fileName);
		} else if (FileUtils.checkFileType(fileName, "ofd")) {
			fileEntity.setFileType("ofd");
			fileEntity.setSignatureFlag(Boolean.TRUE);
		} else {
			fileEntity.setFileType(FileUtils.getFileType(fileName));
		}
		return fileEntity;
	}

	/**
	 * orgId defaults to the request's org and is replaced by businessParam's org_id when present.
	 * The tax number is looked up for the final orgId. recogType is set only when businessParam is
	 * non-null, and its value may still be null.
	 */
	public Map<String, Object> getRecognitionCheckExtMap(JSONObject businessParam) {
		Map<String, Object> extMap = Maps.newHashMap();
		Long orgId = RequestContext.get().getOrgId();
		if (businessParam != null) {
			if (businessParam.getLong("org_id") != null) {
				orgId = businessParam.getLong("org_id");
			}
			extMap.put("recogType", businessParam.getString("recogType"));
		}
		String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
		extMap.put("eid", RequestContext.get().getUserId());
		extMap.put("orgId", orgId);
		extMap.put("taxNo", taxNo);
		return extMap;
	}

	/**
	 * 针对识别结果进行查验，非增值税发票直接返回识别结果
	 */
	public List<JSONObject> checkInvoiceByRecognitionInfo(List<JSONObject> recognitionResultList,
			Map<String, Object> extMap) {
		// Returns null, not an empty list, for null or empty input.
		if (recognitionResultList == null || recognitionResultList.size() == 0) {
			return null;
		}
		List<JSONObject> checkResultList = Lists.newArrayList();
		for (JSONObject invoiceInfo : recognitionResultList) {
			JSONObject result = invoiceInfo;
			Long invoiceType = invoiceInfo.getLong("invoiceType");
			if (!InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
				checkResultList.add(result);
			} else {
				// When no check parameters can be built, the recognition record is added unchanged
				// and no checkStatus is set.
				CheckParam checkParam = ConvertFieldUtil.getInvoiceCheckPart(invoiceInfo);
				if (checkParam != null) {
					try {
						// Both casts rely on the map built by getRecognitionCheckExtMap.
						Long orgId = (Long) extMap.get("orgId");
						String taxNo = (String) extMap.get("taxNo");
						CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
						// On success the check service's entity is serialized to JSON and merged
						// with recognition-only fields, and that merged object replaces the
						// record.
						if ("0000".equals(checkResult.getErrcode()) && checkResult.getData() != null) {
							Object invoiceEntity = checkResult.getData();
							String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
							JSONObject invoiceCheckInfo = JSON.parseObject(invoiceCheckStr);
							putRecognitionInfo(invoiceCheckInfo, invoiceInfo);
							result = invoiceCheckInfo;
						} else {
							// On a failed check the recognition record is kept, marked "2", and
							// given the service's errcode and description.
							result = invoiceInfo;
							result.put("checkStatus", "2");
							result.put("errcode", checkResult.getErrcode());
							result.put("description", checkResult.getDescription());
						}
					} catch (Exception e) {
						logger.info("查验步骤报错：", e);
						// An exception marks the recognition record "2" without errcode or
						// description.
						result.put("checkStatus", "2");
					}
				}
				checkResultList.add(result);
			}
		}
		return checkResultList;
	}

	//查验明细超过8行时标记为销货清单
	public static void markSaleListByCheckResult(JSONObject invoiceCheckInfo) {
		// Counts only more than 8 items: 9 items set "1" and compute salelistSum, while exactly 8
		// leave "0".
		invoiceCheckInfo.put("isSaleListInvoice", "0");
		JSONArray items = invoiceCheckInfo.getJSONArray("items");
		if (items != null && items.size() > 8) {
			invoiceCheckInfo.put("isSaleListInvoice", "1");
			putSaleListSum(invoiceCheckInfo);
		}
	}

	/**
	 * Copies image and page fields from the recognition record onto the check result. A missing
	 * checkStatus defaults to "1". The sale-list flag becomes "1" if either side says so, and
	 * salelistSum is computed only when the check result itself did not carry the flag.
	 */
	private JSONObject putRecognitionInfo(JSONObject invoiceCheckInfo, JSONObject recognitionInfo) {
		invoiceCheckInfo.put("continuousNo", recognitionInfo.get("continuousNo"));
		invoiceCheckInfo.put("currency", recognitionInfo.get("currency"));
		invoiceCheckInfo.put("barcode", recognitionInfo.get("barcode"));
		invoiceCheckInfo.put("qrcode", recognitionInfo.get("qrcode"));
		invoiceCheckInfo.put("companySeal", recognitionInfo.get("companySeal"));
		invoiceCheckInfo.put("region", recognitionInfo.get("region"));
		invoiceCheckInfo.put("rotationAngle", recognitionInfo.get("rotationAngle"));
		invoiceCheckInfo.put("pixel", recognitionInfo.get("pixel"));
		invoiceCheckInfo.put("pageNo", recognitionInfo.get("pageNo"));
		invoiceCheckInfo.put("fileName", recognitionInfo.get("fileName"));
		//1完成 2失败
		String checkStatus = invoiceCheckInfo.getString("checkStatus");
		String recognitionSaleList = recognitionInfo.getString("isSaleListInvoice");
		String checkSaleList = invoiceCheckInfo.getString("isSaleListInvoice");
		if ("1".equals(recognitionSaleList) || "1".equals(checkSaleList)) {
			invoiceCheckInfo.put("isSaleListInvoice", "1");
			//识别是销货清单，查验不是销货清单
			if (!"1".equals(checkSaleList)) {
				putSaleListSum(invoiceCheckInfo);
			}
		}
		if (StringUtils.isEmpty(checkStatus)) {
			invoiceCheckInfo.put("checkStatus", "1");
		}
		return invoiceCheckInfo;
	}

	/**
	 * Prefers the first rim_attach with the same "code_no" attach number and a non-zero page_sum.
	 * Otherwise it assumes 25 items per page, with at least one page: 26 items give ceil(1.04) = 2
	 * pages and 0 items give 1.
	 */
	private static void putSaleListSum(JSONObject invoiceInfo) {
		int pageSum = 0;
		String attachNo = invoiceInfo.getString("invoiceCode") + "_" + invoiceInfo.getString("invoiceNo");
		QFilter qFilter = new QFilter("attach_no", "=", attachNo);
		String attachFields = MetadataUtil.getFields("rim_attach");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach", attachFields,
				new QFilter[] { qFilter });
		if (attachCollect != null && attachCollect.length > 0) {
			for (DynamicObject attachInfo : attachCollect) {
				if (attachInfo.getInt("page_sum") != 0) {
					pageSum = attachInfo.getInt("page_sum");
					break;
				}
			}
		}
		JSONArray items = invoiceInfo.getJSONArray("items");
		if (pageSum == 0) {
			//默认一页25条数据
			double itemsNum = items.size();
			// itemsNum is a double so the division keeps its fraction; integer division would
			// truncate before ceil rounds up.
			double sum = Math.ceil(itemsNum / 25);
			invoiceInfo.put("salelistSum", (int) sum == 0 ? 1 : (int) sum);
		} else {
			invoiceInfo.put("salelistSum", pageSum);
		}
	}

	/**
	 * When continuousNo is absent but both confirm fields exist, it is set to "0" if code and
	 * number match their confirmations and "1" otherwise. For example, code "A" with codeConfirm
	 * "B" gives "1".
	 */
	private void setOtherInfoByType(Long invoiceType, JSONObject recognitionInfo) {
		String continuousNo = recognitionInfo.getString("continuousNo");
		//识别以后，按确认代码号码给连续号赋值
		String numberConfirm = recognitionInfo.getString("numberConfirm");
		String codeConfirm = recognitionInfo.getString("codeConfirm");
		if (StringUtils.isEmpty(continuousNo) && StringUtils.isNotEmpty(numberConfirm)
				&& StringUtils.isNotEmpty(codeConfirm)) {
			String invoiceCode = recognitionInfo.getString("invoiceCode");
			String invoiceNo = recognitionInfo.getString("invoiceNo");
			boolean isCodeEquals = invoiceCode.equals(codeConfirm);
			boolean isNoEquals = invoiceNo.equals(numberConfirm);
			recognitionInfo.put("continuousNo", "0");
			if (!isCodeEquals || !isNoEquals) {
				recognitionInfo.put("continuousNo", "1");
			}
		}
		// For taxi invoices whose total equals the fare, the surcharge is added: fare 30, total 30
		// and surcharge 1 give 31. Missing total or fare count as zero, so if both are missing the
		// total becomes the surcharge.
		if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
			BigDecimal surcharge = recognitionInfo.getBigDecimal("surcharge");
			BigDecimal totalAmount = recognitionInfo.getBigDecimal("totalAmount") == null ? BigDecimal.ZERO
					: recognitionInfo.getBigDecimal("totalAmount");
			BigDecimal fare = recognitionInfo.getBigDecimal("fare") == null ? BigDecimal.ZERO
					: recognitionInfo.getBigDecimal("fare");
			boolean isEquals = totalAmount.compareTo(fare) == 0;
			if (isEquals && surcharge != null) {
				recognitionInfo.put("totalAmount", totalAmount.add(surcharge));
			}
		}
	}

	// 识别数据混合处理。有serialNo时转换非增值税发票数据，否则转换识别字段
	private void recognitionInvoiceMix(JSONObject recognitionInfo, Long invoiceType) {
		// A serialNo is present only for records that passed validation or were retyped by
		// dealElectric; the others just get field renaming.
		String serialNo = recognitionInfo.getString("serialNo");
		if (StringUtils.isNotEmpty(serialNo)) {
			invoiceCollectService.convertUnVatInvoice(recognitionInfo, false);
		} else {
			convertFalseField(invoiceType, recognitionInfo);
		}
	}

	/**
	 * Copies recognizer field names to the names used elsewhere for train and air invoices. The
	 * source fields stay in place, and other types are untouched.
	 */
	private void convertFalseField(Long invoiceType, JSONObject recognitionInfo) {
		if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
			recognitionInfo.put("printingSequenceNo", recognitionInfo.getString("sequenceNo"));
			recognitionInfo.put("seat", recognitionInfo.getString("seatGrade"));
			recognitionInfo.put("customerIdentityNum", recognitionInfo.getString("customerIdNo"));
		} else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
			recognitionInfo.put("electronicTicketNum", recognitionInfo.getString("eticketNo"));
			recognitionInfo.put("customerIdentityNum", recognitionInfo.getString("customerIdNo"));
			recognitionInfo.put("otherTotalTaxAmount", recognitionInfo.getString("otherAmount"));
		}
	}

	/**
	 * For each record not marked originalState "1", saves or updates a rim_attach and returns its
	 * fields plus code, number, attach type names, serialNo and pageNo. Every record must carry
	 * pageNo, which is unboxed to int. For a matching VAT invoice it also saves a relation and,
	 * when page_sum is non-zero, updates salelist_sum.
	 */
	public JSONArray bindAttachInvoice(JSONArray targetArray, JSONObject businessParam) {
		JSONArray attachArray = new JSONArray();
		if (targetArray.size() == 0) {
			return attachArray;
		}
		targetArray.stream().forEach(i -> {
			JSONObject invoiceInfo = (JSONObject) i;
			int pageNo = invoiceInfo.getInteger("pageNo");
			boolean originalCheck = "1".equals(invoiceInfo.getString("originalState"));
			//原发票不保存为附件
			if(!originalCheck){
				String invoiceCode = invoiceInfo.getString("invoiceCode");
				String invoiceNo = invoiceInfo.getString("invoiceNo");
				DynamicObject attachObject = getAttachDynamicObject(invoiceInfo, businessParam);
				// save returns the saved objects; the single one is taken so the generated primary
				// key and stored fields are available.
				DynamicObject attachSaveObject = (DynamicObject) SaveServiceHelper.save(new DynamicObject[] { attachObject })[0];
				JSONObject attachInfo = new JSONObject(DynamicObjectUtil.dynamicObject2Map(attachSaveObject));
				attachInfo.put("invoiceCode", invoiceCode);
				attachInfo.put("invoiceNo", invoiceNo);
				DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(1503642129396971520L,
						"bdm_attach_type");
				attachInfo.put("simplify_name", attachTypeObj.getString("simplify_name"));
				attachInfo.put("attach_category_grid", attachTypeObj.getString("name"));
				// The attachment's serialNo is the MD5 hex of its id.
				attachInfo.put("serialNo", MD5.md5Hex(attachObject.get("id").toString()));
				attachInfo.put("pageNo", pageNo);
				long attachId = (Long) attachSaveObject.getPkValue();
				QFilter codeFilter = new QFilter("invoice_code", "=", invoiceCode);
				QFilter noFilter = new QFilter("invoice_no", "=", invoiceNo);
				String mainFields = MetadataUtil.getFields("rim_invoice");
				DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle("rim_invoice", mainFields,
						new QFilter[] { codeFilter, noFilter });
				if (invoiceObject != null) {
					DynamicObject typeObject = invoiceObject.getDynamicObject("invoice_type");
					Long invoiceType = typeObject.getLong("id");
					// isVat is set only when a rim_invoice with the same code and number exists;
					// otherwise the key is absent.
					attachInfo.put("isVat", "0");
					if (InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
						attachInfo.put("isVat", "1");
						DynamicObject attachRelationObject = getAttachRelationDynamicObject(attachId,
								invoiceObject.getString("serial_no"));
						SaveServiceHelper.save(new DynamicObject[] { attachRelationObject });
						int page_sum = attachInfo.getInteger("page_sum");
						if (page_sum != 0) {
							invoiceObject.set("salelist_sum", page_sum);
							SaveServiceHelper.save(new DynamicObject[] { invoiceObject });
						}
					}
				}
				attachArray.add(attachInfo);
			}
		});
		return attachArray;
	}

	/**
	 * Builds an unsaved relation of type 3 from the attachment to the given serial number, and
	 * callers save it. expense_id is copied from any existing relation with the same relation_id.
	 */
	private DynamicObject getAttachRelationDynamicObject(long attachId, String serialNo) {
		DynamicObject relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
		relationObject.set("attach_id", attachId);
		relationObject.set("relation_type", 3);
		relationObject.set("relation_id", serialNo);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("rim_attach_relation", "expense_id",
				new QFilter[] { new QFilter("relation_id", "=", serialNo) });
		if (dynamicObject != null) {
			relationObject.set("expense_id", dynamicObject.getString("expense_id"));
		}
		return relationObject;
	}

	/**
	 * Reuses the rim_attach that matches attach number, list category and file hash, so
	 * re-uploading the same file updates it; otherwise a new object with create_time is made.
	 * fileType "1" takes pdfUrl, "4" takes ofdUrl, and any other value takes snapshotUrl.
	 */
	private DynamicObject getAttachDynamicObject(JSONObject invoiceInfo, JSONObject businessParam) {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		StringBuilder attachNoSb = new StringBuilder();
		attachNoSb.append(invoiceInfo.getString("invoiceCode")).append('_');
		attachNoSb.append(invoiceInfo.getString("invoiceNo"));
		String attachNo = attachNoSb.toString();
		QFilter filter1 = new QFilter("attach_no", "=", attachNo);
		QFilter filter2 = new QFilter("attach_category", "=", AttachConstant.ATTACH_LIST_CATEGORY_ID);
		QFilter filter3 = new QFilter("attach_hash_value", "=", invoiceInfo.getString("fileHash"));
		DynamicObject idObject = QueryServiceHelper.queryOne("rim_attach", "id",
				new QFilter[] { filter1, filter2, filter3 });
		DynamicObject attachObject = null;
		if (idObject == null) {
			attachObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
			attachObject.set("create_time", new Date());
		} else {
			attachObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), "rim_attach");
		}
		attachObject.set("update_time", new Date());
		attachObject.set("user", userId);
		if (businessParam != null) {
			attachObject.set("rim_user", businessParam.get("rim_user"));
		}
		attachObject.set("attach_no", attachNo);
		if ("1".equals(invoiceInfo.getString("fileType"))) {
			attachObject.set("attach_url", invoiceInfo.getString("pdfUrl"));
		} else if ("4".equals(invoiceInfo.getString("fileType"))) {
			attachObject.set("attach_url", invoiceInfo.getString("ofdUrl"));
		} else {
			attachObject.set("attach_url", invoiceInfo.getString("snapshotUrl"));
		}
		attachObject.set("attach_type", invoiceInfo.getString("fileType"));
		attachObject.set("attach_category", AttachConstant.ATTACH_LIST_CATEGORY_ID);
		attachObject.set("attach_name", invoiceInfo.getString("fileName"));
		attachObject.set("original_name", invoiceInfo.getString("fileName"));
		// file_extension
		String fileExtension = invoiceInfo.getString("fileName")
				.substring(invoiceInfo.getString("fileName").lastIndexOf(46) + 1);
		attachObject.set("file_extension", fileExtension);
		attachObject.set("snapshot_url", invoiceInfo.getString("snapshotUrl"));
		attachObject.set("attach_hash_value", invoiceInfo.getString("fileHash"));
		// Expects the form 共N页第M页: "共3页第2页" loses its last character, then page_sum comes out as
		// "3" and page_no as "2". Any other layout throws, the exception is logged, and both page
		// fields stay unset.
		String pageNum = invoiceInfo.getString("pageNum");
		if (StringUtils.isNotEmpty(pageNum)) {
			try {
				String target = pageNum.replaceAll(" ", "");
				String subStr = target.substring(0, target.length() - 1);
				int index = subStr.indexOf("共");
				int index2 = subStr.indexOf("页");
				int index3 = subStr.indexOf("第");
				String pageSum = target.substring(index, index2).substring(1);
				String pageNo = target.substring(index3, subStr.length()).substring(1);
				attachObject.set("page_sum", Integer.valueOf(pageSum));
				attachObject.set("page_no", Integer.valueOf(pageNo));
			} catch (Exception e) {
				logger.info("截取总页码失败：", e);
			}
		}
		return attachObject;
	}

	/**
	 * Keeps only OTHER_INVOICE records that have code and number and a title containing "清单", the
	 * same test saleListRecognition uses. Results are collected into a new JSONArray.
	 */
	public JSONArray getTargetArray(JSONArray finalResult) {
		return (JSONArray) finalResult.stream().filter(f -> {
			JSONObject invoiceInfo = (JSONObject) f;
			String invoiceCode = invoiceInfo.getString("invoiceCode");
			String invoiceNo = invoiceInfo.getString("invoiceNo");
			boolean typeCheck = InputInvoiceTypeEnum.OTHER_INVOICE.getCode()
					.equals(invoiceInfo.getLong("invoiceType"));
			boolean emptyCheck = StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo);
			boolean titleCheck = StringUtils.isNotEmpty(invoiceInfo.getString("title"))
					&& invoiceInfo.getString("title").contains("清单");
			if (typeCheck && emptyCheck && titleCheck) {
				return true;
			} else {
				return false;
			}
		}).collect(Collectors.toCollection(JSONArray::new));
	}

	//建立发票和未绑定附件的关联，补充清单页数和绑定数量
	public void dealInvoiceAttachRelation(JSONObject invoiceInfo) {
		// Code and number are read from camelCase keys, falling back to snake_case ones. Every
		// unbound attachment with the matching attach number is related to the invoice's serialNo,
		// then salelistSum and bindNum are recomputed and written back as strings.
		if (invoiceInfo == null) {
			return;
		}
		String invoiceCode = invoiceInfo.getString("invoiceCode");
		String invoiceNo = invoiceInfo.getString("invoiceNo");
		invoiceCode = StringUtils.isNotEmpty(invoiceCode) ? invoiceCode : invoiceInfo.getString("invoice_code");
		invoiceNo = StringUtils.isNotEmpty(invoiceNo) ? invoiceNo : invoiceInfo.getString("invoice_no");
		StringBuilder attachNo = new StringBuilder();
		attachNo.append(invoiceCode).append('_').append(invoiceNo);
		DynamicObjectCollection attachCollect = getAttachDynamicByAttachNo(attachNo.toString());
		for (DynamicObject attachInfo : attachCollect) {
			String targetCode = attachInfo.getString("attach_no");
			if (StringUtils.isNotEmpty(targetCode)) {
				String[] codeNo = targetCode.split("_");
				// Splitting again rejects attach numbers that contain extra underscores; a code
				// containing "_" gives more than two parts and is skipped.
				if (codeNo.length == 2 && invoiceCode.equals(codeNo[0]) && invoiceNo.equals(codeNo[1])) {
					DynamicObject attachRelationObject = getAttachRelationDynamicObject(attachInfo.getLong("id"),
							invoiceInfo.getString("serialNo"));
					SaveServiceHelper.save(new DynamicObject[] { attachRelationObject });
				}
			}
		}
		JSONObject numObject = calcSaleListComplete(invoiceCode, invoiceNo, attachNo.toString());
		invoiceInfo.put("salelistSum", numObject.getString("salelistSum"));
		invoiceInfo.put("bindNum", numObject.getString("bindNum"));
	}

	/**
	 * When a sale-list URL is configured, bindNum counts distinct non-zero page_no values among
	 * bound attachments, so two bound copies of page 2 count once. Otherwise bindNum counts every
	 * bound attachment.
	 */
	public JSONObject calcSaleListComplete(String invoiceCode, String invoiceNo, String attachNo) {
		JSONObject numObject = new JSONObject();
		int saleListSum = 0;
		QFilter attachNoFilter = new QFilter("attach_no", "=", attachNo);
		String attachFields = MetadataUtil.getFields("rim_attach");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach", attachFields,
				new QFilter[] { attachNoFilter });
		int bindNum = 0;
		if (attachCollect != null && attachCollect.length > 0) {
			String url = RimConfigUtils.getConfig("rim_recog_check", "salelistposturl");
			if (StringUtils.isNotEmpty(url)) {
				Set<Integer> numSet = Arrays.stream(attachCollect).filter(f -> {
					if (f.getInt("page_no") == 0) {
						return false;
					}
					Long attachId1 = f.getLong("id");
					boolean isBind1 = checkBind(attachId1);
					if (!isBind1) {
						return false;
					}
					return true;
				}).map(m -> m.getInt("page_no")).collect(Collectors.toSet());
				bindNum = numSet.size();
			} else {
				for (DynamicObject attachObject : attachCollect) {
					Long attachId = attachObject.getLong("id");
					boolean isBind = checkBind(attachId);
					if (isBind) {
						bindNum++;
					}
				}
			}
		}
		QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
		QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
		String mainFields = MetadataUtil.getFields("rim_invoice");
		DynamicObject mainObject = BusinessDataServiceHelper.loadSingle("rim_invoice", mainFields,
				new QFilter[] { invoiceNoFilter, invoiceCodeFilter });
		// The invoice's salelist_sum is corrected from the first attachment's non-zero page_sum.
		// salelist_complete becomes "3" with nothing bound, "2" when bound pages are fewer than
		// the total (for example 2 of 3), and "0" otherwise. Without a matching invoice nothing is
		// saved and salelistSum is returned as 0.
		if (mainObject != null) {
			saleListSum = mainObject.getInt("salelist_sum");
			if (attachCollect != null && attachCollect.length > 0) {
				DynamicObject attachOne = attachCollect[0];
				int pageSum = attachOne.getInt("page_sum");
				if (pageSum != 0 && pageSum != saleListSum) {
					mainObject.set("salelist_sum", pageSum);
					saleListSum = pageSum;
				}
			}
			if (bindNum == 0) {
				mainObject.set("salelist_complete", "3");
			} else if (bindNum < saleListSum) {
				mainObject.set("salelist_complete", "2");
			} else {
				mainObject.set("salelist_complete", "0");
			}
			SaveServiceHelper.save(new DynamicObject[] { mainObject });
		}
		numObject.put("salelistSum", Integer.valueOf(saleListSum));
		numObject.put("bindNum", Integer.valueOf(bindNum));
		return numObject;
	}

	/**
	 * Returns only attachments with this attach number that have no relation yet, so
	 * dealInvoiceAttachRelation never relates an attachment twice.
	 */
	private DynamicObjectCollection getAttachDynamicByAttachNo(String attachNo) {
		DynamicObjectCollection result = new DynamicObjectCollection();
		QFilter attachNoFilter = new QFilter("attach_no", "=", attachNo);
		String attachFields = MetadataUtil.getFields("rim_attach");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach", attachFields,
				new QFilter[] { attachNoFilter });
		if (attachCollect != null && attachCollect.length > 0) {
			for (DynamicObject attachObject : attachCollect) {
				Long attachId = attachObject.getLong("id");
				boolean isBind = checkBind(attachId);
				if (!isBind) {
					result.add(attachObject);
				}
			}
		}
		return result;
	}

	/**
	 * An attachment counts as bound when any rim_attach_relation has its id as attach_id and a
	 * relation_id other than a single space.
	 */
	public boolean checkBind(Long attachId) {
		QFilter attachIdFilter = new QFilter("attach_id", "=", attachId.toString());
		QFilter relationIdFilter = new QFilter("relation_id", "!=", " ");
		String attachFields = MetadataUtil.getFields("rim_attach_relation");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach_relation", attachFields,
				new QFilter[] { attachIdFilter, relationIdFilter });
		if (attachCollect != null && attachCollect.length > 0) {
			return true;
		}
		return false;
	}
}
