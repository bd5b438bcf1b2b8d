/*
 * Two dialog result codes; CallBackAnnotation.callback defaults to CONFIRM.
 */
package kd.imc.rim.common.constant;

public enum CallBackEnum {
    CLOSED,
    CONFIRM
}
