package kd.fi.bcm.business.papertemplate;

import java.io.ObjectInputFilter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Imports paper templates (bcm_papertemplate) of one kind from the text of an import file: each template
 * goes into the catalog, disabled, as the other template imports store them. A template whose number and
 * version the model already has fails; one whose number the model has under another version joins that
 * template's group as a new version, whose effective dates the user still has to set; another starts a
 * group of its own, used in the scenario of the import.
 */
public class PaperTmplImporter {

    private static final String ENTITY = "bcm_papertemplate";

    /** Fields the import sets itself rather than taking them from the file. */
    private static final Set<String> OWN_FIELDS = new HashSet<>(Arrays.asList("id", "model", "number", "name",
            "versionnumber", "group", "templatecatalog", "templatetype", "type", "status", "sequence", "creator",
            "createtime", "modifier", "modifytime"));

    /**
     * The classes an import file may hold: the list of templates, their values by field and the JDK types
     * of a row's values; a file naming any other class is refused while it is read.
     */
    public static final ObjectInputFilter FILE_CLASSES = ObjectInputFilter.Config.createFilter(ObjectSerialUtil.VALUE_CLASSES
            + "kd.fi.bcm.business.papertemplate.PaperTemplateExportModel;"
            + "kd.fi.bcm.business.innertrade.model.IntrTemplate;kd.fi.bcm.business.invest.model.InvTemplate;!*");

    /** The version dates, set again by the user on a template that joins a group. */
    private static final Set<String> VERSION_DATES = new HashSet<>(Arrays.asList("effectivedate", "expiringdate"));

    private PaperTmplImporter() {
    }

    public static PaperTmplImportResult importTmpls(long modelId, Long sceneId, Long catalogId, String content,
            Map<String, String> numberMap, Class<? extends PaperTemplateExportModel> kind, TemplateCatalogEnum catalogType) {
        List<?> tmpls = readFile(content, kind);
        String type = catalogType.getTemplatetype();
        PaperTmplImportResult result = new PaperTmplImportResult();
        for (Object item : tmpls) {
            PaperTemplateExportModel tmpl = (PaperTemplateExportModel) item;
            String number = numberMap == null ? null : numberMap.get(tmpl.getNumber() + "_" + tmpl.getVersionNumber());
            number = number == null || number.trim().isEmpty() ? tmpl.getNumber() : number.trim();
            PaperTmplImportInfo info = new PaperTmplImportInfo(number, tmpl.getName(), tmpl.getVersionNumber());
            DynamicObjectCollection versions = QueryServiceHelper.query(ENTITY, "id,group,versionnumber,sequence",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number),
                            new QFilter("type", "=", type)});
            BigDecimal version = new BigDecimal(tmpl.getVersionNumber());
            if (versions.stream().anyMatch(v -> v.getBigDecimal("versionnumber") != null
                    && v.getBigDecimal("versionnumber").compareTo(version) == 0)) {
                info.setFailMsg(ResManager.loadKDString("体系中已存在该编码、该版本的模板。", "PaperTmplImporter_0", "fi-bcm-business"));
                result.getFailTmpls().add(info);
                continue;
            }
            boolean joinsGroup = !versions.isEmpty();
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            tmpl.getValues().forEach((field, value) -> {
                if (!OWN_FIELDS.contains(field) && !(joinsGroup && VERSION_DATES.contains(field))) {
                    row.set(field, value);
                }
            });
            long group = joinsGroup ? versions.get(0).getLong("group") : GlobalIdUtil.genGlobalLongId();
            row.set("model", modelId);
            row.set("number", number);
            row.set("name", tmpl.getName());
            row.set("versionnumber", version);
            row.set("group", group);
            row.set("templatecatalog", catalogId);
            row.set("templatetype", type);
            row.set("type", type);
            row.set("status", PaperTemplateStatusEnum.DISABLE.getStatusValue());
            row.set("sequence", joinsGroup ? versions.get(0).getInt("sequence") : nextSequence(modelId, type));
            Date now = new Date();
            row.set("creator", RequestContext.get().getCurrUserId());
            row.set("createtime", now);
            row.set("modifier", RequestContext.get().getCurrUserId());
            row.set("modifytime", now);
            SaveServiceHelper.save(new DynamicObject[]{row});
            if (joinsGroup) {
                result.getNeedUpdateTmpls().add(info);
            } else if (sceneId != null && sceneId != 0L) {
                DynamicObject scene = BusinessDataServiceHelper.newDynamicObject("bcm_tmplscenario");
                scene.set("model", modelId);
                scene.set("groupid", group);
                scene.set("scenario", sceneId);
                scene.set("isexcept", false);
                scene.set("type", type);
                SaveServiceHelper.save(new DynamicObject[]{scene});
            }
            result.getSuccessTmpls().add(info);
        }
        return result;
    }

    /** The templates of the file's text; a text that is not a list of templates of the kind is refused. */
    private static List<?> readFile(String content, Class<? extends PaperTemplateExportModel> kind) {
        Object read;
        try {
            read = ObjectSerialUtil.deSerializedBytes(content == null ? null : content.trim(), FILE_CLASSES);
        } catch (RuntimeException e) {
            read = null;
        }
        if (!(read instanceof List) || ((List<?>) read).stream().anyMatch(t -> !kind.isInstance(t))) {
            throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。", "PaperTmplImporter_1", "fi-bcm-business"));
        }
        return (List<?>) read;
    }

    private static int nextSequence(long modelId, String type) {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "sequence",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("type", "=", type)})) {
            max = Math.max(max, row.getInt("sequence"));
        }
        return max + 1;
    }
}
