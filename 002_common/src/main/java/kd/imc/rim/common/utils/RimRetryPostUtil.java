/*
 * Repeats one POST through AwsFpyService until a response carries a code outside the retry list,
 * logging each retried attempt and pausing between attempts.
 */
package kd.imc.rim.common.utils;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 发票云请求重试：返回码在重试码中（或无响应）时隔 sleepTime 毫秒再请求，最多 retryTimes 次
 */
public class RimRetryPostUtil {

    private static final Log LOGGER = LogFactory.getLog(RimRetryPostUtil.class);

    /**
     * @return 首个不需重试的响应；每次都需重试时返回 null
     */
    public static JSONObject retryPost(AwsFpyService service, String key, Long orgId, JSONObject body,
            List<String> retryErrcodes, int retryTimes, int sleepTime) {
        // At least one attempt is made even when retryTimes is 0 or negative.
        for (int times = 1; times <= Math.max(retryTimes, 1); times++) {
            JSONObject result = service.postAppJson(key, orgId, body);
            String errcode = result == null ? null : result.getString(ResultContant.CODE);
            // A null response, or one without a code, is always retried, and a null retry list
            // makes any non-null code final. Example: with the list ["1001"], responses "1001" and
            // then "0000" return the second response after one pause.
            if (errcode != null && (retryErrcodes == null || !retryErrcodes.contains(errcode))) {
                return result;
            }
            LOGGER.info("发票云{}第{}次请求需重试:{}", key, times, result);
            // No pause follows the last attempt; an interrupt restores the thread's flag and ends
            // retrying with null.
            if (times < retryTimes && sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }
}
