package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Sequence numbers of float lines. The model's sequence member is the user-defined member flagged
 * isseq; its children, in order, are the numbers a float line's sequence cell takes. A line's
 * number is kept on its base point under the line's float key (its other members).
 */
public class SeqLogicImpl {

    private static final String SEQ_ENTITY = "bcm_userdefinedmembertree";

    private SpreadManager sm;

    private long modelId;

    private String dimnumber;

    private final List<BasePointInfo> basePoints = new ArrayList<>(2);

    public SeqLogicImpl(BasePointInfo basePoint) {
        addBasePoint(basePoint);
    }

    /** The sequence lines of every base point of the sheet (each base point keeps its own direction). */
    public SeqLogicImpl(SpreadManager sm, long modelId, boolean isDirectHoriz, String orgNumber) {
        this.sm = sm;
        this.modelId = modelId;
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            ps.getBasePoints().forEach(this::addBasePoint);
        }
    }

    public SeqLogicImpl(SpreadManager sm, Long modelId, boolean isDirectHoriz) {
        this(sm, modelId, isDirectHoriz, null);
    }

    /** The numbers of the model's sequence members, in order. */
    public List<String> getSeqnumbers() {
        return getSeqMems(modelId).stream().map(DimMember::getNumber).collect(Collectors.toList());
    }

    private void addBasePoint(BasePointInfo bp) {
        for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
            if (line.isSeq() && line.getDimension() != null) {
                if (dimnumber == null) {
                    dimnumber = line.getDimension().getNumber();
                }
                basePoints.add(bp);
                return;
            }
        }
    }

    /** The dimension of the sequence lines, null when no float line numbers its rows. */
    public String getDimnumber() {
        return dimnumber;
    }

    /** The children of the model's sequence member, in order. */
    private static List<DimMember> getSeqMems(long modelId) {
        DynamicObjectCollection parent = QueryServiceHelper.query(SEQ_ENTITY, "id,dimension.number",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("isseq", "=", "1") });
        if (parent == null || parent.size() != 1) {
            return new ArrayList<>();
        }
        String dimNum = parent.get(0).getString("dimension.number");
        Dimension dim = new Dimension(dimNum, dimNum, SEQ_ENTITY);
        DynamicObjectCollection children = QueryServiceHelper.query(SEQ_ENTITY, "id,number,name,dseq",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("parent", "=", parent.get(0).getLong("id")) });
        return children.stream().sorted(Comparator.comparingInt((DynamicObject d) -> d.getInt("dseq"))
                .thenComparing(d -> d.getString("number"))).map(d -> {
                    DimMember m = new DimMember(d.getString("name"), d.getString("number"), d.getString("name"), dim);
                    m.setId(d.getLong("id"));
                    return m;
                }).collect(Collectors.toList());
    }

    /** The model's sequence member (the user-defined member flagged isseq), or null when the model has none. */
    public static DimMember getParentSeqMem(long modelId) {
        DynamicObjectCollection parent = QueryServiceHelper.query(SEQ_ENTITY, "id,number,name,dimension.number",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("isseq", "=", "1") });
        if (parent == null || parent.size() != 1) {
            return null;
        }
        DynamicObject row = parent.get(0);
        String dimNum = row.getString("dimension.number");
        DimMember member = new DimMember(row.getString("name"), row.getString("number"), row.getString("name"),
                new Dimension(dimNum, dimNum, SEQ_ENTITY));
        member.setId(row.getLong("id"));
        return member;
    }

    /** The first sequence number of the model, or null when the model has none. */
    public static DimMember getFirstSeqMem(long modelId) {
        List<DimMember> mems = getSeqMems(modelId);
        return mems.isEmpty() ? null : mems.get(0);
    }

    /** The key of the float line a cell is on: its members other than the sequence dimension. */
    public static String getFloatKey(BasePointInfo basePoint, Cell cell) {
        Set<String> seqDims = new HashSet<>();
        basePoint.getBasePointInnerLineInfo().stream().filter(BasePointInnerLineInfo::isSeq)
                .forEach(l -> seqDims.add(l.getDimension().getNumber()));
        return cell.getMemberFromUserObject().stream().filter(m -> m != null && !seqDims.contains(m.getDimension().getNumber()))
                .map(m -> m.getDimension().getNumber() + ":" + m.getNumber()).sorted().collect(Collectors.joining("|"));
    }

    /**
     * Gives every sequence cell still waiting for a number ("needseq") the next unused sequence
     * number; false when the numbers run out.
     */
    public boolean fillBackSeq() {
        if (sm == null || dimnumber == null) {
            return true;
        }
        List<DimMember> seqs = getSeqMems(modelId);
        Sheet sheet = sm.getEffectiveSheet();
        for (BasePointInfo bp : basePoints) {
            Set<String> used = new HashSet<>(bp.getUsedSeq().values());
            RangeModel dyna = new RangeModel(bp.getDynaRange());
            for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
                if (!line.isSeq()) {
                    continue;
                }
                int lineIdx = (bp.isDirectHoriz() ? dyna.getY_start() : dyna.getX_start()) + Math.max(line.getOffset(), 0);
                for (int i = bp.isDirectHoriz() ? dyna.getX_start() : dyna.getY_start();
                        i <= (bp.isDirectHoriz() ? dyna.getX_end() : dyna.getY_end()); i++) {
                    Cell cell = bp.isDirectHoriz() ? sheet.getCell(lineIdx, i) : sheet.getCell(i, lineIdx);
                    if (cell == null || cell.getUserObject("needseq") == null) {
                        continue;
                    }
                    DimMember next = seqs.stream().filter(m -> !used.contains(m.getNumber())).findFirst().orElse(null);
                    if (next == null) {
                        return false;
                    }
                    used.add(next.getNumber());
                    cell.replaceDims2UserObject((IDimMember) next);
                    cell.setUserObject("seqobject", next);
                    cell.removeUserObject("needseq");
                    cell.setValue(next.getName());
                    bp.setUsedSeq(getFloatKey(bp, cell), next.getNumber());
                }
            }
        }
        return true;
    }
}
