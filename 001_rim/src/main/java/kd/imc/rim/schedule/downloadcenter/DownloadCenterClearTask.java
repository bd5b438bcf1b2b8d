/*
 * Scheduled job that calls DownLoadService.clear with no arguments, no lock and no logging,
 * leaving what gets cleared and any errors to that service.
 */
package kd.imc.rim.schedule.downloadcenter;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.rim.formplugin.downloadcenter.DownLoadService;

public class DownloadCenterClearTask extends AbstractTask {


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        DownLoadService downLoadService = new DownLoadService();
        downLoadService.clear();
    }


}
