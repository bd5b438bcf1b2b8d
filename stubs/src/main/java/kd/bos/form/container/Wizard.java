// 苍穹平台(Cosmic)的替身：步骤条控件（各步骤的当前状态）。
package kd.bos.form.container;

import java.util.Map;

import kd.bos.form.control.Control;

public class Wizard extends Control {

    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        record("currentStep", currentStep);
    }
}
