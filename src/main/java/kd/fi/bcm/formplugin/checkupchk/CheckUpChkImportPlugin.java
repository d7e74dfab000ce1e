/*
 * Imports check-formula settings (`bcm_chkformulasetting`) from rows into one consolidation model,
 * checking each row and then turning it into a stored entity. validateBillData checks each row in
 * turn: field lengths and required values, whether a record with the same model and number exists,
 * the creating org, templates, stages and schemes. It also parses the range and
 * candidate-dimension text and validates the formula. Parsed results are written back into the
 * row's JSON, and the chosen ids go into three maps keyed by setting number. buildDyn later reads
 * both, so it depends on validateBillData having processed the same row. Template, scheme, stage
 * and display-setting lookups are cached in ThreadCache under model-specific keys.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedSettingUtil;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MemberRangeUtil;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

import org.apache.commons.collections.CollectionUtils;

/**
 * Instance state is shared by every row of one import: the three maps are keyed by the setting's
 * number, so two rows with the same number overwrite each other's entries, and the last one
 * validated wins.
 */
public class CheckUpChkImportPlugin extends AbsCommonImport {
    /**
     * Read from the BcmModelId import option in beforeSave; it scopes every query and member
     * lookup and is part of every ThreadCache key, so cached lists from different models do not
     * mix.
     */
    private Long modelId;
    /**
     * Setting number to template ids picked by templateNumber2FirstVersionId; filled in
     * checkMulTemplate and read by buildDyn only when the row has a multitemplate value.
     */
    private HashMap<String, List<Long>> chkNum2MulTemplates = new HashMap<>(16);
    /**
     * Setting number to consolidation-scheme ids; filled in checkCslScheme, read by buildDyn.
     */
    private HashMap<String, List<Long>> chkNum2MulCslScheme = new HashMap<>(16);
    /**
     * Setting number to stage ids from bcm_datalockscene; filled in checkMulStage, read by
     * buildDyn.
     */
    private HashMap<String, List<Long>> chkNum2MulStages = new HashMap<>(16);

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> files) {
        // The base context is set up first; the entity name is then fixed so getDbOld,
        // getUniqueFilters and newDynamicObject all work on check-formula settings.
        super.setContext(rc, ctx, files);
        this.entityName = "bcm_chkformulasetting";
        return this;
    }

    @Override
    protected boolean isForceBatch() {
        // Returning true makes the base import work on lists of rows; buildErrorMap below decides
        // how a failure of such a list is reported per row.
        return true;
    }

    @Override
    public String getDefaultKeyFields() {
        // The setting number is the key used to match rows to stored records; getUniqueFilters
        // adds the model condition to it.
        return "number";
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Only the number is offered as an override key, matching getDefaultKeyFields.
        List<ComboItem> items = new ArrayList<>(10);
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("编码", "CheckUpChkImportPlugin_34", "fi-bcm-formplugin", new Object[0])), "number"));
        return items;
    }


    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // LongUtil converts whatever type the option holds into a Long; every later lookup depends
        // on this value.
        modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
    }

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        // Steps run in a fixed order and stop at the first KDBizException, whose message becomes
        // the row's error. Later steps rely on earlier ones, e.g. checkOrgExist calls
        // getJSONObject("org") only after checkNotNullAndLength rejected an empty org, and
        // checkRangeAndFixDim has ensured every range part has a colon before parsing.
        JSONObject data = bill.getData();
        try {
            // 数据是否为空及最大长度校验
            checkNotNullAndLength(data);
            // 当导入类型为新增且编码已存在或者覆盖且编码不存在 时
            Optional<DynamicObject> dbOld = getDbOld(bill);
            // In NEW mode an existing number rejects the row; in OVERRIDE mode a missing one does;
            // any other import type lets both cases through.
            if (ImportOperateType.NEW == ImportHelper.getImportType(ctx)) {
                if (dbOld.isPresent()) {
                    return Optional.of(ResManager.loadKDString("相同编码的数据已存在，无法新增。", "CheckUpChkImportPlugin_16",
                            "fi-bcm-formplugin", new Object[0]));
                }
            } else if (ImportOperateType.OVERRIDE == ImportHelper.getImportType(ctx)
                    && !dbOld.isPresent()) {
                return Optional.of(ResManager.loadKDString("相同名称或者编码的数据不存在，覆盖失败。", "CheckUpChkImportPlugin_17",
                        "fi-bcm-formplugin", new Object[0]));
            }
            // 创建组织校验
            checkOrgExist(data);
            // 多适用模板校验
            checkMulTemplate(data);
            // 所属阶段校验
            checkMulStage(data);
            // 编码勾稽校验范围校验
            checkRangeAndFixDim(data.getString("vrangetxt"));
            // 编码勾稽校验范围内容转化
            parseVRangeStr2MemList(data.getString("vrangetxt"), modelId, data);
            // 编码勾稽候选维度内容转化
            parseVDimStr2MemMap(data.getString("vfixdimtxt"), modelId, data);
            // 公式校验
            checkformulatempRight(data);
            // 适用组织视图校验
            checkCslScheme(data);
            // 分组数据校验
            checkeffectivedate(data);
        } catch (KDBizException kde) {
            // Only business exceptions become row messages; any other exception leaves this method
            // unhandled.
            return Optional.of(kde.getMessage());
        }
        return Optional.empty();
    }

    /**
     * 按体系和编码查询已存在的数据
     */
    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowdata) {
        // Only the id is queried first with the model and number filters; the full entity is then
        // loaded so callers get all fields and entry collections.
        QFilter[] uniqueFilters = getUniqueFilters(rowdata);
        DynamicObject dyn = QueryServiceHelper.queryOne(entityName, "id", uniqueFilters);
        if (Objects.isNull(dyn)) {
            return Optional.empty();
        }
        dyn = BusinessDataServiceHelper.loadSingle(dyn.get("id"),entityName);
        return Optional.of(dyn);
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        // Each row is converted on its own by buildDyn; creator and createtime are set only here,
        // so updated records keep their stored creator.
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            DynamicObject dyn = buildDyn(billDataList.get(i));
            dyn.set("creator", RequestContext.get().getCurrUserId());
            dyn.set("createtime", TimeServiceHelper.now());
            dys[i] = dyn;
        }
        return dys;
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        // Same conversion as for inserts but without creator fields; buildDyn starts from the
        // row's existingRecordDy when the import type is not NEW and that value is present.
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            DynamicObject dyn = buildDyn(billDataList.get(i));
            dys[i] = dyn;
        }
        return dys;
    }

    @Override
    protected void afterImport() {
        super.afterImport();
    }

    @Override
    protected Map<Object, String> buildErrorMap(List<ImportBillData> billDataList, Exception e, Map<Object,String> errorMap) {
        // A business exception is reported against every row in the failed list, keyed by each
        // row's id value, with the same message; other exceptions go to the base handling.
        if (e instanceof KDBizException) {
            for (ImportBillData t : billDataList) {
                errorMap.put(t.getData().get("id"), e.getMessage());
            }
        } else {
            super.buildErrorMap(billDataList, e, errorMap);
        }
        return errorMap;
    }

    /**
     * 非空、最大长度校验
     */
    private void checkNotNullAndLength(JSONObject data) {
        String fieldNameTran = "";
        // Numbers longer than 50 characters are rejected; the boundary is inclusive, so exactly 50
        // passes.
        if (data.getString("number").length() > 50) {
            throw new KDBizException(ResManager.loadKDString("编码长度超过限制，最大长度为50。", "CheckUpChkImportPlugin_37", "fi-bcm-formplugin", new Object[0]));
        }
        if (data.get("name") instanceof String && data.getString("name").length() > 500) {
            throw new KDBizException(ResManager.loadKDString("名称长度应小于等于500字符。", "CheckUpChkImportPlugin_38", "fi-bcm-formplugin", new Object[0]));
        }
        // A localized name arrives as a map from language to text; each value is checked on its
        // own, so a 501-character value in any one language fails the row.
        if (data.get("name") instanceof Map) {
            ((HashMap<String, String>) data.get("name")).forEach((k, v) -> {
                if (v.length() > 500) {
                    throw new KDBizException(ResManager.loadKDString("名称长度应小于等于500字符。", "CheckUpChkImportPlugin_38", "fi-bcm-formplugin", new Object[0]));
                }
            });
        }
        // chkeffecttype and org are required; the field's localized label is placed into the
        // shared not-empty message.
        if (ObjectUtils.isEmpty(data.get("chkeffecttype"))) {
            fieldNameTran = ResManager.loadKDString("校验影响", "CheckUpChkImportPlugin_36", "fi-bcm-formplugin", new Object[0]);
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "CheckUpChkImportPlugin_8", "fi-bcm-formplugin", new Object[0]), fieldNameTran));
        }
        if (ObjectUtils.isEmpty(data.get("org"))) {
            fieldNameTran = ResManager.loadKDString("创建组织", "CheckUpChkImportPlugin_25", "fi-bcm-formplugin", new Object[0]);
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "CheckUpChkImportPlugin_8", "fi-bcm-formplugin", new Object[0]), fieldNameTran));
        }

    }

    /**
     * 创建组织编码校验
     */
    private void checkOrgExist(JSONObject data) {
        // The org object carries both a member number and a scheme number;
        // getOrgByNumberAndCslscheme returns the NotFoundTreeNode sentinel when either doesn't
        // match, and the identity comparison with that sentinel signals failure.
        String orgNumber = data.getJSONObject("org").getString("number");
        String cslscheme = data.getJSONObject("org").getString("cslscheme");
        IDNumberTreeNode entityNode = getOrgByNumberAndCslscheme(orgNumber, cslscheme, modelId);
        if (entityNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(ResManager.loadKDString("创建组织在系统中不存在，请检查创建组织的编码及创建组织的组织视图是否填写正确。",
                    "CheckUpChkImportPlugin_44", "fi-bcm-formplugin", new Object[0]));
        }
    }


    /**
     * 多适用模板校验
     */
    private void checkMulTemplate(JSONObject data) {
        // Input is a comma-separated list of template numbers; duplicates collapse in the set.
        // Every number must match a template of an allowed type in this model.
        if (!ObjectUtils.isEmpty(data.get("multitemplate"))) {
            JSONObject templateJson = data.getJSONObject("multitemplate");
            String number = (String) templateJson.get("number");
            if (number != null) {
                Set<String> templateNumbers = new HashSet<>(Arrays.asList(number.split(",")));
                List<DynamicObject> dys = getTemplates(templateNumbers, modelId);
                // Removing each found number leaves only the unknown ones, e.g. input T1,T2,T9
                // with T1 and T2 found leaves {T9}, which is listed in the error.
                dys.forEach(dy -> templateNumbers.remove(dy.getString("number")));
                if (!templateNumbers.isEmpty()) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("所属模板字段所录“编码”在系统中不存在，不合格编码为%1$s。",
                                    "CheckUpChkImportPlugin_51", "fi-bcm-formplugin", new Object[0]), templateNumbers));
                }
                // 如果所有的编码模板都是存在的，则构造数据
                // 编码所属模板也是多选的, 如果已经存在了相同版本编码的模板，则取其第一个版本。
                Map<String, Long> templateNumber2FirstVersionId = templateNumber2FirstVersionId(dys);
                // One id per template number is stored under the setting number, ready for
                // setMultitemplateData in buildDyn.
                chkNum2MulTemplates.put(data.getString("number"), new ArrayList<>(templateNumber2FirstVersionId.values()));
            }

        }
    }

    /**
     * 所属阶段校验，输入格式为以逗号分隔的编码
     */
    private void checkMulStage(JSONObject data) {
        // Input is comma-separated stage numbers looked up in this model's bcm_datalockscene
        // records; an empty value skips the check and stores nothing.
        if (!ObjectUtils.isEmpty(data.get("mulstage"))) {

            JSONObject mulStageJson = data.getJSONObject("mulstage");
            String numbers = (String) mulStageJson.get("number");
            Set<String> stageNumbers = new HashSet<>(Arrays.asList(numbers.split(",")));
            List<DynamicObject> dys = getStages(stageNumbers, modelId);
            // After removal the set holds only numbers with no matching stage, and these are named
            // in the error.
            dys.forEach(dy -> stageNumbers.remove(dy.getString("number")));
            if (!stageNumbers.isEmpty()) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("所属阶段字段所录“编码”在系统中不存在，不合格编码为%1$s。",
                                "CheckUpChkImportPlugin_50", "fi-bcm-formplugin", new Object[0]), stageNumbers));
            }
            // 如果所有的编码都是存在的，则进行数据构造
            chkNum2MulStages.put(data.getString("number"),
                    dys.stream().map(d -> d.getLong("id")).collect(Collectors.toList()));
        }
    }

    /**
     * 编码勾稽校验范围合规校验
     */
    private void checkRangeAndFixDim(String vrangetxt) {
        // Each semicolon part must look like key:members, and the keys must include the scenario
        // short number and at least one of ValidEntities or InvalidEntities. For example
        // S:[A];ValidEntities:[E01] passes, while ValidEntities:[E01] alone fails.
        if (StringUtils.isEmpty(vrangetxt)) {
            throw new KDBizException(
                    ResManager.loadKDString("编码勾稽校验范围必须包含“情景-S”、“组织适用范围-ValidEntities”或“例外组织范围-InvalidEntities”。",
                            "CheckUpChkImportPlugin_29", "fi-bcm-formplugin", new Object[0]));
        }
        String[] split = vrangetxt.split(";");
        ArrayList<String> dims = new ArrayList<>(split.length);
        for (String s : split) {
            if (!s.contains(":")) {
                throw new KDBizException(
                        ResManager.loadKDString("“编码勾稽校验范围”不符合规范，请检查。",
                                "CheckUpChkImportPlugin_43", "fi-bcm-formplugin", new Object[0]));
            }
            // The key is the text before the first colon; the member part may hold more colons for
            // property references.
            dims.add(s.substring(0, s.indexOf(":")));
        }
        if (!dims.contains(DimTypesEnum.SCENARIO.getShortNumber())
                || (!dims.contains("ValidEntities") && !dims.contains("InvalidEntities"))) {
            throw new KDBizException(
                    ResManager.loadKDString("编码勾稽校验范围必须包含“情景-S”、“组织适用范围-ValidEntities”或“例外组织范围-InvalidEntities”。",
                            "CheckUpChkImportPlugin_29", "fi-bcm-formplugin", new Object[0]));
        }
    }


    /**
     * 公式校验
     */
    private void checkformulatempRight(JSONObject data) {
        // checkformulatemp returns "1" for a side that needs a counterpart, "2" for a logical
        // formula that stands alone, or an error text. A "1" left side needs a non-empty right
        // side that returns "1" or "2", plus a comparison type. A "2" left side stands alone; any
        // other result is thrown as the message.
        List<String> selectdims = new ArrayList<>(MemberReader.getDimNumberMapNameById(modelId).keySet());
        DynamicObject chineseSettring = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_chkdisplaysetting"));
        chineseSettring.set("selectdims", String.join(";", selectdims));
        // 把模板所有数据都缓存起来，防止后面组装公式的时候去取模板ID去
        DynamicObjectCollection templates = getTemplates();

        String msg;
        if (ObjectUtils.isEmpty(data.get("lformulatemp"))) {
            throw new KDBizException(ResManager.loadKDString("公式不能为空", "CheckUpChkImportPlugin_11", "fi-bcm-formplugin", new Object[0]));
        } else {
            msg = checkformulatemp(data.get("lformulatemp").toString(), modelId);
        }
        String formula = data.get("lformulatemp").toString();
        // A "1" left side becomes an equation; the right side may itself be "1" or "2".
        if ("1".equalsIgnoreCase(msg)) {
            if (ObjectUtils.isEmpty(data.get("rformulatemp"))) {
                throw new KDBizException(ResManager.loadKDString("公式不能为空", "CheckUpChkImportPlugin_11", "fi-bcm-formplugin", new Object[0]));
            }
            msg = checkformulatemp(data.get("rformulatemp").toString(), modelId);
            if (StringUtils.equals("1", msg) || StringUtils.equals("2", msg)) {
                if (ObjectUtils.isEmpty(data.get("comparetype"))) {
                    throw new KDBizException(
                            ResManager.loadKDString("等式校验类型不能为空。", "CheckUpChkImportPlugin_6", "fi-bcm-formplugin", new Object[0]));
                }
                // The full formula becomes the left text, the symbol changeNum2Symbol gives for
                // comparetype, then the right text.
                formula += ChkFormulaServiceHelper.changeNum2Symbol(data.get("comparetype").toString()) + (data.get("rformulatemp").toString());
            } else {
                throw new KDBizException(msg);
            }
        } else if (!"2".equalsIgnoreCase(msg)) {
            throw new KDBizException(msg);
        } else {
            // A logical formula is complete on its own, so the right side and comparison are
            // blanked for the later save.
            data.put("rformulatemp", "");
            data.put("comparetype", "");
        }
        // Translation mode 1 with no display setting and the cached templates; a result identical
        // to the input counts as a parse failure, so a formula that translates to itself is
        // rejected.
        String chineseFormula = ChkFormulaServiceHelper.tranFormulasQuick(formula, modelId, 1, null, templates);
        if (StringUtils.equals(chineseFormula, formula)) {
            throw new KDBizException(ResManager.loadKDString("公式解析失败，请检查原因。", "CheckUpChkImportPlugin_7",
                    "fi-bcm-formplugin", new Object[0]));
        }
        // Kept in the row so buildDyn can save it as chineseformula without translating again.
        data.put("chineseFormula", chineseFormula);
    }


    /**
     * 校验类型-》适用组织视图的校验
     */
    private void checkCslScheme(JSONObject data) {
        // Optional; when present, the comma-separated scheme numbers must all be among this
        // model's Entity-dimension schemes, and the unmatched ones are named in the error.
        JSONObject mulcslschemeJson = data.getJSONObject("mulcslscheme");
        if (mulcslschemeJson != null) {
            String number = (String) mulcslschemeJson.get("number");
            Set<String> cslSchemeNumbers = new HashSet<>(Arrays.asList(number.split(",")));
            List<DynamicObject> dys = getCslSchemes(cslSchemeNumbers, modelId);
            dys.forEach(dy -> cslSchemeNumbers.remove(dy.getString("number")));
            if (!cslSchemeNumbers.isEmpty()) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("适用组织视图编码%s不合格，请检查。",
                                "CheckUpChkImportPlugin_39", "fi-bcm-formplugin", new Object[0]), cslSchemeNumbers));
            }
            //如果所有的查询出来的都存在，则进行数据构造
            List<Long> mulCslSchemes = dys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            // The ids are stored under the setting number for setMulCslSchemeData.
            chkNum2MulCslScheme.put(data.getString("number"), mulCslSchemes);
        }
    }

    /**
     * 公式的验证
     */
    private String checkformulatemp(String formula, long modelId) {
        // Validation failures are returned rather than thrown: numbers and formulas using ROUND or
        // ABS give "1". IF, AND or OR give "2", and they are checked first, so IF around ROUND
        // gives "2". Otherwise "1" is returned once every V and X call's dimension short numbers
        // exist in the model. Business errors return their message; any other exception returns a
        // generic message.
        try {
            if (NumberUtils.isNumber(formula)) {
                return "1";
            }
            FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(formula);
            //含IF、AND、OR函数的公式
            if (poolMng.pull("IF") != null || poolMng.pull("AND") != null || poolMng.pull("OR") != null) {
                return "2";
            }
            //含ROUND、ABS函数的公式不做维度校验
            if (poolMng.pull("ROUND") != null || poolMng.pull("ABS") != null) {
                return "1";
            }
            // Either list can be null when that function is absent, hence the guarded addAll calls
            // below.
            List<IFormula> vformulas = poolMng.pull("V");
            List<IFormula> xformulas = poolMng.pull("X");

            //使用V、X函数取值 校验
            List<IFormula> specificFormulas = new ArrayList<>();
            if (vformulas != null) {
                specificFormulas.addAll(vformulas);
            }
            if (xformulas != null) {
                specificFormulas.addAll(xformulas);
            }
            // Short-number-to-number map of the model's dimensions, used only as a membership test
            // in the callback.
            Map<String, String> dimShortNumber2NameMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
            // The callback receives each dimension short number found while translating; an
            // unknown one throws, and the catch below turns that into the returned message.
            specificFormulas.forEach(f -> ChkFormulaServiceHelper.translateChkformla(f.toString(), modelId, 1, dimShortNumber -> {
                if (!dimShortNumber2NameMap.containsKey(dimShortNumber)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("导入的维度“%1$s”不存在，请检查后重试。",
                                    "CheckUpChkImportPlugin_47", "fi-bcm-formplugin", new Object[0]), dimShortNumber));
                }
            },true));

            return "1";
        } catch (KDBizException e1) {
            return e1.getMessage();
        } catch (Exception e) {
            return ResManager.loadKDString("体系下不存在维度,公式填写错误。", "CheckUpChkImportPlugin_9",
                    "fi-bcm-formplugin", new Object[0]);
        }
    }


    /**
     * 根据导入的数据构造实际的单据实体
     */
    private DynamicObject buildDyn(ImportBillData billData) {
        // Builds the saved entity from a validated row, reading what validation stored:
        // chineseFormula, vrangeDimList, vfixDimMap, effectivedate and the three per-number maps.
        // By now comparetype has been required or set to an empty string, so toString on it is
        // safe for validated rows.
        JSONObject data = billData.getData();
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        DynamicObject dyn;
        // Updates start from the stored record so fields not set below keep their values.
        if (importType != ImportOperateType.NEW && data.get("existingRecordDy") != null) {
            dyn = (DynamicObject) data.get("existingRecordDy");
        } else {
            dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
        }
        Object name = data.get("name");
        // A per-language name map becomes a LocaleString; a plain value is trimmed and stored as
        // is.
        if (name instanceof Map) {
            dyn.set("name", LocaleString.fromMap((Map) name).toString().trim());
        } else {
            dyn.set("name", name.toString().trim());
        }
        dyn.set("number", data.get("number"));
        dyn.set("model", modelId);
        // Status defaults to 1 when the row gives none.
        dyn.set("status", data.get("status") == null ? 1 : data.get("status"));
        dyn.set("description", data.get("description"));
        // 设置创建组织
        JSONObject orgJson = (JSONObject) data.get("org");
        // The same lookup that checkOrgExist passed; the node supplies the id saved here and the
        // number setRangeDimData uses for the default entity range.
        IDNumberTreeNode org = getOrgByNumberAndCslscheme(
                (String) orgJson.get("number"),
                (String) orgJson.get("cslscheme"),
                modelId);
        dyn.set("org", org.getId());
        dyn.set("comparetype", data.get("comparetype"));
        dyn.set("allowamount", data.get("allowamount"));
        dyn.set("chkeffecttype", data.get("chkeffecttype"));
        // 需要先解析字段数据
        if (!ObjectUtils.isEmpty(data.get("multitemplate"))) {
            setMultitemplateData(dyn, chkNum2MulTemplates.get(data.getString("number")));
        }
        if (!ObjectUtils.isEmpty(data.get("mulcslscheme"))) {
            setMulCslSchemeData(dyn, chkNum2MulCslScheme.get(data.getString("number")));
        }
        if (!ObjectUtils.isEmpty(data.get("mulstage"))) {

            setMulStageData(dyn, chkNum2MulStages.get(data.getString("number")));
        }
        // Must run before the four text fields are copied: it may rewrite vrangetxt and it writes
        // rangetxt and fixdimtxt into data.
        setRangeDimData(data, dyn, org, modelId);
        dyn.set("rangetxt", data.get("rangetxt"));
        dyn.set("fixdimtxt", data.get("fixdimtxt"));
        dyn.set("vrangetxt", data.get("vrangetxt"));
        dyn.set("vfixdimtxt", data.get("vfixdimtxt"));
        buildEntryentityData(dyn, (List<Map<String, Object>>) data.get("effectivedate"));
        // Left and right formulas are also stored with their "@TMP. arguments removed.
        String leftformula = cutTmp((String) data.get("lformulatemp"));
        String rightformula = cutTmp((String) data.get("rformulatemp"));

        // Templates and the display setting come from ThreadCache under model-specific keys, so
        // repeated rows reuse one query.
        DynamicObjectCollection templates = getTemplates();
        getDimNumberList();
        DynamicObject dimSetting = getDimSetting();
        //公式转换
        String vformula = ChkFormulaServiceHelper.tranFormulasQuick((String) data.get("lformulatemp"), modelId, 2, dimSetting, templates)
                + ChkFormulaServiceHelper.changeNum2Symbol(data.get("comparetype").toString())
                + ChkFormulaServiceHelper.tranFormulasQuick((String) data.get("rformulatemp"), modelId, 2, dimSetting, templates);

        String mformula = ChkFormulaServiceHelper.tranFormulasQuick((String) data.get("lformulatemp"), modelId, 1, dimSetting, templates, "mix")
                + ChkFormulaServiceHelper.changeNum2Symbol(data.get("comparetype").toString())
                + ChkFormulaServiceHelper.tranFormulasQuick((String) data.get("rformulatemp"), modelId, 1, dimSetting, templates, "mix");

        dyn.set("vformula", vformula);
        dyn.set("mformula", mformula);
        dyn.set("chineseformula", data.get("chineseFormula"));
        dyn.set("leftformula", leftformula);
        dyn.set("lformulatemp", data.get("lformulatemp"));
        dyn.set("rightformula", rightformula);
        dyn.set("rformulatemp", data.get("rformulatemp"));

        // Modifier and modify time are set on both inserts and updates.
        dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("modifytime", TimeServiceHelper.now());
        // islink is false when the row doesn't give it.
        dyn.set("islink",data.get("islink") != null && data.getBoolean("islink"));
        return dyn;
    }


    /**
     * 导入成员范围校验框
     * 编码校验范围成员构造
     */
    private void setRangeDimData(Map<String, Object> data, DynamicObject dyn, IDNumberTreeNode org, long modelId) {
        // Rebuilds memberrange from scratch. First come the parsed check-range entries, then a
        // default inbound entity entry for the creating org if no inbound entity entry was given.
        // Candidate-dimension entries follow, replacing any scenario or process range entries, and
        // last a default process entry when none appeared. vrangetxt is updated to match, and
        // rangetxt, fixdimtxt and mfixdimtxt are produced.
        DynamicObjectCollection mem = dyn.getDynamicObjectCollection("memberrange");
        if (!mem.isEmpty()) {
            mem.clear();
        }
        String vrangetxt = (String) data.get("vrangetxt");
        // checkRangeAndFixDim guarantees non-empty text with colons, so parseVRangeStr2MemList has
        // put this list for validated rows.
        List<Map<String, Object>> vrangeDimList = (List<Map<String, Object>>) data.get("vrangeDimList");
        Map<Long, Map<Long, Map<String, Object>>> vfixDimMap = (Map<Long, Map<Long, Map<String, Object>>>) data.get("vfixDimMap");
        // Atomic flags because they are set inside lambdas, which cannot assign local variables.
        AtomicBoolean hasOrg = new AtomicBoolean(false);
        AtomicBoolean hasBp = new AtomicBoolean(false);
        long orgDimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        long scenDimId = MemberReader.getDimensionIdByNum(modelId, "Scenario");
        long bpDimId = MemberReader.getDimensionIdByNum(modelId, "Process");
        // 构造范围字段内容
        vrangeDimList.forEach(memEntry -> {
            DynamicObject mementry1 = mem.addNew();
            mementry1.set("memberid", memEntry.get("memberid"));
            mementry1.set("membbound", memEntry.get("membbound"));
            mementry1.set("dimension", memEntry.get("dimension"));
            mementry1.set("membboundtype", memEntry.get("membboundtype"));
            mementry1.set("limittype", memEntry.get("limittype"));
            mementry1.set("propertyid", memEntry.get("propertyid"));
            if (LongUtil.toLong(memEntry.get("dimension")) == bpDimId) {
                hasBp.set(true);
            }
            // Only an entity entry whose limittype equals the INBOUND value counts as a given
            // organization range.
            if (LongUtil.toLong(memEntry.get("dimension")) == orgDimId
                    &&  ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals( memEntry.get("limittype"))) {
                hasOrg.set(true);
            }
        });
        // 未指定组织适用范围时，默认添加创建组织及其下级
        if (!hasOrg.get()) {
            DynamicObject mementry = mem.addNew();
            // The creating org with bound 40 becomes the default inbound entry, and vrangetxt is
            // prefixed to match, e.g. org E01 adds ValidEntities:idescendants[E01]; in front.
            mementry.set("memberid", org.getId());
            mementry.set("membbound", 40);
            mementry.set("dimension", orgDimId);
            mementry.set("membboundtype", ChkMemberTypeEnum.DIMENSION.getMemberType());
            mementry.set("limittype", ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
            vrangetxt = String.format("ValidEntities:idescendants[%s];", org.getNumber()) + vrangetxt;
            data.put("vrangetxt", vrangetxt);
        }
        if (vfixDimMap != null) {
            vfixDimMap.forEach((key, value) -> {
                // 导入时有选到候选维度节点的情景和过程时，导入需要取候选维度的值
                if (key == scenDimId || key == bpDimId) {
                    mem.removeIf(e -> e.getLong("dimension") == key);
                    changeTxt(data, key == scenDimId ? 0 : 1);
                    if(key == bpDimId){
                      hasBp.set(true);
                    }
                }
                // Scenario and process candidates become INBOUND entries; candidates of every
                // other dimension are stored as COMMON entries.
                value.forEach((id, propertyMap) -> {
                    DynamicObject mementry1 = mem.addNew();
                    if (key == scenDimId || key == bpDimId) {
                        mementry1.set("limittype", ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
                    } else {
                        mementry1.set("limittype", ChkMemberRangeLimitTypeEnum.COMMON.getLimitType());
                    }
                    mementry1.set("memberid", id);
                    mementry1.set("membbound", propertyMap.get("membbound"));
                    mementry1.set("dimension", key);
                    mementry1.set("membboundtype", propertyMap.get("membboundtype"));
                    mementry1.set("propertyid", propertyMap.get("propertyid"));
                });
            });
        }
        if(!hasBp.get()){
            DynamicObject mementry = mem.addNew();
            // Without any process entry, member ERpt with bound 10 is added as inbound, and
            // vrangetxt gains a matching segment, e.g. S:[A]; becomes S:[A];BP:[ERpt];.
            mementry.set("memberid", MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId),"ERpt").getId());
            mementry.set("membbound", 10);
            mementry.set("dimension", bpDimId);
            mementry.set("membboundtype", ChkMemberTypeEnum.DIMENSION.getMemberType());
            mementry.set("limittype", ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
            vrangetxt =  String.format("%sBP:[ERpt];" , vrangetxt);
            data.put("vrangetxt", vrangetxt);
        }
        // rangetxt is built from the parsed range list only, while the candidate map drives
        // fixdimtxt and mfixdimtxt.
        data.put("rangetxt", buildRangeTxt(vrangeDimList));
        data.put("fixdimtxt", bulidFixDimTxt(vfixDimMap));
        dyn.set("mfixdimtxt", buildMtxt(vfixDimMap));
    }

    /**
     * 构造分组数据
     */
    private void buildEntryentityData(DynamicObject dyn, List<Map<String, Object>> effectivedate) {

        // Rebuilds the effective entries and a readable summary periodtxt; seq numbers group
        // consecutive entries that share apply type, year and year scope.
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("effective");
        // 为了防止数据积累 时间长了导致数据累积，再导入前需要将数据清空
        if (!entry.isEmpty()) {
            entry.clear();
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        String seqKey = "";
        String newSeqKey = "";
        for (Map<String, Object> p : effectivedate) {
            DynamicObject newEntryObj = entry.addNew();
            newEntryObj.set("applytype", p.get("applytype"));
            // applytype "1" is labelled as applicable; any other value as an exception.
            sb.append("1".equals(p.get("applytype").toString())
                    ? ResManager.loadKDString("适用", "CheckUpChkImportPlugin_18", "fi-bcm-formplugin", new Object[0])
                    : ResManager.loadKDString("例外", "CheckUpChkImportPlugin_19", "fi-bcm-formplugin", new Object[0]));
            IDNumberTreeNode year = (IDNumberTreeNode) p.get("effectiveyear");
            if (!ObjectUtils.isEmpty(year) && year != IDNumberTreeNode.NotFoundTreeNode) {
                newEntryObj.set("effectiveyear", year.getId());
                sb.append(year.getName());
            }
            // 年度范围
            newEntryObj.set("yearscope", ObjectUtils.isEmpty(p.get("yearscope")) ? 2 : p.get("yearscope"));
            // Scope 3 means the selected year and earlier, 4 the selected year and later, 2 only
            // the selected year, and anything else all years.
            switch (p.get("yearscope") + "") {
                case "3":
                    sb.append(
                            ResManager.loadKDString("已选及之前财年", "CheckUpChkImportPlugin_20", "fi-bcm-formplugin", new Object[0]));
                    break;
                case "4":
                    sb.append(
                            ResManager.loadKDString("已选及之后财年", "CheckUpChkImportPlugin_21", "fi-bcm-formplugin", new Object[0]));
                    break;
                case "2":
                    sb.append(ResManager.loadKDString("仅已选财年", "CheckUpChkImportPlugin_22", "fi-bcm-formplugin", new Object[0]));
                    break;
                default:
                    sb.append(ResManager.loadKDString("所有财年", "CheckTmplImportPlugin_36", "fi-bcm-formplugin", new Object[0]));
            }


            IDNumberTreeNode period = (IDNumberTreeNode) p.get("effectiveperiod");
            // A missing period is summarised as all periods and leaves effectiveperiod unset.
            if (!ObjectUtils.isEmpty(period) && period != IDNumberTreeNode.NotFoundTreeNode) {
                newEntryObj.set("effectiveperiod", period.getId());
                sb.append(period.getName());
            } else {
                sb.append(ResManager.loadKDString("所有期间", "EffectiveYearPeriodUtil_4", "fi-bcm-formplugin", new Object[0]));
            }
            sb.append(';');
            // seq rises only when the key changes from the previous entry, e.g. keys
            // (1,Y1,2),(1,Y1,2),(2,Y1,2) get seq 1,1,2, and a key that reappears later after a
            // different one gets a new number.
            newSeqKey = p.get("applytype") + "@" + (!ObjectUtils.isEmpty(year) ? year.getId() : "") + "@"
                    + p.get("yearscope");
            if (!seqKey.equals(newSeqKey)) {
                i++;
                seqKey = newSeqKey;
            }
            newEntryObj.set("seq", i);
        }
        dyn.set("periodtxt", sb.toString());
    }

    /**
     * 分组数据校验
     */
    private void checkeffectivedate(JSONObject data) {

        // An entry with both applytype and yearscope empty is skipped; one with only one of them
        // fails. Year and period are optional, but a given number must resolve in the model.
        JSONArray effectiveJson = data.getJSONArray("effective");
        List<Map<String, Object>> effectivedate = new ArrayList<>(effectiveJson == null ? 0 : effectiveJson.size());
        if (effectiveJson != null) {
            String modelNum = MemberReader.findModelNumberById(modelId);
            for (Object entryJson : effectiveJson) {
                Map<String, Object> effectivedateMap = new HashMap<>();
                Object applytype = ((JSONObject) entryJson).get("applytype");
                Object yearscope = ((JSONObject) entryJson).get("yearscope");


                if (ObjectUtils.isEmpty(applytype) && ObjectUtils.isEmpty(yearscope)) {
                    continue;
                } else if (ObjectUtils.isEmpty(applytype) || ObjectUtils.isEmpty(yearscope)) {

                    throw new KDBizException(
                            ResManager.loadKDString("分组名称，财年范围不能为空。", "CheckUpChkImportPlugin_12",
                                    "fi-bcm-formplugin", new Object[0]));
                }
                effectivedateMap.put("applytype", applytype);
                effectivedateMap.put("yearscope", yearscope);
                JSONObject yearJson = (JSONObject) ((JSONObject) entryJson).get("effectiveyear");
                JSONObject periodJson = (JSONObject) ((JSONObject) entryJson).get("effectiveperiod");
                IDNumberTreeNode year = null;
                IDNumberTreeNode period = null;

                if (yearJson != null) {
                    year = MemberReader.findFyMemberByNum(modelNum, yearJson.getString("number"));
                    if (year == IDNumberTreeNode.NotFoundTreeNode) {
                        throw new KDBizException(
                                ResManager.loadKDString("财年编码不存在", "CheckUpChkImportPlugin_13",
                                        "fi-bcm-formplugin", new Object[0]));
                    }
                    effectivedateMap.put("effectiveyear", year);
                }
                if (periodJson != null) {
                    period = MemberReader.findPeriodMemberByNum(modelNum,
                            periodJson.getString("number"));
                    if (period == IDNumberTreeNode.NotFoundTreeNode) {

                        throw new KDBizException(
                                ResManager.loadKDString("期间编码不存在。", "CheckUpChkImportPlugin_14",
                                        "fi-bcm-formplugin", new Object[0]));
                    }
                    effectivedateMap.put("effectiveperiod", period);
                }
                effectivedate.add(effectivedateMap);
            }
        }
        // Always stored, as an empty list when the row has no effective entries.
        data.put("effectivedate", effectivedate);
    }


    /**
     * 编码勾稽校验范围解析 处理其中的成员简单类型情况
     */
    private void parseVRangeStr2MemList(String vrangetxt, long modelId, JSONObject data) {
        // Text looks like Key:bound[member],bound[member];... with spaces removed. ValidEntities
        // and InvalidEntities both map to the entity dimension, with limittype "1" and "2"; other
        // keys get "1". A bracketed value containing a colon is a defined-property value,
        // otherwise a dimension member.
        if (org.apache.commons.lang3.StringUtils.isEmpty(vrangetxt)) {
            return;
        }
        vrangetxt = vrangetxt.replace(" ", "");
        int index = vrangetxt.indexOf(':');
        if (index == -1) {
            return;
        }
        List<Map<String, Object>> rangeDimList = new ArrayList<>(10);
        Map<String, DynamicObject> dimNum2DimMap = MemberReader.getDimDyoByModelId(modelId);
        String modelnum = MemberReader.findModelNumberById(modelId);
        Map<String, String> dimShortNum2NumMap = MemberReader.getDimensionShortNumber2NumberMap(modelnum);
        String[] dimArray = vrangetxt.split(";");
        for (String dimstr : dimArray) {
            int indexOf = dimstr.indexOf(":");
            if (indexOf == -1) {
                throw new KDBizException(
                        ResManager.loadKDString("“编码勾稽校验范围”不符合规范，请检查。",
                                "CheckUpChkImportPlugin_43", "fi-bcm-formplugin", new Object[0]));
            }
            String dimShortnumber = dimstr.substring(0, indexOf);
            // The limit type is taken from the key before ValidEntities or InvalidEntities is
            // replaced by the entity short number.
            String limitType = "InvalidEntities".equals(dimShortnumber) ? "2" : "1";
            if ("ValidEntities".equals(dimShortnumber) || "InvalidEntities".equals(dimShortnumber)) {
                dimShortnumber =  DimTypesEnum.ENTITY.getShortNumber();
            }
            if (!dimShortNum2NumMap.containsKey(dimShortnumber)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("体系中不存在维度简码为%s的维度。", "CheckUpChkImportPlugin_40",
                                "fi-bcm-formplugin", new Object[0]),
                        dimShortnumber));
            }
            String dimmembertxt = dimstr.substring(dimstr.indexOf(":") + 1);
            String[] memberArray = dimmembertxt.split(",");
            for (String memberStr : memberArray) {
                Map<String, Object> chkMemEntry = new HashMap<>(16);
                DynamicObject dimension = dimNum2DimMap.get(dimShortNum2NumMap.get(dimShortnumber));
                // The member number is the text between the first [ and the first ] of each
                // comma-separated part.
                String memberNumber = memberStr.substring(memberStr.indexOf("[") + 1, memberStr.indexOf("]"));
                chkMemEntry.put("dimension", dimension.get("id"));
                String membBoundType;
                if (!memberNumber.contains(":")) {
                    IDNumberTreeNode member =
                            MemberReader.findMemberByNumber(modelnum, dimension.getString("number"), memberNumber);
                    // An id of -1 is how a missing member is reported by findMemberByNumber.
                    if (member.getId() == -1) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("%1$s维度中不存在编码为%2$s的维度成员。",
                                                "CheckUpChkImportPlugin_41", "fi-bcm-formplugin", new Object[0]),
                                        dimension.get("number"), memberNumber));
                    }
                    // Entity members must lie under the creating org unless that org is the Entity
                    // root or the member itself. The check passes when any of the member's long
                    // numbers (its own or a shared node's) contains !org!, e.g. Entity!E01!E0101
                    // passes for org E01.
                    if (dimShortnumber
                            .equals(DimTypesEnum.ENTITY.getShortNumber()) && data.getJSONObject("org").get("number") != null) {
                        String longNumber = member.getLongNumber();
                        String createOrg = data.getJSONObject("org").get("number").toString();
                        if(!DimTypesEnum.ENTITY.getNumber().equals(createOrg) && !memberNumber.equals(createOrg)){
                            List<String> longNums = new ArrayList<>(10);
                            longNums.add(longNumber);
                            member.getShareNodes().forEach(node -> {
                                longNums.add(node.getLongNumber());
                            });
                            if(longNums.stream().noneMatch(num -> num.contains("!"+createOrg+"!"))){
                                throw new KDBizException(
                                        String.format(ResManager.loadKDString("%1$s维度中编码为%2$s的维度成员不在创建组织%3$s下。",
                                                        "CheckUpChkImportPlugin_49", "fi-bcm-formplugin", new Object[0]),
                                                dimension.get("number"), memberNumber,createOrg));
                            }
                        }
                    }
                    membBoundType = ChkMemberTypeEnum.DIMENSION.getMemberType();
                    chkMemEntry.put("memberid", member.getId());
                    chkMemEntry.put("membname", member.getName());
                    chkMemEntry.put("membnumber", member.getNumber());
                } else {
                    membBoundType = ChkMemberTypeEnum.PROPERTY.getMemberType();
                    // Only the part after the colon is looked up, by number among this model's
                    // defined-property values; the owning property is then taken from the value's
                    // propertyid.
                    memberNumber = memberNumber.substring(memberNumber.indexOf(":") + 1);
                    DynamicObject member = QueryServiceHelper.queryOne("bcm_definedpropertyvalue",
                            "id,propertyid,name,number", new QFilter[]{
                                    new QFilter("model", QCP.equals,modelId)
                                    , new QFilter("number", QCP.equals, memberNumber)});
                    if (member == null) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("%1$s维度中没有编码为%2$s的自定义属性成员。",
                                                "CheckUpChkImportPlugin_48", "fi-bcm-formplugin", new Object[0]),
                                        dimension.get("number"), memberNumber));
                    }
                    DynamicObject custProp =
                            QueryServiceHelper.queryOne("bcm_definedproperty",
                                    "id,name,number",
                                    new QFilter("id",QCP.equals,member.getLong("propertyid")).toArray());
                    chkMemEntry.put("memberid", member.getLong("id"));
                    chkMemEntry.put("propertyid", member.getLong("propertyid"));
                    // Name and number are stored as property:value pairs, which later feed the
                    // range text.
                    chkMemEntry.put("membname", custProp.getString("name") + ":" + member.getString("name"));
                    chkMemEntry.put("membnumber", custProp.getString("number") + ":"
                            + member.getString("number"));
                }
                // The bound is derived from the text before [ by covertRangeNumber.
                chkMemEntry.put("membbound",
                        MemberRangeUtil.covertRangeNumber(memberStr.substring(0, memberStr.indexOf("["))));
                chkMemEntry.put("limittype", limitType);
                chkMemEntry.put("membboundtype", membBoundType);
                rangeDimList.add(chkMemEntry);
            }
        }
        // Stored for setRangeDimData and buildRangeTxt.
        data.put("vrangeDimList", rangeDimList);
    }

    /**
     * 编码勾稽候选维度范围解析
     */
    private void parseVDimStr2MemMap(String vfixdimtxt, long modelId, JSONObject data) {
        // Produces dimension id to (member id to properties); null text or text without a colon
        // leaves vfixDimMap absent. Unlike range parsing, spaces are not removed and no entity
        // alias keys are mapped.
        if (vfixdimtxt == null) {
            return;
        }
        int index = vfixdimtxt.indexOf(':');

        if (index == -1) {
            return;
        }
        Map<Long, Map<Long, Map<String, Object>>> vfixDimMap = new HashMap<>(16);
        Map<String, DynamicObject> dimNum2DimMap = MemberReader.getDimDyoByModelId(modelId);
        String modelnum = MemberReader.findModelNumberById(modelId);
        Map<String, String> dimShortNum2NumMap = MemberReader.getDimensionShortNumber2NumberMap(modelnum);

        String[] dimArray = vfixdimtxt.split(";");
        for (String dimstr : dimArray) {
            int indexOf = dimstr.indexOf(":");
            if (indexOf == -1) {
                throw new KDBizException(
                        ResManager.loadKDString("“编码公式适用维度”不符合规范，请检查。",
                                "CheckUpChkImportPlugin_42", "fi-bcm-formplugin", new Object[0]));
            }
            String dimShortnumber = dimstr.substring(0, indexOf);
            if (!dimShortNum2NumMap.containsKey(dimShortnumber)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("体系中不存在维度简码为%s的维度。", "CheckUpChkImportPlugin_40",
                                "fi-bcm-formplugin", new Object[0]),
                        dimShortnumber));
            }
            String dimmembertxt = dimstr.substring(dimstr.indexOf(":") + 1);
            DynamicObject dimension = dimNum2DimMap.get(dimShortNum2NumMap.get(dimShortnumber));
            String[] memberArray = dimmembertxt.split(",");

            // Keyed by member or property-value id, so a member listed twice in one dimension
            // keeps only its last bound.
            HashMap<Long, Map<String, Object>> map = new HashMap<>();
            for (String memberStr : memberArray) {
                Map<String, Object> chkMemEntry = new HashMap<>(16);
                String memberNumber = memberStr.substring(memberStr.indexOf("[") + 1, memberStr.indexOf("]"));
                if (!memberNumber.contains(":")) {
                    IDNumberTreeNode member =
                            MemberReader.findMemberByNumber(modelnum, dimension.getString("number"), memberNumber);
                    if (member.getId() == -1) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("%1$s维度中不存在编码为%2$s的维度成员。",
                                                "CheckUpChkImportPlugin_41", "fi-bcm-formplugin", new Object[0]),
                                        dimension.get("number"), memberNumber));
                    }
                    chkMemEntry.put("number", member.getNumber());
                    chkMemEntry.put("name", member.getName());
                    chkMemEntry.put("membbound",
                            MemberRangeUtil.covertRangeNumber(memberStr.substring(0, memberStr.indexOf("["))));
                    chkMemEntry.put("membboundtype", ChkMemberTypeEnum.DIMENSION.getMemberType());
                    map.put(member.getId(), chkMemEntry);
                } else {
                    memberNumber = memberNumber.substring(memberNumber.indexOf(":") + 1);
                    DynamicObject member = QueryServiceHelper.queryOne("bcm_definedpropertyvalue",
                            "id,propertyid,name,number", new QFilter[]{
                                    new QFilter("model", QCP.equals, modelId),
                                    new QFilter("number", QCP.equals, memberNumber)});
                    if (member == null) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("%1$s维度中没有编码为%2$s的自定义属性成员。",
                                                "CheckUpChkImportPlugin_48", "fi-bcm-formplugin", new Object[0]),
                                        dimension.get("number"), memberNumber));
                    }
                    DynamicObject custProp =
                            QueryServiceHelper.queryOne("bcm_definedproperty",
                                    "id,name,number", new QFilter("id", QCP.equals,
                                            member.getLong("propertyid")).toArray());
                    chkMemEntry.put("number", custProp.getString("number") + ":"
                            + member.getString("number"));
                    chkMemEntry.put("name", custProp.getString("name") + ":" + member.getString("name"));

                    chkMemEntry.put("membbound",
                            MemberRangeUtil.covertRangeNumber(memberStr.substring(0, memberStr.indexOf("["))));
                    chkMemEntry.put("membboundtype", ChkMemberTypeEnum.PROPERTY.getMemberType());
                    chkMemEntry.put("propertyid", member.getLong("propertyid"));
                    map.put(member.getLong("id"), chkMemEntry);
                }
            }
            // A dimension key repeated in the text replaces its earlier member map.
            vfixDimMap.put(dimension.getLong("id"), map);
        }

        data.put("vfixDimMap", vfixDimMap);
    }

    /**
     * Moves one dimension's segment, found by its localized name, from fixdimtxt into rangetxt: an
     * existing segment found after the first character is replaced, otherwise the segment is
     * appended. The segment is then removed from fixdimtxt.
     */
    private void changeTxt(Map<String, Object> data, int type) {
        String rangetxt = (String) data.get("rangetxt");
        String fixdimtxt = (String) data.get("fixdimtxt");
        String dimName;
        if (type == 0) {
            dimName = ResManager.loadKDString("情景", "CheckUpChkImportPlugin_26", "fi-bcm-formplugin", new Object[0]);
        } else {
            dimName = ResManager.loadKDString("过程", "CheckUpChkImportPlugin_28", "fi-bcm-formplugin", new Object[0]);
        }
        //取维度名称的字符位置
        int rgBegin = rangetxt.indexOf(dimName);
        // 定位下一个：的位置
        int nextDimIndex = rangetxt.indexOf(":", rgBegin + dimName.length() + 1) + 1;
        // 需要获取的位置信息
        int rgEnd;
        if (rgBegin > 0 && nextDimIndex > 0) {
            String subTxt = rangetxt.substring(rgBegin, nextDimIndex);
            // 找出距离最后的;多的:数量
            int offset = subTxt.lastIndexOf(":") - subTxt.lastIndexOf(";");
            rgEnd = nextDimIndex - (offset);
        } else {
            rgEnd = rangetxt.length();
        }
        int fdBegin = fixdimtxt.indexOf(dimName);
        // Example: in 情景:A;过程:B; the next colon after 情景 is at 7, giving 8; subTxt 情景:A;过程: has
        // last colon 7 and last semicolon 4, offset 3, so the segment is 0..5, i.e. 情景:A;. For 过程
        // no colon follows, so it runs to the end.
        nextDimIndex = fixdimtxt.indexOf(":", fdBegin + dimName.length() + 1) + 1;
        int fdEnd ;
        if (nextDimIndex > 0) {
            String subTxt = fixdimtxt.substring(fdBegin, nextDimIndex);
            // 找出距离最后的;多的:数量
            int offset = subTxt.lastIndexOf(":") - subTxt.lastIndexOf(";");
            fdEnd = nextDimIndex - (offset);
        } else {
            fdEnd = fixdimtxt.length();
        }
        // 将维度文本进行替换操作
        if (rgBegin > 0) {
            rangetxt = rangetxt.replace(rangetxt.substring(rgBegin, rgEnd), fixdimtxt.substring(fdBegin, fdEnd));
        } else {
            rangetxt = rangetxt + fixdimtxt.substring(fdBegin, fdEnd);
        }
        fixdimtxt = fixdimtxt.replace(fixdimtxt.substring(fdBegin, fdEnd), "");
        data.put("rangetxt", rangetxt);
        data.put("fixdimtxt", fixdimtxt);
    }


    /**
     * 去除公式中的"@TMP."参数
     */
    private String cutTmp(String rightFormular) {
        // cutStr is applied until no "@TMP. marker remains.
        while (rightFormular.contains("\"@TMP.")) {
            rightFormular = cutStr(rightFormular, "\"@TMP.");
        }
        return rightFormular;
    }

    /**
     * 将字段截取
     */
    private String cutStr(String r, String string) {
        // Removes one quoted "@TMP." argument together with one adjacent comma, e.g. f("@TMP.a",b)
        // becomes f(b) by dropping the following comma, and f(b,"@TMP.a") becomes f(b) by dropping
        // the preceding comma instead.
        int i;
        int j;
        String tmp;
        if (r.contains(string)) {
            i = r.indexOf(string);
            j = i + 1;
            // j scans from just after the opening quote to the closing quote of the marker's
            // string.
            while (j < r.length() && r.charAt(j) != '"') {
                j++;
            }
            j++;
            if (r.charAt(j) != ',') {
                i--;
            } else {
                j++;
            }
            r.substring(i + string.length(), j - 2);
            tmp = r.substring(0, i) + r.substring(j, r.length());
            if (tmp.contains(string)) {
                return cutStr(tmp, string);
            }
            return tmp;
        }
        return r;
    }

    private void setMultitemplateData(DynamicObject dyn, List<Long> multitemplates) {
        // A null or empty list leaves any stored entries untouched; otherwise the entries are
        // replaced by one per id in fbasedataid_id.
        if (CollectionUtils.isEmpty(multitemplates)) {
            return;
        }
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("multitemplate");
        // 为了防止数据积累 时间长了导致数据累积，再导入前需要将数据清空
        if (!entry.isEmpty()) {
            entry.clear();
        }
        multitemplates.forEach(multitemplate -> {
            DynamicObject newEntryObj = entry.addNew();
            newEntryObj.set("fbasedataid_id", multitemplate);
        });
    }

    private void setMulCslSchemeData(DynamicObject dyn, List<Long> mulCslSchemes) {
        // Same rule as the template entries: nothing given keeps the stored schemes, otherwise
        // they are replaced.
        if (CollectionUtils.isEmpty(mulCslSchemes)) {
            return;
        }
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("mulcslscheme");
        if (!entry.isEmpty()) {
            entry.clear();
        }
        mulCslSchemes.forEach(mulCslScheme -> {
            DynamicObject newEntryObj = entry.addNew();
            newEntryObj.set("fbasedataid_id", mulCslScheme);
        });
    }

    private void setMulStageData(DynamicObject dyn, List<Long> mulStages) {
        // Same rule for stages: nothing given keeps the stored stages, otherwise they are
        // replaced.
        if (CollectionUtils.isEmpty(mulStages)) {
            return;
        }
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("mulstage");
        if (!entry.isEmpty()) {
            entry.clear();
        }
        mulStages.forEach(mulStage -> {
            DynamicObject newEntryObj = entry.addNew();
            newEntryObj.set("fbasedataid_id", mulStage);
        });
    }

    /**
     * 编码勾稽候选维度
     */
    private String buildMtxt(Map<Long, Map<Long, Map<String, Object>>> dimMap) {
        // Per dimension writes number-name@{, then members as number-name, adding
        // @bound-number-bound-name unless the bound is VALUE_10 or has an empty number, separated
        // by semicolons, closed by }; and a space. The entity dimension uses its short number and
        // enum name, e.g. X-Name@{M1-Mem}; for one member at VALUE_10.
        if (dimMap == null) {
            return "";
        }
        StringBuilder rangeTxt = new StringBuilder();
        dimMap.forEach((dimensionId, dimPropertyMap) -> {
            String dimNum = MemberReader.getDimensionNumById(dimensionId);
            String dimName = MemberReader.getDimensionNameById(dimensionId);
            if(DimTypesEnum.ENTITY.getNumber().equals(dimNum)){
                rangeTxt.append(DimTypesEnum.ENTITY.getShortNumber()).append("-").append(DimTypesEnum.ENTITY.getName()).append("@{");
            } else {
                rangeTxt.append(dimNum).append("-").append(dimName).append("@{");
            }
            dimPropertyMap.forEach((k, v) -> {
                String number = v.get("number").toString();
                String name = v.get("name").toString();
                int scope = Integer.parseInt(v.get("membbound").toString());
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(scope);
                if (scope == RangeEnum.VALUE_10.getValue() || "".equals(rangeEnum.getNumber())) {
                    rangeTxt.append(number).append("-").append(name);
                } else {
                    rangeTxt.append(number).append("-").append(name).append("@").append(rangeEnum.getNumber())
                            .append("-").append(rangeEnum.getName());
                }
                rangeTxt.append(";");
            });
            // deleteCharAt drops the last member's trailing semicolon; for a dimension with no
            // members it would drop the opening brace instead.
            if (rangeTxt.length() > 0) {
                rangeTxt.deleteCharAt(rangeTxt.length() - 1).append("};").append(' ');
            }
        });
        return rangeTxt.toString();
    }

    /**
     * 编码勾稽校验范围
     */
    private String buildRangeTxt(List<Map<String, Object>> rangMemList) {
        StringBuilder rangetxt = new StringBuilder();
        StringBuilder entityRangetxt = new StringBuilder();
        StringBuilder excludeEntityRangetxt = new StringBuilder();
        StringBuilder processRangetxt = new StringBuilder();


        Map<String, List<Map<String, Object>>> dim2RangListMap =
                rangMemList.stream().collect(Collectors.groupingBy(m -> m.get("dimension") + (String) m.get("limittype")));
        dim2RangListMap.forEach((k, rangeMap) -> {
            long dimensionId = Long.parseLong(k.substring(0, k.length() - 1));
            // The last character is read as the limit type, so this parsing relies on
            // single-character limit types.
            int limitType = Integer.parseInt(k.substring(k.length() - 1));
            String dimNum = MemberReader.getDimensionNumById(dimensionId);
            if(DimTypesEnum.ENTITY.getNumber().equals(dimNum)){
                if(limitType != 1){
                    appendByDim(excludeEntityRangetxt, rangeMap, limitType, dimNum);
                } else {
                    appendByDim(entityRangetxt, rangeMap, limitType, dimNum);
                }
            }  else if(DimTypesEnum.SCENARIO.getNumber().equals(dimNum)){
                appendByDim(rangetxt, rangeMap, limitType, dimNum);
            } else if(DimTypesEnum.PROCESS.getNumber().equals(dimNum)){
                appendByDim(processRangetxt, rangeMap, limitType, dimNum);
            }
        });
        // Output order is scenario, then inbound entity, then excluded entity, then process;
        // ranges of other dimensions are left out of this text.
        return rangetxt.append(entityRangetxt).append(excludeEntityRangetxt).append(processRangetxt).toString();
    }

    private void appendByDim(StringBuilder singleRangetxt, List<Map<String, Object>> rangeMap, int limitType, String dimNum) {
        // Each group is written as the label convertDim2ChkRange gives, a colon, the comma-joined
        // member range strings, then a semicolon and a space.
        singleRangetxt.append(CheckedSettingUtil.convertDim2ChkRange(dimNum,limitType))
                .append(":");
        List<String> membList = new ArrayList<>(rangeMap.size());
        rangeMap.forEach(r -> {
            String membstr = MemberRangeUtil.getMemberRangeStr(r.get("membname").toString(), (int) r.get("membbound"));
            membList.add(membstr);
        });
        singleRangetxt.append(String.join(",", membList)).append(";").append(' ');
    }

    private String bulidFixDimTxt(Map<Long, Map<Long, Map<String, Object>>> dimMap) {
        // Writes dimension name, colon, comma-joined member range strings and a semicolon per
        // dimension, without the space used in the range text.
        StringBuilder fixdimTxt = new StringBuilder();
        if (dimMap == null) {
            return "";
        }
        dimMap.forEach((dimensionId, membMap) -> {
            String dimName = MemberReader.getDimensionNameById(dimensionId);
            fixdimTxt.append(dimName).append(":");
            List<String> membList = new ArrayList<>(membMap.size());
            membMap.forEach((k, v) -> {
                String membstr = MemberRangeUtil.getMemberRangeStr(v.get("name").toString(), (int) v.get("membbound"));
                membList.add(membstr);
            });
            fixdimTxt.append(String.join(",", membList)).append(";");
        });
        return fixdimTxt.toString();
    }


    /**
     * 获取绑定了适用组织视图的节点
     */
    private IDNumberTreeNode getOrgByNumberAndCslscheme(String number, String cslschemeNumber, long modelId) {
        // The root number Entity needs no scheme; any other number without one is reported as not
        // found. When the main node's cslscheme differs, a shared node with the matching scheme is
        // searched, falling back to the sentinel.
        if (StringUtils.isEmpty(cslschemeNumber) && !"Entity".equals(number)) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), number);
        if (IDNumberTreeNode.NotFoundTreeNode != org && !"Entity".equals(number) && !cslschemeNumber
                .equals(org.getProperty("cslscheme").toString())) {
            return org.getShareNodes().stream()
                    .filter(o -> cslschemeNumber.equals(o.getProperty("cslscheme").toString()))
                    .findAny()
                    .orElse(IDNumberTreeNode.NotFoundTreeNode);
        }
        return org;
    }


    /**
     * 按模板编码取版本号为1的模板ID，否则取版本号最大的模板ID
     */
    private Map<String, Long> templateNumber2FirstVersionId(List<DynamicObject> dys) {
        // Versions are sorted ascending per number; if the lowest is 1 that one is chosen,
        // otherwise the highest, e.g. versions 2,3,5 choose 5 and versions 1,2 choose 1.
        Map<String, Long> templateNumber2FirstVersionId = new HashMap<>();
        Map<String, List<DynamicObject>> map =
                dys.stream().collect(Collectors.groupingBy(dy -> dy.getString("number")));
        map.forEach((number, list) ->
                list.sort(Comparator.comparingInt(dy -> dy.getInt("versionnumber"))));
        // 判断该版本是否为第一版本
        map.forEach((number, list) -> {
            if (1 == list.get(0).getInt("versionnumber")) {
                templateNumber2FirstVersionId.put(number, list.get(0).getLong("id"));
            } else {
                templateNumber2FirstVersionId.put(number, list.get(list.size() - 1).getLong("id"));
            }
        });
        return templateNumber2FirstVersionId;
    }


    private QFilter[] getUniqueFilters(ImportBillData rowdata) {

        JSONObject data = rowdata.getData();
        QFilter qf;
        // A record matches on model and number together, so the same number in another model
        // counts as new.
        QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
        qf = new QFilter("number", QCP.equals, data.getString("number"));
        return  new QFilter[]{modelFilter, qf};
    }


    private DynamicObjectCollection getDimensions(Long modelId) {
        // Dimension number and short number of the model, cached under a model-specific key.
        return (DynamicObjectCollection) ThreadCache.get("chk_importbcm_dimension" + modelId, () -> {
            return QueryServiceHelper.query("bcm_dimension", "number,shortnumber",
                    new QFilter[]{new QFilter("model", QCP.equals, modelId)});
        });
    }


    private List<DynamicObject> getTemplates(Set<String> templateNumbers, Long modelId) {
        DynamicObjectCollection templates = getTemplates();
        // Templates of type MSN or OTHERWP are excluded, so their numbers are reported as missing
        // by checkMulTemplate.
        return templates.stream().filter(dy -> {
            boolean isAllowedType =
                    !String.valueOf(TemplateTypeEnum.MSN.getType()).equals(dy.getString("templatetype")) &&
                            !String.valueOf(TemplateTypeEnum.OTHERWP.getType()).equals(dy.getString("templatetype"));
            return templateNumbers.contains(dy.getString("number")) && isAllowedType;
        }).collect(Collectors.toList());
    }

    private DynamicObjectCollection getTemplates() {

        // All templates of the model with type, number, name, id and version, queried once per
        // cache key and shared by template validation and formula translation.
        return (DynamicObjectCollection) ThreadCache.get("chk_importbcm_templateentity" + modelId, () -> {
            return QueryServiceHelper.query("bcm_templateentity",
                    "templatetype,number,name,id,versionnumber", new QFilter[]{
                            new QFilter("model", QCP.equals, modelId)});
        });
    }


    private DynamicObjectCollection getCslSchemes() {
        // Schemes are limited to the model's Entity dimension; the filter is built on each call,
        // but the query runs only when the cache is empty.
        QFilter qFilter = new QFilter("model", QCP.equals, modelId)
                .and("dimension",QCP.equals, MemberReader.getDimensionIdByNum(modelId,"Entity"));
        return (DynamicObjectCollection) ThreadCache.get("chk_importbcm_cslscheme" + modelId, () -> {
            return QueryServiceHelper.query("bcm_cslscheme", "number,name,id", new QFilter[]{qFilter});
        });
    }


    private List<DynamicObject> getCslSchemes(Set<String> cslSchemeNumbers, Long modelId) {
        // Filters the cached scheme list by number.
        DynamicObjectCollection cslSchemes = getCslSchemes();
        return cslSchemes.stream().filter(dy -> cslSchemeNumbers.contains(dy.getString("number"))).collect(Collectors.toList());
    }

    private List<DynamicObject> getStages(Set<String> stagesNumbers, Long modelId) {
        // Filters the cached stage list by number.
        DynamicObjectCollection stages = getStages();
        return stages.stream().filter(dy -> stagesNumbers.contains(dy.getString("number"))).collect(Collectors.toList());
    }

    private DynamicObjectCollection getStages() {
        // Stages are the model's bcm_datalockscene records, cached per model.
        return (DynamicObjectCollection) ThreadCache.get("chk_importbcm_datalockscene" + modelId, () -> {
            return QueryServiceHelper.query("bcm_datalockscene", "id,number,name",
                    new QFilter[]{new QFilter("model", QCP.equals, modelId)});
        });
    }

    private DynamicObject getDimSetting() {
        // Display setting of the model, cached so formula translation in buildDyn doesn't query it
        // per row.
        return (DynamicObject) ThreadCache.get("chk_importbcm_chkdisplaysetting" + modelId + "getDimSetting", () -> ChkCheckServiceHelper.getDimSetting(new QFilter("model", QCP.equals, modelId)));
    }

    private List<String> getDimNumberList() {
        // The list is filled by the getDimSetting overload that takes a target list and is cached
        // under its own key suffix.
        return (List<String>) ThreadCache.get("chk_importbcm_chkdisplaysetting" + modelId + "getDimNumberList", () -> {
            List<String> dimNumberList = new ArrayList<>();
            ChkCheckServiceHelper.getDimSetting(new QFilter("model", QCP.equals, modelId), dimNumberList);
            return dimNumberList;
        });
    }

}
