/*
 * Syncs an external tax-risk blacklist into the rim_black_list_data entity on a schedule, or only
 * prunes that entity, depending on the deduction type. In sync mode, execute pulls pages of 500
 * records from the download_blackList service through AwsFpyService and saves each record as its
 * own row, with string fields cut to fixed maximum lengths. Once anything has been received, rows
 * created before the run started are deleted, so the new list replaces the old one. In any other
 * mode it only deletes rows whose update_date is more than 15 days old.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 同步合力中税黑名单数据的调度任务
 */
public class InvoiceBlackListSynTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(InvoiceBlackListSynTask.class);

    /**
     * Entity that both the inserts and the two delete paths work on.
     */
    private static final String RIM_BLACK_LIST = "rim_black_list_data";

    /**
     * Runs as a scheduled task; it catches its own paging failures and logs them, so a failed sync
     * still reaches the cleanup decision and the final log line.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {

        // An empty deduction type or "2" selects the full paged sync; any other value selects only
        // the 15-day pruning in the else branch.
        String dkType = DeductionConstant.getDkType();
        //维护抵扣开关 开为抵扣，则进行同步表
        if (StringUtils.isEmpty(dkType) || "2".equals(dkType)) {
            //同步黑名单数据
            Long startTime = System.currentTimeMillis();
            logger.info("[hlzsBlackList]进项发票黑名单数据同步任务执行开始... ");
            JSONObject awsResponseDataJson = null;
            // 分页查询
            int pageSize = 500;
            // pageNum moves forward only after a page has been processed, so a retry requests the
            // same page again.
            int pageNum = 1;
            // Counts the records received across all pages and decides whether the old rows may be
            // deleted afterwards.
            int synNum = 0;
            // 接口错误重试次数
            int retryNums = 0;
            // 最大错误重试次数
            int maxRetryNums = 5;
            // 同步开始时间（取整到秒），同步到数据后再删除此前的旧黑名单数据
            Date synStartDate = new Date(System.currentTimeMillis() / 1000 * 1000);
            // 单元测试只取第一页
            boolean isUnitTest = RimConfigUtils.isUnitTest();
            // synStartDate is rounded down to whole seconds, e.g. 1700000000123 becomes
            // 1700000000000, so every row this run saves has a create_date at or after the cutoff
            // and survives the later delete.
            try {
                // 分页获取合力中税黑名单
                while (true) {
                    // In unit-test mode only the first page is fetched.
                    if (isUnitTest && pageNum > 1) {
                        break;
                    }
                    Map<String, Object> requestParam = new HashMap<>(2);
                    requestParam.put("pageSize", pageSize);
                    requestParam.put("pageNum", pageNum);
                    logger.info("[hlzsBlackList]调用合力中税黑名单接口请求参数为：" + requestParam);
                    awsResponseDataJson = AwsFpyService.newInstance().postAppJson("download_blackList",
                            null, requestParam);
                    logger.info("[hlzsBlackList]调用合力中税黑名单接口返回结果为：" + awsResponseDataJson);
                    // A null or empty response ends paging at once, without using a retry.
                    if (ObjectUtils.isEmpty(awsResponseDataJson)) {
                        break;
                    }
                    JSONArray data = awsResponseDataJson.getJSONArray("data");
                    // Missing or empty data, or an errcode other than "0000", counts as a failure
                    // and the same page is requested again. retryNums is never reset, so the whole
                    // run gets at most 5 retries, not 5 per page; the sixth failure stops paging.
                    // When the last page holds exactly 500 records, the next request returns no
                    // data, and that empty page goes through this retry path before the loop ends.
                    if (data == null || data.size() <= 0 || !"0000".equals(awsResponseDataJson.getString("errcode"))) {
                        if (retryNums < maxRetryNums) {
                            retryNums++;
                            continue;
                        }
                        break;
                    }
                    JSONArray awsBlackListArray = awsResponseDataJson.getJSONArray("data");
                    logger.info("[hlzsBlackList]调用合力中税黑名单接口返回数量：" + awsBlackListArray.size());
                    DynamicObject blackListObject = null;
                    //循环遍历将合力中税返回的数据保存到表
                    for (int i = 0; i < awsBlackListArray.size(); i++) {

                        if (awsBlackListArray.getJSONObject(i) != null) {
                            // Each record has its own try, so a record that fails to map or save
                            // is logged and skipped and the rest of the page is still stored.
                            try {
                                JSONObject awsBlackListJson = awsBlackListArray.getJSONObject(i);
                                blackListObject = BusinessDataServiceHelper.newDynamicObject(RIM_BLACK_LIST);
                                String caseDetail = awsBlackListJson.getString("caseDetail");
                                // Each field is cut to a fixed column limit before it is set. Here
                                // any value of 600 characters or more keeps its first 599, e.g. a
                                // 700-character case detail is stored as 599 characters; blank or
                                // null values pass through unchanged.
                                if (!StringUtils.isBlank(caseDetail) && caseDetail.length() >= 600) {
                                    caseDetail = caseDetail.substring(0, 599);
                                }
                                blackListObject.set("case_detail", caseDetail);

                                String caseNature = awsBlackListJson.getString("caseNature");
                                if (StringUtils.isNotEmpty(caseNature) && caseNature.length() >= 80) {
                                    caseNature = caseNature.substring(0, 79);
                                }
                                blackListObject.set("case_nature", caseNature);

                                String legalCardNo = awsBlackListJson.getString("legalCardNo");
                                if (!StringUtils.isBlank(legalCardNo) && legalCardNo.length() >= 80) {
                                    legalCardNo = legalCardNo.substring(0, 79);
                                }
                                blackListObject.set("legal_card_no", legalCardNo);

                                String legalCardType = awsBlackListJson.getString("legalCardType");
                                if (StringUtils.isNotEmpty(legalCardType) && legalCardType.length() >= 20) {
                                    legalCardType = legalCardType.substring(0, 19);
                                }
                                blackListObject.set("legal_card_type", legalCardType);

                                String legalName = awsBlackListJson.getString("legalName");
                                if (StringUtils.isNotEmpty(legalName) && legalName.length() >= 50) {
                                    legalName = legalName.substring(0, 49);
                                }
                                blackListObject.set("legal_name", legalName);

                                String legalSex = awsBlackListJson.getString("legalSex");
                                if (!StringUtils.isBlank(legalSex) && legalSex.length() >= 80) {
                                    legalSex = legalSex.substring(0, 79);
                                }
                                blackListObject.set("legal_sex", legalSex);

                                String taxPayerNo = awsBlackListJson.getString("nsrsbh");
                                if (StringUtils.isNotEmpty(taxPayerNo) && taxPayerNo.length() >= 50) {
                                    taxPayerNo = taxPayerNo.substring(0, 49);
                                }
                                blackListObject.set("tax_payer_no", taxPayerNo);

                                String orgId = awsBlackListJson.getString("orgDm");
                                if (!StringUtils.isBlank(orgId) && orgId.length() >= 80) {
                                    orgId = orgId.substring(0, 79);
                                }
                                blackListObject.set("org", orgId);

                                String province = awsBlackListJson.getString("province");
                                if (StringUtils.isNotEmpty(province) && province.length() >= 50) {
                                    province = province.substring(0, 49);
                                }
                                blackListObject.set("province", province);

                                String companyName = awsBlackListJson.getString("qymc");
                                if (StringUtils.isNotEmpty(companyName) && companyName.length() >= 100) {
                                    companyName = companyName.substring(0, 99);
                                }
                                blackListObject.set("company_name", companyName);

                                String registAddress = awsBlackListJson.getString("regeditAddress");
                                if (StringUtils.isNotEmpty(registAddress) && registAddress.length() >= 150) {
                                    registAddress = registAddress.substring(0, 149);
                                }
                                blackListObject.set("regist_address", registAddress);

                                String mediumInfo = awsBlackListJson.getString("mediumInfo");
                                if (!StringUtils.isBlank(mediumInfo) && mediumInfo.length() >= 150) {
                                    mediumInfo = mediumInfo.substring(0, 149);
                                }
                                blackListObject.set("medium_info", mediumInfo);

                                // create_date is what the post-sync delete compares against
                                // synStartDate. update_date is what the 15-day pruning in the
                                // other mode compares against.
                                blackListObject.set("create_date", new Date());
                                blackListObject.set("update_date", new Date());
                                // Rows are saved one by one rather than in a batch, which is what
                                // lets the per-record catch skip just the failing record.
                                SaveServiceHelper.save(new DynamicObject[]{blackListObject});
                            } catch (Exception e) {
                                logger.error("保存合力中税黑名单出错", e);
                            }
                        }
                    }
                    // The full array size is added, including null entries and records whose save
                    // failed, so synNum can exceed the number of rows actually stored.
                    synNum += awsBlackListArray.size();
                    pageNum++;
                    // A page shorter than pageSize is taken as the last one, e.g. 320 records on
                    // page 4 ends the loop with pageNum at 5.
                    if (awsBlackListArray.size() < pageSize) {
                        break;
                    }
                }
            } catch (Exception e) {
                // An exception ends paging but keeps synNum from the pages already stored, so the
                // old-data delete below can still run.
                logger.error("[hlzsBlackList-fail]获取合力中税黑名单列表失败", e);
            }
            // Old data is deleted only when at least one record was received, so a run that
            // fetched nothing leaves the previous blacklist in place.
            if (synNum > 0) {
                // 删除旧黑名单数据
                QFilter idFilter = new QFilter("company_name", "is not null", null);
                DeleteServiceHelper.delete(RIM_BLACK_LIST,
                        idFilter.and(new QFilter("create_date", "<", synStartDate).or("create_date", "is null", null)).toArray());
            }
            Long endTime = System.currentTimeMillis();
            logger.info("[hlzsBlackList]进项发票很名单数据同步任务执行结束..." +
                    "同步 " + synNum + "条数据, " + "耗时：" + (endTime - startTime));
        } else {
            //黑名单实时查询入库日期保留15天
            Date updatePointDate = new Date();
            logger.info("[hlzsBlackList]进项发票黑名单-清除15天前的白名单数据... ");
            long pointDate = updatePointDate.getTime();
            // 15 days is 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms, worked out in long
            // arithmetic through the cast and subtracted from the current time.
            long leftDate = pointDate - (long) 15 * 24 * 60 * 60 * 1000;
            Date updateDate1 = new Date(leftDate);
            QFilter qFilter = new QFilter("update_date", "<", updateDate1);
            // This deletes every row last updated before that cutoff, whether it came from a sync
            // or from somewhere else.
            DeleteServiceHelper.delete(RIM_BLACK_LIST, qFilter.toArray());
        }

    }

}
