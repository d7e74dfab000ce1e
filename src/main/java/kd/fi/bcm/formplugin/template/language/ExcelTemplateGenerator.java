/*
 * Builds and parses Excel workbooks for multi-language template text, using two header rows: field
 * numbers, then display names, with one column per configured language. Export writes those rows
 * plus data rows, stores the bytes in the temp file cache and returns a URL. Import checks an
 * uploaded workbook's first two rows against freshly generated headers. It then turns each data
 * row into one bcm_templanguage object per language column, keyed by template, cell and locale.
 * Both directions share one column layout: template id in column 0, cell id in column 2, and
 * languages from column 3 on.
 */
package kd.fi.bcm.formplugin.template.language;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.login.model.Language;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelTemplateGenerator {

	private static final ThreadPool exportThreadPool = ThreadPoolService.createExportThreadPool("BcmExportThreadPool",
			4, 12);

	// 导入导出记录
	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true,
			ExcelTemplateGenerator.class);

	/**
	 * 生成Excel模板
	 * 
	 * @return
	 */
	public static List<List<String>> genLanguageExcelFields() {
		// Row 0 holds the fixed field numbers followed by each configured language number, in the
		// order LanguageUtil returns them.
		List<String> fieldNums = new ArrayList<>(16);
		for (String fieldNum : SpreadLanguageService.fieldNums) {
			fieldNums.add(fieldNum);
		}
		for (Language language : LanguageUtil.getLanguageSetting()) {
			fieldNums.add(language.getNumber());
		}

		List<String> fieldNames = new ArrayList<>(16);

		// Row 1 holds localized labels: three fixed labels, then each language name in the same
		// order as in row 0.
		fieldNames.add(ResManager.loadKDString("模板id(不可更改)", "ExcelTemplateGenerator_1",
				"fi-bcm-formplugin", new Object[0]));
		fieldNames.add(ResManager.loadKDString("模板编码(不可更改)", "ExcelTemplateGenerator_2",
				"fi-bcm-formplugin", new Object[0]));
		fieldNames.add(ResManager.loadKDString("单元格id不可更改。", "ExcelTemplateGenerator_3",
				"fi-bcm-formplugin", new Object[0]));
		for (Language language : LanguageUtil.getLanguageSetting()) {
			fieldNames.add(language.getName());
		}
		List<List<String>> fields = new ArrayList<>(16);
		fields.add(fieldNums);
		fields.add(fieldNames);
		return fields;
	}

	/**
	 * 检查导入模板是否正确
	 * @return
	 */
	public static boolean checkExcelTmpFields(XSSFWorkbook workbook) {
		List<List<String>> fields = ExcelTemplateGenerator.genLanguageExcelFields();
		XSSFSheet sheet = workbook.getSheetAt(0);
		// Every generated header cell must exist and match exactly, and columns beyond them are
		// not inspected. A change in the configured languages since export makes the check fail. A
		// non-text cell makes getStringCellValue throw rather than return false.
		for(int i=0; i<fields.size(); i++) {
			    for(int j=0; j<fields.get(i).size(); j++) {
                    if(sheet.getRow(i) == null || sheet.getRow(i).getCell(j) == null) {
                        return false;
                    }
                    if(!fields.get(i).get(j).equals(sheet.getRow(i).getCell(j).getStringCellValue())) {
                        return false;
                    }
                }
		}
		return true;
	}

	/**
	 * Generate Excel template. The first row is fields
	 * 
	 * @param fields
	 * @return
	 */
	public static SXSSFWorkbook generateExcelTemplate(List<String> fields) {

		SXSSFWorkbook workbook = new SXSSFWorkbook(500);

		Sheet sheet = workbook.createSheet("Template");
		Row headerRow = sheet.createRow(0);

		for (int i = 0; i < fields.size(); i++) {
			Cell cell = headerRow.createCell(i);
			cell.setCellValue(fields.get(i));
		}

		try {
			((SXSSFSheet) sheet).trackAllColumnsForAutoSizing();
			for (int i = 0; i < fields.size(); i++) {
				sheet.autoSizeColumn(i);
			}
		} catch (Exception e) {
			log.error(e);
		}

		return workbook;
	}

	/**
	 * 生成Excel数据，支持多标题行
	 * 
	 * @param fieldRows
	 * @param name
	 * @param datas
	 * @return
	 */
	public static SXSSFWorkbook generateExcelWithBatchAndThreads(List<List<String>> fieldRows, String name,
			List<Map<String, Object>> datas) {
		SXSSFWorkbook workbook = new SXSSFWorkbook(500);
		
		// The sheet is created on the backing XSSFWorkbook rather than through the streaming
		// wrapper. It is therefore an ordinary in-memory sheet, and getLastRowNum sees every
		// header row.
		Sheet sheet = workbook.getXSSFWorkbook().createSheet(name);
		// 创建标题行（支持多行）
        int startRow = 0; // 起始行号
        for (List<String> fields : fieldRows) {
            Row headerRow = sheet.createRow(startRow);
            for (int i = 0; i < fields.size(); i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(fields.get(i));
            }
            startRow++; // 下一标题行
        }
        
		try {

			// fieldRows must hold at least one row, since row 0 sets the column count. Width 6000
			// is in 1/256 character units, about 23 characters.
			for (int i = 0; i < fieldRows.get(0).size(); i++) {
				sheet.setColumnWidth(i, 6000);
			}

		} catch (Exception e) {
			log.error(e);
		}
		
		writeDataToSheet(sheet, fieldRows, datas);

		return workbook;
	}

	/**
	 * Excel表格数据写入
	 * 
	 * @param sheet
	 * @param fieldRows
	 * @param datas
	 */
	public static void writeDataToSheet(Sheet sheet, List<List<String>> fieldRows, List<Map<String, Object>> datas) {
		// Data starts just below the existing rows. With the two language header rows,
		// getLastRowNum is 1, so the first data row is row 2.
		int rowCount = sheet.getLastRowNum() + 1;
		for (Map<String, Object> rowData : datas) {
			Row row = sheet.createRow(rowCount++);
			int colIndex = 0;
			// Columns follow header row 0, and each header number is the key looked up in the
			// row's map, so a missing key leaves an empty cell.
			for (String key : fieldRows.get(0)) {
				Cell cell = row.createCell(colIndex);
				Object value = rowData.get(key);
				if (value instanceof String) {
					cell.setCellValue((String) value);
				} else if (value instanceof Long) {
					cell.setCellValue(String.valueOf(value));
				} else if (value instanceof Integer) {
					cell.setCellValue((Integer) value);
				} else if (value instanceof Double) {
					cell.setCellValue((Double) value);
				}
				colIndex++;
			}
		}

	}

	/**
	 * 导出多语言模板并返回链接
	 * 
	 * @param sheetName
	 * @param datas
	 * @return
	 */
	public static String getExportLangExcelUrl(String sheetName, List<Map<String, Object>> datas) {
		List<List<String>> fields = ExcelTemplateGenerator.genLanguageExcelFields();
		SXSSFWorkbook workbook = ExcelTemplateGenerator.generateExcelWithBatchAndThreads(fields, sheetName, datas);
		// 导出并返回转换的的URL
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String url = null;
		try {
			workbook.write(out);
			// The file name is the sheet name plus ".xlsx". On an IOException a warning is logged
			// and null is returned instead of a URL.
			url = cache.saveAsUrl(sheetName + ".xlsx", out.toByteArray(), 10000);
		} catch (IOException e) {
			log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 40));
		} finally {
			try {
				if (null != out) {
					out.close();
				}
				// Close failures are only logged; a URL that was already saved is still returned.
				if (null != workbook) {
					try {
						workbook.close();
						workbook = null;
					} catch (IOException e) {
						log.warn("导出Excel文件关闭输出流失败" + e);
						workbook = null;
					} finally {
						workbook = null;
					}
				}
			} catch (IOException e) {
				log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
			}
		}
		return url;

	}
	
	/**
	 * 解析数据模板数据
	 * @return
	 */
	public static Map<String, DynamicObject> analyTemplangExcelData(InputStream inputStream, long modelId, long tmpId) {
		 XSSFWorkbook workbook = null;
		 try {
		        workbook = new XSSFWorkbook(inputStream);
		        boolean isTure = ExcelTemplateGenerator.checkExcelTmpFields(workbook); 
		        if(!isTure) {  
		        	throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。 请检査数据模板：1、数据模板是否在第一个工作表；2、必录字段是否存在。", "ExcelTemplateGenerator_5",
							"fi-bcm-formplugin", new Object[0]));
		        }
		        XSSFSheet sheet = workbook.getSheetAt(0);
		        // Template ids belonging to the given model; rows naming any other template are
		        // skipped.
		        QFilter filter = new QFilter("model", "=", modelId);
		        DynamicObjectCollection datas = QueryServiceHelper.query("bcm_templateentity", "id", filter.toArray());
		        Set<Long> tempIds = datas.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
		        Map<String, DynamicObject> dataMaps = new HashMap<>(16);
		        // 取第一行最大列数
		        int maxColumns = sheet.getRow(0).getPhysicalNumberOfCells();
		        for (Iterator<Row> rowIt = sheet.rowIterator(); rowIt.hasNext();) {
		            Row row = rowIt.next();
		            if(row.getRowNum() < 2) {
		            	continue;
		            }
		            if(!tempIds.contains(Long.parseLong(row.getCell(0).getStringCellValue()))){
		            	continue;
		            }
		            // A tmpId of 0 imports every template of the model; any other value keeps only
		            // that template's rows.
		            if(0l != tmpId) {
		            	if(tmpId != Long.parseLong(row.getCell(0).getStringCellValue())){
			            	continue;
			            }
		            }
		            DynamicObject langData = BusinessDataServiceHelper.newDynamicObject("bcm_templanguage");
		        	// The cell id is read as a number and the template id as text, matching the
		        	// export. A missing cell or an unparsable id throws and ends as the format
		        	// error below.
		        	langData.set("cellid", row.getCell(2).getNumericCellValue());
		        	langData.set("template", Long.parseLong(row.getCell(0).getStringCellValue()));
		        	langData.set("localeid", sheet.getRow(0).getCell(3).getStringCellValue());
		        	try {
		        		langData.set("content", row.getCell(3) == null ? " " : row.getCell(3).getStringCellValue());
		        	} catch(Exception e) {
		        		// A numeric cell makes getStringCellValue throw, so its number is stored
		        		// instead; the other language columns use the same fallback.
		        		langData.set("content", row.getCell(3) == null ? " " : row.getCell(3).getNumericCellValue());
		        	}
		        	langData.set("creater", RequestContext.get().getCurrUserId());
		        	// Keys join template, cell id and locale with "@", so a later row for the same
		        	// cell and locale replaces an earlier one.
		        	String key = langData.getString("template") + "@" + langData.getString("cellid") + "@" + langData.getString("localeid");
		        	dataMaps.put(key,langData);
		        	// 创建多语言模板数据
		            int otherLocaleStarIndex =maxColumns - 4;
		            // One object is built for each language column after column 3, reading the
		            // locale from header row 0. An empty cell stores a single space as content.
		            for (int  i = 0; i < otherLocaleStarIndex;  i++) {
		            	int curLocaleIdx = 4 + i;
		            	DynamicObject copyData = BusinessDataServiceHelper.newDynamicObject("bcm_templanguage");
		            	copyData.set("cellid", row.getCell(2).getNumericCellValue());
		            	copyData.set("template", Long.parseLong(row.getCell(0).getStringCellValue()));
		            	copyData.set("creater", RequestContext.get().getCurrUserId());
		            	copyData.set("localeid", sheet.getRow(0).getCell(curLocaleIdx).getStringCellValue());
		            	try {
		            		copyData.set("content",row.getCell(curLocaleIdx) == null ? " " : row.getCell(curLocaleIdx).getStringCellValue());
		            	} catch(Exception e) {
		            		copyData.set("content",row.getCell(curLocaleIdx) == null ? " " : row.getCell(curLocaleIdx).getNumericCellValue());
		            	}
		            	String otherkey = langData.getString("template") + "@" + langData.getString("cellid") + "@" + copyData.getString("localeid");
		            	dataMaps.put(otherkey,copyData);
		            }
		        }
		        return dataMaps;
		    } catch(KDBizException k) {
		    	throw k;
		    } catch (Exception e) {
		    	log.error(e);
		    }finally {
		    	 // The input stream and workbook are closed here on every path.
		    	 try {
		             if (inputStream != null) {
		            	 inputStream.close();
		             }
		         } catch (IOException e) {
		        	 log.error(e);
		         }

		         // 关闭XSSFWorkbook
		         try {
		             if (workbook != null) {
		            	 workbook.close();
		             }
		         } catch (IOException e) {
		        	 log.error(e);
		         }
		    }
		    throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。 请检査数据模板：1、数据模板是否在第一个工作表；2、必录字段是否存在。", "ExcelTemplateGenerator_5",
					"fi-bcm-formplugin", new Object[0]));
	}
}
