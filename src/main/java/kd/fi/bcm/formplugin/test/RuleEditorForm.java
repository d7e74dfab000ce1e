/*
 * Backs an editor page whose custom control "customcontrolap" edits business rules of the model
 * shown as "chat_rule". The plugin answers the control's events, reads and writes
 * bcm_bizruleentity records, and replies by setting data on the same control. afterCreateNewData
 * must run first, because it caches the model id under "model" and saving later reads it. Opening
 * or debugging a rule shows another form, and the work continues in closedCallBack, matched by the
 * action id given to each CloseCallBack. The debug path also passes the rule id across through the
 * "currentRuleId" cache entry, and every reply carries a type made unique by a random UUID suffix.
 */
package kd.fi.bcm.formplugin.test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Keeps no instance fields; all state between events lives in the page cache.
 */
public class RuleEditorForm extends AbstractFormPlugin {

    /**
     * Resolves the model from its show number, sends its id, number and name to the control, and
     * caches the id. The queryOne result is used directly, so the page expects the model to exist.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        CustomControl custom = this.getView().getControl("customcontrolap");
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,number,name", new QFBuilder("number", "=", MemberReader.findModelNumberByShowNum("chat_rule")).toArray());
        custom.setData(MapInitHelper.ofMap("model", MapInitHelper.ofMap("id", model.getString("id"), "number", model.getString("number"), "name", model.getString("name"))));
        this.getPageCache().put("model", model.getString("id"));
    }
    /**
     * Dispatches on the event name sent by the control, and unknown names are ignored. For
     * saveRule and debugRule, the event arguments are JSON object text.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String name = e.getEventName();
        if ("openRule".equals(name)) {
            // The list allows a single selection (false) and shows only rules of the chat_rule
            // model. The chosen row comes back in closedCallBack under "openRule".
            ListShowParameter listShowParameter = BosListF7Utils.createListShowParameter("bcm_bizruleentity", false, new CloseCallBack(this, "openRule"));
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(new QFilter("model.shownumber", "=", "chat_rule"));
            listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            this.getView().showForm(listShowParameter);
        } else if ("saveRule".equals(name)) {
            String ruleInfo = e.getEventArgs();

            JSONObject rule = JSONObject.parseObject(ruleInfo);
            String id = rule.getString("id");
            String content = rule.getString("content");
            // An id that already exists means an update. Only the debug content is written, and
            // only when the rule also belongs to the cached model; otherwise nothing is written.
            if(QueryServiceHelper.exists("bcm_bizruleentity", LongUtil.toLong(id))){
                QFilter ruleFilter = new QFilter("id", "=", LongUtil.toLong(id));
                ruleFilter.and("model", "=", LongUtil.toLong(this.getPageCache().get("model")));
                if (QueryServiceHelper.exists("bcm_bizruleentity", ruleFilter.toArray())) {
                    // Loading with only the "debug" property keeps the save limited to that one
                    // field.
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(id), "bcm_bizruleentity", "debug");
                    obj.set("debug", content);
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                }
            }else{
                // A new rule keeps the id the control received from newRule, so a later save of
                // the same rule takes the update branch.
                DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentity");
                newDyn.set("id", LongUtil.toLong(id));
                newDyn.set("number", rule.getString("number"));
                newDyn.set("name", String.format(ResManager.loadKDString("智能规则%s", "RuleEditorForm_1", "fi-bcm-formplugin"), rule.getString("number")));
                newDyn.set("description", rule.getString("desc"));
                newDyn.set("creator", RequestContext.get().getCurrUserId());
                newDyn.set("status", "1");
                Long modelId = LongUtil.toLong(this.getPageCache().get("model"));
                newDyn.set("model", BusinessDataServiceHelper.loadSingle(modelId, "bcm_model"));
                // The rule is placed under the model's "EIRpt" process member, and the same member
                // is looked up again when debugging.
                IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EIRpt");
                newDyn.set("processcatalog", processNode.getId());
                newDyn.set("debug", content);
                newDyn.set("runstatus", "1");
                newDyn.set("defaultimport", false);
                newDyn.set("createtime", TimeServiceHelper.now());
                newDyn.set("iscommon", false);
                newDyn.set("priority", "1");
                newDyn.set("type", "1");
                newDyn.set("executetype", "0");

                // Saved through the "save" operation so its result can be checked. On failure the
                // errors are shown, the control is told the save ended, and the success notice is
                // skipped.
                OperationResult result = OperationServiceHelper.executeOperate("save", "bcm_bizruleentity", new DynamicObject[]{newDyn}, OperateOption.create());
                if(result.isSuccess()) {
                    // assign the new rule to the process member with the next execution order
                    List<Object> successPkIds = result.getSuccessPkIds();
                    // The allocation links the model, the process member and the new rule. Its
                    // execsort is one above the current highest for that member, so the rule is
                    // ordered after those already assigned.
                    DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
                    dyn.set("model", modelId);
                    dyn.set("member", processNode.getId());
                    dyn.set("bizrule", successPkIds.get(0));
                    dyn.set("dimension", MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.PROCESS.getNumber()));
                    dyn.set("execsort", getMaxSort(modelId, processNode.getId()));
                    SaveServiceHelper.save(new DynamicObject[]{dyn});
                } else {
                    this.getView().showOperationResult(result);
                    sendMessage("saveRule");
                    return;
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "RuleEditorForm_2", "fi-bcm-formplugin"));
            // Every saveRule path that completes sends this reply, so the control hears back even
            // when an existing rule of another model was left unwritten.
            sendMessage("saveRule");
        } else if ("debugRule".equals(name)) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_bizruleexecuteform");

            String ruleInfo = e.getEventArgs();
            JSONObject rule = JSONObject.parseObject(ruleInfo);

            long id = LongUtil.toLong(rule.getString("id"));
            // Only saved rules can be debugged; a missing record gets a tip and a bare reply
            // instead of the execute form.
            DynamicObject ruleObj = QueryServiceHelper.queryOne("bcm_bizruleentity", "executetype,model.id", new QFBuilder("id", "=", id).toArray());
            if (ruleObj != null) {
                param.setCustomParam("KEY_MODEL_ID", ruleObj.getString("model.id"));
                List<Long> ids = new ArrayList<>(10);
                ids.add(id);
                // The execute form receives the model id, a one-element id list, the rule's
                // execute type and the EIRpt process member id as text.
                param.setCustomParam("select_ids", ids);
                String executetype = ruleObj.getString("executetype");
                param.setCustomParam("executeType", executetype);
                param.setCustomParam("alloprocessid", MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(ruleObj.getLong("model.id")), "EIRpt").getId().toString());

                param.setParentPageId(this.getView().getPageId());
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setCaption(ResManager.loadKDString("成员选择","RuleEditorForm_3","fi-bcm-formplugin"));
                param.setCloseCallBack(new CloseCallBack(this, "debugRule"));
                // Kept for closedCallBack, which reads it to fetch the newest execution log of
                // this rule.
                this.getPageCache().put("currentRuleId", String.valueOf(id));
                this.getView().showForm(param);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存数据。","RuleEditorForm_4","fi-bcm-formplugin"));
                sendMessage("debugRule");
            }
        } else if (("newRule").equals(name)){
            CustomControl custom = this.getView().getControl("customcontrolap");
            JSONObject res = new JSONObject(2);
            // The id comes from the global id generator and is not saved here; saveRule later
            // creates the record with it.
            res.put("type", "newRule" + UUID.randomUUID().toString().replace("-", ""));
            JSONObject noticeRespond = new JSONObject(2);
            noticeRespond.put("id", String.valueOf(GlobalIdUtil.genGlobalLongId()));
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizruleentity", "number", new QFBuilder("number","like","AIRule__%").toArray());
            // The next number is the highest numeric suffix among matching rules plus one, padded
            // to three digits. For example, a highest of 12 gives "AIRule_013". Numbers above 999
            // are not cut off: a highest of 1000 gives "AIRule_1001".
            int maxNumber = 0;
            for (DynamicObject row : query) {
                String suffix = row.getString("number").substring("AIRule_".length());
                // At most nine digits are parsed, so Integer.parseInt cannot overflow. Longer or
                // non-numeric suffixes are skipped; for example, "AIRule_12a" is ignored.
                if (suffix.matches("\\d{1,9}")) {
                    maxNumber = Math.max(maxNumber, Integer.parseInt(suffix));
                }
            }
            String number = String.format("%03d", maxNumber + 1);
            noticeRespond.put("number", "AIRule_" + number);
            // The display name uses only the padded number, such as "013". saveRule instead builds
            // the stored name from the full number, such as "AIRule_013".
            noticeRespond.put("name", String.format(ResManager.loadKDString("智能规则%s", "RuleEditorForm_1", "fi-bcm-formplugin"), number));
            noticeRespond.put("desc", "ai add new rule");
            res.put("data", noticeRespond);
            custom.setData(res);
        }
    }
    /**
     * Sends a reply that has a type and no data, telling the control that an action ended without
     * a result to show.
     */
    protected void sendMessage(String action) {

        CustomControl custom = this.getView().getControl("customcontrolap");

        // a random suffix makes each message type unique so the control sees every update
        JSONObject res = new JSONObject(2);
        res.put("type", action + UUID.randomUUID().toString().replace("-", ""));
        custom.setData(res);
    }
    /**
     * Handles the forms closed after openRule and debugRule; other action ids do nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        CustomControl custom = this.getView().getControl("customcontrolap");
        if ("openRule".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            JSONObject res = new JSONObject(2);
            res.put("type", "openRule" + UUID.randomUUID().toString().replace("-", ""));
            // Return data that is not a selection, such as null, produces a reply with only a
            // type. An empty selection returns with no reply at all.
            if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                if (listSelectedRowCollection.isEmpty()) {
                    return;
                }
                // Only the first selected row is used. The reply carries its number, name, id,
                // debug content and up to five of the newest logs.
                ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
                JSONObject noticeRespond = new JSONObject(2);
                res.put("data", noticeRespond);
                noticeRespond.put("number", listSelectedRow.getNumber());
                noticeRespond.put("name", listSelectedRow.getName());
                noticeRespond.put("id", listSelectedRow.getPrimaryKeyValue().toString());
                DynamicObject rule = QueryServiceHelper.queryOne("bcm_bizruleentity", "debug", new QFBuilder("id", "=", listSelectedRow.getPrimaryKeyValue()).toArray());
                noticeRespond.put("content",rule.getString("debug"));
                JSONArray items = addLogById(listSelectedRow.getPrimaryKeyValue(), 5);
                noticeRespond.put("logs", items);
                custom.setData(res);
            } else {
                custom.setData(res);
            }

        } else if ("debugRule".equals(closedCallBackEvent.getActionId())) {
            JSONObject res = new JSONObject(2);
            res.put("type", "debugRule" + UUID.randomUUID().toString().replace("-", ""));
            // An "OK" return means the run completed, and the reply then carries the newest log of
            // the cached rule, if there is one. Any other return sends the type only.
            if ("OK".equals(closedCallBackEvent.getReturnData())) {
                JSONObject noticeRespond = new JSONObject(2);
                res.put("data", noticeRespond);
                this.getView().showSuccessNotification(ResManager.loadKDString("执行已完成。", "RuleEditorForm_5", "fi-bcm-formplugin"), 3000);
                String currentRuleId = this.getPageCache().get("currentRuleId");
                DynamicObjectCollection logs = QueryServiceHelper.query("bcm_brexecuteinfoentity", "id,execstatus,starttime,reason", new QFBuilder("bizrule.id", "=", (LongUtil.toLong(currentRuleId))).toArray(),"starttime desc",1);
                if (!logs.isEmpty()) {
                    JSONObject logObj = getLogObj(logs.get(0));
                    noticeRespond.put("log", logObj);
                }

            }
            // Cleared on every debug close, so the id does not carry over to a later run.
            this.getPageCache().remove("currentRuleId");
            custom.setData(res);

        }
    }
    /**
     * Returns up to limit execution logs of the rule, newest start time first, each shaped by
     * getLogObj. A rule with no logs gives an empty array.
     */
    private static JSONArray addLogById(Object ruleId, int limit){
        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_brexecuteinfoentity", "id,execstatus,starttime,reason", new QFBuilder("bizrule.id", "=", ruleId).toArray(),"starttime desc",limit);
        JSONArray items=new JSONArray();
        for (DynamicObject log : logs) {
            JSONObject item = getLogObj(log);
            items.add(item);
        }
        return items;
    }

    /**
     * Maps a log row to the control's message shape, with the type chosen in a fixed order. An
     * empty reason gives "info" whatever the status; otherwise status "1" gives "warning" and any
     * other status gives "error". For example, reason "timeout" with status "2" becomes "error".
     */
    private static JSONObject getLogObj(DynamicObject log) {
        JSONObject item = new JSONObject();
        item.put("id", log.getString("id"));
        item.put("message",log.getString("reason"));
        item.put("timestamp", log.get("starttime"));

        if (log.getString("reason").isEmpty()) {
            item.put("type","info");
        } else if (log.getString("execstatus").equals("1")) {
            item.put("type","warning");
        } else {
            item.put("type", "error");
        }
        return item;
    }

    /**
     * Returns the next execution order for a process member in a model: the highest execsort plus
     * one, or 1 when none exist. For example, existing orders 1, 2 and 4 give 5.
     */
    public int getMaxSort(long modelid,Long processid) {
        QFilter filter =new QFilter("member", "=", processid);
        filter.and("model", "=", modelid);
        DynamicObjectCollection result =QueryServiceHelper.query("bcm_bizrulealloprocess", "execsort", filter.toArray(), "execsort desc", 1);
        if (result.isEmpty()) {
            return 1;
        }
        return result.get(0).getInt("execsort") + 1;
    }
}
