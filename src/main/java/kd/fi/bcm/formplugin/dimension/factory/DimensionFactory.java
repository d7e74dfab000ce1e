/*
 * Maps a dimension or member-tree identifier to the list-column set or member action class that
 * handles it, using chains of string comparisons where the first match wins. getDimesionColumn
 * compares English dimension names, getDimesionMemberAction compares DimTypesEnum numbers, and the
 * cut and import methods compare member-tree entity names. Each has a fallback for unmatched input
 * except the import method, which returns null.
 */
package kd.fi.bcm.formplugin.dimension.factory;

import java.util.List;

import kd.bos.list.IListColumn;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.dimension.action.AccountAction;
import kd.fi.bcm.formplugin.dimension.action.AuditTrialAction;
import kd.fi.bcm.formplugin.dimension.action.ChangeTypeAction;
import kd.fi.bcm.formplugin.dimension.action.CurrencyAction;
import kd.fi.bcm.formplugin.dimension.action.DataSortAction;
import kd.fi.bcm.formplugin.dimension.action.DataTypeAction;
import kd.fi.bcm.formplugin.dimension.action.DefinedDimensionAction;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.action.EntityAction;
import kd.fi.bcm.formplugin.dimension.action.ExtendsAction;
import kd.fi.bcm.formplugin.dimension.action.FYAction;
import kd.fi.bcm.formplugin.dimension.action.InterCompanyAction;
import kd.fi.bcm.formplugin.dimension.action.MyCompanyAction;
import kd.fi.bcm.formplugin.dimension.action.PeriodAction;
import kd.fi.bcm.formplugin.dimension.action.ProcessAction;
import kd.fi.bcm.formplugin.dimension.action.SecenceAction;
import kd.fi.bcm.formplugin.dimension.vo.AccountColumns;
import kd.fi.bcm.formplugin.dimension.vo.BaseColumns;
import kd.fi.bcm.formplugin.dimension.vo.EntityColumns;
import kd.fi.bcm.formplugin.dimension.vo.FYColumns;
import kd.fi.bcm.formplugin.dimension.vo.OtherColumns;
import kd.fi.bcm.formplugin.dimension.vo.PeriodColumns;
import kd.fi.bcm.formplugin.dimension.vo.SceneColumns;
import kd.sdk.annotation.SdkDeprecated;

public class DimensionFactory {
  public static List<IListColumn> getDimesionColumn(String dimensionName) {
    // A null name yields BaseColumns, while any unmatched name yields OtherColumns; for example
    // "Year" gives FYColumns and "Currency" falls through to OtherColumns.
    if (dimensionName == null) {
      return new BaseColumns();
    } else if ("Account".equals(dimensionName)) {
      return new AccountColumns();
    } else if ("Entity".equals(dimensionName)) {
      return new EntityColumns();
    } else if ("Year".equals(dimensionName)) {
      return new FYColumns();
    } else if ("Period".equals(dimensionName)) {
      return new PeriodColumns();
    } else if ("Scenario".equals(dimensionName)) {
      return new SceneColumns();
    } else {
      return new OtherColumns();
    }
  }

  /**
   * Each listed DimTypesEnum number gets its own action class built from the same four arguments,
   * except MULTIGAAP, which gets the base action.
   */
  public static DimemberBaseAction getDimesionMemberAction(String id, String dimensionNumber,
      String entityid, String actionId) {
    if (DimTypesEnum.ACCOUNT.getNumber().equals(dimensionNumber)) {
      return new AccountAction(id, dimensionNumber, entityid, actionId);
    } else if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimensionNumber)) {
      return new ChangeTypeAction(id, dimensionNumber, entityid, actionId);
    } else if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber)) {
      return new EntityAction(id, dimensionNumber, entityid, actionId);
    } else if (DimTypesEnum.YEAR.getNumber().equals(dimensionNumber)) {
      return new FYAction(id, dimensionNumber, entityid, actionId);
    } else if (DimTypesEnum.CURRENCY.getNumber().equals(dimensionNumber)) {
      return new CurrencyAction(id, dimensionNumber, entityid, actionId);
    } else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimensionNumber)) {
      return new AuditTrialAction(id, dimensionNumber, entityid, actionId);
    } else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNumber)) {
      return new InterCompanyAction(id, dimensionNumber, entityid, actionId);
    } else if (DimTypesEnum.PROCESS.getNumber().equals(dimensionNumber)) {
      return new ProcessAction(id, dimensionNumber, entityid, actionId);
    } else if (DimTypesEnum.PERIOD.getNumber().equals(dimensionNumber)) {
      return new PeriodAction(id, dimensionNumber, entityid, actionId);
    } else if (DimTypesEnum.SCENARIO.getNumber().equals(dimensionNumber)) {
      return new SecenceAction(id, dimensionNumber, entityid, actionId);
    } else if (DimTypesEnum.MULTIGAAP.getNumber().equals(dimensionNumber)) {
      // The empty string fills the base action constructor's fifth parameter.
      return new DimemberBaseAction(id, dimensionNumber, entityid, actionId, "");
    } else if (DimTypesEnum.DATASORT.getNumber().equals(dimensionNumber)) {
      return new DataSortAction(id, dimensionNumber, entityid, actionId);
    } else if (DimTypesEnum.DATATYPE.getNumber().equals(dimensionNumber)) {
      return new DataTypeAction(id, dimensionNumber, entityid, actionId);
    } else if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimensionNumber)) {
      return new MyCompanyAction(id, dimensionNumber, entityid, actionId);
    }
    // Reached by any number not listed above, such as a user-defined dimension's number.
    return new DefinedDimensionAction(id, dimensionNumber, entityid, actionId);
  }
  /**
   * Chooses by member-tree entity name rather than dimension number: entity and extended-dimension
   * trees get actions that also receive schemeId, and every other tree gets the base action, which
   * receives modelid but not schemeId.
   */
  public static DimemberBaseAction getMemberCutAction(String id, String dimensionNumber,
      String entityName, String actionId, String modelid, long schemeId) {
    if ("bcm_entitymembertree".equals(entityName)) {
      return new EntityAction(id, dimensionNumber, entityName, actionId, modelid, schemeId);
    } else if ("bcm_structofextend".equals(entityName)) {// 扩展维度剪切
      return new ExtendsAction(id, dimensionNumber, entityName, actionId, modelid, schemeId);
    }
    return new DimemberBaseAction(id, dimensionNumber, entityName, actionId, modelid);
  }

  /**
   *
   * @param id 维度id
   * @param dimensionNumber 维度编码
   * @param entityName 实体对象id
   * @param actionId idialog id
   * @param modelid 模型id
   */
  @SdkDeprecated
  public static DimemberBaseAction getMemberImpAction(String id, String dimensionNumber,
                                                      String entityName, String actionId, String modelid) {
    // Only the entity member tree has an import action; every other entity name returns null, so a
    // caller must check the result before using it.
    if ("bcm_entitymembertree".equals(entityName)) {
      return new EntityAction(id, dimensionNumber, entityName, actionId, modelid);
    }
    return null;
  }

}
