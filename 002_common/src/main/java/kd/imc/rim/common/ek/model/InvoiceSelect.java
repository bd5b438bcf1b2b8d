/*
 * Carries one selection outcome, the invoice serial numbers and the status, to the extension
 * interface; a plain bean with no checks.
 */
package kd.imc.rim.common.ek.model;

import java.util.List;

/**
 * 勾选结果，传给二开接口 InvoiceSelectService
 */
public class InvoiceSelect {

    private List<String> serialList;// 发票流水号
    private String status;// 1 勾选，0 取消勾选

    public List<String> getSerialList() {
        return serialList;
    }

    public void setSerialList(List<String> serialList) {
        this.serialList = serialList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
