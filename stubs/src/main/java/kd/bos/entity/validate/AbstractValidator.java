// 苍穹平台(Cosmic)的替身：操作的校验器。平台把要操作的单据交给它、调 validate；记下的消息让对应单据不能通过。
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<Map<String, Object>> messages = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pkValue", dataEntity.getBillPkId());
        m.put("message", message);
        m.put("level", level.name());
        messages.add(m);
    }

    /** 替身自有：校验记下的消息（单据主键、消息、级别）。 */
    public List<Map<String, Object>> messages() {
        return messages;
    }
}
