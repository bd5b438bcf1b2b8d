/*
 * Holds string codes for third-party app types and an authorization yes/no flag.
 */
package kd.imc.rim.common.constant;

public class ThirdpartConstant {

    public static final String APP_TYPE_DIDI = "1";

    public static final String APP_TYPE_YUNPIAO = "2";

    //授权状态是
    public static final String AUTHORIZATION_STATUS_YES = "1";
    //授权状态否
    public static final String AUTHORIZATION_STATUS_NO = "2";
}
