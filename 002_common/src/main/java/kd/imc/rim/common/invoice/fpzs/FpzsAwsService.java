/*
 * Receives invoice-link requests from the AWS side for expense bills and vouchers and turns them
 * into local saves and deletes. Each request map is serialized to fastjson, checked for emptiness,
 * then handed to ExpenseService or VoucherService, and every handled request except an
 * empty-parameter call, a blank delete bill number or an uncaught exception ends with a row in
 * rim_receive_message. AWS invoice serial numbers are first translated to local ones through the
 * rim_invoice_serial table. Numbers not found there are fetched from the AWS query service with a
 * token and saved on a shared six-thread pool, after which the new mappings are written back in
 * the background.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.save.InvoiceSaveCallable;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * AWS发票同步服务
 *
 */
public class FpzsAwsService {

    private static final Log logger = LogFactory.getLog(FpzsAwsService.class);

    /**
     * Static, so every instance shares these six workers; the batch size of 6 used by wait matches
     * this pool size.
     */
    private static ThreadPool saveThreadPool = ThreadPools.newFixedThreadPool("InvoiceSaveService",6);

    /**
     * 更新单据关联的发票信息
     */
    public Map<String, Object> update(Map<String, Object> param) {
        // A null or empty map returns the PARAM_NULL result before anything is logged or saved.
        if(param == null||param.isEmpty()) return  ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),ErrorType.PARAM_NULL.getName());
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        String errorMsg="";
        String json = SerializationUtils.toJsonString(param);
        JSONObject reqParamJSON = JSONObject.parseObject(json);
        String coverBase64 = reqParamJSON.getString("coverBase64");
        // coverBase64 is taken out before logging, so neither the info log nor the saved log row
        // carries it.
        reqParamJSON.remove("coverBase64");
        logger.info("FpzsAwsService-update:" + reqParamJSON);
        String ticketParam = reqParamJSON.getString("ticketParam");
        String billNumber = reqParamJSON.getString("billNumber");
        String bxdKey = reqParamJSON.getString("bxd_key");
        String status = reqParamJSON.getString("invoiceStatus");
        String invoiceData = reqParamJSON.getString("invoiceData");
        String coverFileType = reqParamJSON.getString("coverFileType");
        String coverNumber = reqParamJSON.getString("coverNumber");
        String reimbursingId = reqParamJSON.getString("reimbursingId");
        Long orgId = reqParamJSON.getLong("orgId");
        RequestContext request = RequestContext.get();
        //单据查验 修改状态
        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(bxdKey);
        dto.setExpenseNum(billNumber);
        dto.setResource("4");
        // The entity is resolved from bxd_key, not from billNumber; an empty entityId also skips
        // the reimbursing-id lookup below.
        String entityId = ExpenseConstant.getExpenseEntityId(bxdKey,null);
        String expense_type="";
        // Expense type is "1" for ap_invoice, "4" for ap_finapbill, and the entity code itself for
        // any other bill, e.g. entity "er_x" gives type "er_x".
        if("ap_invoice".equals(entityId)) {
        	expense_type="1";
        } else if("ap_finapbill".equals(entityId)) {
        	expense_type="4";
        } else {
        	//其他单据直接使用实体编码
        	expense_type = entityId;
        }
        dto.setExpenseType(expense_type);
        dto.setEntityId(entityId);
        dto.setStatus(status);
        dto.setOrgId(orgId);
        dto.setReimbursingId(reimbursingId);
        // A reimbursing id is looked up only when the caller sent none and the entity was
        // resolved.
        if(!StringUtils.isEmpty(entityId) && StringUtils.isEmpty(reimbursingId)){
        	reimbursingId = ExpenseConstant.getExpenseReimbursingid(bxdKey,entityId);
        	dto.setReimbursingId(reimbursingId);
        }
        // A missing or negative orgId falls back to the caller's current org on the DTO; the
        // invoice entries and the AWS lookup still get orgId exactly as sent.
        if(dto.getOrgId() == null || dto.getOrgId() <0L) {//未传组织时取当前组织
        	dto.setOrgId(RequestContext.get().getOrgId());
        }
        List<ExpenseInvoiceDTO> invoiceList = new ArrayList<ExpenseInvoiceDTO>(8);
        List<String> serialList = new ArrayList<String>(8);
        // A JSON array text such as [{"serialNo":...}] has the key after index 0, so it is parsed
        // as objects; anything else is read as a comma-separated list of bare serial numbers.
        if(invoiceData.indexOf("serialNo")>0) {
            JSONArray array = JSONArray.parseArray(invoiceData);
            for(int i = 0 ; i < array.size(); i++) {
                JSONObject invoice = array.getJSONObject(i);
                String serialNo = invoice.getString("serialNo");
                serialList.add(serialNo);
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO(); 
                invoiceDto.setSerialNo(serialNo);
                invoiceDto.setDeductionPurpose(invoice.getString("deductionPurpose"));
                invoiceDto.setDeductionFlag(invoice.getString("deductionFlag"));
                invoiceDto.setDeductionAmount(invoice.getBigDecimal("deductionTaxAmount"));
                invoiceDto.setOutputAmount(invoice.getBigDecimal("outputAmount"));
                invoiceDto.setRemark(invoice.getString("remark"));
                invoiceDto.setEntryId(invoice.getString("entryId"));
                // Each field missing under its main key falls back to an alternate key:
                // canBeDeduction, entryAmount, outputReason.
                if(null==invoiceDto.getDeductionFlag()) invoiceDto.setDeductionFlag(invoice.getString("canBeDeduction"));
                if(null==invoiceDto.getDeductionAmount()) invoiceDto.setDeductionAmount(invoice.getBigDecimal("entryAmount"));
                if(null==invoiceDto.getOutputAmount()) invoiceDto.setOutputAmount(invoice.getBigDecimal("outputAmount"));
                if(null==invoiceDto.getRemark()) invoiceDto.setRemark(invoice.getString("outputReason"));
                invoiceDto.setOrgId(orgId);
                invoiceDto.setExtInfo(invoice.getJSONObject("extInfo"));
                invoiceList.add(invoiceDto);
            }
        } else {
            String[] serialNos = invoiceData.split(",");
            for(String serialNo: serialNos) {
            	ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO(); 
                invoiceDto.setSerialNo(serialNo);
                invoiceDto.setOrgId(orgId);
                invoiceList.add(invoiceDto);
                serialList.add(serialNo);
            }
        }
        try {
        	// Swaps each AWS serial number for the local one in place; a number with no mapping
        	// after the AWS sync becomes null on its entry.
        	Map<String, String> map = getInvoiceFromAws(orgId,serialList);
        	for(ExpenseInvoiceDTO ivnoicedto:invoiceList) {
        		ivnoicedto.setSerialNo(map.get(ivnoicedto.getSerialNo()));
        	}
            dto.setInvoiceList(invoiceList);
            // Repeats are allowed, so the same invoices may be linked to this bill again.
            dto.setAllowRepeat(true);
            ExpenseService expenseService = new ExpenseService();
            expenseService.save(dto);
        }catch(MsgException e) {
        	errorMsg = e.getErrorMsg();
        	result = ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }catch(IOException e) {
        	errorMsg =  e.getMessage();
        	// Lookup or network failures report fixed code 1001 while the log row keeps the
        	// IOException message.
        	result = ResultContant.createJSONObject("1001", "\u67e5\u8be2\u53d1\u7968\u9519\u8bef");
        }
        saveLog(billNumber,"update",reqParamJSON.toJSONString(),errorMsg);
        return result;
    }
    
    
    /**
     * 删除单据关联的发票
     */
    public Map<String, Object> delete(Map<String, Object> param) {
    	// Same empty-parameter guard as update; a blank billNumber gets the same result.
    	if(param == null||param.isEmpty()) return  ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),ErrorType.PARAM_NULL.getName());
        String json = SerializationUtils.toJsonString(param);
        logger.info("FpzsAwsService-delete:" + json);
        JSONObject reqParamJSON = JSONObject.parseObject(json);
        String billNumber = reqParamJSON.getString("billNumber");
        if(StringUtils.isEmpty(billNumber)) return  ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),ErrorType.PARAM_NULL.getName());
        
        // Here the entity is resolved from billNumber itself.
        String entityId = ExpenseConstant.getExpenseEntityId(billNumber,null);
        ExpenseDTO paramDto = new ExpenseDTO();
        paramDto.setEntityId(entityId);
        // Source "4" is only set when no entity was found; the second delete below always runs
        // with source "aws" and the same entity, so links from both sources are removed.
        if(StringUtils.isEmpty(entityId)) {//单据实体不存在时按来源4删除
        	paramDto.setResource("4");
        }
        paramDto.setExpenseId(billNumber);
        ExpenseService expenseService = new ExpenseService();
        expenseService.delete(paramDto);
        paramDto.setResource("aws");
        expenseService.delete(paramDto);
        // Only MsgException-free paths reach this log; the error text is always empty here.
        saveLog(billNumber,"delete",reqParamJSON.toJSONString(),"");
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 保存凭证关联的发票
     */
    public Map<String, Object> saveVouch(Map<String, Object> param) {
    	if(param == null||param.isEmpty()) return  ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),ErrorType.PARAM_NULL.getName());
    	
        String json = SerializationUtils.toJsonString(param);
        JSONObject reqParamJSON = JSONObject.parseObject(json);
        logger.info("FpzsAwsService-saveVouch:" + reqParamJSON);
        String billNumber = "";
        String errorMsg = "";
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        try {
        	VoucherService service = new VoucherService();
        	JSONArray serialNoArray = reqParamJSON.getJSONArray("serialNoArray");
            // A non-empty serialNoArray holds AWS numbers and is replaced by local numbers before
            // saving; the org for the AWS sync comes from the voucher info.
            if(serialNoArray!=null&&!serialNoArray.isEmpty()) {//传入的是AWS序列号，需转换为本地序列号
            	List<String> list = serialNoArray.toJavaList(String.class);
            	Long orgId = getOrgId(reqParamJSON);
            	Map<String, String> serialMap = getInvoiceFromAws(orgId,list);
            	//重新规整的序列号
            	JSONArray array = new JSONArray();
            	// The rebuilt array follows HashMap iteration order, not the input order, and
            	// omits AWS numbers that got no mapping.
            	for(Map.Entry<String, String> entry : serialMap.entrySet()) {
            		array.add(entry.getValue());
            	}
            	reqParamJSON.put("serialNoArray", array);
            }
            // billNumber stays empty in the log if the save throws.
            billNumber = service.saveVoucher(reqParamJSON);
        }catch(MsgException e) {
        	errorMsg = e.getErrorCode()+e.getErrorMsg();
        	result = ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }catch(IOException e) {
        	errorMsg = e.getMessage();
        	result = ResultContant.createJSONObject("1001", "\u67e5\u8be2\u53d1\u7968\u9519\u8bef");
        }
        saveLog(billNumber,"saveVouch",reqParamJSON.toJSONString(),errorMsg);
        return result;
    }

    /**
     * 根据凭证信息获取组织ID
     *
     * @param param JSON参数
     * @return 组织ID，无法确定时为null
     */
    private Long getOrgId(JSONObject param){
        // Tries the voucher id first and returns its org_id as soon as a gl_voucher row is found;
        // otherwise falls back to org number or tax number.
        Long orgId = null;
        JSONObject voucherInfo = param.getJSONObject("voucherInfo");
        if (voucherInfo != null) {
            String vouchId = voucherInfo.getString("vouchId");
            //根据凭证id查询
            if (!ObjectUtils.isEmpty(vouchId) && StringUtils.isNumeric(vouchId)) {
                QFilter qFilter = new QFilter("id", "=", Long.parseLong(vouchId));
                DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "id,org_id", new QFilter[]{qFilter});
                if(voucher!=null) {
                    return voucher.getLong("org_id");
                }
            }
        	String orgNumber = voucherInfo.getString("orgNumber");
            String taxNo = voucherInfo.getString("taxNo");
            Long orgByNumberOrTaxNo = TenantUtils.getOrgByNumberOrTaxNo(orgNumber, taxNo);
            // Only a positive org id is accepted; zero, negative or null leaves the result null.
            if(orgByNumberOrTaxNo!=null&&orgByNumberOrTaxNo>0) orgId = orgByNumberOrTaxNo;
        }
        return orgId;
    }

    /**
     * 删除凭证号
     */
    public Map<String, Object> deleteVouch(Map<String, Object> param) {
    	if(param == null||param.isEmpty()) return  ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),ErrorType.PARAM_NULL.getName());
    	String vouchId = "";
    	String errorMsg = "";
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        String json = SerializationUtils.toJsonString(param);
        JSONObject reqParamJSON = JSONObject.parseObject(json);
        logger.info("FpzsAwsService-deleteVouch:" + reqParamJSON);
        try {
            VoucherService service = new VoucherService();
            // The caller's map is changed: resource defaults to "4" for the first delete and is
            // then overwritten with "aws", so it holds "aws" after return.
            Object resource = param.get("resource");
            if(null==resource) param.put("resource", "4");
            vouchId = service.deleteVoucher(param);
            //再按aws来源删除
            param.put("resource", "aws");
            // The logged business id is the one returned by this second, aws-source delete.
            vouchId = service.deleteVoucher(param);
        }catch(MsgException e) {
        	errorMsg = e.getErrorMsg();
        	result = ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
        saveLog(vouchId,"deleteVouch",reqParamJSON.toJSONString(),errorMsg);
        return result;
    }
    /**
     * 根据序列号获取AWS的查询结果
     * 
     * */
    private Map<String,String> getInvoiceFromAws(Long orgId,List<String> serialList)  throws IOException{
    	// Removes every locally known number from serialList, so the caller's list keeps only
    	// numbers that had to be fetched from AWS.
    	Map<String, String> serialMap = new HashMap<>(serialList.size());
        //本地系统的发票序列号
        QFilter filter = new QFilter("aws_serial_no", "in", serialList);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice_serial","serial_no,aws_serial_no", new QFilter[]{filter});
        List<String> list = new ArrayList<String>(serialList.size());
        for(DynamicObject obj:collect) {
            String awsSerialNo = obj.getString("aws_serial_no");
            String serialNo = obj.getString("serial_no");
            // Rows with an empty local serial_no are neither mapped nor removed, so those numbers
            // are fetched from AWS again.
            if(!StringUtils.isEmpty(serialNo)) {
            	serialMap.put(obj.getString("aws_serial_no"),obj.getString("serial_no"));
                list.add(awsSerialNo);
            }
        }
        //查询Aws本地对应的序列号，没有需要调用AWS接口查询 
        serialList.removeAll(list);
        if(!serialList.isEmpty()) {
            //查询Aws同步接口,转入发票序列号关系表
            Map<String,InvoiceSaveResult> syncResult = syncInvoiceFromAws(orgId, serialList,null);
            // Runs asynchronously; the mappings used below come straight from syncResult, not from
            // the table.
            saveSerialNoSync(syncResult);
            for(Map.Entry<String, InvoiceSaveResult> entry : syncResult.entrySet()){
                InvoiceSaveResult result = entry.getValue();
                serialMap.put(entry.getKey(),result.getSerialNo());
            }
        }
        return serialMap;
    }

    /**
     * 同步查询AWS发票
     * */
    public Map<String,InvoiceSaveResult> syncInvoiceFromAws(Long orgId,List<String> awsSerialList,JSONObject businessParam) throws IOException {
    	// Returns null for a null or empty list and an empty map when the AWS call is not
    	// successful.
    	if(!CollectionUtils.isEmpty(awsSerialList)) {
        	Map<String, InvoiceSaveResult> serialMap = new HashMap<>(awsSerialList.size());
            AwsFpyService service = AwsFpyService.newInstance();
            String token = getToken(orgId);
            JSONObject param = new JSONObject();
	        param.put("serialNo", awsSerialList);
            // The caller's request context is handed to each callable so the pool threads save
            // under the same user and tenant.
            RequestContext request = RequestContext.get();
        	String url = service.getUrl("msg_query_serial",token);
	        JSONObject result = service.postAppJson(url, param.toJSONString());
            if (ResultContant.isSuccess(result)) {
                JSONArray data = result.getJSONArray("data");
                List<Future<InvoiceSaveResult>> futureList = new ArrayList<Future<InvoiceSaveResult>>(8);
                for (int i = 0; i < data.size(); i++) {
                    JSONObject invoice = data.getJSONObject(i);
                    // With an org id the invoice is saved under that org; without one the org in
                    // the AWS data is kept.
                    if(orgId!=null) {
                    	invoice.put("org_id", orgId);
                    	invoice.put("overrideOrg","1");//覆盖组织
                    }else {
                    	invoice.put("overrideOrg","0");//不覆盖组织
                    }
                    // businessParam is merged after the org fields, so it may replace them, while
                    // override is set afterwards and always ends as "1".
                    if(businessParam!=null) invoice.putAll(businessParam);
                    invoice.put("override", "1");//覆盖已存在的发票
                    InvoiceSaveCallable callable = new InvoiceSaveCallable(request, invoice);
                    futureList.add(saveThreadPool.submit(callable));
                    // Drains after every sixth index: at i = 6 the seven futures 0 to 6 are
                    // collected, at i = 12 the next six.
                    wait(futureList,serialMap,i);
                }
                //收取剩余的保存结果
                wait(futureList,serialMap,6);
                // The token is cached under rim.fpzs.token with timeout 3600, only after a
                // successful query; getTokenCache reads it back.
                CacheHelper.put("rim.fpzs.token",token,3600);
            }
        	return serialMap;
    	}
    	return null;
    }
    /**
     * With credentials configured a fresh token is requested; on MsgException the cached token is
     * used, and the error is rethrown only when the cache is empty.
     */
    private String getToken(Long orgId) throws IOException{
    	Map<String,String> configMap = getConfig(orgId);
    	AwsFpyService service = AwsFpyService.newInstance();
    	if(configMap!= null&&!configMap.isEmpty()) {
    		try {
		    	String token = service.getAccessToken(configMap.get("client_id"), configMap.get("client_secret"));
		    	return token;
    		}catch(MsgException e) {
    			logger.info("FpzsAwsService\u7ec4\u7ec7\u6ca1\u6709\u914d\u7f6e\u6388\u6743\u4fe1\u606f{}",orgId);
    			String token = getTokenCache();
    			if(!StringUtils.isEmpty(token)) return token;
    			throw e;
    		}
    	}else {
    		// Without any credentials the cached token is returned as is, which may be empty or
    		// null.
    		String token = getTokenCache();
    		return token;
    	}
    }
    private String getTokenCache() {
    	return CacheHelper.get("rim.fpzs.token");
    }
    
	/**
	 * Global dim_imc_config_fpy settings take precedence; only when they are absent is the enabled
	 * per-org cloud config loaded. With neither, an empty map is returned and getToken uses the
	 * cache.
	 */
	private Map<String,String> getConfig(Long orgId) {
		Map<String,String> map = new HashMap<String, String>(4);
		Map<String, String> cachemap = ImcConfigUtil.getValue("dim_imc_config_fpy");
        if (cachemap != null && !cachemap.isEmpty()) {
        	map.put("client_id", AwsFpyService.getValue(cachemap, "dim_imc_config_fpy_clientid", "clientid"));
        	map.put("client_secret",AwsFpyService.getValue(cachemap, "dim_imc_config_fpy_clientsecret", "clientsecret"));
        	return map;
        }
        QFilter[] filters = new QFilter[]{new QFilter("org.id", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)};
		//未配置全局参数时，按组织加载发票云配置
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("er_bd_kdinvoicecloudcfg", filters);
        if(config!=null){
        	map.put("client_id", config.getString("client_id"));
			map.put("client_secret", config.getString("client_secret"));
        	return map;
		}
		return map;
	}
	/**
	 * Orders nulls first: two nulls give 0, (null, d) gives -1, (d, null) gives 1, otherwise
	 * Date.compareTo.
	 */
	static int dateCompare(Date d1, Date d2) {
		if (d1 == null && d2 == null) {
			return 0;
		} else if (d1 == null) {
			return -1;
		} else if (d2 == null) {
			return 1;
		}
		return d1.compareTo(d2);
	}
	
    /**
     * Waits for every pending future in order and stores each result under its AWS serial number;
     * the first failure throws MsgException, leaving the remaining futures uncollected. Index 0
     * never drains.
     */
    private void wait(List<Future<InvoiceSaveResult>> futureList,Map<String, InvoiceSaveResult> serialMap,int i) {
    	if (i > 0 &&i % 6 == 0 && !futureList.isEmpty()) {
            for (Future<InvoiceSaveResult> future : futureList) {
                try {
                    InvoiceSaveResult result = future.get();
                    serialMap.put(result.getAwsSerialNo(),result);
                } catch (Exception e) {
                    logger.error("FpzsAwsService invoice save failed", e);
                    throw new MsgException(e, "发票保存失败:" + e.getMessage());
                }
            }
            // Clearing after a drain keeps the same futures from being collected twice.
            futureList.clear();
        }
    }
    /**
     * Rewrites the AWS-to-local mapping rows in a one-off background task that carries the request
     * context.
     */
    private void saveSerialNoSync(Map<String,InvoiceSaveResult> serialMap) {
        ThreadPools.executeOnceIncludeRequestContext("FpzsAwsService.saveSerialNoSync",() ->{
            //本地系统的发票序列号
            List<String> list = new ArrayList<String>(serialMap.size());
            List<DynamicObject> listObject = new ArrayList<DynamicObject>(serialMap.size());
            for(Map.Entry<String,InvoiceSaveResult> entry:serialMap.entrySet()) {
                list.add(entry.getKey());
                InvoiceSaveResult result = entry.getValue();
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_serial");
                obj.set("aws_serial_no",entry.getKey());
                obj.set("serial_no",result.getSerialNo());
                obj.set("create_time",new Date());
                listObject.add(obj);
            }
            //先删除
            QFilter filter = new QFilter("aws_serial_no", "in", list);
            DeleteServiceHelper.delete("rim_invoice_serial", new QFilter[]{filter});
            //保存序列号关系
            SaveServiceHelper.save(listObject.toArray(new DynamicObject[0]));
        });
    }

    /**
     * 保存日志
     */
    private void saveLog(String bizId,String method,String msg,String errorMsg) {
    	// Every failure inside is caught and only logged, so a failed log write never changes the
    	// result returned to the caller.
    	try {
        	RequestContext req = RequestContext.get();
            Long userId = Long.valueOf(req.getUserId());
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_receive_message");
            obj.set("class","FpzsAwsService");
            obj.set("method",method);
            obj.set("bizid",bizId);
            obj.set("createtime",new Date());
            obj.set("modifytime",new Date());
            // State "1" marks success and "0" failure; error text is cut to its first 500
            // characters, e.g. a 620-character message keeps 500.
            if(StringUtils.isEmpty(errorMsg)) {
            	obj.set("state", "1");
            }else {
            	obj.set("state", "0");
            	if(errorMsg.length()>500) {
            		obj.set("error_msg", errorMsg.substring(0, 500));
            	} else {
            		obj.set("error_msg", errorMsg);
            	}
            }
            obj.set("modifier",userId);
            obj.set("creater",userId);
            obj.set("req_msg_tag",msg);
            SaveServiceHelper.save(new  DynamicObject[]{obj});
    	}catch(Exception e) {
    		logger.error("\u4fdd\u5b58\u65e5\u5fd7\u5931\u8d25");
    	}
    }
}
