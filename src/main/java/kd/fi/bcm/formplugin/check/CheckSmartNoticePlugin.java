/*
 * Sends inter-company reconciliation notices from a popup form opened over a list of
 * reconciliation records. When the form is created, it fills an editable message template made of
 * localized placeholder tokens. When confirmed, it reloads the selected records with their entry
 * rows and picks the first relevant entry for the own side, the opposite side, or both. For each
 * picked entry it resolves the dimension members to find the referenced report and its last
 * modifier. It then sends that user the template with each token replaced by the entry's values.
 * getMessageParam is the single source of the tokens, so the template written at creation and the
 * replacement done at sending always use the same strings.
 */
package kd.fi.bcm.formplugin.check;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.message.MessageBcmServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class CheckSmartNoticePlugin extends AbstractBaseFormPlugin {

    /**
     * 排序规则
     */
    public static final String ORDER_BY = "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc";
    /**
     * Header fields of the reconciliation record; the code reads id, checktmpl.name,
     * entity.cslscheme.name, oppositeentity.number and mark from it.
     */
    private static final String RECORD_SELECT_FIELDS = "id,number,model.id,checktmpl.id,checktmpl.name,checktmpl.number,entity.id,entity.number,"
            + "entity.name,entity.longnumber,entity.cslscheme.name,myentity.id,myentity.number,myentity.name, oppositeentity.id,oppositeentity.number,oppositeentity.name,"
            + "cvtdifmoney, adjustnumber, diffmode, status, isautoelim, modifier.name, modifytime, mark";
    /**
     * Entry fields are aliased without the entryentity prefix, so each row returned by the
     * combined query is one entry row with its header columns repeated. getDimMemberMap depends on
     * these aliases, including entrydim1 to entrydim6, which it builds from the mapped field names
     * of user-defined dimensions.
     */
    private static final String ENTRY_SELECT_FIELDS = "entryentity.id as entryid,"
            + "entryentity.entrydebitaccout.id as entrydebitaccout.id,entryentity.entrydebitaccout.number as entrydebitaccout.number,entryentity.entrydebitaccout.name as entrydebitaccout.name,"
            + "entryentity.entrymyaccount.id as entrymyaccount.id,"
            + "entryentity.entrycreditaccout.id as entrycreditaccout.id,entryentity.entrycreditaccout.number as entrycreditaccout.number,entryentity.entrycreditaccout.name as entrycreditaccout.name,"
            + "entryentity.entrydebit as entrydebit,entryentity.entrycredit as entrycredit,entryentity.entrydebelimval as entrydebelimval,"
            + "entryentity.entrycreelimval as entrycreelimval,entryentity.entryaudittrail.id as entryaudittrail.id,"
            + "entryentity.entryaudittrail.number as entryaudittrail.number,entryentity.entryaudittrail.name as entryaudittrail.name,entryentity.entrychangetype.id as entrychangetype.id,"
            + "entryentity.entrychangetype.number as entrychangetype.number,entryentity.entrychangetype.name as entrychangetype.name,entryentity.entrydim1.id as entrydim1.id,"
            + "entryentity.entrydim1.number as entrydim1.number,entryentity.entrydim1.name as entrydim1.name,"
            + "entryentity.entrydim2.id as entrydim2.id,entryentity.entrydim2.number as entrydim2.number,entryentity.entrydim2.name as entrydim2.name,"
            + "entryentity.entrydim3.id as entrydim3.id,entryentity.entrydim3.number as entrydim3.number,entryentity.entrydim3.name as entrydim3.name,"
            + "entryentity.entrydim4.id as entrydim4.id,entryentity.entrydim4.number as entrydim4.number,entryentity.entrydim4.name as entrydim4.name,"
            + "entryentity.entrydim5.id as entrydim5.id,entryentity.entrydim5.number as entrydim5.number,entryentity.entrydim5.name as entrydim5.name,"
            + "entryentity.entrydim6.id as entrydim6.id,entryentity.entrydim6.number as entrydim6.number,entryentity.entrydim6.name as entrydim6.name,"
            + "entryentity.entrycompany.id as entrycompany.id,entryentity.entrycompany.number as entrycompany.number,entryentity.entrycompany.name as entrycompany.name,"
            + "entryentity.entryprocess.id as entryprocess.id,entryentity.entryprocess.number as entryprocess.number,entryentity.entryprocess.name as entryprocess.name,"
            + "entryentity.entrymultigaap.id as entrymultigaap.id,entryentity.entrymultigaap.number as entrymultigaap.number,entryentity.entrymultigaap.name as entrymultigaap.name,"
            + "entryentity.entrydatasort.id as entrydatasort.id,entryentity.entrydatasort.number as entrydatasort.number,entryentity.entrydatasort.name as entrydatasort.name,"
            + "entryentity.entryscene.id as entryscene.id,entryentity.entryscene.number as entryscene.number,entryentity.entryscene.name as entryscene.name,"
            + "entryentity.entryyear.id as entryyear.id,entryentity.entryyear.number as entryyear.number,entryentity.entryyear.name as entryyear.name,"
            + "entryentity.entryperiod.id as entryperiod.id,entryentity.entryperiod.number as entryperiod.number,entryentity.entryperiod.name as entryperiod.name,"
            + "entryentity.entrymycompany.id as entrymycompany.id,entryentity.entrymycompany.number as entrymycompany.number,entryentity.entrymycompany.name as entrymycompany.name,"
            + "entryentity.entryorg.id as entryorg.id,entryentity.entryorg.number as entryorg.number,entryentity.entryorg.name as entryorg.name, "
            + "entryentity.entrydiffmode as entrydiffmode,"
            + "entryentity.entrymyecmoney as entrymyecmoney,entryentity.entryopecmoney as entryopecmoney,"
            + "entryentity.entrymycvtpath as entrymycvtpath,entryentity.entryopcvtpath as entryopcvtpath,"
            + "entryentity.entryocmoney as entryocmoney,entryentity.entrymycvtmoney as entrymycvtmoney,entryentity.entryopcvtmoney as entryopcvtmoney,"
            + "entryentity.difftype as difftype,entryentity.seq as seq";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations, click would never receive events from the two buttons.
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The first format slot gets six tokens run together (scheme, own org, scenario, year,
        // period, template), the second gets the opposite-org token and the third gets the mark
        // token; sendMsgByEntryData later replaces each token separately.
        Map<String, String> messageParam = getMessageParam();
        String content = String.format(ResManager.loadKDString("你好，你已填报的%1$s的数据与对方%2$s对账存在差异，请确认差异信息：%3$s。",
                "CheckSmartNoticePlugin_1", "fi-bcm-formplugin", new Object[]{}),
                messageParam.get("cslscheme") + messageParam.get("mcOrg") + messageParam.get("scenario") + messageParam.get("year") + messageParam.get("period") + messageParam.get("checkTmpl"),
                messageParam.get("icOrg"), messageParam.get("mark"));
        this.getModel().setValue("content", content);
        // The explanation lists every supported token joined by an enumeration comma, so users
        // know which tokens they may keep or move when editing the content.
        this.getModel().setValue("explain", String.format(ResManager.loadKDString("说明：其中需按所选对账记录解析成具体维度成员的请按特定格式填写，目前可支持：%1$s和%2$s。",
                "CheckSmartNoticePlugin_2", "fi-bcm-formplugin", new Object[]{}),
                String.join("、", messageParam.get("cslscheme"), messageParam.get("mcOrg"), messageParam.get("scenario"), messageParam.get("year"), messageParam.get("period"), messageParam.get("checkTmpl"), messageParam.get("icOrg")),
                messageParam.get("mark")));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Any other control key is ignored.
        switch (key) {
            case "btnok":
                sendSmartNotice();
                break;
            case "btncancel":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    private void sendSmartNotice() {
        // Validation runs in order: at least one side must be chosen, then the content must not be
        // blank; each failure shows an error and keeps the form open.
        Boolean issendmy = (Boolean) getModel().getValue("issendmy");
        Boolean issendop = (Boolean) getModel().getValue("issendop");
        if (!issendmy && !issendop) {
            this.getView().showErrorNotification(ResManager.loadKDString("至少选择其中一方发送通知。", "CheckSmartNoticePlugin_3", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        Object content = this.getModel().getValue("content");
        if (content == null || StringUtils.isBlank(content.toString())) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入通知内容。", "CheckSmartNoticePlugin_4", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        // Record ids and model id come from the caller's custom parameters.
        List<Long> checkId = (List<Long>) this.getFormCustomParam("ids");
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        // Loads only non-system dimensions of the model, ordered by dseq; they feed the
        // user-defined part of every dimension member map.
        DynamicObjectCollection userDefineDims = QueryServiceHelper.query("bcm_dimension",
                "id, number, shortnumber, fieldmapped, issysdimension", // 用户扩展维度成员
                new QFBuilder().add("model", "=", getModelId()).add("issysdimension", "=", false).toArray(), "dseq");
        DynamicObjectCollection checkrecords = QueryServiceHelper.query("bcm_checkrecord",
                RECORD_SELECT_FIELDS + "," + ENTRY_SELECT_FIELDS,
                new QFilter[]{new QFilter("id", "in", checkId)}, ORDER_BY);
        // Grouping the flattened rows by record id gives, for each record, the list of its entry
        // rows; the number of groups is compared with the number of requested ids to detect
        // records that no longer exist.
        Map<Long, List<DynamicObject>> checkRecordMap = checkrecords.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
        if (checkRecordMap.size() != checkId.size()) {
            this.getView().showErrorNotification(ResManager.loadKDString("选中记录已删除，请刷新。", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        // Collects one result line per notice actually sent; an empty builder afterwards means no
        // recipient was found.
        StringBuilder sb = new StringBuilder(16);
        // Tokens are reloaded here, not read from the form, so replacement succeeds only where the
        // user left the tokens unchanged in the content.
        Map<String, String> messageParam = getMessageParam();
        for (Map.Entry<Long, List<DynamicObject>> checkRecord : checkRecordMap.entrySet()) {
            List<DynamicObject> values = checkRecord.getValue();
            // 剔除借贷均为零的分录
            values.removeIf(e -> isDiffitem(e));
            // Sorting by seq makes findFirst below return the lowest-numbered remaining entry of
            // each side.
            values.sort(Comparator.comparing(e -> e.getInt("seq")));
            // An own-side entry is one whose entry company equals the record's opposite entity;
            // the opposite-side branch takes the complement. A record can therefore trigger up to
            // two notices.
            if (issendmy) {
                // 取本方明细行的选中后的第一行
                Optional<DynamicObject> myOptional = values.stream().filter(e -> Objects.equals(e.getString("entrycompany.number"), e.getString("oppositeentity.number")))
                        .findFirst();
                myOptional.ifPresent(dynamicObject -> sendMsgByEntryData(content, modelId, userDefineDims, messageParam, dynamicObject, sb));
            }
            if (issendop) {
                // 取对方明细行的选中后的第一行
                Optional<DynamicObject> opOptional = values.stream().filter(e -> !Objects.equals(e.getString("entrycompany.number"), e.getString("oppositeentity.number")))
                        .findFirst();
                opOptional.ifPresent(dynamicObject -> sendMsgByEntryData(content, modelId, userDefineDims, messageParam, dynamicObject, sb));
            }
        }
        // The result is shown on the parent view because this popup closes right afterwards.
        if (sb.length() > 0) {
            this.getView().getParentView().showMessage(ResManager.loadKDString("对账通知发送结果", "CheckSmartNoticePlugin_15", "fi-bcm-formplugin", new Object[]{}),
                    sb.toString(), MessageTypes.Default);
        } else {
            this.getView().getParentView().showMessage(ResManager.loadKDString("对账通知发送结果", "CheckSmartNoticePlugin_15", "fi-bcm-formplugin", new Object[]{}),
                    ResManager.loadKDString("暂无可通知对象。", "CheckSmartNoticePlugin_16", "fi-bcm-formplugin", new Object[]{}), MessageTypes.Default);
        }
        // The operation log is written whenever the loop finishes, including when no notice was
        // sent.
        writeMultiLangLog(new OpNameMultiLangEnumBridge("对账智能通知", "CheckSmartNoticePlugin_17", "fi-bcm-formplugin", "checkNotice"),
                new OPDescMultiLangEnumBridge("发送对账智能通知成功。", "CheckSmartNoticePlugin_18", "fi-bcm-formplugin", null));
        this.getView().close();
    }

    /**
     * Returns true only when both debit and credit compare equal to zero, so a scale difference
     * such as 0.00 still counts as zero.
     */
    private boolean isDiffitem(DynamicObject entry) {
        BigDecimal value1 = entry.getBigDecimal("entrydebit");
        BigDecimal value2 = entry.getBigDecimal("entrycredit");
        return BigDecimal.ZERO.compareTo(value1) == 0 && BigDecimal.ZERO.compareTo(value2) == 0;
    }

    /**
     * Builds the dimension member map and asks LinkQueryUtil for link parameters, whose "tem"
     * entry is read as the template id. It then looks up the report entity for that template, the
     * entry's org, currency, scene, year and period. A notice is sent only when the report exists
     * and has a nonzero modifier id, and that modifier is the only recipient.
     */
    private void sendMsgByEntryData(Object content, Long modelId, DynamicObjectCollection userDefineDims, Map<String, String> messageParam, DynamicObject entry, StringBuilder sb) {
        // 遍历获取取数参数对应得成员
        Map<String, String> dimMemberMap = getDimMemberMap(userDefineDims, entry);
        // 调用取链接取数获取模板Id
        Map<String, Object> linkParam = LinkQueryUtil.getLinkParam(getModelId(), dimMemberMap, null);
        if (linkParam != null) {
            Long templateId = (Long) linkParam.get("tem");
            // 查找引用报表
            QFBuilder builder = new QFBuilder();
            builder.and("entity.number", "=", entry.getString("entryorg.number"));
            builder.and("template", "=", templateId);
            // The currency comes from the conversion path parsed in getDimMemberMap; if no path
            // was present, the value is null.
            builder.and("currency.number", "=", dimMemberMap.get(PresetConstant.CURRENCY_DIM));
            builder.and("model", "=", modelId);
            builder.and("scene", "=", entry.getLong("entryscene.id"));
            builder.and("fyear", "=", entry.getLong("entryyear.id"));
            builder.and("period", "=", entry.getLong("entryperiod.id"));
            // queryOne returns a single report; if none matches, the entry is silently skipped and
            // no result line is added.
            DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "id,template.name,template.id,modifier.id,modifier.name", builder.toArray());
            if (report != null && report.getLong("modifier.id") != 0) {
                // 通知
                String title = ResManager.loadKDString("合并报表对账消息通知", "CheckSmartNoticePlugin_13", "fi-bcm-formplugin", new Object[]{});
                // The own-org name prefers the entry's own company and falls back to the entry org
                // when that name is empty.
                String myOrgName = StringUtils.isNotEmpty(entry.getString("entrymycompany.name")) ? entry.getString("entrymycompany.name") : entry.getString("entryorg.name");
                // Each token is replaced by the entry value wrapped in square brackets, e.g. a
                // period named P3 becomes "[P3]". An empty mark removes the mark token instead of
                // leaving empty brackets.
                String msgContent = content.toString().replace(messageParam.get("cslscheme"), formateParam(entry.getString("entity.cslscheme.name")))
                        .replace(messageParam.get("mcOrg"), formateParam(myOrgName))
                        .replace(messageParam.get("scenario"), formateParam(entry.getString("entryscene.name")))
                        .replace(messageParam.get("year"), formateParam(entry.getString("entryyear.name")))
                        .replace(messageParam.get("period"), formateParam(entry.getString("entryperiod.name")))
                        .replace(messageParam.get("checkTmpl"), formateParam(entry.getString("checktmpl.name")))
                        .replace(messageParam.get("icOrg"), formateParam(entry.getString("entrycompany.name")))
                        .replace(messageParam.get("mark"), StringUtils.isNotEmpty(entry.getString("mark")) ? formateParam(entry.getString("mark")) : "");
                // The link opens bcm_checkdetail for the record id carried on the entry row.
                String url = String.format("%1$s?formId=bcm_checkdetail&recordId=%2$s", UrlService.getDomainContextUrl(), entry.getLong("id"));
                // The environment check runs once per notice; a pop-up notice is used where
                // supported, otherwise a system message.
                if (isSendPopNotice()) {
                    MessageBcmServiceHelper.sendNoticeMessage(title, msgContent, Lists.newArrayList(report.getLong("modifier.id")), url);
                } else {
                    MessageBcmServiceHelper.sendSystemMessage(title, msgContent, Lists.newArrayList(report.getLong("modifier.id")), url);
                }
                // Each line names the entry org, the report template and the modifier who was
                // notified.
                sb.append(String.format(ResManager.loadKDString("组织[%1$s] 报表[%2$s] 编制人[%3$s] 已发送通知。",
                        "CheckSmartNoticePlugin_14", "fi-bcm-formplugin", new Object[]{}),
                        entry.getString("entryorg.name"), report.getString("template.name"), report.getString("modifier.name")))
                        .append("\n");
            }
        }
    }

    /**
     * 判断当前环境是否支持消息的通知类型
     */
    private boolean isSendPopNotice() {
        // Support is decided by reflection: the workflow message class must exist and must declare
        // a field named TYPE_NOTICE.
        try {
            Class<?> messageInfoClass = Class.forName("kd.bos.workflow.engine.msg.info.MessageInfo");
            return Arrays.stream(messageInfoClass.getDeclaredFields()).anyMatch(f -> "TYPE_NOTICE".equals(f.getName()));
        } catch (ClassNotFoundException e) {
            // 不支持弹窗通知，则发系统消息。
            return false;
        }
    }

    /**
     * Maps dimension keys to member numbers for the link query. Optional dimensions are added only
     * when the entry has a non-empty value, while the process is always fixed to Rpt.
     */
    private Map<String, String> getDimMemberMap(DynamicObjectCollection userDefineDims, DynamicObject entry) {
        Map<String, String> dimMemberMap = new HashMap<>(16);
        dimMemberMap.put(PresetConstant.ENTITY_DIM, entry.getString("entryorg.number"));
        if (StringUtils.isNotEmpty(entry.getString("entrymycompany.number"))) {
            dimMemberMap.put(PresetConstant.MYCOMPANY_DIM, entry.getString("entrymycompany.number"));
        }
        dimMemberMap.put(PresetConstant.INTERNALCOMPANY_DIM, entry.getString("entrycompany.number"));
        // The debit account wins; the credit account is used only when the debit account number is
        // empty.
        dimMemberMap.put(PresetConstant.ACCOUNT_DIM, StringUtils.isNotEmpty(entry.getString("entrydebitaccout.number")) ? entry.getString("entrydebitaccout.number") : entry.getString("entrycreditaccout.number"));
        dimMemberMap.put(PresetConstant.SCENE_DIM, entry.getString("entryscene.number"));
        dimMemberMap.put(PresetConstant.FY_DIM, entry.getString("entryyear.number"));
        dimMemberMap.put(PresetConstant.PERIOD_DIM, entry.getString("entryperiod.number"));
        // The own conversion path is preferred and the opposite path is used only when the own one
        // is blank; the currency is the trimmed text before the first "->", e.g. "A -> B" gives
        // "A".
        String cvtpath = entry.getString("entrymycvtpath");
        if (StringUtils.isBlank(cvtpath)) {
            cvtpath = entry.getString("entryopcvtpath");
        }
        if (StringUtils.isNotBlank(cvtpath)) {
            String[] strArry = cvtpath.split("->");
            if (strArry.length >= 1) {
                dimMemberMap.put(PresetConstant.CURRENCY_DIM, StringUtils.trim(strArry[0]));
            }
        }
        dimMemberMap.put(PresetConstant.PROCESS_DIM, "Rpt");
        if (StringUtils.isNotEmpty(entry.getString("entryaudittrail.number"))) {
            dimMemberMap.put(PresetConstant.AUDITTRIAL_DIM, entry.getString("entryaudittrail.number"));
        }
        if (StringUtils.isNotEmpty(entry.getString("entrychangetype.number"))) {
            dimMemberMap.put(PresetConstant.CHANGETYPE_DIM, entry.getString("entrychangetype.number"));
        }
        if (StringUtils.isNotEmpty(entry.getString("entrymultigaap.number"))) {
            dimMemberMap.put(PresetConstant.RULE_DIM, entry.getString("entrymultigaap.number"));
        }
        if (StringUtils.isNotEmpty(entry.getString("entrydatasort.number"))) {
            dimMemberMap.put(PresetConstant.DATASORT_DIM, entry.getString("entrydatasort.number"));
        }
        // 用户扩展维度
        for (DynamicObject dim : userDefineDims) {
            String property = "entry" + dim.getString("fieldmapped");
            dimMemberMap.put(dim.getString("number"), entry.getString(property + ".number"));
        }
        return dimMemberMap;
    }

    /**
     * 获取信息的参数字段
     */
    private Map<String, String> getMessageParam() {
        // Keys are stable logical names and values are localized tokens; the same map drives both
        // template creation and replacement, so changing a token string affects both.
        Map<String, String> messageParam = new HashMap<String, String>(5);
        messageParam.put("cslscheme", ResManager.loadKDString("【@组织视图】", "CheckSmartNoticePlugin_5", "fi-bcm-formplugin", new Object[]{}));
        messageParam.put("mcOrg", ResManager.loadKDString("【@本方单位】", "CheckSmartNoticePlugin_6", "fi-bcm-formplugin", new Object[]{}));
        messageParam.put("scenario", ResManager.loadKDString("【@情景】", "CheckSmartNoticePlugin_7", "fi-bcm-formplugin", new Object[]{}));
        messageParam.put("year", ResManager.loadKDString("【@财年】", "CheckSmartNoticePlugin_8", "fi-bcm-formplugin", new Object[]{}));
        messageParam.put("period", ResManager.loadKDString("【@期间】", "CheckSmartNoticePlugin_9", "fi-bcm-formplugin", new Object[]{}));
        messageParam.put("checkTmpl", ResManager.loadKDString("【@对账模板】", "CheckSmartNoticePlugin_10", "fi-bcm-formplugin", new Object[]{}));
        messageParam.put("icOrg", ResManager.loadKDString("【@对方单位】", "CheckSmartNoticePlugin_11", "fi-bcm-formplugin", new Object[]{}));
        messageParam.put("mark", ResManager.loadKDString("【@备注信息】", "CheckSmartNoticePlugin_12", "fi-bcm-formplugin", new Object[]{}));
        return messageParam;
    }

    /**
     * 通知内容字段特殊处理
     */
    private String formateParam(String str) {
        // Wraps the value in square brackets so replaced values stand out in the message text.
        return String.format("[%s]", str);
    }
}
