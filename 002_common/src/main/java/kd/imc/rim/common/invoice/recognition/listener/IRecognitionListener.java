/*
 * Callback contract: implementers receive one RecognitionListenerResult per handle call.
 */
package kd.imc.rim.common.invoice.recognition.listener;

public interface IRecognitionListener {
    void handle(RecognitionListenerResult recognitionListenerResult);
}
