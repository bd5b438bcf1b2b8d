/*
 * Verification result that extends VerifyResultDto with a list of VerifyQFilter conditions. The
 * list starts empty under either constructor, so addFilter works at once; setFilterList replaces
 * it, and later addFilter calls append to the new list.
 */
package kd.imc.rim.common.invoice.verify.dto;

import java.util.ArrayList;
import java.util.List;

public class VerifyItem extends VerifyResultDto {

    private List<VerifyQFilter> filterList = new ArrayList<>(4);

    public VerifyItem(String key, String resultLevel) {
        super(key, resultLevel);
    }

    public VerifyItem() {
    }

    public List<VerifyQFilter> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<VerifyQFilter> filterList) {
        this.filterList = filterList;
    }

    public void addFilter(VerifyQFilter filter) {
        this.filterList.add(filter);
    }
}
