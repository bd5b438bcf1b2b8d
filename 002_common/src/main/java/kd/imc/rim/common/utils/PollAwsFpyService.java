/*
 * Starts a background task that carries the request context and long-polls a remote message
 * endpoint for one link key. Each successful payload is sent through MsgSendFactory under that key
 * and then acknowledged through a receipt URL. A cache entry keyed by the page id keeps the poll
 * alive for the timeout, and a distributed lock per page id lets only one poller run per page. The
 * loop ends when the cache entry is gone, when the page's view has left the session, when an HTTP
 * call returns null, or when getting the token fails.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ResultContant;

import org.apache.commons.lang3.StringUtils;

/**
 * aws长轮询请求
 */
public class PollAwsFpyService {

    /**
     * 日志对象
     */
    private static Log logger = LogFactory.getLog(PollAwsFpyService.class);

    /**
     * Lifetime given to the timer cache entry; once that entry expires, the polling loop ends on
     * its next check.
     */
    private static int timeout = 600;

    public void receive(JSONObject config, String fpzsPageId, String linkKey) {
        ThreadPools.executeOnceIncludeRequestContext("PollAwsFpyService-receive",()->{
            /**
             * 超时检查，缓存过期后结束该线程
             */
            String timeCache = "PollAwsTime" + fpzsPageId;
            // The timer is written before the lock is tried, so a repeated call for the same page
            // refreshes the running poll's expiry even though its own tryLock fails.
            CacheHelper.put(timeCache, String.valueOf(System.currentTimeMillis()), timeout);
            /**
             * AWS,主动查询电子发票链接
             */
            try (DLock lock = DLock.create("PollAws-" + fpzsPageId);) {
                // Does not block; when another poll for this page holds the lock, this task only
                // logs and ends.
                if (lock.tryLock()) {
                    RequestContext req = RequestContext.get();
                    String system = config.getString("client_id");
                    // With a request context present, the tenant id replaces client_id as the
                    // "ten" query parameter.
                    if (req != null ) {
                        system=req.getTenantId();
                    }
                    //获取token
                    AwsFpyService service = AwsFpyService.newInstance();
                    String token = null;
                    try {
                        token = service.getAccessToken(config.getString("client_id"),
                                config.getString("client_secret"));
                    } catch (IOException e) {
                        logger.error("PollAwsFpyService-token", e);
                        return;
                    }
                    if (token == null) {
                        logger.info("PollAwsFpyService-获取token失败");
                        return;
                    }
                    String pollUrl = service.getUrl("msg_polling", token) + "&key=" + linkKey + "&ten=" + system;
                    String receiptUrl = service.getUrl("msg_receipt", token) + "&key=" + linkKey;
                    // The token is masked before the URL is logged.
                    logger.info("PollAwsFpyService-pollUrl:{}", pollUrl.replace(token, "***"));
                    while (true) {
                        //超时
                        String time = CacheHelper.get(timeCache);
                        if (StringUtils.isEmpty(time)) {
                            logger.info("PollAwsFpyService-{}超时{}", linkKey, fpzsPageId);
                            return;
                        }
                        IFormView formView = SessionManager.getCurrent().getView(fpzsPageId);
                        if (null == formView) {
                            // The timer entry is removed once the page's view is gone from the
                            // session.
                            CacheHelper.remove(timeCache);
                            logger.info("PollAwsFpyService-{}页面已经关闭:{}", linkKey, fpzsPageId);
                            return;
                        }
                        String result = HttpUtil.doGet(pollUrl, service.getProxy());
                        // A null result means the connection failed and ends polling; an empty
                        // result means no message yet, so the loop polls again at once.
                        if (result == null) {
                            logger.info("PollAwsFpyService-{}连接失败:{}", linkKey, fpzsPageId);
                            return;
                        }
                        if (StringUtils.isEmpty(result)) {
                            continue;
                        }
                        logger.info("PollAwsFpyService-{}getResult:{}", linkKey, result);
                        JSONObject resultObj = JSONObject.parseObject(result);
                        // Non-success results are only logged, and an exception while sending or
                        // acknowledging does not stop the loop.
                        if (ResultContant.isSuccess(resultObj)) {
                            try {
                                MsgSendFactory.getSender().send(linkKey, resultObj.getJSONObject("data").getString("data"));
                                String recip = HttpUtil.doGet(receiptUrl, service.getProxy());
                                logger.info("PollAwsFpyService-{}receipResult:{}", linkKey, recip);
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    logger.info("PollAwsFpyService-{}-{}长轮询处理中",linkKey, fpzsPageId);
                }
            }
        });
    }

}
