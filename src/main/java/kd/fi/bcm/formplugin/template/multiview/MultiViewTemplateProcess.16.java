package kd.fi.bcm.formplugin.template.multiview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.fel.common.ObjectUtils;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateEntryFormulaCheck;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;

/**
 * Form plugin for configuring where a template cell's data comes from and which cells in other
 * templates it points to; double clicks on the source or target spread fill the form while
 * relation setting is on.
 */
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin
    implements IAfterEventHandle, ICommunicateBtwForm, MainPage {
  private String CLICK_SPREAD_KEY = "template_spread";

  /**
   * Asks the client spread to auto-fit the height of every row reported by the selector.
   */
  public void autoFitRows() {
    Map<String, Object> featureMap = new HashMap<>();
    featureMap.put(SpreadProperties.AutoFitRows.R.k(), this.getSpreadSelector()
        .getAllRows());
    SpreadClientInvoker
        .invokeAutoFitRows(getClientViewProxy(), getSpreadKey(), featureMap);
  }

  /**
   * Asks the client spread to auto-fit the width of every column reported by the selector.
   */
  public void autoFitColumns() {
    Map<String, Object> featureMap = new HashMap<>();
    featureMap.put(SpreadProperties.AutoFitColumns.C.k(), this.getSpreadSelector()
        .getAllCols());
    SpreadClientInvoker.invokeAutoFitColumns(getClientViewProxy(), getSpreadKey(), featureMap);
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    String key = ((Control) evt.getSource()).getKey();
    switch (key) {
      case "sourcerowcolnum":
        openFormPage("bcm_template_dims", "sourcerowcolnum");
        break;
      case "tarpagenum":
        openFormPage("bcm_template_dims", "tarpagenum");
        break;
      case "tarrowcolnum":
        openFormPage("bcm_template_dims", "tarrowcolnum");
        break;
      default:
        break;
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    super.beforeF7Select(e);
    if (e.getSource() instanceof BasedataEdit) {
      FormShowParameter formShowParameter = e.getFormShowParameter();
      List<QFilter> qFilterList = null;
      if (formShowParameter instanceof ListShowParameter) {
        qFilterList = ((ListShowParameter) formShowParameter).getListFilterParameter()
            .getQFilters();
      } else {
        return;
      }
      // Limits the template picker to templates of the current model whose type is one of the
      // common template types.
      qFilterList.add(new QFilter("model.id", "=", Long.valueOf(getModelId()))
          .and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);

    // Only the first change in the set is examined, and nothing is done when the value did not
    // actually change.
    Object value = e.getChangeSet()[0].getNewValue();
    Object old = e.getChangeSet()[0].getOldValue();
    if (ObjectUtils.equals(value, old)) {
      return;
    }
    String key = e.getProperty().getName();

    switch (key) {
      // Source type "1" is chosen by dimension members, so the plain index field is hidden and
      // cleared; type "2" is a plain cell, so the reverse happens.
      case "sourcetype":
        if ("1".equals(value)) {
          hideText("sourceindex");
          showText(true, "sourcerowcolnum");
        } else if ("2".equals(value)) {
          hideText("sourcerowcolnum");
          showText(true, "sourceindex");
        }
        break;
      case "tartype":
        // Editability is switched for the current entry row only, and the field that no longer
        // applies is cleared.
        int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        if ("1".equals(value)) {
          enableText("tarindex", currentRowIndex, false);
          getModel().setValue("tarindex", null, currentRowIndex);
          enableText("tarrowcolnum", currentRowIndex, true);
        } else if ("2".equals(value)) {
          enableText("tarrowcolnum", currentRowIndex, false);
          getModel().setValue("tarrowcolnum", null, currentRowIndex);
          enableText("tarindex", currentRowIndex, true);
        }
        break;
      case "sourcerowcolnum":
      case "sourceindex":
        buildEntry();
        break;
      case "tartemplate":
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        Object newValue = e.getChangeSet()[0].getNewValue();
        IDataModel model = getModel();
        String spreadJson = "";
        BigDecimal version = null;
        boolean isSaveByDim = true;
        long id = 0;
        if (newValue instanceof DynamicObject) {
          id = ((DynamicObject) newValue).getLong("id");
          TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(id);
          spreadJson = templateModel.getSpreadJson();
          if (StringUtil.isEmptyString(spreadJson)) {
            spreadJson = templateModel.getRptSpreadJson();
          }
          version = templateModel.getVersionNumber();
          isSaveByDim = templateModel.isSaveByDim();
        }
        // Choosing another target template, or clearing it, resets every target field in the row.
        // The version becomes null when no template is chosen.
        model.setValue("version", version, index);
        model.setValue("tarcoordinate", null, index);
        model.setValue("tararea", null, index);
        model.setValue("tarpage", null, index);
        model.setValue("tarpagenum", null, index);
        model.setValue("tarrowcolnum", null, index);
        model.setValue("tarindex", null, index);
        model.setValue("source", null, index);
        // Templates not maintained by dimension cannot pick members, so the member selector is
        // disabled and the member name is emptied.
        if (!isSaveByDim) {
          getView().setEnable(false, "tarrowcolnum");
          model.setValue("tarrowcol", "", index);
        }
        if (StringUtil.isEmptyString(spreadJson)) {
          SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "tar_spreadap", MultiDimQAStyleService.getInitSpreadJson(0, 0));
        } else {
          SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "tar_spreadap", spreadJson);
          DynamicObject templateDy = QueryServiceHelper.queryOne("bcm_templateentity", "data", new QFilter[] {new QFilter("id", "=", id)});
          SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(templateDy.getString("data"));
          Sheet sheet = spreadManager.getBook().getSheet(0);

          // Locks the whole used range of the first sheet of the stored template data, so the
          // preview cannot be edited.
          new SpreadEasyInvoker(getClientViewProxy(), "tar_spreadap").lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        }
        break;
      default:
        break;
    }
  }

  private void showText(boolean status, String tartype) {
    getView().setVisible(status, tartype);
  }

  private void hideText(String key) {
    getView().setVisible(false, key);
    getModel().setValue(key, null);
  }

  private void enableText(String key, int index, boolean status) {
    getView().setEnable(status, index, key);
  }

  /**
   * Rebuilds the target entry from the stored source for the current position. It always leaves at
   * least one row, even when nothing is stored.
   */
  private void buildEntry() {
    IDataModel model = getModel();
    model.deleteEntryData("entryentity");
    Long modelId = getModelId();
    QFilter qf = new QFilter("model", "=", modelId);
    qf.and(new QFilter("template", "=", getTemplateModel().getId()));
    if ("1".equals(model.getValue("sourcetype"))) {
      qf.and(new QFilter("position", "=", model.getValue("sourcerowcolnum")));
    } else if ("2".equals(model.getValue("sourcetype"))) {
      qf.and(new QFilter("position", "=", model.getValue("sourceindex")));
    }
    DynamicObject source =
        BusinessDataServiceHelper.loadSingle("bcm_templatesource", "id,note",
            qf.toArray());
    // With no stored source, the form shows one blank row, no id or note, and an empty target
    // spread.
    if (source == null) {
      model.batchCreateNewEntryRow("entryentity", 1);
      model.setValue("sourceid", null);
      model.setValue("note", null);
      SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "tar_spreadap", MultiDimQAStyleService.getInitSpreadJson(0, 0));
      return;
    }
    model.setValue("sourceid", source.getLong("id"));
    model.setValue("note", source.getLocaleString("note")
        .getLocaleValue());
    DynamicObjectCollection tars = QueryServiceHelper.query("bcm_templatetarget", "coordinate,area,pageinfo,position,type,template,source", new QFilter[] {
        new QFilter("source", "=", source.getLong("id"))});
    if (CollectionUtil.isEmpty(tars)) {
      model.batchCreateNewEntryRow("entryentity", 1);
      return;
    }
    int size = tars.size();
    int[] rows = model.batchCreateNewEntryRow("entryentity", size);
    for (int i = 0; i < size; i++) {
      int rowNum = rows[i];
      DynamicObject tar = tars.get(i);
      // tartype and tartemplate are set before the other fields because their handlers in
      // propertyChanged clear tarindex, tarrowcolnum and the other target fields.
      model.setValue("tartype", tar.getString("type"), rowNum);
      long templateId = tar.getLong("template");
      // A target with template id 0 keeps only its type in the row.
      if (templateId == 0)
        continue;
      model.setValue("tartemplate", Long.valueOf(templateId), rowNum);
      model.setValue("tarcoordinate", tar.getString("coordinate"), rowNum);
      model.setValue("tararea", tar.getString("area"), rowNum);
      model.setValue("tarpagenum", tar.getString("pageinfo"), rowNum);
      if ("1".equals(tar.getString("type"))) {
        model.setValue("tarrowcolnum", tar.getString("position"), rowNum);
      } else {
        model.setValue("tarindex", tar.getString("position"), rowNum);
      }
      model.setValue("version", TemplateServiceHelper.getTemplateModelById(Long.valueOf(templateId)).getVersionNumber(), rowNum);
    }
  }

  @Override
  public void doubleClickLockedCell(int row, int col) {
    super.doubleClickLockedCell(row, col);
    if (isRedirectSetting()) {
      // The column is passed first, then the row.
      String xy = ExcelUtils.xy2Pos(col, row);
      IDataModel model = getModel();
      TemplateModel templateModel = getTemplateModel();
      // Double click on the target spread: fills the target fields of the current entry row.
      if (CLICK_SPREAD_KEY.equals("tar_spreadap")) {
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        Object value = getModel().getValue("tartemplate", index);
        if (!(value instanceof DynamicObject)) {
          return;
        }
        long id = ((DynamicObject) value).getLong("id");
        templateModel = TemplateServiceHelper.getTemplateModelById(id);
        // 模板非按维度维护时按普通单元格处理
        boolean isSaveByDim = templateModel.isSaveByDim();
        // Without dimension maintenance the cell is always stored as a plain cell position (type
        // "2").
        if (!isSaveByDim) {
          model.setValue("tartype", "2", index);
          model.setValue("tarindex", xy, index);
          return;
        }
        DynamicObject templateDy = QueryServiceHelper.queryOne("bcm_templateentity", "data", new QFilter[] {new QFilter("id", "=", id)});
        SpreadManager spreadModel = JsonSerializerUtil.toSpreadManager(templateDy.getString("data"));
        PositionInfo positionInfo = TemplateUtil.getOverlapPosition(row, col, spreadModel);
        // 不在区域内，按普通单元格处理
        if (positionInfo == null) {
          model.setValue("tartype", "2", index);
          model.setValue("tarindex", xy, index);
          return;
        }
        String originalAreaRange = positionInfo.getOriginalAreaRange();
        Pair<String, String> cellNameAndNum =
            getCellNameAndNum(positionInfo, templateModel, spreadModel, row, col);
        // 取不到维度成员就当成普通单元格
        if (cellNameAndNum == null) {
          model.setValue("tartype", "2");
          model.setValue("tarindex", xy, index);
          return;
        }
        model.setValue("tarrowcol", cellNameAndNum.p1, index);
        model.setValue("tarrowcolnum", cellNameAndNum.p2, index);
        model.setValue("tartype", "1", index);
        model.setValue("tarcoordinate", xy, index);
        model.setValue("tararea", originalAreaRange, index);
      } else {
        // Double click on the source spread: fills the source fields in the form header.
        SpreadManager spreadModel = getSpreadModel();
        model.setValue("coordinate", xy);
        PositionInfo positionInfo = TemplateUtil.getOverlapPosition(row, col, spreadModel);
        // 如果位置中已存在来源，则转为普通单元格数据源配置
        Long modelId = getModelId();
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("template", "=", getTemplateModel().getId()));
        qf.and(new QFilter("position", "=", xy));
        // 视同普通单元格
        if (positionInfo == null ||
            QueryServiceHelper.exists("bcm_templatesource", qf.toArray())) {
          model.setValue("sourcetype", "2"); // 视同普通单元格
          model.setValue("sourceindex", xy);
          model.setValue("sourcerowcol", "");
          model.setValue("sourcerowcolnum", "");
          return;
        }
        String originalAreaRange = positionInfo.getOriginalAreaRange();
        model.setValue("area", originalAreaRange);
        Pair<String, String> cellNameAndNum =
            getCellNameAndNum(positionInfo, templateModel, spreadModel, row, col);
        // 取不到维度成员就当成普通单元格
        if (cellNameAndNum == null) {
          model.setValue("sourcetype", "2"); // 视同普通单元格
          model.setValue("sourceindex", xy);
          model.setValue("sourcerowcol", "");
          model.setValue("sourcerowcolnum", "");
          return;
        }
        model.setValue("sourcerowcol", cellNameAndNum.p1);
        model.setValue("sourcerowcolnum", cellNameAndNum.p2);
        model.setValue("sourcetype", "1");
      }
    }
  }

  /**
   * Returns the display names and the saved numbers of the cell's dimension members as one pair.
   * Returns null when a plain position yields no members. When the position carries extend info,
   * no members are read and both strings are empty.
   */
  private Pair<String, String> getCellNameAndNum(PositionInfo positionInfo,
      TemplateModel templateModel, SpreadManager spreadModel, int row, int col) {
    List<DimMember> dimMembers = new ArrayList<>(16);
    Set<String> rowColDim = new HashSet<>(16);

    if (positionInfo != null && positionInfo.getExtendInfo() == null) {

      if (positionInfo.isFloatPosition()) {
        AreaRangeEntry areaRange = null;
        // No break here, so when several area ranges overlap the position, the last one wins.
        for (AreaRangeEntry e : templateModel.getAreaRangeEntries()) {
          if (ExcelUtils.isOverlap(e.getAreaRange(), positionInfo.getAreaRange())) {
            areaRange = e;
          }
        }
        if (areaRange == null) {
          return null;
        }
        // rowColDim is filled here but not read afterwards in this method.
        areaRange.getRowDimEntries()
            .forEach(
                rowDimensionEntry -> rowColDim.add(rowDimensionEntry.getDimension().getNumber()));
        areaRange.getColDimEntries()
            .forEach(
                colDimensionEntry -> rowColDim.add(colDimensionEntry.getDimension().getNumber()));

      }

      Pair<List<DimMember>, List<DynaMembScopeInfo>> pair =
          new TemplateEntryFormulaCheck(templateModel, spreadModel).getCellDimMember(row, col,
              positionInfo, false);
      // A null result tells callers to fall back to treating the cell as a plain cell.
      if (pair.p1 == null || pair.p1.isEmpty()) {

        return null;
      }
      dimMembers = pair.p1;
    }

    StringBuilder showName = new StringBuilder();
    StringBuilder saveNumber = new StringBuilder();
    Map<String, String> dimensionShortNumber2NumberMap =
        MemberReader.getDimensionShortNumber2NumberMap(
            MemberReader.findModelNumberById(getModelId()));
    // Inverts short number to number. Collectors.toMap throws IllegalStateException if two short
    // numbers map to the same dimension number.
    Map<String, String> number2shortNum =
        dimensionShortNumber2NumberMap.entrySet().stream()
            .collect(Collectors.toMap(e -> e.getValue(), e -> e.getKey()));

    // Members are sorted by dimension number so the saved string is the same whatever order they
    // were read in.
    dimMembers =
        dimMembers.stream()
            .sorted(Comparator.comparing(e -> e.getDimension().getNumber()))
            .collect(Collectors.toList());
    for (DimMember dimMember : dimMembers) {
      String dimNum = dimMember.getDimension().getNumber();
      String showDim =
          number2shortNum.getOrDefault(dimNum, dimNum);
      String name = dimMember.getName();
      TemplateUtils.appendShowName(showName, name, showDim);
      TemplateUtils.appendShowNum(saveNumber, showDim, dimMember.getNumber());
    }

    // Removes the last character of both builders. The check on showName keeps empty results
    // empty.
    if (showName.length() > 0) {
      showName.deleteCharAt(showName.length() - 1);
      saveNumber.deleteCharAt(saveNumber.length() - 1);
    }
    Pair<String, String> result = Pair.onePair(showName.toString(), saveNumber.toString());
    return result;
  }

  /**
   * 判断是否在设置关联对象
   * 
   * @return 页面缓存中标记为 true 时返回 true
   */
  public boolean isRedirectSetting() {
    String isRedirect = getPageCache().get("isRedirectSetting");
    // A missing flag means relation setting is off.
    return isRedirect != null ? Boolean.parseBoolean(isRedirect) : false;
  }

  /**
   * 在页面缓存中标记正在设置关联，双击单元格时据此触发关联设置。
   */
  public void setRedirectSetting() {
    getPageCache().put("isRedirectSetting", "true");
  }

  /**
   * 清除页面缓存中正在设置关联的标记.
   */
  public void closeRedirectSetting() {
    getPageCache().remove("isRedirectSetting");
  }
}
