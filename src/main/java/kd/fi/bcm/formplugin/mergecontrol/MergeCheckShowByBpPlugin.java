/*
 * Lists the enabled check formulas that have results for one merge position and one
 * business-process column group, shows for each process column whether any check failed, and
 * returns a picked cell to the caller. On new data, setData writes the title, shows only the
 * column group named by bpType, and has setRowsData load and fill the rows. setRowsData also
 * stores mergedim, the resolved currency id and a map from lower-case process number to id in the
 * page cache. hyperLinkClick later reads these to build the parameters it returns to the parent
 * view.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.util.DimMemberQueryUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.compress.utils.Sets;

public class MergeCheckShowByBpPlugin extends AbstractBaseListPlugin implements HyperLinkClickListener {


    private static final String entryentity = "entryentity";

    /**
     * Lower-case process numbers that get a status column in the grid; a report whose process is
     * not listed adds no cell value.
     */
    private static final Set<String> columns = Sets.newHashSet(
            "eirpt",
            "eradj",
            "erpt",
            "irpt",
            "radj",
            "rpt",
            "adj",
            "arpt",
            "cadj",
            "prpt",
            "eje",
            "cc",
            "ccadj",
            "cctotal");


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl(entryentity);
        // Hyperlink clicks in grid cells are routed to hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setData();
    }


    /**
     * 设置界面数据
     */
    private void setData() {
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();

        Label title = this.getControl("title");
        title.setText(param.get("title").toString());

        // stageid is passed as it is; only whether it is present decides if the stage name column
        // shows.
        setColVisible(param.get("bpType").toString(), param.get("stageid"));

        setRowsData(param);
    }


    /**
     * 校验所在列可见
     *
     * @param bpType
     */
    private void setColVisible(String bpType, Object stageId) {
        // Each of the six groups is shown only when bpType names it, so at most one group is
        // visible; for example bpType "arpt" shows adj and arpt and hides the other five groups.
        IFormView view = this.getView();
        view.setVisible(bpType.equals("erpt"), getCol("erpt"));
        view.setVisible(bpType.equals("rpt"), getCol("rpt"));
        view.setVisible(bpType.equals("arpt"), getCol("arpt"));
        view.setVisible(bpType.equals("prpt"), getCol("prpt"));
        view.setVisible(bpType.equals("eje"), getCol("eje"));
        view.setVisible(bpType.equals("cctotal"), getCol("cctotal"));
        view.setVisible(stageId != null, "stagename");

    }

    /**
     * 获取所在列
     *
     * @param bpType
     * @return
     */
    private String[] getCol(String bpType) {
        // Maps a bpType to the grid columns of its group; any other value gives null, which
        // setRowsData turns into a NullPointerException through requireNonNull once enabled
        // reports exist.
        String[] result;
        switch (bpType) {
            case "erpt":
                result = new String[]{"eirpt","eradj","erpt"};
                break;
            case "rpt":
                result = new String[]{"irpt","radj","rpt"};
                break;
            case "arpt":
                result = new String[]{"adj","arpt"};
                break;
            case "prpt":
                result = new String[]{"cadj","prpt"};
                break;
            case "eje":
                result = new String[]{"eje"};
                break;
            case "cctotal":
                result = new String[]{"cc","ccadj","cctotal"};
                break;
            default:
                result = null;
        }
        return result;
    }


    /**
     * 设置分录每行的数据
     *
     * @param param
     */
    private void setRowsData(Map<String, Object> param) {
        // mergedim arrives as a serialized string that holds, for each dimension key, a pair whose
        // p1 is a member id; p2 of model is what the currency lookups below receive.
        Map<String, Pair<Long, String>> mergedim = (Map<String, Pair<Long, String>>) deSerializedBytes(param.get("mergedim").toString());

        Pair<Long, String> model = mergedim.get("model");
        Map<String, Long> pbNumber2Id = new HashMap<>(16);
        // Collects the process members under CCTotal and CT and maps each lower-cased number to
        // its id, so a grid column key can later be turned back into a process id.
        Set<Object> dimAllSonMembs = DimMemberQueryUtil.findDimAllSonMembs(model.p1, "bcm_processmembertree", Arrays.asList("CCTotal", "CT"));
        BusinessDataServiceHelper.loadFromCache("bcm_processmembertree"
                , "id, number"
                , new QFBuilder("id", "in", dimAllSonMembs).toArray())
                .values().forEach(bp -> pbNumber2Id.put(bp.getString("number").toLowerCase(Locale.ENGLISH), bp.getLong("id")));

        String bpType = param.get("bpType").toString();


        Pair<Long, String> scenario = mergedim.get("scenario");
        Pair<Long, String> year = mergedim.get("year");
        Pair<Long, String> period = mergedim.get("period");
        Pair<Long, String> org1 = mergedim.get("org");
        Pair<Long, String> currencyParam = mergedim.get("currency");


        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(model.p1, org1.p1);
        Long currencyId = 0L;
        // With no currency, or currency EC or DC, the id comes from the currency attribute of an
        // org: the org itself for bpType erpt, its parent otherwise. It stays 0 when that org is
        // not found or is the Entity root. Any other currency uses the passed member id directly.
        if (currencyParam == null || "EC".equals(currencyParam.p2) || "DC".equals(currencyParam.p2)) {
            if (bpType.equals("erpt")) {// 公司组织成员币别属性-》币别
                if (orgNode != IDNumberTreeNode.NotFoundTreeNode && !"Entity".equals(orgNode.getNumber())) {
                    IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(model.p2, orgNode.getCurrency());
                    currencyId = currencyNode.getId();
                }
            } else {
                // 母公司组织成员币别属性-》币别
                IDNumberTreeNode orgNodeParent = orgNode.getParent();
                if (orgNodeParent != IDNumberTreeNode.NotFoundTreeNode && !"Entity".equals(orgNodeParent.getNumber())) {
                    IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(model.p2, orgNodeParent.getCurrency());
                    currencyId = currencyNode.getId();
                }
            }
        } else {// 基本币、货币维度成员
            currencyId = currencyParam.p1;
        }

        // Cached for hyperLinkClick, which runs in a later request and reads these values back
        // instead of recomputing them.
        getPageCache().put("mergedim", param.get("mergedim").toString());
        getPageCache().put("currencyId", String.valueOf(currencyId));
        getPageCache().put("pbNumber2Id", toByteSerialized(pbNumber2Id));


        // A shared org member is queried through the member it was copied from, so its check
        // reports are found under that id.
        Long orgId = orgNode.isShare() ? orgNode.getCopyfromId() : org1.p1;
        QFBuilder qfChkReport = new QFBuilder("model", "=", model.p1);
        qfChkReport.add("scenario", "=", scenario.p1);
        qfChkReport.add("year", "=", year.p1);
        qfChkReport.add("period", "=", period.p1);
        qfChkReport.add("org", "=", orgId);
        qfChkReport.add("currency", "=", currencyId);
        Object stageId = param.get("stageid");
        // Reports are narrowed to formulas linked to a stage only when a stage is given.
        if (stageId != null) {
            qfChkReport.add("chkformula.mulstage.fbasedataid.id", "=", stageId);
        }

        DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport"
                , "chkresulttype,process.number,chkformula.id,chkformula.mulstage.fbasedataid.name"
                , qfChkReport.toArray());
        // With no matching check reports the grid stays empty, while the page cache keeps the
        // values stored above.
        if (chkReports.isEmpty()) {
            return;
        }


        List<Long> chkSettingIds = chkReports.stream().map(report -> report.getLong("chkformula.id")).collect(Collectors.toList());
        DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting"
                        , "id,number,name,status"
                        , new QFBuilder("id", "in", chkSettingIds).toArray());
        Map<Long, DynamicObject> enableSetting = new HashMap<>();
        // Keeps only formula settings whose status equals the enable index; reports of any other
        // formula are dropped next.
        chkSetting.stream().filter(setting -> CHKFormulaStatusEnum.enable.getIndex().equals(setting.getString("status"))).forEach(set -> enableSetting.put(set.getLong("id"), set));
        // If none of the referenced formulas is enabled, the grid also stays empty.
        if (enableSetting.size() == 0) {
            return;
        }
        List<DynamicObject> afterReports = chkReports
                .stream().filter(chk -> enableSetting.containsKey(chk.getLong("chkformula.id")))
                .collect(Collectors.toList());


        // The columns of the chosen group decide which rows survive.
        Set<String> cols = Sets.newHashSet(Objects.requireNonNull(getCol(bpType)));

        List<Integer> toDelRowIndex = new ArrayList<>();
        Map<Long, List<DynamicObject>> chkId2Reports = afterReports.stream().collect(Collectors.groupingBy(r -> r.getLong("chkformula.id")));
        // One row is created for each formula up front and filled by position, so row index record
        // follows the group order of this loop.
        getModel().batchCreateNewEntryRow(entryentity, chkId2Reports.size());
        int record = 0;
        for (List<DynamicObject> rpts : chkId2Reports.values()) {
            // Starts as true and is cleared when any report of this formula lies in the chosen
            // group; for bpType "rpt", a formula with reports only on eje keeps true and its row
            // is removed.
            Recorder<Boolean> isToDel = new Recorder<>(Boolean.TRUE);
            DynamicObject chk = rpts.get(0);
            DynamicObject toView = getModel().getEntryRowEntity(entryentity, record);
            toView.set("chksettingid", chk.getString("chkformula.id"));
            toView.set("chknumber", enableSetting.get(chk.getLong("chkformula.id")).getString("number"));
            toView.set("chkname", enableSetting.get(chk.getLong("chkformula.id")).getString("name"));
            if (LongUtil.isvalidLong(stageId)) {
                toView.set("stagename", chk.getString("chkformula.mulstage.fbasedataid.name"));
            }

            Map<String, Set<String>> process2ChkResult = new HashMap<>(16);
            rpts.forEach(r -> {
                // Reports without a process count neither for the cell values nor for keeping the
                // row.
                if (r.getString("process.number") == null) {
                    return;
                }
                String col = r.getString("process.number").toLowerCase(Locale.ENGLISH);
                if (columns.contains(col)) {
                    Set<String> chkResultSet = process2ChkResult.get(col);
                    if (chkResultSet == null) {
                        chkResultSet = new HashSet<>(16);
                    }
                    chkResultSet.add(r.getString("chkresulttype"));
                    process2ChkResult.put(col, chkResultSet);
                }
                if (cols.contains(col)) {
                    isToDel.setRecord(Boolean.FALSE);
                }
            });

            // A column shows 2 if any of its results is 2 and 1 otherwise: results {1, 2} give 2,
            // results {1} give 1. Columns with no report are not set here.
            for (Map.Entry<String, Set<String>> entry : process2ChkResult.entrySet()) {
                String colKey = entry.getKey();
                Set<String> resultSet = entry.getValue();
                if (resultSet.isEmpty()) {// 没有的为未校验
                    toView.set(colKey, "0");
                    continue;
                }
                if (resultSet.contains("2")) {// 有异常为异常
                    toView.set(colKey, "2");
                    continue;
                }
                //  公式-》结果类型-》一般类型
                toView.set(colKey, "1");
            }
            if (Boolean.TRUE.equals(isToDel.getRecord())) {
                toDelRowIndex.add(record);
            }
            record++;
        }

        // Rows are deleted only after the loop, so the indexes gathered above still point at the
        // rows they were taken from.
        if (!toDelRowIndex.isEmpty()) {
            int[] del = new int[toDelRowIndex.size()];
            for (int i = 0; i < del.length; i++) {
                del[i] = toDelRowIndex.get(i);
            }
            getModel().deleteEntryRows(entryentity, del);
        }
        this.getView().updateView(entryentity);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The permission check runs before any row or cache data is read.
        doCheckPermission("bcm_chkspeechlist", "47150e89000000ac");
        String key = event.getFieldName();

        EntryGrid entryGrid = this.getControl(entryentity);
        // Only the first selected row is used; the clicked field name is a column key, which is
        // looked up as a lower-cased process number.
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObject selectedRow = getModel().getEntryRowEntity(entryentity, selectRows[0]);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("chksettingid", selectedRow.getLong("chksettingid"));
        showParameter.setCustomParam("mergedim", getPageCache().get("mergedim"));
        showParameter.setCustomParam("currencyId", getPageCache().get("currencyId"));
        Map<String, Long> pbNumber2Id = (Map<String, Long>) deSerializedBytes(getPageCache().get("pbNumber2Id"));
        // A column key whose process is not under CCTotal or CT yields a null process id.
        showParameter.setCustomParam("processId", pbNumber2Id.get(key));
        // The parameters are returned serialized with toByteSerialized, then this dialog closes.
        this.getView().returnDataToParent(toByteSerialized(showParameter));
        this.getView().close();

    }
}
