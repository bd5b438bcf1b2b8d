/*
 * A selection popup. It turns the JSON object passed in the "items" custom parameter into grid
 * rows. It then preselects the rows whose value appears in the comma-separated "values" parameter.
 * When the OK button is clicked, it returns the selected values to the parent form.
 * afterCreateNewData must fill the entry rows before afterBindData can select them, and click
 * reads the grid's selection state back into a list of values.
 */
package kd.imc.rim.formplugin.config;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PopComboPlugin extends AbstractFormPlugin {

    private static final String ENTRYENTITY = "entryentity";
    private static final String VALUE = "value";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter params = getView().getFormShowParameter();
        String itmes = (String) params.getCustomParam("items");
        if(!StringUtils.isEmpty(itmes)){
            JSONObject json = JSONObject.parseObject(itmes);
            IDataModel model = (IDataModel) this.getModel();
            // Each JSON entry becomes one row: the key is stored in the value field and the JSON
            // value is shown as the name, so {"1":"Paper"} gives a row named Paper with value 1.
            for (Map.Entry<String, Object> entry : json.entrySet()){
                int index = model.createNewEntryRow(ENTRYENTITY);
                model.setValue("name", entry.getValue(),index);
                model.setValue(VALUE, entry.getKey(),index);

            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter params = getView().getFormShowParameter();
        String selectItems = (String) params.getCustomParam("values");
        if(selectItems!=null) {
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity(ENTRYENTITY);
            int i = 0;
            List<Integer> selectRowKeys = new ArrayList<>(10);
            for (DynamicObject dyn : dynColl) {
                String val = dyn.getString(VALUE);
                // Wrapping both sides in commas makes only whole items match: with values "1,12" a
                // row valued "2" is not selected, because ",1,12," does not contain ",2,".
                if(selectItems!=null && (","+selectItems+",").indexOf(","+val+",")>=0){
                    selectRowKeys.add(i);
                }
                i++;

            }
            if (!selectRowKeys.isEmpty()) {
                EntryGrid grid = this.getControl(ENTRYENTITY);
                int[] selRks = new int[selectRowKeys.size()];
                i = 0;
                for (Integer rk : selectRowKeys) {
                    selRks[i++] = rk.intValue();
                }
                // The first matching row index is passed as the row to focus, alongside the full
                // selection.
                grid.selectRows(selRks, selectRowKeys.get(0).intValue());
            }
        }


    }
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if("btnok".equals(key)) {
            AbstractGrid grid = (AbstractGrid) this.getControl(ENTRYENTITY);
            List<String> values= new ArrayList<>(10);
            IDataModel model = (IDataModel)this.getModel();
            IFormView view = this.getView();
            // The grid's selected row indexes are used directly as model row indexes, and the
            // values come back in the order the grid reports them.
            for(int i : grid.getEntryState().getSelectedRows()){
                values.add((String)model.getValue(VALUE,i));
            }
            // With nothing selected the popup stays open and shows a three-second tip instead of
            // returning an empty list.
            if(values.isEmpty()){
                view.showTipNotification("请至少选择一条数据。", 3000);
                return;
            }
            view.returnDataToParent(values);
            view.close();
        }
    }
}
