/*
 * Stores and restores the per-cell text of spreadsheet templates in several languages, as
 * "bcm_templanguage" records keyed by template, cell id and locale. Cells first get stable ids
 * through repairCellIdForSm, limited to the cells accepted by getCellFilter. getLanguageDatas then
 * turns the sheet's current text into new or updated records for the sheet's language.
 * buildTempMultiLanguage does the reverse and writes a language's stored text back into the cells.
 * Missing languages can be filled from a bundled Excel workbook for the BS, CF and PL templates,
 * or from a translation service that uses zh_CN as its source.
 */
package kd.fi.bcm.formplugin.template.language;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.gpt.GaiServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * All members are static, and the only state is constants and the logger.
 */
public class SpreadLanguageService {
    private static final String FIELDS = "cellid,template,localeid,content,creater,createdate,modifier,modifydate";
    /**
     * Same field list that the load calls below pass as a literal; it leaves out the creator
     * columns.
     */
    public static final String UPDATEFIELDS = "cellid,template,localeid,content,modifier,modifydate";
    private static final String SIMPLEFIELDS = "cellid,template.id,template.number,localeid,content";
    /**
     * Keys that buildTempMultiLangDatas copies into each per-cell map, so the input rows must come
     * from a query that selects template.id and template.number.
     */
    public static final List<String> fieldNums = Lists.newArrayList("template.id", "template.number", "cellid");
    /**
     * Keys that buildTempMultiSimpleLangDatas copies from each row.
     */
    public static final List<String> simpleFieldNums = Lists.newArrayList("cellid", "localeid", "content");
    /**
     * Template numbers that can be seeded from the Excel workbook; the same values are used as
     * sheet names in that workbook.
     */
    public static final List<String> SYSTEM_TEMPLATE = Lists.newArrayList("BS", "CF", "PL");
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(SpreadLanguageService.class);

    /**
     * Gives every eligible non-empty cell of sheet 0 a cell id and raises the sheet's max cell id
     * to match; always returns true.
     */
    public static boolean repairCellIdForSm(SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        // A max cell id of -1 means numbering has never run, so every eligible cell is numbered,
        // even one that already carries an id.
        boolean isNew = sheet.getMaxCellId() == -1;
        AtomicInteger cellId = new AtomicInteger();
        // The counter starts at the current max, so ids continue from it. With max 5, two
        // unnumbered cells get 6 and 7 and the max becomes 7; on a new sheet the first id is 0.
        cellId.set(sheet.getMaxCellId());
        Predicate<Cell> cellFilter = getCellFilter(sm);
        sheet.iteratorRangeCells(0, sheet.getMaxRowCount() - 1, 0, sheet.getMaxColumnCount() - 1, (cell) -> {
            if ((isNew || cell.getCellId() == -1) && cellFilter.test(cell)) {
                // Empty cells keep -1, so they can still be numbered by a later run once they hold
                // text.
                if (cell.getValue() == null || StringUtils.isEmpty(String.valueOf(cell.getValue()))) {
                    return;
                }
                cell.setCellId(cellId.incrementAndGet());
            }

        });
        // Stores the highest id handed out so the next run continues from there; if no cell was
        // numbered, the max stays unchanged.
        sheet.setMaxCellId(cellId.get());
        return true;
    }

    /**
     * Accepts only cells without formulas that lie outside every area range and dynamic range.
     */
    public static Predicate<Cell> getCellFilter(SpreadManager sm) {
        Set<RangeModel> noChangeRanges = new HashSet(16);
        Iterator positionIterator = sm.getAreaManager().getPostionInfoSet().iterator();

        positionLoop:
        while(positionIterator.hasNext()) {
            PositionInfo positionInfo = (PositionInfo)positionIterator.next();
            noChangeRanges.add(new RangeModel(positionInfo.getAreaRange()));
            // Base-point dynamic ranges are collected only for positions without extend info; for
            // the other positions only the area range is excluded.
            if (positionInfo.getExtendInfo() == null) {
                Iterator basePointIterator = positionInfo.getBasePoints().iterator();

                while(true) {
                    if (!basePointIterator.hasNext()) {
                        continue positionLoop;
                    }

                    BasePointInfo basePoint = (BasePointInfo)basePointIterator.next();
                    noChangeRanges.add(new RangeModel(basePoint.getDynaRange()));
                }
            }
        }

        // Formula cells are rejected first; any other cell is then checked against each collected
        // range in turn, and the first range that contains it rejects it.
        Predicate<Cell> cellFilter = (cell) -> {
            if (cell.hasFormula()) {
                return false;
            }
            Iterator rangeIterator = noChangeRanges.iterator();

            RangeModel noChangeRange;
            do {
                if (!rangeIterator.hasNext()) {
                    return true;
                }

                noChangeRange = (RangeModel)rangeIterator.next();
            } while(!noChangeRange.checkIsInArea(cell));

            return false;
        };
        return cellFilter;
    }

    /**
     * Saves the sheet's text as language records, but only when model parameter CM071 is on;
     * returns false when it is off.
     */
    public static boolean saveCellMultiLanguage(SpreadManager sm, long tmpId, long modelId) {
        if (!ParamSettingServiceHelper.getBoolean(modelId, "CM071")) {
            return false;
        } else {
            Pair<List<DynamicObject>, List<DynamicObject>> languageDatas = getLanguageDatas(sm, tmpId);
            if (languageDatas == null) {
                return false;
            } else {
                // Both saves run in one new transaction of their own, separate from any
                // transaction the caller holds.
                TXHandle tx = TX.requiresNew();
                Throwable primaryError = null;

                try {
                    // p1 holds records to insert and p2 holds stored records whose content was
                    // changed.
                    SaveServiceHelper.save((DynamicObject[])((List)languageDatas.p1).toArray(new DynamicObject[0]));
                    SaveServiceHelper.save((DynamicObject[])((List)languageDatas.p2).toArray(new DynamicObject[0]));
                } catch (Throwable error) {
                    primaryError = error;
                    throw error;
                } finally {
                    if (tx != null) {
                        if (primaryError != null) {
                            try {
                                tx.close();
                            } catch (Throwable closeError) {
                                // A failure while closing is attached to the first error so that
                                // the first error is the one that propagates.
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            tx.close();
                        }
                    }

                }

                return true;
            }
        }
    }

    /**
     * Builds the records for the sheet's language from its numbered cells and returns them as a
     * pair of new and updated records, without saving anything.
     */
    public static Pair<List<DynamicObject>, List<DynamicObject>> getLanguageDatas(SpreadManager sm, long tmpId) {
        // Numbering must run first so that the cells carry the ids the records are keyed by; this
        // changes the passed sheet.
        repairCellIdForSm(sm);
        Sheet sheet = sm.getBook().getSheet(0);
        // The sheet's own language is used when set; otherwise the language of the current request
        // is used.
        String language = StringUtil.isEmptyString(sheet.getLanguage()) ? RequestContext.get().getLang().name() : sheet.getLanguage();
        List<DynamicObject> updateLangDatas = new ArrayList(16);
        List<DynamicObject> newLangDatas = new ArrayList(16);
        Map<Integer, DynamicObject> cellId2Dys = getTempMultiLangDataMap(language, tmpId);
        sheet.iteratorCells((cell) -> {
            if (cell.getCellId() != -1) {
                DynamicObject updateDy = cellId2Dys.get(cell.getCellId());
                if (updateDy != null) {
                    // A stored record is updated even when the cell is now empty, so cleared text
                    // overwrites the stored text. New records are only made for non-empty cells.
                    updateDy.set("content", cell.getValue());
                    updateLangDatas.add(updateDy);
                } else {
                    if (cell.getValue() == null || StringUtils.isEmpty(String.valueOf(cell.getValue()))) {
                        return;
                    }

                    DynamicObject languageData = BusinessDataServiceHelper.newDynamicObject("bcm_templanguage");
                    languageData.set("cellid", cell.getCellId());
                    languageData.set("template", tmpId);
                    languageData.set("localeid", language);
                    languageData.set("content", cell.getValue());
                    languageData.set("creater", RequestContext.get().getCurrUserId());
                    newLangDatas.add(languageData);
                }

            }
        });
        return Pair.onePair(newLangDatas, updateLangDatas);
    }

    /**
     * Copies the template's cell ids and values onto the report spread at the same row and column,
     * together with the sheet language; returns false and copies nothing when the template was
     * never numbered.
     */
    public static boolean synchTmpDataAndRptData(SpreadManager tmpSm, SpreadManager rptSm) {
        Sheet tmpSheet = tmpSm.getBook().getSheet(0);
        Sheet rptSheet = rptSm.getBook().getSheet(0);
        if (tmpSheet.getMaxCellId() == -1) {
            return false;
        } else {
            int maxRow = tmpSheet.getMaxRowCount();
            int maxCol = tmpSheet.getMaxColumnCount();
            rptSheet.setLanguage(tmpSheet.getLanguage());
            tmpSheet.iteratorRangeCells(0, maxRow - 1, 0, maxCol - 1, (cell) -> {
                Cell rptCell = rptSheet.getCell(cell.getRow(), cell.getCol());
                // Template cells that have no report cell at the same position are skipped.
                if (rptCell != null) {
                    rptCell.setCellId(cell.getCellId());
                    rptCell.setValue(cell.getValue());
                }

            });
            return true;
        }
    }

    /**
     * Maps cell id to stored record for one template and language; if two records share a cell id,
     * the later one wins.
     */
    public static Map<Integer, DynamicObject> getTempMultiLangDataMap(String language, long tmpId) {
        DynamicObject[] dys = getTempMultiLanguageDatas(language, tmpId);
        Map<Integer, DynamicObject> cellId2Dys = new HashMap(16);
        DynamicObject[] dynamicObjects = dys;
        int length = dys.length;

        for(int i = 0; i < length; ++i) {
            DynamicObject dy = dynamicObjects[i];
            cellId2Dys.put(dy.getInt("cellid"), dy);
        }

        return cellId2Dys;
    }

    /**
     * An empty language widens the delete to every language, and a null or empty id list widens it
     * to every cell of the template.
     */
    public static void deleteTempMultiLangDataMap(String language, long tmpId, List<Integer> cellIds) {
        QFilter filter = new QFilter("template", "=", tmpId);
        if (!StringUtils.isEmpty(language)) {
            filter.and("localeid", "=", language);
        }

        if (CollectionUtils.isNotEmpty(cellIds)) {
            filter.and("cellid", "in", cellIds);
        }

        DeleteServiceHelper.delete("bcm_templanguage", filter.toArray());
    }

    /**
     * Loads savable records (not query rows) so callers can change and save them; with an empty
     * language all languages are loaded.
     */
    public static DynamicObject[] getTempMultiLanguageDatas(String language, long tmpId) {
        QFilter filter = new QFilter("template", "=", tmpId);
        if (!StringUtils.isEmpty(language)) {
            filter.and("localeid", "=", language);
        }

        return BusinessDataServiceHelper.load("bcm_templanguage", "cellid,template,localeid,content,modifier,modifydate", filter.toArray());
    }

    /**
     * Reads rows for one template, including template.id and template.number, ordered by locale
     * and then cell id, as input for the build methods below.
     */
    public static List<DynamicObject> getTempMultiLangCellDatas(long tmpId) {
        QFilter filter = new QFilter("template", "=", tmpId);
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_templanguage", "cellid,template.id,template.number,localeid,content",
                filter.toArray(), "localeid asc,cellid asc");
        List<DynamicObject> cellDys = new ArrayList(16);
        Iterator iterator = dys.iterator();

        while(iterator.hasNext()) {
            DynamicObject dy = (DynamicObject)iterator.next();
            cellDys.add(dy);
        }

        return cellDys;
    }

    /**
     * Same query as above for many templates at once, ordered by template first.
     */
    public static List<DynamicObject> batchGetTempMultiLangDataMap(Collection<Long> tmpIds) {
        QFilter filter = new QFilter("template", "in", tmpIds);
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_templanguage", "cellid,template.id,template.number,localeid,content",
                filter.toArray(), "template.id asc,localeid asc,cellid asc");
        List<DynamicObject> cellDys = new ArrayList(16);
        Iterator iterator = dys.iterator();

        while(iterator.hasNext()) {
            DynamicObject dy = (DynamicObject)iterator.next();
            cellDys.add(dy);
        }

        return cellDys;
    }

    /**
     * Loads savable records for many templates in the same order, so that they can be updated and
     * saved again.
     */
    public static List<DynamicObject> batchLoadTempMultiLangDataMap(Collection<Long> tmpIds) {
        QFilter filter = new QFilter("template", "in", tmpIds);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_templanguage", "cellid,template,localeid,content,modifier,modifydate",
                filter.toArray(), "template.id asc,localeid asc,cellid asc");
        List<DynamicObject> cellDys = new ArrayList(16);
        DynamicObject[] dynamicObjects = dys;
        int length = dys.length;

        for(int i = 0; i < length; ++i) {
            DynamicObject dy = dynamicObjects[i];
            cellDys.add(dy);
        }

        return cellDys;
    }

    /**
     * Copies every language record of each old template to the template id it maps to. Each copy
     * keeps its cell, locale and content, and gets the current user and one shared timestamp. A
     * null or empty map does nothing.
     */
    public static void copyTempCellLangEntries(Map<Long, Long> oldIdToNewIdMap) {
        if (oldIdToNewIdMap != null && !oldIdToNewIdMap.isEmpty()) {
            List<DynamicObject> sourceDys = batchGetTempMultiLangDataMap(oldIdToNewIdMap.keySet());
            if (sourceDys.isEmpty()) {
                return;
            }

            List<DynamicObject> newDys = new ArrayList(sourceDys.size());
            long currUserId = RequestContext.get().getCurrUserId();
            Date now = TimeServiceHelper.now();
            Iterator iterator = sourceDys.iterator();

            while(iterator.hasNext()) {
                DynamicObject dy = (DynamicObject)iterator.next();
                long oldTemplateId = dy.getLong("template.id");
                Long newTemplateId = oldIdToNewIdMap.get(oldTemplateId);
                if (newTemplateId != null) {
                    DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_templanguage");
                    newDy.set("cellid", dy.getInt("cellid"));
                    newDy.set("template", newTemplateId);
                    newDy.set("localeid", dy.getString("localeid"));
                    newDy.set("content", dy.getString("content"));
                    newDy.set("creater", currUserId);
                    newDy.set("createdate", now);
                    newDy.set("modifier", currUserId);
                    newDy.set("modifydate", now);
                    newDys.add(newDy);
                }
            }

            if (!newDys.isEmpty()) {
                SaveServiceHelper.save(newDys.toArray(new DynamicObject[0]));
            }

        }
    }

    /**
     * Merges rows into one map per template and cell: the fieldNums values plus one entry per
     * locale holding that locale's content. Rows (7, cell 3, zh_CN, "A") and (7, 3, en_US, "B")
     * give {template.id 7, template.number, cellid 3, zh_CN "A", en_US "B"}.
     */
    public static List<Map<String, Object>> buildTempMultiLangDatas(List<DynamicObject> cellDys) {
        List<Map<String, Object>> datas = new ArrayList(16);
        List<String> cellids = new ArrayList(16);
        Iterator cellIterator = cellDys.iterator();

        while(cellIterator.hasNext()) {
            DynamicObject cellDy = (DynamicObject)cellIterator.next();
            String cellIdKey = cellDy.getString("template.id") + "@" + cellDy.getInt("cellid");
            // The lookup is a linear search of the keys list, whose positions line up with the
            // datas list because both are appended together.
            int index = cellids.indexOf(cellIdKey);
            Map<String, Object> data;
            if (index == -1) {
                data = new HashMap(16);
                Iterator fieldIterator = fieldNums.iterator();

                while(fieldIterator.hasNext()) {
                    String fieldNum = (String)fieldIterator.next();
                    data.put(fieldNum, cellDy.get(fieldNum));
                }

                datas.add(data);
                cellids.add(cellIdKey);
                data.put(cellDy.getString("localeid"), cellDy.getString("content"));
            } else {
                data = (Map)datas.get(index);
                data.put(cellDy.getString("localeid"), cellDy.getString("content"));
            }
        }

        return datas;
    }

    /**
     * Turns each row into its own map of cell id, locale and content, without grouping.
     */
    public static List<Map<String, Object>> buildTempMultiSimpleLangDatas(List<DynamicObject> cellDys) {
        List<Map<String, Object>> datas = new ArrayList(16);
        Iterator cellIterator = cellDys.iterator();

        while(cellIterator.hasNext()) {
            DynamicObject cellDy = (DynamicObject)cellIterator.next();
            Map<String, Object> data = new HashMap(16);
            Iterator fieldIterator = simpleFieldNums.iterator();

            while(fieldIterator.hasNext()) {
                String fieldNum = (String)fieldIterator.next();
                data.put(fieldNum, cellDy.get(fieldNum));
            }

            datas.add(data);
        }

        return datas;
    }

    /**
     * Keys each loaded record by template id, cell id and locale, for example "7@3@en_US", which
     * is the key format mergeImportAndQueryDatas expects of its input.
     */
    public static Map<String, DynamicObject> loadTransTempMultiLangDatas(Collection<Long> tmpIds) {
        List<DynamicObject> cellDys = batchLoadTempMultiLangDataMap(tmpIds);
        Map<String, DynamicObject> dataMaps = new HashMap(16);
        Iterator iterator = cellDys.iterator();

        while(iterator.hasNext()) {
            DynamicObject langData = (DynamicObject)iterator.next();
            String key = langData.getString("template.id") + "@" + langData.getString("cellid") + "@" + langData.getString("localeid");
            dataMaps.put(key, langData);
        }

        return dataMaps;
    }

    /**
     * Splits imported records, keyed like loadTransTempMultiLangDatas, into new records and stored
     * records updated from them, and returns them as new first, then updated.
     */
    public static Pair<List<DynamicObject>, List<DynamicObject>> mergeImportAndQueryDatas(Map<String, DynamicObject> dataMaps) {
        // The imported values' template field gives the templates whose stored records are loaded
        // for matching.
        Set<Long> tmpIds = (Set)dataMaps.entrySet().stream().map((m) -> {
            return m.getValue().getLong("template");
        }).collect(Collectors.toSet());
        Map<String, DynamicObject> loadDataMaps = loadTransTempMultiLangDatas(tmpIds);
        List<DynamicObject> updateDatas = new ArrayList(16);
        List<DynamicObject> newDatas = new ArrayList(16);
        Date now = TimeServiceHelper.now();
        long currUserId = RequestContext.get().getCurrUserId();
        Iterator iterator = dataMaps.entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<String, DynamicObject> entry = (Entry)iterator.next();
            DynamicObject loadObj = loadDataMaps.get(entry.getKey());
            if (loadObj != null) {
                // Null or empty imported content becomes an empty string on the stored record.
                loadObj.set("content", entry.getValue().get("content") != null && !entry.getValue().getString("content").isEmpty() ? entry.getValue().getString("content") : "");
                loadObj.set("modifier", currUserId);
                loadObj.set("modifydate", now);
                updateDatas.add(loadObj);
            } else {
                // An import with no stored match is returned as it is, to be saved as a new
                // record.
                newDatas.add(entry.getValue());
            }
        }

        return Pair.onePair(newDatas, updateDatas);
    }

    /**
     * Fills the template's language records as type requires and then writes the stored text of
     * the sheet's language into the eligible cells; it does nothing unless CM071 is on.
     */
    public static void buildTempMultiLanguage(SpreadManager sm, long tmpId, long modelId, String type) {
        if (ParamSettingServiceHelper.getBoolean(modelId, "CM071")) {
            Sheet sheet = sm.getBook().getSheet(0);
            Predicate<Cell> cellFilter = getCellFilter(sm);
            String language = StringUtil.isEmptyString(sheet.getLanguage()) ? RequestContext.get().getLang().name() : sheet.getLanguage();
            Map<Integer, DynamicObject> cellId2Dys = getTempMultiLangDataMap(language, tmpId);
            // Type "1" first seeds a system template from the Excel workbook. If that fills the
            // map, the AI step below is skipped because the map is no longer empty, unless the
            // type was also "2".
            if ("1".equals(type)) {
                setTemplateMultiLanguage(tmpId, language, cellId2Dys);
            }

            if (ConfigServiceHelper.getIsSupportTemplateTransConfig(modelId).p1) {
                // AI translation runs when nothing is stored for the language or the type is "2".
                // Type "3" deletes the stored records of the language first and then regenerates
                // them. When nothing is regenerated the stored records are kept.
                if (cellId2Dys.isEmpty() || "2".equals(type)) {
                    generateTempMultiLangDataByAI(sheet, cellFilter, language, tmpId, cellId2Dys, modelId);
                } else if ("3".equals(type)) {
                    // A copy of the stored records, used to restore the map when the rolled-back
                    // regeneration produces nothing.
                    Map<Integer, DynamicObject> storedDys = new HashMap(cellId2Dys);
                    TXHandle tx = TX.requiresNew();
                    try {
                        deleteTempMultiLangDataMap(language, tmpId, new ArrayList(cellId2Dys.keySet()));
                        cellId2Dys.clear();
                        generateTempMultiLangDataByAI(sheet, cellFilter, language, tmpId, cellId2Dys, modelId);
                        if (cellId2Dys.isEmpty()) {
                            tx.markRollback();
                            cellId2Dys.putAll(storedDys);
                        }
                    } catch (Throwable error) {
                        tx.markRollback();
                        throw error;
                    } finally {
                        tx.close();
                    }
                }
            }

            // Only cells that pass the filter and carry an id get content, so formula cells and
            // cells in area ranges keep their values.
            sheet.iteratorCells((cell) -> {
                if (cellFilter.test(cell)) {
                    DynamicObject object = cellId2Dys.get(cell.getCellId());
                    if (cell.getCellId() != -1 && object != null) {
                        cell.setValue(object.get("content"));
                    }

                }
            });
        }
    }

    /**
     * Translates the template's zh_CN text into tarLang, replaces the target records of the
     * translated cells, and reloads all tarLang records into cellId2Dys.
     */
    private static void generateTempMultiLangDataByAI(Sheet sheet,
                                                      Predicate<Cell> cellFilter, String tarLang, long tmpId, Map<Integer, DynamicObject> cellId2Dys, long modelId) {
        List<Integer> cells = new ArrayList(10);
        List<String> inputs = new ArrayList(10);
        String zhLang = Lang.zh_CN.name();
        // zh_CN is the source language, so there is nothing to translate into it.
        if (zhLang.equals(tarLang)) {
            return;
        }
        // Stored zh_CN records are preferred as the source; the sheet's own non-blank cell text is
        // used only when none exist.
        Map<Integer, DynamicObject> map = getTempMultiLangDataMap(zhLang, tmpId);
        if (!map.isEmpty()) {
            Iterator iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Integer, DynamicObject> entry = (Entry) iterator.next();
                inputs.add(entry.getValue().getString("content"));
                cells.add(entry.getKey());
            }
        } else {
            sheet.iteratorCells((cell) -> {
                if (cellFilter.test(cell)) {
                    if (cell.getCellId() != -1 && cell.getValue() != null && !cell.getValue().toString().trim().isEmpty()) {
                        inputs.add(cell.getValue().toString());
                        cells.add(cell.getCellId());
                    }
                }
            });
        }

        if (!inputs.isEmpty()) {
            String[] outs = GaiServiceHelper.getTranslateLanguageResult(modelId, tarLang, inputs.toArray(new String[0]));
            List<DynamicObject> cellDys = new ArrayList(10);
            // Results are saved only when the service returns one output per input; outs[i] goes
            // to the cell at cells.get(i), for example inputs from cells [4, 9] give records for 4
            // and 9.
            if (outs.length != 0 && outs.length == inputs.size()) {
                for (int i = 0; i < inputs.size(); ++i) {
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_templanguage");
                    object.set("cellid", cells.get(i));
                    object.set("template", tmpId);
                    object.set("localeid", tarLang);
                    object.set("content", outs[i]);
                    object.set("creater", RequestContext.get().getCurrUserId());
                    cellDys.add(object);
                }
                // Old target records of these cells are deleted first so that each cell keeps a
                // single record for the language.
                deleteTempMultiLangDataMap(tarLang, tmpId, cells);
                SaveServiceHelper.save(cellDys.toArray(new DynamicObject[0]));
            }
            // The map is refreshed from storage even when no results were saved.
            cellId2Dys.putAll(getTempMultiLangDataMap(tarLang, tmpId));
        }
    }

    /**
     * Seeds a BS, CF or PL template's records for a language by translating its default-language
     * records through the Excel workbook. It only acts when no records exist yet for that
     * language, and it logs any exception instead of throwing it.
     */
    public static void setTemplateMultiLanguage(long templateId, String language, Map<Integer, DynamicObject> cellId2Dys) {
        try {
            if (!cellId2Dys.isEmpty()) {
                return;
            }
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bcm_templateentity");
            if (!SYSTEM_TEMPLATE.contains(template.getString("number"))) {
                return;
            }

            Pair<String, Map<Integer, DynamicObject>> pair = getDefaultCellId2Dys(template);
            // When the target already is the default language there is nothing to translate.
            if (StringUtils.equals(language, (CharSequence) pair.p1)) {
                return;
            }

            Map<String, String> map = getTempLanguageByExcel(template.getString("number"), pair.p1, language);
            if (map.isEmpty()) {
                return;
            }

            List<DynamicObject> cellDys = new ArrayList(10);

            String content;
            for (Iterator iterator = ((Map) pair.p2).entrySet().iterator(); iterator.hasNext(); ) {
                Entry<Integer, DynamicObject> entry = (Entry) iterator.next();
                content = entry.getValue().getString("content");
                // The trimmed text is looked up and only that part is replaced, so surrounding
                // spaces stay: "  A " with a mapping from A to B becomes "  B ". Texts without a
                // mapping are copied unchanged.
                String contentNotBlank = content == null ? "" : content.trim();
                if (map.containsKey(contentNotBlank) && content != null) {
                    content = content.replace(contentNotBlank, (CharSequence) map.get(contentNotBlank));
                }

                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_templanguage");
                object.set("cellid", entry.getKey());
                object.set("template", templateId);
                object.set("localeid", language);
                object.set("content", content);
                object.set("creater", RequestContext.get().getCurrUserId());
                cellDys.add(object);
            }

            SaveServiceHelper.save(cellDys.toArray(new DynamicObject[0]));
            cellId2Dys.putAll(getTempMultiLangDataMap(language, templateId));
        } catch (Exception ex) {
            log.error(ex);
        }

    }

    /**
     * Returns the template's default language (the sheet language, or zh_CN when unset) and its
     * records. When none exist, they are first created from the template's data and saved together
     * with the template.
     */
    public static Pair<String, Map<Integer, DynamicObject>> getDefaultCellId2Dys(DynamicObject template) {
        SpreadManager templateData = JsonSerializerUtil.toSpreadManager(template.getString("data"));
        String sheetLang = templateData.getBook().getSheet(0).getLanguage();
        String defaultLang = sheetLang;
        if (StringUtils.isEmpty(defaultLang)) {
            defaultLang = Lang.zh_CN.name();
        }

        Map<Integer, DynamicObject> defaultLang2Dys = getTempMultiLangDataMap(defaultLang, template.getLong("id"));
        if (defaultLang2Dys.isEmpty()) {
            // getLanguageDatas tags records with the sheet language, so it is set to the default
            // for the call and then restored before the data is serialized back.
            templateData.getBook().getSheet(0).setLanguage(defaultLang);
            Pair<List<DynamicObject>, List<DynamicObject>> datas = getLanguageDatas(templateData, template.getLong("id"));
            templateData.getBook().getSheet(0).setLanguage(sheetLang);
            SpreadManager rptData = JsonSerializerUtil.toSpreadManager(template.getString("rptdata"));
            // The ids assigned while numbering are also copied into the report data so that both
            // spreads refer to the same cells.
            synchTmpDataAndRptData(templateData, rptData);
            template.set("data", JsonSerializerUtil.toJson(templateData));
            template.set("rptdata", JsonSerializerUtil.toJson(rptData));
            // The template and its new and updated records are saved together in one new
            // transaction.
            TXHandle tx = TX.requiresNew();
            Throwable primaryError = null;

            try {
                SaveServiceHelper.save(new DynamicObject[]{template});
                SaveServiceHelper.save((DynamicObject[]) ((List) datas.p1).toArray(new DynamicObject[0]));
                SaveServiceHelper.save((DynamicObject[]) ((List) datas.p2).toArray(new DynamicObject[0]));
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (tx != null) {
                    if (primaryError != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        tx.close();
                    }
                }

            }

            // Reloaded so that the returned map holds the saved records.
            defaultLang2Dys = getTempMultiLangDataMap(defaultLang, template.getLong("id"));
        }

        return Pair.onePair(defaultLang, defaultLang2Dys);
    }

    /**
     * Maps default-language text to target-language text for one template from the bundled
     * workbook. It returns an empty map when the file, the sheet or either language column is
     * missing.
     */
    public static Map<String, String> getTempLanguageByExcel(String templateNumber, String defaultLang, String targetLang) {
        Map<String, String> result = new HashMap(16);
        String fileName = "/pretempstyle/language.xlsx";

        try {
            // The workbook is read from the classpath, with one sheet per template number.
            InputStream stream = SpreadLanguageService.class.getResourceAsStream(fileName);
            Throwable primaryError = null;

            try {
                if (stream == null) {
                    return result;
                }

                XSSFWorkbook workbook = new XSSFWorkbook(stream);
                XSSFSheet sheet = workbook.getSheet(templateNumber);
                if (sheet == null) {
                    return result;
                }

                int defaultColIndex = -1;
                int targetColIndex = -1;
                int firstRowNumber = sheet.getFirstRowNum();
                int lastRowNumber = sheet.getLastRowNum();
                XSSFRow firstRow = sheet.getRow(firstRowNumber);

                // the header row holds the language codes of each column
                int index;
                // The first row holds the language codes; getLastCellNum is one past the last
                // cell, hence the strict bound, and with duplicate headers the last match wins.
                for(index = firstRow.getFirstCellNum(); index < firstRow.getLastCellNum(); ++index) {
                    if (defaultLang.equals(firstRow.getCell(index).getStringCellValue())) {
                        defaultColIndex = index;
                    }

                    if (targetLang.equals(firstRow.getCell(index).getStringCellValue())) {
                        targetColIndex = index;
                    }
                }

                if (defaultColIndex != -1 && targetColIndex != -1) {
                    // getLastRowNum is the index of the last row, so the bound includes it.
                    for(index = firstRowNumber + 1; index <= lastRowNumber; ++index) {
                        XSSFRow row = sheet.getRow(index);
                        if (row != null && row.getCell(defaultColIndex) != null && row.getCell(targetColIndex) != null) {
                            String defaultItem = row.getCell(defaultColIndex).getStringCellValue();
                            String targetItem = row.getCell(targetColIndex).getStringCellValue();
                            // Rows with a blank side are skipped, and a repeated default text
                            // keeps the last row's translation.
                            if (!StringUtils.isBlank(defaultItem) && !StringUtils.isBlank(targetItem)) {
                                result.put(defaultItem, targetItem);
                            }
                        }
                    }
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (stream != null) {
                    if (primaryError != null) {
                        try {
                            stream.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        stream.close();
                    }
                }

            }
        } catch (IOException ex) {
            log.error(ex);
        }

        return result;
    }
}
