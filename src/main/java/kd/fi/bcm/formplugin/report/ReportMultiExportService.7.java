package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportMultiExportService implements Serializable, ISupportGZip {
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
    public DynamicObject scene;
    protected DynamicObject cyDy;
    public boolean isJQExport = false;
    protected boolean isFormatEnum = false;
    //key : orgnumber+"|"+sheetName value : 浮动区域集合
    protected Map<String, List<FloatAreaInfo>> nexusMap = Collections.synchronizedMap(new HashMap<>(16));
    protected Set<String> dataCells = new HashSet<>(16);

    /**
     * The divisor and scale are applied to every flagged number. A scale of -1 switches to
     * currency or account scales.
     */
    BigDecimal divisor = BigDecimal.ONE;
    int scale = 2;

    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    long modelId = 0L;
    String cube = null;

	private void addNexusData(String orgNumber, String sheetName, SpreadManager spreadModel) {
		Set<PositionInfo> postionInfoSet = spreadModel.getAreaManager().getPostionInfoSet();
		List<FloatAreaInfo> floatAreaInfos = new ArrayList<>();
		// An extended area adds one entry for its whole range. Any other area adds one entry per
		// base point.
		for (PositionInfo positionInfo : postionInfoSet){
			if(positionInfo.getExtendInfo() != null){
				String dynaRange = positionInfo.getAreaRange();
				String originalDynaRange = positionInfo.getOriginalAreaRange();
				floatAreaInfos.add(new FloatAreaInfo(dynaRange, originalDynaRange));
				continue;
			}
			for(BasePointInfo basePointInfo : positionInfo.getBasePoints()){
				String dynaRange = basePointInfo.getDynaRange();
				String originalDynaRange = basePointInfo.getOriginalDynaRange();
				floatAreaInfos.add(new FloatAreaInfo(dynaRange, originalDynaRange));
			}
		}
		// The list is sorted with FloatAreaInfo's own ordering before it is stored.
		Collections.sort(floatAreaInfos);
		// The key is orgNumber|sheetName, and a second call for the same key replaces the earlier
		// list.
		nexusMap.put(orgNumber +"|"+ sheetName, floatAreaInfos);
	}

	private boolean isChangeUnitType(SpreadManager spreadModel, DataTypeEnum dataType) {
		// 仅默认的数字类型和币种才转单位
        return DataTypeEnum.DEFAULT == dataType
                || DataTypeEnum.CURRENCY == dataType;
    }

    public Integer[][] getNeedChangeUnitCells(SpreadManager spreadModel, Sheet effectiveSheet) {
        // A cell is flagged for unit conversion by storing 1 here. Unflagged cells stay null, and
        // every cell position must fit within the sheet's max row and column counts.
        Integer[][] rcRecords = new Integer[effectiveSheet.getMaxRowCount()][effectiveSheet.getMaxColumnCount()];

        effectiveSheet.iteratorCells(cell -> {
			// 如果该单元格是xgetcolsum或者xgetrowsum函数，要单独判断是否为变化单位
        	Cell xSumcell = EDFormulaUtil.getXSumCellUnitCell(spreadModel, cell);
        	boolean isXSumChange = false;
			if (xSumcell!=null) {
				DataTypeEnum xdataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, xSumcell, spreadModel, dataTypeMap, !isJQExport);
				isXSumChange = isChangeUnitType(spreadModel, xdataType);
			}
            // 动态域的数据，仅金额单位
            if (cell.isMdDataDomain() || isXSumChange) {
                DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap, !isJQExport);
                if (isChangeUnitType(spreadModel, dataType) || isXSumChange) {
                    rcRecords[cell.getRow()][cell.getCol()] = 1;
                } else if (DataTypeEnum.DATETP == dataType && cell.getValue() != null) {
                    try {
                        if (this instanceof NewReportMultiPrintService) {
                            // 打印服务保留原值
                            cell.setValue(cell.getValue());
                        } else {
                            // Dates in data-domain cells are parsed from their OA date text. A
                            // value that is not a String throws, is logged, and the cell keeps its
                            // old value.
                            cell.setValue(DateTimeUtils.parseOADate((String) cell.getValue()));
                        }
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            } else if(StringUtils.isNotEmpty(cell.getFormula()) &&
                    cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("xgetcolsum")){
                rcRecords[cell.getRow()][cell.getCol()] = 1;
            }
        });

        Set<PositionInfo> postionInfos = spreadModel.getAreaManager().getPostionInfoSet();
        for (PositionInfo posinfo : postionInfos) {
            if (posinfo.getExtendInfo() != null) {
                RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
                int startRowIndex = rangeModel.getY_start();
                int endRowIndex = rangeModel.getY_end();
                boolean isLog = false;
                for (int i = startRowIndex; i <= endRowIndex; i++) {
                    for (Cell cell : effectiveSheet.getRow(i)) {
                        Variant value = cell.getVariant();
                        DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap, !isJQExport);
                        if (value.isNumeric() && DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType) {
                            rcRecords[cell.getRow()][cell.getCol()] = 1;
                        } else if (DataTypeEnum.DATETP == dataType && cell.getValue() != null) {
                            try {
                                // Extended-area dates go the other way, from Date to an OA date
                                // number. isLog is reset per area, so only the first failure in
                                // each area is logged.
                                cell.setValue(DateTimeUtils.convertToOADate((Date) cell.getValue()));
                            } catch (Exception e) {
                                if (!isLog) {
                                    isLog = true;
                                    log.error(cell.getRow()+"@"+ cell.getCol(), e);
                                }
                            }
                        }
                    }
                }
            }
        }

        // This drops the thread-cached entry under this key once the pass ends, so later work on
        // the same thread does not see it.
        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");

        return rcRecords;
    }

    /**
     * Only sheet 0 is read. If a cell carries several account members that have scales, the last
     * one put wins.
     */
    public Table<Integer, Integer, Integer> getNeedAccountChangeUnitCells(SpreadManager spreadModel) {
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
        Table<Integer, Integer, Integer> rc2Scales = HashBasedTable.create();
        Map<String, Integer> account2Scales = CurrencyScaleHandler.getAccountScale(modelId);
        effectiveSheet.iteratorCells(cell -> {
			if(!cell.isMdDataDomain()||cell.getMemberFromUserObject()==null){
				return;
			}
			DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap, !isJQExport);
			if(!isChangeUnitType(spreadModel, dataType)) {
				return;
		    }
			for(IDimMember member:cell.getMemberFromUserObject()){
				if(member.getDimension().getNumber().equals(DimTypesEnum.ACCOUNT.getNumber()) && account2Scales.get(member.getNumber())!=null){
					rc2Scales.put(cell.getRow(), cell.getCol(),account2Scales.get(member.getNumber()));
				}
			}
		});

		return rc2Scales;
	}

	/**
	 * Keys are "row@col". The dataCells parameter hides the field of the same name, so only the
	 * passed-in set is filled.
	 */
	protected void buildCellDataTypeSet(SpreadManager spreadModel, Sheet sheet, Set<String> enumCells, Set<String> dataCells) {
		sheet.iteratorCells(cell -> {
			if (!cell.isMdDataDomain())
				return;
			DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap, !isJQExport);
			if (DataTypeEnum.ENUMTP == dataType) {
				enumCells.add(cell.getRow()+"@"+cell.getCol());
			} else if (DataTypeEnum.UNCURRENCY == dataType || DataTypeEnum.CURRENCY == dataType) {
				dataCells.add(cell.getRow()+"@"+cell.getCol());
			}
		});
        Set<PositionInfo> postionInfoSet = spreadModel.getAreaManager().getPostionInfoSet();
        for (PositionInfo positionInfo : postionInfoSet) {
            ExtendInfo extendInfo = positionInfo.getExtendInfo();
			RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
			int startRow = rangeModel.getY_start();
			int endRow = rangeModel.getY_end();
			int startCol = rangeModel.getX_start();
			int endCol = rangeModel.getX_end();
            // Non-extended areas rescan every cell of their rows, so the row@col keys may repeat
            // the first pass. The sets ignore duplicates.
            if (extendInfo == null) {
                for (int i = startRow; i <= endRow; i++) {
                    for (Cell cell : sheet.getRow(i)) {
						if (!cell.isMdDataDomain()) {
							continue;
						}
                        DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap, !isJQExport);
						if (DataTypeEnum.ENUMTP == dataType) {
							enumCells.add(cell.getRow()+"@"+cell.getCol());
						} else if (DataTypeEnum.UNCURRENCY == dataType || DataTypeEnum.CURRENCY == dataType) {
							dataCells.add(cell.getRow()+"@"+cell.getCol());
						}
                    }
                }
            } else {
                String extModelNum = extendInfo.getExtModelNumber();
                QFBuilder builder = new QFBuilder("model", "=", getModelId());
                builder.add("number", "=", extModelNum);
                // The extension model is looked up by model id and number. If none is found, this
                // area marks nothing.
                DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", builder.toArray());
                if (extModel != null) {
                    List<String> enumCol = new ArrayList<>(10);
                    List<String> dataCol = new ArrayList<>(10);
                    ExtendsModel extendsModel = new ExtendsModel(extModel.getLong("id"));
                    extendsModel.getExtFieldEntry().forEach((e) -> {
                        if (DataTypeEnum.ENUMTP.getOIndex().equals((e.getExtField().getDataType()))) {
                            enumCol.add(e.getExtField().getNumber());
						} else if (DataTypeEnum.UNCURRENCY.getOIndex().equals((e.getExtField().getDataType()))
								|| DataTypeEnum.CURRENCY.getOIndex().equals((e.getExtField().getDataType()))) {
							dataCol.add(e.getExtField().getNumber());
						}
                    });
                    List<String> colNums = extendInfo.getCols();
                    List<Integer> enumIndex = new ArrayList<>(10);
                    List<Integer> dataIndex = new ArrayList<>(10);

                    for (int i = 0; i < colNums.size(); i++) {
                        if (enumCol.contains(colNums.get(i))) {
                            // Position i in the extension column list maps to sheet column X_start
                            // + i. Example: with X_start 3 and cols [a, b, c], where b is an enum
                            // field, column 4 is marked as enum.
                            enumIndex.add(rangeModel.getX_start() + i);
                        } else if (dataCol.contains(colNums.get(i))) {
							dataIndex.add(rangeModel.getX_start() + i);
                        }
                    }
                    // 按列标记扩展区域的枚举和数据单元格
                    for (int i = startCol; i <= endCol; i++) {
                        if (enumIndex.contains(i)) {
                            sheet.getCol(i).forEach((cell) -> {
                                enumCells.add(cell.getRow()+"@"+cell.getCol());
							});
						} else if (dataIndex.contains(i)) {
							sheet.getCol(i).forEach((cell) -> {
								dataCells.add(cell.getRow()+"@"+cell.getCol());
							});
                        }
                    }
                }
            }

        }

		// This drops the thread-cached entry under this key once the pass ends, so later work on
		// the same thread does not see it.
		ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
    }

    /**
     * 处理导出单元格NewRptInfo 带单位的函数
     */
    public void initRptInfoFormulaV2Model(Sheet effectiveSheet, ICalContext ctx) {
		ctx.setProperty("currentRptId", getCurrentRptId());
		// Only newrptinfo formulas are recalculated, and their errors are ignored. This gives each
		// cell its text before the unit is appended.
		ReportCalculateHelper.calculateSheet(effectiveSheet, ctx, cell -> {
		   return cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo");
		}, error -> {
			// 忽略计算错误
		});
		String unitName = getDataUnitStr();

		effectiveSheet.iteratorCells(cell -> {
			String formula = cell.getFormula();
			if(StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") && formula.contains("template.data")) {
		    	Expression exp =null;
		    	try {
		    		exp = ExcelFormulaPaserHelper.parse(formula);
					ExcelFormulaPaserHelper.walk(exp, (IExpressionHandler) e -> {
						if(e instanceof FunctionExpr) {
							Object value = cell.getValue();//newRptinfo(“模板标识”,”template.data”,”报表类型”,”D3”)
							if(((FunctionExpr) e).getFuncionName().equalsIgnoreCase("newrptinfo") && ((FunctionExpr) e).getParameters().get(1).toString().contains("template.data")) {
								// The first parameter, without quotes, is the display text. The
								// unit is inserted right after its first occurrence in the cell
								// value. replaceFirst treats that text as a regular expression,
								// and a null value throws into the catch below.
								String showText =  ((FunctionExpr) e).getParameters().get(0).toString().replaceAll("\"", "");
								String replace = value.toString().replaceFirst(showText, showText+unitName);
								cell.setValue(replace);
							}
						}
					});
				} catch (Exception e) {
					log.error(ResManager.loadKDString("金额单位解析失败。", "AbstractMultiReportPlugin_840", "fi-bcm-formplugin", new Object[0]));
				}


			}
		});

    }

    /**
     * 处理导出单元格NewRptInfo 带单位的函数
     */
    public void initRptInfoFormulaV2Model(Sheet effectiveSheet, ICalContext ctx, int unit) {
        ctx.setProperty("currentRptId", getCurrentRptId());
        ReportCalculateHelper.calculateSheet(effectiveSheet, ctx, cell -> {
            return cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo");
        }, error -> {
            // 忽略计算错误
        });
        // This is the same as the two-argument version, but the unit name comes from the given
        // unit.
        String unitName = getDataUnitStr(unit);

        effectiveSheet.iteratorCells(cell -> {
            String formula = cell.getFormula();
            if(StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") && formula.contains("template.data")) {
                Expression exp =null;
                try {
                    exp = ExcelFormulaPaserHelper.parse(formula);
                    ExcelFormulaPaserHelper.walk(exp, (IExpressionHandler) e -> {
                        if(e instanceof FunctionExpr) {
                            Object value = cell.getValue();//newRptinfo(“模板标识”,”template.data”,”报表类型”,”D3”)
                            if(((FunctionExpr) e).getFuncionName().equalsIgnoreCase("newrptinfo") && ((FunctionExpr) e).getParameters().get(1).toString().contains("template.data")) {
                                String showText =  ((FunctionExpr) e).getParameters().get(0).toString().replaceAll("\"", "");
                                String replace = value.toString().replaceFirst(showText, showText+unitName);
                                cell.setValue(replace);
                            }
                        }
                    });
                } catch (Exception e) {
                    log.error(ResManager.loadKDString("金额单位解析失败。", "AbstractMultiReportPlugin_840", "fi-bcm-formplugin", new Object[0]));
                }


            }
        });

    }

    /**
     * 枚举单元格的值格式化为"编码 | 名称"
     */
    protected void dealDataUnit4JQ(List<Map<String, Object>> cellValues, Set<String> enumCells) {
        // This only runs when enum formatting is on. It splits at the first "|", so "A01|Cash"
        // becomes "A01 | Cash". A value with no "|" or with a leading "|" is left as is.
        if (!isFormatEnum()) {
            return;
        }
        for (Map<String, Object> cell : cellValues) {
            Object value = cell.get("v");
            String key = cell.get("r").toString() + "@" + cell.get("c").toString();
            if (value instanceof String && enumCells.contains(key)) {
                String v = String.valueOf(value);
                int index = v.indexOf("|");
                if (index > 0) {
                    String number = v.substring(0, index).trim();
                    String name = v.substring(index + 1).trim();
                    cell.put("v", number + " | " + name);
                }
            }
        }
    }

    public void dealDataUnit(List<Map<String, Object>> cellValues, Integer[][] needChangeUnitCells) {
    	int defaultScale = 2;
    	// A scale of -1 means the currency's scale plus the template data unit is used instead of
    	// the fixed scale. If the lookup throws, defaultScale stays 2. If only getTmpDataunit
    	// throws, it keeps the bare currency scale.
    	if(scale==-1 ){
    		try {
				defaultScale = CurrencyScaleHandler.getCurrencyScale(scene.getString("number"), cyDy.getString("number"), cube);
				defaultScale = defaultScale + getTmpDataunit();
			} catch (Exception e) {
				log.error("getSceneCYSacle");
			}
    	}
        try {
            for (Map<String, Object> cell : cellValues) {
                Object value = cell.get("v");
                // Any exception stops the rest of the list, and cells already converted keep their
                // new values. An r or c outside the array built by getNeedChangeUnitCells throws
                // here and lands in that catch.
                Integer flag = needChangeUnitCells[(Integer) cell.get("r")][(Integer) cell.get("c")];
                if (value instanceof Number && flag != null && 1 == flag) {
                    BigDecimal val = new BigDecimal(value.toString());
                    //处理会计科目的小数位，会计科目的小数位默认是2位，特殊情况下会置-1
                    if (scale == -1) {
                        // Example: currency scale 2 plus a data unit of 3 gives 5 decimals, so
                        // 1234567 divided by 1000 becomes 1234.56700.
                        BigDecimal newval = val.divide(divisor, defaultScale, BigDecimal.ROUND_HALF_UP);
                        cell.put("v", newval);
                    } else {
                        // Example: 12345.678 with divisor 1000 and scale 2 gives 12.345678,
                        // rounded half up to 12.35. Only this fixed-scale branch sets "s" to 1.
                        BigDecimal newval = val.divide(divisor, scale, BigDecimal.ROUND_HALF_UP);
                        cell.put("v", newval);
                        cell.put("s", 1);
                    }
                }
            }
        } catch (Exception e) {
            log.error("dealDataUnit");
        }
    }

	/**
	 * This does nothing unless scale is -1. Each flagged cell is rounded to its own account scale,
	 * and an account scale of -1 leaves the value untouched. Example: scale 4 with divisor 10000
	 * turns 1234567 into 123.4567.
	 */
	public void dealDataUnit(List<Map<String, Object>> cellValues, Table<Integer, Integer, Integer> needChangeUnitCells) {
		if(scale==-1 ){
			try {
				for (Map<String, Object> cell : cellValues) {
					Object value = cell.get("v");
					if (value instanceof Number && needChangeUnitCells.contains(cell.get("r"), cell.get("c"))) {
						BigDecimal val = null;
						if (value instanceof BigDecimal) {
							val = (BigDecimal) value;
						} else {
							val = new BigDecimal(value.toString());
						}
						Integer ascale = needChangeUnitCells.get(cell.get("r"), cell.get("c"));
						//处理会计科目的小数位，会计科目的小数位默认是2位，特殊情况下会置-1
						if (scale == -1&&ascale!=-1) {
							BigDecimal newval = val.divide(divisor, ascale, BigDecimal.ROUND_HALF_UP);
							cell.put("v", newval);
						}
					}
				}
			} catch (Exception e) {
				log.error("setAccountScale");
			}
		}
	}
}
