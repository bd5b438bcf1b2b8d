/*
 * Classifies invoices from their raw fields and answers membership questions about invoice type
 * codes. checkInvoiceType derives a string type code from the invoice code's length and selected
 * characters, and every code it can return is one that isVatInvoiceTypeForAws accepts.
 * isBlockChainType is used by both checkInvoiceType and checkOriginalState, and checkOriginalState
 * in turn feeds checkShowItems. The Long-based predicates compare against InputInvoiceTypeEnum
 * codes, while checkShowItems first maps a JSON string type through getInvoiceTypeByAwsType. All
 * methods are static and share no state.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @desc 发票常用转换
 */
public class InvoiceConvertUtils {

    /**
     * 根据发票代码和发票号码判断发票类型
     *
     * @param invoiceCode
     * @return
     */
    public static String checkInvoiceType(String invoiceCode, String invoiceNo) {
        // The default "3" is returned for an empty code or number, for codes whose length is
        // neither 10 nor 12, and for 12-character codes that match no rule below.
        String invoiceType = "3";

        if (StringUtils.isEmpty(invoiceCode) || StringUtils.isEmpty(invoiceNo)) {
            return invoiceType;
        }

        if (invoiceCode.length() == 12) {
            // Characters are taken by position: the last two, the first, the sixth (index 5) and
            // the eighth (index 7).
            String lastTwoStr = invoiceCode.substring(invoiceCode.length() - 2);
            String firstStr = invoiceCode.substring(0, 1);
            String sixthStr = invoiceCode.substring(5, 6);
            String eighthStr = invoiceCode.substring(7, 8);

            //区块链
            if (isBlockChainType(invoiceCode, invoiceNo)) {
                // The blockchain test must run before the positional rules: a code such as
                // "144031029xxx" with an 8-digit number has sixth character "1" and eighth
                // character "2", so without this early return it would fall into the rule that
                // yields "12".
                return "1";
            }
            // The remaining branches are tried in order and the first match wins; for example
            // "012345678911" starts with "0" and ends in "11", giving "1".
            if (firstStr.equals("0") && lastTwoStr.equals("12")) {
                return "15";
            } else if (firstStr.equals("0") && lastTwoStr.equals("11")) {
                return "1";
            } else if (firstStr.equals("0") && lastTwoStr.equals("06")) {
                return "5";
            } else if (firstStr.equals("0") && lastTwoStr.equals("07")) {
                return "5";
            } else if (firstStr.equals("0") && lastTwoStr.equals("17")) {
                return "13";
            } else if ((sixthStr.equals("1") || sixthStr.equals("2")) && eighthStr.equals("2")) {
                return "12";
            } else if (firstStr.equals("0") && lastTwoStr.equals("13")) {
                return "2";
            }
        } else if (invoiceCode.length() == 10) {
            // For 10-character codes only the last three characters decide: "1100153130" ends in
            // "130" and gives "4"; any other ending gives "3".
            String endStr = invoiceCode.substring(invoiceCode.length() - 3);
            if (endStr.equals("130") || endStr.equals("140") || endStr.equals("160") || endStr.equals("170")) {
                return "4";
            } else {
                return "3";
            }
        }
        return invoiceType;
    }

    /**
     * 转换币种
     * @param originalCurrency
     * @return
     */
    public static String changeCurrency(String originalCurrency) {
        // Empty input and "CNY" both map to "RMB"; every other value, including "HKD" and "USD",
        // comes back unchanged.
        String resultCurrency = "";
        if (StringUtils.isEmpty(originalCurrency)) {
            resultCurrency = "RMB";
        } else if ("CNY".equals(originalCurrency)) {
            resultCurrency = "RMB";
        } else if ("HKD".equals(originalCurrency)) {
            resultCurrency = "HKD";
        } else if ("USD".equals(originalCurrency)) {
            resultCurrency = "USD";
        } else {
            resultCurrency = originalCurrency;
        }

        return resultCurrency;

    }

    /**
     * 是否是增值税发票类型
     *
     * @return
     */
    public static boolean isVatInvoiceType(Long invoiceType) {
        // The null check guards only the bracketed group; the two ELECTRIC codes are tested
        // outside it, and a null argument still yields false there because a Long's equals(null)
        // is false. Unlike isEleInvoiceType, this set includes paper, roll, motor and used-car
        // types.
        if (null != invoiceType &&
                (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType))
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType))
            return true;
        else
            return false;
    }

    /**
     * 是否是电子发票
     *
     * @return
     */
    public static boolean isEleInvoiceType(Long invoiceType) {
        // Only these four electronic types count; GENERAL_ELECTRON appears here but in none of the
        // VAT, amount, seal or sale-list sets.
        if (null != invoiceType &&
                (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)))
            return true;
        else
            return false;
    }

    /**
     * 是否是发票金额的类型
     *
     * @param invoiceType
     * @return
     */
    public static boolean isInvoiceAmountInvoiceType(Long invoiceType) {
        // Differs from isVatInvoiceType by including AIR_INVOICE and leaving out USEDCAR_INVOICE;
        // as there, the two ELECTRIC codes lie outside the null-guarded group.
        if (null != invoiceType &&
                (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType))
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
        )
            return true;
        else
            return false;
    }

    /**
     * 是否盖公章的发票类型
     * @param invoiceType
     * @return
     */
    public static boolean isCompanySealInvoice(Long invoiceType) {
        // A null type matches none of the six codes and returns false; only paper, roll, motor and
        // quota types count.
        return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                 || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType);
    }

    /**
     * 是否是增值税发票类型,用在工厂里
     *
     * @return
     */
    public static boolean isVatInvoiceTypeForAws(String invoiceType) {
        if (StringUtils.isNotEmpty(invoiceType)) {
            // These eight string codes are exactly the set checkInvoiceType can return, so any
            // code it derives passes this test.
            if ("1".equals(invoiceType)
                    || "2".equals(invoiceType)
                    ||"3".equals(invoiceType)
                    || "4".equals(invoiceType)
                    || "5".equals(invoiceType)
                    || "12".equals(invoiceType)
                    || "13".equals(invoiceType)
                    || "15".equals(invoiceType))
                return true;
            else
                return false;
        } else {

            return false;
        }
    }

    /**
     * 判断区块链发票
     * @param invoiceCode
     * @return
     */
    public static boolean isBlockChainType(String invoiceCode, String invoiceNo) {
        // Requires all of: a non-empty code and number, a 12-character code, an 8-character
        // number, the prefix "14403", and "9" as the ninth character (index 8).
        if(StringUtils.isNotEmpty(invoiceCode)
                &&StringUtils.isNotEmpty(invoiceNo)
                &&invoiceCode.length() == 12
                &&invoiceNo.length() == 8
                &&"14403".equals(invoiceCode.substring(0, 5))
                &&"9".equals(invoiceCode.substring(8, 9))
        ) {
            return true;
        }
        return false;
    }

    /**
     * 该方法用于多文件发票情况下比较文件类型的优先级
     * 如果返回结果大于0，则说FileType1>FileType2，那么需要下载文件的时候就下载fileType1这个文件；
     * 如果返回结果小于0，则说明FileType1<FileType2，那么需要下载文件的时候就下载fileType2这个文件；
     *
     * @param fileType1
     * @param fileType2
     * @return int
     */
    public static int compareFilePriority(String fileType1, String fileType2) {
        // An empty fileType1 loses outright, even when fileType2 is empty too; equal strings tie
        // with 0.
        if (!StringUtils.isNotEmpty(fileType1)) {
            return -1;
        } else if (fileType1.equals(fileType2)) {
            return 0;
        } else if (fileType1.equals("4")) {
            // Type "4" outranks any other type, whichever side it is on.
            return 1;
        } else if ("4".equals(fileType2)) {
            return -1;
        } else {
            // Otherwise the smaller number wins: "2" against "3" gives 2 > 3 false, so 1 is
            // returned and fileType1 is downloaded. Both must parse as integers, so a null or
            // non-numeric fileType2 here throws NumberFormatException; strings like "01" and "1"
            // parse equal and return 1.
            Integer fileTypePre = Integer.parseInt(fileType1);
            Integer fileTypeNext = Integer.parseInt(fileType2);
            if (fileTypePre > fileTypeNext) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * 是否进行过路过桥费的发票查验
     */
    public static boolean checkRoadBridgeMustInput(JSONObject invoice) {
        // The invoice is read directly, so it must not be null. True only for a ROAD_BRIDGE type
        // whose invoiceCode and exit fields are both empty.
        if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoice.getLong("invoiceType"))
                && StringUtils.isEmpty(invoice.getString("invoiceCode"))
                && StringUtils.isEmpty(invoice.getString("exit"))) {
            return true;

        }
        return false;
    }

    /**
     * 是否需要折叠明细以及是否需要显示明细PDF
     * 明细数量大于8个，显示明细PDF
     */
    public static Pair<Boolean, String> checkShowItems(JSONObject invoice) {
        // These defaults, (false, "0"), are returned for a null invoice or for eight or fewer
        // items.
        boolean showItems = false;
        String showType = "0";

        if (invoice != null) {
            // invoiceType is read here as a string and mapped to the enum code, unlike the
            // Long-based methods that take the code directly.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));

            String originalState = invoice.getString("originalState");

            JSONArray items = invoice.getJSONArray("items");

            // The threshold is strict: 9 items fold the list, 8 do not.
            if (!CollectionUtils.isEmpty(items) && items.size() > 8) {
                showItems = true;
                //电子普票（除去区块链）、电子专票、通行费电子发票
                if ((checkOriginalState(invoiceType, invoice.getString("invoiceCode"), invoice.getString("invoiceNo")))
                        && "1".equals(originalState)) {
                    // Type "1" is chosen only when checkOriginalState accepts the invoice and
                    // originalState equals "1"; otherwise folding stays on with type "0".
                    showType = "1";
                }
            }
        }
        return Pair.of(showItems, showType);
    }

    /**
     * 是否是全票面的发票
     *
     * @param invoiceType
     * @param invoiceCode
     * @param invoiceNo
     * @return
     */
    public static boolean checkOriginalState(Long invoiceType, String invoiceCode, String invoiceNo) {
        // Ordinary electronic invoices qualify only when isBlockChainType rejects their code and
        // number; special electronic and toll electronic invoices qualify on type alone.
        return (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) && !isBlockChainType(invoiceCode, invoiceNo))
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType);
    }

    /**
     * 是否是有效的增值税发票发票代码
     * 海关缴款书的发票代码为空
     *
     * @param invoiceCode
     * @return
     */
    public static boolean isValidVatInvoiceCode(Long invoiceType, String invoiceCode) {
        // HGJKS is accepted before the code is examined, so an empty code passes for that type.
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            return true;
        }

        if (StringUtils.isNotEmpty(invoiceCode)) {
            int length = invoiceCode.length();
            // Any other type needs a 10- or 12-character code; the characters themselves are not
            // checked.
            return (length == 10 || length == 12);
        } else {
            return false;
        }
    }

    /**
     * 是否销方清单的发票类型
     * 电子普通，电子专用，纸质普通，纸质专用，路桥费电子发票，电力增专，电力普票
     *
     * @param invoiceType
     * @return
     */
    public static boolean isSaleListInvoiceType(Long invoiceType) {
        // Null, or any type outside these seven codes, returns false.
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            return true;
        } else {
            return false;
        }
    }
}
