/*
 * Connects the invoice deduction workflow to a remote tax service, and reads history from local
 * invoice records. Each remote method follows the same steps: check taxNo, get a fresh client from
 * newInstance, post to a named endpoint with orgId and taxNo, log the reply, and turn a null reply
 * into an error object. Several status methods then replace the reply's data with a standard
 * object that holds a createTjbbStatus code and permission flags. Statistic creation and
 * confirmation run in a fixed order: look up the current tax period, submit with a batchNo, then
 * at once query the status with that same batchNo. Invoice selection is split across two calls:
 * gxInvoices sends the rows, and gxInvoicesQuery reads back each invoice's result and sorts it
 * into success, fail and handling lists.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.AisinoService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Apart from the static logger, the only state an instance uses is the inherited orgId set by the
 * constructor. Each method builds its own client, so calls do not share a connection object.
 */
public class AisinoDeductService extends DeductService {

    private static Log LOGGER = LogFactory.getLog(AisinoDeductService.class);

    /**
     * Column list given to QueryServiceHelper.query in queryHistoryStatistics, so the rows handed
     * to the converter carry just these fields.
     */
    private static final String SELECT_FILED = "invoice_code,invoice_no,invoice_date,invoice_amount,effective_tax_amount,total_tax_amount," +
            "saler_name,buyer_tax_no,buyer_name,invoice_type,invoice_status,manage_status,deduction_purpose," +
            "tax_period,authenticate_time,authenticate_flag,select_time,not_deductible_type";

    public AisinoDeductService(Long orgId) {
        // orgId is sent together with the tax number on every postAppJson call this instance
        // makes.
        this.orgId = orgId;
    }

    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        // Sends an empty body to the timeQuery endpoint. Any exception is logged and ends in a
        // null return, so callers must handle null as well as a failed reply.
        try {
            AisinoService service = AisinoService.newInstance();
            JSONObject param = new JSONObject();
            JSONObject resultJson = service.postAppJson("jx.rz.info.timeQuery", orgId, taxNo, param);
            LOGGER.info("同步获取税期结果返回:{}", resultJson);
            if (ResultContant.isSuccess(resultJson)) {
                JSONObject data = resultJson.getJSONObject("data");
                if (data != null) {
                    String ssq = data.getString("dqssq");
                    if (StringUtils.isNotEmpty(ssq)) {
                        // Joins dqssq, gxkssj and ssqjssj with semicolons. For example, dqssq
                        // 202403 with the time strings A and B gives 202403;A;B.
                        String ssqs = ssq + ";" + data.getString("gxkssj") + ";" + data.getString("ssqjssj");
                        // Both derived keys go into the data object held inside resultJson, so the
                        // returned reply keeps the raw fields and gains taxPeriod and skssq. This
                        // happens only when dqssq is non-empty.
                        data.put("taxPeriod", ssq);
                        data.put("skssq", ssqs);
                    }
                }
            }
            return resultJson;
        } catch (Exception e) {
            LOGGER.error("同步获取税期失败:" + taxNo, e);
        }
        return null;
    }

    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        // A blank tax number fails before any remote call and returns the TAX_NO_NULL error
        // object. The other remote methods here check taxNo the same way.
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        LOGGER.info("航信发票下载参数:{}", bodyJson);
        AisinoService service = AisinoService.newInstance();
        // bodyJson, including taxNo, is forwarded unchanged as the request body.
        JSONObject resultJson = service.postAppJson("jx.rz.invoices.mainQuery.new", orgId, taxNo, bodyJson);
        LOGGER.info("航信发票下载结果返回:{}", resultJson);
        if (resultJson == null) {
            // Only a null reply is replaced. A non-null reply, successful or not, goes back to the
            // caller without reshaping.
            return ResultContant.createJSONObject("0202", "获取发票失败");
        }

        return resultJson;
    }

    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        AisinoService service = AisinoService.newInstance();
        // The stateQuery reply is reshaped only when it is successful and has a data object.
        // Otherwise it is returned exactly as received.
        JSONObject resultJson = service.postAppJson("jx.rz.info.stateQuery", orgId, taxNo, bodyJson);
        LOGGER.info("航信查询统计表返回:{}", resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", "获取统计表失败");
        }
        if (ResultContant.isSuccess(resultJson)) {
            JSONObject data = resultJson.getJSONObject("data");
            // errcode and description start as success values and change only for a 99 flag. When
            // data is present they overwrite the reply's own errcode and description.
            String errcode = "0000";
            String description = "统计成功";
            if (data != null) {
                JSONObject standardData = new JSONObject();
                String taxPeriod = data.getString("dqssq");
                standardData.put("taxPeriod", taxPeriod);
                standardData.put("tjInfo", data.getString("tjjg"));
                standardData.put("applyTime", data.getString("sqtjsj"));
                standardData.put("createTjbbStatus", data.getString("tjwcsj"));
                String createTjbbStatus = "";
                String updateTime = "";
                // Defaults before the tjbz checks: isAllowQxTj and isAllowGxInvoice true,
                // isAllowQrtj false. An unknown tjbz keeps these defaults with an empty status and
                // updateTime.
                boolean isAllowQxTj = true;
                boolean isAllowQrtj = false;
                boolean isAllowGxInvoice = true;
                boolean allowChangeSsqBySeason = false;
                String tjbz = data.getString("tjbz");//统计标志
                String qmbz = data.getString("qmbz");//确认勾选签名标识
                String sqtjsj = data.getString("sqtjsj");//申请统计时间
                String tjwcsj = data.getString("tjwcsj");//统计完成时间
                String qrqmsj = data.getString("qrqmsj");//确认签名勾选时间
                String failReason = data.getString("failReason");//错误码
                // tjbz 00 gives status 01, and 01 gives 21 with all three flags off. For tjbz 04
                // the status depends on qmbz. For example, tjbz 04 with qmbz 01 gives status 05
                // with updateTime taken from qrqmsj.
                if ("00".equals(tjbz)) {
                    createTjbbStatus = "01";
                    isAllowQxTj = false;
                } else if ("01".equals(tjbz)) {
                    createTjbbStatus = "21";
                    isAllowQrtj = false;
                    isAllowGxInvoice = false;
                    isAllowQxTj = false;
                    updateTime = sqtjsj;
                } else if ("04".equals(tjbz)) {//统计完成
                    // This is set before the qmbz checks, so qmbz 00, 02 and 99 report the
                    // completion time. Only qmbz 01 replaces it.
                    updateTime = tjwcsj;
                    if ("00".equals(qmbz)) {
                        createTjbbStatus = "02";
                        isAllowQrtj = true;
                        isAllowGxInvoice = false;
                    } else if ("02".equals(qmbz)) {//确认勾选失败
                        createTjbbStatus = "03";
                        isAllowQrtj = false;
                        isAllowGxInvoice = false;
                    } else if ("01".equals(qmbz)) {//确认勾选成功
                        createTjbbStatus = "05";
                        isAllowQrtj = false;
                        isAllowGxInvoice = false;
                        updateTime = qrqmsj;
                    } else if ("99".equals(qmbz)) {//其他失败
                        errcode = "0299";
                        description = "获取确认统计表标识异常，请重试";
                    }
                } else if ("05".equals(failReason)) {
                    createTjbbStatus = "22";
                    isAllowQxTj = false;
                    isAllowQrtj = false;
                } else if ("99".equals(tjbz)) {
                    errcode = "0299";
                    description = "获取统计表标识异常，请重试";
                }

                // allowChangeSsqBySeason is never changed in this method, so it is always reported
                // as false.
                standardData.put("allowChangeSsqBySeason", allowChangeSsqBySeason);
                standardData.put("createTjbbStatus", createTjbbStatus);
                standardData.put("isAllowQxTj", isAllowQxTj);
                standardData.put("isAllowQrtj", isAllowQrtj);
                standardData.put("isAllowGxInvoice", isAllowGxInvoice);
                standardData.put("updateTime", updateTime);

                resultJson.put("errcode", errcode);
                resultJson.put("description", description);
                // The standard object replaces the remote data entirely, so callers see only these
                // keys inside data.
                resultJson.put("data", standardData);
            }
        }
        return resultJson;
    }

    @Override
    public JSONObject queryStatisticTable(JSONObject param) {
        // batchNo is checked before taxNo, so a request missing both reports the batch error.
        if (StringUtils.isEmpty(param.getString("batchNo"))) {
            return ResultContant.createJSONObject("0202", "批次号不能为空");
        }
        String taxNo = param.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        AisinoService service = AisinoService.newInstance();
        // param is sent to statQuery unchanged. createStatisticTable calls this method right after
        // a successful submission, passing batchNo, taxNo and tjbz.
        JSONObject resultJson = service.postAppJson("jx.rz.cert.statQuery", orgId, taxNo, param);
        LOGGER.info("航信查询统计表返回:" + resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", "获取统计表失败");
        }
        if (ResultContant.isSuccess(resultJson)) {
            JSONObject data = resultJson.getJSONObject("data");
            String errcode = "0000";
            String description = "统计成功";
            if (data != null) {
                JSONObject standardData = new JSONObject();
                String taxPeriod = data.getString("ssq");
                standardData.put("taxPeriod", taxPeriod);
                standardData.put("tjInfo", data.getString("tjjg"));
                standardData.put("applyTime", data.getString("tjsj"));
                standardData.put("createTjbbStatus", data.getString("tjsj"));

                String createTjbbStatus = "";
                String updateTime = "";
                boolean isAllowQxTj = true;
                boolean isAllowQrtj = false;
                boolean isAllowGxInvoice = true;
                // isFinish becomes true only when failReason is 01. Every other path reports
                // false.
                boolean isFinish = false;
                boolean allowChangeSsqBySeason = false;

                String tjzt = data.getString("tjzt");//统计状态
                String sqtjsj = data.getString("tjsj");//申请统计时间
                String failReason = data.getString("failReason");//错误码
                // tjzt 0 gives status 01. For tjzt 1, ssq is compared with the current month
                // formatted as yyyyMM: an equal value gives status 03 with isAllowQrtj and
                // isAllowGxInvoice off.
                if ("0".equals(tjzt)) {//统计中
                    createTjbbStatus = "01";
                    isAllowQxTj = false;
                } else if ("1".equals(tjzt)) {
                    //获取当前月
                    String curTaxPeriod = DateUtils.format(new Date(), "yyyyMM");
                    //返回的税期与当前月相同
                    if (taxPeriod.equals(curTaxPeriod)) {
                        createTjbbStatus = "03";
                        isAllowQrtj = false;
                        isAllowGxInvoice = false;
                    } else {
                        // Any ssq other than the current month, such as an earlier one, gives
                        // status 02 and turns isAllowQrtj on.
                        createTjbbStatus = "02";
                        isAllowQrtj = true;
                        isAllowGxInvoice = false;
                    }
                    updateTime = sqtjsj;
                }

                // The failReason checks run after the tjzt checks and override them. For example,
                // tjzt 1 with failReason 00 ends as status 21 with all flags off. Codes 02, 03,
                // 04, 06 and 99 change only errcode and description.
                if ("01".equals(failReason)) {
                    isFinish = true;
                } else if ("05".equals(failReason)) {
                    createTjbbStatus = "22";
                    isAllowQxTj = false;
                    isAllowQrtj = false;
                } else if ("00".equals(failReason)) {//已提交统计，处理中
                    createTjbbStatus = "21";
                    isAllowQrtj = false;
                    isAllowGxInvoice = false;
                    isAllowQxTj = false;
                    updateTime = sqtjsj;
                } else if ("02".equals(failReason)) {
                    errcode = "0202";
                    description = "该企业当期已统计，请核实后再操作";
                } else if ("03".equals(failReason)) {
                    errcode = "0203";
                    description = "转登记纳税人不能统计";
                } else if ("04".equals(failReason)) {
                    errcode = "0204";
                    description = "企业未统计，撤销统计无效";
                } else if ("06".equals(failReason)) {
                    errcode = "0206";
                    description = "提交认证所属期与当前属期不符";
                } else if ("99".equals(failReason)) {
                    errcode = "0299";
                    description = "其他异常";
                }
                standardData.put("createTjbbStatus", createTjbbStatus);
                standardData.put("isFinish", isFinish);
                standardData.put("allowChangeSsqBySeason", allowChangeSsqBySeason);
                standardData.put("isAllowQxTj", isAllowQxTj);
                standardData.put("isAllowQrtj", isAllowQrtj);
                standardData.put("isAllowGxInvoice", isAllowGxInvoice);
                standardData.put("updateTime", updateTime);

                resultJson.put("errcode", errcode);
                resultJson.put("description", description);
                resultJson.put("data", standardData);
            }
        }
        return resultJson;
    }

    /**
     * 统计(或取消统计)
     */
    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        AisinoService service = AisinoService.newInstance();
        // The current period is looked up through syncGetTaxperiod before anything is submitted.
        // An empty result stops the call with 0201, and no statRequest is sent.
        String taxperiod = syncGetTaxperiod(taxNo);
        if (StringUtils.isEmpty(taxperiod)) {
            return ResultContant.createJSONObject("0201", "获取当前税期失败");
        }
        LOGGER.info("航信申请统计表参数:{}", bodyJson);
        JSONObject param = new JSONObject();
        // The same batchNo goes into the submission and into the follow-up status query, which
        // links the two calls.
        String batchNo = bodyJson.getString("batchNo");
        param.put("batchNo", batchNo);
        // Only batchNo, the looked-up period as tjssq and the caller's tjbz are sent. No other
        // bodyJson key is forwarded.
        param.put("tjssq", taxperiod);
        param.put("tjbz", bodyJson.getString("tjbz"));
        JSONObject resultJson = service.postAppJson("jx.rz.cert.statRequest", orgId, taxNo, param);
        LOGGER.info("航信申请统计表返回:{}", resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", "生成/取消统计表失败,请重新查询统计表");
        }
        // A successful submission's reply is replaced by the reshaped statQuery result. A failed
        // submission's reply is returned unchanged.
        if (ResultContant.isSuccess(resultJson)) {
            JSONObject queryParam = new JSONObject();
            queryParam.put("batchNo", batchNo);
            queryParam.put("taxNo", taxNo);
            queryParam.put("tjbz", bodyJson.getString("tjbz"));
            resultJson = queryStatisticTable(queryParam);
        }
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", "生成/取消统计表失败,请重新查询统计表");
        }
        return resultJson;
    }

    /**
     * 取消统计
     */
    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        // Any difference from a create request comes only from the tjbz value the caller puts in
        // bodyJson, because the code path is the same.
        return createStatisticTable(bodyJson);
    }

    @Override
    public JSONObject confirmStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        AisinoService service = AisinoService.newInstance();
        // Same period lookup as createStatisticTable, except that a failure here reports 0202
        // instead of 0201.
        String taxperiod = syncGetTaxperiod(taxNo);
        if (StringUtils.isEmpty(taxperiod)) {
            return ResultContant.createJSONObject("0202", "获取当前税期失败");
        }
        // 日志中不输出确认密码
        JSONObject logParam = (JSONObject) bodyJson.clone();
        logParam.remove("confirmSecret");
        logParam.remove("password");
        LOGGER.info("航信确认统计表参数:{}", logParam);
        JSONObject param = new JSONObject();
        String batchNo = bodyJson.getString("batchNo");
        param.put("batchNo", batchNo);
        param.put("rzssq", taxperiod);
        // qrbz is fixed at 1, and the looked-up period goes out as rzssq.
        param.put("qrbz", "1");
        // confirmSecret takes priority. password fills qrmm only when confirmSecret is null, and
        // if both are missing, qrmm is null.
        param.put("qrmm", Optional.ofNullable(bodyJson.getString("confirmSecret")).orElseGet(() -> bodyJson.getString("password")));
        JSONObject resultJson = service.postAppJson("jx.rz.cert.certRequest", orgId, taxNo, param);
        LOGGER.info("航信确认统计表返回:{}", resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", "确认统计表失败");
        }
        if (ResultContant.isSuccess(resultJson)) {
            JSONObject queryParam = new JSONObject();
            queryParam.put("batchNo", batchNo);
            queryParam.put("taxNo", taxNo);
            // A successful confirmation is followed at once by certQuery with the same batchNo and
            // taxNo, and that reshaped reply is returned.
            resultJson = queryConfirmStatisticTable(queryParam);
        }
        return resultJson;
    }

    @Override
    public JSONObject queryConfirmStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // Here taxNo is checked before batchNo, the reverse of queryStatisticTable. A missing
        // batch gives 0201.
        if (StringUtils.isEmpty(bodyJson.getString("batchNo"))) {
            return ResultContant.createJSONObject("0201", "查询批次号不能为空");
        }
        AisinoService service = AisinoService.newInstance();
        JSONObject resultJson = service.postAppJson("jx.rz.cert.certQuery", orgId, taxNo, bodyJson);
        LOGGER.info("航信查询确认统计表返回:" + resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", "查询确认统计表失败,请重新查询统计表");
        }
        if (ResultContant.isSuccess(resultJson)) {
            JSONObject data = resultJson.getJSONObject("data");
            String failReason = data.getString("failReason");
            String errcode = "0000";
            String description = "认证成功";
            boolean isFinish = false;
            String createTjbbStatus = "";
            // failReason 01 and 02 both count as finished with status 05, and 00 means still
            // running with status 24. Each other listed code sets only errcode and description,
            // leaving the status empty and isFinish false. An unlisted code keeps the success
            // errcode.
            if ("01".equals(failReason) || "02".equals(failReason)) {//确认统计成功
                createTjbbStatus = "05";
                isFinish = true;
            } else if ("00".equals(failReason)) {//确认统计中
                createTjbbStatus = "24";
            } else if ("03".equals(failReason)) {
                errcode = "0203";
                description = "转登记纳税人不能统计";
            } else if ("04".equals(failReason)) {
                errcode = "0204";
                description = "企业未认证，撤销认证无效";
            } else if ("05".equals(failReason)) {
                errcode = "0205";
                description = "没有符合条件的记录";
            } else if ("06".equals(failReason)) {
                errcode = "0206";
                description = "提交认证所属期与当前属期不符";
            } else if ("07".equals(failReason)) {
                errcode = "0207";
                description = "当期未到申报期，不能认证";
            } else if ("08".equals(failReason)) {
                errcode = "0208";
                description = "确认签名密码错误";
            } else if ("09".equals(failReason)) {
                errcode = "0209";
                description = "综合服务平台未设置确认密码";
            } else if ("99".equals(failReason)) {
                errcode = "0299";
                description = "其他异常";
            }

            // The remote data is replaced by this two-key object, so none of its original fields
            // reach the caller.
            JSONObject rtnData = new JSONObject();
            rtnData.put("createTjbbStatus", createTjbbStatus);
            rtnData.put("isFinish", isFinish);
            resultJson.put("errcode", errcode);
            resultJson.put("description", description);
            resultJson.put("data", rtnData);
        }
        return resultJson;
    }

    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // taxPeriod is not checked. It is written into every row as sqskssq.
        String taxperiod = bodyJson.getString("taxPeriod");
        JSONArray invoices = bodyJson.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject("0202", "参数错误");
        }
        JSONObject aisinoParam = new JSONObject();
        aisinoParam.put("batchNo", bodyJson.getString("batchNo"));
        aisinoParam.put("taxNo", taxNo);
        // rzlx defaults to 1 and becomes 3 only when billType is 1. Rows of type 3 carry jkshm
        // taken from invoiceNo and have no fpdm or fphm.
        String rzlx = "1";
        if ("1".equals(bodyJson.getString("billType"))) {
            rzlx = "3";
        }
        aisinoParam.put("rzlx", rzlx);
        // deductibleMode is resolved once into a pair. Its left value fills gxzt and its right
        // value fills yt in every row, so one call applies a single mode to all invoices.
        Pair<String, String> deductionPurposeMap = DeductionConstant.getDeductionPurpose(bodyJson.getString("deductibleMode"));
        JSONArray data = new JSONArray();
        JSONObject newInvoice = null;
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            newInvoice = new JSONObject();
            if ("3".equals(rzlx)) {
                newInvoice.put("jkshm", invoice.get("invoiceNo"));
            } else {
                newInvoice.put("fpdm", invoice.get("invoiceCode"));
                newInvoice.put("fphm", invoice.get("invoiceNo"));
            }
            newInvoice.put("kprq", invoice.get("invoiceDate"));
            newInvoice.put("fplx", HolytaxInvoiceTypeEnum.getHolytaxType(invoice.getLong("invoiceTypeLong")));
            // Both amounts pass through BigDecimalUtil.format: yxse from effectiveTaxAmount, se
            // from totalTaxAmount.
            newInvoice.put("yxse", BigDecimalUtil.format(invoice.getBigDecimal("effectiveTaxAmount")));
            newInvoice.put("gxzt", deductionPurposeMap.getLeft());
            String yt = deductionPurposeMap.getRight();
            newInvoice.put("yt", yt);
            // bdkyy is added only when yt is 2, copied from the invoice's notDeductibleType.
            if ("2".equals(yt)) {
                newInvoice.put("bdkyy", invoice.getString("notDeductibleType"));
            }
            newInvoice.put("se", BigDecimalUtil.format(invoice.getBigDecimal("totalTaxAmount")));
            newInvoice.put("sqskssq", taxperiod);
            data.add(newInvoice);
        }
        // contentRows is the number of rows built, which equals the size of the invoices array.
        aisinoParam.put("contentRows", data.size());
        aisinoParam.put("data", data);
        AisinoService service = AisinoService.newInstance();
        // The reply is returned without reshaping. The outcome for each invoice is read back with
        // gxInvoicesQuery.
        JSONObject resultJson = service.postAppJson("jx.rz.select.request", orgId, taxNo, aisinoParam);
        LOGGER.info("航信勾选发票申请结果返回:" + resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", "勾选发票失败");
        }
        return resultJson;
    }

    /**
     * 勾选发票结果查询结果返回
     */
    @Override
    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        AisinoService service = AisinoService.newInstance();
        // bodyJson is forwarded unchanged to the select.query endpoint.
        JSONObject resultJson = service.postAppJson("jx.rz.select.query", orgId, taxNo, bodyJson);
        LOGGER.info("航信勾选发票查询结果返回:" + resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", "查询勾选发票结果失败");
        }
        if (ResultContant.isSuccess(resultJson)) {
            JSONObject data = resultJson.getJSONObject("data");
            // On success, each entry of invoicesData is renamed into the caller's invoice keys and
            // sorted by its failReason.
            JSONArray invoicesData = data.getJSONArray("invoicesData");
            JSONArray success = new JSONArray();
            JSONArray fail = new JSONArray();
            JSONArray handling = new JSONArray();
            for (int i = 0; i < invoicesData.size(); i++) {
                JSONObject invoice = invoicesData.getJSONObject(i);
                JSONObject invoiceParam = new JSONObject();
                // An entry with a jkshm is reported with an empty invoiceCode and jkshm as
                // invoiceNo. This mirrors how gxInvoices builds rows when rzlx is 3.
                if (StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
                    invoiceParam.put("invoiceCode", "");
                    invoiceParam.put("invoiceNo", invoice.get("jkshm"));
                } else {
                    invoiceParam.put("invoiceCode", invoice.get("fpdm"));
                    invoiceParam.put("invoiceNo", invoice.get("fphm"));
                }
                invoiceParam.put("invoiceDate", invoice.get("kprq"));
                invoiceParam.put("effectiveTaxAmount", invoice.get("yxse"));
                invoiceParam.put("selectDate", invoice.get("wcsj"));
                invoiceParam.put("deductionPurpose", invoice.get("yt"));
                invoiceParam.put("authenticateFlag", invoice.get("gxzt"));
                invoiceParam.put("notDeductibleType", invoice.get("bdkyy"));
                String selectResult = "";
                String failReason = invoice.getString("failReason");
                // Mapping from failReason to selectResult: 01 and 11 give 1, and 02 to 05 keep
                // their digit. 06 gives 10, 07 gives 21, 08 gives 18, 09 gives 20, 10 gives 35, 12
                // gives 31, 13 gives 8 and 99 gives 34. An unlisted code leaves it empty.
                if ("01".equals(failReason) || "11".equals(failReason)) {
                    selectResult = "1";
                } else if ("02".equals(failReason)) {
                    selectResult = "2";
                } else if ("03".equals(failReason)) {
                    selectResult = "3";
                } else if ("04".equals(failReason)) {
                    selectResult = "4";
                } else if ("05".equals(failReason)) {
                    selectResult = "5";
                } else if ("06".equals(failReason)) {
                    selectResult = "10";
                } else if ("07".equals(failReason)) {
                    selectResult = "21";
                } else if ("08".equals(failReason)) {
                    selectResult = "18";
                } else if ("09".equals(failReason)) {
                    selectResult = "20";
                } else if ("10".equals(failReason)) {
                    selectResult = "35";
                } else if ("12".equals(failReason)) {
                    selectResult = "31";
                } else if ("13".equals(failReason)) {
                    selectResult = "8";
                } else if ("99".equals(failReason)) {
                    selectResult = "34";
                }
                invoiceParam.put("selectResult", selectResult);
                // Only selectResult 1 counts as success, and only 35 as handling. Every other
                // value, including the empty one, goes into fail.
                if ("1".equals(selectResult)) {
                    success.add(invoiceParam);
                } else if ("35".equals(selectResult)) {
                    handling.add(invoiceParam);
                } else {
                    fail.add(invoiceParam);
                }
            }
            // data is cleared in place, so the reply keeps none of the raw entries, only the three
            // lists.
            data.clear();
            data.put("success", success);
            data.put("fail", fail);
            data.put("handling", handling);
        }
        return resultJson;
    }

    /**
     * 查询历史统计发票信息
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod) {
        // Reads local rim_invoice records instead of calling the remote service. The filters keep
        // deduction invoice types, authenticate_flag 1, 2 or 3, the given buyer tax number and the
        // given period.
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionTypes());
        // taxPeriod is parsed with the pattern yyyy-MM, and the resulting Date is matched against
        // tax_period by equality.
        Date taxperiod = DateUtils.stringToDate(taxPeriod, "yyyy-MM");
        QFilter taxPeriodFilter = new QFilter("tax_period", "=", taxperiod);
        QFilter buyerTaxNoFilter = new QFilter("buyer_tax_no", "=", taxNo);
        QFilter authenticateFlagFilter = new QFilter("authenticate_flag", "in", new String[]{"1", "2", "3"});
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", SELECT_FILED,
                new QFilter[]{invoiceTypeFilter, authenticateFlagFilter, buyerTaxNoFilter, taxPeriodFilter});
        JSONObject result = ResultContant.createSuccessJSONObject();
        // The data array is added only when rows are found. With no match the success object has
        // no data key at all.
        if (!CollectionUtils.isEmpty(collection)) {
            JSONArray invoices = new JSONArray();
            for (DynamicObject dynamicObject : collection) {
                invoices.add(InvoiceConvertService.convertInviceMainInfo(dynamicObject));
            }
            result.put("data", invoices);
        }
        // saveFlag is set to 0 on every call, whether or not rows were found.
        result.put("saveFlag", "0");
        return result;
    }

    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
        // queryStatistics is ignored, so both overloads return the same result for the same tax
        // number and period.
        return queryHistoryStatistics(taxNo, taxPeriod);
    }
}
