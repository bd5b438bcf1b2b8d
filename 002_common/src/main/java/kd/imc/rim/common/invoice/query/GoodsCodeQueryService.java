/*
 * Looks up a tax classification code number for a goods description. getSimpleGoodsName splits the
 * description into a category part and an item name. getGoodsCodeByName then queries
 * er_taxclasscode rows whose simplename equals the category, or the item name when there is no
 * category. It returns a taxed row whose name matches exactly, or else the row that findKeyWord
 * scores highest. That score compares leading prefixes of the name, built by getSubGoodsName,
 * against each row's key. No state is shared, since every method is static and works only on its
 * arguments and the query result.
 */
package kd.imc.rim.common.invoice.query;

import com.google.common.collect.Maps;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class GoodsCodeQueryService {

    /**
     * Returns null for an empty description, for one that parses to neither a category nor a name,
     * or when the query finds no rows.
     */
    public static String getGoodsCodeByName(String goodsName) {
        if (StringUtils.isEmpty(goodsName)) {
            return null;
        }
        HashMap<String, String> goodsMap = getSimpleGoodsName(goodsName);

        String simpleGoodsName = goodsMap.get("simpleGoodsName");
        String name = goodsMap.get("name");
        if (StringUtils.isEmpty(simpleGoodsName) && StringUtils.isEmpty(name)) {
            return null;
        }
        // The category is preferred, so "*abc*xyz" filters on "abc", while a bare "xyz" filters on
        // "xyz" itself.
        QFilter goodsNameFilter = null;
        if (StringUtils.isNotEmpty(simpleGoodsName)) {
            goodsNameFilter = new QFilter("simplename", "=", simpleGoodsName);
        } else {
            goodsNameFilter = new QFilter("simplename", "=", name);
        }
        DynamicObjectCollection taxRateCodeCollection = QueryServiceHelper.query("er_taxclasscode", "id, simplename, name, number, taxrate, key", new QFilter[]{goodsNameFilter});
        if (CollectionUtils.isEmpty(taxRateCodeCollection)) {
            return null;
        }

        String returnStr = "";
        String[] subGoodsNames = getSubGoodsName(name);
        String returnStr2 = null;
        String startGoodsCode = null;
        // keyFlag is the best score seen so far; it starts at 0, so only rows scoring at least 1
        // can replace the current answer.
        int keyFlag = 0;
        for (DynamicObject taxRateCode : taxRateCodeCollection) {
            String itemName = taxRateCode.getString("name");
            String taxRate = taxRateCode.getString("taxRate");

            // A row with a tax rate ends the search at once when there is no item name or its name
            // equals the item name exactly.
            if (StringUtils.isNotEmpty(taxRate)) {
                if (StringUtils.isEmpty(name)) {
                    returnStr = taxRateCode.getString("number");
                    return returnStr;
                }
                if(name.equals(itemName)){
                    returnStr = taxRateCode.getString("number");
                    return returnStr;
                }
            }

            // An exact name match without a tax rate does not end the search. Its number, with all
            // trailing zeros stripped (for example "1010100000" becomes "10101"), becomes a prefix
            // that adds a point for later rows whose numbers start with it.
            if (name != null && name.equals(itemName)) {
                if (StringUtils.isNotEmpty(taxRate)) {
                    returnStr = taxRateCode.getString("number");
                    return returnStr;
                } else {
                    returnStr = taxRateCode.getString("number");
                    startGoodsCode = taxRateCode.getString("number").replaceAll("0+?$", "");
                }
            }

            int tempFlag = findKeyWord(taxRateCode, startGoodsCode, subGoodsNames, itemName);
            // The comparison is strict, so on equal scores the earlier row wins.
            if (tempFlag > keyFlag) {
                returnStr2 = taxRateCode.getString("number");
                returnStr = taxRateCode.getString("number");
                keyFlag = tempFlag;
            }
        }
        // When no row scored above zero, the first row's number is used, replacing any number kept
        // from an exact name match.
        if (returnStr2 == null) {
            returnStr = taxRateCodeCollection.get(0).getString("number");
        }
        return returnStr;
    }

    // Scores how well a tax class code matches the goods name; a higher value is a better match.
    private static int findKeyWord(DynamicObject taxRateCode, String startGoodsCode, String[] subGoodsNames, String itemName) {
        String key = StringUtils.trim(taxRateCode.getString("key"));
        if (subGoodsNames != null && StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(taxRateCode.getString("taxrate"))) {
            // Prefixes are tried longest first, and each miss lowers the score by one. With
            // prefixes ["abcd","abc","ab"], a key containing "abc" but not "abcd" scores 9, or 10
            // when the number also starts with startGoodsCode.
            int index = 10;
            for (String subName : subGoodsNames) {
                if (key.indexOf(subName) >= 0) {
                    if (StringUtils.isNotEmpty(startGoodsCode) && taxRateCode.getString("number").startsWith(startGoodsCode)) {
                        return index + 1;
                    } else {
                        return index;
                    }
                } else {
                    index--;
                }
            }
        }
        // This is reached when no prefix hit or no key exists. Taxed rows score 1 to 4: three for
        // a code-prefix match plus one if the name contains "其他", otherwise one plus one for "其他".
        // Rows without a tax rate score 0.
        if (StringUtils.isNotEmpty(taxRateCode.getString("taxrate"))) {
            if (StringUtils.isNotEmpty(startGoodsCode) && taxRateCode.getString("number").startsWith(startGoodsCode)) {
                if (StringUtils.isNotEmpty(itemName) && itemName.indexOf("其他") >= 0) {
                    return 4;
                } else {
                    return 3;
                }
            } else {
                if (StringUtils.isNotEmpty(itemName) && itemName.indexOf("其他") >= 0) {
                    return 2;
                } else {
                    return 1;
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Builds the name's leading prefixes of lengths 4, 3 and 2, skipping those longer than the
     * name. For example "abcde" gives ["abcd","abc","ab"], "abc" gives ["abc","ab"], and names of
     * at most two characters are returned whole.
     */
    private static String[] getSubGoodsName(String name) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        if (name.length() <= 2) {
            return new String[]{name};
        }
        int index = 0;
        String[] subGoodsNames = null;
        for (int times = 0; times < 3; times++) {
            int end = 4 - times;
            if (end <= name.length()) {
                if (index == 0) {
                    subGoodsNames = new String[3 - times];
                }
                if (subGoodsNames != null && name != null) {
                    subGoodsNames[index++] = name.substring(0, 4 - times);
                }
            }
        }
        return subGoodsNames;
    }

    /**
     * With a leading "*", "*abc*xyz" gives category "abc" and name "xyz", and "*abc" gives name
     * "". A "-" splits "abc-xyz" the same way, while "abc-" sets no name.
     */
    private static HashMap<String, String> getSimpleGoodsName(String goodsName) {
        HashMap<String, String> result = Maps.newHashMap();
        if (goodsName.startsWith("*")) {
            String[] names = goodsName.split("\\*");
            result.put("simpleGoodsName", names[1]);
            if (names.length > 2) {
                result.put("name", names[2]);
            } else {
                result.put("name", "");
            }
        } else if (goodsName.contains("-")) {
            String[] names = goodsName.split("-");
            if (names.length == 1) {
                result.put("simpleGoodsName", names[0]);
            } else if (names.length > 1) {
                result.put("simpleGoodsName", names[0]);
                result.put("name", names[1]);
            }
        } else if (goodsName.contains("*")) {
            // A "*" that is not leading splits "abc*xyz" into category and name. A lone "abc*" is
            // stored only under "subGoodsName", which the caller never reads, so it returns null.
            String[] names = goodsName.split("\\*");
            if (names.length == 1) {
                result.put("subGoodsName", names[0]);
            } else if (names.length > 1) {
                result.put("simpleGoodsName", names[0]);
                result.put("name", names[1]);
            }
        } else {
            result.put("name", goodsName);
        }
        return result;
    }
}
