/*
 * A plain holder for one compliance check result: the check item, its result level, a front-end
 * key, a name, and a message in both plain and HTML form. It has no logic beyond constructors and
 * accessors.
 */
package kd.imc.rim.common.invoice.verify.dto;

/**
 * 发票合规校验的一条结果
 */
public class VerifyResultDto {

    private String configType;// 校验项，如 check_status、repeat_expense
    private String config;// 结果等级：0、1 不通过，2 提示
    private String key;// 前端提示标识
    private String name;
    private String msg;
    private String htmlMsg;

    public VerifyResultDto() {
    }

    /**
     * Sets only the check item and level; key, name and both messages stay null until set.
     */
    public VerifyResultDto(String configType, String config) {
        this.configType = configType;
        this.config = config;
    }

    /**
     * Delegates to the two-argument constructor, then adds the key; name, msg and htmlMsg still
     * start as null.
     */
    public VerifyResultDto(String configType, String config, String key) {
        this(configType, config);
        this.key = key;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getHtmlMsg() {
        return htmlMsg;
    }

    public void setHtmlMsg(String htmlMsg) {
        this.htmlMsg = htmlMsg;
    }
}
