/*
 * Runs the invoice pool list page. It reads the query type and invoice type from the show
 * parameters and loads a list configuration for them, which supplies dynamic columns, filter
 * columns and extra per-row values. Toolbar clicks, uploads, dialog closings, confirmations and
 * hyperlinks are each routed by their key to an operation object from the factory, along with the
 * current org. Filters narrow rows by org, tax org and deduction settings, and the chosen org ids
 * are kept in the page cache for getCurrentOrg. Before rows are packaged, detail records are
 * fetched per invoice-type entity and cached as JSON by serial number, and packageData fills
 * config-mapped cells from that cache.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.invoice.query.config.ColumnConfig;
import kd.imc.rim.common.invoice.query.config.ListConfig;
import kd.imc.rim.common.invoice.query.config.ListConfigUtil;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.hyperlink.InvoiceDetailHyperLinkService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 全票池发票列表
 */
public class InvoiceListPlugin extends AbstractListPlugin implements UploadListener {

    private static Log LOGGER = LogFactory.getLog(InvoiceListPlugin.class);

    private List<QFilter> filters = null;

    // 动态数据缓存KEY
    private static String CACHE_DYNAMIC_DATA = "DYNAMIC_DATA";
    /**
     * Page cache key for a JSON array of selected org ids; getCurrentOrg takes the first element
     * and falls back to the login org when the key is absent or the array is empty.
     */
    private static String CACHE_CURRENT_ORG = "current_org_id";

    /**
     * Detail values keyed by serial number, plus a "pageId" entry; built in beforePackageData and
     * rebuilt from the page cache by loadBodyObject when this instance holds none for the current
     * page.
     */
    private JSONObject bodyObject = null;

    /**
     * Filled lazily by getListConfig and then reused for the life of this plugin instance.
     */
    private ListConfig listConfig = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering as upload listener is what makes afterUpload receive the toolbar's upload
        // results.
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addUploadListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both parameters are turned into text with String.valueOf before the operation buttons
        // for that query and invoice type are added.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String queryType = String.valueOf(customParams.get("querytype"));
        String invoiceType = String.valueOf(customParams.get("invoicetype"));
        Toolbar toolbar = this.getControl("toolbarap");
        if (invoiceType != null && queryType != null) {
            InvoiceOperateService.addToolItems(queryType, invoiceType, toolbar);
        }

        // 处理关闭按钮的显示
        ViewUtil.hideToolbar(this, new String[] { "close" });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The close item is handled here; every other key goes to the operation factory.
        String key = evt.getItemKey();
        if ("close".equals(evt.getItemKey())) {
            // The parent receives "close" before the view closes, so it can tell this closing
            // apart from a data return.
            this.getView().returnDataToParent("close");
            this.getView().close();
            return;
        }
        InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, this.getCurrentOrg(), this);
        // A null service means the key has no operation, and the click is ignored.
        if (operateService != null) {
            operateService.operate();
        }
    }

    /**
     * 上传成功的回调
     * 
     * @param evt
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // The upload callback key picks the operation in the same way as an item key does in
        // itemClick.
        String key = evt.getCallbackKey();
        InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, this.getCurrentOrg(), this);
        if (operateService != null) {
            operateService.afterUpload(evt);
        }
    }

    @Override
    public void initialize() {
        // The listener must be added before columns are built so that configured dynamic columns
        // can be merged into the list.
        BillList billlist = this.getControl("billlistap");
        // 列表初始化前设置动态列的类型
        billlist.addCreateListColumnsListener(this::beforeCreateListColumns);
    }

    /**
     * 弹窗关闭时触发，交由对应的操作处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id picks the operation, so an operation gets its callback only if it opened
        // the dialog under its own key.
        String key = closedCallBackEvent.getActionId();
        InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, this.getCurrentOrg(), this);
        if (operateService != null) {
            operateService.closedCallBack(closedCallBackEvent);
        }
    }

    /**
     * 弹出询问框点击确认回调，将结果告知给对应的操作
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id picks the operation, the same way the action id does in closedCallBack.
        String key = messageBoxClosedEvent.getCallBackId();
        InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, this.getCurrentOrg(), this);
        if (operateService != null) {
            operateService.confirmCallBack(messageBoxClosedEvent);
        }
    }

    /**
     * Merges configured columns into the list's own columns, matching on list field key or, when
     * that is empty, on column key. Existing columns stay first and only configured columns with a
     * new key are appended. Example: existing invoice_no and amount, configured amount and
     * seller_name, so only seller_name is added. When the list has no columns yet, the configured
     * list replaces it whole.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        List<IListColumn> list = ListConfigUtil.getListColumn(this.getListConfig());
        if (!CollectionUtils.isEmpty(list)) {
            List<IListColumn> existsList = e.getListColumns();
            if (!CollectionUtils.isEmpty(existsList)) {
                // The set holds keys already present, so a false result from set.add marks a
                // duplicate that is skipped.
                Set<String> set = new HashSet<>(4);
                for (IListColumn column : existsList) {
                    if (column instanceof AbstractListColumn) {
                        AbstractListColumn ab = (AbstractListColumn)column;
                        String fieldKey = ab.getListFieldKey();
                        if (StringUtils.isEmpty(fieldKey)) {
                            fieldKey = ab.getKey();
                        }

                        set.add(fieldKey);
                    }
                }

                for (IListColumn column : list) {
                    if (column instanceof AbstractListColumn) {
                        AbstractListColumn ab = (AbstractListColumn)column;
                        String fieldKey = ab.getListFieldKey();
                        if (StringUtils.isEmpty(fieldKey)) {
                            fieldKey = ab.getKey();
                        }

                        if (set.add(fieldKey)) {
                            existsList.add(column);
                        }
                    }
                }
            } else {
                // 不存在列，添加动态列
                e.setListColumns(list);
            }
        }
    }

    /**
     * 列表数据过滤事件（如果需要针对具体的列设置过滤，可是设置列的隐藏属性标签）
     * 在这里如果要修改过滤条件必须采用修改集合的方法 
     * 不允许出现 filter = new ArrayList<>();或者filter = new QFilter();这种方式，会导致传递到这里的对象不是操作的同一个对象，
     * 会绕开其他插件的过滤条件
     * 
     * @param e 事件参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The event's own list is changed in place, as the method's doc comment requires, so
        // filters from other plugins stay in effect.
        List<QFilter> filters = e.getQFilters();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");
        JSONObject parentsFilters = (JSONObject)customParams.get("filters");
        // 当前登录组织
        Long orgId = this.getCurrentOrg();

        // 此处要覆盖过滤条件的需求，目前来解决的，处理所属组织的过滤条件，如果页面已提供所属组织的过滤条件
        if (!ObjectUtils.isEmpty(parentsFilters)) {
            // An org passed in by the parent page replaces the current org; when the parent gives
            // none, no org filter is added here.
            orgId = parentsFilters.getLong("org");
            if (orgId != null) {
                QFilter qFilter = new QFilter("org", "=", orgId);
                filters.add(qFilter);

                List<Long> orgIds = new ArrayList<>(1);
                orgIds.add(orgId);
                // Cached as a one-element JSON array, the same form filterContainerSearchClick
                // writes, so getCurrentOrg reads both alike.
                this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
            }

            Long taxOrg = parentsFilters.getLong("tax_org");
            if (taxOrg != null) {
                QFilter taxFilter = new QFilter("tax_org", "=", taxOrg);
                filters.add(taxFilter);
            }
        }
        // 增加参数配置
        if ("deduction".equals(queryType) || "readyselect_deduction".equals(queryType)) {
            // 全票池-可抵扣
            QFilter purposeFilter = new QFilter("deduction_purpose", "!=", "2");
            // Deduction queries exclude purpose "2"; the undeduction branch below excludes "1"
            // instead.
            filters.add(purposeFilter);
        } else if ("undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType)) {
            // 全票池-不可抵扣
            QFilter purposeFilter = new QFilter("deduction_purpose", "!=", "1");
            filters.add(purposeFilter);
        }

        // 增加参数配置
        if ("taxdeduction".equals(queryType) || "readyselect_taxdeduction".equals(queryType)) {
            // 全票池-税易抵
            QFilter qFilter = new QFilter("deduction_flag", "=", "1");
            // This flag filter is separate from the purpose filters above and is added on top of
            // whatever they added.
            filters.add(qFilter);
        } 
        
        // 增加EK的个性化过滤条件
        InvoiceQueryEkService ekService = EkServiceFactory.getInvoiceQueryEkService();
        // Extension filters built from the same show parameters are appended after the ones added
        // here.
        List<QFilter> custFilters = ekService.createFilters(customParams);
        if (!CollectionUtils.isEmpty(custFilters)) {
            filters.addAll(custFilters);
        }

        // Every filter in the event's list, not only those added here, is serialized into the page
        // cache under "filters", giving the full condition set at this point.
        List<String> cacheFilters = new ArrayList<>(filters.size());
        for (QFilter filter : filters) {
            cacheFilters.add(filter.toSerializedString());
        }
        this.getPageCache().put("filters", SerializationUtils.toJsonString(cacheFilters));
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs event) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");
        Object invoiceType = customParams.get("invoicetype");
        // Parsed only when not blank; a value that is not a number makes Long.valueOf throw.
        Long invoicetypeLong=StringUtils.isNotBlank(invoiceType)?Long.valueOf(invoiceType+""):null;
        ListConfig listConfig = this.getListConfig();
		String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
		Boolean needShow = Boolean.TRUE;
        // The check_status filter column is shown only when the show_uncheck setting is present
        // and not "0".
        if (StringUtils.isBlank(showUncheckConfig)||"0".equals(showUncheckConfig)) {
        	needShow = Boolean.FALSE;
		}
        if (listConfig != null) {
            List<FilterColumn> listFileterColumn = listConfig.getListFilterColumn();
            List<FilterColumn> listCommonFilterColumns = event.getCommonFilterColumns();
            // When the configuration has filter columns, the common filter columns are rebuilt:
            // base-data columns already present are kept, the configured columns are appended, and
            // check_status is dropped when it is hidden.
            if (!CollectionUtils.isEmpty(listFileterColumn)) {
                // 不存在过滤列，添加过滤列
                List<FilterColumn> newList = new ArrayList<>(listFileterColumn.size());
                FilterColumn removeFilterColumn = null;
                // Only the first check_status column found is marked for removal.
                if (!needShow) {
					for (int i = 0; i < listFileterColumn.size(); i++) {
						if (!ObjectUtils.isEmpty(((FilterColumn) listFileterColumn.get(i)))
								&& "check_status".equals(((FilterColumn) listFileterColumn.get(i)).getFieldName())) {
							removeFilterColumn = (FilterColumn) listFileterColumn.get(i);
							break;
						}
					}
				}                
                // After the loop this holds the last existing column of any kind, which serves as
                // the template for the configured columns' entity type, context and entry entity.
                FilterColumn filterColumn = null;
                if (!CollectionUtils.isEmpty(listCommonFilterColumns)) {
                    for (FilterColumn column : listCommonFilterColumns) {
                        filterColumn = column;
                        if (column instanceof CommonBaseDataFilterColumn) {
                            if ("invoice_type.name".equals(column.getFieldName())) {
                                // The invoice type filter is kept only for the all-invoice type in
                                // the ticket_pool query; other base-data columns are always kept.
                                if (InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(invoicetypeLong)&&"ticket_pool".equals(queryType)) {
                                    newList.add(column);
                                }
                            } else {
                                newList.add(column);
                            }
                        }
                    }
                }
                if (filterColumn != null) {
                    for (FilterColumn column : listFileterColumn) {
						column.setEntityType(filterColumn.getEntityType());
						column.setContext(filterColumn.getContext());
						column.setEntryEntity(filterColumn.getEntryEntity());
                    }
                }
                newList.addAll(listFileterColumn);
                if (removeFilterColumn != null) {
					newList.remove(removeFilterColumn);
				}
                // Cleared and refilled rather than replaced, so the event keeps the same list
                // object it handed in.
                listCommonFilterColumns.clear();
                listCommonFilterColumns.addAll(newList);
            }
            if (!CollectionUtils.isEmpty(listCommonFilterColumns)) {
                // For the deduction, current period and ticket pool queries, org and tax org
                // filter columns get permitted options and a default value.
                if ("deduction".equals(queryType) || "undeduction".equals(queryType)
                    || "taxdeduction".equals(queryType) || "readyselect_deduction".equals(queryType)
                    || "readyselect_undeduction".equals(queryType) || "readyselect_taxdeduction".equals(queryType)
                    || "current_period".equals(queryType) || "ticket_pool".equals(queryType)) {
                    // 全票轴、可抵扣、不可抵扣、提醒选择可抵扣、提醒选择不抵扣、提醒选择税易抵
                    // 抵扣相关查询，默认加上当前登录用户的所属组织过滤条件
                    Long org = this.getCurrentOrg();
                    List<Long> orgIds = new ArrayList<>(1);

                    if (org != null) {
                        HasPermOrgResult hasPermOrgResult =
                            PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice", "47150e89000000ac");
                        boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
                        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                        // A user without all-org permission whose current org is not permitted
                        // falls back to the first permitted org, or to none when there are no
                        // permitted orgs.
                        if (!isAdmin && !hasPermOrgs.contains(org)) {
                            org = hasPermOrgs.isEmpty() ? null : hasPermOrgs.get(0);
                            if (org != null) {
                                orgIds.add(org);
                            }
                        } else {
                            orgIds.add(org);
                        }
                    }
                    Long taxOrg = null;

                    JSONObject parentsFilters = (JSONObject)customParams.get("filters");
                    // Org and tax org from the parent page, when given, become the defaults shown
                    // in the filter columns.
                    if (!ObjectUtils.isEmpty(parentsFilters)) {
                        org = parentsFilters.getLong("org");
                        taxOrg = parentsFilters.getLong("tax_org");
                    }

                    for (FilterColumn filterColumn : listCommonFilterColumns) {
                        String fieldName = filterColumn.getFieldName();
                        // Matches names such as "org.name" or "tax_org.name"; "tax_org" does not
                        // start with "org", so the two prefixes never overlap.
                        if ((fieldName.startsWith("org") || fieldName.startsWith("tax_org"))
                            && (filterColumn instanceof CommonFilterColumn)) {
                            List<ComboItem> combos = null;
                            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                            if (fieldName.startsWith("tax_org")) {
                                combos = getOrgComboItem("tax_org");
                            } else {
                                combos = getOrgComboItem("org");
                            }
                            // Org columns are multi-select, which is why the org cache holds a
                            // list of ids.
                            commonFilterColumn.setMulti(true);
                            // A null list means the user has all-org permission, so the platform's
                            // own options are kept and only the defaults are set in the else
                            // branch.
                            if (combos != null) {
                                commonFilterColumn.setComboItems(combos);
                                if (combos.isEmpty()) {
                                    // 没有可选组织时清空默认值
                                    commonFilterColumn.setDefaultValue("");
                                } else {
                                    if (fieldName.startsWith("org")) {
                                        if (org != null) {
                                            // Setting the default also caches the org ids, so
                                            // toolbar operations use the same org before any
                                            // search is clicked.
                                            commonFilterColumn.setDefaultValue(org + "");
                                            this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
                                        } else {
                                            commonFilterColumn.setDefaultValue(null);
                                        }
                                    } else if (fieldName.startsWith("tax_org")) {
                                        if (taxOrg != null) {
                                            commonFilterColumn.setDefaultValue(taxOrg + "");
                                        }
                                    }
                                }
                            } else {

                                if (fieldName.startsWith("org")) {
                                    if (org != null) {
                                        commonFilterColumn.setDefaultValue(org + "");
                                        this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
                                    } else {
                                        commonFilterColumn.setDefaultValue(null);
                                    }
                                } else if (fieldName.startsWith("tax_org")) {
                                    if (taxOrg != null) {
                                        commonFilterColumn.setDefaultValue(taxOrg + "");
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        // Org and tax org selectors are limited to the user's permitted orgs; tax selectors also
        // pass an org function id chosen by the tenant's tax org mode.
        if (field.startsWith("org") || field.startsWith("tax_org")) {
            if (field.indexOf("tax") >= 0) {
                if (TenantUtils.useNewTaxOrg()) {
                    args.addCustomParam("orgFuncId", "40");
                } else {
                    args.addCustomParam("orgFuncId", "10");
                }
            }
            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(this.getView());
            // No permission result or all-org permission leaves the selector unfiltered.
            if (result == null || result.hasAllOrgPerm()) {
                return;
            }
            QFilter idsFilter = new QFilter("id", "in", result.getHasPermOrgs());
            args.addCustomQFilter(idsFilter);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

        // Each entry in the "customfilter" group holds a "FieldName" list and a "Value" list; only
        // entries whose first field name is "org.id" are used.
        Map<String, List<Map<String, List<Object>>>> filterValues =
            args.getSearchClickEvent().getFilterValues();
        // 通用的系统过滤条件
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        if (customFiterList != null) {
            for (Map<String, List<Object>> customFiter : customFiterList) {
                List<Object> fieldNames = customFiter.get("FieldName");
                if (fieldNames == null || fieldNames.size() == 0
                    || !"org.id".equals(fieldNames.get(0))) {
                    continue;
                }
                List<Object> orgIds = customFiter.get("Value");

                HasPermOrgResult hasPermOrgResult =
                    PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice", "47150e89000000ac");
                // The selection counts as empty when there are no values or the first value is
                // empty text.
                boolean orgEmpty = CollectionUtils.isEmpty(orgIds);
                if (!CollectionUtils.isEmpty(orgIds)) {
                    orgEmpty = StringUtils.isEmpty(orgIds.get(0).toString());
                }
                // The cache is updated four ways: all-org users with no selection lose the key so
                // the login org is used; others with no selection get all permitted orgs; any
                // selection is stored as picked. Example: picking 101 and 205 stores "[101,205]"
                // and getCurrentOrg returns 101.
                if (hasPermOrgResult.hasAllOrgPerm()) {
                    if (orgEmpty) {
                        this.getPageCache().remove(CACHE_CURRENT_ORG);
                    } else {
                        this.getPageCache().put(CACHE_CURRENT_ORG,
                            SerializationUtils.toJsonString(orgIds));
                    }
                } else {
                    if (orgEmpty) {
                        this.getPageCache().put(CACHE_CURRENT_ORG,
                            SerializationUtils.toJsonString(hasPermOrgResult.getHasPermOrgs()));
                    } else {
                        this.getPageCache().put(CACHE_CURRENT_ORG,
                            SerializationUtils.toJsonString(orgIds));
                    }
                }
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        ListModel listModel = (ListModel)e.getSource();
        // The rows for the page being shown; detail values are gathered for just these rows.
        DynamicObjectCollection collect = listModel.getQueryResult().getCollection();
        // 增加页面ID,用户在缓存化时，识别同一行
        JSONObject bodyMap = new JSONObject();
        // The page id lets loadBodyObject tell whether a held copy belongs to this page.
        bodyMap.put("pageId", this.getView().getPageId());
        if (collect != null) {
			long start = System.currentTimeMillis();
            ListConfig listConfig = this.getListConfig();
            if (listConfig != null) {
                List<ColumnConfig> columnList = listConfig.getListColumn();
                // Maps a detail field to its display format so query results can be formatted
                // before caching.
                Map<String, String> columnForamtMap = new HashMap<>();
                for (ColumnConfig column : columnList) {
                    if (!StringUtils.isEmpty(column.getRefField())
                        && !StringUtils.isEmpty(column.getDisplayFormatString())) {
                        columnForamtMap.put(column.getRefField(), column.getDisplayFormatString());
                    }
                }

                // 序号信息
                Collection<String> values = listConfig.getRefMap().values();

                DynamicProperty serialProperty =
                    collect.getDynamicObjectType().getProperty("serial_no");
                DynamicProperty invoiceTypeProperty =
                    collect.getDynamicObjectType().getProperty("invoice_type");
                // 存在序号属性且有关联字段时才查询明细数据
                if (serialProperty != null && invoiceTypeProperty != null
                    && !CollectionUtils.isEmpty(values)) {

                    String selectFields = String.join(",", values);
                    // serial_no must be selected because it is the key that joins detail records
                    // back to list rows.
                    if (selectFields.indexOf("serial_no") < 0) {
                        selectFields += ",serial_no";
                    }

                    // 按进项类型分组。
                    Map<String, List<String>> serialMap = new HashMap<>(8);
                    for (DynamicObject obj : collect) {
                        String serialNo = obj.getString("serial_no");
                        Long invoice_type = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
                        String entity = InputInvoiceTypeEnum.getEntity(invoice_type);
                        List<String> list = serialMap.get(entity);
                        if (list == null) {
                            list = new ArrayList<>(8);
                        }
                        list.add(serialNo);
                        serialMap.put(entity, list);
                    }
                    for (Map.Entry<String, List<String>> entry : serialMap.entrySet()) {
                        QFilter filter2 = new QFilter("serial_no", "in", entry.getValue());
                        String entity = entry.getKey();
                        try {
                            DynamicObjectCollection bodyCollect =
                                    QueryServiceHelper.query(entry.getKey(), selectFields, new QFilter[] {filter2});
                            if (bodyCollect != null){
                                String[] fields = selectFields.split(",");
                                for (DynamicObject body : bodyCollect) {
                                    String serialNo = body.getString("serial_no");
                                    JSONObject bodyJson = new JSONObject();
                                    for (String field : fields) {
                                        bodyJson.put(field,
                                                dataFormat(body.get(field), columnForamtMap.get(field)));
                                    }
                                    // Each detail record is stored under its serial number; a
                                    // later record with the same serial number overwrites an
                                    // earlier one.
                                    bodyMap.put(serialNo, bodyJson);
                                }
                            }
                        } catch (Exception ex){
                            // 进项类型会有虚拟列导致报错
                            LOGGER.info("全票池查询明细错误" + entity + ":" + selectFields);
                            continue;
                        }

                    }
                }

            }
			LOGGER.info("全票池查询明细耗时：" + (System.currentTimeMillis() - start));
        }
		// Kept both in this instance and in the page cache, since packageData may run on an
		// instance where the field is not set.
		this.bodyObject = bodyMap;
        this.getPageCache().put(CACHE_DYNAMIC_DATA, bodyMap.toJSONString());
    }

    /**
     * Formats dates with DateUtils and decimals with DecimalFormat; for example 1234.5 with
     * "#,##0.00" gives "1,234.50". Null values, a missing format and any other type are returned
     * unchanged.
     */
    private Object dataFormat(Object value, String formatStr) {

        if (value == null || StringUtils.isEmpty(formatStr)) {
            return value;
        }

        if (value instanceof Date) {
            return DateUtils.format((Date)value, formatStr);
        } else if (value instanceof BigDecimal) {
            DecimalFormat decimalFormat = new DecimalFormat(formatStr);
            return decimalFormat.format(value);
        } else {
            return value;
        }

    }

    /**
     * 数据封装
     * 
     * @param e
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // Called for each cell; the column key decides how the value is replaced.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String key = columnDesc.getKey();
        if ("resource".equals(key)) {
            String resource = (String)e.getFormatValue();
            // The resource column shows the old resource name and skips the configuration handling
            // below.
            e.setFormatValue(CollectTypeConstant.getOldResouceName(resource));
            return;
        }
        ListConfig listConfig = this.getListConfig();
        if (listConfig != null) {
            // A column key found in the reference map is a dynamic column whose value comes from
            // the cached detail record for the row's serial number.
            String refKey = (String)listConfig.getRefMap().get(key);
            boolean encrypt = listConfig.getEncryptFieldSet().contains(key);
            if (StringUtils.isNotEmpty(refKey)) {
                DynamicObject rowData = e.getRowData();
                String serial_no = rowData.getString("serial_no");
                // Ensures bodyObject matches this page before it is read.
                this.loadBodyObject();
                JSONObject json = bodyObject.getJSONObject(serial_no);
                // With no detail record for the row, the cell keeps the value the list already
                // packaged.
                if (json != null) {
                    if (encrypt) {
                        e.setFormatValue(InvoiceConvertService.encrypt(json.get(refKey)));
                    } else {
                        e.setFormatValue(json.get(refKey));
                    }
                }
            } else {
                // 非动态字段，判断当前字段是否需要加密
                if (encrypt) {
                    // Configured fields that are not dynamic have their displayed value encrypted
                    // in place.
                    e.setFormatValue(InvoiceConvertService.encrypt(e.getFormatValue()));
                }
            }
        }

    }

    private void loadBodyObject() {
        String pageId = this.getView().getPageId();
        // The held copy is reused only when it was stamped with the current page id.
        if (bodyObject != null && pageId.equals(bodyObject.get("pageId"))) {
            return;
        }
        String cachData = this.getPageCache().get(CACHE_DYNAMIC_DATA);
        if (StringUtils.isNotEmpty(cachData)) {
            bodyObject = JSONObject.parseObject(cachData);
        } else {
            bodyObject = new JSONObject();
        }
        // Stamped so later calls on this instance reuse the copy without reparsing the cache.
        bodyObject.put("pageId", pageId);
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    private ListConfig getListConfig() {
        if (listConfig != null) {
            return listConfig;
        }
        // Both show parameters are passed as text, so one configuration is loaded per query type
        // and invoice type pair.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");
        Object invoiceType = customParams.get("invoicetype");
        listConfig = this.loadListConfig(String.valueOf(queryType), String.valueOf(invoiceType));
        return listConfig;
    }

    /**
     * Returns null only when queryType is null; callers read a null configuration as no dynamic
     * columns, filters or encryption.
     */
    protected ListConfig loadListConfig(String queryType, String invoiceType) {
        if (queryType != null) {
            return ListConfigUtil.getListConfig(queryType, invoiceType);
        }
        return null;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink behaviour is cancelled; the clicked field's name picks the
        // operation, which acts on the current row with no org.
        args.setCancel(true);
        InvoiceOperateService service = InvoiceOperateFactory.newInstance(args.getFieldName(), null, this);
        if (service != null) {
            HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
            BillList list = (BillList)hyperEvt.getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            service.operate(currentSelectedRowInfo);
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // A double click always opens the invoice detail, the same service the invoice_no
        // hyperlink would use.
        evt.setCancel(true);
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        InvoiceOperateService service = new InvoiceDetailHyperLinkService("invoice_no", this);
        service.operate(currentListSelectedRow);
    }

    private Long getCurrentOrg() {
        String org = this.getPageCache().get(CACHE_CURRENT_ORG);
            // Brackets are stripped only to test for emptiness, so "[]" falls through to the login
            // org.
            if (org != null && StringUtils.isNotEmpty(StringUtil.stripChar(
                StringUtil.stripChar(org, '['), ']'))) {
            Object orgObj = JSONObject.parse(org);
            // A JSON array yields its first id, so "[101,205]" gives 101; a plain number such as
            // "101" parses to a number rather than a list and is read by Long.parseLong.
            if (orgObj instanceof List) {
                List<Object> orgList = (List<Object>)orgObj;
                return BigDecimalUtil.transDecimal(orgList.get(0)).longValue();
            }
            return Long.parseLong(org);
        }
        return RequestContext.get().getOrgId();
    }

    /**
     * 获得前端查询条件所需要的组织可选项
     * 
     * @return 组织下拉项，拥有全部组织权限时返回null
     */
    protected List<ComboItem> getOrgComboItem(String type) {
        String orgListCache = "orgListCache";
        String orgListCacheString = this.getPageCache().get(orgListCache + type);
        // A cached marker for all-org permission means the platform's own org options should be
        // used.
        if ("hasAllOrgPerm".equals(orgListCacheString)) {
            return null;
        }

        List<Map<String, String>> orgList = new ArrayList<>();
        // With no cached list, permitted orgs are read from the org structure and cached as id and
        // name maps.
        if (orgListCacheString == null) {
            // 查询当前用户权限下的组织id（授权过的组织）
            HasPermOrgResult hasPermOrgResult =
                PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice", "47150e89000000ac");
            // 如果是财务最高管理中心权限
            if (hasPermOrgResult.hasAllOrgPerm()) {
                this.getPageCache().put(orgListCache, "hasAllOrgPerm");
                // 返回null，页面不处理组织下拉框数据，使用平台的
                return null;
            }

            ORM orm = ORM.create();
            orgList = new ArrayList<>();
            // 根据权限的范围过滤
            QFilter idQFilter = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
            if ("tax_org".equals(type)) {
                // 根据新老组织进行过滤 40:新组织，10_taxc 老组织
                if (TenantUtils.useNewTaxOrg()) {
                    idQFilter = idQFilter.and(new QFilter("view.number", "=", "40"));
                } else {
                    idQFilter = idQFilter.and(new QFilter("view.number", "=", "10_taxc"));
                }
            }
            DynamicObjectCollection col = orm.query("bos_org_structure",
                "org.id as id,org.name as name,parent.id", new QFilter[] {idQFilter});

            // 将组织ID转换为组织名称
            for (DynamicObject org : col) {
                if (org == null) {
                    continue;
                }
                Map<String, String> map = new HashMap<>();
                // The row's primary key is used as the option value, with the org name as caption.
                map.put("id", String.valueOf(org.getPkValue()));
                map.put("name", org.getString("name"));
                orgList.add(map);
            }
            this.getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
        } else {
            // Otherwise the cached JSON list of id and name maps is reused without querying.
            orgList = (List<Map<String, String>>)SerializationUtils.fromJsonString(orgListCacheString,
                orgList.getClass());
        }
        // The login org is moved to the front by swapping it with the first option; for options A,
        // B, C with login org C the order becomes C, B, A. When it is already first or absent, the
        // order is unchanged.
        String orgID = String.valueOf(RequestContext.get().getOrgId());
        int index = -1;
        int orgIndex = -1;
        List<ComboItem> combos = new ArrayList<>(orgList.size());
        for (Map<String, String> map : orgList) {
            index++;
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(map.get("name")));
            item.setValue(map.get("id"));
            combos.add(item);
            if (orgID.equals(item.getValue())) {
                orgIndex = index;
            }
        }
        if (orgIndex > 0) {
            Collections.swap(combos, 0, orgIndex);
        }

        return combos;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // 当生成凭证，删除凭证的操作成功后
        boolean isVoucherOperate =
            ("generatevoucher".equals(operateKey) || "deletevoucher".equals(operateKey))
                && operationResult.isSuccess();
        // Only a successful voucher generation or deletion triggers this; other operations leave
        // the list as it is.
        if (isVoucherOperate) {
            // 清空勾选行，刷新列表
            BillList billlist = this.getControl("billlistap");
            // The selection is cleared before refreshing so the refreshed rows do not stay
            // selected.
            billlist.clearSelection();
            billlist.refresh();
        }
    }
}
