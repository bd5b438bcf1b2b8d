/*
 * Scheduled job for the download center. Each run processes pending work through
 * DownLoadService.dealSync. It runs clearSync only when the cache marker is absent, so cleanup
 * happens at most once per marker lifetime.
 */
package kd.imc.rim.schedule.downloadcenter;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.formplugin.downloadcenter.DownLoadService;

public class DownloadCenterJob extends AbstractTask {

    private static Log LOGGER = LogFactory.getLog(DownloadCenterJob.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        LOGGER.info("下载中心定时任务开始");

        DownLoadService downLoadService = new DownLoadService();
        downLoadService.dealSync();

        // A missing key means no cleanup has run within the marker's lifetime. After clearing, the
        // key is stored with an expiry of 84800, so later runs skip cleanup until the key lapses.
        String clear = CacheHelper.get("DownloadCenterJob-clear");
        if (clear == null) {
            LOGGER.info("下载中心定时任务清理过期数据");
            new DownLoadService().clearSync();
            CacheHelper.put("DownloadCenterJob-clear", "clear", 84800);
        }

        LOGGER.info("下载中心定时任务结束");
    }


}
