/*
 * Loads stored invoices with their detail and file records, runs the configured verification rules
 * on each, and builds one result object per invoice, optionally in the standard converted format.
 * Callers pass invoice ids or serial numbers; the query helpers turn these into maps with "main",
 * "detail" and "file" entries, which verify flattens into one attribute map before rules are
 * picked and compared. Detail data for checked invoices comes from the per-type entity, or from
 * the unchecked table when checking has not succeeded, and file data prefers a cache entry over
 * the stored file row. Helpers also flag personal-buyer and tax-blacklist invoices and set the
 * delete status on all related records after verification.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.dto.VerifyItem;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class VerifyUtil {

	/**
	 * Shared logger for the query and status helpers; only used for info-level messages here.
	 */
	private static Log logger = LogFactory.getLog(VerifyUtil.class);
	/**
	 * Matches a buyer name that contains any listed word anywhere in it; isPersonInvoice treats a
	 * match as an organisation.
	 */
	public static final Pattern ANY_POSITION = Pattern.compile(".*(公司|中心|地质局|事务所|协会|有限合伙|医院|公安局|集团|超市|厂（|厂\\(|企业（|企业\\(|（有限|\\(有限).*");
	/**
	 * Matches a buyer name that ends with one of the listed multi-character words.
	 */
	public static final Pattern END_WITH = Pattern.compile(".*(海鲜城|宾馆|机场|经销处|支队|小学|中学|大学|代理|组织|机关|幼儿园|办事处|学校|办公室|家具城|养殖场|商场|西饼屋|药房|工作室|球馆|公园|军事代表室|部队|海关|餐厅|面馆|包子铺|试验室|报社)$");
    /**
     * Single-character suffixes; isPersonInvoice only applies this pattern when the name is longer
     * than five characters, so short names with these endings are not ruled out.
     */
    public static final Pattern END_WITH_LESS_5 = Pattern.compile(".*(厂|店|部|局|会|所|院|行|站|社)$");
	/**
	 * Eleven digits starting with 1, with the second and third digits limited to the listed
	 * combinations; used to tell a phone number in the buyer tax number field.
	 */
	private static final Pattern PHONE_PATTERN = Pattern.compile("^1([358][0-9]|4[579]|66|7[0135678]|9[89])[0-9]{8}$");
    /**
     * Two alternatives: an 18-character form whose year starts with 18, 19, 2 or 3 and ends in a
     * digit or X, and a 15-character form without the century; both require month 01-12 and a
     * day-like field.
     */
    private static final Pattern IDENTITY_NO_PATTERN = Pattern.compile("(^[1-9]\\d{5}(18|19|([23]\\d))\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{2}[0-9Xx]$)");


    /**
     * 
     * @description 根据单据主键查询信息验证后并将返回结果转换为标准的验票返回结构
     * @param param
     * @param idList
     * @param uncheckIdList
     * @param convertFlag
     * @return
     */
    public static JSONArray verifyByMainIds(Map<String, Object> param, List<Long> idList, List<Long> uncheckIdList, boolean convertFlag) {
    	// Checked ids and unchecked ids are both loaded and verified in one pass; if both lists
    	// are empty the loader returns null and verify returns an empty array.
    	List<Map<String, DynamicObject>> dataList = queryInvoiceDynamicObjectByMainIds(idList, uncheckIdList);
		return verify(param,dataList,convertFlag);
    }

    /**
     * 
     * @description 根据单据主键查询信息验证后并将返回结果转换为标准的验票返回结构
     * @param param
     * @param idList
     * @param convertFlag
     * @return
     */
    public static JSONArray verifyByMainIds(Map<String, Object> param, List<Long> idList, boolean convertFlag) {
    	// Only checked-table ids are loaded here.
    	List<Map<String, DynamicObject>> dataList = queryInvoiceDynamicObjectByMainIds(idList);
		return verify(param,dataList,convertFlag);
    }

    /**
     * 
     * @description 根据发票流水号查询信息验证后并将返回结果转换为标准的验票返回结构
     * @param param
     * @param serialList
     * @param convertFlag
     * @return
     */
	public static JSONArray verifyBySerialNos(Map<String, Object> param, List<String> serialList, boolean convertFlag) {

    	// Unlike the id-based entry points, results are passed through verifySequenceNo after the
    	// rules run.
    	List<Map<String, DynamicObject>> dataList = queryInvoiceDynamicObjectBySerialNos(serialList);
    	JSONArray result = verify(param,dataList,convertFlag);
    	return VerifyService.verifySequenceNo(param, result);
    }

    
    /**
	 * 验票
	 * @param param 验票所需的参数
	 * @param dataList 发票主单、明细和文件数据列表
	 * @param convertFlag 是否需要把验票结果转换成标准返回结构
	 * @return
	 */
	private static JSONArray verify(Map<String, Object> param, List<Map<String, DynamicObject>> dataList, boolean convertFlag) {
        // Null or empty input gives an empty array without reading the verification config.
        JSONArray resultArray = new JSONArray();
        if (dataList == null || dataList.isEmpty()) {
            return resultArray;
        }

		// The config is read once and shared by every invoice in the list.
		JSONObject config = VerifyService.getVerfifyConfig(param);
		// If param has no "resource" key this becomes the text "null", which is passed to the
		// converter.
		String resource = String.valueOf(param.get("resource"));

        for (Map<String, DynamicObject> map : dataList) {
            DynamicObject mainObj = map.get("main");

            // 发票类型可能是基础资料对象，也可能直接是类型值
            Long invoiceType;
            // When reading invoice_type as a referenced object throws, the field holds the plain
            // type value and is read as a long instead.
            try {
                DynamicObject invoiceTypeObj = mainObj.getDynamicObject("invoice_type");

                invoiceType = invoiceTypeObj.getLong("id");
            } catch (Exception e) {
                invoiceType = mainObj.getLong("invoice_type");
            }

            // 转换成标准属性名，方便验证
            Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
            Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
            InvoiceConvertService.putAll(mainMap, fileMap);
            InvoiceConvertService.putAll(mainMap, bodyMap);
            // The derived flags and the id are added before getVerifyItem so rule selection and
            // comparison can use them.
            mainMap.put("personFlag", isPersonInvoice(mainMap));
            mainMap.put("tax_blacklist", isTaxBlackListInvoice(mainMap));
			mainMap.put("id", mainObj.getLong("id"));
			
            List<VerifyItem> list = VerifyService.getVerifyItem(config, param, mainMap);

            // 需要时把数据转换成标准识别返回格式
            JSONObject result = null;
            // With convertFlag the map goes through the type-specific converter; without it the
            // raw merged map is copied into the result.
            if (convertFlag) {
				
                InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, resource);
                
                result = convertService.convert(mainMap);
                // 返回主单的id
				result.put("mainId", mainObj.getLong("id"));
            } else {
                result = new JSONObject();
                result.putAll(mainMap);
            }

            // 开始验证
			List<VerifyResultDto> resultList = new ArrayList<>(8);

			// 这里的预警程度是指如果被多个规则重复验证，那么最终显示的验证等级是最低（最严重）的
			String level = "3";
            // Each rule that returns a dto counts as a hit; the level keeps the smallest numeric
            // config value, for example hits with "2" and "1" give "1", and no hits leave "3".
            for (VerifyItem item : list) {
                VerifyResultDto dto = VerifyService.compare(item, param, mainMap);
                if (dto != null) {
					resultList.add(dto);
					
					// Both configs are parsed as integers, so a non-numeric config value throws
					// NumberFormatException and aborts the whole batch.
					if (Integer.parseInt(dto.getConfig()) < Integer.parseInt(level)) {
						level = dto.getConfig();
					}
                }
            }
            // Every result gets the level, the plain and HTML messages, the raw dto list and
            // invoice_info, whichever branch built it.
            result.put("errorLevel", level);

            // 获取验票规则的错误信息
            result.put("validateMessage", VerifyService.getResultMsg(resultList));
            result.put("verifyResult", resultList);
            result.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
            result.put("invoice_info", mainMap.get("invoice_info"));
            resultArray.add(result);
        }

        return resultArray;

	}
    
    /**
	 * 根据发票流水号查询发票主子单据，以Map保存主单和子单
	 * @param idList
	 * @return
	 */
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectBySerialNos(List<String> idList) {
    	// rim_invoice
    	QFilter serialFilter = new QFilter("serial_no", "in", idList);
    	// All rim_invoice fields are loaded so the rules and converter have every main attribute.
    	String mainFields = MetadataUtil.getFields("rim_invoice");
    	DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice", mainFields, new QFilter[] { serialFilter } );

    	// （复用主从数据查询方法）
        List<Map<String, DynamicObject>> invoiceList = queryDetail(idList, serialFilter, mainCollection);
        return invoiceList;
    }

    /**
	 * 不验票的情况
	 * @param mainIdList 发票的id列表
	 * @param uncheckIdList 未查验发票的id列表
	 * @param resource 来源
	 * @return
	 */
	public static Map<String, Object> noVerify(List<Long> mainIdList, List<Long> uncheckIdList, String resource) {
		
        // Same loading as verifyByMainIds, but no rules run and no personFlag or blacklist flag is
        // added; each invoice is only converted.
        List<Map<String, DynamicObject>> list = queryInvoiceDynamicObjectByMainIds(mainIdList, uncheckIdList);
        logger.info("openservice noVerify list:{}",list);
        JSONArray data = new JSONArray();
        for (Map<String, DynamicObject> map : list) {
            DynamicObject mainObj = map.get("main");

            // 发票类型可能是基础资料对象，也可能直接是类型值
            Long invoiceType;
            try {
                DynamicObject invoiceTypeObj = mainObj.getDynamicObject("invoice_type");

                invoiceType = invoiceTypeObj.getLong("id");
            } catch (Exception e) {
                invoiceType = mainObj.getLong("invoice_type");
            }

            // 把数据转换成标准识别返回格式
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
            // The resource is set through the setter rather than the two-argument factory used by
            // verify.
            convertService.setResource(resource);

            // 转换成标准属性名
            Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
            Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
            InvoiceConvertService.putAll(mainMap, fileMap);
            InvoiceConvertService.putAll(mainMap, bodyMap);
            
            JSONObject json = convertService.convert(mainMap);
            data.add(json);
        }

        // Every converted invoice goes under "data" in a success wrapper.
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        result.put("data", data);

        return result;
    }
	
	/**
	 * 根据发票流水号查询发票主子单据，以Map保存主单和子单
	 * @param serialNo
	 * @return
	 */
	public static Map<String, DynamicObject> queryInvoiceDynamicObjectBySerialNo(String serialNo) {
    	// rim_invoice
    	QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
    	String mainFields = MetadataUtil.getFields("rim_invoice");
    	// queryOne returns a plain query row, which is why invoice_type is read directly as a long
    	// below rather than as a referenced object.
    	DynamicObject mainInvoice = QueryServiceHelper.queryOne("rim_invoice", mainFields, new QFilter[] { serialFilter } );
        
        // An unknown serial number gives an empty map, with no "main" key.
        Map<String, DynamicObject> mainDetailMap = new HashMap<String, DynamicObject>(2);
        
        if(mainInvoice == null){
        	return mainDetailMap;
        }
        // The invoice type picks which per-type entity holds the detail record.
        Long invoiceType = mainInvoice.getLong("invoice_type");
    	String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
    	
    	String tenantNo = TenantUtils.getTenantNo();
        DynamicObject[] detail = InvoiceQueryService.loadBySerialNo(entity, tenantNo, new String[] {serialNo});
        DynamicObject detailInvoice = null;
        // Only the first detail record is kept; the "detail" key is set even when it is null.
        if (detail != null && detail.length > 0) {
        	detailInvoice = detail[0];
        }

    	mainDetailMap.put("main", mainInvoice);
    	mainDetailMap.put("detail", detailInvoice);

        // 查询文件信息
    	DynamicObjectCollection fileCollection  = QueryServiceHelper.query("rim_invoice_file", 
    			"serial_no,file_hash,original_type,original_filename,pdf_url,ofd_url,image_url,snapshot_url,icon_url,rotation_angle,region,pixel", 
    			new QFilter[] { serialFilter } );
    	// Only the first file row is used; "file" stays absent when none exists.
    	if(!CollectionUtils.isEmpty(fileCollection)){
    		mainDetailMap.put("file",fileCollection.get(0));
    	}
    	
    	return mainDetailMap;
    }
	
	/**
	 * 根据发票主键查询发票主子单据，以Map保存主单和子单
	 * @param idList
	 * @param uncheckIdList
	 * @return
	 */
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectByMainIds(List<Long> idList, List<Long> uncheckIdList) {
		// Stays null when idList is empty, so the method returns null when both lists are empty.
		List<Map<String, DynamicObject>> invoiceList = null;
			if(!CollectionUtils.isEmpty(idList)){
			// rim_invoice
			QFilter idFilter = new QFilter("id", "in", idList);
			String mainFields = MetadataUtil.getFields("rim_invoice");
			DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice", mainFields, new QFilter[] { idFilter } );
			// Serial numbers come from the rows actually loaded, so ids with no matching
			// rim_invoice row drop out.
			List<String> serialNoList = Arrays.asList(mainCollection).stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
			// （复用主从数据查询方法）
			QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
			invoiceList = queryDetail(serialNoList, serialFilter, mainCollection);
		}
		// Unchecked invoices build their detail and file from JSON stored on the unchecked row
		// instead of separate tables.
		if(!CollectionUtils.isEmpty(uncheckIdList)){
			QFilter idFilter = new QFilter("id", "in", uncheckIdList);
			String uncheckMainFields = MetadataUtil.getFields("rim_invoice_uncheck");
			DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice_uncheck", uncheckMainFields, new QFilter[] { idFilter } );
			List<Map<String, DynamicObject>> uncheckinvoiceList = queryUncheckDetail(mainCollection);
			// Checked invoices come first in the combined list, then unchecked ones.
			if(invoiceList == null){
				return  uncheckinvoiceList;
			}
			invoiceList.addAll(uncheckinvoiceList);
		} 
		return invoiceList;
	}
	
	/**
	 * 查询未查验发票的list值
	 * @param mainCollection
	 * @return
	 */
	private static List<Map<String, DynamicObject>> queryUncheckDetail (DynamicObject[] mainCollection) {
		// One map per unchecked row, in array order.
		List<Map<String, DynamicObject>> invoiceList = new ArrayList<Map<String, DynamicObject>>(mainCollection.length);
		for (DynamicObject object : mainCollection) {
			getUncheckDetail(object);
			invoiceList.add(getUncheckDetail(object));
		}
        return invoiceList;
		
	}
	/**
	 * 获取未查验发票的明细信息
	 * @param object
	 * @return
	 */
	public static Map<String, DynamicObject> getUncheckDetail(DynamicObject object){
		// "main" is always present; "detail" and "file" are added only when invoice_detail_tag
		// holds JSON.
		Map<String, DynamicObject> map = new HashMap<String, DynamicObject>(4);
		map.put("main", object);
		try {
			String detalJson = object.getString("invoice_detail_tag");
			// getDynamicObjectLongValue is used because invoice_type may be a reference or a plain
			// value.
			Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
			if (StringUtils.isNotEmpty(detalJson) ) {
				String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
				// The stored JSON is expected to have "detail" and "file" objects, copied into new
				// empty objects of the per-type entity and rim_invoice_file.
				JSONObject detailFile = JSONObject.parseObject(detalJson);
				JSONObject invoiceDetailJson = detailFile.getJSONObject("detail");
				JSONObject fileObjectJson = detailFile.getJSONObject("file");
				DynamicObject invoiceObject = BusinessDataServiceHelper.newDynamicObject(entity);
				DynamicObject fileObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
				map.put("detail", DynamicObjectUtil.jsonToDynamicObject(invoiceDetailJson, invoiceObject));
				map.put("file", DynamicObjectUtil.jsonToDynamicObject(fileObjectJson, fileObject));
			}
		} catch (Exception e) {
			// Any failure is only logged; the map keeps whatever was put before the exception, at
			// least "main".
			logger.info("未查验发票明细处理失败" + e);
		}
		return map;
	}
	/**
	 * 根据发票主键查询发票主子单据，以Map保存主单和子单
	 * @param idList
	 * @return
	 */
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectByMainIds(List<Long> idList) {
		// rim_invoice
		QFilter idFilter = new QFilter("id", "in", idList);
		String mainFields = MetadataUtil.getFields("rim_invoice");
		// This overload has no unchecked list and does not check idList for emptiness.
		DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice", mainFields, new QFilter[] { idFilter } );
		List<String> serialNoList = Arrays.asList(mainCollection).stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());

		// （复用主从数据查询方法）
		QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
        List<Map<String, DynamicObject>> invoiceList = queryDetail(serialNoList, serialFilter, mainCollection);
        return invoiceList;
    }
    
	/**
	 * 查询list值
	 * @param serialFilter
	 * @param mainCollection
	 * @return
	 */
	private static List<Map<String, DynamicObject>> queryUncheckDetail (QFilter serialFilter, DynamicObject[] mainCollection) {
		// Builds main and file entries only; no "detail" key is set.
		List<Map<String, DynamicObject>> invoiceList = new ArrayList<Map<String, DynamicObject>>(mainCollection.length);
		// 查询文件信息
    	DynamicObjectCollection fileCollection  = QueryServiceHelper.query("rim_invoice_file", 
    			"serial_no,file_hash,original_type,original_filename,pdf_url,ofd_url,image_url,snapshot_url,icon_url,rotation_angle,region,pixel", 
    			new QFilter[] { serialFilter } );
    	Map<String, DynamicObject> fileMap = new HashMap<String, DynamicObject> (fileCollection.size());
    	for(DynamicObject object : fileCollection){
    		String serialNo = object.getString("serial_no");
    		// A later file row with the same serial number replaces an earlier one.
    		fileMap.put(serialNo, object);
    	}
		for(DynamicObject object : mainCollection){
    		String serialNo = object.getString("serial_no");
    		Map<String, DynamicObject> map = new HashMap<String, DynamicObject>(4);
    		map.put("main", object);
    		map.put("file", fileMap.get(serialNo));
    		invoiceList.add(map);
    	}

        return invoiceList;
		
	}
	
    /**
     * 
     * @description 获取各类型的发票以及未查验的明细信息
     * @param serialNoList
     * @param serialFilter
     * @param mainCollection
     * @return
     */
	private static List<Map<String, DynamicObject>> queryDetail (List<String> serialNoList, 
			QFilter serialFilter, DynamicObject[] mainCollection) {
		// Result order follows mainCollection, one map per main row.
		List<Map<String, DynamicObject>> invoiceList = new ArrayList<Map<String, DynamicObject>>(mainCollection.length);
		// 按发票类型实体分组流水号
    	Map<String, List<String>> typeSerialMap = Maps.newHashMapWithExpectedSize(mainCollection.length);
    	List<String> unchekNoList = new ArrayList<>(8);;
    	for(DynamicObject obj : mainCollection){
    		// Here invoice_type must be a referenced object, since its id is read directly.
    		DynamicObject invoiceTypeObj = obj.getDynamicObject("invoice_type");

    		String entity = InputInvoiceTypeEnum.getEntity(invoiceTypeObj.getLong("id"));
    		// Serial numbers are grouped by detail entity so each entity is queried once with all
    		// its serials.
    		List<String> list = typeSerialMap.get(entity);
			if (list == null) {
				list = new ArrayList<>(8);
			}
			String checkStatus = obj.getString("check_status");
			String serialNo = obj.getString("serial_no");
    		// 需要查验但未查验成功的发票
			if (InputInvoiceTypeEnum.needCheck(invoiceTypeObj.getLong("id")) && !"1".equals(checkStatus)) {
    			unchekNoList.add(serialNo);
    		}
			list.add(obj.getString("serial_no"));
			typeSerialMap.put(entity, list);
    	}
    	
    	// 查询各类型子单信息
    	String tenantNo = TenantUtils.getTenantNo();
    	// Detail rows are keyed by serial number across all entities.
    	Map<String, DynamicObject> bodyMap = new HashMap<String, DynamicObject>(16);
    	for(Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()){
    		DynamicObject[] dynamics = InvoiceQueryService.loadBySerialNo(entry.getKey(), tenantNo, 
            		entry.getValue().toArray(new String[entry.getValue().size()]));
    		if (dynamics != null) {
				for (DynamicObject obj : dynamics) {
					bodyMap.put(obj.getString("serial_no"), obj);
				}
			}
    	}
    	// 未查验的单据以未查验表中的数据作为明细
    	if (!unchekNoList.isEmpty()) {
    		QFilter filter = new QFilter("serial_no", "in", unchekNoList);
			String uncheckFields = MetadataUtil.getFields("rim_invoice_uncheck");
			DynamicObject[] uncheckCollection = BusinessDataServiceHelper.load("rim_invoice_uncheck", uncheckFields,
					new QFilter[] { filter });
			if (uncheckCollection != null) {
				for (DynamicObject obj : uncheckCollection) {
					bodyMap.put(obj.getString("serial_no"), obj);
				}
			}

		}
    	
    	// 查询文件信息
    	DynamicObjectCollection fileCollection  = QueryServiceHelper.query("rim_invoice_file", 
    			"serial_no,file_hash,original_type,original_filename,pdf_url,ofd_url,image_url,snapshot_url,icon_url,rotation_angle,region,pixel", 
    			new QFilter[] { serialFilter } );
    	// Cached file data is filled first; database rows then only fill serials with no cache
    	// entry.
    	Map<String, DynamicObject> fileMap = new HashMap<String, DynamicObject> (fileCollection.size());

		if (serialNoList != null) {
			for (String serialNo : serialNoList) {
				// 优先使用缓存中的文件信息
				String str = CacheHelper.get("FileCache:" + serialNo);
				if (StringUtils.isNotEmpty(str)) {
					JSONObject json = JSONObject.parseObject(str);
					// The cache JSON supplies every file field except file_hash, which stays unset
					// on cached objects.
					DynamicObject fileObj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
					fileObj.set("serial_no", serialNo);
					fileObj.set("original_type", json.getString("original_type"));
					fileObj.set("original_filename", json.getString("original_filename"));
					fileObj.set("pdf_url", json.getString("pdf_url"));
					fileObj.set("ofd_url", json.getString("ofd_url"));
					fileObj.set("image_url", json.getString("image_url"));
					fileObj.set("snapshot_url", json.getString("snapshot_url"));
					fileObj.set("icon_url", json.getString("icon_url"));
					fileObj.set("rotation_angle", json.getString("rotation_angle"));
					fileObj.set("region", json.getString("region"));
					fileObj.set("pixel", json.getString("pixel"));

					fileMap.put(serialNo, fileObj);
				}
			}
		}

		// A serial with several file rows keeps the first one not already taken from the cache.
		for (DynamicObject object : fileCollection) {
			String serialNo = object.getString("serial_no");
			if (!fileMap.containsKey(serialNo)) {
				fileMap.put(serialNo, object);
			}
		}

		// "detail" or "file" is null when no record was found for that serial.
		for (DynamicObject object : mainCollection) {
			String serialNo = object.getString("serial_no");
			Map<String, DynamicObject> map = new HashMap<String, DynamicObject>(4);
			map.put("main", object);
			map.put("detail", bodyMap.get(serialNo));
			map.put("file", fileMap.get(serialNo));
			invoiceList.add(map);
		}

        return invoiceList;
		
	}

	/**
	 * 判断是否是个人发票
	 * @param invoiceMap
	 * @return
	 */
	public static boolean isPersonInvoice(Map<String, Object> invoiceMap) {
        // The cast needs invoice_type to be a Long in the flattened map.
        Long invoiceType = (Long)invoiceMap.get("invoice_type");
        
        // 二手车发票不按个人发票处理
        if(InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)){
            return false;
        }
        // Only types that need checking can be personal; every other type returns false.
        if(InputInvoiceTypeEnum.needCheck(invoiceType)){
        	String buyerTaxNo = (String) invoiceMap.get("buyer_tax_no");
        	String buyerName = (String) invoiceMap.get("buyer_name");
			
			// A non-blank buyer tax number shaped like neither an identity number nor a phone
			// number marks an organisation; a blank one falls through to the name checks.
			if (StringUtils.isNotBlank(buyerTaxNo) && !IDENTITY_NO_PATTERN.matcher(buyerTaxNo).matches() && !PHONE_PATTERN.matcher(buyerTaxNo).matches()) {
                //非 个人税号与手机 号码
                return false;
            }
			// A name ending in 店 with three characters passes, while a six-character one is
			// treated as an organisation by the short-suffix pattern.
			if(StringUtils.isNotBlank(buyerName) && (ANY_POSITION.matcher(buyerName).matches() || END_WITH.matcher(buyerName).matches() ||
                    (buyerName.length() > 5 && END_WITH_LESS_5.matcher(buyerName).matches()))){
				return false;
			}
            
            // Reached when neither the tax number nor the name shows an organisation.
            return true;
        }
        return false;
    }

	/**
	 * 判断是否是税务局黑名单发票
	 * @param invoiceMap
	 * @return 返回null表示发票不为黑名单，否则返回黑名单的描述
	 */
	public static String isTaxBlackListInvoice(Map<String, Object> invoiceMap) {
		// The seller tax number is used first, then saler_id_no; with neither, no lookup runs and
		// null is returned.
		String salerTaxNo = (String) invoiceMap.get("saler_tax_no");
		if (StringUtils.isEmpty(salerTaxNo)) {
			salerTaxNo = (String) invoiceMap.get("saler_id_no");
			if (StringUtils.isEmpty(salerTaxNo)) {
				return null;
			}
		}

		QFilter blackListFilter = new QFilter("tax_payer_no", "=", salerTaxNo);
		// Rows whose black_list_type is "4" are excluded from the match.
		QFilter blacklistTypeFilter = new QFilter("black_list_type", "!=", "4");
		// Only one matching row is read, giving case_detail and case_nature for the message.
		DynamicObject blackListData = QueryServiceHelper.queryOne("rim_black_list_data", "case_detail, case_nature", new QFilter[] {blackListFilter, blacklistTypeFilter});
		if (!ObjectUtils.isEmpty(blackListData)) {
			return getFormatInfo(blackListData);
		}
		return null;
	}

	/**
	 * 格式化失信纳税人信息
	 * @param blackListData
	 * @return
	 */
	private static String getFormatInfo(DynamicObject blackListData) {
		String caseDetail = blackListData.getString("case_detail");
		String caseNature = blackListData.getString("case_nature");
		StringBuilder sb = new StringBuilder();
		// When case_nature is set it names the case directly and the full case_detail follows as
		// the explanation.
		if (StringUtils.isNotBlank(caseNature)) {
			sb.append("销方为税局公示的涉“").append(caseNature).append("”违法失信纳税人");
			if (StringUtils.isNotBlank(caseDetail)) {
				sb.append('：').append(caseDetail);
			}
			return sb.toString();
		} else {
			// Without case_nature the title is the text before 经国家 and the content the text after
			// the last 主要存在以下问题:, for example detail "A经国家…主要存在以下问题:B" gives title A and content
			// B.
			String title = StringUtils.substringBefore(caseDetail, "经国家");	//标题
			String content = StringUtils.substringAfterLast(caseDetail, "主要存在以下问题:");	//错误内容

			if (StringUtils.isNotBlank(title)) {
				sb.append("销方为税局公示的涉“").append(title).append("”违法失信纳税人");
				if (StringUtils.isNotBlank(content)) {
					sb.append('：').append(content);
				}
			} else {
				// Without a title the message has no quoted case name but still appends the
				// content when present.
				sb.append("销方为税局公示的涉违法失信纳税人");
				if (StringUtils.isNotBlank(content)) {
					sb.append('：').append(content);
				}
			}
			return sb.toString();
		}
	}

	/**
	 * 验票完成后修改对应单据的删除状态，
	 * 配置verify_save为0且errorLevel为0时不修改
	 */
	public static void updateDataStatus(String errorLevel, String serialNo, Long invoiceType, Boolean flag){
		logger.info("updateDataStatus serialNo:{}, boolean flag:{}",serialNo, flag);
        // Nothing happens without a serial number, an invoice type, or when flag is false.
        if (StringUtils.isEmpty(serialNo) || invoiceType == null
                || !flag) {
            return;
        }

        String verifySaveFlag = RimConfigUtils.getConfig("verify_save");

        // Updates are skipped only when verify_save is "0" and errorLevel is "0"; any other
        // combination updates.
        boolean checkFlag = "0".equals(verifySaveFlag) && "0".equals(errorLevel);
		if (!checkFlag) {
        	// The per-type detail record, the main record and the unchecked record are each
        	// updated by the same serial number.
        	updateInvoiceDelStatus(serialNo, InputInvoiceTypeEnum.getEntity(invoiceType));
        	updateInvoiceDelStatus(serialNo, "rim_invoice");
        	updateInvoiceDelStatus(serialNo, "rim_invoice_uncheck");
		}
	}
	/**
	 * 更新发票单据的删除状态
	 */
	public static void updateInvoiceDelStatus(String serialNo, String entityName){
		QFilter filter = new QFilter("serial_no", "=", serialNo);
		String fields = MetadataUtil.getFields(entityName);
		// All matching rows are loaded, but only the first is changed.
		DynamicObject[] invoiceCollection = BusinessDataServiceHelper.load(entityName, fields, new QFilter[] { filter });
		if(invoiceCollection == null || invoiceCollection.length <=0){
			return;
		}
		DynamicObject detailObj = invoiceCollection[0];
		String delete = detailObj.getString("delete");

		// A record whose delete value is "3" keeps that value.
		if("3".equals(delete)){
			// 状态为3时不修改
			return;
		}
		// Any other delete value, including empty, becomes "1" and is saved at once.
		detailObj.set("delete", "1");
		SaveServiceHelper.save(new DynamicObject[] { detailObj });
	}

	

}
