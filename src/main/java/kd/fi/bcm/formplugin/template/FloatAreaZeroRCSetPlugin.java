/*
 * Builds a pick list of the rows or columns in a range so the user can mark some of them, then
 * hands the chosen numbers back to the calling form. afterCreateNewData creates one grid entry per
 * row or column and pre-marks the numbers passed in LASTSET. It also fills the F7 selected list
 * and stores the pre-marked entry indexes in ThreadCache under "selRows". afterBindData then reads
 * that cache to select those grid rows, so it depends on running after data creation. Grid
 * selection and the F7 selected list are kept in step both ways by the click and remove listeners.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.list.F7SelectedList;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class FloatAreaZeroRCSetPlugin extends AbstractBaseListPlugin implements RowClickEventListener, SelectRowsEventListener {

    public static final String RCENTRY="rcentry";
    public static final String BTN_CONFIRM = "btn_confirm";
    public static final String BTN_CANCEL = "btn_cancel";

    /**
     * 控件entry的数据条目
     */
    public static final String ENTRYSIZE = "entrySize";

    /**
     * Entry fields: ROWSEQ or COLSEQ holds the display label, and RCINDEX holds the real row or
     * column number returned on confirm.
     */
    public static final String ROWSEQ="rowseq";
    public static final String COLSEQ="colseq";
    public static final String RCINDEX="rcindex";
    /**
     * Keys of custom parameters passed by the caller: ISROWFLOAT picks rows ("1") or columns,
     * RANGE is the area text, and LASTSET is the list of numbers chosen previously.
     */
    public static final String ISROWFLOAT="isRowFloat";
    public static final String RANGE="range";
    public static final String LASTSET="lastset";


    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_CONFIRM,BTN_CANCEL);
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl(RCENTRY);
        entryGrid.addRowClickListener(this);
        entryGrid.addSelectRowsListener(this);
        F7SelectedList fs = this.getControl("f7selectedlistap");
        // Items in the F7 list carry the grid entry index as their value, so the removed item's
        // index is replaced by -1 in the selection array; the remaining indexes are reselected and
        // the removed row drops out of the grid selection.
        fs.addF7SelectedListRemoveListener(event -> {
            int[] rows = entryGrid.getSelectRows();
            int[] newRows = new int[rows.length];
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] != Integer.parseInt((String) event.getParam())) {
                    newRows[i] = rows[i];
                }else{
                    newRows[i] = -1;
                }
            }
            entryGrid.selectRows(newRows,-1);
        });
        // Clearing the F7 list clears the grid selection too.
        fs.addF7SelectedListRemoveAllListener(removeAllEvent->{
            entryGrid.selectRows(new int[]{},0);
        });
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = this.getControl(RCENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        List<ValueTextItem> listValue = new ArrayList<>();
        F7SelectedList fs = this.getControl("f7selectedlistap");
        // Rebuilds the F7 items from the current grid selection; with nothing selected, an empty
        // list is passed.
        if(selectRows == null || selectRows.length == 0) {
            fs.addItems(listValue);
            return;
        }

        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity(RCENTRY, selectRow);
            if (!Objects.isNull(dynamicObject)) {
                String rowseqStr = dynamicObject.getString(ROWSEQ);
                String colseqStr = dynamicObject.getString(COLSEQ);
                // The text joins both label fields, but afterCreateNewData sets only one of them,
                // so the item shows just the row or the column label.
                listValue.add(new ValueTextItem(selectRow + "", rowseqStr + colseqStr));
                fs.addItems(listValue);
            }
        }
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        SelectRowsEventListener.super.selectRowsChange(evt);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without the ISROWFLOAT parameter no entries are created; isColFloat below also depends
        // on it being present.
        if(this.getView().getFormShowParameter().getCustomParam(ISROWFLOAT)==null) {
            return;
        }
        RangeModel rangeModel = new RangeModel((String) this.getFormCustomParam(RANGE));
        int entrySize;
        // The "1" case works on rows: row count, Y bounds, the ROWSEQ label and the "行" unit. The
        // other case uses columns, X bounds and COLSEQ.
        boolean isColFloat = isColFloat();
        if(isColFloat) {
            entrySize = rangeModel.getRowSize();
            this.getView().setVisible(false,COLSEQ);
        } else {
            entrySize = rangeModel.getColSize();
            this.getView().setVisible(false,ROWSEQ);
        }
        if(entrySize <1){
            return;
        }

        int[] newrows =getModel().batchCreateNewEntryRow(RCENTRY,entrySize);
        // Entry k maps to row or column start+k. For example, with rows and Y from 3 to 5, entries
        // 0, 1 and 2 get labels "3行", "4行" and "5行" and rcindex 3, 4 and 5; if LASTSET holds 4,
        // entry 1 is pre-marked.
        int start= isColFloat?rangeModel.getY_start():rangeModel.getX_start();
        int end= isColFloat?rangeModel.getY_end():rangeModel.getX_end();
        int curIndex = 0;
        List<Integer> zeroSet = (List<Integer>)this.getFormCustomParam(LASTSET);
        List<Integer> lastSelIndex = new ArrayList<>(16);
        for(int i=start;i<= end;i++){
            // The entry index, not the row number, is recorded, because grid selection works by
            // entry index.
            if(zeroSet.contains(i)){
                lastSelIndex.add(curIndex);
            }
            DynamicObject rowObj = getModel().getEntryRowEntity(RCENTRY, newrows[curIndex++]);
            String str = String.valueOf(i);
            // For columns, the number is converted by ExcelUtils.int2pos into a column label
            // before the unit word is appended.
            if(!isColFloat()){//列浮动
                str= ExcelUtils.int2pos(i);
                rowObj.set(COLSEQ,buildShowName(str));
            }else{
                rowObj.set(ROWSEQ,buildShowName(str));
            }

            rowObj.set(RCINDEX,i);//index

        }
        if(lastSelIndex.isEmpty()){
            return;
        }
        int[] selectRows =new int[lastSelIndex.size()];
        for (int i = 0; i < lastSelIndex.size(); i++) {
            selectRows[i]=lastSelIndex.get(i);
        }
        List<ValueTextItem> listValue = new ArrayList<>();
        F7SelectedList fs = this.getControl("f7selectedlistap");
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity(RCENTRY, selectRow);
            if (!Objects.isNull(dynamicObject)) {
                String rowseqStr = dynamicObject.getString(ROWSEQ);
                String colseqStr = dynamicObject.getString(COLSEQ);
                listValue.add(new ValueTextItem(selectRow + "", rowseqStr + colseqStr));
                fs.addItems(listValue);
            }
        }
        // The selection cannot be applied to the grid yet, so the indexes are handed to
        // afterBindData through the thread cache.
        ThreadCache.put("selRows",selectRows);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getView().getControl(RCENTRY);
        int[] selRows = ( int[]) ThreadCache.get("selRows");
        if(selRows==null || selRows.length==0){
            return;
        }
        // The first selected entry also becomes the focused row.
        entryGrid.selectRows(selRows,selRows[0]);
    }

    private boolean isColFloat() {
        // Reads the ISROWFLOAT parameter as text and compares it with "1"; it assumes the
        // parameter is present.
        return "1".equals(this.getView().getFormShowParameter().getCustomParam(ISROWFLOAT).toString());
    }

    private String buildShowName(String in) {
        String name = isColFloat() ?
                ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin",
                        new Object[0]) :
                ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin",
                        new Object[0]);
        return in+name;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if(BTN_CONFIRM.equals(((Button) evt.getSource()).getKey())){
            EntryGrid entryGrid = (EntryGrid)this.getControl(RCENTRY);
            // Converts the selected entry indexes back to the stored rcindex values. An empty
            // selection returns an empty list before the form closes.
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> result = new ArrayList<>(16);
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = getModel().getEntryRowEntity(RCENTRY, selectRow);
                if (!Objects.isNull(dynamicObject)) {
                    Integer rcIndex = dynamicObject.getInt(RCINDEX);
                    result.add(rcIndex);
                }
            }
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }
}
