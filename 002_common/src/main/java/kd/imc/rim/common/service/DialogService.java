/*
 * Drives a client-side dialog by pushing a Dialog data object into a custom control. Show sends
 * the "show" flag with content and timing values, and hide sends only "end".
 */
package kd.imc.rim.common.service;

import kd.bos.ext.form.control.CustomControl;

public class DialogService {
	private CustomControl customControl;

	public DialogService(CustomControl customControl) {
		this.customControl = customControl;
	}

	public void show(String dialogId, String[] content, int millisec, int times) {
		Dialog dialog = new Dialog();
		// A null content array falls back to a single "processing" placeholder line.
		if(content == null) {
			dialog.setContent(new String[] {"处理中..."});
		} else {
			dialog.setContent(content);
		}
		dialog.setDialogId(dialogId);
		dialog.setShow("show");
		dialog.setTimes(times);
		dialog.setMillisec(millisec);
		setData(dialog);
	}

	public void show(String dialogId, String[] content) {
		// This overload sends 0 for both millisec and times; the three-argument one below fixes
		// times at 1000.
		this.show(dialogId, content, 0, 0);
	}

	public void show(String dialogId, String[] content, int millisec) {
		this.show(dialogId, content, millisec, 1000);
	}

	public void hide() {
		// Only the end flag is set; no dialog id or content is sent on hide.
		Dialog dialog = new Dialog();
		dialog.setShow("end");
		setData(dialog);
	}

	private void setData(Dialog dialog) {
		customControl.setData(dialog);
	}
}
