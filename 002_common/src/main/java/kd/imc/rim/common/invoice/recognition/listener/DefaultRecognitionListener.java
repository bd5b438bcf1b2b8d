/*
 * No-op listener: handle accepts each result and does nothing with it.
 */
package kd.imc.rim.common.invoice.recognition.listener;

public class DefaultRecognitionListener implements IRecognitionListener {
    @Override
    public void handle(RecognitionListenerResult recognitionListenerResult) {

    }
}
