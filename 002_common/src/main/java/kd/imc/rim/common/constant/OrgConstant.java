/*
 * Names the organization form and its field keys. It also names the status letters and the
 * main-enterprise flag values used when reading or writing organization records. All members are
 * static string constants, plus one nested holder class.
 */
package kd.imc.rim.common.constant;

public class OrgConstant {
	// 单据
    public static final String FORM_ORG = "bdm_org";

    public static final String FIELD_ORG_GROUP_PARENTID = "";
    
	/**
	 * Field keys on the bdm_org form.
	 */
	public static final String ORG_FIELD_ID = "id";
	public static final String ORG_FIELD_EPINFO = "epinfo";
	public static final String ORG_FIELD_NUMBER = "number";
	public static final String ORG_FIELD_NAME = "name";
	public static final String ORG_FIELD_STATUS = "status";
	/**
	 * Same value as ORG_FIELD_MAIN_ENTERPRISE_ORG, so either name addresses the same field.
	 */
	public static final String ORG_FIELD_MAIN_ORG = "enterprisemainorg";
	public static final String FIELD_DEVLIST = "devlist_tag";
	public static final String FIELD_DEFAULTDEV = "defaultdev";
	public static final String ORG_FIELD_LONGNUMBER = "longnumber";
	public static final String ORG_FIELD_CREATETIME = "createtime";
	public static final String ORG_FIELD_MODIFYTIME = "modifytime";
	public static final String ORG_FIELD_PARENT = "parent";
	public static final String ORG_FIELD_PARENTNAME = "parentname";
	public static final String ORG_FIELD_MAIN_ENTERPRISE_ORG = "enterprisemainorg";
	public static final String ORG_FIELD_QRCODESTATUS = "qrcodestatus";
	/**
	 * Status letters A, B and C, labelled wait, submit and enable.
	 */
	public static final String ORG_VAL_STATUS_WAIT = "A";
	public static final String ORG_VAL_STATUS_SUBMIT = "B";
	public static final String ORG_VAL_STATUS_ENABLE = "C";
	public static final String ORG_FIELD_CREATORID = "creator";
	/**
	 * Distinct key "orgid", separate from the record's own "id".
	 */
	public static final String ORG_ID = "orgid";
	

	/**
	 * Values stored in the enterprisemainorg field: "1" for the main organization, "0" for others.
	 */
	public static class MainEnterpriseOrg {
		public static final String MAIN = "1";
		public static final String OTHER = "0";
	}
}
