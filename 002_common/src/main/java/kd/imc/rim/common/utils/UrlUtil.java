/*
 * Turns stored attachment paths into preview URLs. A value that already starts with "http" is
 * returned unchanged, and so is an empty one. A relative path is URL-encoded into the path
 * parameter of the preview endpoint. getUrl adds the CS ticket query, while getFullUrl puts the
 * client context path in front.
 */
package kd.imc.rim.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * @ClassName: UrlUtil
 * @description url工具类
 */
public class UrlUtil {
    private static final String IMAGESERVER_URL = "attachment/download.do";
    private static final String PDF_IMAGESERVER_URL = "attachment/preview.do";

    /**
     *
     * @param url
     * @param fileType
     * @param useServiceType 为"4"时直接返回附件预览地址
     * @return
     */
    public static String getUrl(String url, String fileType, String useServiceType){

        // Service type "4" is handed to UrlServiceUtils as it is, before any http check.
        if("4".equals(useServiceType)){
            return UrlServiceUtils.getAttachmentPreviewUrl(url);
        }
        if(StringUtils.isNotEmpty(url) && !url.startsWith("http")){
            try {
                String addUrl = UrlServiceUtils.getCsTicketSuffix();
                // The ticket suffix comes before path; the path is encoded as UTF-8. If encoding
                // throws, the url is returned unchanged.
                url = PDF_IMAGESERVER_URL + "?"+addUrl+"&path=" + URLEncoder.encode(url, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {}
        }
        return url;
    }

    /**
     * 获得完整的地址
     * @param url
     * @param fileType
     * @return
     */
    public static String getFullUrl(String url, String fileType){
        if(StringUtils.isNotEmpty(url) && !url.startsWith("http")){
            try {
                url = PDF_IMAGESERVER_URL + "?path=" + URLEncoder.encode(url, StandardCharsets.UTF_8.name());
                // The client's full context path is prepended, which makes the relative preview
                // link absolute.
                url = RequestContext.get().getClientFullContextPath().concat(url);
            } catch (UnsupportedEncodingException e) {}
        }
        return url;
    }
}
