/*
 * Holds permission-related identifiers as opaque string literals, with no logic. Two groups are
 * kept apart by naming style. The ITEM_ constants each carry a doc comment naming an action such
 * as view, audit or export. The lower-case rim_ constants each have a line comment naming a page
 * or function. The values are compared as exact strings, so editing one changes which item or page
 * any caller refers to.
 */
package kd.imc.rim.common.constant;

/**
 * The values are fixed literals. Each one stands only for itself, with no structure to build from
 * or parse. A new entry should therefore copy its id exactly as issued rather than derive it from
 * a neighbour. The ITEM_ group uses sixteen-character values and the rim_ group twelve-character
 * ones, so keep the grouping consistent with the length.
 */
public class PermItemConst {
	/**
	 * 查看
	 */
	public static final String ITEM_VIEW = "47150e89000000ac";
	/**
	 * 新增
	 */
	public static final String ITEM_NEW = "47156aff000000ac";
	/**
	 * 修改
	 */
	public static final String ITEM_MODIFY = "4715a0df000000ac";
	/**
	 * 删除
	 */
	public static final String ITEM_DELETE = "4715e1f1000000ac";
	/**
	 * 禁用
	 */
	public static final String ITEM_DISABLE = "47160c2b000000ac";
	/**
	 * 审核
	 */
	public static final String ITEM_AUDIT = "47162f66000000ac";
	/**
	 * 反审核
	 */
	public static final String ITEM_UNAUDIT = "47165e8e000000ac";
	/**
	 * 启用
	 */
	public static final String ITEM_ENABLE = "4730fc5d000000ac";
	/**
	 * 打开主页面
	 */
	public static final String ITEM_OPENMAINPAGE = "4730fc9d000000ac";
	/**
	 * 打印
	 */
	public static final String ITEM_PRINT = "4730fc9e000000ac";
	/**
	 * 提交
	 */
	public static final String ITEM_SUBMIT = "804f6478000000ac";
	/**
	 * 撤销提交
	 */
	public static final String ITEM_UNSUBMIT = "80513207000000ac";
	/**
	 * 员工分配
	 */
	public static final String ITEM_ASSIGN = "80513208000000ac";
	/**
	 * 撤销分配
	 */
	public static final String ITEM_UNASSIGN = "80513209000000ac";

	/**
	 * 下载
	 */
	public static final String ITEM_DOWNLOAD = "4730fc9f000007ae";
	/**
	 * 导入
	 */
	public static final String ITEM_IMPORT = "4730fc9f000003ae";
	/**
	 * 导出
	 */
	public static final String ITEM_EXPORT = "4730fc9f000004ae";

	 //进项发票抵扣cx
    public static final String rim_deduction_cx = "1JF922TYAB3O";
    // 进项自动认证cx
    public static final String rim_tax_deduction_cx = "1JF94HMHM=C5";
    //进项发票抵扣
    public static final String rim_rim_deduction = "1JF99PN24IWY";
  //专票 扫描仪
    public static final String rim_pc_scanner = "1PAF9M===5VG";
    //专票 扫码枪
    public static final String rim_pc_scan_gun = "1PAFDMU3AIX/";
    //专票 excel上传
    public static final String rim_pc_excel = "1PAFGP5MO1NU";
    //发票查验临时表
    public static final String rim_inv_check_temp = "232T7GFDOWDW";
    //专票 文件上传
    public static final String rim_pc_upload = "1PAF60J9M7WZ";
    //导入税务excel
    public static final String rim_import_tax_excel = "2KWI8JKKG+35";
    //专票 文件上传-上传附件
    public static final String rim_pc_attach_upload = "1MG7VC679AW5";
    //专票手工录入
    public static final String rim_pc_input = "1PAF7SR=C+7R";
    
    //移动端手工录入
    public static final String rim_mobile_input = "1PAFLXB8W=PY";
    
    //纸票签收
    public static final String rim_paper_receipt = "1VXP9=N6T3O6";

    //企业专票
    public static final String rim_company_invoice = "1PAM=A8AGPM5";

    //个人专票
    public static final String rim_person_invoice = "1PAMBWYHD5D6";

    //发票导入
    public static final String rim_invoice_import = "251PPI92VIL5";

    //纸票取消签收
    public static final String rim_paper_unsign = "2633TNGWR5RK";
    
    //发票查验导入
    public static final String rim_view_inv_import="263VK6XB31JH";




}
