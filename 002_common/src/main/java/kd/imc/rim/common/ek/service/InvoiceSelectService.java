/*
 * Declares selection hooks as no-op defaults, each taking an InvoiceSelect, so an implementer
 * overrides only the stages it needs.
 */
package kd.imc.rim.common.ek.service;

import java.util.List;

import kd.imc.rim.common.ek.model.InvoiceSelect;

import org.apache.commons.compress.utils.Lists;

/**
 * 发票勾选服务
 */
public interface InvoiceSelectService {

    @Deprecated
    default List<String> getPreSelectedNewFileds() {
        // Returns a new empty list on each call, so a caller that adds to it changes no shared
        // state.
        return Lists.newArrayList();
    }

    /**
     * 预勾选处理额外业务
     */
    default void afterPreSelected(InvoiceSelect originPath) {
    }

    /**
     * 勾选处理额外业务
     */
    default void afterSelected(InvoiceSelect originPath) {
    }

    /**
     * 传输勾选结果后额外业务
     */
    default void afterTransportSelected(InvoiceSelect originPath) {
    }
}
