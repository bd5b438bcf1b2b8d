/*
 * Recognition service whose type is the fixed string awsContract, whatever the parameters are, and
 * whose recognitionInvoice returns null without doing any recognition.
 */
package kd.imc.rim.common.invoice.recognitionnew.impl;

import kd.imc.rim.common.invoice.recognitionnew.RecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;

public class AwsContractRecognitionService implements RecognitionService {
    @Override
    public RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) throws Exception {
        return null;
    }

    @Override
    public String getServiceType(RecognitionParam recognitionParam) {
        return "awsContract";
    }
}
