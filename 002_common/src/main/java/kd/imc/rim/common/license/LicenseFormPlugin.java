/*
 * Form plugin that runs the shared LicenseService check before the form opens, so it can cancel
 * the opening.
 */
package kd.imc.rim.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class LicenseFormPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseService.preOpenForm(e);
    }
}
