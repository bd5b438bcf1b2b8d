/*
 * Edits one group of key-value settings stored as rows of invsm_param_configuration. The group is
 * the config_type passed in by the parent form, and each row key is that type, an underscore and a
 * form field name. The form opens read-only with only the edit button shown; edit unlocks the
 * fields, while save and cancel lock them again and reload from storage. Fields in ENCRYPT_FIELDS
 * show the result of CommonUtils.encrypt, while the stored value is kept in the page cache under
 * the field name. loadData, propertyChanged and save all share that cache, and save writes what
 * the cache holds.
 */
package kd.imc.rim.formplugin.config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

public class RimConfigEditPlugin extends AbstractFormPlugin {
    /**
     * For these field names the form shows a processed value, while save takes the value to store
     * from the page cache instead of the model.
     */
    private static final Set<String> ENCRYPT_FIELDS = new HashSet<String>(8){
        private static final long serialVersionUID = -2012333430055776732L;

    {
        this.add("aisino_secret");
        this.add("aisino_encrypt_key");
        this.add("aisino_3des_key");
        this.add("rappkey");
        this.add("rappsecret");
        this.add("customappkey");
        this.add("customappsecret");
        this.add("financialappkey");
        this.add("financialappsecret");
        this.add("salelistappkey");
        this.add("salelistappsecret");
      }
    };

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts in view mode: every field is disabled, only edit is visible, and the stored
        // values are then loaded.
        Boolean endable = Boolean.TRUE;
        Boolean disable = Boolean.FALSE;
        enable(disable);
        this.getView().setVisible(disable, "save");
        this.getView().setVisible(endable, "edit");
        this.getView().setVisible(disable,"cancel");
        loadData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        Boolean endable = Boolean.TRUE;
        Boolean disable = Boolean.FALSE;
        IPageCache page = this.getPageCache();
        if("save".equals(key)){
            Map<String,Object> customParams  = this.getView().getFormShowParameter().getCustomParams();
            String configType = (String)customParams.get("config_type");
            MainEntityType entityType = this.getModel().getDataEntityType();
            List<DynamicObject> list = new ArrayList<>();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            List<String> keyList =new ArrayList<>(8);
            // Every property of the form's entity contributes a key, even when its value is null
            // or empty, so that its old row is deleted below; only non-empty values are written
            // back. For example, config_type rim_config and field foo give the key rim_config_foo.
            for (IDataEntityProperty property : entityType.getProperties()) {
                String name = property.getName();
                Object value = this.getModel().getValue(name);
                String config_key = configType + "_" + property.getName();
                keyList.add(config_key);
                if(value!=null) {
                    //加密字段在界面上显示的是处理后的值，原值暂存在页面缓存中，保存时从缓存取出。
                    String valueStr = null;
                    if(value instanceof Date){
                        valueStr = sdf.format(value);
                    }else if(ENCRYPT_FIELDS.contains(name)){
                        // An encrypted field stores its cached value, not what the form shows; if
                        // nothing was cached, the field yields no row.
                        valueStr = page.get(name);
                    }else{
                      valueStr = value.toString();
                    }
                    if(!StringUtils.isEmpty(valueStr)){
                        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
                        object.set("config_type", configType);
                        object.set("config_key", config_key);
                        object.set("config_value", valueStr);
                        list.add(object);
                    }
                }
            }
            QFilter filter = new QFilter("config_type","=",configType);
            QFilter keyfilter = new QFilter("config_key","in",keyList);
            // Delete-then-insert replaces the group's rows, so a field cleared on the form loses
            // its stored row.
            DeleteServiceHelper.delete("invsm_param_configuration",new QFilter[]{filter,keyfilter});
            if (!list.isEmpty()) {
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            }
            // Removes whatever CacheHelper holds under this config type, so later lookups do not
            // return the values from before the save.
            CacheHelper.remove(configType);
            getView().setVisible(disable, "save");
            getView().setVisible(endable, "edit");
            getView().setVisible(disable,"cancel");
            enable(disable);
            // Reloading puts the processed values back on encrypted fields and refills the page
            // cache from storage.
            loadData();
            getView().showSuccessNotification("操作成功", 2000);
        }else if("cancel".equals(key)) {
            getView().setVisible(disable, "save");
            getView().setVisible(endable, "edit");
            getView().setVisible(disable,"cancel");
            enable(disable);
            loadData();
        } else if("edit".equals(key)){
            enable(endable);
            this.getView().setVisible(endable, "save");
            this.getView().setVisible(disable, "edit");
            this.getView().setVisible(endable,"cancel");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(ENCRYPT_FIELDS.contains(name)) {
            ChangeData[] changeData = e.getChangeSet();
            ChangeData data = changeData[0];
            Object newData = data.getNewValue();
            if (null != newData) {
                String val = newData.toString();
                IPageCache page = this.getPageCache();
                // A value longer than four characters and without "**" counts as newly entered: it
                // is cached and the field is set to its encrypted form. A value of four characters
                // or fewer is cached and shown as it is. A longer value containing "**" leaves the
                // cache unchanged, so the previous value is kept. For example, "abc" is cached as
                // is, while "secret1" is cached and displayed encrypted.
                if (val.length() > 4 && !val.contains("**")) {
                    page.put(name, val);
                    this.getModel().setValue(name, CommonUtils.encrypt(val));
                } else if (val.length() <= 4) {
                    page.put(name, newData.toString());
                }
            }
        }
    }



    private void loadData(){
        Map<String,Object> customParams  = this.getView().getFormShowParameter().getCustomParams();
        String config_type = (String)customParams.get("config_type");
        QFilter filter = new QFilter("config_type","=",config_type);
        DynamicObject[] collection = BusinessDataServiceHelper.load("invsm_param_configuration",
                "config_type,config_key,config_value",new QFilter[]{filter});
        // Length of the key prefix, type plus underscore: for rim_config it is 11, so the key
        // rim_config_foo maps to the control foo.
        int length = config_type.length() + 1;
        IPageCache page = this.getPageCache();
        // Model values are set between beginInit and endInit and the view is refreshed once
        // afterwards. Encrypted fields fill the page cache here directly rather than through
        // propertyChanged.
        this.getModel().beginInit();
        for(DynamicObject object :collection){
            String type = object.getString("config_key");
            String value = object.getString("config_value");
            String controlKey = type.substring(length);
            Control control = this.getView().getControl(controlKey);
            // Rows whose key has no matching control on this form, or whose value is null, are
            // skipped.
            if (control!=null && value!=null) {
                if(ENCRYPT_FIELDS.contains(controlKey)) {
                    page.put(controlKey, value);
                    this.getModel().setValue(controlKey, CommonUtils.encrypt(value));
                }else {
                    this.getModel().setValue(controlKey, value);
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * Enables or disables each control named after a property of the form's entity, which is the
     * same property set that save iterates.
     */
    private void enable(boolean flag){
        MainEntityType entityType = this.getModel().getDataEntityType();
        for(IDataEntityProperty property : entityType.getProperties()){
            this.getView().setEnable(flag,property.getName());
        }
    }

}
