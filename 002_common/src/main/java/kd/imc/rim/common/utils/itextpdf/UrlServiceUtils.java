/*
 * Builds usable attachment URLs and decoded attachment streams on top of the platform UrlService.
 * A preview path that is not already http is resolved through the decode service. Every non-empty
 * result then passes through getCsPath, which appends the current session's kdCsrfToken as
 * kd_cs_ticket. The token comes from getCsTicketSuffix and getCsrfToken, which read it from the
 * request's global session.
 */
package kd.imc.rim.common.utils.itextpdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.url.UrlService;

public class UrlServiceUtils extends UrlService {

    private static final Log logger = LogFactory.getLog(UrlServiceUtils.class);

    /**
     * 获取文件预览地址
     *
     * @param path 文件服务上的路径
     */
    public static String getAttachmentPreviewUrl(String path) {
        logger.info("解密前的地址：" + path);
        // An empty path is returned unchanged and an http path only gains the ticket. Anything
        // else is decoded first; a decoded value that is still not http goes through the parent's
        // preview URL builder before the ticket is added.
        if (StringUtils.isNotEmpty(path)) {
            if (path.startsWith("http")) {
                return getCsPath(path);
            } else {
                String returnUrl = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
                logger.info("解密后的地址：" + returnUrl);
                if (returnUrl.startsWith("http")) {
                    return getCsPath(returnUrl);
                } else {
                    returnUrl = UrlService.getAttachmentPreviewUrl(returnUrl);
                    return getCsPath(returnUrl);
                }
            }
        }
        return path;
    }


    public static InputStream getAttachmentDecodedStream(InputStream fileInputStream) {
        try{
            if (fileInputStream == null){
                return fileInputStream;
            }else {
                // available() is used only for logging; if it or decoding throws IOException, the
                // error is logged and the original undecoded stream is returned.
                logger.info("解密前的流文件："+ fileInputStream.available());
                InputStream decodedStream = null ;
                decodedStream= DecodeFileFactory.getDecodeService().getDecodeFileStream(fileInputStream);
                logger.info("解密后的流文件："+ decodedStream.available());
                return decodedStream;
            }
        }catch (IOException e){
            logger.error("获取流文件大小失败",e);
        }
        return fileInputStream;
    }



    /**
     * @desc 生成cs地址
     */
    public static String getCsPath(String path) {
        // Paths that already hold kd_cs_ticket are left alone, so repeated calls add it only once.
        // The ticket is joined with & when a query string exists, so "x?a=1" gains
        // "&kd_cs_ticket=" plus the token; otherwise it is joined with ?.
        if (StringUtils.isNotEmpty(path) && !path.contains("kd_cs_ticket")) {
            String csTicketSuffix = getCsTicketSuffix();
            if (path.contains("?")) {
                path = path + "&" + csTicketSuffix;
            } else {
                path = path + "?" + csTicketSuffix;
            }
        }
        return path;
    }

    /**
     * @desc 设置kd_cs_ticket
     */
    public static String getCsTicketSuffix() {
        String kdCsTicket = getCsrfToken(RequestContext.get().getGlobalSessionId());
        String kdCsTicketSuffix = "kd_cs_ticket=" + kdCsTicket;
        return kdCsTicketSuffix;
    }

    /**
     * 获取csrfToken
     *
     * @param sessionId
     * @return java.lang.String
     */
    public static String getCsrfToken(String sessionId) {
        String key = "kdCsrfToken";
        String returnValue = "";
        // An empty session id, or a session that returns no attributes, gives an empty string, so
        // the suffix becomes "kd_cs_ticket=" with no value.
        if (StringUtils.isNotEmpty(sessionId)) {
            SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
            Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[]{key});
            if(sessionInfo != null && sessionInfo.size() > 0) {
                returnValue = sessionInfo.get(key);
            }
        }
        return returnValue;
    }


}
