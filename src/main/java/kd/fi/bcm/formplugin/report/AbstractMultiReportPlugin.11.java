/*
 * Gates formula-based automatic data collection for a multi-tab report behind a chain of
 * permission, period, lock, status and dimension checks, then runs doDataCollect, pushes changed
 * values to the client sheet and saves. It also evaluates only the newrptinfo, get_dim_attr and
 * getjlentry formulas in the effective sheet, after turning the EC, DC and PC currency
 * placeholders into concrete currency numbers. transOrgEcValue rewrites DC currency members on
 * sheet cells in the same way. Two instance flags hold shared state: inAllClean suppresses auto
 * calculation, and iscallStyle lets style control run only once.
 */
package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.IsConInputTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.DataCollectUtils;

/**
 * 多判读报表框架父类
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin
   implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
   
   /**
    * When true, autoCalculate returns before any collection work.
    */
   private boolean inAllClean;
   /**
    * Function names that containOther exempts from the Excel-unsupported list; they are compared
    * with lower-cased names.
    */
   private static final List<String> canCalFormulas = Lists.newArrayList("get_dim_attr", "getjlentry");
   
   /**
    * Dimension types handed to checkDimType in autoCalculate; the check must pass for collection
    * to proceed.
    */
   private static DimTypesEnum[] CHECKDIMTYPS = new DimTypesEnum[] {DimTypesEnum.CHANGETYPE,DimTypesEnum.INTERCOMPANY
           ,DimTypesEnum.DATASORT,DimTypesEnum.MYCOMPANY,DimTypesEnum.MULTIGAAP};
   
   protected long modelId = 0L;

   /**
    * Set after the first controlSpreadStyle call through callBackControlSpreadStyle, so later
    * calls on this instance do nothing.
    */
   private boolean iscallStyle = false;
   
   /**
    * 条件公式自动取数
    */
   protected void autoCalculate() {
      // The cheap template flag is checked first, so templates without auto calculation skip every
      // lookup below.
      if (!getTemplateModel().isAutoCalculate()) {
         return;
      }
      long modelId = this.getModelId();
      long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
      Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id");
      long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
      long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
      long sceneId = (Long) idparam.get(DimTypesEnum.SCENARIO);
      long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);

      // A version-specific permission, when present, decides alone, and only READWRITE counts as
      // writable; a null result falls back to the permission service's write check on the entity
      // dimension.
      Integer orgPermVersion = getOrgMemberPermByVersion(orgId);
      boolean orgHasNoWritePerm =  (orgPermVersion == null ? 
    		  !PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(dimensionId, orgId)
    		  : orgPermVersion != PermEnum.READWRITE.getValue());
      if (orgHasNoWritePerm) {
         return;
      }

      if (inAllClean) {
    	  return;
      }
      
      if (isWorkPaperTemplate()) {
    	  return;
      }
      
      if(isAdjust()){
          return;
      }
      
      // 判断组织的数据期间是否开放
      if (checkPeriodCanNotSave()) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52",
                  "fi-bcm-formplugin", new Object[0])); // 当前组织数据期间已关闭或未开启，无法进行操作。
         return;
      }
      Map<DimTypesEnum, Object> params = this.getCurrentReportCommonParam("number");
      String error = null;
      // The GL book closing check runs only when the template asks for it. A thrown KDBizException
      // aborts with its message, while a returned error string is only shown and processing
      // continues.
      try {
          if(getTemplateModel().isGlBookClosing()) {
              error = DataCollectUtils.checkGlBookClosing(getModelId(), (String) params.get(DimTypesEnum.ENTITY), (String) params.get(DimTypesEnum.SCENARIO), (String) params.get(DimTypesEnum.YEAR), (String) params.get(DimTypesEnum.PERIOD));
          }
      }catch(KDBizException e) {
           getView().showTipNotification(e.getMessage());
           return;
      }

      if (error != null) {
         getView().showTipNotification(error);
      }

      // The local modelId from getModelId() is used here, not the field.
      if (MergeControlHelper.isQuoteLocked(modelId, sceneId, yearId, periodId, orgId)) {
         getView().showTipNotification(ResManager.loadKDString("版本化情景下，未执行版本化的组织不可自动取数。", "AbstractMultiReportPlugin_235",
               "fi-bcm-formplugin", new Object[0]));
         return;
      }
      // 未开启无维度合并数录入时，按维度保存的报表只能在叶子节点自动取数
      if (ConfigServiceHelper.getIsConInput(modelId, IsConInputTypeEnum.FORMULA.getNumber())
            && ConfigServiceHelper.getBoolParam(modelId, "isConInputWithOutDim")) {
         // 开启无维度合并数录入时不限制叶子节点
      } else if (getTemplateModel().isSaveByDim() && !isLeafNodeOfEntity()) {
         return;
      }
      // Any flow commit, flow archive or stage archive of the organisation blocks collection.
      OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
      if (orgCommit2Archive.isFlowCommit||orgCommit2Archive.isFlowArchive||orgCommit2Archive.isStageArchive) {
         return;
      }
      
      // The variable holds the isConInputWithOutDim parameter as is and is passed unchanged to
      // every check below.
      boolean isConInputWithDim = ConfigServiceHelper.getBoolParam(getModelId(), "isConInputWithOutDim");
      // All checks must return true; evaluation short-circuits left to right, so later checks are
      // skipped once one fails.
      if(!(getTemplateModel().isAutoCalculate()&&checkAtIsEntityInput(isConInputWithDim)&&checkAtCurrency(isConInputWithDim)
    		  &&checkAtProcess(isConInputWithDim)&&checkAtUserDefine(isConInputWithDim)&&checkDimType(CHECKDIMTYPS,isConInputWithDim))) {
           return;
                   
      }
      
      boolean isSaveByDim = getTemplateModel().isSaveByDim();

      String status = this.getCurrentReportStatus();
      ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(status);
      // CSTE, view mode and CWP port processing never auto-collect.
      if(isCSTE()||isView()||isCWPPortProcess()){
         return;
      }
      // Collection runs only for statuses other than COMPLETE and COMMIT, and not when the
      // staging-calculation parameter is also on, because then the user must run formula
      // collection by hand.
      if (ReportStatusEnum.COMPLETE != cs && ReportStatusEnum.COMMIT != cs) {
    	  boolean isCalStaging = ConfigServiceHelper.getBoolParam(getModelId(), "isCalStaging");
          // 同时开启暂存公式取数的值参数时，提示手工执行公式取数
    	  if (isCalStaging) {
    		  getView().showTipNotification(ResManager.loadKDString("同时开启暂存公式取数的值和打开报表自动取数参数，需手工执行公式取数。", "AbstractMultiReportPlugin_831", "fi-bcm-formplugin", new Object[0]), 5000);
              return;
          }
    	  // 按维度保存时先确认是否清除数据，再取数
          if(isSaveByDim) {
        	  // For save-by-dimension templates, the confirmation helper gets a close callback
        	  // tagged bcm_confirm_getdata and a runnable that calls autoCalculate(true).
        	  DataCollectUtil.datacollectWithConfirmClearData(getModelId(), getView(),new CloseCallBack(this, "bcm_confirm_getdata"), ()-> autoCalculate(isSaveByDim));
          }else {
        	  autoCalculate(isSaveByDim);
          }
          return ;
      } else {
         return;
      }
   }

   /**
    * 条件公式自动取数实现
    * 
    */
   public void autoCalculate(boolean isSaveByDim) {
      // doDataCollect returns null when nothing was collected; in that case only
      // setRefreshListFlag runs.
      OrgDCContext value = doDataCollect();
      if (value != null) {
    	  if(isSaveByDim) {
    		  // Save-by-dimension reports run the REFRESH business rule before tips and values are
    		  // sent to the client.
    		  execBizRule(ExecBizRuleActionEnum.REFRESH.getValue(), false);
    	  }
         // The tip text joins the success, failure and tip-log counts with "!", for example 3, 0
         // and 1 give "3!0!1".
         this.showCalculateTips(value.getSuccessacctSum() + "!" + value.getFailacctSum() + "!"+ value.getTipLogSum());
         this.refreshClientRptValue();
         // Values are pushed, unit changes handled and a save triggered only when at least one
         // count is non-zero, because the joined string then differs from "0!0!0".
         if (org.apache.commons.lang.ObjectUtils.notEqual("0!0!0", value.getSuccessacctSum() + "!" + value.getFailacctSum() + "!" + value.getTipLogSum())) {
            List<Map<String, Object>> values = this.getEffectiveSheet().createClientValuesConfig();
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", values);
            hadleUnitChangeEvent(values);
            // Save-by-dimension reports are not saved here; only the other templates call
            // invokeSaveSpreadJsonAfterCalculate.
            if(!isSaveByDim){
        	    // 当数据变化，自动触发保存方法
        	    invokeSaveSpreadJsonAfterCalculate();
            }
         }
      }
      
      // The refresh flag is set whether or not collection produced a result.
      setRefreshListFlag();
   }
   
   private boolean isBydimAndNotLeaf() {
	   // Either setting alone lifts the restriction here, unlike autoCalculate, which needs both.
	   // Only a save-by-dimension template on a non-leaf entity returns true, and the tip is then
	   // shown.
	   if (ConfigServiceHelper.getIsConInput(getModelId(), IsConInputTypeEnum.FORMULA.getNumber()) || ConfigServiceHelper.getBoolParam(modelId, "isConInputWithOutDim")) {
		   return false;
	   }
	   if (getTemplateModel().isSaveByDim()&&!isLeafNodeOfEntity()) {
			getView().showTipNotification(ResManager.loadKDString("合并节点的报表不可执行公式取数。", "AbstractMultiReportPlugin_71", "fi-bcm-formplugin", new Object[0]));
			return true;
	    } else{
	    	return false;
	    }
   }

   /**
    * 计算 newrptinfo、get_dim_attr、getjlentry 公式
    * 
    */
   protected void calculateNewrptinfoFormulas() {
      // Viewpoint numbers keyed by dimension number; the currency entry is replaced with its
      // concrete value before the context is built.
      Map<String, String> dim2Num = getMapViewPoint();
      Map<DimTypesEnum, Object> numbers = this.getCurrentReportCommonParam("number");
      String orgnum = numbers.get(DimTypesEnum.ENTITY).toString();
      String cur = dim2Num.get(DimTypesEnum.CURRENCY.getNumber());
      cur = this.getConcreteCY(cur);
      dim2Num.put(DimTypesEnum.CURRENCY.getNumber(), cur);
      // 计算上下文对象
      ICalContext ctx = new CalContext(getModelNumber(), orgnum, numbers.get(DimTypesEnum.YEAR).toString(),
            numbers.get(DimTypesEnum.PERIOD).toString(), numbers.get(DimTypesEnum.SCENARIO).toString(), cur); // 模型编码，组织编码，年编码，期间编码，情景编码，币种编码 
      ctx.setProperty("templateId", getTemplateId());
      // The context carries the parent entity number of the current organisation for formulas that
      // need it.
      ctx.setProperty("orgpnumber", MemberReader.findEntityMemberById(this.getModelNumber(), getCurrentOrgId()).getParent().getNumber());

      Map<String, String> errorMsg = new HashMap<>(16);
      Map<String, String> errorformulas = new HashMap<>(16);
      Map<String, String> cowRolnumbers = new HashMap<>();
      // The same cowRolnumbers map goes to the get_dim_attr handling and is later refilled by
      // checkNewrptOrGetAttr for each accepted cell, so it holds the dimension numbers of the cell
      // being evaluated.
      SpecialCalLogic.fixGetAttrFormulaHandle(ctx, this.getSpreadModel(), cowRolnumbers);
      // Only cells accepted by checkNewrptOrGetAttr are calculated; calculation errors are
      // recorded under the error's dimension key, and the returned list holds the positions of the
      // calculated cells.
      List<String> cellAxis = ReportCalculateHelper.calculateSheet(this.getEffectiveSheet(), ctx,
            (cell) -> checkNewrptOrGetAttr(dim2Num, cowRolnumbers, cell),
            (error) -> {
               errorMsg.put(error.getDims(), error.getError());
               errorformulas.put(error.getDims(), error.getFormula());
            });// 只计算 newrptinfo、get_dim_attr、getjlentry 公式

      if (!cellAxis.isEmpty()) {
         cellAxis.forEach(axis -> {
        	 // Each position is an Excel-style cell address; the point's y is used as the row and
        	 // x as the column.
        	 Point p = ExcelUtils.pos2Point(axis);
        	 Cell c = this.getEffectiveSheet().getCell(p.y, p.x);
        	 Object v = c.getValue();
              // An exception left as a cell value is recorded under the cell's address with its
              // formula and then cleared, so the cell keeps no exception object.
              if (v instanceof Exception) {
	                errorMsg.put(axis, kd.fi.bcm.business.util.DataCollectUtil.getErrorMsg((Exception) v));
	                errorformulas.put(axis, c.getFormula());
	                c.setValue(null);
              }
              // These tests repeat the predicate's asymmetry: get_dim_attr must start the formula,
              // while getjlentry may appear anywhere; matching cells are marked as changed.
              if (c.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr")
                    || c.getFormula().toLowerCase(Locale.ENGLISH).contains("getjlentry")) {
                 c.setChangeVal(true);
              }
         });
      }

   }

   /**
    * Returns a raw predicate over FunctionExpr values, so any other element type fails with
    * ClassCastException. It is true only for functions on the Excel-unsupported list other than
    * get_dim_attr and getjlentry; GET_DIM_ATTR, for example, always yields false.
    */
   public static Predicate containOther() {
      return e -> FormulaRegister.getExcelNotSupportFormulas().contains(((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH)) && !canCalFormulas.contains(((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH));
   }
   
   /**
    * newrptinfo cells are accepted first and leave cowRolnumbers untouched. get_dim_attr on a
    * multidimensional data cell whose data type is not TXT is rejected. Other accepted cells reset
    * cowRolnumbers to the viewpoint and then overlay the cell's own members.
    */
   private Boolean checkNewrptOrGetAttr(Map<String, String> dim2num, Map<String, String> cowRolnumbers, Cell cell) {
      if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")) {
         return true;
      }
      String formula = cell.getFormula().toLowerCase(Locale.ENGLISH);
      if (!formula.contains("getjlentry") && !formula.startsWith("get_dim_attr")) {
         return false;
      }
      if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr") && cell.isMdDataDomain() && this.getCellDataType(cell) != DataTypeEnum.TXT) {
         return false;
      }
      cowRolnumbers.clear();
      cowRolnumbers.putAll(dim2num);

      if (cell.isMdDataDomain() && cell.getMemberFromUserObject() != null) { // 用单元格自身的维度成员覆盖视图成员
         for (IDimMember mem : cell.getMemberFromUserObject()) {
            cowRolnumbers.put(mem.getDimension().getNumber(), mem.getNumber());
         }
      }
      return true;
   }

   public String getConcreteCY(String cur) {
      // EC, or DC in a work-paper template, becomes the current organisation's own currency.
      if ("EC".equals(cur) || (isWorkPaperTemplate() && "DC".equals(cur))) {
         cur = MemberReader.findEntityMemberById(this.getModelNumber(), (Long) this.getCurrentOrgInfo().p1).getCurrency();
      }
      // DC is translated by process member only when the filter holds a process; otherwise "DC" is
      // returned unchanged.
      if ("DC".equals(cur)) {
         String bp = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
         if (bp != null) {
            cur = (String) TransMemberUtil
                  .transOrgAndCurbyOrgId(getModelId(), (long) this.getRealOrgInfo().p1, bp, cur, 0L, 0L).p2;
         }
      }
      // 父级币种
      if ("PC".equals(cur)) {
         // PC becomes the currency number of the current organisation's parent, read from the
         // entity record.
         DynamicObject obj = BusinessDataServiceHelper.loadSingle(this.getCurrentOrgInfo().p1, DimEntityNumEnum.ENTITY.getEntityNum(), "parent.currency.number");
         cur = obj.getString("parent.currency.number");
      }
      return cur;
   }
   
   protected void transOrgEcValue() {
      Map<String, String> mapViewPoint = new HashMap<>(16);
      genTuples(this.getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
      genTuples(this.getSpreadModel().getFilter().getPageDomain(), mapViewPoint);
      // The rewrite runs only when neither Entity nor Currency appears in the viewpoint or page
      // domains, since the cells' own members then decide the currency.
      boolean hasOrgDim = mapViewPoint.containsKey("Entity");
      boolean hasCurrencyDim = mapViewPoint.containsKey("Currency");
      String comBpNum = mapViewPoint.get(DimTypesEnum.PROCESS.getNumber());
      if (!hasOrgDim && !hasCurrencyDim) {
         // Only the first sheet is scanned, and only cells with multidimensional data are changed.
         this.getSpreadModel().getBook().getSheet(0).iteratorCells(c -> {
            if (c.isMdDataDomain() ) {
              c.getMemberFromUserObject().forEach(m -> {
                  if (m.getDimension().getNumber().equals("Currency") && m.getNumber().equals("DC")) {
                     String entityNumber = null;
                     long entityId = 0L;
                     // The entity comes from the cell's own members; the viewpoint entity is the
                     // fallback when the cell has none.
                     for (IDimMember member : c.getMemberFromUserObject()) {
                        if (DimTypesEnum.ENTITY.getNumber().equals(member.getDimension().getNumber())) {
                           entityNumber = member.getNumber();
                           entityId = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.ENTITY.getNumber(), entityNumber).getId();
                           break;
                        }
                     }
                     if (StringUtils.isEmpty(entityNumber)) {
                        entityNumber = mapViewPoint.get(DimTypesEnum.ENTITY.getNumber());
                        entityId = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.ENTITY.getNumber(), entityNumber).getId();
                     }
                     // A process in the viewpoint or page takes precedence over the cell's own
                     // process member.
                     String bpnumber = StringUtils.isNotEmpty(comBpNum) ? comBpNum : (String) c.getMemberFromUserObjectDimNumbers().get(DimTypesEnum.PROCESS.getNumber());
                     Pair<String, String> oac = TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(), entityId, bpnumber, "DC", 0L, 0L);
                     ((DimMember) m).setOriNumber(m.getNumber());
                     // The original DC number is kept through setOriNumber before the member is
                     // given the translated currency; the return ends only this member's lambda,
                     // and iteration continues with the cell's other members.
                     m.setNumber((String) oac.p2);
                     return;
                  }
              });
            } 
         });
      }
   }
   
   /**
    * 调用前端回调方法
    */
   protected void invokeCallBack(String callBackMethod) {
       // The client report control receives invokeAction as the callback action and the given
       // method name to invoke.
       Map<String, Object> params = new HashMap<>(2);
       params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(), "invokeAction");
       params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(), callBackMethod);
       SpreadClientInvoker.invokeCallBack(this.getClientViewProxy(), "report", params);
   }

   /**
    * Only the first call applies the style; afterwards iscallStyle stays true for this instance.
    */
   private void callBackControlSpreadStyle(Map<String, Object> spreadStyle) {
       if (!iscallStyle) {
          controlSpreadStyle(spreadStyle);
          this.iscallStyle = true;
       } 
   }
   
   
   /**
    * 锁定表单的数据区域
    * 
    * @param invoker 表样控制Invoker
    */
   protected void lockDataAreaRange(final SpreadEasyInvoker invoker) {
       // 锁定整个表单区域
       invoker.lockCell(0, 0, this.getEffectiveSheet().getMaxRowCount(), this.getEffectiveSheet().getMaxColumnCount());
   }
   
   /**
    * Delegates to abControlSpreadStyleMethod; callBackControlSpreadStyle reaches it at most once
    * per instance.
    */
   protected void controlSpreadStyle(Map<String, Object> spreadStyle) {
       abControlSpreadStyleMethod(spreadStyle);
   }

}
