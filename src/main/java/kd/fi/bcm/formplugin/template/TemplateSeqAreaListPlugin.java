/*
 * Lists the sequence source areas a caller passes in serialized form and lets the user choose one
 * of them. The list is sorted by the start row of each area, filtered through TemplateSeqUtil
 * against the caller's data area, and stripped of fixed-value entries before it fills a disabled
 * grid. A map from grid row index to area is cached in afterCreateNewData and read back in click,
 * and on confirm the selected row's area string is returned to the parent.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;

/**
 * 选取序列源区域
 */
public class TemplateSeqAreaListPlugin extends AbstractFormPlugin {

    /**
     * Page cache key for the serialized map from grid row index to sequence area.
     */
    public static final String SEQ_INFO_MAP = "seqinfomap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"btn_cancel", "btn_confirm"});
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        List<SequenceInfo> data = (List<SequenceInfo>) ObjectSerialUtil.deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("data"));
        // Sorts ascending by the y start of each area's RangeModel, so an area whose y start is 2
        // is listed before one whose y start is 5.
        data = data.stream().sorted(Comparator.comparing(o -> new RangeModel(o.getSeqArea()).getY_start())).collect(Collectors.toList());
        String dataarea = (String) getView().getFormShowParameter().getCustomParam("dataarea");
        Map<Integer, String> map = Maps.newHashMapWithExpectedSize(16);
        TableValueSetter ts = new TableValueSetter();
        int index = 0;
        // The filter runs on the already sorted list; each entry that remains keeps its sorted
        // position.
        TemplateSeqUtil.filterCycleRefrence(data, dataarea);//过滤掉可能存在环形引用的队列区域
        for (SequenceInfo sequenceInfo : data) {
            // index advances only for entries that are shown, so each map key equals the grid row
            // that holds that area.
            if (sequenceInfo.isFixValue()) {
                continue;
            }
            ts.set("dataarea", sequenceInfo.getDataArea(), index);
            ts.set("area", sequenceInfo.getSeqArea(), index);
            ts.set("initvalue", sequenceInfo.getInitvalue(), index);
            // An entry without a source area leaves the fromarea cell empty.
            ts.set("fromarea", sequenceInfo.getFromarea() == null ? null : sequenceInfo.getFromarea().getSeqArea(), index);
            ts.set("prefix", sequenceInfo.getPrefix(), index);
            ts.set("suffix", sequenceInfo.getSuffix(), index);
            map.put(index, sequenceInfo.getSeqArea());
            index++;
        }
        getPageCache().put(SEQ_INFO_MAP, ObjectSerialUtil.toByteSerialized(map));
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Creates every collected row in one batch from the TableValueSetter.
        model.batchCreateNewEntryRow("entryentity", ts);
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.setPageIndex(1);
        entryGrid.clearEntryState();
        getView().setEnable(false, "entryentity");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_confirm":
                EntryGrid entryGrid = getView().getControl("entryentity");
                // With nothing selected the dialog closes without returning data. With a
                // selection, only the first selected row is mapped back to its area string.
                if (entryGrid.getSelectRows().length > 0) {
                    Map<Integer, String> map = (Map<Integer, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SEQ_INFO_MAP));
                    this.getView().returnDataToParent(map.get(entryGrid.getSelectRows()[0]));
                }
                getView().close();
                break;
            case "btn_cancel":
                getView().close();
                break;
            default:
                break;
        }
    }
}
