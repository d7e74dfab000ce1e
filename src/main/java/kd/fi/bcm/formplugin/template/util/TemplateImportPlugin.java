/*
 * Imports templates or cell formulas from an uploaded file into a model. An upload stores the
 * temporary file's url in the page cache; the OK button reads that file as UTF-8 text and,
 * according to the importFormulas parameter, hands it to the formula or the template import, then
 * closes the dialog. The upload must come before OK, and removing the attachment clears the stored
 * url again.
 */
package kd.fi.bcm.formplugin.template.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.language.SpreadLanguageService;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.io.IOUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The template import dialog (bcm_templateimport, opened by the template list with modelid, templatecatalog and
 * importFormulas): reads back a file of TemplateExportPlugin.export. Templates (the serialized models) are saved into
 * the model and catalog, over the model's template of the same number and version, with their multi-language cell
 * texts (not their report data schemes); formulas (the YAML) go onto the cells of the model's template of each number
 * and version.
 */
public class TemplateImportPlugin extends AbstractBaseFormPlugin implements UploadListener {
    private static final String BTNOK = "btnok";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * Page cache key shared by afterUpload (sets it), afterRemove (removes it) and click (reads
     * it).
     */
    private static final String CACHEKEY_FILE_URL = "file_url";
    private static final String ENTITY = "bcm_templateentity";

    /**
     * The classes a templates file holds: the template models, the data entity objects of their fields with their
     * types and properties, their report data schemes (JSON) and the JDK types of the values; a file naming any other
     * class is refused while it is read.
     */
    private static final ObjectInputFilter FILE_CLASSES = ObjectInputFilter.Config.createFilter("kd.fi.bcm.business.template.model.*;"
            + "kd.fi.bcm.business.scheme.Dimension;kd.bos.dataentity.entity.*;kd.bos.dataentity.metadata.**;kd.bos.entity.*;"
            + "kd.bos.entity.property.*;com.alibaba.fastjson.JSONArray;com.alibaba.fastjson.JSONObject;"
            + ObjectSerialUtil.VALUE_CLASSES + "!*");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTNOK);
        // The panel reports uploads and removals to afterUpload and afterRemove of this plugin.
        AttachmentPanel attach = getControl(ATTACHMENTPANELAP);
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicks on any other button are passed on to the base class only; only OK imports.
        if (!BTNOK.equals(((Button) evt.getSource()).getKey())) {
            return;
        }
        String fileUrl = getPageCache().get(CACHEKEY_FILE_URL);
        // Without an upload nothing is read, and the dialog stays open with the message.
        if (fileUrl == null) {
            throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "TemplateImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        String text;
        // The stream is closed by try-with-resources; the whole file is held in memory as one
        // string.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl)) {
            text = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("IO异常", "TemplateImportPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        long modelId = LongUtil.toLong(getFormCustomParam("modelid"));
        // Only a parameter that is exactly Boolean TRUE selects formulas; null or any other value
        // imports templates.
        if (Boolean.TRUE.equals(getFormCustomParam("importFormulas"))) {
            importFormulas(text, modelId);
        } else {
            importTemplates(text, modelId);
        }
        // Reached only when the import threw nothing, so a failed import leaves the dialog open.
        getView().close();
    }

    @SuppressWarnings("unchecked")
    private void importTemplates(String text, long modelId) {
        Object catalog = getFormCustomParam("templatecatalog");
        for (TemplateModel template : (TemplateModel[]) ObjectSerialUtil.deSerializedBytes(text, FILE_CLASSES)) {
            // The language rows are taken off before the save and written separately into
            // bcm_templanguage; the report data schemes are dropped and not imported.
            List<Map<String, Object>> langDatas = (List<Map<String, Object>>) template.remove("langdata");
            template.remove("reportdataschemes");
            QFilter model = new QFilter("model", "=", modelId);
            QFilter number = new QFilter("number", "=", template.getNumber());
            // A template with the same model, number and version keeps its id and is overwritten;
            // otherwise a new global id is made.
            DynamicObject same = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{model, number, new QFilter("versionnumber", "=", template.getVersionNumber())});
            // The group comes from any stored template of that number in the model, whatever its
            // version; for example, importing version 2 of a number stored only as version 1 gets
            // a new id but version 1's group, while a number not yet stored starts its own group
            // with its new id.
            DynamicObject group = QueryServiceHelper.queryOne(ENTITY, "group", new QFilter[]{model, number});
            template.setId(same == null ? GlobalIdUtil.genGlobalLongId() : same.getLong("id"));
            template.put("group", group == null ? template.getId() : group.getLong("group"));
            template.put("model", modelId);
            // Without a catalog parameter the catalog the file carried is kept.
            if (catalog != null) {
                template.put("templatecatalog", LongUtil.toLong(catalog));
            }
            SaveServiceHelper.save(new DynamicObject[]{template.genDynamicObject()});
            Map<String, DynamicObject> langs = new HashMap<>(16);
            for (Map<String, Object> langData : langDatas) {
                DynamicObject lang = BusinessDataServiceHelper.newDynamicObject("bcm_templanguage");
                lang.set("template", template.getId());
                langData.forEach(lang::set);
                // Keyed by template id, cell id and locale id, so a repeated cell and locale in
                // the file keeps only its last row.
                langs.put(template.getId() + "@" + langData.get("cellid") + "@" + langData.get("localeid"), lang);
            }
            // The imported rows are merged with those already stored, and both lists the merge
            // returns are saved.
            Pair<List<DynamicObject>, List<DynamicObject>> datas = SpreadLanguageService.mergeImportAndQueryDatas(langs);
            SaveServiceHelper.save(datas.p1.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(datas.p2.toArray(new DynamicObject[0]));
        }
    }

    @SuppressWarnings("unchecked")
    private void importFormulas(String text, long modelId) {
        // SafeConstructor builds only standard YAML types, so the file is read as a list of plain
        // maps, one per template.
        for (Map<String, Object> formulas : (List<Map<String, Object>>) new Yaml(new SafeConstructor()).load(text)) {
            String version = (String) formulas.get(TemplateExportPlugin.V_SIGN);
            // The first character of the version text is dropped and the rest parsed as a
            // BigDecimal; a non-numeric rest throws NumberFormatException.
            DynamicObject template = BusinessDataServiceHelper.loadSingle(ENTITY, "id,data", new QFilter[]{new QFilter("model", "=", modelId),
                    new QFilter("number", "=", formulas.get(TemplateExportPlugin.TC_SIGN)), new QFilter("versionnumber", "=", new BigDecimal(version.substring(1)))});
            // A number and version the model lacks is skipped without a message.
            if (template == null) {
                continue;
            }
            // Formulas are set on the first sheet of the stored spread, each cell found by
            // converting its position text to row and column; the spread is then serialized back
            // to JSON and saved.
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getString("data"));
            ((Map<String, Object>) formulas.get(TemplateExportPlugin.F_SIGN)).forEach((pos, formula) ->
                    sm.getBook().getSheet(0).getCell(ExcelUtils.pos2Y(pos), ExcelUtils.pos2X(pos)).setFormula(String.valueOf(formula)));
            template.set("data", JsonSerializerUtil.toJson(sm));
            SaveServiceHelper.save(new DynamicObject[]{template});
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // With several uploaded files, only the last url stays in the cache.
        for (Object url : evt.getUrls()) {
            getPageCache().put(CACHEKEY_FILE_URL, (String) ((Map<?, ?>) url).get("url"));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // After removal, OK asks for an upload again.
        getPageCache().remove(CACHEKEY_FILE_URL);
    }
}
