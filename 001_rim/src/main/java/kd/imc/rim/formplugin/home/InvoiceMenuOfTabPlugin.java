/*
 * Builds a tab of launch icons for the "rim" app menus selected by the "menu" custom parameter,
 * then opens or re-activates each menu's form in a new tab when its icon is clicked.
 * afterCreateNewData filters the app's menus, calls creatLaunchNode once per kept menu, and stores
 * the menu as JSON in the page cache under "keyIdToApp_iconap<n>". onGetControl gives every
 * "iconap" key a Button with this plugin as its click listener, so clicks on those icons reach
 * click. click reads that cached menu, and it also caches the page id of the tab it opens under
 * "formPage_iconap<n>", so a later click on the same icon can find that tab again.
 */
package kd.imc.rim.formplugin.home;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.report.ReportShowParameter;

import org.apache.commons.lang.StringUtils;

public class InvoiceMenuOfTabPlugin extends AbstractFormPlugin {
    private final static String CENTER = "center";
    private final static String ICON_PREFIX = "iconap";
    private final static String CACHE_APP = "keyIdToApp";
    private final static String PARAM_MENU = "menu";
    private final static String CACHE_FORMPAGE = "formPage";
    /**
     * Maps each menu parameter value to a list whose first element is the title shown in the
     * "title" label; the remaining elements are the form ids of the menus to display, e.g. "warn"
     * shows rim_verify_main and rim_inv_collect_warning.
     */
    private final static Map<String, List<String>> PARAM_MENU_MAP;
    static {
        Map<String, List<String>> maps = Maps.newHashMapWithExpectedSize(6);

        List<String> formId = Lists.newArrayList("基础设置", "rim_verify", "rim_his_sync_log", "rim_download_center");
        maps.put("base", formId);

        formId = Lists.newArrayList("全票池查询", "rim_invoice_query_main", "rim_invoice_query_detail");
        maps.put("collect", formId);

        formId = Lists.newArrayList("进项抵扣", "rim_invoice_dudect", "rim_current_statistics", "rim_history_statistics");
        maps.put("deduct", formId);

        formId = Lists.newArrayList("发票预警", "rim_verify_main", "rim_inv_collect_warning");
        maps.put("warn", formId);

        formId = Lists.newArrayList("报表统计", "rim_rpt_input", "rim_input_data_board");
        maps.put("report", formId);

        PARAM_MENU_MAP = Collections.unmodifiableMap(maps);
    }
    @Override
    public void afterCreateNewData(EventObject e) {

        // The "menu" value comes from the caller's custom parameters and selects an entry of
        // PARAM_MENU_MAP.
        String menu = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_MENU);
        if(StringUtils.isEmpty(menu)){
            this.getView().showErrorNotification("打开菜单失败，未设置菜单选项，请联系管理员。");
            return;
        }
        List<String> formIdList = PARAM_MENU_MAP.get(menu);
        List<AppMenuInfo> allMenuList =  AppMetadataCache.getAppMenusInfoByAppId("rim");
        // Keeps the app's menus in the app metadata's order, restricted to the form ids of the
        // chosen list.
        List<AppMenuInfo> showMenuList = allMenuList.stream().filter(v -> formIdList.contains(v.getFormId())).collect(Collectors.toList());

        // Counts only the menus that are kept, so icon keys stay contiguous: if the second of
        // three menus is skipped, the keys are iconap0 and iconap1.
        int maxCount = 0;
        for(AppMenuInfo appMenuInfo : showMenuList){
            String nodeName = appMenuInfo.getName().getLocaleValue();
            String iconUrl = appMenuInfo.getShortcutIcon();
            // A query menu is shown only when its params carry querytype "ticket_pool"; other
            // query menus on the same form are skipped.
            if(StringUtils.equals(appMenuInfo.getFormId(), "rim_invoice_query_main")){
                JSONObject param = JSONObject.parseObject(appMenuInfo.getParams());
                if(!StringUtils.equals("ticket_pool",param.getString("querytype"))){
                    continue;
                }
            }else if (StringUtils.equals(appMenuInfo.getFormId(), "rim_invoice_dudect")){
                JSONObject param = JSONObject.parseObject(appMenuInfo.getParams());
                if(!StringUtils.equals("0",param.getString("invoicetype"))){
                    continue;
                }

            }
            this.creatLaunchNode(appMenuInfo.getFormId(), nodeName, iconUrl, maxCount);
            // The cache key must match the icon key built in creatLaunchNode, because click looks
            // the menu up by the clicked control's key.
            this.getPageCache().put(CACHE_APP+"_"+ICON_PREFIX+maxCount, JSONObject.toJSONString(appMenuInfo));
            maxCount++;
        }
        // The title is set whenever some menu matched, even if every match was later skipped by
        // the param checks.
        if(!showMenuList.isEmpty()){
            Label title = (Label)this.getControl("title");
            if(title!=null){
                title.setText(formIdList.get(0));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        // Only the dynamically built icons have keys with this prefix; other clicks are ignored
        // here.
        if (key.startsWith(ICON_PREFIX)) {
            // The literal prefix equals CACHE_APP + "_", the key written in afterCreateNewData.
            String appStr = this.getPageCache().get("keyIdToApp_"+key);
            if (StringUtils.isBlank(appStr)) return;

            AppMenuInfo appMenuInfo = JSONObject.parseObject(appStr,AppMenuInfo.class);
            String formId = appMenuInfo.getFormId();
            String paramType = appMenuInfo.getParamType();
            FormShowParameter fsp = new FormShowParameter();

            // List menus open through the generic "bos_list" form with the menu's form as the bill
            // form id; report menus use a ReportShowParameter, and any other type opens the form
            // directly.
            if (StringUtils.equals(paramType,"ListShowParameter")){
                fsp = new ListShowParameter();
                ((ListShowParameter) fsp).setBillFormId(formId);
                fsp.setFormId("bos_list");
            }else if (StringUtils.equals(paramType,"ReportShowParameter")){
                fsp = new ReportShowParameter();
                fsp.setFormId(formId);
            }else{
                fsp.setFormId(formId);
            }

            // A cached page id means this icon opened a tab before; when that view still exists,
            // it is re-activated instead of opening a second copy.
            String pageID = this.getPageCache().get(CACHE_FORMPAGE+"_"+key);
            IFormView childView = this.getView().getViewNoPlugin(pageID);
            if(pageID==null || childView==null){
                String param = appMenuInfo.getParams();
                if(StringUtils.isNotBlank(param)){
                    JSONObject paramJson = JSONObject.parseObject(param);
                    // The menu's own JSON params are copied into the custom params, so the opened
                    // form receives the same settings as when it is opened from the app menu.
                    fsp.getCustomParams().putAll(paramJson.getInnerMap());
                }
                // Passes the cache key to the child page.
                fsp.getCustomParams().put("currentPageKey", CACHE_FORMPAGE+"_"+key);
                fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
                fsp.getOpenStyle().setTargetKey("tabap");
                fsp.setCaption(appMenuInfo.getName().getLocaleValue());

                String markId = appMenuInfo.getId();
                String menuPageID = markId;
                // 生成未被占用的页面标识
                boolean existView = true;
                // Draws 16 random digits after the menu id until no existing view uses the id, so
                // the tab gets a page id that is not already taken.
                while(existView){
                    menuPageID = markId + "_" + kd.bos.login.utils.StringUtils.randomNumber(16);
                    existView = this.getView().existView(menuPageID);
                }
                fsp.setPageId(menuPageID);
                // Stored before showForm so that the next click on the same icon takes the
                // activation branch.
                this.getPageCache().put(CACHE_FORMPAGE+"_"+key, menuPageID);
                this.getView().showForm(fsp);
            }else{
                // The existing tab is granted rights, brought to front, and the action is sent to
                // the client so the switch is shown.
                childView.getFormShowParameter().setHasRight(true);
                childView.activate();
                this.getView().sendFormAction(childView);
            }
        }
    }

    /**
     * Builds one launch node: a 100px wide column panel holding a 48x48 icon and a centred,
     * wrapping caption. maxCount is both the suffix of every control key and the insert position,
     * so nodes appear in menu order.
     */
    private void creatLaunchNode(String formId,String nodeName,String iconUrl,int maxCount){
        this.getPageCache().put("cache_click_key",""+maxCount);

        FlexPanelAp flexAp = new FlexPanelAp();
        flexAp.setKey("dflexpanel"+maxCount);
        flexAp.setDirection("column");
        flexAp.setAlignItems("center");
        flexAp.setGrow(0);
        flexAp.setJustifyContent("center");
        flexAp.setAlignItems("center");
        flexAp.setShrink(0);
        flexAp.setWidth(new LocaleString("100px"));
        flexAp.setOverflow("hidden");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("12px");
        margin.setLeft("12px");
        style.setMargin(margin);
        flexAp.setStyle(style);

        IconAp icon = new IconAp();
        // This key must match the page cache key and the "iconap" prefix tested in onGetControl
        // and click.
        icon.setKey(ICON_PREFIX+maxCount);
        icon.setName(new LocaleString(nodeName));
        // Menus without a shortcut icon get the default 48x48 entrance image.
        if(StringUtils.isEmpty(iconUrl)){
            icon.setImageKey("/icons/pc/entrance/default_48_48.png");
        }else{
            icon.setImageKey(iconUrl);
        }
        icon.setHeight(new LocaleString("48px"));
        icon.setWidth(new LocaleString("48px"));
        icon.setRadius("6px");
        icon.setImageZoom(true);
        style = new Style();
        margin = new Margin();
        margin.setBottom("3px");
        style.setMargin(margin);
        icon.setStyle(style);

        LabelAp label = new LabelAp();
        label.setKey("dlabel"+maxCount);
        label.setName(new LocaleString(nodeName));
        label.setWidth(new LocaleString("100px"));
        label.setHeight(new LocaleString("31px"));
        label.setTextAlign("center");
        label.setAutoTextWrap(true);
        label.setLineHeight("15px");
        style = new Style();
        margin = new Margin();
        margin.setBottom("3px");
        style.setMargin(margin);
        label.setStyle(style);

        flexAp.getItems().add(icon);
        flexAp.getItems().add(label);

        // Nodes go into the first container inside the first item of the "tabap" tab, which is the
        // same tab click uses as the target for new pages.
        Container c = (Container) ((Container) ((Tab) this.getControl("tabap")).getItems().get(0)).getItems().get(0);
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(flexAp.createControl());
        c.insertControls(maxCount, list);
    }

    /**
     * The icons are created at runtime, so this supplies a Button for each "iconap" key and
     * registers this plugin as its click listener; without it the icon clicks would not reach
     * click.
     */
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.startsWith(ICON_PREFIX)) {
            Button button = new Button();
            button.setKey(key);
            button.setView(this.getView());
            button.addClickListener(this);
            e.setControl(button);
        }
    }
}
