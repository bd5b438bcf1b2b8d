// 苍穹平台(Cosmic)的替身：打开报表的参数。
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
