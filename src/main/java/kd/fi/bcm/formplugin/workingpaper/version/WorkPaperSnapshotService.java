/*
 * Builds work paper snapshots from a template and a context. The context class resolves model,
 * scenario, year, period and currency numbers into member ids once, when it is constructed. It
 * also swaps the DC and EC currency placeholders for the organization's actual currency, so
 * callers read matching number and id pairs. The two static methods pass the template and context
 * to WorkPaperQueryHelper: one wraps the returned data map in a WPVerDataSnapshotModel, and the
 * other returns the spread manager. getCommonFilterMap turns the resolved pairs into per-dimension
 * filters.
 */
package kd.fi.bcm.formplugin.workingpaper.version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.workingpaper.util.WorkPaperQueryHelper;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Description:工作底稿快照服务类
 * */
public class WorkPaperSnapshotService {

    public static final String WSNAPSHOTCONTEXT = "wsnapshotcontext";

    public static final String RPTVERID = "rptverid";

    /**
     * Wraps the raw data map from WorkPaperQueryHelper in a WPVerDataSnapshotModel.
     * WorkPaperVersionHelper serializes and compresses that model into the rowmap field of a saved
     * version.
     */
    public static WPVerDataSnapshotModel getWPSpreadMangerDatas(TemplateModel temp, WSnapshotContext context) {
        Map<String, Object> data = WorkPaperQueryHelper.getWPSpreadMangerDatas(temp, context);
        return new WPVerDataSnapshotModel(data);
    }

    public static SpreadManager getAndInitWPSpreadManger(TemplateModel temp, WSnapshotContext context) {
        return WorkPaperQueryHelper.getWPSpreadManger(temp, context);
    }

    /**
     * 工作底稿快照上下文
     * */
    public static class WSnapshotContext implements Serializable {

        private static final long   serialVersionUID = 724187986676845077L;

        /**
         * Each dimension has a number field and an id field. The constructor fills both, but each
         * setter changes only its own field, so a caller that sets one side must also set the
         * other to keep getCommonFilterMap consistent.
         */
        long                        modelid;
        String                      modelNum;
        String                      orgNum; // 组织编码
        String                      sceneNum; // 场景编码
        String                      fyNum; // 年编码
        String                      periodNum; // 期间编码
        String                      cyNum; // 币种编码
        long                        sceneId; // 场景ID
        long                        fyId; // 年ID
        long                        periodId; // 期间ID
        long                        cyId; // 币种ID
        long                        orgId;
        /**
         * Both start empty, but the constructor overwrites them with the caller's arguments, so
         * they hold whatever was passed, including null.
         */
        List<Long>                  selTmpIds        = new ArrayList<>(16);
        Map<String, String>         combine          = new HashMap<>(16);
        /**
         * Defaults to false and changes only through setFromlistView; the constructor never sets
         * it.
         */
        boolean isFromlistView = false;

        /**
         * Order matters: modelNum must be resolved before the scenario, year, period and currency
         * lookups, which search by model number. orgId, fyId and periodId must be set before the
         * organization currency lookup below.
         */
        public WSnapshotContext(long modelid, String sceneNum, String fyNum,
                                String periodNum, String cyNum, long orgId, List<Long> selTmpIds,
                                Map<String, String> combine) {
            this.modelid = modelid;
            this.sceneNum = sceneNum;
            this.fyNum = fyNum;
            this.periodNum = periodNum;
            this.cyNum = cyNum;
            // The organization number is read from the entity member with orgId in this model, not
            // taken from a parameter.
            this.orgNum = MemberReader.findEntityMemberById(modelid, orgId).getNumber();
            this.orgId = orgId;
            this.selTmpIds = selTmpIds;
            this.combine = combine;
            this.modelNum = MemberReader.findModelNumberById(modelid);
            this.sceneId = MemberReader.findScenaMemberByNum(modelNum, sceneNum).getId();
            this.fyId = MemberReader.findFyMemberByNum(modelNum, fyNum).getId();
            this.periodId = MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId();
            this.cyId = MemberReader.findCurrencyMemberByNum(modelNum, cyNum).getId();

            // The organization's currency for this org, year and period is looked up on every
            // construction, even when the chosen currency is neither DC nor EC.
            DynamicObject cy = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(getOrgId(), getFyId(), getPeriodId());
            IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(getModelid()),
                    getCyId());
            String cyNumber = cyNode.getNumber();
            // DC/EC currencies resolve to the organization's actual currency
            if ("DC".equals(cyNumber) || "EC".equals(cyNumber)) {
                // Only the id is swapped here; cyNum still holds the placeholder until the next
                // statement.
                cyId = cy.getLong("id");
            }
            // Re-reads the currency number from the possibly replaced cyId, so number and id
            // agree. For example, passing DC for an organization whose currency member has number
            // CNY leaves cyNum as CNY.
            this.cyNum = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(getModelid()),
                    getCyId()).getNumber();
        }

        /**
         * Returns a new map on each call, keyed by the DimTypesEnum numbers of entity, scenario,
         * year, period and currency. Each entry holds the number and id read from the fields at
         * call time, so setter calls made earlier show up in the next map.
         */
        public Map<String, Pair<String, Long>> getCommonFilterMap() {
            Map<String, Pair<String, Long>> commonFilterMap = new HashMap<>(16);
            commonFilterMap.put(DimTypesEnum.ENTITY.getNumber(), Pair.onePair(orgNum, orgId));
            commonFilterMap.put(DimTypesEnum.SCENARIO.getNumber(), Pair.onePair(sceneNum, sceneId));
            commonFilterMap.put(DimTypesEnum.YEAR.getNumber(), Pair.onePair(fyNum, fyId));
            commonFilterMap.put(DimTypesEnum.PERIOD.getNumber(), Pair.onePair(periodNum, periodId));
            commonFilterMap.put(DimTypesEnum.CURRENCY.getNumber(), Pair.onePair(cyNum, cyId));
            return commonFilterMap;
        }

        public boolean isFromlistView() {
            return isFromlistView;
        }

        public void setFromlistView(boolean fromlistView) {
            isFromlistView = fromlistView;
        }

        public void setModelNum(String modelNum) {
            this.modelNum = modelNum;
        }

        public String getOrgNum() {
            return orgNum;
        }

        public void setOrgNum(String orgNum) {
            this.orgNum = orgNum;
        }

        public void setSceneId(long sceneId) {
            this.sceneId = sceneId;
        }

        public void setFyId(long fyId) {
            this.fyId = fyId;
        }

        public void setPeriodId(long periodId) {
            this.periodId = periodId;
        }

        public void setCyId(long cyId) {
            this.cyId = cyId;
        }

        public String getSceneNum() {
            return sceneNum;
        }

        public void setSceneNum(String sceneNum) {
            this.sceneNum = sceneNum;
        }

        public String getFyNum() {
            return fyNum;
        }

        public void setFyNum(String fyNum) {
            this.fyNum = fyNum;
        }

        public String getPeriodNum() {
            return periodNum;
        }

        public long getModelid() {
            return modelid;
        }

        public void setModelid(long modelid) {
            this.modelid = modelid;
        }

        public String getCyNum() {
            return cyNum;
        }

        public void setCyNum(String cyNum) {
            this.cyNum = cyNum;
        }

        public List<Long> getSelTmpIds() {
            return selTmpIds;
        }

        public void setSelTmpIds(List<Long> selTmpIds) {
            this.selTmpIds = selTmpIds;
        }

        public void setPeriodNum(String periodNum) {
            this.periodNum = periodNum;
        }

        public long getOrgId() {
            return orgId;
        }

        public void setOrgId(long orgId) {
            this.orgId = orgId;
        }

        public Map<String, String> getCombine() {
            return combine;
        }

        public void setCombine(Map<String, String> combine) {
            this.combine = combine;
        }

        public String getModelNum() {
            return modelNum;
        }

        public long getSceneId() {
            return sceneId;
        }

        public long getFyId() {
            return fyId;
        }

        public long getPeriodId() {
            return periodId;
        }

        public long getCyId() {
            return cyId;
        }
    }

}
