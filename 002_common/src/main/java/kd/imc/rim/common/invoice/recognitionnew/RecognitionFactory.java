/*
 * Supplies RecognitionService instances: fixed getters for the AWS and sale-list services, and a
 * lookup that builds a service from a fully qualified class name, falling back to the AWS service
 * when the name is null or empty.
 */
package kd.imc.rim.common.invoice.recognitionnew;

import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.impl.SaleListRecognitionService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 识别查验服务工厂
 */
public class RecognitionFactory {

    public static RecognitionService getDefaultRecognitionService() {
        return new AwsRecognitionService();
    }

    public static RecognitionService getSaleListRecognitionService() {
        return new SaleListRecognitionService();
    }

    public static RecognitionService getRecognitionService(String recognitionImplStr) {
        if (StringUtils.isEmpty(recognitionImplStr)) {
            return new AwsRecognitionService();
        }

        try {
            // The class needs an accessible no-argument constructor and must implement
            // RecognitionService; any reflection or cast failure becomes a MsgException pointing
            // at the recognition configuration.
            return (RecognitionService) Class.forName(recognitionImplStr).newInstance();
        } catch (Exception e) {
            throw new MsgException(e, "识别方式配置有误，请检查进项配置-收票管理配置-识别查验方式配置", e.getMessage());
        }
    }
}
