/*
 * Writes sign, unsign and voucher results back to other business systems in the background. Each
 * public method hands a task to ThreadPools with the request context and returns before that task
 * runs. The task reads a comma-separated config value and, if it has at least four parts, passes
 * the first four to DispatchServiceHelper.invokeService with a single map argument. The sign and
 * unsign lookups try a key ending in an underscore first and fall back to the key without it. The
 * voucher lookup uses one key only.
 */
package kd.imc.rim.common.expense.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

public class ExpenseCallBackService {

    private static Log LOGGER = LogFactory.getLog(ExpenseCallBackService.class);

    /**
     * 单张文件签收异步反写业务单据
     */
    public static void signInvoice(String serialNo,String originalState) {
        // The caller does not wait for the write-back, so a failure inside the task does not reach
        // the caller.
        ThreadPools.executeOnceIncludeRequestContext("ExpenseCallBackService.signFile",() -> {
            LOGGER.info("文件签收异步反写业务单据" + serialNo);
            List<String> list = new ArrayList<>(1);
            // A one-element list lets the single-number case reuse the batch dispatch and its
            // config lookup.
            list.add(serialNo);
            signInvoice(list);
        });

    }

    /**
     *   取消关联
     *  callback_unSignfile_
     * @param serialNo
     */
    private static void unSignInvoice(List<String> serialNo) {
        String configId = "callback_"+"unSignfile"+"_";
        String config = RimConfigUtils.getConfig(configId);
        // Falls back to the key without the trailing underscore only when the first lookup gives a
        // null or empty value.
        if(StringUtils.isEmpty(config)){
            config = RimConfigUtils.getConfig("callback_"+"unSignfile");
        }
        LOGGER.info("文件反签收异步反写业务单据config"+config);
        String[] configVal=config.split(",");
        // The value must have four comma-separated parts, used in order as the first four
        // arguments. For "a,b,c,d" the call is invokeService(a,b,c,d,{map}). With fewer parts
        // nothing is called and no error is raised, and extra parts are ignored.
        if(configVal.length>=4){
            Map<String, Object> map = new HashMap<>(1);
            // The whole list goes under the one key serialNo, so the target gets every number in a
            // single call.
            map.put("serialNo", serialNo);
            DispatchServiceHelper.invokeService(configVal[0],configVal[1],configVal[2],configVal[3],new Object[]{map});
        }

    }
    /**
     *   签收关联
     * callback_signfile_
     * @param serialNo
     */
    private static void signInvoice(List<String> serialNo) {
        String signFileConfig = "callback_"+"signfile"+"_";
        String config = RimConfigUtils.getConfig(signFileConfig);
        // Same key order and four-part dispatch as unSignInvoice, but using the signfile keys.
        if(StringUtils.isEmpty(config)){
            config = RimConfigUtils.getConfig("callback_"+"signfile");
        }
        LOGGER.info("文件签收异步反写业务单据config"+config);
        String[] configVal=config.split(",");
        if(configVal.length>=4){
            Map<String, Object> map = new HashMap<>(1);
            map.put("serialNo", serialNo);
            DispatchServiceHelper.invokeService(configVal[0],configVal[1],configVal[2],configVal[3],new Object[]{map});
        }
    }


    /**
     *
     * 文件反签收异步反写业务单据
     */
    public static void unSignInvoiceBatch(List<String> serialNo) {
        ThreadPools.executeOnceIncludeRequestContext("ExpenseCallBackService.unSignInvoiceBatch",() -> {
            LOGGER.info("文件反签收异步反写业务单据unSignInvoiceBatch" + serialNo);
            // An empty list causes no dispatch, only a log line.
            if (!CollectionUtils.isEmpty(serialNo)) {
                unSignInvoice(serialNo);
            } else {
                LOGGER.info("文件反签收异步反写业务单据没有关联单据" + serialNo);
            }
        });
    }

    /**
     *
     * 文件签收异步反写业务单据
     */
    public static void signInvoiceBatch(List<String> serialNo,String originalState) {
        ThreadPools.executeOnceIncludeRequestContext("ExpenseCallBackService.signInvoiceBatch",() -> {
            LOGGER.info("文件签收异步反写业务单据signInvoiceBatch" + serialNo);
            // Same empty-list guard as the unsign batch, so nothing is dispatched for an empty
            // list.
            if (!CollectionUtils.isEmpty(serialNo)) {
                signInvoice(serialNo);
            } else {
                LOGGER.info("文件签收异步反写业务单据没有关联单据" + serialNo);
            }
        });
    }

    /**
     * 接收外部系统凭证反写
     * @param param
     */
    public static void saveVoucher(Map<String, Object> param) {
        ThreadPools.executeOnceIncludeRequestContext("ExpenseCallBackService.saveVoucher",() -> {
            LOGGER.info("接收外部系统凭证反写业务系统" + param);
            if (!CollectionUtils.isEmpty(param)) {
                // Only this one key is read, with no underscore variant and no fallback.
                String configId = "callback_"+"voucher";
                String config = RimConfigUtils.getConfig(configId);
                String[] configVal=config.split(",");
                if(configVal.length>=4){
                    // The caller's map is forwarded as-is as the only argument, not wrapped under
                    // a key as in the sign paths.
                    DispatchServiceHelper.invokeService(configVal[0],configVal[1],configVal[2],configVal[3],new Object[]{param});
                }
            }
        });
    }
}
