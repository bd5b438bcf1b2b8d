/*
 * Holds fixed lookup tables for invoice collection: each numeric invoice type id is tied to a
 * collection list name, an icon CSS string and a per-type map from source field keys to column
 * names. The static initializers fill every table once at class load, and all getters return these
 * shared tables or build something new from them. getInvoiceField is the switch from a type id to
 * its field map, and getAllInvoiceField merges the column names of every field map. encryptField
 * decides masking by column name, and getAmountField lists amount-type source keys. The three id
 * tables do not cover the same ids, so a lookup can succeed in one table and return null in
 * another.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Description 发票归集字段
 */
public class InvoiceCollectField {

    /**
     * Maps an invoice type id to a CSS background value for the board icon. It holds 22 ids, more
     * than invoiceMap, and several ids share one icon string. The initial capacity of 19 is below
     * 22 entries, so the map simply grows while loading.
     */
    protected static final Map<Long, String> ICON_MAP = new HashMap<Long, String>(19);
    static{
    	ICON_MAP.put(961634333825754112L, "url(\"icons/pc/other/fpy_ptdzfp_56_56.png?v=1.0\")");
    	ICON_MAP.put(961639304377984000L, "url(\"icons/pc/other/fpy_zpdzfp_56_56.png?v=1.0\")");
    	ICON_MAP.put(961639799666521088L, "url(\"icons/pc/other/fpy_ptzzfp_56_56.png?v=1.0\")");
    	ICON_MAP.put(961640097369875456L, "url(\"icons/pc/other/fpy_zyzzfp_56_56.png?v=1.0\")");
    	ICON_MAP.put(961640365939504128L, "url(\"icons/pc/other/fpy_ptzzjp_56_56.png?v=1.0\")");
    	ICON_MAP.put(961640584051745792L, "url(\"icons/pc/other/fpy_tyjdzzfp_56_56.png?v=1.0\")");
    	ICON_MAP.put(961640786812744704L, "url(\"icons/pc/other/fpy_dsp_56_56.png?v=1.0\")");
    	ICON_MAP.put(961640926684439552L, "url(\"icons/pc/other/fpy_hcp_56_56.png?v=1.0\")");
    	ICON_MAP.put(961641064953820160L, "url(\"icons/pc/other/fpy_fjp_56_56.png?v=1.0\")");
    	ICON_MAP.put(961641254855173120L, "url(\"icons/pc/other/fpy_qt_56_56.png?v=1.0\")");
    	ICON_MAP.put(961641829533496320L, "url(\"icons/pc/other/fpy_jdcfp_56_56.png?v=1.0\")");
    	ICON_MAP.put(961641980209718272L, "url(\"icons/pc/other/fpy_esc_56_56.png?v=1.0\")");
    	ICON_MAP.put(961642274356212736L, "url(\"icons/pc/other/fpy_defp_56_56.png?v=1.0\")");
    	ICON_MAP.put(961642468384760832L, "url(\"icons/pc/other/fpy_txffp_56_56.png?v=1.0\")");
    	ICON_MAP.put(961642651029877760L, "url(\"icons/pc/other/fpy_kyfp_56_56.png?v=1.0\")");
    	ICON_MAP.put(961642798694589440L, "url(\"icons/pc/other/fpy_glgqf_56_56.png?v=1.0\")");
    	// The same icon string is also stored for 961643098478273536L further down, so two types
    	// show the same icon.
    	ICON_MAP.put(1153677132925255680L, "url(\"icons/pc/other/fpy_wszm_56_56.png?v=1.0\")");
    	ICON_MAP.put(961642939052733440L, "url(\"icons/pc/other/fpy_lcp_56_56.png?v=1.0\")");
    	ICON_MAP.put(1064297140039193600L, "url(\"icons/pc/other/fpy_tyjddzfp_56_56.png?v=1.0\")");
    	ICON_MAP.put(961643098478273536L, "url(\"icons/pc/other/fpy_wszm_56_56.png?v=1.0\")");
    	// This id and the next one are also keys in getInvoiceField, for invoiceField_24 and
    	// invoiceField_25, but not in invoiceMap. They reuse icon strings already assigned to
    	// other ids above.
    	ICON_MAP.put(1289853151331127296L, "url(\"icons/pc/other/fpy_hcp_56_56.png?v=1.0\")");
    	ICON_MAP.put(1289853364628262912L, "url(\"icons/pc/other/fpy_tyjddzfp_56_56.png?v=1.0\")");
    }
	
    /**
     * 发票类型与发票归集字段关联 Map
     * Key:发票类型Id Value:发票归集字段
     */
   protected static final Map<Long, String> invoiceMap= new HashMap<Long, String>(19);
    static{
    	// Holds 19 ids, all of which are also ICON_MAP keys. The ids for invoiceField_21, _24,
    	// _25, _26, _27 and _30 are absent here, so a caller that iterates this map never reaches
    	// those types.
    	invoiceMap.put(961634333825754112L, "ele_ordinary_list");
    	invoiceMap.put(961639304377984000L, "ele_special_list");
    	invoiceMap.put(961639799666521088L, "ordinary_list");
    	invoiceMap.put(961640097369875456L, "special_list");
    	invoiceMap.put(961640365939504128L, "roll_ordinary_list");
    	invoiceMap.put(961640584051745792L, "general_machine_list");
    	invoiceMap.put(961640786812744704L, "taxi_list");
    	invoiceMap.put(961640926684439552L, "train_list");
    	invoiceMap.put(961641064953820160L, "air_list");
    	invoiceMap.put(961641254855173120L, "other_list");
    	invoiceMap.put(961641829533496320L, "motorvehicle_list");
    	invoiceMap.put(961641980209718272L, "usedcar_list");
    	invoiceMap.put(961642274356212736L, "quota_list");
    	invoiceMap.put(961642468384760832L, "toll_list");
    	invoiceMap.put(961642651029877760L, "highway_bus_list");
    	invoiceMap.put(961642798694589440L, "road_bridge_list");
    	invoiceMap.put(1153677132925255680L, "tax_paid_proof_list");
    	invoiceMap.put(961642939052733440L, "boat_list");
    	// This id also selects invoiceField_23 in getInvoiceField, while the id with the
    	// general_machine_list value selects invoiceField_7.
    	invoiceMap.put(1064297140039193600L, "general_ele_list");
    }
	
    /**
     * 增值税电子普通发票
     */
	protected static final Map<String, String> invoiceField_1 = new LinkedHashMap<String, String>(11){
	    
		// An anonymous subclass of the serializable LinkedHashMap, so it declares its own
		// serialVersionUID. invoiceField_20 and invoiceField_21 share the same value, which is
		// allowed because each class is checked on its own.
		private static final long serialVersionUID = -2012333430055776732L;

		{
			// The instance initializer block runs these puts in order, and LinkedHashMap keeps
			// that insertion order when iterated. Most values are the lowercased first key segment
			// plus the map's numeric suffix.
			put("serialNo", "serialno_1");
	        put("invoiceMessage", "invoicemessage_1");
	        put("invoiceCode", "invoicecode_1");
	        put("invoiceNo", "invoiceno_1");
	        put("totalAmount", "totalamount_1");
	        put("invoiceDate", "invoicedate_1");
	        // The key is one string with an embedded comma. Map.get("amount") on this map finds
	        // nothing unless the caller passes the whole joined string.
	        put("invoiceAmount,amount", "invoiceamount_1");
	        put("totalTaxAmount,taxAmount", "totaltaxamount_1");
	        put("salerName", "salername_1");
	        put("salerTaxNo", "salertaxno_1");
	        put("buyerName", "buyername_1");
	        put("buyerTaxNo", "buyertaxno_1");
	        // checkCode appears only in invoiceField_1, _3, _5, _15 and _26, not in the special or
	        // vehicle maps.
	        put("checkCode", "checkcode_1");
		}
    };
	/**
     * 增值税电子专用发票
     */
    protected static final Map<String, String> invoiceField_2 = new LinkedHashMap<String, String>(10){
        
		private static final long serialVersionUID = 6570157140340761882L;

		{
			// Same keys as invoiceField_1 except checkCode, with suffix _2 on every column.
			put("serialNo", "serialno_2");
	        put("invoiceMessage", "invoicemessage_2");
	        put("invoiceCode", "invoicecode_2");
	        put("invoiceNo", "invoiceno_2");
	        put("totalAmount", "totalamount_2");
	        put("invoiceDate", "invoicedate_2");
	        put("invoiceAmount,amount", "invoiceamount_2");
	        put("totalTaxAmount,taxAmount", "totaltaxamount_2");
	        put("salerName", "salername_2");
	        put("salerTaxNo", "salertaxno_2");
	        put("buyerName", "buyername_2");
	        put("buyerTaxNo", "buyertaxno_2");
		}
    };
    /**
     * 增值税普通发票
     */
    protected static final Map<String, String> invoiceField_3 = new LinkedHashMap<String, String>(11) {
        
		private static final long serialVersionUID = -66694043192430337L;

		{
			put("serialNo", "serialno_3");
	        put("invoiceMessage", "invoicemessage_3");
	        put("invoiceCode", "invoicecode_3");
	        put("invoiceNo", "invoiceno_3");
	        put("totalAmount", "totalamount_3");
	        put("invoiceDate", "invoicedate_3");
	        put("invoiceAmount,amount", "invoiceamount_3");
	        put("totalTaxAmount,taxAmount", "totaltaxamount_3");
	        put("salerName", "salername_3");
	        put("salerTaxNo", "salertaxno_3");
	        put("buyerName", "buyername_3");
	        put("buyerTaxNo", "buyertaxno_3");
	        put("checkCode", "checkcode_3");
		}
    };
    /**
     * 增值税专用发票
     */
    protected static final Map<String, String> invoiceField_4 = new LinkedHashMap<String, String>(10) {
        
		private static final long serialVersionUID = 7673253722902185711L;

		{
			put("serialNo", "serialno_4");
	        put("invoiceMessage", "invoicemessage_4");
	        put("invoiceCode", "invoicecode_4");
	        put("invoiceNo", "invoiceno_4");
	        put("totalAmount", "totalamount_4");
	        put("invoiceDate", "invoicedate_4");
	        put("invoiceAmount,amount", "invoiceamount_4");
	        put("totalTaxAmount,taxAmount", "totaltaxamount_4");
	        put("salerName", "salername_4");
	        put("salerTaxNo", "salertaxno_4");
	        put("buyerName", "buyername_4");
	        put("buyerTaxNo", "buyertaxno_4");
		}
    };

    /**
     * 卷式发票
     */
    protected static final Map<String, String> invoiceField_5 = new LinkedHashMap<String, String>(11){
        
		private static final long serialVersionUID = 7385700312677238386L;

		{
			put("serialNo", "serialno_5");
	        put("invoiceMessage", "invoicemessage_5");
	        put("invoiceCode,", "invoicecode_5");
	        put("invoiceNo", "invoiceno_5");
	        put("totalAmount", "totalamount_5");
	        put("invoiceDate", "invoicedate_5");
	        put("invoiceAmount,amount", "invoiceamount_5");
	        put("totalTaxAmount,taxAmount", "totaltaxamount_5");
	        put("salerName", "salername_5");
	        put("salerTaxNo", "salertaxno_5");
	        put("buyerName", "buyername_5");
	        put("buyerTaxNo", "buyertaxno_5");
	        put("checkCode", "checkcode_5");
		}
    };

    /**
     * 通用机打
     */
    protected static final Map<String, String> invoiceField_7 = new LinkedHashMap<String, String>(8){
        
		private static final long serialVersionUID = 2654571844620539963L;

		{
			// invoiceField_7 and invoiceField_23 have identical keys. They differ only in the _7
			// or _23 column suffix.
			put("serialNo", "serialno_7");
	        put("invoiceMessage", "invoicemessage_7");
	        put("invoiceCode", "invoicecode_7");
	        put("invoiceNo", "invoiceno_7");
	        put("totalAmount", "totalamount_7");
	        put("invoiceDate", "invoicedate_7");
	        put("salerName", "salername_7");
	        put("salerTaxNo", "salertaxno_7");
	        put("buyerName", "buyername_7");
	        put("buyerTaxNo", "buyertaxno_7");
		}
    };
    
    /**
     * 通用电子
     */
    protected static final Map<String, String> invoiceField_23 = new LinkedHashMap<String, String>(8){
        
		private static final long serialVersionUID = 2937051217084308090L;

		{
			put("serialNo", "serialno_23");
	        put("invoiceMessage", "invoicemessage_23");
	        put("invoiceCode", "invoicecode_23");
	        put("invoiceNo", "invoiceno_23");
	        put("totalAmount", "totalamount_23");
	        put("invoiceDate", "invoicedate_23");
	        put("salerName", "salername_23");
	        put("salerTaxNo", "salertaxno_23");
	        put("buyerName", "buyername_23");
	        put("buyerTaxNo", "buyertaxno_23");
		}
    };

    /**
     * 的士票
     */
    protected static final Map<String, String> invoiceField_8 = new LinkedHashMap<String, String>(8){
        
		private static final long serialVersionUID = -5653697279311597047L;

		{
			// This taxi map has trip keys (board and alight times, mileage, place) instead of
			// buyer and seller keys.
			put("serialNo", "serialno_8");
	        put("invoiceMessage", "invoicemessage_8");
	        put("invoiceCode", "invoicecode_8");
	        put("invoiceNo", "invoiceno_8");
	        put("totalAmount", "totalamount_8");
	        put("invoiceDate", "invoicedate_8");
	        put("timeGetOn", "timegeton_8");
	        put("timeGetOff", "timegetoff_8");
	        put("mileage", "mileage_8");
	        put("place", "place_8");
		}
    };

    /**
     * 火车票
     */
    protected static final Map<String, String> invoiceField_9 = new LinkedHashMap<String, String>(10) {
        
		private static final long serialVersionUID = -2441121463734825930L;

		{
			put("serialNo", "serialno_9");
	        put("invoiceMessage", "invoicemessage_9");
	        // The train map carries printingSequenceNo and trainNum where other maps have
	        // invoiceCode and invoiceNo.
	        put("printingSequenceNo", "printingsequenceno_9");
	        put("trainNum", "trainnum_9");
	        put("totalAmount", "totalamount_9");
	        put("invoiceDate", "invoicedate_9");
	        put("travelDate", "traveldate_9");
	        put("totalTaxAmount", "totaltaxamount_9");
	        put("stationGetOn", "stationgeton_9");
	        put("stationGetOff", "stationgetoff_9");
	        put("passengerName", "passengername_9");
	        // encryptField returns true for this column unless editing.
	        put("customerIdentityNum", "customeridentitynum_9");
	        put("seat", "seat_9");
		}
    };

    /**
     * 机票
     */
    protected static final Map<String, String> invoiceField_10 = new LinkedHashMap<String, String>(16) {

		private static final long serialVersionUID = 6904463165982976423L;

		{
			put("serialNo", "serialno_10");
	        put("invoiceMessage", "invoicemessage_10");
	        put("electronicTicketNum", "electronicticketnum_10");
	        put("printNum", "printnum_10");
	        put("totalAmount", "totalamount_10");
	        put("invoiceDate", "invoicedate_10");
	        put("totalTaxAmount", "totaltaxamount_10");
	        put("placeOfDeparture", "placeofdeparture_10");
	        put("destination", "destination_10");
	        // The column is named after the first segment, customerName, so customername_10 also
	        // stands for passengerName.
	        put("customerName,passengerName", "customername_10");
	        // Also listed in encryptField.
	        put("customerIdentityNum", "customeridentitynum_10");
	        put("seatGrade", "seatgrade_10");
	        put("airportConstructionFee", "airportconstructionfee_10");
	        put("fuelSurcharge", "fuelsurcharge_10");
	        put("invoiceAmount", "invoiceamount_10");
	        put("otherTotalTaxAmount", "othertotaltaxamount_10");
	        put("insurancePremium", "insurancepremium_10");
	        put("flightNum", "flightnum_10");
	        put("internationalFlag", "internationalflag_10");
	        // With 20 puts this is the largest field map. Its constructor capacity of 16 only sets
	        // the starting table size.
	        put("airNum", "airnum_10");
		}
    };

    /**
     * 其他发票
     */
    protected static final Map<String, String> invoiceField_11 = new LinkedHashMap<String, String>(2){
        
		private static final long serialVersionUID = 104616318076364897L;
		{
	        // The "other" type maps just four keys, with no code, number, date or party fields.
	        put("serialNo","serialno_11");
	        put("invoiceMessage","invoicemessage_11");
	        put("totalAmount","totalamount_11");
	        put("remark","remark_11");
	    }
    };
    /**
     * 机动车销售统一发票
     */
    protected static final Map<String, String> invoiceField_12 = new LinkedHashMap<String, String>(10){
        
		private static final long serialVersionUID = 6224039663332467301L;

		{
			put("serialNo", "serialno_12");
	        put("invoiceMessage", "invoicemessage_12");
	        put("invoiceCode", "invoicecode_12");
	        put("invoiceNo", "invoiceno_12");
	        put("totalAmount", "totalamount_12");
	        put("invoiceDate", "invoicedate_12");
	        put("invoiceAmount,amount", "invoiceamount_12");
	        // Three source names share one column here, where the other VAT maps use two.
	        put("totalTaxAmount,taxAmount,taxAccount", "totaltaxamount_12");
	        put("salerName", "salername_12");
	        put("salerTaxNo", "salertaxno_12");
	        put("buyerName", "buyername_12");
	        put("buyerTaxNo", "buyertaxno_12");
		}
    };

    /**
     * 二手车发票
     */
    protected static final Map<String, String> invoiceField_13 = new LinkedHashMap<String, String>(8){
        
		private static final long serialVersionUID = -3802705135998752686L;

		{
			put("serialNo", "serialno_13");
	        put("invoiceMessage", "invoicemessage_13");
	        put("invoiceCode", "invoicecode_13");
	        put("invoiceNo", "invoiceno_13");
	        put("totalAmount", "totalamount_13");
	        put("invoiceDate", "invoicedate_13");
	        put("buyerName", "buyername_13");
	        // The column is named from buyerIdNo, and buyeridno_13 is one of the four columns
	        // encryptField masks.
	        put("buyerIdNo,buyerTaxNo", "buyeridno_13");
	        put("salerName", "salername_13");
	        // The two case variants salerIdNo and salerIdNO are distinct strings inside one key.
	        // saleridno_13 is masked by encryptField.
	        put("salerIdNo,salerIdNO,salerTaxNo", "saleridno_13");
		}
    };

    /**
     * 定额发票
     */
    protected static final Map<String, String> invoiceField_14 = new LinkedHashMap<String, String>(4){
        
		private static final long serialVersionUID = -9098313853824652289L;

		{
			put("serialNo", "serialno_14");
	        put("invoiceMessage", "invoicemessage_14");
	        put("invoiceCode", "invoicecode_14");
	        put("invoiceNo", "invoiceno_14");
	        put("totalAmount", "totalamount_14");
	        put("place", "place_14");
		}
    };

    /**
     * 通行费发票
     */
    protected static final Map<String, String> invoiceField_15 = new LinkedHashMap<String, String>(11){
        
		private static final long serialVersionUID = -7284695498195639371L;

		{
			put("serialNo", "serialno_15");
	        put("invoiceMessage", "invoicemessage_15");
	        put("invoiceCode", "invoicecode_15");
	        put("invoiceNo", "invoiceno_15");
	        put("totalAmount", "totalamount_15");
	        put("invoiceDate", "invoicedate_15");
	        put("invoiceAmount,amount", "invoiceamount_15");
	        put("totalTaxAmount,taxAmount", "totaltaxamount_15");
	        put("salerName", "salername_15");
	        put("salerTaxNo", "salertaxno_15");
	        put("buyerName", "buyername_15");
	        put("buyerTaxNo", "buyertaxno_15");
	        put("checkCode", "checkcode_15");
		}
    };

    /**
     * 客运汽车票
     */
    protected static final Map<String, String> invoiceField_16 = new LinkedHashMap<String, String>(11){
        
		private static final long serialVersionUID = -3352392941766666502L;

		{
			put("serialNo", "serialno_16");
	        put("invoiceMessage", "invoicemessage_16");
	        put("invoiceCode", "invoicecode_16");
	        put("invoiceNo", "invoiceno_16");
	        put("totalAmount", "totalamount_16");
	        put("invoiceDate", "invoicedate_16");
	        put("totalTaxAmount", "totaltaxamount_16");
	        put("stationGetOn", "stationgeton_16");
	        put("stationGetOff", "stationgetoff_16");
	        put("passengerName", "passengername_16");
	        put("currency", "currency_16");
	        put("time", "time_16");
	        put("insurancePremium", "insurancepremium_16");
	        put("customerIdentityNum", "customeridentitynum_16");
		}
    };

    /**
     * 过路过桥费发票
     */
    protected static final Map<String, String> invoiceField_17 = new LinkedHashMap<String, String>(8){
        
		private static final long serialVersionUID = 5519799707899669279L;

		{
			put("serialNo", "serialno_17");
	        put("invoiceMessage", "invoicemessage_17");
	        put("invoiceCode", "invoicecode_17");
	        put("invoiceNo", "invoiceno_17");
	        put("totalAmount", "totalamount_17");
	        put("invoiceDate", "invoicedate_17");
	        put("entrance", "entrance_17");
	        put("exit", "exit_17");
	        // Unlike most entries, the column takes its name from the second segment, time, not
	        // ftime.
	        put("ftime,time", "time_17");
	        put("place", "place_17");
		}
    };
    

    /**
     * 完税证明
     */
    protected static final Map<String, String> invoiceField_19 = new LinkedHashMap<String, String>(5){
        
		private static final long serialVersionUID = -5805951841765427585L;

		{
			put("serialNo", "serialno_19");
	        put("invoiceMessage", "invoicemessage_19");
	        put("buyerTaxNo", "buyertaxno_19");
	        put("taxPaidProofNo", "taxpaidproofno_19");
	        put("totalAmount", "totalamount_19");
	        put("invoiceDate", "invoicedate_19");
	        // This map has no invoiceCode or invoiceNo. taxPaidProofNo fills that role under its
	        // own column.
	        put("taxAuthorityName", "taxauthorityname_19");
		}
    };
    
    /**
     * 船票
     */
    protected static final Map<String, String> invoiceField_20 = new LinkedHashMap<String, String>(9){
        
		private static final long serialVersionUID = 3460372694476494754L;

		{
			put("serialNo", "serialno_20");
	        put("invoiceMessage", "invoicemessage_20");
	        put("invoiceCode", "invoicecode_20");
	        put("invoiceNo", "invoiceno_20");
	        put("totalAmount", "totalamount_20");
	        put("invoiceDate", "invoicedate_20");
	        put("totalTaxAmount", "totaltaxamount_20");
	        put("stationGetOn", "stationgeton_20");
	        put("stationGetOff", "stationgetoff_20");
	        put("passengerName", "passengername_20");
	        put("currency", "currency_20");
		}
    };
    
    /**
     * 海关缴费
     */
    protected static final Map<String, String> invoiceField_21 = new LinkedHashMap<String, String>(9){
        
		private static final long serialVersionUID = 3460372694476494754L;

		{
			put("serialNo", "serialno_21");
	        put("invoiceDate", "invoicedate_21");
	        // The source key customDeclarationNo feeds the column invoiceno_21, so key and column
	        // names differ.
	        put("customDeclarationNo", "invoiceno_21");
	        put("totalAmount", "totalamount_21");
	        put("totalTaxAmount", "totaltaxamount_21");
	        // These two column names carry no _21 suffix, unlike every other column value in this
	        // class.
	        put("deptName", "dept_name");
	        put("secondDeptName", "second_dept_name");
		}
    };
    
    /**
     * 定额发票(数电)
     */
    protected static final Map<String, String> invoiceField_24 = new LinkedHashMap<String, String>(4){
        
		private static final long serialVersionUID = 3460372694476494755L;

		{
			put("serialNo", "serialno_24");
	        put("invoiceDate", "invoicedate_24");
	        // The source key number is stored in column invoiceno_24.
	        put("number", "invoiceno_24");
	        put("totalAmount", "totalamount_24");
		}
    };
    /**
     * 医疗电子发票(数电)
     */
    protected static final Map<String, String> invoiceField_25 = new LinkedHashMap<String, String>(4){
        
		private static final long serialVersionUID = 3460372694476494756L;

		{
			put("serialNo", "serialno_25");
	        put("invoiceCode", "invoicecode_25");
	        put("invoiceDate", "invoicedate_25");
	        put("invoiceNo", "invoiceno_25");
	        put("totalAmount", "totalamount_25");
	        // Party code and name pairs replace the saler and buyer keys used by the VAT maps.
	        put("invoicingPartyCode", "invoicingpartycode_25");
	        put("invoicingPartyName", "invoicingpartyname_25");
	        put("payerPartyCode", "payerpartycode_25");
	        put("payerPartyName", "payerpartyname_25");
		}
    };
    /**
     *增值税电子（普通发票）  数电
     */
    protected static final Map<String, String> invoiceField_26 = new LinkedHashMap<String, String>(11){
        
		private static final long serialVersionUID = 3460372694476494757L;

		{
			// The type-26 map has no invoiceCode key, unlike invoiceField_1. It keeps checkCode.
			put("serialNo", "serialno_26");
	        put("invoiceMessage", "invoicemessage_26");
	        put("invoiceNo", "invoiceno_26");
	        put("totalAmount", "totalamount_26");
	        put("invoiceDate", "invoicedate_26");
	        put("invoiceAmount,amount", "invoiceamount_26");
	        put("totalTaxAmount,taxAmount", "totaltaxamount_26");
	        put("salerName", "salername_26");
	        put("salerTaxNo", "salertaxno_26");
	        put("buyerName", "buyername_26");
	        put("buyerTaxNo", "buyertaxno_26");
	        put("checkCode", "checkcode_26");
		}
    };
    /**
     *增值税电子（专用发票）  数电
     */
    protected static final Map<String, String> invoiceField_27 = new LinkedHashMap<String, String>(10){
        
		private static final long serialVersionUID = 3460372694476494758L;

		{
			// Matches invoiceField_26 without checkCode, and like it has no invoiceCode.
			put("serialNo", "serialno_27");
	        put("invoiceMessage", "invoicemessage_27");
	        put("invoiceNo", "invoiceno_27");
	        put("totalAmount", "totalamount_27");
	        put("invoiceDate", "invoicedate_27");
	        put("invoiceAmount,amount", "invoiceamount_27");
	        put("totalTaxAmount,taxAmount", "totaltaxamount_27");
	        put("salerName", "salername_27");
	        put("salerTaxNo", "salertaxno_27");
	        put("buyerName", "buyername_27");
	        put("buyerTaxNo", "buyertaxno_27");
		}
    };
    
    /**
     * 境外发票
     */
    protected static final Map<String, String> invoiceField_30 = new LinkedHashMap<String, String>(2){

        private static final long serialVersionUID = 104616318076364898L;
        {
            put("serialNo","serialno_30");
            put("invoiceNo","invoiceno_30");
            put("invoiceDate","invoicedate_30");
            put("totalAmount","totalamount_30");
            // dueDate and currencyId occur only in this map among all field maps.
            put("dueDate","duedate_30");
            put("currencyId","currencyid_30");
        }
    };

    /**
     * 判断字段是否需要加密
     * @param field 字段名称
     * @param editFlag 编辑标识, 为true时不加密
     * @return 是否加密
     */
    public static final Boolean encryptField(String field, Boolean editFlag) {
    	// editFlag true disables masking. A null field short-circuits before editFlag is unboxed
    	// and returns false, but a non-null field with a null editFlag throws NullPointerException
    	// on unboxing. Example: ("buyeridno_13", false) returns true, while ("buyeridno_13", true)
    	// and ("invoiceno_13", false) return false.
    	if (field != null && !editFlag) {
	    	switch(field) {  
	        	// The cases match column names (map values such as customeridentitynum_9), not
	        	// source keys such as customerIdentityNum. Passing a key therefore returns false.
	        	case "customeridentitynum_9":
	        	case "customeridentitynum_10":
	        	case "buyeridno_13":
	        	case "saleridno_13":
	        		return true;
	            default:
	            	return false;  
	    	}
    	}
    	return false;
    }
    
    
    /** 
     * 返回发票类型与发票归集字段关联 Map
     * @return 发票类型与发票归集字段关联 Map
     */
    public static Map<Long, String> getInvoicemap(){
		// Returns the shared static instance, not a copy, so any change a caller makes is seen by
		// every later caller.
		return invoiceMap;
    }

    /** 
     * 根据发票类型在显示到看板上的图标
     * @param invoiceType 发票类型
     * @return 图标地址
     */
    public static final String getIconUrl(Long invoiceType) {
        // HashMap.get returns null for an id with no entry, such as the ids for invoiceField_26,
        // _27 and _30, and also for a null argument.
        return ICON_MAP.get(invoiceType);
    }

    /**
     * 判断发票类型字段
     * @param invoiceType 发票类型
     * @return 发票类型对应的字段映射, 未知类型返回null
     */
    public static final Map<String, String> getInvoiceField(Long invoiceType) {
        // Each comparison unboxes invoiceType, so a null argument throws NullPointerException at
        // this first test. The branch order does not matter because all ids are distinct. Example:
        // 961640584051745792L fails five tests and returns invoiceField_7 from the sixth.
        if(961634333825754112L  == ((long)invoiceType)) {
            return invoiceField_1;
        }
        else if(961639304377984000L  == ((long)invoiceType)) {
            return invoiceField_2;
        }
        else if(961639799666521088L  == ((long)invoiceType)) {
            return invoiceField_3;
        }
        else if(961640097369875456L  == ((long)invoiceType)) {
            return invoiceField_4;
        }
        else if(961640365939504128L  == ((long)invoiceType)) {
            return invoiceField_5;
        }
        else if(961640584051745792L  == ((long)invoiceType)) {
            return invoiceField_7;
        }
        else if(1064297140039193600L  == ((long)invoiceType)) {
        	// This id is checked before the taxi id, but since ids are unique that only affects
        	// how many comparisons run.
        	return invoiceField_23;
        }
        else if(961640786812744704L   == ((long)invoiceType)) {
            return invoiceField_8;
        }
        else if(961640926684439552L   == ((long)invoiceType)) {
            return invoiceField_9;
        }
        else if(961641064953820160L   == ((long)invoiceType)) {
            return invoiceField_10;
        }
        else if(961641254855173120L == ((long)invoiceType)) {
            return invoiceField_11;
        }
        else if(961641829533496320L == ((long)invoiceType)) {
            return invoiceField_12;
        }
        else if(961641980209718272L == ((long)invoiceType)) {
            return invoiceField_13;
        }
        else if(961642274356212736L == ((long)invoiceType)) {
            return invoiceField_14;
        }
        else if(961642468384760832L == ((long)invoiceType)) {
            return invoiceField_15;
        }
        else if(961642651029877760L == ((long)invoiceType)) {
            return invoiceField_16;
        }
        else if(961642798694589440L == ((long)invoiceType)) {
            return invoiceField_17;
        }
        else if(1153677132925255680L == ((long)invoiceType)) {
            return invoiceField_19;
        }
        else if(961642939052733440L == ((long) invoiceType)) {
            return invoiceField_20;
        }
        else if(961643098478273536L == ((long) invoiceType)) {
            // This id maps to the customs map here and has an ICON_MAP entry, but no invoiceMap
            // entry.
            return invoiceField_21;
        }
        else if(1289853151331127296L == ((long) invoiceType)) {
            return invoiceField_24;
        }
        else if(1289853364628262912L == ((long) invoiceType)) {
            return invoiceField_25;
        }
        else if(1376129501813207040L == ((long) invoiceType)) {
            return invoiceField_26;
        }
        else if(1376129725579325440L == ((long) invoiceType)) {
            return invoiceField_27;
        }
        else if(1508663424216008704L == ((long) invoiceType)) {
            // The returned map is the shared mutable instance, so putting into it changes the
            // mapping for every caller.
            return invoiceField_30;
        }
        else {
            // Any id not listed falls through to null, so callers must null-check before
            // iterating.
            return null;
        }
    }

    /**
     * 获取票据上所有字段
     * @return 所有票据字段
     */
    public static final Set<String> getAllInvoiceField(){
        // A new HashSet is built on every call, so callers may modify it. Its iteration order is
        // unspecified and duplicate column names collapse into one entry.
        Set<String> set = new HashSet<>();
        set.addAll(invoiceField_1.values());
        set.addAll(invoiceField_2.values());
        set.addAll(invoiceField_3.values());
        set.addAll(invoiceField_4.values());
        set.addAll(invoiceField_5.values());
        set.addAll(invoiceField_7.values());
        set.addAll(invoiceField_8.values());
        set.addAll(invoiceField_9.values());
        set.addAll(invoiceField_10.values());
        set.addAll(invoiceField_11.values());
        set.addAll(invoiceField_12.values());
        set.addAll(invoiceField_13.values());
        set.addAll(invoiceField_14.values());
        set.addAll(invoiceField_15.values());
        set.addAll(invoiceField_16.values());
        set.addAll(invoiceField_17.values());
        set.addAll(invoiceField_19.values());
        set.addAll(invoiceField_20.values());
        // The order of the addAll calls does not matter because the result is a set. Each field
        // map must be added here explicitly, or its columns are left out.
        set.addAll(invoiceField_23.values());
        set.addAll(invoiceField_21.values());
        set.addAll(invoiceField_24.values());
        set.addAll(invoiceField_25.values());
        set.addAll(invoiceField_26.values());
        set.addAll(invoiceField_27.values());
        set.addAll(invoiceField_30.values());

        return set;
    }

    /**
     * 获取票据上的金额字段
     * @return 金额字段
     */
    public static final List<String> getAmountField(){
        // A new ArrayList is built per call. It holds source keys, not column names, so it matches
        // entries such as amount only after a caller splits comma-joined keys.
        List<String> amountField = new ArrayList<>();
        amountField.add("invoiceAmount");
        amountField.add("amount");
        amountField.add("totalTaxAmount");
        amountField.add("taxAmount");
        amountField.add("totalAmount");
        // invoiceAmount and otherTotalTaxAmount each appear twice, so the list has 12 entries.
        // contains checks are unaffected, but counting or indexing sees the repeats.
        amountField.add("invoiceAmount");
        amountField.add("taxAccount");
        amountField.add("airportConstructionFee");
        amountField.add("fuelSurcharge");
        amountField.add("otherTotalTaxAmount");
        amountField.add("insurancePremium");
        amountField.add("otherTotalTaxAmount");
        return amountField;
    }
}
