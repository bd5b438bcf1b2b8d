// 苍穹平台(Cosmic)的替身：单据的开放 API 插件，平台把请求参数交给 doCustomService。
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }
}
