/*
 * Works out the deductible input VAT for air, rail, road and waterway passenger tickets from the
 * ticket amounts and the invoice date. Each public calculator follows the same path: it checks the
 * required inputs, sets a flag only when the invoice date is after FIRST_TAX_PERIOD and neither
 * endpoint names Hong Kong, Macau or Taiwan, and looks up a rate from the two static maps. It then
 * extracts the tax from the tax-inclusive amount as amount / (1 + rate) * rate, rounded half-up to
 * 2 places. A null result means no deduction was computed; the air method can also return zero.
 */
package kd.imc.rim.common.utils;

import static java.math.BigDecimal.ROUND_HALF_UP;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.util.StringUtils;

/**
 * 自动抵扣计算规则
 *      自动计算抵扣的几种票种：航空电子客票、铁路电子客票、公路客票、水路客票
 *      当发票日期在2019年3月31日之后，各票种对应的增值税税率为：
 *          航空机票：               9% （票价+燃油附加费)
 *          铁路电子客票：            9% （票面金额）
 *          公路、水路客票：          3%（票面金额）
 *      出发地或目的地为香港、澳门、台湾时，不计算抵扣税额
 */
public class DeductionUtils {

    //铁路电子客票发票类型
    private static final Long TRAIN_INVOICE_TYPE = 961640926684439552L;

    //航空电子客票发票类型
    private static final Long AIR_INVOICE_TYPE = 961641064953820160L;

    //公路客票发票类型
    private static final Long TRANSPORT_INVOICE_TYPE = 961642651029877760L;

    //水路客票发票类型
    private static final Long SHIP_INVOICE_TYPE = 961642939052733440L;

    //铁路 税率9%
    private static final BigDecimal TRAIN_INVOICE_TAXRATE_ONE = new BigDecimal("0.090000");

    //航空  税率9%
    private static final BigDecimal AIR_INVOICE_TAXRATE_ONE = new BigDecimal("0.090000");

    //公路  税率3%
    private static final BigDecimal TRANSPORT_INVOICE_TAXRATE_ONE = new BigDecimal("0.030000");

    //水路  税率3%
    private static final BigDecimal SHIP_INVOICE_TAXRATE_ONE = new BigDecimal("0.030000");

    //铁路 税率9%
    private static final BigDecimal TRAIN_INVOICE_TAXRATE_TWO = new BigDecimal("0.090000");

    //航空  税率9%
    private static final BigDecimal AIR_INVOICE_TAXRATE_TWO = new BigDecimal("0.090000");

    //公路  税率3%
    private static final BigDecimal TRANSPORT_INVOICE_TAXRATE_TWO = new BigDecimal("0.030000");

    //水路  税率3%
    private static final BigDecimal SHIP_INVOICE_TAXRATE_TWO = new BigDecimal("0.030000");

    //以2019-03-31 23:59:59为基础，判断发票是否在该日期之后
    private static final String FIRST_TAX_PERIOD = "2019-03-31 23:59:59";

    /**
     * Rates keyed by invoice type ID, used when compare_date puts the invoice date strictly
     * between FIRST_TAX_PERIOD and the current time. It is filled once in the static block and
     * holds the same four keys and rates as taxRateMap2, so today either map gives the same rate.
     */
    private static Map<Long,BigDecimal> taxRateMap1 = new HashMap<>();

    /**
     * Rates used for every other date, including dates on or before FIRST_TAX_PERIOD and dates not
     * before the current time.
     */
    private static Map<Long,BigDecimal> taxRateMap2 = new HashMap<>();

    static{
        // A type ID missing from both maps makes the lookups return null, and the calculators
        // would then fail in the divide.
        taxRateMap1.put(TRAIN_INVOICE_TYPE,TRAIN_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(AIR_INVOICE_TYPE,AIR_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(TRANSPORT_INVOICE_TYPE,TRANSPORT_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(SHIP_INVOICE_TYPE,SHIP_INVOICE_TAXRATE_ONE);
        taxRateMap2.put(TRAIN_INVOICE_TYPE,TRAIN_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(AIR_INVOICE_TYPE,AIR_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(TRANSPORT_INVOICE_TYPE,TRANSPORT_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(SHIP_INVOICE_TYPE,SHIP_INVOICE_TAXRATE_TWO);
    }

    /**
     * 航空客运电子机票信息
     * 按照发票开票日期,票价,(票价+燃油附加费),税率公式计算
     *
     * @param invoiceDate                 发票（购买机票）日期
     * @param invoiceAmount               票价（最大不能超过10位数）
     * @param fuelSurcharge               燃油附加费用（最大不能超过10位数）
     * @param customerName                旅客姓名
     * @param otherTotalTaxAmount         其它税额合计（最大不能超过10位数）
     * @param totalAmount                 税价合计（最大不能超过10位数）
     * @param airportConstructionFee      机场建设费
     * @return
     */
    public static BigDecimal airTaxAmountByInvoiceDate(Date invoiceDate,
                                                       BigDecimal invoiceAmount,//票价
                                                       BigDecimal fuelSurcharge,//燃油费
                                                       String customerName,
                                                       BigDecimal otherTotalTaxAmount,
                                                       BigDecimal totalAmount,
                                                       BigDecimal airportConstructionFee,
                                                       String placeOfDeparture,//出发地
                                                       String destination) { //目的地

        // Stays null when invoiceAmount, fuelSurcharge or invoiceDate is null, so callers must
        // treat null as "not calculated".
        BigDecimal totalTaxAmount = null;
        if (null != invoiceAmount && null != fuelSurcharge && null != invoiceDate) {
            boolean flag = false;
            try {
                // The comparison is strict and uses the default time zone of SimpleDateFormat, so
                // 2019-03-31 23:59:59 itself does not qualify. The pattern is constant, so the
                // ParseException branch leaves flag false only in theory.
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }

            //当出发地或者目的地是香港，澳门，台湾的不计算抵扣税额
            if (checkPlace(placeOfDeparture) || checkPlace(destination)) {
                // Clearing flag keeps the rate lookup and summing below, but the result becomes
                // null, or zero in the over-total branch.
                flag = false;
            }
            // The rate is looked up before flag is checked. AIR_INVOICE_TYPE is in both maps, so
            // it is 0.09 for any non-null date.
            BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, AIR_INVOICE_TYPE);
            // Collects airport fee, other taxes, fuel surcharge and fare. Each part is added only
            // if it is below 9999999999.99, matching the 10-digit limit in the Javadoc. The sum is
            // used only to decide whether totalAmount should be the tax base.
            BigDecimal totalAmountTemp = new BigDecimal("0");

            if (null != airportConstructionFee) {
                try {
                    if (airportConstructionFee.compareTo(new BigDecimal("9999999999.99")) < 0) {
                        totalAmountTemp = totalAmountTemp.add(airportConstructionFee);
                    }
                } catch (Exception e) {

                }
            }
            if (otherTotalTaxAmount == null) {
                // Normalising to zero lets the compare and the later subtract work without null
                // checks.
                otherTotalTaxAmount = BigDecimal.ZERO;
            }

            try {
                if (otherTotalTaxAmount.compareTo(new BigDecimal("9999999999.99")) < 0) {
                    totalAmountTemp = totalAmountTemp.add(otherTotalTaxAmount);
                }
            } catch (Exception e) {
            }
            if (fuelSurcharge.compareTo(new BigDecimal("9999999999.99")) < 0) {
                totalAmountTemp = totalAmountTemp.add(fuelSurcharge);
            }
            if (invoiceAmount.compareTo(new BigDecimal("9999999999.99")) < 0) {
                totalAmountTemp = totalAmountTemp.add(invoiceAmount);
            }
            // If the summed parts exceed the stated total, the total is the base instead of fare
            // plus fuel. Example: fee 50, fuel 50, fare 1000 gives 1100 > total 1090; 1090 - 0 =
            // 1090, and 1090 / 1.09 = 1000.000000, times 0.09 gives 90.00.
            if ((null != totalAmount && totalAmountTemp.compareTo(totalAmount) > 0)) {
                if (!flag) {
                    // In this branch a blocked deduction returns zero rather than the null
                    // returned on the normal path.
                    return BigDecimal.ZERO;
                }
                //扣减掉其它未算抵扣税额合计的税额
                totalAmount = totalAmount.subtract(otherTotalTaxAmount);
                // The divide keeps 6 decimals before multiplying, then rounds to cents. This
                // two-step rounding can differ by a cent from rounding amount * rate / (1 + rate)
                // once.
                totalTaxAmount = totalAmount.divide(new BigDecimal("1.00").add(taxRate), 6, ROUND_HALF_UP).multiply(taxRate)
                        .setScale(2, ROUND_HALF_UP);
                // compareTo ignores scale, so 0.00 is caught here and replaced by a scale-0 zero.
                // Example: 0.05 / 1.09 = 0.045872, times 0.09 = 0.00412848, which rounds to 0.00
                // and becomes 0.
                if(totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
                return totalTaxAmount;
            }
            // Normal path: the base is fare plus fuel surcharge only, and airport fee and other
            // taxes are ignored. Example: 1000 + 50 = 1050; 1050 / 1.09 = 963.302752, times 0.09 =
            // 86.69724768, which rounds to 86.70.
            if (flag) {
                totalTaxAmount = invoiceAmount.add(fuelSurcharge);
                totalTaxAmount = totalTaxAmount.divide(new BigDecimal("1.00").add(taxRate), 6, ROUND_HALF_UP).multiply(taxRate)
                        .setScale(2, ROUND_HALF_UP);
                if(totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
            }
        }
        return totalTaxAmount;
    }

    /**
     * 铁路电子客票信息
     * 按照发票开票日期,票面金额,税率公式计算
     *
     * @param invoiceDate   发票（购买火车票）日期
     * @param totalAmount   票面金额（最大不能超过10位数）
     * @param passageName   旅客姓名
     * @param stationGetOn  上车点
     * @param stationGetOff 下车点
     * @return
     */
    public static BigDecimal trainTaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount, String passageName,
                                                         String customerIdentityNum, String stationGetOn, String stationGetOff) {
        BigDecimal totalTaxAmount = null;
        //铁路电子客票使用税率是9%,铁路客票需要旅客姓名, 或者旅客的证件号码有值才需要自动计算抵扣
        if (null != totalAmount && null != invoiceDate && (StringUtils.isNotEmpty(passageName) || StringUtils.isNotEmpty(customerIdentityNum))) {
            boolean flag = false;
            try {
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }
            //当上车点或者下车点是香港，澳门，台湾的不计算抵扣税额
            if (checkPlace(stationGetOn) || checkPlace(stationGetOff)) {
                flag = false;
            }
            if (flag) {
                // Rate 0.09 for the rail type. Example: 100 / 1.09 = 91.743119, times 0.09 =
                // 8.25688071, which rounds to 8.26.
                BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, TRAIN_INVOICE_TYPE);
                totalTaxAmount = totalAmount.divide(new BigDecimal("1.00").add(taxRate), 6, ROUND_HALF_UP).multiply(taxRate)
                        .setScale(2, ROUND_HALF_UP);
                if(totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
            }
        }
        return totalTaxAmount;
    }


    /**
     * 公路客票：
     * 扣除保险费后,按照公路客票税率计算抵扣税额
     * @param invoiceDate
     * @param totalAmount
     * @param passageName
     * @param customerIdNo
     * @param insurancePremium
     * @param stationGetOn
     * @param stationGetOff
     * @return
     */
    public static BigDecimal passengerTransport16TaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount, String passageName,
                                                                  String customerIdNo, BigDecimal insurancePremium, String stationGetOn, String stationGetOff) {
        BigDecimal totalTaxAmount = null;
        // Same guard as the rail method: an amount, a date, and a passenger name or ID are needed.
        if (null != totalAmount && null != invoiceDate && (StringUtils.isNotEmpty(passageName) || StringUtils.isNotEmpty(customerIdNo))) {
            boolean flag = false;
            try {
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }
            //当上车点或者下车点是香港，澳门，台湾的不计算抵扣税额
            if (checkPlace(stationGetOn) || checkPlace(stationGetOff)) {
                flag = false;
            }
            if (flag) {
                if(null != insurancePremium){
                    // The premium comes off the face amount before tax is extracted. Example: 100
                    // - 1 = 99; 99 / 1.03 = 96.116505, times 0.03 = 2.88349515, which rounds to
                    // 2.88.
                    totalAmount = totalAmount.subtract(insurancePremium);
                }
                BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, TRANSPORT_INVOICE_TYPE);
                totalTaxAmount = totalAmount.divide(new BigDecimal("1.00").add(taxRate), 6, ROUND_HALF_UP).multiply(taxRate)
                        .setScale(2, ROUND_HALF_UP);
                if(totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
            }
        }
        return totalTaxAmount;
    }

    /**
     * 水路客票：
     * 按照票面金额和水路客票税率计算抵扣税额
     * @param invoiceDate
     * @param totalAmount
     * @param passageName
     * @param customerIdNo
     * @param stationGetOn
     * @param stationGetOff
     * @return
     */
    public static BigDecimal passengerTransport20TaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount, String passageName,
                                                                        String customerIdNo, String stationGetOn, String stationGetOff) {
        BigDecimal totalTaxAmount = null;
        if (null != totalAmount && null != invoiceDate && (StringUtils.isNotEmpty(passageName) || StringUtils.isNotEmpty(customerIdNo))) {
            boolean flag = false;
            try {
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }
            //当上车点或者下车点是香港，澳门，台湾的不计算抵扣税额
            if (checkPlace(stationGetOn) || checkPlace(stationGetOff)) {
                flag = false;
            }
            if (flag) {
                // Rate 0.03 for the waterway type, applied to the full face amount with no premium
                // deduction. Example: 100 / 1.03 = 97.087379, times 0.03 = 2.91262137, which
                // rounds to 2.91.
                BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, SHIP_INVOICE_TYPE);
                totalTaxAmount = totalAmount.divide(new BigDecimal("1.00").add(taxRate), 6, ROUND_HALF_UP).multiply(taxRate)
                        .setScale(2, ROUND_HALF_UP);
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
            }
        }
        return totalTaxAmount;
    }





    /**
     * 按照发票日期,发票类型查询税率
     *
     * @param invoiceDate
     * @param invoiceType
     * @param param
     * @return
     */
    public static BigDecimal taxRateByInvoiceDateAndInvoiceType(Date invoiceDate, Long invoiceType, Object... param) {
        // Returns null when the date or type is null, when the date is not after FIRST_TAX_PERIOD,
        // or when the type is not one of the four map keys.
        BigDecimal taxRate = null;
        if (null != invoiceDate && null != invoiceType) {
            boolean flag = false;
            try {
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }
            if (flag) {//开票日期大于2019-03-31
                //第二税期
                try {
                    Date secondTaxPeriod = new Date(System.currentTimeMillis());
                    // The current time marks the upper bound of the range, so the same invoice
                    // date can move from taxRateMap1 to taxRateMap2 only if it lies in the future.
                    int compare = compare_date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD), secondTaxPeriod, invoiceDate);
                    if (compare == 1) {
                        taxRate = taxRateMap1.get(invoiceType);
                    } else {
                        taxRate = taxRateMap2.get(invoiceType);
                    }
                } catch (ParseException e) {
                }
            }
        }
        return taxRate;
    }

    /**
     * 按照发票日期,发票类型查询税率
     *
     * @param invoiceDate
     * @param invoiceType
     * @param param
     * @return
     */
    private static BigDecimal taxRateByInvoiceDate(Date invoiceDate, Long invoiceType, Object... param) {
        // Unlike the public variant, this method skips the FIRST_TAX_PERIOD check. The calculators
        // apply that check themselves through flag, so any non-null date gets a rate here.
        BigDecimal taxRate = null;
        if (null != invoiceDate) {
                //第二税期
                try {
                    Date secondTaxPeriod = new Date(System.currentTimeMillis());
                    int compare = compare_date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD), secondTaxPeriod, invoiceDate);
                    if (compare == 1) {
                        taxRate = taxRateMap1.get(invoiceType);
                    } else {
                        taxRate = taxRateMap2.get(invoiceType);
                    }
                } catch (ParseException e) {
                }
        }
        return taxRate;
    }


    /**
     * Date1<Date3<Date2 返回1
     *
     * @param date1
     * @param date2
     * @param date3
     * @return
     */
    public static int compare_date(Date date1, Date date2, Date date3) {
        // Both bounds are strict. An exception such as a NullPointerException from a null date is
        // turned into 0, the same result as "outside the range".
        try {
            if (!(date1.getTime() < date3.getTime() && date3.getTime() < date2.getTime())) {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
        return 1;
    }

    /**
     * 判断地区是否为香港，澳门，台湾的， 是返回true, 否返回false
     * @param place
     * @return
     */
    private static boolean checkPlace(String place) {
        boolean flag = false;
        // Matching is by substring, so any text containing one of the three region names returns
        // true. Null or empty text returns false.
        if (StringUtils.isNotEmpty(place)) {
            if (place.contains("香港") || place.contains("澳门") || place.contains("台湾")) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 判断发票类型是否需要算抵扣 （航空电子客票，铁路电子客票，公路、水路客票）
     * @param invoiceType
     * @return
     */
    public static boolean countDeductionType(Long invoiceType) {
        // Compares primitive values rather than Long references, because == on two Long objects
        // tests identity and would fail for equal IDs outside the small cached range.
        if (null != invoiceType &&
                (TRAIN_INVOICE_TYPE.longValue() == invoiceType.longValue() ||
                        AIR_INVOICE_TYPE.longValue() == invoiceType.longValue() ||
                        TRANSPORT_INVOICE_TYPE.longValue() == invoiceType.longValue() ||
                        SHIP_INVOICE_TYPE.longValue() == invoiceType.longValue())
        ) {
            return true;
        }
        return false;
    }



    public static void unitTest() {
        // Calls each calculator with sample inputs and discards the results. The call with a Hong
        // Kong departure point returns null because checkPlace clears flag.
        Date invoiceDate = DateUtils.stringToDate("2020-12-01");
        BigDecimal totalAmount = new BigDecimal("100");

        //保险费
        passengerTransport16TaxAmountByInvoiceDate(invoiceDate, totalAmount, "张三", "12345678", new BigDecimal("1"),"深圳","广州");
        passengerTransport20TaxAmountByInvoiceDate(invoiceDate, totalAmount, "张三", "123","深圳","广州");

        //香港
        passengerTransport20TaxAmountByInvoiceDate(invoiceDate, totalAmount, "张三", "123","香港","广州");
        //电子铁路
        trainTaxAmountByInvoiceDate(invoiceDate, totalAmount, "张三", "123456789","深圳北","广州南");

        //铁路
        taxRateByInvoiceDateAndInvoiceType(invoiceDate, TRAIN_INVOICE_TYPE);

    }

}
