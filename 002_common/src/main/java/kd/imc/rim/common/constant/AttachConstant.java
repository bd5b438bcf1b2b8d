package kd.imc.rim.common.constant;

/**
 * 附件常量类
 */
public class AttachConstant {
    /**
     * 其他影像分类
     */
    public static final Long ATTACH_OTHER_CATEGORY_ID = 1503640633833994240L;
    /**
     * 清单影像分类
     */
    public static final Long ATTACH_LIST_CATEGORY_ID = 1503642129396971520L;

    /**
     * 清单影像分类编码
     */
    public static final String ATTACH_LIST_CATEGORY_NUMBER = "F014";
}
