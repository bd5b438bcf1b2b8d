/*
 * Adds the plate number and the passage date range of one toll line to OrdinaryItems; none of
 * these fields has key annotations.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.util.Date;

/**
 * 通行费电子发票明细字段对照：普通发票的明细字段（ConvertFieldUtil 读本类与直接父类的字段）加上通行信息
 */
public class TollItems extends OrdinaryItems {

    private String vehPlate;//车牌号
    private Date startDate;//通行日期起
    private Date endDate;//通行日期止
}
