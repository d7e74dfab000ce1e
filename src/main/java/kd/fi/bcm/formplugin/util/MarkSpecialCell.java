/*
 * Marks or unmarks special cells in a form's spread control by sending client-side calls, mainly
 * "setCellTag", through the view's IClientViewProxy. markSpecialCells handles one position: either
 * it tags its whole area range or it tags each analysis float range and dynamic base-point range.
 * dealSpecialCells and drawMarkPoint walk every position of a SpreadManager. Along the way they
 * collect sequence areas and extend areas whose columns change, then hand these to
 * markSeqAreaCells and markExtDataAreaCells as batches. drawMarkPoint first unmarks the positions
 * of an earlier SpreadManager snapshot that cacheOldFloat stored under OLDSPREAD, then marks the
 * new one. Without that snapshot, old marks are not cleared.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * 处理特征格统一使用类
 * tag@ [Resource String] MarkSpecialCell_0 -> 请传入“PositionInfo”或者“BasePointInfo”类型，如需支持其他类型请自行添加。
 */
public class MarkSpecialCell {

    /**
     * Page cache key for the serialized SpreadManager snapshot; cacheOldFloat writes it, and
     * drawMarkPoint reads it and optionally removes it.
     */
    public static final String OLDSPREAD = "oldspread";

    /**
     * 标记特征格
     *
     * @param pif    报表形态点位信息对象或报表动态点位对象
     * @param mark   是否添加标记
     * @param view   当前页面
     * @param spreadkey 报表控件标识
     */
    public static void markSpecialCells(Object pif, boolean mark, IFormView view,String spreadkey) {
        // baseinfo stays null for a PositionInfo that has extend info, and that null is what
        // selects the whole-area branch below.
        List<BasePointInfo> baseinfo = null;
        PositionInfo positionInfo = null;
        AnalyFloatAreaInfo floatAreaInfo = null;
        if (pif instanceof PositionInfo) {
            positionInfo = (PositionInfo) pif;
            if (positionInfo.getExtendInfo() == null) {
                baseinfo = positionInfo.getBasePoints();
            }
        } else if (pif instanceof BasePointInfo) {
            // A single base point is wrapped in a list so that it goes through the same loop as a
            // position's base points.
            baseinfo = Collections.singletonList((BasePointInfo) pif);
        } else if (pif instanceof AnalyFloatAreaInfo) {
            floatAreaInfo = (AnalyFloatAreaInfo) pif;
        } else {
            throw new KDBizException(ResManager.loadKDString("请传入“PositionInfo”或者“BasePointInfo”类型，如需支持其他类型请自行添加。", "MarkSpecialCell_0",
                    "fi-bcm-formplugin"));
        }
        // For an extend area, one setCellTag call covers the whole area range, and the method
        // returns before any float or base-point handling.
        if (positionInfo != null && baseinfo == null) {
            view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
                    new Object[]{TemplateExtDataAreaUtil.getRedMarkPointParms(new RangeModel(positionInfo.getAreaRange()), mark)});
            return;
        }
        // A PositionInfo without extend info can cause two client calls: one for its analysis
        // float areas and one for its base points.
        if (positionInfo != null) {
            if (positionInfo.getAnalyPosInfo() != null && !positionInfo.getAnalyPosInfo().getaFloatAreas().isEmpty()) {
                List<Map<String, Object>> markRedPoints = new ArrayList<Map<String, Object>>(16);
                for (AnalyFloatAreaInfo base : positionInfo.getAnalyPosInfo().getaFloatAreas()) {
                    String range = base.getAreaRange();
                    // Blank ranges are skipped so that no RangeModel is built from an empty
                    // string.
                    if (StringUtils.isNotEmpty(range)) {
                        markRedPoints.addAll(TemplateExtDataAreaUtil.getRedMarkPointParms(new RangeModel(range), mark));
                    }
                }
                // The call is sent even if every range was blank, in which case the list is empty.
                view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
                        new Object[]{markRedPoints});
            }
        }
        // This is skipped when baseinfo is null or empty; for a BasePointInfo argument the list
        // always has exactly one element.
        if (CollectionUtils.isNotEmpty(baseinfo)) {
            List<Map<String, Object>> markRedPoints = new ArrayList<Map<String, Object>>(16);
            for (BasePointInfo base : baseinfo) {
                String range = base.getDynaRange();
                if (StringUtils.isNotEmpty(range)) {
                    markRedPoints.addAll(TemplateExtDataAreaUtil.getRedMarkPointParms(new RangeModel(range), mark));
                }
            }
            view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag", new Object[]{markRedPoints});
        }
    }


    /**
     * 缓存原先报表信息
     *
     * @param pageCache 页面级存储对象
     * @param spread    报表管理
     */
    public static void cacheOldFloat(IPageCache pageCache, SpreadManager spread) {
        // Stores a serialized snapshot, so later changes to the live SpreadManager do not alter
        // what drawMarkPoint will later unmark.
        pageCache.put(OLDSPREAD, ObjectSerialUtil.toByteSerialized(spread));
    }


    /**
     * 标注单元格（序时簿区域、扩展数据区域）
     *
     * @param modelId   模型id
     * @param view      页面上下文对象
     * @param sm        报表内存管理对象
     * @param spreadkey 报表控件标识
     * @param isMark    是否添加标记
     */
    public static void dealSpecialCells(long modelId, IFormView view, SpreadManager sm, String spreadkey, boolean isMark) {
        Set<PositionInfo> positionInfos = new HashSet<>(16),
                extPositionInfos = new HashSet<>(16);
        // Each position is tagged on its own first; sequence areas and column-changing extend
        // areas are also collected for the two batch passes that follow.
        for (PositionInfo pif : sm.getAreaManager().getPostionInfoSet()) {
            //标注特征格
            MarkSpecialCell.markSpecialCells(pif, isMark, view,spreadkey);
            if (pif.getSequenceInfo() != null) {
                positionInfos.add(pif);
            }
            if (pif.getExtendInfo() != null && pif.getExtendInfo().isColChange()) {
                extPositionInfos.add(pif);
            }
        }
        // The batch passes run after the loop, once per set; isFromTemplate is fixed to true here.
        markSeqAreaCells(positionInfos, isMark, view,spreadkey, sm);
        markExtDataAreaCells(extPositionInfos, isMark, view,spreadkey, sm, modelId, true);
    }

    /**
     * 标注单元格（序时簿区域、扩展数据区域）
     *
     * @param pageCache 页面缓存对象
     * @param view      页面上下文对象
     * @param newspread    报表内存管理对象
     * @param spreadkey 报表控件标识
     * @param isclean   是否处理完成清空原先报表格式信息
     * @param isFromTemplate 是否来自模板
     */
    public static void drawMarkPoint(IPageCache pageCache, IFormView view, SpreadManager newspread,String spreadkey, boolean isclean, boolean isFromTemplate) {
        String serial = pageCache.get(OLDSPREAD);
        Set<PositionInfo> positionInfos = new HashSet<>(16), extPositionInfos = new HashSet<>(16);

        // Without a model id in the page cache, both batch passes are skipped for the old and the
        // new spread, and only the per-position tags are sent.
        String modelStr = pageCache.get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(serial)) {
            // Positions of the previous snapshot are unmarked with false before the new spread is
            // marked, so stale tags do not remain.
            SpreadManager lastsm = (SpreadManager) ObjectSerialUtil.deSerializedBytes(serial);
            for (PositionInfo pif : lastsm.getAreaManager().getPostionInfoSet()) {
                markSpecialCells(pif, false, view,spreadkey);
                // Sequence areas are collected only for template views; extend areas are collected
                // either way.
                if (isFromTemplate && pif.getSequenceInfo() != null) {
                    positionInfos.add(pif);
                }
                if (pif.getExtendInfo() != null && pif.getExtendInfo().isColChange()) {
                    extPositionInfos.add(pif);
                }
            }
            if (StringUtils.isNotEmpty(modelStr)) {
                markSeqAreaCells(positionInfos, false,view,spreadkey,newspread);
                // The unmark passes for the old positions still pass newspread as the spread
                // manager.
                markExtDataAreaCells(extPositionInfos,false,view,spreadkey,newspread,LongUtil.toLong(modelStr),isFromTemplate);
            }
        }
        // The same sets are reused, so they are cleared to keep old positions out of the marking
        // pass for the new spread.
        positionInfos.clear();
        extPositionInfos.clear();
        for (PositionInfo pif : newspread.getAreaManager().getPostionInfoSet()) {
            markSpecialCells(pif, true,view,spreadkey);
            if(isFromTemplate&&pif.getSequenceInfo()!=null){
                positionInfos.add(pif);
            }
            if (pif.getExtendInfo() != null && pif.getExtendInfo().isColChange()) {
                extPositionInfos.add(pif);
            }
        }
        if(StringUtils.isNotEmpty(modelStr)){
            markSeqAreaCells(positionInfos,true,view,spreadkey,newspread);
            markExtDataAreaCells(extPositionInfos,true,view,spreadkey,newspread,LongUtil.toLong(modelStr),isFromTemplate);
        }
        // Removing the snapshot stops a later call from unmarking the same old positions again;
        // when isclean is false, the snapshot is kept.
        if (isclean) {
            pageCache.remove(OLDSPREAD);
        }
    }

    /**
     * Does nothing for a null or empty set. Otherwise it turns on batch mode on the invoker before
     * TemplateSeqUtil adds its calls, then sends them with startToInvoke.
     */
    public static void markSeqAreaCells(Set<PositionInfo> positionInfos, boolean mark, IFormView view, String spreadkey, SpreadManager newspread){
        if (positionInfos != null && positionInfos.isEmpty() == false) {
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(view.getService(IClientViewProxy.class), spreadkey);
            invoker.setBatch(true);
            // 批量标注序时簿区域单元格
            TemplateSeqUtil.markSeqAreaCells(positionInfos, newspread, mark,invoker);
            invoker.startToInvoke();
        }
    }


    /**
     * Does nothing for a null or empty set, or when the helper returns null. Otherwise it sends
     * formulas (p1), then values (p2), then cell tags (p3).
     */
    public static void markExtDataAreaCells(Set<PositionInfo> positionInfos, boolean mark, IFormView view, String spreadkey, SpreadManager newspread, long modelId, boolean isFromTemplate){
        if (positionInfos != null && positionInfos.isEmpty() == false) {
            Tuple<List<Map<String, Object>>,List<Map<String, Object>>,List<Map<String, Object>>> tuple = TemplateExtDataAreaUtil.markExtDataAreaCells(positionInfos, newspread, mark, modelId,isFromTemplate);
            if (tuple != null) {
                SpreadClientInvoker.invokeSetFormulaMethod(view.getService(IClientViewProxy.class), spreadkey, tuple.p1);
                SpreadClientInvoker.invokeUpdataValueMethod(view.getService(IClientViewProxy.class), spreadkey, tuple.p2);
                SpreadClientInvoker.invokeMethod(view.getService(IClientViewProxy.class), "setCellTag", spreadkey, tuple.p3);
            }
        }
    }


    /**
     * 标注单元格（序时簿区域、扩展数据区域）
     *
     * @param pageCache 页面缓存对象
     * @param view      页面上下文对象
     * @param newspread    报表内存管理对象
     * @param spreadkey 报表控件标识
     */
    public static void drawMarkPointForReport(IPageCache pageCache, IFormView view, SpreadManager newspread,String spreadkey){
        // Report variant: it clears the snapshot afterwards and passes isFromTemplate as false, so
        // sequence areas are never collected.
        drawMarkPoint(pageCache, view, newspread, spreadkey, true, false);
    }

    /**
     * Template variant: it clears the snapshot and includes sequence areas.
     */
    public static void drawMarkPoint(IPageCache pageCache, IFormView view, SpreadManager newspread,String spreadkey){
        drawMarkPoint(pageCache, view, newspread, spreadkey, true, true);
    }
}
