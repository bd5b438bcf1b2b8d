/*
 * Walks up the chain of parent views and returns the parent page id of the first view whose parent
 * form is "rim_mobile_index_min". Returns null when a parent form id is missing or doesn't start
 * with "rim", or when a parent view cannot be found.
 */
package kd.imc.rim.common.utils;

import kd.bos.form.IFormView;

import org.apache.commons.lang.StringUtils;

/**
 * 移动发票首页最小化Utils
 */
public class MobileIndexMinUtils {

    static public String mobileIndex(IFormView view) {
        IFormView pView = view;
        String pEntity;
        String pPageId;
        while (true) {
            pEntity = pView.getFormShowParameter().getParentFormId();
            if (pEntity == null || !pEntity.startsWith("rim"))
                return null;
            pPageId = pView.getFormShowParameter().getParentPageId();
            if (StringUtils.equals("rim_mobile_index_min", pEntity))
                return pPageId;
            pView = pView.getViewNoPlugin(pPageId);
            if (pView == null)
                return null;
        }
    }
}
