// The business-status (cell lock) server: tells which member combinations of a query are locked and why.
package kd.fi.bcm.business.bizstatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeControlStatus;
import kd.fi.bcm.business.allinone.model.Status;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.access.DataFlowControlStatusAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Evaluates, for each data cell of a query (the fixed dimensions with the cell's cross members), the status kinds the
 * command asks for, in its order; the first that holds is the cell's status, put under the key the command's packer
 * builds from the cell's cross members ("dim|member;" per cross dimension where the command sets no packer). A cell
 * where none holds is left out. The kinds decided here, from the stored rows:
 * <ul>
 * <li>NoPermControl / PermissionControl: a member the user has no / read-only permission on (bcm_memberperm through
 * PermissionServiceImpl);</li>
 * <li>OnlyReadTemplate: the template is read-only (bcm_templateentity.isonlyread);</li>
 * <li>PeriodManageControl / AdjustPeriodControl: with period management on (CM012) the org's data period, or for a
 * process of entry adjustments its adjusting-entry period, is not open (bcm_periodmanageentity);</li>
 * <li>DataFlowControl: the org's report flow in the cell's currency is submitted or archived (bcm_mergecontrolstatus);</li>
 * <li>DataStageArchiveAccess: the scenario, year and period are archived (bcm_lockscope);</li>
 * <li>DataStageStatusAccess: in an extended-data area, a merge stage of the org is submitted (bcm_mergestagestatus);</li>
 * <li>ReportStatusControl: the report is complete or committed (bcm_reportentity.reportstatus);</li>
 * <li>RootEntity: the org is the root of the entity tree;</li>
 * <li>MemberSelfControl: a member other than an org is a parent (not a leaf) below its dimension's root (the root stands
 * for no member of the dimension, e.g. InternalCompany);</li>
 * <li>InputMemberControl: a member is not stored (a label or dynamically computed).</li>
 * </ul>
 * Other kinds are not reported: nothing in the stored data decides them.
 */
public class BizStatusServer {

    /** The colour of a locked cell. */
    public static final String LOCK_COLOR = "#C5D9F1";

    private static final String FIELD_DATA = "datastatus";

    private static final String FIELD_ENTRY = "entrystatus";

    private BizStatusServer() {
    }

    public static Map<String, StatusResult> queryStatus(BizStatusContext context) {
        QueryStatusCommandInfo info = context.getCommandInfo();
        Map<String, StatusResult> result = new HashMap<>(16);
        if (info.getBizStatusQueryTypes().isEmpty() || info.getCrossMembers().isEmpty()) {
            return result;
        }
        Function<Map<String, String>, String> packer = getKeyPacker(info);
        Rules rules = new Rules(context);
        for (List<String> members : info.getCrossMembers()) {
            Map<String, String> cross = crossMap(info.getCrossDimensions(), members);
            Map<String, String> combination = rules.combination(cross);
            for (Integer type : info.getBizStatusQueryTypes()) {
                if (type != null && rules.holds(type, combination)) {
                    result.put(packer.apply(cross), new StatusResult(type, LOCK_COLOR));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The status of the cells of an extended-data area (the context's ExtendInfo): the same kinds, where the merge
     * stages of the org count too.
     */
    public static Map<String, StatusResult> queryExtStatus(BizStatusContext context) {
        return queryStatus(context);
    }

    /**
     * The lock message of the kind for the query's (first) cell; empty for a kind this server does not report.
     */
    public static String getLockMsg(BizStatusContext context, int code) {
        QueryStatusCommandInfo info = context.getCommandInfo();
        Rules rules = new Rules(context);
        Map<String, String> combination = rules.combination(info.getCrossMembers().isEmpty() ? new HashMap<>(0)
                : crossMap(info.getCrossDimensions(), info.getCrossMembers().get(0)));
        String org = combination.get(DimTypesEnum.ENTITY.getNumber());
        String period = combination.get(DimTypesEnum.PERIOD.getNumber());
        StatusCodeEnum kind = Arrays.stream(StatusCodeEnum.values()).filter(e -> e.getCode() == code).findFirst().orElse(null);
        if (kind == null) {
            return "";
        }
        switch (kind) {
            case NoPermControl:
                return ResManager.loadKDString("无数据权限锁定。", "BizStatusServer_1", "fi-bcm-business");
            case PermissionControl:
                return ResManager.loadKDString("只读权限锁定。", "BizStatusServer_2", "fi-bcm-business");
            case OnlyReadTemplate:
                return ResManager.loadKDString("只读状态锁定。", "BizStatusServer_15", "fi-bcm-business");
            case PeriodManageControl:
                return String.format(ResManager.loadKDString("组织“%1$s”的数据期间“%2$s”已关闭或未开启。", "BizStatusServer_3",
                        "fi-bcm-business"), org, period);
            case AdjustPeriodControl:
                return String.format(ResManager.loadKDString("组织“%1$s”的调整分录期间“%2$s”已关闭或未开启。", "BizStatusServer_4",
                        "fi-bcm-business"), org, period);
            case DataFlowControl:
                return String.format(ResManager.loadKDString("组织“%s”的报表流程状态为“已提交”或“已归档”。", "BizStatusServer_5",
                        "fi-bcm-business"), org);
            case DataStageArchiveAccess:
                return String.format(ResManager.loadKDString("期间“%s”的情景财年期间已归档。", "BizStatusServer_6", "fi-bcm-business"),
                        period);
            case DataStageStatusAccess:
                return String.format(ResManager.loadKDString("当前组织的智能合并默认币流程%s阶段已锁定，数据不可编辑。", "BizStatusServer_22",
                        "fi-bcm-business"), rules.submittedStage(combination));
            case ReportStatusControl:
                return ResManager.loadKDString("报表状态控制锁定。", "BizStatusServer_16", "fi-bcm-business");
            case RootEntity:
                return ResManager.loadKDString("根组织不可录入数据。", "BizStatusServer_7", "fi-bcm-business");
            case MemberSelfControl:
                return ResManager.loadKDString("非明细成员不可录入数据。", "BizStatusServer_8", "fi-bcm-business");
            case InputMemberControl:
                return ResManager.loadKDString("非存储成员不可录入数据。", "BizStatusServer_9", "fi-bcm-business");
            default:
                return "";
        }
    }

    private static Map<String, String> crossMap(List<String> crossDimensions, List<String> members) {
        Map<String, String> cross = new LinkedHashMap<>(crossDimensions.size());
        for (int i = 0; i < crossDimensions.size() && i < members.size(); i++) {
            cross.put(crossDimensions.get(i), members.get(i));
        }
        return cross;
    }

    /**
     * The packer queryStatus keys a cell's status by: the command's, else "dim|member;" per cross dimension the cell
     * has a member of.
     */
    public static Function<Map<String, String>, String> getKeyPacker(QueryStatusCommandInfo info) {
        return info.getKeyPacker() == null ? defaultPacker(info.getCrossDimensions()) : info.getKeyPacker();
    }

    private static Function<Map<String, String>, String> defaultPacker(List<String> crossDimensions) {
        return membs -> {
            StringBuilder sb = new StringBuilder();
            crossDimensions.forEach(dim -> {
                if (membs.get(dim) != null) {
                    sb.append(dim).append('|').append(membs.get(dim)).append(';');
                }
            });
            return sb.toString();
        };
    }

    /**
     * The rules of one query, with what they read kept per org/period and per member.
     */
    private static class Rules {

        private final BizStatusContext context;
        private final QueryStatusCommandInfo info;
        private final String modelNumber;
        private final long modelId;
        private final Map<String, Object> cache = new HashMap<>(16);
        private PermissionServiceImpl permission;

        Rules(BizStatusContext context) {
            this.context = context;
            this.info = context.getCommandInfo();
            this.modelNumber = info.getModelNumber();
            this.modelId = MemberReader.findModelIdByNum(modelNumber);
        }

        /** The common and fixed dimensions with the cell's cross members over them. */
        Map<String, String> combination(Map<String, String> cross) {
            Map<String, String> combination = new HashMap<>(16);
            info.getCommonDims().forEach((dim, idNumber) -> {
                if (dim != null && !dim.isEmpty() && idNumber != null && idNumber[1] != null) {
                    combination.put(dim, String.valueOf(idNumber[1]));
                }
            });
            combination.putAll(info.getFixDimension());
            cross.forEach((dim, member) -> {
                if (member != null) {
                    combination.put(dim, member);
                }
            });
            return combination;
        }

        boolean holds(int type, Map<String, String> c) {
            if (type == StatusCodeEnum.NoPermControl.getCode()) {
                return anyMember(c, (dim, node) -> perm(dim, node, 0));
            } else if (type == StatusCodeEnum.PermissionControl.getCode()) {
                return anyMember(c, (dim, node) -> perm(dim, node, 1));
            } else if (type == StatusCodeEnum.OnlyReadTemplate.getCode()) {
                return isOnlyReadTemplate();
            } else if (type == StatusCodeEnum.PeriodManageControl.getCode()) {
                return periodClosed(c, FIELD_DATA);
            } else if (type == StatusCodeEnum.AdjustPeriodControl.getCode()) {
                return isEntryAdjustment(c) && periodClosed(c, FIELD_ENTRY);
            } else if (type == StatusCodeEnum.DataFlowControl.getCode()) {
                return flowLocked(c);
            } else if (type == StatusCodeEnum.DataStageArchiveAccess.getCode()) {
                return archived(c);
            } else if (type == StatusCodeEnum.DataStageStatusAccess.getCode()) {
                return context.getExtendInfo() != null && !submittedStage(c).isEmpty();
            } else if (type == StatusCodeEnum.ReportStatusControl.getCode()) {
                return isCommitOrComplete();
            } else if (type == StatusCodeEnum.RootEntity.getCode()) {
                IDNumberTreeNode org = node(DimTypesEnum.ENTITY.getNumber(), c.get(DimTypesEnum.ENTITY.getNumber()));
                return org != null && org.getParent() == null;
            } else if (type == StatusCodeEnum.MemberSelfControl.getCode()) {
                return anyMember(c, (dim, node) -> !DimTypesEnum.ENTITY.getNumber().equals(dim) && !node.isLeaf()
                        && node.getParent() != null);
            } else if (type == StatusCodeEnum.InputMemberControl.getCode()) {
                return anyMember(c, (dim, node) -> node.getStorageType() == StorageTypeEnum.LABEL
                        || node.getStorageType() == StorageTypeEnum.DYNAMIC);
            }
            return false;
        }

        private boolean anyMember(Map<String, String> c, BiPredicate<String, IDNumberTreeNode> test) {
            for (Map.Entry<String, String> e : c.entrySet()) {
                IDNumberTreeNode node = node(e.getKey(), e.getValue());
                if (node != null && test.test(e.getKey(), node)) {
                    return true;
                }
            }
            return false;
        }

        /** Whether the user's permission on the member is the given PermEnum value (0 none, 1 read-only). */
        private boolean perm(String dim, IDNumberTreeNode node, int value) {
            if (permission == null) {
                permission = (PermissionServiceImpl) PermissionServiceImpl.getInstance(modelId);
            }
            Long dimId = (Long) cache.computeIfAbsent("dim|" + dim, k -> MemberReader.getDimensionIdByNum(modelId, dim));
            if (dimId == null || dimId == 0L) {
                return false;
            }
            return value == 0 ? permission.hasNoPerm(dimId, node.getId()) : permission.hasReadPerm(dimId, node.getId());
        }

        /** The member of the dimension, null when the model has no such member. */
        private IDNumberTreeNode node(String dim, String number) {
            if (dim == null || number == null) {
                return null;
            }
            IDNumberTreeNode node = (IDNumberTreeNode) cache.computeIfAbsent("node|" + dim + "|" + number,
                    k -> DimTypesEnum.ENTITY.getNumber().equals(dim) ? MemberReader.findEntityMemberByNum(modelNumber, number)
                            : MemberReader.findMemberByNumber(modelNumber, dim, number));
            return node == IDNumberTreeNode.NotFoundTreeNode ? null : node;
        }

        /** Org, scenario, year and period ids of the combination; null when one of them is missing. */
        private long[] orgPeriod(Map<String, String> c) {
            IDNumberTreeNode org = node(DimTypesEnum.ENTITY.getNumber(), c.get(DimTypesEnum.ENTITY.getNumber()));
            IDNumberTreeNode scenario = node(DimTypesEnum.SCENARIO.getNumber(), c.get(DimTypesEnum.SCENARIO.getNumber()));
            IDNumberTreeNode year = node(DimTypesEnum.YEAR.getNumber(), c.get(DimTypesEnum.YEAR.getNumber()));
            IDNumberTreeNode period = node(DimTypesEnum.PERIOD.getNumber(), c.get(DimTypesEnum.PERIOD.getNumber()));
            if (org == null || scenario == null || year == null || period == null) {
                return null;
            }
            return new long[] {org.getBaseTreeNode().getId(), scenario.getId(), year.getId(), period.getId()};
        }

        private boolean periodClosed(Map<String, String> c, String statusField) {
            long[] ids = orgPeriod(c);
            if (ids == null || !(Boolean) cache.computeIfAbsent("CM012", k -> ConfigServiceHelper.getBoolParam(modelId, "CM012"))) {
                return false;
            }
            String orgNumber = node(DimTypesEnum.ENTITY.getNumber(), c.get(DimTypesEnum.ENTITY.getNumber())).getBaseTreeNode().getNumber();
            return (Boolean) cache.computeIfAbsent(statusField + "|" + Arrays.toString(ids), k ->
                    !PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, ids[1], ids[2], ids[3], statusField));
        }

        /** Whether the cell's process takes entry adjustments (its data source). */
        private boolean isEntryAdjustment(Map<String, String> c) {
            IDNumberTreeNode process = node(DimTypesEnum.PROCESS.getNumber(), c.get(DimTypesEnum.PROCESS.getNumber()));
            Object source = process == null ? null : process.getProperty("datasource");
            return source != null && source.toString().contains(DataSourceEnum.ENTRYADJUSTMENT.getOIndex());
        }

        /**
         * The org's report flow is submitted or archived: its entity-currency flow in the org's own currency (or DC/EC,
         * or no currency), else the flow kept for the currency.
         */
        private boolean flowLocked(Map<String, String> c) {
            long[] ids = orgPeriod(c);
            if (ids == null) {
                return false;
            }
            String currency = c.get(DimTypesEnum.CURRENCY.getNumber());
            return (Boolean) cache.computeIfAbsent("flow|" + Arrays.toString(ids) + currency, k -> {
                Status flow;
                if (currency == null || "DC".equals(currency) || "EC".equals(currency)
                        || currency.equals(orgCurrency(ids))) {
                    flow = DataFlowControlStatusAccess.getMcStatus(modelId, ids[0], ids[1], ids[2], ids[3]).getFlow();
                } else {
                    flow = DataFlowControlStatusAccess.getMcStatus(modelId, ids[0], ids[1], ids[2], ids[3], currency).getPcFlow();
                }
                return flow.isSubmit() || flow.isArchive();
            });
        }

        private String orgCurrency(long[] ids) {
            DynamicObject currency = OrgCurrencyServiceHelper.getCurrencyDynById(ids[0], ids[2], ids[3]);
            return currency == null ? null : currency.getString("number");
        }

        private boolean archived(Map<String, String> c) {
            String scenario = c.get(DimTypesEnum.SCENARIO.getNumber());
            String year = c.get(DimTypesEnum.YEAR.getNumber());
            String period = c.get(DimTypesEnum.PERIOD.getNumber());
            if (scenario == null || year == null || period == null) {
                return false;
            }
            return (Boolean) cache.computeIfAbsent("archive|" + scenario + "|" + year + "|" + period,
                    k -> LockScopeServiceHelper.isExistArchiving(modelId, scenario, year, period));
        }

        /** The first merge stage of the org that is submitted, empty when none is. */
        String submittedStage(Map<String, String> c) {
            long[] ids = orgPeriod(c);
            if (ids == null) {
                return "";
            }
            String currency = c.get(DimTypesEnum.CURRENCY.getNumber());
            return (String) cache.computeIfAbsent("stage|" + Arrays.toString(ids) + currency, k -> {
                MergeControlStatus status = MergeStatusHelper.getMergeControlStatus(modelId, ids[0], ids[1], ids[2], ids[3],
                        currency);
                List<String> stages = new ArrayList<>(status.getStageMergeStatusMapForNumber().keySet());
                return stages.stream().filter(status::isSubmitByStageNumber).findFirst().orElse("");
            });
        }

        private boolean isOnlyReadTemplate() {
            Long templateId = info.getTemplateId();
            if (templateId == null || templateId == 0L) {
                return false;
            }
            return (Boolean) cache.computeIfAbsent("onlyread", k -> QueryServiceHelper.exists("bcm_templateentity",
                    new QFilter[] {new QFilter("id", "=", templateId), new QFilter("isonlyread", "=", "1")}));
        }

        private boolean isCommitOrComplete() {
            Long reportId = info.getReportId();
            if (reportId == null || reportId == 0L) {
                return false;
            }
            return (Boolean) cache.computeIfAbsent("report", k -> QueryServiceHelper.exists("bcm_reportentity",
                    new QFilter[] {new QFilter("id", "=", reportId), new QFilter("reportstatus", "in",
                            Arrays.asList(ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()))}));
        }
    }
}
