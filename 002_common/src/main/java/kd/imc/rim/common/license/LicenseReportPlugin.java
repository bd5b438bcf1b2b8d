/*
 * Report plugin that runs the shared LicenseService check before the report opens, so it can
 * cancel the opening.
 */
package kd.imc.rim.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class LicenseReportPlugin extends AbstractReportFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseService.preOpenForm(e);
    }
}
