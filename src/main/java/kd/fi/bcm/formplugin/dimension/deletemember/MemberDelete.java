/*
 * Decides whether dimension members may be deleted by running validators that share one
 * DelMembContext. The result is the first failure message, null when nothing blocks the deletion,
 * or SHOW_FORM for organisation members. checkBasic4DeleteMember runs only the basic check.
 * checkQuote4DeleteMember runs up to three stages in order: the organisation-only pass in
 * validators4Org, then the reference validators, then the general validators, each list sorted by
 * weight. For the organisation tree, the convert and template validators move out of the later
 * lists into validators4Org. There they are repeated for same-numbered intercompany and my-company
 * members by temporarily changing the context's dimension number.
 */
package kd.fi.bcm.formplugin.dimension.deletemember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.AbstractDeleteMemberValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.BasicValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.ChkCheckValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.ConvertDiffRefValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.ConvertQuoteValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.ExchangeRateValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.HasOlapDataValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InvAccountSetValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InvChangeDataCaseSettingValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InvChangeValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InvQueryValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InvRelationSetValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InveLimSheetRefValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InveLimTemplateRefValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.LinkMappingValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.OrgReffedValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.RecordTmplSettingValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.ReportDefaultPageSettingValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.RptAdjustValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.ScenePeriodValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.SceneQuoteValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.TaskSettingValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.TemplateQuoteValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.UserDefinedValidator;

public class MemberDelete {

    /**
     * Returned by validators4Org, and passed on by checkQuote4DeleteMember, in place of a message
     * when an organisation member or a same-numbered intercompany or my-company member is
     * referenced.
     */
    public static String SHOW_FORM = "SHOW_FORM";
    public static String SHOW_MESSAGE = "SHOW_MESSAGE";

    /**
     * 检查基础数据被引用的情况
     */
    public static String checkBasic4DeleteMember(DelMembContext ctx){
        // An empty Optional from BasicValidator means the basic-data check passed, which this
        // method reports as null.
        Optional<String> result = new BasicValidator(ctx).doValidate();
        if(result.isPresent()){
            return result.get();
        }
        return null;
    }

    /**
     * 检查维度成员被其他维度引用的情况
     */
    public static String checkQuote4DeleteMember(DelMembContext ctx){

        // Organisation members are checked first; any reference found there ends the check with
        // SHOW_FORM, so the other validators run only when validators4Org returns null.
        if("bcm_entitymembertree".equals(ctx.getEntityId())){
            String result = validators4Org( ctx );
            if(result != null) {
                return result;
            }
        }

        List<AbstractDeleteMemberValidator> validatorRefers = getValidatorsOfRefer( ctx );
        // Each loop stops at the first validator that returns a message, so later validators never
        // run and only one message reaches the caller.
        for(AbstractDeleteMemberValidator validator : validatorRefers){
            Optional<String> result = validator.doValidate();
            if(result.isPresent()){
                return result.get();
            }
        }
        
        List<AbstractDeleteMemberValidator> validators = getValidators(ctx);
        for(AbstractDeleteMemberValidator validator : validators){
            Optional<String> result = validator.doValidate();
            if(result.isPresent()){
                return result.get();
            }
        }

        // null means every validator in every stage passed.
        return null;
    }

    private static List<AbstractDeleteMemberValidator> getValidators(DelMembContext ctx) {
        List<AbstractDeleteMemberValidator> validators = new ArrayList<>(10);
        // For the organisation tree these two run in validators4Org instead, once per matched
        // dimension, so adding them here would run them again.
        if(!"bcm_entitymembertree".equals(ctx.getEntityId())) {
            validators.add(new ConvertQuoteValidator(ctx));
            validators.add(new ConvertDiffRefValidator(ctx));
        }
        validators.add(new ExchangeRateValidator(ctx));
        validators.add(new HasOlapDataValidator(ctx));
        validators.add(new InveLimSheetRefValidator(ctx));

        validators.add(new InveLimTemplateRefValidator(ctx));
        validators.add(new InvRelationSetValidator(ctx));
        validators.add(new InvAccountSetValidator(ctx));

        validators.add(new InvChangeDataCaseSettingValidator(ctx));

        validators.add(new LinkMappingValidator(ctx));

        validators.add(new OrgReffedValidator(ctx));
        validators.add(new RecordTmplSettingValidator(ctx));
        validators.add(new ReportDefaultPageSettingValidator(ctx));
        validators.add(new RptAdjustValidator(ctx));
        validators.add(new ScenePeriodValidator(ctx));
        validators.add(new SceneQuoteValidator(ctx));
        validators.add(new TaskSettingValidator(ctx));
        validators.add(new UserDefinedValidator(ctx));
        validators.add(new ChkCheckValidator(ctx));
        // Descending weight puts higher-weight validators first, which decides whose message is
        // reported; weights 5, 9, 9 run as 9, 9, 5, and since List.sort is stable the two 9s keep
        // their insertion order.
        validators.sort((o1, o2) -> o2.getWeight() - o1.getWeight() );

        return validators;
    }

    private static List<AbstractDeleteMemberValidator> getValidatorsOfRefer(DelMembContext ctx) {
        List<AbstractDeleteMemberValidator> validators = new ArrayList<>(10);
        // TemplateQuoteValidator is left out for organisation members for the same reason as in
        // getValidators: validators4Org already runs it.
        if(!"bcm_entitymembertree".equals(ctx.getEntityId())) {
            validators.add(new TemplateQuoteValidator(ctx));
        }
        validators.add(new InvChangeValidator(ctx));
        validators.add(new InvQueryValidator(ctx));

        validators.sort((o1, o2) -> o2.getWeight() - o1.getWeight() );
        return validators;
    }
    //组织成员同时校验同编码的往来公司、我方公司成员的引用，有引用时返回SHOW_FORM
    private static String validators4Org(DelMembContext ctx) {
        List<AbstractDeleteMemberValidator> validators = new ArrayList<>(10);
        validators.add(new ConvertQuoteValidator(ctx));
        validators.add(new TemplateQuoteValidator(ctx));
        validators.add(new ConvertDiffRefValidator(ctx));
        // Unlike the other loops, every validator runs on every pass and its message is dropped;
        // only isPass records that something failed.
        boolean isPass = true;
        for(AbstractDeleteMemberValidator validator : validators){
            Optional<String> result = validator.doValidate();
            if(result.isPresent() ){
                isPass = false;
            }
        }

        // The same filter, member numbers within the current model, is used on both trees, so only
        // intercompany and my-company members whose numbers equal the organisation members'
        // numbers are checked.
        QFilter qf = new QFilter("number", "in", ctx.getMemberNums());
        qf.and("model", "=", ctx.getModelId());
        DynamicObjectCollection icEntites = QueryServiceHelper.query("bcm_icmembertree", "id,name", new QFilter[] {qf});
        DynamicObjectCollection mcEntites = QueryServiceHelper.query("bcm_mycompanymembertree", "id,name", new QFilter[] {qf});

        if(!CollectionUtils.isEmpty(icEntites)){
            Map<Long, String> idNameMap = new HashMap<>(16);
            icEntites.forEach(dy -> {idNameMap.put(dy.getLong("id"), dy.getString("name"));});
            // The validators read the dimension from the shared ctx, so it is switched here and
            // each validator gets the matched ids and names; ctx is reset to Entity before
            // returning because checkQuote4DeleteMember reuses it for later validators, and
            // InvChangeDataCaseSettingValidator checks organisation-change records only when it
            // reads Entity.
            ctx.setDimensionNum("InternalCompany");
            for(AbstractDeleteMemberValidator validator : validators){
                validator.setIdNameMap(idNameMap);
                Optional<String> result = validator.doValidate();
                if(result.isPresent() ){
                    isPass = false;
                }
            }

        }

        if(!CollectionUtils.isEmpty(mcEntites)){
            Map<Long, String> idNameMap = new HashMap<>(16);
            mcEntites.forEach(dy -> {idNameMap.put(dy.getLong("id"), dy.getString("name"));});
            // Same pass with the my-company matches; when both trees match, each of the three
            // validators runs three times in total.
            ctx.setDimensionNum("MyCompany");
            for(AbstractDeleteMemberValidator validator : validators){
                validator.setIdNameMap(idNameMap);
                Optional<String> result = validator.doValidate();
                if(result.isPresent() ){
                    isPass = false;
                }
            }

        }
        //将维度编码改回组织
        ctx.setDimensionNum("Entity");
        // No validator message leaves this pass, only SHOW_FORM when any run failed, or null.
        return isPass ? null : SHOW_FORM;

    }

}
