// 苍穹平台(Cosmic)的替身：步骤条控件（各步骤的当前状态）。
package kd.bos.form.container;

import java.util.Map;

public class Wizard extends Container {

    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        record("currentStep", currentStep);
    }
}
