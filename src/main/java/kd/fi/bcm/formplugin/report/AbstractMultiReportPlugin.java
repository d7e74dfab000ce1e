/*
 * Base plugin for report pages that show several report tabs in one form. It holds shared
 * constants and per-page state, wires toolbar, tab and spreadsheet events, and reacts when the
 * user selects a cell. It also keeps an edit mutex for each combination of entity, template,
 * scenario, year, period and currency. `mutexControl` first releases the key stored in the main
 * view's page cache, then requests the new key and stores it, and `pageRelease` releases whatever
 * key is stored. `initialize` must run before anything uses `cacheService`, because that is where
 * the service is created over this page's cache.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.mutexRequest.AppCacheMutexRequestService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.style.LockSheetLogic;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;
import kd.bos.exception.KDBizException;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.CheckValueUtil;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.report.util.ExcutorAdjustHelper;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.FormulaChecker;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.SpreadMemberUtil;
import java.util.Arrays;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.upgrade.MergeControlDataUpgradeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.floatreport.ResultPage;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import java.text.ParseException;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.spread.domain.view.Sheet;
import java.util.HashSet;
import java.util.Iterator;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import org.apache.commons.collections.CollectionUtils;
import com.alibaba.fastjson.JSONArray;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.template.TempCatalogMembScopeUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.database.SpreadMulItemClassEdit;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.DimMember;
import org.apache.commons.collections.MapUtils;
import java.util.function.Consumer;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.formplugin.util.EnumStyleCellUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimension;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.util.RegexUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.report.helper.ReportAdHocAnalyticsHelper;
import kd.fi.bcm.formplugin.report.helper.ReportLinkDataTraceHelper;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Locale;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboItem;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.fi.bcm.common.OlapEnhancementHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ClassUtil;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import java.util.function.Predicate;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.enums.IsConInputTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.util.DataCollectUtils;
import com.google.common.collect.Sets;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bcm.business.dimension.model.MemberTreeNode;
import kd.fi.bcm.business.scheme.ReportDataScheme;
import kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import com.alibaba.fastjson.JSON;
import kd.bos.context.RequestContext;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.ComboEdit;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.language.SpreadLanguageService;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.util.DynamicUtils;
import java.util.Stack;
import kd.bos.entity.MainEntityType;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.formplugin.config.IcTypeEnum;
import kd.fi.bcm.formplugin.report.model.BackgroundColorInfo;
import kd.fi.bcm.formplugin.report.model.FloatReportInternalCompanyInfo;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.bos.cache.CacheLoader;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.util.TemplateRangeService;
import java.util.TreeMap;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.formplugin.report.util.ReportAdapter;
import kd.fi.bcm.formplugin.report.util.ReportForRptUtil;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import com.grapecity.documents.excel.IRange;
import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import kd.bos.cache.CacheFactory;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.fi.bcm.spread.util.GZIPUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import kd.bos.bill.OperationStatus;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.fulltext.common.util.PinYinUtil;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.tree.task.TaskTreeNode;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import java.util.Map.Entry;
import kd.bos.orm.query.QCP;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import java.util.Optional;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.report.reportversion.helper.RptVerSnapshotHelper;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.bos.lang.Lang;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.report.ReportContextProvider;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import com.alibaba.fastjson.parser.Feature;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.formplugin.report.floatreport.FloatSilentMemImpl;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.bos.data.BusinessDataWriter;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.InitPeriodServiceHelper;
import kd.fi.bcm.formplugin.report.convert.ConvertUtils;
import kd.fi.bcm.formplugin.report.floatreport.ReportOPValidator;
import kd.fi.bcm.formplugin.report.record.MultiRecordImpl;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import java.util.Comparator;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.formplugin.report.model.ReportShowSetInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.bos.dataentity.entity.ILocaleString;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckTaskHelper;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.fi.bcm.spread.util.ReportSourceUtil;
import kd.fi.bcm.business.allinone.model.MergeControlStatus;
import kd.fi.bcm.business.allinone.model.Status;
import kd.fi.bcm.business.bizstatus.access.DataFlowControlStatusAccess;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.rptformula.RptFormulaContext;
import kd.fi.bcm.business.formula.rptformula.RptFormulaUtil;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.formplugin.intergration.formula.LinkQueryShowForm;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.common.enums.QuickQueryOpEnum;
import kd.fi.bcm.formplugin.mergecontrol.MergeUtil;


/**
 * Besides the report base behaviour, the class is the main page, accepts new report tabs, reacts
 * to tab activation and listens before F7 selection, so one instance serves every tab of the page.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab,
        IActiveReportTab, BeforeF7SelectListener {
    // 关闭提示缓存key
    public static final String TIP_SAVE_CONFIRM = "TipSaveConfirm";

    // 任务树控件
    private static final String TASKTREE = "tasktree";

    private static final String R = "r";
    private static final String C = "c";

    private static final String V = "v";

    protected static final String DELEXTS = "delExts";

    public static final String ENUM_TREE_F_7_PARAM = "enumTreeF7Param";

    public static final String EXCEED_MAX = "exceedMax";

    /**
     * Created in `initialize` over this page's cache; it is null until then.
     */
    protected ReportCacheService cacheService;

    private ReportTabManager manager;
    private ReportTabModel currTabModel;
    private Map<Long, Boolean> entityIsLeafMap;
    protected static final String REPORT_TAB = "reporttab";

    // 是否模拟创建报表页签
    private boolean isMockCreateNewData = false;

    protected static final String ISVISIBLE_RPT_TAB = "ISVISIBLE_RPT_TAB";

    // 将基础动态列与基础动态行进行绑定
    private static final String MATCHBASEINFOWITHROWCOL = "matchbaseinfowithrowcol";
    public Map<String, DataTypeAcctCacheInfo> dimCacheInfo;
    protected static final String CLOSESIGNCACHEKEY = "is_confirmsave_closetab";
    private static final String CLOSECACHEKEY = "confirmsave_tabkey";
    public static final String tabkey_selected = "tabkey_selected";
    private static final String CMDNAMEKEY = "closeTab";
    private static final String CMDNAMEKEYS = "closeTabs";

    public static final String IS_MODIFY = "is_modify";

    // 是否表示全部清除
    private boolean inAllClean;
    private static final String NOTICE_ALLCLEAN = "notice_allclean";
    public static final String NOTICE_COMMON = "notice_common";
    public static final String NOTICE_COLLECT = "notice_collect";

    protected static final String VARDIM = "vardimension";

    public static final String CHK_MARK_CELL = "chkMarkCell";

    protected static final String callback_change_confirm = "change_confirm";

    protected static final String callback_change_confirm_refresh = "change_confirm_refresh";

    protected static final String callback_chkcheck_confirm = "chkcheck_confirm";

    private static final String MODEL = "model";

    // 展开
    protected static final String SHOW_MORE = "show_more";
    // 折叠
    protected static final String SHOW_LESS = "show_less";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String OPNAME = "opName";

    private static final String ISHIDEFLOATTEXT = "isHideText";

    private static final String ISHIDEFLOATNULLORZERO = "isHideNullOrZero";

    private static final String SUCCUNUMS = "succnums";

    private static final String FAILNUMS = "failnums";

    private static final String TIPNUMS = "tipnums";
    protected final static String ADJ_CHECK_MSG = "adjcheckmsg";

    /**
     * Fixed names of the two formulas "get_dim_attr" and "getjlentry"; the list is built once per
     * class load.
     */
    private static final List<String> canCalFormulas = Lists.newArrayList(new String[]{"get_dim_attr", "getjlentry"});

    private boolean unnum = false;
    private boolean overlimit = false;

    /**
     * Read once from the global parameter when the plugin instance is built, so a change to the
     * parameter only takes effect for later instances.
     */
    private final boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());

    /**
     * Nested map, initially empty, created for each plugin instance with a small starting
     * capacity.
     */
    protected Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);
    // 需要清空数据的Cell集合
    private List<Cell> needToClearCell = new ArrayList<>();

    // 维度成员信息
    protected Map<String, Set<String>> inScopeMember;
    /**
     * Cache of data type and account information, keyed by string, owned by this instance.
     */
    protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    // 数值精度
    protected int currencyScale = 2;
    private List<Object> isShowTip = new ArrayList<>();

    private List<Integer> updateenumindex;

    /**
     * Form numbers of the five member-tree forms for entity, scenario, year, currency and period.
     */
    private static String[] entityNums = {"bcm_entitymembertree", "bcm_scenemembertree", "bcm_fymembertree", "bcm_currencymembertree", "bcm_periodmembertree"};
    /**
     * Dimension types grouped for checks: change type, intercompany, data sort, my company and
     * multi-GAAP.
     */
    private static DimTypesEnum[] CHECKDIMTYPS = {DimTypesEnum.CHANGETYPE, DimTypesEnum.INTERCOMPANY, DimTypesEnum.DATASORT, DimTypesEnum.MYCOMPANY, DimTypesEnum.MULTIGAAP};

    private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";

    public final static String SHORTCUT_RELEASE_MUTEX = "shift+m";

    /**
     * Event argument text paired with the shortcut in `SHORTCUT_RELEASE_MUTEX`.
     */
    public final static String SHORTCUT_RELEASE_MUTEX_EVENT_ARGS = "[16,77]";

    private boolean isTip = true;

    public static final String MEMBER_GROUP_CELL = "getMemberGroupCells";

    public String NOT_UNIT_SHEET_LOCK = "notUnitSheetLock";

    /**
     * Shared static list filled once by the static block below with four numeric data types; every
     * instance sees the same list.
     */
    public static List<DataTypeEnum> numExtFields = new ArrayList<>(16);

    static {
        numExtFields.add(DataTypeEnum.UNCURRENCY);
        numExtFields.add(DataTypeEnum.DEFAULT);
        numExtFields.add(DataTypeEnum.CURRENCY);
        numExtFields.add(DataTypeEnum.PROPORTION);
    }

    /**
     * Toolbar item keys collected into one fixed array; they include the close and more buttons.
     */
    public static final String[] CWP_HIDE_BTN = {"btn_saveversion", "btn_complete", "btn_weaving", "btn_commit",
            "btn_back", "btn_batchoprt", "btn_check", "btn_datacollect", "btn_checkupchk", "btn_selectdynaitem",
            "btn_exec_bizrule", "btn_postil", "btn_convert", "btn_mergesum", "btn_dataunit",
            "linkgl", "btn_link_integration", "query_export", "linkquery", "btn_more_float",
            "ext_showmore", "b1tn_showall", "btn_showdim", "btn_hidedim", "btn_analysishelper", "btn_newtap",
            "btn_more", "btn_more_normal", "btn_close"};

    private boolean isForConvert = false;

    private AppCacheMutexRequestService appCacheMutexRequestService;

    private boolean isSyncSaveUpdate = false;

    private static final String PERMRCKEYS = "rcPerms";
    // 过滤维度信息
    private String filterDimensinInfo = null;

    /**
     * Defaults to 0 until a subclass or load step assigns the real model id.
     */
    protected long modelId = 0L;

    private boolean iscallStyle = false;

    public static final String NOTSAVE = "notSave";

    // 是否进行校验
    protected boolean checkRep;

    private boolean isNewDisplayStyle = false;

    /**
     * Status codes filled once in the static block below; the list is static and mutable, so every
     * page shares the same contents.
     */
    public static List<Integer> lockTypes = new ArrayList<Integer>(16);

    static {
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.OnlyReadTemplate.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.LockInTemplateStyle.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.DataStageArchiveAccess.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.DataStageStatusAccess.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode());
    }

    private boolean hascheck;
    // 加载维度默认值构成的json
    private JSONObject defaultDimInfo;
    // 缓存的币别值
    private String parentCurrency;
    private List<String> pathNodes;

    private boolean isCacheSpreadModel = false;

    /**
     * Loads the localized "too many cells" message on each call, so it follows the current user's
     * language.
     */
    public static String getBigDataTip() {
        return ResManager.loadKDString("单元格数量超过限制进入大表模式，功能暂不支持。", "AbstractMultiReportPlugin_859", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Builds the mutex key by joining the number of each dimension with commas, with the template
     * id in second place. Example: entity "E1", template 100, scenario "S", year "FY", period
     * "M01" and currency "CNY" give "E1,100,S,FY,M01,CNY". Entity, scenario, year, period and
     * currency must all be present, because each is converted with `toString()`.
     */
    private String getMutexKey() {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam(NUMBER);
        String org = map.get(DimTypesEnum.ENTITY).toString();
        String template = String.valueOf(this.getTemplateId());
        String scenario = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        String currency = map.get(DimTypesEnum.CURRENCY).toString();
        // When the currency number is "EC", the key uses the real currency number instead. It is
        // looked up from the entity id, the year and the period id, so two "EC" reports of
        // different organizations can get different keys.
        if ("EC".equals(currency)) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            DynamicObject memberTree = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()), year, Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString()));
            currency = memberTree.getString("currency.number");
        }

        return String.format("%s,%s,%s,%s,%s,%s", org, template, scenario, year, period, currency);
    }

    /**
     * Created lazily on first use and then reused. The view and the mutex cache key are fixed at
     * that first call.
     */
    protected AppCacheMutexRequestService getAppCacheMutexRequestService() {
        if (appCacheMutexRequestService == null)
            appCacheMutexRequestService = new AppCacheMutexRequestService(this.getView(), getMutexCacheKey());
        return appCacheMutexRequestService;
    }

    /**
     * Does nothing in view-only mode or when locking is switched off. Otherwise it releases the
     * previously stored key before requesting the new one, so moving to other dimensions does not
     * keep the old combination locked. The request result only drives `lockToolbar`. The key is
     * stored even when the request fails, so the next call will release that key.
     */
    protected void mutexControl() {
        if (isView())
            return;
        if (!isNeedMutexLock())
            return;

        releaseOldMutexLock();

        String mutexKey = getMutexKey();
        boolean success = getAppCacheMutexRequestService().requestMutex(mutexKey);
        lockToolbar(success);
        setLocalMutexKey(mutexKey);
    }

    /**
     * The entry lives in the main view's page cache. Its cache key is this page id, plus the
     * template number, plus a fixed suffix, so every report page and template has its own stored
     * key.
     */
    protected void setLocalMutexKey(String mutexKey) {
        this.getView().getMainView().getPageCache().put(this.getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY, mutexKey);
    }

    protected String getLocalMutexKey() {
        // Returns null when nothing is stored yet for this page and template.
        return this.getView().getMainView().getPageCache().get(this.getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY);
    }

    protected boolean isSortByEntity() {
        return false;
    }

    /**
     * All three must hold for locking: the global parameter "P001" is on, a mutex cache key was
     * passed to the form, and a main view exists.
     */
    protected boolean isNeedMutexLock() {
        if (!ConfigServiceHelper.getGlobalBoolParam("P001"))// 进行互斥控制参数
            return false;
        if (StringUtils.isEmpty(getMutexCacheKey())) {
            return false;
        }
        if (ObjectUtils.isEmpty(getView().getMainView())) {
            return false;
        }
        return true;
    }

    /**
     * Releases the key stored by `setLocalMutexKey`, passing true as the service flag; it is a
     * no-op when locking is off.
     */
    protected void releaseOldMutexLock() {
        if (!isNeedMutexLock())
            return;
        getAppCacheMutexRequestService().releaseMutexLock(getLocalMutexKey(), true);
    }

    /**
     * Reads the whole mutex map from the app cache under the mutex cache key. The confirm dialog
     * only appears when the current key is present in that map. The answer comes back to this
     * plugin under the callback id "forceReleaseMutex".
     */
    public void forceReleaseMutex() {
        if (!isNeedMutexLock())
            return;
        Map<String, String> mutexCache = AppCacheServiceHelper.get(getMutexCacheKey(), Map.class);
        if (mutexCache == null || !mutexCache.containsKey(getMutexKey())) {
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("请确认是否强制解锁。", "AbstractMultiReportPlugin_0", "fi-bcm-formplugin", new Object[0]), "", MessageBoxOptions.YesNo,
                ConfirmTypes.Default, new ConfirmCallBackListener("forceReleaseMutex", this));
    }

    /**
     * Taken from the form's custom parameter "mutexisolation". A missing or empty value disables
     * locking through `isNeedMutexLock`.
     */
    protected String getMutexCacheKey() {
        return (String) this.getView().getFormShowParameter().getCustomParam("mutexisolation");
    }

    /**
     * Empty hook; subclasses override it to enable or disable toolbar items according to whether
     * the mutex was obtained.
     */
    protected void lockToolbar(boolean success) {
    }

    /**
     * 页面卸载时释放互斥锁
     */
    @Override
    public void pageRelease(EventObject e) {
        // The base release runs first, then this page's stored mutex key is released so the lock
        // does not outlive the page.
        super.pageRelease(e);
        releaseOldMutexLock();
    }

    @Override
    public void initialize() {
        super.initialize();
        // Control mapping is bound before the cache service is created; both run on every
        // initialize, before any listeners are registered.
        bindCtrlMapping();
        cacheService = new ReportCacheService(this.getPageCache());
    }

    /**
     * 获得单据实体模型
     */
    @Override
    public IDataModel getModel() {
        return super.getModel();
    }

    /**
     * 清除校验标记单元格
     *
     * @param cell cell
     */
    private void clearCellMark4Chk(Cell cell) {
        // 原标记单元格与当前单元格对比，如果不同则清除原单元格标记
        if (getPageCache().get(CHK_MARK_CELL) != null) {
            String[] split = getPageCache().get(CHK_MARK_CELL).split("@");
            int row = Integer.parseInt(split[0]);
            int col = Integer.parseInt(split[1]);
            // 如果被标记单元为当前单元，则不需要消除标记
            if (cell != null && cell.getRow() == row && cell.getCol() == col) {
                return;
            }
            List<Map<String, Object>> markRedPoints = Collections.singletonList(TemplateExtDataAreaUtil.packedCellMap4AllPoint(row, col, false));
            SpreadClientInvoker.invokeMethod(getView().getService(IClientViewProxy.class), "setCellTag", "report", markRedPoints);
            getPageCache().remove(CHK_MARK_CELL);
        }
    }

    protected boolean isCsl() {
        return false;
    }

    protected boolean isCSTE() {
        // Reads the custom parameter "processtype"; only the exact text "cste" counts, and a
        // missing value gives false.
        Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null) {
            return "cste".equals(type.toString());
        }
        return false;
    }

    /**
     * "cste" is always normal. "rpt" is normal only when the entity is a leaf node. Any other
     * value, or a missing value, gives false.
     */
    protected boolean isNormal() {
        Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null) {
            if ("cste".equals(type.toString())) {
                return true;
            } else if ("rpt".equals(type.toString()) && isLeafNodeOfEntity()) {
                return true;
            }
        }
        return false;
    }

    protected boolean isView() {
        // Only the exact string "true" in "isonlyquery" means view-only mode; any other value or a
        // missing value means editable.
        return "true".equals(this.getView().getFormShowParameter().getCustomParam("isonlyquery"));
    }

    protected boolean isSource() {
        // Only presence matters; any value of "issource", even false, makes this true.
        return getFormCustomParam("issource") != null;
    }

    /**
     * 是否为新页签
     *
     * @return
     */
    public boolean isNewTab() {
        // Like `isSource`, true whenever the custom parameter "isewtap" exists, whatever its
        // value.
        return getFormCustomParam("isewtap") != null;
    }

    protected boolean isCWPPortProcess() {
        // The check is computed once per thread under the key "isCWPPortProcess" and reused
        // afterwards. It reads the process and audit trail members from the spread model's filter.
        // In adjust mode no organization is passed.
        boolean cwpComb = (boolean) ThreadCache.get("isCWPPortProcess", () -> {
            String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            String audittrail = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
            String org = (String) getCurrentReportCommonParam(NUMBER).get(DimTypesEnum.ENTITY);
            return LockSheetLogic.checkCWP(getModelId(), process, audittrail, isAdjust() ? null : org);
        });
        // True as well whenever the form itself is "bcm_cwpportproces", whatever the cached check
        // returned.
        return cwpComb || "bcm_cwpportproces".equals(this.getView().getFormShowParameter().getFormId());

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", "toolbarap1");
        this.addClickListeners("taskcomplete", "taskcancelcomplete");
        // The show more and show less buttons only get click listeners in the new display style.
        if (isNewDisplayStyle()) {
            this.addClickListeners(SHOW_MORE, SHOW_LESS);
        }
        Tab reporttab = this.getControl(REPORT_TAB);
        // Not every form has the report tab control, so the tab select listener is only added when
        // the control exists.
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::reportTabSelected);
        }
        initSpreadListener();
    }

    /**
     * Before-handlers check and prepare edits, formulas and big-table actions; after-handlers
     * follow up on them. Adding or removing a row or column goes through `checkRowColCanDeal`
     * before and `invokeAddOrRemove` after, and cell selection is only handled after the event.
     */
    protected void initSpreadListener() {
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE_4BIG, e -> beforeUpdateValue4big(e));
        registerBeforeEvent(EventConstant.ActionName.CELL_SELECT_4BIG, e -> beforeCellSelect4big(e));
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> invokeUpdateFormula(e));
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> beforeUpdateMultiValue(e));
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> beforeUpdateValue(e));
        registerBeforeEvent(EventConstant.ActionName.ADD_COL, e -> checkRowColCanDeal(e));
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, e -> checkRowColCanDeal(e));
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, e -> checkRowColCanDeal(e));
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, e -> checkRowColCanDeal(e));

        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> afterUpdateValue(e));
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> afterUpdateMultiValue(e));

        registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, this::invokeCellSelect);
    }

    /**
     * Stops at once when there is no entity or no report tab is selected, since the steps below
     * need the current sheet. The status bar is refreshed on every selection.
     */
    protected void invokeCellSelect(NotifyEvent e) {
        if (noEntity())
            return;
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null) {
            return;
        }
        setReportStausBar(e);
        // When "lockReportCellSize" is set in the page cache, the note check and the analysis
        // helper update are both skipped. A cell without the "needseq" user object gets its note
        // checked, based on the first cell of the selection.
        if (getPageCache().get("lockReportCellSize") == null) {
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            if (cell.getUserObject("needseq") == null) {
                chkNote(e);
            }
            checkAndSendMsgToAnalysisHelper();
        }
        // The float paging and the filter panel are refreshed only when there was no earlier
        // selection or the selection has changed, so clicking the same cell again does not reload
        // them.
        if (getLastSpreadSelector() == null || !getLastSpreadSelector().isEqual(getSpreadSelector())) {
            // 选定区域变化时刷新浮动分页与过滤面板
            handlePagingFloat(null);
            refreshFilterPanel();
        }
    }

    /**
     * Runs when a cell's formula changes. A locked data cell has its formula removed in the
     * browser and the save is cancelled. Deleting the formula on the first row or column of a
     * floating area removes the formulas of that entire line. The form is marked modified in every
     * case, including a cancelled save.
     */
    @Override
    protected void invokeUpdateFormula(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        Object locked = cell.getUserObject().get("locked");
        // Only a non-null "locked" entry whose text parses as true by Boolean.parseBoolean
        // (case-insensitive "true") counts as locked.
        if(cell.isMdDataDomain() && cell.getUserObject().containsKey("locked") && locked !=null && Boolean.parseBoolean(locked.toString())){
            getView().showTipNotification(ResManager.loadKDString("数据填报区域不可设置公式。", "AbstractMultiReportPlugin_2", "fi-bcm-formplugin", new Object[0]));
            // 锁定的数据区域不能设置公式，清除前台公式
            Map<String, Object> formula = new HashMap<>(3);
            // A null F entry for this row and column makes the browser drop the formula it just
            // accepted.
            formula.put(SpreadProperties.SetFormulaMethod.R.k(),cell.getRow());
            formula.put(SpreadProperties.SetFormulaMethod.C.k(),cell.getCol());
            formula.put(SpreadProperties.SetFormulaMethod.F.k(),null);
            SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report", Lists.newArrayList(formula));
            // Cancelling here also stops the floating-area clean-up below, because that block
            // requires the event not to be cancelled.
            e.setCancel(true);// 取消本次的公式保存
        }
        // A null parameter is treated as a formula deletion.
        if(!e.isCancel() && e.getParam() == null) {
            // 浮动区域第一行/列删除公式时，需要将该行/列的所有公式都删除
            SpreadManager spreadModel = getSpreadModel();
            PositionInfo posInfo = spreadModel.getInAreaPositionByRow(cell.getRow(),cell.getCol());
            if(posInfo != null) {
                BasePointInfo baseInfo = posInfo.getBasePoint(cell);
                if(baseInfo != null) {
                    RangeModel rangeModel = new RangeModel(baseInfo.getDynaRange());
                    boolean directHoriz = baseInfo.isDirectHoriz();
                    // For a horizontal float the first column of the dynamic range is the base,
                    // otherwise the first row. Example: horizontal range with x 3..8, cell at row
                    // 10 column 3 gives isFirstIndex true and index 10.
                    boolean isFirstIndex = directHoriz ? rangeModel.getX_start() == cell.getCol() : rangeModel.getY_start() == cell.getRow();
                    int index = directHoriz ? cell.getRow() : cell.getCol();
                    if (isFirstIndex) {
                        Map<Integer, String> originFormulaByCellPosition = baseInfo.getOriginFormulaByCellPosition();
                        // Drops the stored source formula keyed by this line index from the base
                        // point.
                        originFormulaByCellPosition.remove(index);
                        int startIndex = directHoriz ? rangeModel.getX_start() : rangeModel.getY_start();
                        int endIndex = directHoriz ? rangeModel.getX_end() : rangeModel.getY_end();
                        // RangeModel takes the x span first and then the y span. In the example
                        // above, loopRange covers columns 3..8 of row 10.
                        RangeModel loopRange = directHoriz ? new RangeModel(startIndex, endIndex, index, index) : new RangeModel(index, index, startIndex, endIndex);
                        List<Map<String,Object>> features = new ArrayList<>(16);
                        // Clears each formula on the server model and builds one matching clear
                        // command per cell for the browser.
                        spreadModel.getBook().getSheet(0).iteratorRangeCells(loopRange,c -> {
                            c.setFormula(null);// 后台更改公式
                            // 前台删除公式
                            Map<String, Object> formula = new HashMap<>(3);
                            formula.put(SpreadProperties.SetFormulaMethod.R.k(),c.getRow());
                            formula.put(SpreadProperties.SetFormulaMethod.C.k(),c.getCol());
                            formula.put(SpreadProperties.SetFormulaMethod.F.k(),null);
                            features.add(formula);
                        });
                        // All clears for the line go to the browser in one batched call.
                        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report", features);
                    }
                }
            }
        }
        setModified(true);
    }

    @Override
    protected void afterUpdateMultiValue(NotifyEvent e) {
        List<String> numbers = new ArrayList<>(16);
        getEffectiveSheet().iteratorCells(c -> {
            if (!c.isMdDataDomain() && c.isChangeVal() && !(c.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(c.getFormula()))) {
                // 获取成员编码
                if (c.getMemberFromUserObject() != null) {
                    for (IDimMember m : c.getMemberFromUserObject()) {
                        if (m != null) {
                            numbers.add(m.getNumber());
                        }
                    }
                }
            }
        });
        if (getTemplateModel().isSaveByDim() && getSpreadModel().getAreaManager().getPostionInfoSet().stream().anyMatch(ps -> ps.isFloatPosition()) && !numbers.isEmpty()) {
            // 如果模板区域是浮动
            List<LinkedHashMap<String, Object>> linkedHashMaps = ((SpreadPostDataInfo) e.getSource()).getValues();
            // Maps the posted commands to the affected area ranges in the spread model.
            List<RangeModel> rs = FloatLogicImpl.getRangeByCommands(getSpreadModel(),linkedHashMaps.stream().collect(Collectors.toList()));
            // The set removes duplicate ranges, so controlFloatStyle runs once per distinct range.
            for (RangeModel rangeModel : rs.stream().collect(Collectors.toSet())) {
                controlFloatStyle(numbers, rangeModel);
            }
        }
    }

    @Override
    protected void invokeAddOrRemove(NotifyEvent notifyEvent) {

        // The order matters. Position info is adjusted first, then the subclass hook runs, front
        // formulas are copied into the model, and only then are sequence columns rebuilt from the
        // updated model.
        AskExcuteInfo excuteinfo = (AskExcuteInfo) notifyEvent.getSource();

        this.adjustPositonInfo(excuteinfo);
        this.dealShowOnceDimMembSetExtends(excuteinfo);
        this.updateFrontFormulaToData();

        AutoFloatUtil.reGenerateSeqCol(this.getSpreadModel(), new SpreadEasyInvoker(this.getClientViewProxy(), "report"));

        // Maps each start row of a contiguous inserted or removed block to its row count.
        Map<Integer, Integer> index2Sum = ExcutorAdjustHelper.getContinuousRow2Sum(excuteinfo.getOperationdata());
        if(isInExtAreaRecord(excuteinfo.getOperationdata())){
            for(Map.Entry<Integer, Integer> entry: index2Sum.entrySet()){
                EXTReportStyleHandle extStyleHandle = new EXTReportStyleHandle(this);
                // Example: entry (5, 3) restyles rows 5..8 across every column, from 0 to the
                // sheet's maximum column count. This happens only when the operation touched an
                // extension area.
                extStyleHandle.setRangeModel(new RangeModel(0, getEffectiveSheet().getMaxColumnCount(), entry.getKey(), entry.getKey() + entry.getValue()));
                extStyleHandle.statusControl();
            }
        }
    }

    /**
     * Empty hook called from invokeAddOrRemove after positions are adjusted and before front
     * formulas are synchronised.
     */
    public void dealShowOnceDimMembSetExtends(AskExcuteInfo excuteInfo){

    }
    /**
     * 子类重写
     */
    protected void beforeUpdateValue4big(NotifyEvent event) {
    }

    /**
     * 子类重写
     */
    protected void beforeCellSelect4big(NotifyEvent event) {
    }

    @Override
    protected void beforeUpdateValue(NotifyEvent e) {
        // The cell's current stored value; get0UnitValue compares the typed value against it.
        Variant data = ((Cell) e.getSource()).getCellData().getData();
        Cell cell = (Cell) e.getSource();
        //判断是否有权限更改，有权限才更改
        if (checkChangeFloatF7ByPerm(cell)) {
            e.setCancel(true);
            throw new KDBizException(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
        }
        // Without a parameter, only the common handler at the end runs.
        if (e.getParam() != null) {

            Variant paramData = new Variant(e.getParam());
            // A null result means the cell needs no unit conversion, and the check parameter is
            // left as it is.
            Variant checkParam = get0UnitValue(paramData, data, cell);
            if (checkParam != null && checkParam.isNumeric()) {
                int dataunit = getReportUnitInfo();
                // Data unit 0 means no scaling: a numeric input is passed on as a BigDecimal and
                // anything else as the Variant.
                if (dataunit == 0) {
                    if (paramData.isNumeric()) {
                        //数字类型使用BigDecimal
                        e.setCheckParam(paramData.toBigDecimal());
                    } else {
                        e.setCheckParam(paramData);
                    }
                } else {
                    // The update is cancelled when the converted value equals the stored value.
                    // Example: unit 3, input 5, stored 12000 gives check parameter 5000.
                    if (checkParam.equals(data)) {
                        e.setCancel(true);
                    } else {
                        //数字类型使用BigDecimal
                        e.setCheckParam(checkParam.toBigDecimal());
                    }
                }
            }
        }

        // Runs for every event that got this far, including ones cancelled above.
        handleUpdateValueBeforeEvent(e);
    }

    /**
     * Converts a displayed number back to the stored magnitude. It returns null when the cell is
     * in an extension float, the input is not numeric, or the template's save mode does not call
     * for unit change.
     */
    public Variant get0UnitValue(Variant param, Variant data, Cell cell) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(getExtFloatNumber(cell.getRow(),cell.getCol())) && param != null&& param.isNumeric() && ((!getTemplateModel().isSaveByDim() && isNeedUnitChange(cell.getCellFormatter()) ) ||
                (getTemplateModel().isSaveByDim() && isChangeUnitType(cell)))) {
            int dataunit = getReportUnitInfo();
            if (dataunit == 0) {
                // With unit 0 the input is already at stored magnitude.
                return param;
            }
            Variant right = Variant.getTenPow(dataunit);
            // Only numeric stored data is divided down for the comparison; other data is compared
            // as it is.
            Variant newData = data.isNumber()?new Variant(data).divide(right):data;
            // An unchanged display value returns the original stored value. Example: unit 3,
            // stored 12000, typed 12 gives back 12000.
            if (newData.equals(param)) {
                return data;
            }
            // Otherwise the input is multiplied by the power of ten for the unit, for example 7
            // with unit 2 becomes 700.
            return new Variant(param).multiply(right);
        }
        return null;
    }

    @Override
    protected void afterUpdateValue(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        // The data type is read before any handler runs and is used for the type normalisation
        // below.
        DataTypeEnum datatype = getCellDataType(cell);
        if(!isSyncSaveUpdate) {
            handleUpdateValueEvent(cell);
            // 关联事件
            int isShowTipSize = isShowTip.size();
            FloatLogicImpl.showTip(this, getSpreadModel(), cell, isShowTip);
            // showTip2 fires only when this edit took the list from empty to one entry, so the
            // follow-up tip appears once.
            if (isShowTipSize == 0 && isShowTip.size() == 1) FloatLogicImpl.showTip2(this);
        }
        // Type normalisation always runs, even during a synchronised save.
        afterUpdateValueByDataType(cell, datatype, false);
        //左偏移模板的更新值处理
        rptAdjustOffsetTemplateUpdateValue(cell);
    }

    protected void afterUpdateValueByDataType(Cell cell, DataTypeEnum datatype, boolean isIgnoreEnum) {
        // The enum-typed value becomes a BigDecimal only when getCellDataType(cell, true) reports
        // DEFAULT. A value that does not parse is logged and left unchanged.
        if (datatype == DataTypeEnum.ENUMTP && !isIgnoreEnum) {
            try {
                if (DataTypeEnum.DEFAULT == getCellDataType(cell, true)) {
                    BigDecimal value = new BigDecimal(cell.getValue().toString());
                    cell.setValue(value);
                }
            } catch (Exception ex) {
                log.error(ex);
            }
        } else if (datatype == DataTypeEnum.DATETP) {
            if (cell.getValue() != null) {
                String dateStr = cell.getValue().toString();
                // Three date parsers are tried in order, and the first success is stored as an OA
                // date string.
                try {
                    Date date = DateTimeUtils.parseStrDate(dateStr);
                    dateStr = DateTimeUtils.convertToOADate(date);
                } catch (Exception ex) {
                    try {
                        Date date = DateTimeUtils.parseStrDate2(dateStr);
                        dateStr = DateTimeUtils.convertToOADate(date);
                    } catch (Exception ex2) {
                        try {
                            Date date = DateTimeUtils.parseStrDate3(dateStr);
                            dateStr = DateTimeUtils.convertToOADate(date);
                        } catch (Exception ex3) {
                            log.error(ex3);
                            // When no parser succeeds and the cell has no formula, the browser
                            // value is cleared and the model value becomes null. Cells with
                            // formulas keep their original text.
                            if (!cell.hasFormula()) {
                                mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                                dateStr = null;
                            }
                        }
                    }
                } finally {
                    // Runs on every path, so the model always receives the converted, original or
                    // null string.
                    cell.setValue(dateStr);
                }
            }
        }

        // Numeric and currency cells in an extension area are scaled even when they hold a
        // formula; elsewhere only cells without a formula are scaled.
        if (datatype == DataTypeEnum.DEFAULT) {
            PositionInfo extPos = getSpreadModel().getInAreaExtPositionByXY(cell.getRow(), cell.getCol());
            boolean isExtPos = null != extPos && null != extPos.getExtendInfo();
            if (isExtPos) {
                handleCurrencyScale4Ext(extPos,cell);
            } else {
                if (!cell.hasFormula()) {
                    // 这里处理取值，保留小数位数
                    handleCurrencyScale(cell);
                }
            }
        } else if (datatype == DataTypeEnum.CURRENCY) {
            PositionInfo extPos = getSpreadModel().getInAreaExtPositionByXY(cell.getRow(), cell.getCol());
            boolean isExtPos = null != extPos && null != extPos.getExtendInfo();
            if (isExtPos) {
                handleCurrencyScale4Ext(extPos, cell);
            } else {
                if (!cell.hasFormula()) {
                    // 这里处理取值，保留小数位数
                    handleCurrencyScale(cell);
                }
            }
        }
    }

    /**
     * 处理粘贴的数据
     */
    @Override
    protected void beforeUpdateMultiValue(NotifyEvent e) {
        // A paste with no values returns without cancelling and without touching any shared field.
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
        if (CollectionUtil.isEmpty(data.getValues())) {
            return;
        }
        // The permission check is skipped in adjust mode. A failing check cancels the whole paste.
        if (!isAdjust() && isHasReadOrNoPerm(data)) {//这个是判断是不是没权限的情况
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // When checkbyRedirectMembers returns true, processing stops here without recomputing
        // result or changing the modified flag.
        if (getTemplateModel().isSaveByDim() && checkbyRedirectMembers(e)) {
            return;
        }
        dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(),getSpreadModel(),getTemplateModel());
        currencyScale = getCurrencyScale();//关联事件会因为切换表间而变化
        // 矩形左上的点
        int firstr = Integer.parseInt(data.getValues().get(0).get("r").toString());
        int firstc = Integer.parseInt(data.getValues().get(0).get("c").toString());
        PositionInfo ps = getSpreadModel().getInAreaPositionByRow(firstr,firstc);
        inScopeMember = new HashMap<>(16);

        // The float path runs for dynamic templates outside a synchronised save, and for fixed
        // templates whose first pasted cell lies in an extension area. All other pastes only
        // rebuild result.
        if((TemplateTypeEnum.DYNA.getType()==getTemplateModel().getTemplateType().intValue() && getPageCache().get("syncSpreadJsData2SpreadModel") == null)//同步填报粘贴不走浮子逻辑，但是走这里的服务端事件
                || (TemplateTypeEnum.FIX.getType()==getTemplateModel().getTemplateType().intValue() && ps!=null && ps.getExtendInfo()!=null)) {//护翼粘贴
            BasePointInfo refBasePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(this.getSpreadModel(), firstr, firstc);
            if(ps!=null && ps.getExtendInfo()!=null) {//护翼区域不走浮动逻辑
                // In an extension area the pasted member values are rewritten and pushed to the
                // browser, and no floating-member save happens.
                List<LinkedHashMap<String, Object>> clearvalues = ExtReportModelHandle.pasteExtFloatMember(getModelId(), spread, e);// 只更改数据
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", clearvalues);// 更新前台的值
                result = FloatLogicImpl.getMemObjMapByCells(FloatLogicImpl.getCellDynaDimValues(data.getValues(), ps, this.getSpreadModel(), modelId), ps, getTemplateModel(), false);
            } else {
                // ps is re-read through TemplateFloatUtil, so the rest of the method uses this
                // position.
                ps = TemplateFloatUtil.getPositionInfoByRowAndCol(this.getSpreadModel(), firstr, firstc);
                // 根据用户选择扩展到基点的矩形，
                result = FloatLogicImpl.getMemObjMapByCells(FloatLogicImpl.getCellDynaDimValues(data.getValues(),refBasePointInfo,ps), getTemplateModel());
                inScopeMember = FloatLogicImpl.getInScopeMember(getSpreadModel(), refBasePointInfo, getModelId());
                // With silent saving configured, neither a save nor a prompt happens here.
                // Otherwise isNoTipFloatMem chooses a direct save over pasteFloat.
                if (!ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber())) {// 未配置静默保存
                    if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {// 不需要提示框则直接保存
                        FloatLogicImpl.checkAndsaveMember(this, getSelectorRect(), getSpreadModel(), e, this.getPageCache(), result, inScopeMember);
                    } else {
                        FloatLogicImpl.pasteFloat(this, getSelectorRect(), getSpreadModel(), e, this.getPageCache(), result, inScopeMember);
                    }
                }
            }
        } else {
            result = FloatLogicImpl.getMemObjMapByCells(FloatLogicImpl.getCellDynaDimValues(data.getValues(), ps, this.getSpreadModel(), modelId), ps, getTemplateModel(), false);
        }
        // The sync marker is consumed, so only the paste that carried it takes this branch.
        if (getPageCache().get("syncSpreadJsData2SpreadModel") != null) {
            isSyncSaveUpdate = true;
            getPageCache().remove("syncSpreadJsData2SpreadModel");
        }
        // 处理数据保存
        Table<Integer, Integer, Object> tables = HashBasedTable.create();// 记录被修改的cell

        // For duplicate positions the later entry wins, and a null value removes any earlier value
        // at that cell.
        data.getValues().forEach(c->{
            if(c.get("v") != null){// 这里只处理给值的
                tables.put((Integer)c.get("r"),(Integer)c.get("c"),c.get("v"));
            } else{
                tables.remove(c.get("r"),c.get("c"));
            }
        });

        // ps is reassigned above, so the lambda cannot capture it directly; the Recorder carries
        // it in.
        Recorder<PositionInfo> psRecord = new Recorder(ps);
        List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);
        // Cells rejected by enum validation are queued to be cleared in the browser.
        List<LinkedHashMap<String, Object>> validataCells = CellEventService.validateEnumValues(getModelId(),getSpreadModel(),getPageCache(),data);
        clearvalues.addAll(validataCells);

        FormulaChecker formulaChecker = new FormulaChecker();//创建一个校验器
        // anyMatch stops at the first cell found modified. The per-cell work below, including
        // clearing extension enum values, therefore runs only up to that cell.
        boolean isModified =data.getValues().stream().anyMatch(map -> {
            int row = (int)map.get("r");
            int col = (int)map.get("c");
            Cell c = getEffectiveSheet().getCell(row, col);
            Object updatevalue = tables.get(row,col);
            //非数据区域有公式的情况下，不用更新
            if(!c.isMdDataDomain() && c.hasFormula()) {
                return false;
            }
            if(c.isMdDataDomain() && c.hasFormula() && formulaChecker.checkIsOnlyExcel(c.getFormula())){
                return false;
            }

            // Reads the sheet's "dataunit" user object and casts it to int.
            int dataunit = (int) getEffectiveSheet().getUserObject("dataunit");
            Variant updateValue_Var = new Variant(updatevalue);
            Variant value_Var = new Variant(c.getValue());
            Variant pow = Variant.getTenPow(dataunit);
            if (c.isMdDataDomain()) {
                DataTypeEnum datatype = getCellDataType(c);
                if ((datatype == DataTypeEnum.DEFAULT || datatype == DataTypeEnum.CURRENCY)) {
                    if ((updatevalue instanceof BigDecimal) || updateValue_Var.isNumeric()) {
                        // Example: unit 2, input 1.234 gives 123.4, which is then passed to
                        // CurrencyScaleHandler with currencyScale. That rounded value is what
                        // later comparisons in this call use if the cell's current value is not
                        // numeric.
                        Variant result = updateValue_Var.multiply(pow);
                        updatevalue = CurrencyScaleHandler.handleByScaleEnum(result.toBigDecimal(), currencyScale);
                        if ((c.getValue() instanceof BigDecimal) || value_Var.isNumeric()) {
                            return updateValue_Var.compareTo(value_Var) != 0;
                        }
                    }
                } else if (DataTypeEnum.PROPORTION == datatype
                &&( (updatevalue instanceof BigDecimal) || updateValue_Var.isNumeric())){
                    // Proportions are rounded half-up to 15 decimal places before comparing.
                    updateValue_Var = new Variant(updateValue_Var.toBigDecimal().setScale(15, RoundingMode.HALF_UP));
                    if ((c.getValue() instanceof BigDecimal) || value_Var.isNumeric()) {
                        return updateValue_Var.compareTo(value_Var) != 0;
                    }
                }
            } else if(psRecord.getRecord() != null && psRecord.getRecord().getExtendInfo() != null) {// 护翼区域
                DataTypeEnum datatype = getCellDataType(c);
                if (datatype == DataTypeEnum.ENUMTP) {
                    String headCol = getSpreadModel().getExtHeadCol2(c.getRow(),c.getCol());
                    ExtendInfo extendInfo = psRecord.getRecord().getExtendInfo();
                    List<Object> enumItems = CellEventService.getExtColEnumItems(modelId, extendInfo.getExtGroup(),headCol,extendInfo.getEnumValueRange(headCol));// 然后过滤枚举
                    // 是护翼并且是枚举要判断是否再给定范围内
                    if (!enumItems.contains(updatevalue)) {
                        // 不在枚举值范围内数据清空
                        LinkedHashMap<String, Object> cellMap = new LinkedHashMap<>(4);
                        cellMap.put("r", row);
                        cellMap.put("c", col);
                        cellMap.put("v", null);
                        clearvalues.add(cellMap);
                        tables.remove(row, col);// 清除后就不保存这个值
                    }
                }
            }
            // 数字类型按数据单位换算后比较，否则直接比较对象
            if(updatevalue != null && ((updatevalue instanceof BigDecimal)||updateValue_Var.isNumeric())){
                if((c.getValue() instanceof BigDecimal)||value_Var.isNumeric()){
                    Variant result = updateValue_Var.multiply(pow);
                    return result.compareTo(value_Var)!=0;
                }
            }
            // Non-numeric values fall back to CheckValueUtil.compareObject.
            return !CheckValueUtil.compareObject(c.getValue(),updatevalue);
        });

        // All clears, from enum validation and extension enums, go to the browser in one call.
        if (!clearvalues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", clearvalues);
        }
        // A paste only ever sets the modified flag; it never resets it.
        if(isModified) {
            setModified(true);
        }
    }


    protected void checkAndSendMsgToAnalysisHelper() {
    }


    /**
     * 获取当前单元格的所有维度值
     */
    public Map<String, String> getCellDimMemberMap(Cell cell, boolean isParSon) {
        // Delegates to SpreadMemberUtil with the current report's "number" parameter and this
        // form's model id.
        return SpreadMemberUtil.getCellDimMemberMap(getSpreadModel(), getCurrentReportCommonParam("number"), cell, getModelId(), isParSon);
    }


	/**
	 * @param data data
	 * @return if spread‘s no-perm cells,return true
	 */
	private boolean isHasReadOrNoPerm(SpreadPostDataInfo data) {
		// Cells collected here are sent to the client in one update call after the scan, not one
		// call per cell.
		List<Map<String, Object>> encryptCells = new ArrayList<>();
		Recorder<Boolean> isHasReadOrNoPerm = new Recorder<>(false);
		// Every pasted cell is checked; the Recorder carries the result out of the lambda.
		data.getValues().forEach(map -> {
			int rowIndex = (int) map.get("r");
			int colIndex = (int) map.get("c");
			Cell cell = getEffectiveSheet().getCell(rowIndex, colIndex);
			// For a float member cell the whole row or column is scanned, so one restricted cell
			// in that line restricts the float cell too.
			if (cell.isFloatMember()) {
				boolean isRCHasReadOrNoPerm = false;
				if (getSpreadModel().isHorizon() == 2) {
					// horizon model, check current row cells of whether hasNoPerm.
					List<Cell> row = getEffectiveSheet().getRow(cell.getRow());
					if (row != null) {
						isRCHasReadOrNoPerm = row.stream().anyMatch(rc -> rc.getUserObject("p") != null ||
								rc.getUserObject("r") != null);
					}
				} else {
					// portrait model, check current col cells of whether hasNoPerm.
					List<Cell> col = getEffectiveSheet().getCol(cell.getCol());
					if (col != null) {
						isRCHasReadOrNoPerm = col.stream().anyMatch(rc -> rc.getUserObject("p") != null ||
								rc.getUserObject("r") != null);
					}
				}
				// The float cell's own value is sent back so the client shows the stored value
				// again.
				if (isRCHasReadOrNoPerm) {
					Map<String, Object> valMap = new HashMap<>(8);
					valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
					valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
					valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
					encryptCells.add(valMap);
					isHasReadOrNoPerm.setRecord(isRCHasReadOrNoPerm);
				}
			} else if (cell.isMdDataDomain() && (cell.getUserObject("p") != null
					|| cell.getUserObject("r") != null)) {
				Map<String, Object> valMap = new HashMap<>(8);
				valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
				valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
				// Formula cells get no value entry and so are not added to the update list, but
				// they still count as restricted.
				if (!cell.hasFormula()) {
					// Cells marked "r" get their real value back; cells marked only "p" get the
					// masked string instead.
					if (cell.getUserObject("r") != null) {
						valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
					} else {
						valMap.put(SpreadProperties.UpdataValueMethod.V.k(), "******");
					}
				}
				if (valMap.containsKey("v")) {
					encryptCells.add(valMap);
				}
				isHasReadOrNoPerm.setRecord(true);
			}
		});
		if (!encryptCells.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), encryptCells);
		}
		return isHasReadOrNoPerm.getRecord();
	}

	/**
	 * Returns true when the given row or column index holds any cell marked "p" or "r"; in adjust
	 * mode the check is skipped and false returned. A null line from the sheet also yields false.
	 */
	private boolean checkDelRowColByPerm(int rowCol) {
		if (this.isAdjust()) {
			return false;
		}
		boolean ishasNoPermOrRead = false;
		if (getSpreadModel().isHorizon() == 2) {
			// horizon model, check current row cells of whether hasNoPerm.
			List<Cell> row = getEffectiveSheet().getRow(rowCol);
			if (row != null) {
				ishasNoPermOrRead = row.stream().anyMatch(rc -> rc.getUserObject("p") != null ||
						rc.getUserObject("r") != null);
			}
		} else {
			// portrait model, check current col cells of whether hasNoPerm.
			List<Cell> col = getEffectiveSheet().getCol(rowCol);
			if (col != null) {
				ishasNoPermOrRead = col.stream().anyMatch(rc -> rc.getUserObject("p") != null ||
						rc.getUserObject("r") != null);
			}
		}
		return ishasNoPermOrRead;
	}

	private boolean checkChangeFloatF7ByPerm(Cell cell) {
		if (this.isAdjust()) {
			return false;
		}
		if (cell.isFloatMember()) {
			Map<Integer, Boolean> rcPerms;
			// Per-thread memo keyed by row index in the horizon case or column index otherwise, so
			// repeated cells in the same line scan it only once per thread.
			if (ThreadCache.get("rcPerms") == null) {
				rcPerms = new HashMap<>(128);
			} else {
				rcPerms = (Map<Integer, Boolean>) ThreadCache.get("rcPerms");
			}
			boolean ishasNoPermOrRead = false;
			if (getSpreadModel().isHorizon() == 2) {
				// horizon model, check current row cells of whether hasNoPerm.
				if (rcPerms.get(cell.getRow()) == null) {
					List<Cell> row = getEffectiveSheet().getRow(cell.getRow());
					if (row != null) {
						ishasNoPermOrRead = row.stream().anyMatch(rc -> rc.getUserObject("p") != null ||
								rc.getUserObject("r") != null);
					}
					// The map is put back into ThreadCache so a freshly created map is kept for
					// later calls on this thread.
					rcPerms.put(cell.getRow(), ishasNoPermOrRead);
					ThreadCache.put("rcPerms", rcPerms);
				} else {
					ishasNoPermOrRead = rcPerms.get(cell.getRow());
				}
			} else {
				// portrait model, check current col cells of whether hasNoPerm.
				if (rcPerms.get(cell.getCol()) == null) {
					List<Cell> col = getEffectiveSheet().getCol(cell.getCol());
					if (col != null) {
						ishasNoPermOrRead = col.stream().anyMatch(rc -> rc.getUserObject("p") != null ||
								rc.getUserObject("r") != null);
					}
					rcPerms.put(cell.getCol(), ishasNoPermOrRead);
					ThreadCache.put("rcPerms", rcPerms);
				} else {
					ishasNoPermOrRead = rcPerms.get(cell.getCol());
				}
			}
			// For a restricted float cell the current value is pushed back so the client edit is
			// replaced by the stored value.
			if (ishasNoPermOrRead) {
				List<Map<String, Object>> encryptCells = new ArrayList<>();
				Map<String, Object> valMap = new HashMap<>(16);
				valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
				valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
				valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
				encryptCells.add(valMap);
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), encryptCells);
			}
			return ishasNoPermOrRead;
		} else if (cell.isMdDataDomain()) {
			boolean ishasNoPermOrRead = false;
			if (cell.getUserObject("p") != null ||
					cell.getUserObject("r") != null) {
				ishasNoPermOrRead = true;
				List<Map<String, Object>> encryptCells = new ArrayList<>();
				Map<String, Object> valMap = new HashMap<>(16);
				valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
				valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
				// Only "p"-marked cells are masked on the client; an "r"-marked cell still returns
				// true but sends no update.
				if (cell.getUserObject("r") == null) {
					valMap.put(SpreadProperties.UpdataValueMethod.V.k(), "******");
					encryptCells.add(valMap);
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), encryptCells);
				}
			}
			return ishasNoPermOrRead;
		}
		return false;
	}

	/**
	 * whether the cell's data type is default or currency, so that the report unit applies to it
	 */
	public boolean isChangeUnitType(Cell cell) {
		DataTypeEnum cellDataType = getCellDataType(cell);
		return DataTypeEnum.DEFAULT == cellDataType || DataTypeEnum.CURRENCY == cellDataType;
	}

	/**
	 * 抵销模板自定义业务
	 */
	public void rptAdjustOffsetTemplateUpdateValue(Cell cell) {

	}

	/**
	 * 抵销模板自定义业务
	 */
	public void rptAdjustOffsetTemplateUpdateNullValue(Cell cell) {

	}

	@Override
	protected void registSpreadShortcutKey() {
		super.registSpreadShortcutKey();
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "fetchCellInfo", "F9", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "debugAcct", "F12", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "forceReleaseMutex", "M", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "showDiff", "Z", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "upgradeMergeStatus", "U", true, true, true);
	}

	public void upgradeMergeStatus() {
		// Runs only when the global parameter "updateMergeStatus" is true; otherwise the shortcut
		// does nothing.
		if (ConfigServiceHelper.getGlobalBoolParam("updateMergeStatus")) {
			try {
				MergeControlDataUpgradeService mergeControlDataUpgradeService = new MergeControlDataUpgradeService();
				Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
				// Scenario, year and period ids come from the current report parameters; a missing
				// entry throws and lands in the catch, which shows the error notification.
				long scenarioId = currentReportCommonParam4Pair.get("Scenario").p1;
				long yearId = currentReportCommonParam4Pair.get("Year").p1;
				long periodId = currentReportCommonParam4Pair.get("Period").p1;
				mergeControlDataUpgradeService.updateMcData(getModelId(), scenarioId, yearId, periodId);
				this.getView().showSuccessNotification("MergeStatus Update Success");
			} catch (Exception e) {
				log.error("update merge status error");
				log.error(e);
				this.getView().showErrorNotification("MergeStatus Update error:" + e.getMessage());
			}
		}
	}

	public void showDiff() {
		// get client spread json
		Map<String, String> params = new HashMap<>(16);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showDiff");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
	}

	public void showDiff(String json) {
		Map<String, Object> customs = new HashMap<>(16);
		// The diff between the client JSON and the server spread model is serialized with the
		// model into the custom params of the floating difference form.
		customs.put("celldifference", ObjectSerialUtil.toByteSerialized(TemplateVerification.showManagerAndSpreadJsonDiff(json, getSpreadModel(), true)));
		customs.put("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(getSpreadModel()));
		// The template model is passed too only when it is saved by dimension.
		if (this.getTemplateModel().isSaveByDim()) {
			customs.put("template_model", ObjectSerialUtil.toByteSerialized(this.getTemplateModel()));
		}
		this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_celldifference", ShowType.Floating, null, new CloseCallBack(this, "bcm_celldifference"), null, customs));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Shortcuts and linkquery visibility are set only on a real creation, not on a mock one.
		if (!isMockCreateNewData()) {
			registSpreadShortcutKey();
			// linkquery is only shown in RPT and CM applications
			if (ModelUtil.queryApp(this.getView()) == ApplicationTypeEnum.RPT || ApplicationTypeEnum.CM == ModelUtil.queryApp(this.getView())) {
				setReportViewVisible(true, "linkquery");
			} else {
				setReportViewVisible(false, "linkquery");
			}
		}

	}

	public void handlePagingFloat(ResultPage areaPageResult) {
	}

	public void refreshFilterPanel() {
	}

	/**
	 * set view visible
	 * param num_threadtraceptint set the trace stack level
	 */
	public void setReportViewVisible(Boolean flag, String... keys) {
		// When "num_threadtraceptint" is set, it is parsed as the stack depth for a debug trace; a
		// non-numeric value logs the exception instead, and visibility is still applied either
		// way.
		String param = ConfigServiceHelper.getStringParamNoModel("num_threadtraceptint");
		if (StringUtils.isNotEmpty(param)) {
			try {
				int level = Integer.parseInt(param);
				log.debug("setReportViewVisible:\n" + Arrays.toString(keys) + "\n" + ThrowableHelper.generateThreadStackTraceMessageInfo(level));
			} catch (Exception e) {
				log.debug("setReportViewVisible:\n" + Arrays.toString(keys) + "\n" + e);
			}
		}
		this.getView().setVisible(flag, keys);
	}

	public void debugAcct() {
		// Opens the bcm_formularegister list modally; bound to F12 in registSpreadShortcutKey.
		ListShowParameter lsp = new ListShowParameter();
		lsp.setBillFormId("bcm_formularegister");
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(lsp);
	}

	/**
	 * fetch cell info
	 */
	protected Map<String, Object> getCellInfo() {
		// Shows a tip on an invalid selection and ignores extended area info.
		return getCellInfo(false, false);
	}

	/**
	 * fetch cell info
	 */
	public Map<String, Object> getCellInfo(boolean hideNotify, boolean supportExtInfo) {
		// Uses the top-left cell of the current selection.
		Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		PositionInfo posInfo = cell == null ? null : getSpreadModel().getInAreaExtPositionByXY(cell.getRow(), cell.getCol());
		// Order of choice: extended area info when asked for and the cell lies in an extended
		// area, then plain data cell info, else null. The tip is shown only when hideNotify is
		// false.
		if (supportExtInfo && posInfo != null) {
			return SpreadMemberUtil.getExtCellInfo(getSpreadModel(), posInfo, getCurrentReportCommonParam("number"), cell, getModelId(), false);
		} else if (cell != null && cell.isMdDataDomain()) {
			return SpreadMemberUtil.getCellInfo(getSpreadModel(), getCurrentReportCommonParam("number"), cell, getModelId(), false);
		} else {
			if (hideNotify) {
				return null;
			}
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
			return null;
		}
	}

	@Override
	public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
		super.afterSpreadEventHandle(actionName);
		// Runs only after UPDATE_VALUE events, after the base handling has finished.
		if (EventConstant.ActionName.UPDATE_VALUE == actionName) {
			if (needToClearCell != null) {
				FloatLogicImpl.cacheClearDatas(this.getPageCache(), needToClearCell);
			}
			if (updateenumindex != null) {
				// The area of the float member at the selection start limits which enum indexes
				// are refreshed; with no such area nothing is updated.
				PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(this.getSpreadModel(), this.getSelectorStartRow(),
						this.getSelectorStartCol());
				if (ps != null) {
					FloatLogicImpl.UpdateEnumByindex(this, updateenumindex, ps.getAreaRange());
				}
			}
		}
	}

	/**
	 * Rounds a numeric data cell to the scale of its account and pushes the
	 * value, converted by the report unit, to the client.
	 */
	private void handleCurrencyScale(Cell cell) {


		// not a data cell, return

		if (!cell.isMdDataDomain()) {
			return;
		}

		// value is null ,return
		Variant val = cell.getVariant();
		// Nulls, empty values and non-numeric values are left untouched.
		if (val.isNull() || val.isEmpty() || !val.isNumeric()) {
			return;
		}

		// floatcell no need to find out,and also not need to update float cell
		if (cell.getUserObject("floatmember") != null && (Boolean) cell.getUserObject("floatmember")) {
			return;
		}

		// get scale
		DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(this.getModelId(), cell, this.getPageCache(), this.getSpreadModel(), dataTypeMap);

		// Only DEFAULT and CURRENCY cells are scaled; other types such as ratios keep their value.
		if (dataType != DataTypeEnum.DEFAULT && dataType != DataTypeEnum.CURRENCY) {
			return;
		}
		BigDecimal numVal = val.toBigDecimal();
		int scale = this.currencyScale;
		List<String> accountnumber = new ArrayList<>();
		// collect account numbers from the cell's user object
		for (IDimMember account : cell.getUserObject().getMemberFromUserObject()) {
			if ("Account".equals(account.getDimension().getNumber())) {
				accountnumber.add(account.getNumber());
			}
		}
		// get scale from field.
		if (accountnumber.isEmpty() && this.getModel().getDataEntity().containsProperty("bcm_accountmembertree")) {
			String fieldAccountNumber = this.getModel().getDataEntity().getDynamicObject("bcm_accountmembertree").getString("number");
			accountnumber.add(fieldAccountNumber);
		}
		Map<String, Integer> accountList = CurrencyScaleHandler.getAccountScale(getModelId(), accountnumber);
		// If the account has no scale entry, currencyScale (2 by default) stays in force.
		if (!accountnumber.isEmpty() && accountList.get(accountnumber.get(0)) != null)
			scale = accountList.get(accountnumber.get(0));
		if (numVal != null){
			numVal = CurrencyScaleHandler.handleByScaleEnum(numVal, scale);
			// The server cell keeps the rounded value in base units; only the client value is
			// unit-scaled.
			cell.setValue(numVal);
		}

		int unit = getReportUnitInfo();
		// Example: rounded value 12345.68 with unit 3 becomes 12345.68 / 10^3 = 12.34568; dividing
		// by a power of ten always terminates, so divide needs no rounding mode.
		if (unit != 0 && numVal != null) { // 单位转换
			numVal = numVal.divide(BigDecimal.TEN.pow(unit));
		}
		// Formula cells are rounded on the server but get no client update.
		if (!cell.hasFormula()){
			mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), numVal)));
		}

	}

	/**
	 * Rounds the numeric cells of an extended area to the scale of their account
	 * and pushes the values, converted by the report unit, to the client.
	 * When the account column itself changed, the whole row is handled.
	 */
	private boolean handleCurrencyScale4Ext(PositionInfo extPos, Cell updateCell) {

		// The extended header number for the column is cached per thread under "HeadCol" plus the
		// original area range plus the column index.
		String number = (String) ThreadCache.get("HeadCol" + extPos.getOriginalAreaRange() + updateCell.getCol(), () -> getSpreadModel().getExtHeadCol2(updateCell.getRow(), updateCell.getCol()));
		boolean isUpdateAcct = DimTypesEnum.ACCOUNT.getNumber().equals(number);
		// floatcell no need to find out,and also not need to update float cell
		if (updateCell.getUserObject("floatmember") != null &&
				(Boolean) updateCell.getUserObject("floatmember") && !isUpdateAcct) {
			return true;
		}

		List<Cell> row = new ArrayList<>(16);
		// When the account changed, every cell in the row may need a new scale, so the whole row
		// is processed.
		if (isUpdateAcct) {
			row = getEffectiveSheet().getRow(updateCell.getRow());
		} else {
			row.add(updateCell);
		}

		for (Cell cell : row) {
			// skip the updated account cell itself
			if (isUpdateAcct && cell.getCol() == updateCell.getCol()) {
				continue;
			}

			// skip float cells and non-numeric values
			Variant val = cell.getVariant();
			// Because && binds tighter than ||, non-numeric values are skipped here only when the
			// account did not change; otherwise toBigDecimal may throw and the catch logs it.
			if ((cell.getUserObject("floatmember") != null && (Boolean) cell.getUserObject("floatmember")) || val.isNull() || val.isEmpty() || !val.isNumeric() && !isUpdateAcct) {
				continue;
			}

			try {
				// Cells whose header is a float dimension of the extended area are not scaled;
				// lookup errors are logged and the cell is still processed.
				if (extPos.getExtendInfo().getFloatDimNums().contains(getSpreadModel().getExtHeadCol(cell.getRow(), cell.getCol()))) {
					continue;
				}
			} catch (Exception e) {
				log.error(e);
			}

			DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(this.getModelId(), cell, this.getPageCache(), this.getSpreadModel(), dataTypeMap);

			if (dataType != DataTypeEnum.DEFAULT && dataType != DataTypeEnum.CURRENCY) {
				continue;
			}

			try {
				BigDecimal numVal = val.toBigDecimal();
				// The shared field is refreshed per cell, so it also changes the fallback used
				// later by handleCurrencyScale.
				currencyScale = getCurrencyScale();
				int scale = this.currencyScale;
				List<String> accountnumber = new ArrayList<>();
				Map<String, Integer> extHeadInfoColNum2Indexs = getSpreadModel().getExtHeadInfoColNum2Indexs(extPos);
				if (extHeadInfoColNum2Indexs.containsKey(DimTypesEnum.ACCOUNT.getNumber())) {
					// The account column index is cached per thread under the original area range
					// alone, so every row of the area reuses it.
					int acctIndex = (Integer) ThreadCache.get(extPos.getOriginalAreaRange(), () -> extHeadInfoColNum2Indexs.get(DimTypesEnum.ACCOUNT.getNumber()));
					// collect account numbers from the account cell's user object
					if (getEffectiveSheet().getCell(cell.getRow(), acctIndex).getUserObject().getMemberFromUserObject() != null) {
						for (IDimMember account : getEffectiveSheet().getCell(cell.getRow(), acctIndex).getUserObject().getMemberFromUserObject()) {
							if ("Account".equals(account.getDimension().getNumber())) {
								accountnumber.add(account.getNumber());
							}
						}
					}
				}
				// get scale from field.
				if (accountnumber.isEmpty() && this.getModel().getDataEntity().containsProperty("bcm_accountmembertree")) {
					String fieldAccountNumber = this.getModel().getDataEntity().getDynamicObject("bcm_accountmembertree").getString("number");
					accountnumber.add(fieldAccountNumber);
				}
				Map<String, Integer> accountList = CurrencyScaleHandler.getAccountScale(getModelId(), accountnumber);
				if (!accountnumber.isEmpty() && accountList.get(accountnumber.get(0)) != null)
					scale = accountList.get(accountnumber.get(0));
				if (numVal != null){
					numVal = CurrencyScaleHandler.handleByScaleEnum(numVal, scale);
					cell.setValue(numVal);
				}
				int unit = getReportUnitInfo();
				// Same unit division as in handleCurrencyScale, for example 1500.00 with unit 2
				// gives 15.0000.
				if (unit != 0 && numVal != null) { // 单位转换
					numVal = numVal.divide(BigDecimal.TEN.pow(unit));
				}
				// Unlike handleCurrencyScale, this sends a client update even for formula cells.
				mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), numVal)));
			} catch (Exception e) {
				log.error(e);
			}
		}

		// Always returns true; any per-cell failure is logged and the loop goes on to the next
		// cell.
		return true;
	}

	/**
	 * 获取币别的数据精度
	 */
	protected int getCurrencyScale() {
		// Scenario and currency are read as member numbers; an "EC" currency becomes the current
		// organisation's own currency, and "DC" is translated through the process member in the
		// spread filter.
		Map<DimTypesEnum, Object> param = getCurrentReportCommonParam("number");
		String scenario = param.get(DimTypesEnum.SCENARIO).toString();
		String currency = param.get(DimTypesEnum.CURRENCY).toString();
		if (currency.equals("EC")) {
			// p2 of the current org info is used as the entity number to look up that entity's
			// currency in the model.
			String entityNumber = getCurrentOrgInfo().p2;
			QFilter numberFilter = new QFilter("number", "=", entityNumber);
			DynamicObject entity = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "id,number,currency",
					new QFilter[] { new QFilter("model", "=", getModelId()), numberFilter });
			currency = entity.getString("currency.number");
		}

		if (currency.equals("DC")) {
			String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
			// With no process member in the filter, "DC" stays as it is and is used as-is in the
			// cache key and scale query.
			if (bp != null) {
				currency = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, bp, currency, 0L, 0L).p2;
			}
		}

		// Scales are cached per page under "model|scenario|currency", for example "101|S1|USD", so
		// the query below runs once per combination.
		String scaleCache = getPageCache().get(String.join("|", getModelId() + "", scenario, currency));
		if (StringUtils.isNotEmpty(scaleCache)) {
			return Integer.parseInt(scaleCache);
		}

		String selectFields = "scaleentry.scale as scale";
		QFilter modelFilter = new QFilter("model", "=", getModelId());
		QFilter scenarioFilter = new QFilter("number", "=", scenario);
		QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", currency);
		QFilter[] filters = { modelFilter, scenarioFilter, currencyFilter };
		DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
		// Falls back to 2 decimals when the scenario has no scale entry for this currency, and
		// that fallback is cached as well.
		int scale = 2;
		if (dimObj != null && dimObj.get("scale") != null) {
			scale = dimObj.getInt("scale");
		}
		getPageCache().put(String.join("|", getModelId() + "", scenario, currency), String.valueOf(scale));
		return scale;
	}


	protected void handleUpdateValueBeforeEvent(NotifyEvent e) {
		Cell c = (Cell) e.getSource();

		// In view mode the edit is cancelled unless isCsl() holds, except for MSN templates, which
		// skip this block entirely.
		if(isView() && !(template.getTemplateType() == TemplateTypeEnum.MSN.getType())){
			if(isTip){
				getView().showTipNotification(ResManager.loadKDString("报表查询页面录入的值或者删除的值不会保存。", "AbstractMultiReportPlugin_7", "fi-bcm-formplugin"));
				isTip = false;
			}
			if(!isCsl()){
				e.setCancel(true);
			}
		}
		// Runs for every edit, including ones already cancelled above, before the type checks.
		checkAndFixHideMember(c, true);
		if (c.isMdDataDomain()) {
			Variant val = new Variant(e.getParam());
			DataTypeEnum celldt = getCellDataType(c);
			// Text, enum and date cells take any content, so no numeric or range check is applied
			// to them.
			if (DataTypeEnum.TXT == celldt || DataTypeEnum.ENUMTP == celldt || DataTypeEnum.DATETP == celldt) {
				return;// 文本，日期，枚举等不做校验
			}
			if (!val.isNull() && !val.isNumeric()) {
				// 数值型不支持填入不是数字的内容，进行提示
				c.setValue(null);// 重置当前格内容
				e.setCancel(true);
				if (!c.hasFormula()) {
					String message = ResManager.loadKDString("不支持填入非数值内容。", "AbstractMultiSheetPlugin_33",
							"fi-bcm-formplugin");
					showMessage(message, e, !unnum);
					unnum = true;
					rptAdjustOffsetTemplateUpdateNullValue(c);
				}
				return;
			}
			// A numeric value reaches this point, so only its magnitude is checked against the
			// long range.
			if (!isPassValue(e)) {
				// 如果超出长度,进行提示
				e.setCancel(true);
				String message = ResManager.loadKDString("超过限制数值。", "AbstractMultiReportPlugin_9",
						"fi-bcm-formplugin");
				showMessage(message, e, !overlimit);
				overlimit = true;
			}
		} else {
			// 拓展区域中数值类型单元格不支持填入非数字内容
			DataTypeEnum datatype = getCellDataType(c);
			PositionInfo ps = getSpreadModel().getInAreaPositionByRow(c.getRow(), c.getCol());
			// Applies only to default or currency-typed columns of an extension area that are not
			// extension-dimension columns; those must stay numeric.
			if (ps != null && ps.getExtendInfo() != null
					&& (DataTypeEnum.DEFAULT == datatype || DataTypeEnum.CURRENCY == datatype)
					&& !(getSpreadModel().getExtFloatDimInfo(ps).containsKey(c.getCol()))) {
				Variant val = new Variant(e.getParam());
				if (!val.isNull() && !val.isNumeric()) {
					// 数值型不支持填入不是数字的内容，进行提示
					c.setValue(null);// 重置当前格内容
					e.setCancel(true);
					if (!c.hasFormula()) {
						String message = ResManager.loadKDString("不支持填入非数值内容。", "AbstractMultiSheetPlugin_33",
								"fi-bcm-formplugin");
						showMessage(message, e, !unnum);
						unnum = true;
					}
					return;
				}
			}
			// Date cells are normalised to an OA date string by trying three parse formats in
			// turn.
			if (datatype == DataTypeEnum.DATETP && c.getValue() != null) {
				Object param = e.getParam();
				String dateStr = param != null ? param.toString(): "";
				try {
					Date date = DateTimeUtils.parseStrDate(dateStr);
					dateStr = DateTimeUtils.convertToOADate(date);
				} catch (ParseException e1) {
					try {
						Date date = DateTimeUtils.parseStrDate2(dateStr);
						dateStr = DateTimeUtils.convertToOADate(date);
					} catch (ParseException parseException) {
						try {
							Date date = DateTimeUtils.parseStrDate3(dateStr);
							dateStr = DateTimeUtils.convertToOADate(date);
						} catch (ParseException parseException1) {
							log.error(parseException1);
						}
					}
				}
				finally {
					// The finally block always sets the check parameter: the converted OA date if
					// any parser succeeded, otherwise the raw text, or an empty string when the
					// parameter was null.
					e.setCheckParam(dateStr);
				}

			}
		}
	}

	protected boolean checkbyRedirectMembers(NotifyEvent e) {
		// Always returns false here; being protected, a subclass can override it.
		return false;
	}
	private void showMessage(String message, NotifyEvent e, boolean isShowTip) {
		Cell c = (Cell) e.getSource();
		// Sends a client update that sets the source cell to null, so the rejected input is
		// cleared even when the tip is suppressed.
		mergeInvokeUpdateValueCommands(
				Lists.newArrayList(packedUpdateCellMap(c.getRow(), c.getCol(), null)));
		if (isShowTip)
			getView().showTipNotification(message);
	}

	private boolean isPassValue(NotifyEvent e) {
		// The value comes from checkUpdateCellValByUnit, which applies the cell's unit before the
		// range check.
		BigDecimal bd = checkUpdateCellValByUnit(e);
		int xsws = bd.scale();
		// Scales above 14 are rounded to 10 decimals (HALF_UP); a value with 15 decimals is
		// compared after rounding to 10.
		xsws = xsws > 14 ? 10 : xsws;
		bd = bd.setScale(xsws, RoundingMode.HALF_UP);
		// Anything outside the signed 64-bit range fails, for example 9223372036854775808, one
		// above Long.MAX_VALUE.
		if (bd.compareTo(new BigDecimal(Long.MAX_VALUE)) > 0) {
			return false;
		}
		if (bd.compareTo(new BigDecimal(Long.MIN_VALUE)) < 0) {
			return false;
		}
		return true;
	}

	/**
	 * 检查是否可以操作行/列
	 * 
	 * @param e
	 */
	private void checkRowColCanDeal(NotifyEvent e) {
		// Guards run from general to specific: read-only state, closed period (only when model
		// parameter CM012 is on), report commit status, archive stage, then flow status. The first
		// one that fails cancels the event and stops.
		if (isView() || isOnlyReadTemplate()) {
			getView().showTipNotification(
					ResManager.loadKDString("只读状态锁定。", "BizStatusServer_15", "fi-bcm-business"));
			e.setCancel(true);
			return;
		}
		if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012") && checkPeriodCanNotSave()) {
			getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
					"AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
			e.setCancel(true);
			return;
		}
		// 判断报表的提交状态校验
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		if(reportStyleHandle.isCommitOrCompleteForReport()){
			getView().showTipNotification(ResManager.loadKDString("报表状态控制锁定。", "BizStatusServer_16", "fi-bcm-business"));
			e.setCancel(true);
			return;
		}

		OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
		if (orgCommit2Archive.isStageArchive) {
			getView().showTipNotification(ResManager.loadKDString("当前情景财年期间已归档，不可执行此操作。",
					"AbstractMultiReportPlugin_851", "fi-bcm-formplugin"));
			e.setCancel(true);
			return;
		}
		if (orgCommit2Archive.isFlowCommit || orgCommit2Archive.isFlowArchive) {
			getView().showTipNotification(ResManager.loadKDString("当前组织的报表流程状态为“已提交”或“已归档”，不可执行此操作。",
					"AbstractMultiReportPlugin_843", "fi-bcm-formplugin"));
			e.setCancel(true);
			return;
		}
		// 按维度录入模式下校验模板是否设置成浮动模板
		if (getTemplateModel().isSaveByDim()) {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			if (isInFixAreaRecord(excuteinfo.getOperationdata())) {
				getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiSheetPlugin_9",
						"fi-bcm-formplugin"));
				e.setCancel(true);
				return;
			}

			// Deleting an extension header row, or every row of an extension area, is refused
			// before the extension-area branch can record row IDs.
			if ((RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()
					|| RowColExcuteEnum.DELETECOL == excuteinfo.getMethod()) && checkCanDelExtRC(excuteinfo)) {
				e.setCancel(true);
				return;
			}

			// Operations inside an extension area only record the deleted row IDs and are not
			// cancelled; the float checks below are skipped for them.
			if (isInExtAreaRecord(excuteinfo.getOperationdata())) {
				cacheDeleteEXTIDs(excuteinfo);
				return;
			}

			if (!isClickOnFloatArea(excuteinfo.getOperationdata())) {
				getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiSheetPlugin_9",
						"fi-bcm-formplugin"));
				e.setCancel(true);
				return;
			}
			((AskExcuteInfo) e.getSource()).setRev(AutoFloatLogicImpl.isRev);

			// 校验是否可以启动获取插入删除
			if (checkFloatAddOrDelRC(e, excuteinfo)) {
				return;
			}

			// Reached only when every float check passes, so the cached model reflects an
			// operation that will go ahead.
			cacheSpreadModel();
		}
	}

	// 校验是否删除了拓展维列头行或拓展区域所有行，true表示不可删除
	private boolean checkCanDelExtRC(AskExcuteInfo excuteinfo) {
		// A holder object is used because the forEach lambda cannot assign a local variable; once
		// ison is set, the remaining areas are skipped.
		ClickOnFloatRecord record = new ClickOnFloatRecord();
		List<Integer> selrows = excuteinfo.getOperationdata();
		getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position -> {
			if (record.ison)
				return;
			if (position.getExtendInfo() == null)
				return;
			RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
			// The header row sits just above the area: for rows 5..8, selecting row 4 is refused.
			if (selrows.contains(rangemodel.getY_start() - 1)) {
				record.ison = true;
				getView().showTipNotification(ResManager.loadKDString("不支持删除拓展维列头行。", "AbstractMultiReportPlugin_259",
						"fi-bcm-formplugin"));
				return;
			}

			boolean isAllExtDelete = true;
			// Also refused when every row of the area is selected, for example 5, 6, 7 and 8 for
			// rows 5..8.
			for (int i = rangemodel.getY_start(); i <= rangemodel.getY_end(); i++) {
				isAllExtDelete = isAllExtDelete && selrows.contains(i);
				if (!isAllExtDelete)
					break;
			}
			if (isAllExtDelete) {
				record.ison = true;
				getView().showTipNotification(ResManager.loadKDString("不支持删除拓展维区域所有行。",
						"AbstractMultiReportPlugin_247", "fi-bcm-formplugin"));
			}
		});
		return record.ison;
	}

	private void cacheDeleteEXTIDs(AskExcuteInfo excuteinfo) {
		if (excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW) {
			Sheet sheet = getEffectiveSheet();
			Map<String, List<Long>> oriPos2DelRows = new HashMap<>(16);
			// The map is keyed by each area's original range and accumulates across delete
			// requests, since earlier entries are reloaded from the page cache before new IDs are
			// added.
			String delExtsJson = getPageCache().get("delExts");
			if (!StringUtils.isEmpty(delExtsJson)) {
				oriPos2DelRows = SerializationUtils.fromJsonString(delExtsJson, Map.class);
			}
			for (PositionInfo pos : getSpreadModel().getAreaManager().getPostionInfoSet()) {
				if (pos.getExtendInfo() == null)
					continue;
				List<Integer> deleteRows = new ArrayList<>(16);
				RangeModel rangeModel = new RangeModel(pos.getAreaRange());
				excuteinfo.getOperationdata().forEach(p -> {
					if (rangeModel.getY_start() <= p && rangeModel.getY_end() >= p)
						deleteRows.add(p);
				});
				excuteinfo.getBatchOperationData().forEach(p -> {
					for (int i = 0; i < p.getSize(); i++) {
						if (rangeModel.getY_start() <= p.getOprtPosition() + i && rangeModel.getY_end() >= p.getOprtPosition() + i)
							deleteRows.add(p.getOprtPosition() + i);
					}
				});
				List<Long> delRowIds = oriPos2DelRows.get(pos.getOriginalAreaRange());
				if (delRowIds == null) {
					delRowIds = new ArrayList<>(16);
				}
				for (Integer deleteRow : deleteRows) {
					List<Cell> cells = sheet.getRow(deleteRow, false);
					// 取第一个拓展维行ID
					for (Cell cell : cells) {
						// The first cell with a non-zero extension row PKID identifies the row;
						// rows without one add nothing.
						if (cell.getEXTROWPKID() != 0) {
							delRowIds.add(cell.getEXTROWPKID());
							break;
						}
					}
				}
				oriPos2DelRows.put(pos.getOriginalAreaRange(), delRowIds);
			}
			getPageCache().put("delExts", SerializationUtils.toJsonString(oriPos2DelRows));
		}
	}

	/**
	 * 根据选择的行列数据(非连续)，取出需要插入或者删除的位置, 同时进行表范围内，数据越界的校验
	 * 
	 * @param e
	 * @param excuteinfo
	 */
	private boolean checkFloatAddOrDelRC(NotifyEvent e, AskExcuteInfo excuteinfo) {
		// A null direction means no float area is defined; direction true means horizontal
		// listing.
		if (isDirectHoriz() == null) {
			getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiReportPlugin_15",
					"fi-bcm-formplugin"));
			e.setCancel(true);
			return true;
		}
		boolean direct = isDirectHoriz();
		// Operation 0 is a row operation and 1 a column operation, going by the tips: horizontal
		// areas refuse rows and vertical areas refuse columns.
		if (direct && excuteinfo.getOperation() == 0) {
			getView().showTipNotification(ResManager.loadKDString("横向罗列区域不能操作行。",
					"AbstractMultiReportPlugin_10", "fi-bcm-formplugin"));
			e.setCancel(true);
			return true;
		}
		if (!direct && excuteinfo.getOperation() == 1) {
			getView().showTipNotification(ResManager.loadKDString("纵向罗列区域不能操作列。",
					"AbstractMultiReportPlugin_11", "fi-bcm-formplugin"));
			e.setCancel(true);
			return true;
		}

		List<MatchBaseInfo> matchbaseinfos = matchBasePositonWithOperationdata(direct, excuteinfo);

		if (RowColExcuteEnum.DELETECOL == excuteinfo.getMethod()
				|| RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
			matchbaseinfos.forEach(match -> {
				if (match.getBasepoint() != null) {

					// Inside forEach, return only ends the handling of this match; other matches
					// are still processed.
					if (match.isOnlyOneRowCol) {
						getView().showTipNotification(String.format(
								ResManager.loadKDString("范围为%s的区域只有一行或者一列，不允许删除。",
										"AbstractMultiReportPlugin_12", "fi-bcm-formplugin"),
								match.getBasepoint().getDynaRange()));
						e.setCancel(true);
						getSpreadModel().getAreaManager().getDynaDelVal().clear();
						return;
					}

					match.getRowOrcols().forEach(rowcol -> {
						if (checkDelRowColByPerm(rowcol)) {
							e.setCancel(true);
							// The ThreadCache flag keeps the permission tip to one per pass over
							// the matched rows and columns; it is removed afterwards so the next
							// request can show it again.
							if(ThreadCache.get("tipshow") == null){
								ThreadCache.put("tipshow", 1);
								getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin"));
							}
							return;
						}
					});
					ThreadCache.remove("tipshow");
					deleteOlapData(match);
				}
			});
		}

		// 校验是否继续进行插入
		if (e.isCancel()) {
			return true;
		}

		if (RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() || RowColExcuteEnum.INSERTROW == excuteinfo.getMethod()) {
			for (MatchBaseInfo match : matchbaseinfos) {
				if (match.getBasepoint() != null) {
					adjustInsertIndex(excuteinfo, match.getBasepoint().getDynaRange());
				}
			}

		}

		if (RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()
				|| RowColExcuteEnum.DELETECOL == excuteinfo.getMethod()) {
			for (MatchBaseInfo match : matchbaseinfos) {
				if (match.getBasepoint() != null) {
					RangeModel rm = new RangeModel(match.getBasepoint().getDynaRange());// 取出基准点的坐标
					// 计算范围内的行列索引，确认是不是全部的动态区域
					List<Integer> idx = new ArrayList<>();
					// Horizontal areas are checked by column index, vertical ones by row index;
					// for rows 10..12, selecting 10, 11 and 12 cancels the delete.
					if (FloatLogicImpl.isDirectHoriz(getPageCache())) {
						// 横向罗列的是列
						for (int i = rm.getX_start(); i <= rm.getX_end(); i++) {
							idx.add(i);
						}
					} else {
						for (int i = rm.getY_start(); i <= rm.getY_end(); i++) {
							idx.add(i);
						}
					}
					if (excuteinfo.getOperationdata().containsAll(idx)) {
						getView().showTipNotification(ResManager.loadKDString("请不要删除全部区域行/列。",
								"AbstractMultiReportPlugin_14", "fi-bcm-formplugin"));
						e.setCancel(true);
						return true;
					}

				}
			}
		}
		// Returning false lets checkRowColCanDeal go on to cache the spread model.
		return false;
	}

    /**
     * Acts only on forward inserts: reversed operations and deletes leave the operation data
     * untouched. If the request holds exactly one index and it equals the range's first column
     * (INSERTCOL) or first row (any other insert), that index is replaced by start + 1. For
     * example, a single-row insert whose index equals the range's start row becomes start row + 1.
     */
    private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
        if (excuteinfo.isRev()) {
            return;
        }
        if (RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
            return;
        }
        // Only the part before the colon is used, so a one-cell range written without a colon
        // still gives its own cell.
        String startPoint = range.split(":")[0];
        // Column inserts read the X coordinate of the start cell; all other methods read its Y
        // coordinate.
        int start = RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() ? ExcelUtils.pos2X(startPoint) : ExcelUtils.pos2Y(startPoint);

        // Requests with zero or several indices, or with one index that differs from start, are
        // left as they are.
        if (excuteinfo.getOperationdata().size() == 1 && excuteinfo.getOperationdata().get(0).intValue() == start) {
            excuteinfo.getOperationdata().clear();
            excuteinfo.getOperationdata().add(start + 1);
        }
    }

    /**
     * The overload removes matched indices from the list it receives, so it is given a byte
     * round-trip of the operation data rather than the request's own list.
     */
    private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo) {
        List<Integer> operationdata = (List) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
        return matchBasePositonWithOperationdata(direct, operationdata, excuteinfo);
    }

    /**
     * Builds the match list that adjustPositonInfo works from. With direct true, indices are
     * compared with X bounds; with false, with Y bounds. A single index is removed from the
     * working list once matched, so it belongs to the first base point or analysis float area, in
     * set iteration order, whose range holds it. Batch positions are never removed and can match
     * several areas. Indices that no area claims are collected into one final entry.
     */
    private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, List<Integer> operationdata, AskExcuteInfo excuteinfo) {
        List<MatchBaseInfo> matchbaseinfos = new ArrayList<>();
        this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position -> {
            position.getBasePoints().forEach(basepoint -> {
                MatchBaseInfo matchbaseinfo = new MatchBaseInfo(position, basepoint, new ArrayList<>());
                RangeModel rangemodel1 = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                Iterator<Integer> dataiterator = operationdata.iterator();
                while (dataiterator.hasNext()) {
                    Integer rowOrCol = dataiterator.next();
                    if (direct) {
                        if (rowOrCol >= rangemodel1.getX_start() && rowOrCol <= rangemodel1.getX_end()) {
                            matchbaseinfo.getRowOrcols().add(rowOrCol);
                            dataiterator.remove();
                        }
                        // The single-row/column flag is set inside the loop, so it is recorded
                        // only while the working list still has entries. A range whose start
                        // equals its end, e.g. X 4 to 4, marks the match onlyOneRowCol.
                        if (rangemodel1.getX_start() == rangemodel1.getX_end()) {
                            matchbaseinfo.setOnlyOneRowCol(true);
                        }
                    } else {
                        if (rowOrCol >= rangemodel1.getY_start() && rowOrCol <= rangemodel1.getY_end()) {
                            matchbaseinfo.getRowOrcols().add(rowOrCol);
                            dataiterator.remove();
                        }
                        if (rangemodel1.getY_start() == rangemodel1.getY_end()) {
                            matchbaseinfo.setOnlyOneRowCol(true);
                        }
                    }
                }
                // Empty matches are dropped, so the marking loops later visit only the base points
                // this operation touches.
                if (!matchbaseinfo.getRowOrcols().isEmpty()) {
                    matchbaseinfos.add(matchbaseinfo);
                }
                // Each batch entry gets its own match holding just its operation position. The
                // working list is not consulted here, so a batch position stays available to every
                // later area.
                for (AskExcuteInfo.BatchOperateInfo opInfo : excuteinfo.getBatchOperationData()) {
                    MatchBaseInfo batchOpMatchbaseinfo = new MatchBaseInfo(position, basepoint, new ArrayList<>());
                    rangemodel1 = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                    Integer rowOrCol = opInfo.getOprtPosition();
                    if (direct) {
                        if (rowOrCol >= rangemodel1.getX_start() && rowOrCol <= rangemodel1.getX_end()) {
                            batchOpMatchbaseinfo.getRowOrcols().add(rowOrCol);
                        }
                        if (rangemodel1.getX_start() == rangemodel1.getX_end()) {
                            batchOpMatchbaseinfo.setOnlyOneRowCol(true);
                        }
                    } else {
                        if (rowOrCol >= rangemodel1.getY_start() && rowOrCol <= rangemodel1.getY_end()) {
                            batchOpMatchbaseinfo.getRowOrcols().add(rowOrCol);
                        }
                        if (rangemodel1.getY_start() == rangemodel1.getY_end()) {
                            batchOpMatchbaseinfo.setOnlyOneRowCol(true);
                        }
                    }
                    if (!batchOpMatchbaseinfo.getRowOrcols().isEmpty()) {
                        matchbaseinfos.add(batchOpMatchbaseinfo);
                    }
                }
            });
            // Extended areas are always matched on Y bounds, whatever the direction. Their match
            // is added even when empty, so every extended area appears in the list. Matched
            // indices are removed here too, so the analysis float areas below see only what is
            // left.
            if (position.getExtendInfo() != null) {
                RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
                MatchBaseInfo matchBaseInfo = new MatchBaseInfo(position, new ArrayList<>());
                Iterator<Integer> it = operationdata.iterator();
                while (it.hasNext()) {
                    Integer data = it.next();
                    if (data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
                        matchBaseInfo.getRowOrcols().add(data);
                        it.remove();
                    }
                    if (rangemodel.getY_start() == rangemodel.getY_end()) {
                        matchBaseInfo.setOnlyOneRowCol(true);
                    }
                }
                matchbaseinfos.add(matchBaseInfo);
            }

            // This return exits only the lambda for the current position, so positions without
            // analysis info just skip this step.
            if (position.getAnalyPosInfo() == null) {
                return;
            }
            // Analysis float areas follow the same rules as base points, but the match carries the
            // float area instead of a base point. It also keeps the owning position, which is what
            // the marking calls use.
            position.getAnalyPosInfo().getaFloatAreas().forEach(analyFloatInfo -> {
                MatchBaseInfo matchbaseinfo = new MatchBaseInfo(position, new ArrayList<>());
                matchbaseinfo.setAnalyFloatInfo(analyFloatInfo);
                RangeModel rangemodel1 = SpreadAreaUtil.getRangModel(analyFloatInfo.getAreaRange());
                Iterator<Integer> dataiterator = operationdata.iterator();
                while (dataiterator.hasNext()) {
                    Integer rowOrCol = dataiterator.next();
                    if (direct) {
                        if (rowOrCol >= rangemodel1.getX_start() && rowOrCol <= rangemodel1.getX_end()) {
                            matchbaseinfo.getRowOrcols().add(rowOrCol);
                            dataiterator.remove();
                        }
                        if (rangemodel1.getX_start() == rangemodel1.getX_end()) {
                            matchbaseinfo.setOnlyOneRowCol(true);
                        }
                    } else {
                        if (rowOrCol >= rangemodel1.getY_start() && rowOrCol <= rangemodel1.getY_end()) {
                            matchbaseinfo.getRowOrcols().add(rowOrCol);
                            dataiterator.remove();
                        }
                        if (rangemodel1.getY_start() == rangemodel1.getY_end()) {
                            matchbaseinfo.setOnlyOneRowCol(true);
                        }
                    }
                }
                if (!matchbaseinfo.getRowOrcols().isEmpty()) {
                    matchbaseinfos.add(matchbaseinfo);
                }
                for (AskExcuteInfo.BatchOperateInfo opInfo : excuteinfo.getBatchOperationData()) {
                    MatchBaseInfo batchOpMatchbaseinfo = new MatchBaseInfo(position, new ArrayList<>());
                    batchOpMatchbaseinfo.setAnalyFloatInfo(analyFloatInfo);
                    rangemodel1 = SpreadAreaUtil.getRangModel(analyFloatInfo.getAreaRange());
                    Integer rowOrCol = opInfo.getOprtPosition();
                    if (direct) {
                        if (rowOrCol >= rangemodel1.getX_start() && rowOrCol <= rangemodel1.getX_end()) {
                            batchOpMatchbaseinfo.getRowOrcols().add(rowOrCol);
                        }
                        if (rangemodel1.getX_start() == rangemodel1.getX_end()) {
                            batchOpMatchbaseinfo.setOnlyOneRowCol(true);
                        }
                    } else {
                        if (rowOrCol >= rangemodel1.getY_start() && rowOrCol <= rangemodel1.getY_end()) {
                            batchOpMatchbaseinfo.getRowOrcols().add(rowOrCol);
                        }
                        if (rangemodel1.getY_start() == rangemodel1.getY_end()) {
                            batchOpMatchbaseinfo.setOnlyOneRowCol(true);
                        }
                    }
                    if (!batchOpMatchbaseinfo.getRowOrcols().isEmpty()) {
                        matchbaseinfos.add(batchOpMatchbaseinfo);
                    }
                }
            });
        });
        // This trailing entry has a null position and base point and holds the indices no area
        // claimed. Its null base point and null analysis info make both marking loops in
        // adjustPositonInfo skip it.
        matchbaseinfos.add(new MatchBaseInfo(null, null, operationdata));
        // Stored under the key that adjustPositonInfo reads on this thread; that method removes
        // the key when it finishes.
        ThreadCache.put("matchbaseinfowithrowcol", matchbaseinfos);
        return matchbaseinfos;
    }

    /**
     * Returns the direction flag of the first base point of the first float position found.
     * Returns null when the model has no float position, so callers must handle a boxed null.
     */
    private Boolean isDirectHoriz() {
        for (PositionInfo position : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (position.isFloatPosition()) {
                return position.getBasePoints().get(0).isDirectHoriz();
            }
        }
        return null;
    }

    /**
     * True only when the list is non-empty and every index lies inside some base point's dynamic
     * range. Horizontal base points are checked on X bounds and the others on Y bounds. A null or
     * empty list gives false, and the first index outside every range ends the scan with false.
     */
    private boolean isClickOnFloatArea(List<Integer> selrows) {
        ClickOnFloatRecord record = new ClickOnFloatRecord();
        if (CollectionUtils.isEmpty(selrows)) {
            return false;
        }
        Iterator<Integer> iterator = selrows.iterator();
        while (iterator.hasNext()) {
            // A fresh holder for each index records whether any base point holds it; a holder
            // object is used because the lambdas cannot assign a local variable.
            Recorder<Boolean> rowColInFloat = new Recorder<>(false);
            Integer it = iterator.next();
            this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position -> {
                position.getBasePoints().forEach(basepoint -> {
                    RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                    if (basepoint.isDirectHoriz()) {
                        if (it >= rangemodel.getX_start() && it <= rangemodel.getX_end()) {
                            record.ison = true;
                            rowColInFloat.setRecord(true);
                        }
                    } else {
                        if (it >= rangemodel.getY_start() && it <= rangemodel.getY_end()) {
                            record.ison = true;
                            rowColInFloat.setRecord(true);
                        }
                    }
                });
            });
            if (!rowColInFloat.getRecord()) {
                return false;
            }
        }
        // Reached only after every index of a non-empty list was matched, so ison is true here.
        return record.ison;
    }

    /**
     * Runs the same all-indices test against positions with extend info only, always on Y bounds.
     * An empty list skips the loop and returns false, because ison is never set.
     */
    private boolean isInExtAreaRecord(List<Integer> selrows) {
        ClickOnFloatRecord record = new ClickOnFloatRecord();
        Iterator<Integer> rowiterator = selrows.iterator();
        while (rowiterator.hasNext()) {
            Integer it = rowiterator.next();
            Recorder<Boolean> rowColInFloat = new Recorder<>(false);
            this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position -> {
                if (position.getExtendInfo() == null) {
                    return;
                }
                RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
                if (it >= rangemodel.getY_start() && it <= rangemodel.getY_end()) {
                    record.ison = true;
                    rowColInFloat.setRecord(true);
                }
            });
            if (!rowColInFloat.getRecord()) {
                return false;
            }
        }
        return record.ison;
    }

    /**
     * Runs the same test against positions that have no extend info and are not float positions.
     * When isHorizon() returns 2, Y bounds are compared; otherwise X bounds are. The value is read
     * once, before the loop.
     */
    private boolean isInFixAreaRecord(List<Integer> selrows) {
        ClickOnFloatRecord record = new ClickOnFloatRecord();
        Iterator<Integer> rowiterator = selrows.iterator();
        int horizon = this.getSpreadModel().isHorizon();
        while (rowiterator.hasNext()) {
            Recorder<Boolean> rowColInFloat = new Recorder<>(false);
            Integer it = rowiterator.next();
            this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position -> {
                if (position.getExtendInfo() != null || position.isFloatPosition()) {
                    return;
                }
                RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
                if (2 == horizon) {
                    if (it >= rangemodel.getY_start() && it <= rangemodel.getY_end()) {
                        record.ison = true;
                        rowColInFloat.setRecord(true);
                    }
                } else {
                    if (it >= rangemodel.getX_start() && it <= rangemodel.getX_end()) {
                        record.ison = true;
                        rowColInFloat.setRecord(true);
                    }
                }
            });
            if (!rowColInFloat.getRecord()) {
                return false;
            }
        }
        return record.ison;
    }

    /**
     * Pushes the row/column change held in excuteinfo to the client spread named report.
     */
    private void returndatatoView(AskExcuteInfo excuteinfo) {
        SpreadBasePlugin.updateRowAndCol2View(getClientViewProxy(), "report", excuteinfo);
    }

    /**
     * Applies one row/column operation to both the area model and the client. Marks are cleared
     * while ranges still hold their old coordinates, ranges are shifted, and marks are drawn at
     * the new coordinates. Swapping these steps would leave marks on stale cells. A match list
     * already cached on this thread is reused; otherwise one is built, with operation 1 taken as
     * the direct (X) case.
     */
    public void adjustPositonInfo(AskExcuteInfo excuteinfo) {
        List<MatchBaseInfo> matchbaseinfos = (List<MatchBaseInfo>) ThreadCache.get("matchbaseinfowithrowcol",
                () -> {
                    boolean isdirectHoriz = excuteinfo.getOperation() == 1;
                    return matchBasePositonWithOperationdata(isdirectHoriz, excuteinfo);
                }
        );

        matchbaseinfos.forEach(matchbaseinfo -> {
            BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
            if (currentbasepositinfo != null) {
                // 先标识 再插入行|列
                MarkSpecialCell.markSpecialCells(currentbasepositinfo, false, getView(), "report");
            }
        });

        matchbaseinfos.forEach(matchbaseinfo -> {
            AnalyFloatAreaInfo currentbasepositinfo = matchbaseinfo.getAnalyFloatInfo();
            if (currentbasepositinfo != null) {
                MarkSpecialCell.markSpecialCells(matchbaseinfo.getPositioninfo(), false, getView(), "report");
            }
        });

        // Extended areas are unmarked by scanning all positions rather than the match list.
        for (PositionInfo posInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() != null) {
                MarkSpecialCell.markSpecialCells(posInfo, false, getView(), "report");
            }
        }

        // The client applies the insert or delete before any model range moves.
        returndatatoView(excuteinfo);

        // True for deletes, which makes each single index shift ranges by -1; inserts shift them
        // by +1.
        boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL || excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW;

        // Each single index becomes its own event, and every position receives it in turn. For
        // example, inserting rows at 5 and 9 sends two events of +1. The check and rev flags are
        // copied from the request onto each event.
        excuteinfo.getOperationdata().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(), deleteOrAdd ? -1 : 1);
            adjust.setCheck(excuteinfo.isCheck());
            adjust.setRev(excuteinfo.isRev());
            this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
        });

        // A batch entry shifts ranges by its size in a single event, e.g. size 3 on a delete gives
        // -3.
        excuteinfo.getBatchOperationData().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(), excuteinfo.getOperation(), dealdata.getSize() * (deleteOrAdd ? -1 : 1));
            adjust.setCheck(excuteinfo.isCheck());
            adjust.setRev(excuteinfo.isRev());
            this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
        });

        matchbaseinfos.forEach(matchbaseinfo -> {
            BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
            if (currentbasepositinfo != null) {
                // Only inserts refresh F7 cells from the base point; deletes just redraw the
                // marks.
                if (!deleteOrAdd) {
                    setF7CellByBaseInfo(currentbasepositinfo);
                }
                // 再标识
                MarkSpecialCell.markSpecialCells(currentbasepositinfo, true, getView(), "report");
            }
        });

        matchbaseinfos.forEach(matchbaseinfo -> {
            AnalyFloatAreaInfo currentbasepositinfo = matchbaseinfo.getAnalyFloatInfo();
            if (currentbasepositinfo != null) {
                // 再标识
                MarkSpecialCell.markSpecialCells(matchbaseinfo.getPositioninfo(), true, getView(), "report");
            }
        });

        // Extended areas are marked again from the full position set, now carrying their shifted
        // ranges.
        for (PositionInfo posInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() != null) {
                MarkSpecialCell.markSpecialCells(posInfo, true, getView(), "report");
            }
        }

        // Called only after all ranges have been shifted, so it works on the final positions.
        findPositionOfUnit(excuteinfo.getOperation() + 1);

        // Locks the extended-source columns using the model as it stands after the shift.
        ExtReportViewHandle viewHandle = new ExtReportViewHandle(this.getClientViewProxy(), "report", this.getView());
        viewHandle.lockExtSourceCols(this.getSpreadModel());

        // For deletes this list is empty, because extendsInsertRowColInfo handles only inserts.
        List<Tuple<Integer, PositionInfo, Integer>> opIndex2Poss = extendsInsertRowColInfo(
                excuteinfo.getMethod(), excuteinfo.getOperationdata());
        // The column flag is true for INSERTCOL and DELETECOL and false for the row methods.
        invokeExtendInsertRowCol(
                RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETECOL == excuteinfo.getMethod(),
                opIndex2Poss);

        // Cleared so that a later operation on this thread builds a fresh match list instead of
        // reusing coordinates from before this shift.
        ThreadCache.remove("matchbaseinfowithrowcol");
    }

    /**
     * For an insert, lists the locked cells of each float area the new rows or columns fall into.
     * Each tuple holds the locked column or row, the owning position and the map key it was found
     * under. Every other method, and an empty index list, returns an empty list.
     */
    public List<Tuple<Integer, PositionInfo, Integer>> extendsInsertRowColInfo(RowColExcuteEnum extuteInfo,
                                                                               List<Integer> operatedatas) {

        List<Tuple<Integer, PositionInfo, Integer>> opIndex2Pos = new ArrayList<>(16);

        if (extuteInfo == RowColExcuteEnum.INSERTROW && !operatedatas.isEmpty()) {
            //插入行时 收集所在浮动区域中锁定的列
            Map<Integer, Integer> index2Sum = ExcutorAdjustHelper.getContinuousRow2Sum(operatedatas);
            Map<Integer, PositionInfo> row2Pos = this.getSpreadModel().getInAreaPosition(index2Sum.keySet());
            for (Map.Entry<Integer, Integer> entry : index2Sum.entrySet()) {
                PositionInfo pos = row2Pos.get(entry.getKey());
                if (pos == null) {
                    continue;
                }
                // For row inserts, the float range's Y bounds are scanned row by row, and the
                // columns of cells flagged locked are gathered into a set. A column locked in
                // several rows therefore counts once. For example, a float area on rows 5 to 7
                // with column 3 locked in rows 5 and 6 yields one tuple (3, pos, key).
                RangeModel rangeModel = AutoFloatUtil.getFloatRangeModel(pos, entry.getKey().intValue(), true);
                Set<Integer> lockedCols = new HashSet<>(16);
                for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
                    // The null test on the user object runs first, so the locked lookup, which
                    // defaults to false, is made only on cells that carry one.
                    lockedCols.addAll(getEffectiveSheet().getRow(i).stream()
                            .filter(c -> c.getUserObject() != null
                                    && (Boolean) c.getUserObject("locked", Boolean.FALSE))
                            .map(c -> c.getCol()).collect(Collectors.toSet()));
                }
                for (Integer lockedCol : lockedCols) {
                    opIndex2Pos.add(Tuple.create(lockedCol, pos, entry.getKey()));
                }
            }
            return opIndex2Pos;
        }

        if (extuteInfo == RowColExcuteEnum.INSERTCOL && !operatedatas.isEmpty()) {
            //插入列时 收集所在浮动区域中锁定的行
            Map<Integer, Integer> index2Sum = ExcutorAdjustHelper.getContinuousRow2Sum(operatedatas);
            Map<Integer, PositionInfo> col2Pos = this.getSpreadModel().getInAreaPosition(index2Sum.keySet());
            for (Map.Entry<Integer, Integer> entry : index2Sum.entrySet()) {
                PositionInfo pos = col2Pos.get(entry.getKey());
                if (pos == null) {
                    continue;
                }
                RangeModel rangeModel = AutoFloatUtil.getFloatRangeModel(pos, entry.getKey().intValue(), false);
                Set<Integer> lockedRows = new HashSet<>(16);
                for (int i = rangeModel.getX_start(); i <= rangeModel.getX_end(); i++) {
                    lockedRows.addAll(getEffectiveSheet().getCol(i).stream()
                            .filter(c -> c.getUserObject() != null
                                    && (Boolean) c.getUserObject("locked", Boolean.FALSE))
                            .map(c -> c.getRow()).collect(Collectors.toSet()));
                }
                for (Integer lockedRow : lockedRows) {
                    opIndex2Pos.add(Tuple.create(lockedRow, pos, entry.getKey()));
                }
            }
            return opIndex2Pos;
        }
        // Reached for deletes, for other methods, and for empty index lists.
        return Lists.newArrayList();
    }


    /**
     * 更新 前台不同步的公式 到 公式属性中
     */
    protected void updateFrontFormulaToData() {
        // Builds the request sent to the client: SI is "0", OPTIONS is "all", and the reply is
        // addressed to callback invokeAction with method name updateFormula.
        Map<String, String> params = new HashMap<>(4);
        params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
        params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
        params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
        params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");

        // Nothing comes back here; the client's answer is addressed to the callback named in the
        // parameters.
        SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(), "report", params);
    }

    /**
     * Expects a compressed JSON array string whose elements carry row, column and formula keys. A
     * non-String or empty argument does nothing. Formulas are written to sheet 0 only.
     */
    public void updateFormula(Object formulaJson) {
        if(formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {
        	JSONArray objArray = JSONObject.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
			Sheet sheet = this.getSpreadModel().getBook().getSheet(0);
            for(int i =0;i<objArray.size();i++){
                JSONObject json = objArray.getJSONObject(i);
                int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
                int c = json.getIntValue( SpreadProperties.SetUpdateFrontFormula.C.k());
                String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
                // fastjson's getIntValue returns 0 for a missing key, so an element without row or
                // column keys writes to row 0 or column 0.
                sheet.getCell(r, c).setFormula(f);
            }

            // The model is cached once, after every formula is set, so the next request sees all
            // the updates together.
            this.cacheSpreadModel();
        }
    }

    /**
     * 删除olap取数区域当前选中的数据
     *
     * @param matchbaseinfo 匹配信息
     */
    private void deleteOlapData(MatchBaseInfo matchbaseinfo) {
        // For each selected row or column index, builds a dimension-number-to-member map. Sources
        // are the non-floated inner lines, the member cells along the selected line inside the
        // base-point range, the line's sequence member, and the fixed member positions. Each
        // complete combination is queued on the area manager as a dynamic delete value.
        PositionInfo currentpositinfo = matchbaseinfo.getPositioninfo();
        BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
        RangeModel posRangeModel = new RangeModel(currentpositinfo.getAreaRange());
        //读取本次选中的成员信息
        Map<String, String> mem2dim = new HashMap<>(16); // 节点的维度成员信息-用于存储到数据表拼存储对象
        matchbaseinfo.getRowOrcols().forEach(val -> {
            //从左至右依次获取每个单元格的信息
            int offset = -1; // 用户选中的行列偏移量 相当于 inner-line下的那根bin线
            // offset ends as the offset of the last non-floated inner line; that position is
            // skipped in the scan below. It stays -1 when every line is floated.
            for (BasePointInnerLineInfo lineinfo : currentbasepositinfo.getBasePointInnerLineInfo()) {
                if (!lineinfo.isFloated()) {
                    offset = lineinfo.getOffset();
                    mem2dim.put(lineinfo.getDynaMembScopes().get(0).getMember().getDimension().getNumber(), lineinfo.getDynaMembScopes().get(0).getMember().getNumber());
                }
            }
            RangeModel basepoint = SpreadAreaUtil.getRangModel(currentbasepositinfo.getDynaRange());
            int direct = currentbasepositinfo.getDirect();
            Cell seqCell = null;
            // direct 1 means the area floats rightward, so val is a column and rows Y_start..Y_end
            // are scanned. Otherwise val is a row and columns X_start..X_end are scanned. Example:
            // Y_start 3 with offset 1 skips row 4.
            if (direct == 1) {//向右
                seqCell = this.getSpreadModel().getBook().getSheet(0).getCell(basepoint.getY_start(), val);
                for (int i = basepoint.getY_start(); i <= basepoint.getY_end(); i++) {
                    if (i != basepoint.getY_start() + offset) {
                        if (this.getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject() != null) {
                            this.getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject().forEach(e -> mem2dim.put(e.getDimension().getNumber(), e.getNumber()));
                        }
                    }
                }
            } else {//向下
                seqCell = this.getSpreadModel().getBook().getSheet(0).getCell(val, basepoint.getX_start());
                for (int i = basepoint.getX_start(); i <= basepoint.getX_end(); i++) {
                    if (i != basepoint.getX_start() + offset) {
                        if (this.getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject() != null) {
                            this.getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject().forEach(e -> mem2dim.put(e.getDimension().getNumber(), e.getNumber()));
                        }
                    }
                }
            }
            // The sequence member is read from the "seqobject" user object on the first cell of
            // the selected line.
            if (seqCell != null && seqCell.getUserObject("seqobject") != null) {
                DimMember seqmem = (DimMember) seqCell.getUserObject("seqobject");
                mem2dim.put(seqmem.getDimension().getNumber(), seqmem.getNumber());
            }

            // Wrapping the map in a new HashMap lets filterIllegalData remove entries without
            // altering the base point's own map.
            Map<Integer, List<IDimMember>> memberposition = new HashMap<>(MapUtils.isNotEmpty(currentbasepositinfo.getFixMemberPosition()) ? currentbasepositinfo.getFixMemberPosition() : new HashMap<>(16));
            //过滤非法的成员位置信息
            TemplateFloatUtil.filterIllegalData(memberposition);
            memberposition.forEach((key, value) -> {
                value.forEach(member -> {
                    mem2dim.put(member.getDimension().getNumber(), member.getNumber());
                });
                //存储基点对象
                PositionInfo ps = this.getSpreadModel().getAreaManager().searchStorePositionInfo(currentpositinfo);
                // Only a full combination is queued: one member per template column and row
                // dimension. For example, 2 column and 3 row dimensions need exactly 5 entries.
                if (this.getColAndRowNum() == mem2dim.size()) {
                    List<String> newmems = FloatLogicImpl.sortMemByDim(this.getSpreadModel(), mem2dim, ps);
                    // The row or column is offset by the fixed-position key from the area start.
                    // Example for direct 1: Y_start 4, key 2, val 9 gives cell (6, 9).
                    Cell cell = this.getEffectiveSheet().getCell(direct == 1 ? posRangeModel.getY_start() + key : val, direct == 1 ? val : posRangeModel.getX_start() + key);
                    newmems = myCompanyRedirect(ps, cell, this.getSpreadModel(), newmems, true);
                    // A null left by the company redirect means the combination cannot be stored,
                    // so nothing is queued.
                    if (!newmems.stream().anyMatch(e -> e == null)) {
                        this.getSpreadModel().getAreaManager().putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]), null, false);
                    }
                }
            });
        });
    }

    /**
     * Counts dimensions from the first area range entry only.
     */
    private int getColAndRowNum() {
        return this.getTemplateModel().getAreaRangeEntries().get(0).getColDimEntries().size() + this.getTemplateModel().getAreaRangeEntries().get(0).getRowDimEntries().size();
    }

    protected void reportTabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // The key is cached before either branch runs, so it is recorded even when the save prompt
        // is shown instead of switching.
        this.getPageCache().put("tabkey_selected", tabKey);
        
        // The prompt appears only when unsaved changes exist, the period allows saving, the user
        // has report-list permission and the template is not a work paper. In that case the tab is
        // not switched or reloaded here.
        if (needAutoSave() && !checkPeriodCanNotSave() && isHasPerm() && !isWorkPaperTemplate()) {
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "change_confirm");
        } else {
            // 记录当前页签选中的单元格
            if (null != getSpreadSelector(false) && null != getCurrentReportTabInfo()) {
                // The selected cell is saved on the outgoing tab's info before switchTab changes
                // the current tab.
                getCurrentReportTabInfo().setSelectCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            }
            switchTab(tabKey);
            showTipsUpdateTemplate();
            loadReport();
        }
    }
    
    /**
     * Only a result of exactly 1 from checkPermission counts as permitted; any other code returns
     * false.
     */
    public boolean isHasPerm(){
    	// 校验当前用户在报告列表上的权限
    	int isHasPerm = BcmBasePluginUtil.checkPermission(this.getUserId(),
				this.getModelId(), AppMetadataCache.getAppInfo("cm").getId(),
				"bcm_report_list", "4715a0df000000ac");
    	if (isHasPerm == 1) {
    		return true;
    	}else {
    	 return false;	
    	}
    }

    @Override
    protected void setFloatF7Cell() {
        // 遍历基点设置F7-CELL
        boolean hasCache = false;
        // Every base point of every position gets its F7 cells marked. The float direction is
        // cached once, from the first base point found, and later base points do not change it.
        for (PositionInfo positionInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints() != null && !positionInfo.getBasePoints().isEmpty()) {
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    setF7CellByBaseInfo(basePointInfo);
                    if (!hasCache) {
                        FloatLogicImpl.cacheFloatType(this.getPageCache(), basePointInfo.isDirectHoriz());
                        hasCache = true;
                    }
                }
            }
        }
    }

    /**
     * Inner lines with offset -1 are skipped. The first line at an offset gets type 0 and any
     * later line at the same offset gets type 1. Example: offsets 0, 0, 2 give types 0, 1, 0. The
     * global parameter forces type 1 for all lines.
     */
    private void setF7CellByBaseInfo(BasePointInfo basePointInfo) {
        List<Integer> loca = new ArrayList<>();
        for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {

            if (basePointInnerLineInfo.getOffset() != -1) {
                // 同一坐标点标记为性多行
                int f7type = loca.contains(basePointInnerLineInfo.getOffset()) ? 1 : 0;
                
                //系统参数控制不需要弹出多选，只需单选
                if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {
                    f7type = 1;
                }

                // The offset is recorded before the empty-range check, so a later line at the same
                // offset still gets type 1 even if this one sets no cell.
                loca.add(basePointInnerLineInfo.getOffset());

                String innerLineRange = TemplateFloatUtil.appendLineArea(basePointInnerLineInfo, basePointInfo);
                if (innerLineRange.isEmpty()) {continue;} // 区域为空时不设置f7-cell
                String[] innerLineRangeArr = innerLineRange.split(":");

                // The client call receives the whole range plus its first cell address.
                TemplateFloatUtil.invokeJsSetF7TypeCellMethod(innerLineRange, innerLineRangeArr[0], getClientViewProxy(), f7type);
            }
        }

    }

    @Override
    protected void enableControl() {

        // The sheet is unlocked when no base point exists (null number) or the base point is CSTE.
        // Any other base point locks it, unless the report is a consolidation or the entity is a
        // leaf.
        boolean exitButNotisCSTE = false;
        String bpnumber = FloatLogicImpl.getBpNumber(this.getSpreadModel());
        if (bpnumber!=null&&!"CSTE".equals(bpnumber)) {
            //获取单据中的基点，且基点不为CSTE,则锁住编辑区域
            exitButNotisCSTE = true;
        }

        // A single lock entry from (0,0) spanning the sheet's maximum row and column counts covers
        // the whole sheet.
        List<Map<String, Object>> cells = new ArrayList<>();
        Map<String, Object> cell = new HashMap<>(4);
        cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), this.getEffectiveSheet().getMaxRowCount());
        cell.put(SpreadProperties.LockCellMethod.CC.k(), this.getEffectiveSheet().getMaxColumnCount());
        cells.add(cell);
        if(isCsl() || (!exitButNotisCSTE) || isLeafNodeOfEntity()) {
            // Save availability always matches the lock state: enabled with unlock, disabled with
            // lock.
            this.setRPTEnable(true,"btn_save");
            SpreadClientInvoker.invokeUnLockCellMethod(this.getClientViewProxy(), "report", cells);
        } else {
            this.setRPTEnable(false,"btn_save");
            SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "report",  cells);
        }
    }

    @Override
    public void spreadF7Click(int row,int col) {
        // Checks run in a fixed order, and each may end the click: closed period, missing data
        // permission, extended-area dimension, dimension-specific handling, then base-point inner
        // lines.
        super.spreadF7Click(row, col);
        Cell cell = this.getEffectiveSheet().getCell(row, col);
        if (checkPeriodCanNotSave()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 检查是否有修改改浮动F7的权限
        if (checkChangeFloatF7ByPerm(cell)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Looked up before the extended-area checks but used only if both of them return false. A
        // null or empty result means the cell is not floating and nothing opens.
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), row, col);


        //处理拉伸组计算以及指定维度
        if (showExtFloatF7(row, col)) {
            return;
        }
        //处理交叉计算维度指定维度
        if (showExtFloatF7WithDim(row, col)) {
            return;
        }

        if (innerInfo != null && innerInfo.length != 0) {
            // With exactly one floating dimension at the cell, a single F7 picker is used. Several
            // dimensions open the modal form in the else branch.
            if (innerInfo.length == 1) {
                QFilter numberFilter = new QFilter("number", "=", innerInfo[0].getDimension().getNumber());
                // The dimension is loaded by number within the current model. Its membermodel is
                // written to spreadf7type before the picker opens.
                DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[] { getQFilterByModelID(), numberFilter });
                this.getModel().setValue("spreadf7type", dimObj.get("membermodel"));
                // 展示过滤后的浮动成员
                QFilter filter = null;
                try {
                    // The filter starts from the inner line's dynamic member scopes. A catalog
                    // member scope for this dimension narrows it to those numbers; a null or empty
                    // scope leaves it unchanged.
                    filter = TemplateFloatUtil.getFilterByInnerInfo_All(getSpreadModel(), null, innerInfo[0].getDynaMembScopes(), getTemplateModel().getModelId(), dimObj.getLong("id"), this.getView().getEntityId());
                    // 如果模板配置了目录成员范围，则也使用当前选中的目录下的所有用户配置范围
                    Map<String, Set<String>> scopes = TempCatalogMembScopeUtil.searchTmpCatalogMemberScope(this.getPageCache(), getTemplateModel(), cell, getSpreadModel());
                    String dimNum = innerInfo[0].getDimension().getNumber();
                    Set<String> scope = scopes.get(dimNum);
                    if (!CollectionUtils.isEmpty(scope)) {
                        filter.and("number", "in", scope); // 当前选中目录下的成员范围过滤
                    }

                    // 浮动维度为组织时，按页面上的场景、年、期间过滤出有效组织
                    Map<String, Pair<Long, String>> pageViewMemberMap = this.getPageViewMember();
                    // For the entity dimension with scenario, year and period on the page, entity
                    // ids matching the filter are kept only if effective in the merge structure.
                    // With none effective, the "1 = -1" filter matches nothing, so the picker is
                    // empty rather than unfiltered.
                    if (filter != null && DimEntityNumEnum.ENTITY.getNumber().equals(innerInfo[0].getDimension().getNumber())
                            && pageViewMemberMap.containsKey(DimEntityNumEnum.SCENARIO.getNumber())
                            && pageViewMemberMap.containsKey(DimEntityNumEnum.YEAR.getNumber())
                            && pageViewMemberMap.containsKey(DimEntityNumEnum.PERIOD.getNumber())) {
                        Set<Long> orgIds = new HashSet<>(16);
                        QueryServiceHelper.query(DimEntityNumEnum.ENTITY.getEntityNum(), "id", filter.toArray()).forEach(v -> orgIds.add(v.getLong("id")));
                        Map<Long, String> orgId2NameMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(getModelId(), pageViewMemberMap.get(DimEntityNumEnum.SCENARIO.getNumber()).p1, pageViewMemberMap.get(DimEntityNumEnum.YEAR.getNumber()).p1, pageViewMemberMap.get(DimEntityNumEnum.PERIOD.getNumber()).p1), orgIds);
                        if (orgId2NameMap.isEmpty()) {
                            filter = new QFilter("1", "=", -1);
                        } else {
                            filter = new QFilter("id", "in", orgId2NameMap.keySet());
                        }
                    }
                } catch (Exception e) {
                    // Any failure while building the filter shows the template name and the
                    // exception message, then ends the click.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s。", "AbstractMultiReportPlugin_17", "fi-bcm-formplugin", new Object[0]), this.getTemplateModel().getName(), e.getMessage()));
                    return;
                }

                // Without a scope-based filter, the picker still lists only members of this
                // dimension.
                if (filter == null) {
                    filter = new QFilter("dimension", "=", dimObj.get("id"));
                }
                ItemClassEdit bsEdit0 = (ItemClassEdit) this.getControl("spreadf7");
                // The form's spreadf7 control is wrapped and this plugin is registered as the
                // before-select listener. click() then opens the picker with the filter applied.
                SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
                bsEdit.setQFilter(filter);
                bsEdit.addBeforeF7SelectListener(this);
                bsEdit.click();
            } else {
                //一个单据多个字典的维值选择
                FormShowParameter formShowParameter = new FormShowParameter();
                // The modal member-set form receives the position's ranges, the cell coordinates,
                // the serialized spread and template, and the cell's member ids. It also gets the
                // orientation and the floating dimension numbers. Its result comes back through
                // the "cellF7" close callback.
                formShowParameter.setFormId("bcm_template_membsetlist");
                formShowParameter.setParentPageId(this.getView().getPageId());
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

                PositionInfo e = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), row, col);
                formShowParameter.setCustomParam("areaRange", e.getAreaRange());
                formShowParameter.setCustomParam("originalarearange", e.getOriginalAreaRange());
                formShowParameter.setCustomParam("row", row);
                formShowParameter.setCustomParam("col", col);
                formShowParameter.setCustomParam("spreadmanager", JsonSerializerUtil.toJson(getSpreadModel()));
                formShowParameter.setCustomParam("templatemodel", getTemplateModelSerial());// 模板
                // 序列化单元格对象
                Map<String, Long> dimMemberMap = TemplateFloatUtil.getMemIdsByCell(getEffectiveSheet().getCell(row, col), getModelId());
                // Member ids are passed only when the cell resolves to a map.
                if (dimMemberMap != null) {
                    formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(dimMemberMap)); // 单元格成员ID
                }
                // The orientation is taken from the first base point only: direct 1 is column
                // floating (ONCOL), anything else is row floating (ONROW).
                boolean isRowDim = e.getBasePoints().get(0).getDirect() != 1; // 标记是按列浮动还是按行浮动
                if(isRowDim){
                    formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONROW.getValue());
                }else{
                    formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCOL.getValue());
                }
                formShowParameter.setCustomParam("isRowDim", isRowDim);
                formShowParameter.setCustomParam("isFloat", "true"); // 标记浮动维度弹窗
                String[] nums = new String[innerInfo.length];
                for (int i = 0; i < nums.length; i++) {
                    nums[i] = innerInfo[i].getDimension().getNumber();
                }
                formShowParameter.setCustomParam("numbers", SerializationUtils.toJsonString(nums)); // 浮动维度编码
                formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());// 模板
                formShowParameter.setCustomParam("innerInfo", ObjectSerialUtil.toByteSerialized(innerInfo)); // 浮动维度信息
                CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
                formShowParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(formShowParameter);
            }

        }
    }

    /**
     * 处理拉伸区域的浮动维度F7
     *
     * @return 是否已处理
     */
    private boolean showExtFloatF7(int row, int col) {
        // Returns false when the cell lies in no extended area or no float dimension matches the
        // cell's dimension. It returns true once a picker was opened or an error was shown, which
        // stops spreadF7Click.
        PositionInfo posInfo = getSpreadModel().getInAreaPositionByRow(row, col);
        if (posInfo == null || posInfo.getExtendInfo() == null) { return false; }

        //先获取维度
        String dimNumber = getExtColNumber(row, col);

        for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
            if (floatdim.getDimension().getNumber().equals(dimNumber)) {
                QFilter numberFilter = new QFilter("number", "=", dimNumber);
                DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[] { getQFilterByModelID(), numberFilter });
                this.getModel().setValue("spreadf7type", dimObj.get("membermodel"));

                // 展示过滤后的浮动成员
                QFilter filter = null;
                try {
                    filter = TemplateFloatUtil.getFilterByInnerInfo_All(getSpreadModel(), null, floatdim.getDynaMembScopes(), getTemplateModel().getModelId(), dimObj.getLong("id"), this.getView().getEntityId());

                    // With no member scopes but a set member, the dimension is pinned to that
                    // member's number.
                    if (floatdim.getDynaMembScopes().isEmpty() && floatdim.getMember() != null) {
                        filter.and(new QFilter("number", "=", floatdim.getMember().getNumber()));    //指定维度
                    }
                } catch (Exception e) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s。", "AbstractMultiReportPlugin_17", "fi-bcm-formplugin", new Object[0]), this.getTemplateModel().getName(), e.getMessage()));
                    return true;
                }
                // A fixed float member restricts the list to that member number and excludes
                // members of shared storage type.
                if (filter != null && floatdim.isFixMember()) {
                    //固定浮动维度过滤
                    filter.and(new QFilter("number", "=", floatdim.getMember().getNumber()));
                    filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
                }

                // Falls back to all members of the dimension when no scope-based filter was built.
                if (filter == null) {
                    filter = new QFilter("dimension", "=", dimObj.get("id"));
                }

                ItemClassEdit bsEdit0 = (ItemClassEdit) this.getControl("spreadf7");
                SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
                bsEdit.setQFilter(filter);
                bsEdit.addBeforeF7SelectListener(this);
                bsEdit.click();
                return true;
            }
        }

        // Returning false lets spreadF7Click go on to dimension-specific and inner-line handling.
        return false;
    }

	/**
	 * 显示扩展浮动值维度成员
	 */
	private boolean showExtFloatF7WithDim(int row, int col) {
		// A cell outside every dynamic area has no position info, so false is returned and no
		// extension F7 is opened.
		PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(row, col);
		if (posInfo == null) {
			return false;
		}
		// The extension column number is read from the header row above the area and is then
		// resolved to its bound dimension.
		String colNum = this.getExtColNumber(row, col);
		long model = this.getModelId();
		MultiF7Results multiF7ValueByExtMem = ExtDataUtil.getMultiF7ValueByExtMem(colNum, model);
		DynamicObject dimDy = multiF7ValueByExtMem.getDimDy();
		// An extension column with no bound dimension cannot offer dimension members, so the
		// caller is told nothing was shown.
		if (dimDy == null) {
			return false;
		}
		// 按维度的成员模型设置F7类型
		String memberModel = dimDy.getString("memberModel");
		// The F7 control type follows the dimension's member model, so tree-style and list-style
		// dimensions open the matching picker.
		this.getModel().setValue("spreadf7type", memberModel);
		QFilter filter = null;
		String dimNum = dimDy.getString("number");
		List<DynaMembScopeInfo> scope = TemplateFloatUtil.getDynaMembScopeInfos(multiF7ValueByExtMem);
		// Building the floating filter can throw on a bad template float setting. Returning true
		// then marks the click as handled, so no unfiltered F7 opens after the tip.
		try {
			filter = TemplateFloatUtil.getFloatQFilter(model, dimDy.getLong("id"), scope, dimNum,
					this.getView().getEntityId());
		} catch (Exception e) {
			this.getView().showTipNotification(String.format(ResManager
							.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s。", "AbstractMultiReportPlugin_17",
									"fi-bcm-formplugin", new Object[0]), this.getTemplateModel().getName(),
					e.getMessage()));
			return true;
		}
		// With no floating scope configured the filter stays null, and the picker falls back to
		// every member of the dimension, matched by its id.
		if (filter == null) {
			filter = new QFilter("dimension", "=", dimDy.get("id"));
		}

		// The form's spreadf7 control is wrapped, given the filter and this plugin as a
		// before-select listener, then clicked to open the picker.
		ItemClassEdit bsEdit0 = this.getControl("spreadf7");
		SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
		bsEdit.setQFilter(filter);
		bsEdit.addBeforeF7SelectListener(this);
		bsEdit.click();
		return true;
	}

	public String getExtColNumber(int row, int col) {
		PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(row, col);
		if (posInfo == null) {
			return "";
		}
		// The area range has the form "start:end", and only the start cell's row is used. A start
		// row index of 4 reads the header at 3, while 0 stays 0 because there is no row above it.
		int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
		int headerRow = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
		return this.getEffectiveSheet().getCell(headerRow, col).getEXTColNumber();
	}

	/**
	 * Returns the extension column number only when that dimension is one of the area's floating
	 * dimensions, and otherwise returns an empty string. getExtColNumber already returns "" for
	 * cells outside an area.
	 */
	public String getExtFloatNumber(int row, int col) {
		String dimNum = getExtColNumber(row, col);
		PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(row, col);
		if (posInfo == null) {
			return "";
		}
		if (posInfo.getExtendInfo() != null) {
			List<String> floatDims = posInfo.getExtendInfo().getFloatDimNums();
			if (floatDims.contains(dimNum)) {
				return dimNum;
			}
		}
		return "";
	}

	@Override
	public void spreadF7LookUpData(LookUpDataArgs args) {
		super.spreadF7LookUpData(args);
		// 扩展数据浮动值
		boolean isLookUp = CellEventService.extFloatF7LookUpData(args, this, this.getSpreadModel(), "report",
				this.getClientViewProxy(), this.getView().getEntityId());
		if (isLookUp) {
			return;
		}
		// 兼容单维成员动态报表
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(this.getSpreadModel(),
				args.getR(), args.getC());
		// When several inner lines cover the cell, the method returns without sending lookup data.
		// Members are supplied only when exactly one single-dimension line applies.
		if (innerInfo != null && innerInfo.length != 0) {
			if (innerInfo.length == 1) {
				CellEventService.setFloatLookUpMembers(args, this, "report", this.getClientViewProxy(),
						innerInfo[0].getDimension().getNumber(), innerInfo[0], innerInfo[0].getDynaMembScopes(),
						this.getView().getEntityId());
			}
			return;
		}
		// With the isOpenNewEnum model parameter off, flat enum items are sent straight to the
		// spread control. With it on, a tree list form opens and returns through the
		// "enumTreeF7Param" close callback together with the model id.
		if (!ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isOpenNewEnum")) {
			Map<String, Object> data = CellEventService.setEnumValues(this.getModelId(), this.getSpreadModel(),
					this.getPageCache(), args);
			if (MapUtils.isNotEmpty(data)) {
				this.getClientViewProxy().invokeControlMethod("report", "setLookupData", new Object[]{data});
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("没有枚举项。",
						"AbstractMultiReportPlugin_19", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			ListShowParameter enumTreeF7Param = CellEventService.getEnumTreeListShowParameter(this.getModelId(),
					this.getSpreadModel(), this.getPageCache(), args);
			if (enumTreeF7Param != null) {
				enumTreeF7Param.setCloseCallBack(new CloseCallBack(this, "enumTreeF7Param"));
				enumTreeF7Param.setCustomParam("KEY_MODEL_ID", this.getModelId());
				this.getView().showForm(enumTreeF7Param);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("没有枚举项。",
						"AbstractMultiReportPlugin_19", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Fills an F7 selection back into cell (R, C). Single-dimension floating areas get a full
	 * rebuild with clearing and restyling. Other cells just store the value, as a number where
	 * possible.
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(this.getSpreadModel(),
				arg.getR(), arg.getC());
		PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil.findFloatDisplayPattern(this.getSpreadModel(),
				arg.getR(), arg.getC());
		// 0 means no display pattern. Otherwise the enum ordinal is shifted by one, so a pattern
		// with ordinal 0 is passed to the client as 1.
		int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
		// 单维成员浮动区域
		if (null != innerInfo && innerInfo.length != 0) {
			String dimNum = innerInfo[0].getDimension().getNumber();
			// The member numbers held before the replacement are kept so controlFloatStyle can
			// clear cells that depended on the old member.
			List<String> numbers = setSpreadF7ItemBuildUserObject(arg, dimNum);
			invokeJsupdateCellValues(arg.getR(), arg.getC(), ordinal);
			PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), arg.getR(), arg.getC());
			// 先对受单维成员影响的单元格进行值置空
			List<Map<String, Object>> cells = collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), ps,
					getF7SelectRow(), getF7SelectCol(), true, true, true);
			if (!cells.isEmpty()) {
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report",
						Lists.newArrayList(cells));
			}
			this.setMsgBack2Cell(arg.getR(), arg.getC(), null, false, true);
			// 重新设置枚举单元格样式
			setEnumStyle(arg, ps);
			// Horizontal floats are keyed by column and vertical floats by row, so the effective
			// range is computed from only the changed column or row.
			RangeModel rangeModel;
			if (isDirectHoriz()) {
				rangeModel = FloatLogicImpl.getFloatEffRange(getSpreadModel(), Collections.singletonList(arg.getC()));

			} else {
				rangeModel = FloatLogicImpl.getFloatEffRange(getSpreadModel(), Collections.singletonList(arg.getR()));
			}

			this.controlFloatStyle(numbers, rangeModel);

			// 设置值
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), commands);
			this.cacheSpreadModel();
			return;
		}
		Cell cell = this.getSpreadModel().getBook().getSheet(0).getCell(arg.getR(), arg.getC());
		try {
			// Enum cells whose inner type is DEFAULT store a number and other enum cells store the
			// display text. Non-enum cells always try to store a number.
			if (DataTypeEnum.ENUMTP == getCellDataType(cell)) {
				if (DataTypeEnum.DEFAULT == getCellDataType(cell, true)) {
					// A name that is not numeric, such as "abc", makes BigDecimal throw, so
					// control moves to the catch, which stores the text instead.
					BigDecimal va = new BigDecimal(arg.getName());
					if (cell.setValue(va)) {
						this.setModified(true);
					}
				} else {
					if (cell.setValue(arg.getName())) {
						this.setModified(true);
					}
				}
			} else {
				BigDecimal va = new BigDecimal(arg.getName());
				if (cell.setValue(va)) {
					this.setModified(true);
				}
			}
		} catch (Exception e) {
			// After storing the text, a selection in an extension area is also passed through
			// fillF7callBack as a one-row collection. That happens once for a dimension-bound
			// column, or once per floating dimension matching the column number.
			cell.setValue(arg.getName());
			PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(arg.getR(), arg.getC());
			if (posInfo != null && posInfo.getExtendInfo() != null) {
				String dimNumber = this.getExtColNumber(arg.getR(), arg.getC());
				DynamicObject dimDy = TemplateFloatUtil.getExtNumWithDim(getModelId(), dimNumber).getDimDy();
				if (dimDy != null) {
					ListSelectedRowCollection resulst = new ListSelectedRowCollection();
					ListSelectedRow selectedRow = new ListSelectedRow(Long.valueOf(arg.getId()));
					selectedRow.setName(arg.getName());
					selectedRow.setNumber(arg.getNumber());
					resulst.add(selectedRow);
					this.fillF7callBack(false, resulst);
				} else {
					for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
						if (!floatdim.getDimension().getNumber().equals(dimNumber)) {
							continue;
						}
						ListSelectedRowCollection resulst = new ListSelectedRowCollection();
						ListSelectedRow selectedRow = new ListSelectedRow(Long.valueOf(arg.getId()));
						selectedRow.setName(arg.getName());
						selectedRow.setNumber(arg.getNumber());
						resulst.add(selectedRow);
						this.fillF7callBack(false, resulst);
					}
				}
			}
		}
		// The cell is flagged as user-changed; clearNeedToLockCell uses this flag to decide which
		// cells to clear later.
		cell.setChangeVal(true);
		PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(arg.getR(), arg.getC());
		if (posInfo != null && posInfo.getExtendInfo() != null) {
			// Only when the column is one of the area's floating dimensions does the cell also get
			// its member rebuilt for that dimension.
			String dimNumber = this.getExtFloatNumber(arg.getR(), arg.getC());
			if (!StringUtils.isEmpty(dimNumber)) {
				setSpreadF7ItemBuildUserObject(arg, dimNumber);
			}
		}
		this.cacheSpreadModel();
		this.invokeSpreadUpdateValueMethod(Lists.newArrayList(packedUpdateCellMap(arg.getR(), arg.getC(), cell.getValue())));
	}

	/**
	 * 按所选成员重建单元格的维度成员，返回原有成员编码
	 */
	private List<String> setSpreadF7ItemBuildUserObject(F7ItemFillBackArgs arg, String dimNum) {
		// The old member numbers are collected before the cell's user object is replaced, because
		// afterwards they are lost.
		List<String> numbers = new ArrayList<>(16);
		Cell cell = this.getSpreadModel().getBook().getSheet(0).getCell(arg.getR(), arg.getC());
		List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
		if (memberFromUserObject != null) {
			for (IDimMember m : memberFromUserObject) {
				if (m != null) {
					numbers.add(m.getNumber());
				}
			}
		}
		// An empty selected number means the selection was cleared, so the cell just drops all its
		// members.
		if (StringUtils.isEmpty(arg.getNumber())) {
			getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
		} else {
			QFilter numberFilter = new QFilter("number", "=", dimNum);
			// The dimension is loaded by number within the current model, because the same
			// dimension number may exist in other models.
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq," 
							+ "membermodel", new QFilter[]{
					this.getQFilterByModelID(), numberFilter});
			IDimension dimension = ObjectConvertUtils.toIDimension(dimObj);
			DynamicObject membObj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimNum),
					"id,name,simplename", new QFilter[]{new QFilter("id", "=", Long.valueOf(arg.getId()))});
			String simpleName = membObj.getString("simplename");
			// The member's short display name falls back to its full name when simplename is
			// empty.
			simpleName = StringUtils.isEmpty(simpleName) ? membObj.getString("name") : simpleName;
			IDimMember member = new DimMember(arg.getName(), arg.getNumber(), simpleName, dimension);
			// Clearing before adding leaves the cell holding exactly one member, the selected one.
			getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
			getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
		}
		return numbers;
	}

	protected void setEnumStyle(F7ItemFillBackArgs arg, PositionInfo ps) {
		// Horizontal layouts pass the changed column and no rows, and vertical layouts do the
		// reverse, both limited to the area's range.
		if (FloatLogicImpl.isDirectHoriz(getPageCache())) {
			EnumStyleCellUtils.setEnumStyleCell(this, getPageCache(), null, Collections.singletonList(arg.getC()),
					ps.getAreaRange());
		} else {
			EnumStyleCellUtils.setEnumStyleCell(this, getPageCache(), Collections.singletonList(arg.getR()), null,
					ps.getAreaRange());
		}
	}

	public boolean isUsageQueryTemplate() {
		// True only when the template usage equals the FORQUERY enum value.
		return TemplateUsageEnum.FORQUERY.getValue().equals(this.getTemplateModel().getUsage());
	}

	public boolean isOnlyReadTemplate() {
		return this.getTemplateModel().getIsOnlyRead();
	}

	/**
	 * 是否为非叶子成员或标签成员
	 */
	public boolean isNoneLeafOrLableMember(IDimMember iDimMember) {
		String dimNumber = iDimMember.getDimension().getNumber();
		String number = iDimMember.getNumber();
		IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(getModelNumber(), dimNumber, number);
		// A member missing from the model's member cache counts as neither non-leaf nor label, so
		// false is returned.
		if (numberTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
			return !numberTreeNode.isLeaf() || StorageTypeEnum.LABEL == numberTreeNode.getStorageType();
		}
		return false;
	}

	public Map<String, Pair<Long, String>> getPageViewMember() {
		String modelNum = MemberReader.findModelNumberById(getModelId());
		Map<String, Pair<Long, String>> map = new HashMap<>(16);
		// Viewpoint members are read first and page members second. If both hold the same
		// dimension, the page member's id and number overwrite the viewpoint entry under that
		// dimension number.
		this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(e -> {
			String dimNum = e.getDimension().getNumber();
			String number = e.getNumber();
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
			if (numberTreeNode != null) {
				map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
			}
		});
		this.getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e -> {
			String dimNum = e.getDimension().getNumber();
			String number = e.getNumber();
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
			if (numberTreeNode != null) {
				map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
			}
		});
		return map;
	}

	protected void controlFloatStyle(List<String> numbers, RangeModel rangeModel) {
		// The status-control result is a map of cells keyed as "row:Xcol:Y", which
		// clearNeedToLockCell matches against each cell in the range.
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		reportStyleHandle.setRangeModel(rangeModel);
		Map<String, Map<String, Object>> map = reportStyleHandle.statusControl(false, isWithCwp());
		clearNeedToLockCell(map, numbers, rangeModel);
	}

	private void clearNeedToLockCell(Map<String, Map<String, Object>> map, List<String> numbers,
									 RangeModel rangeModel) {
		// Nothing is cleared when numbers is null; setSpreadF7Item always passes a list, even an
		// empty one.
		if (numbers != null) {
			// 若单维成员变动，则需要将修改过值的单元格也做删除
			Consumer<Cell> consumer = new Consumer<Cell>() {
				@Override
				public void accept(Cell cell) {
					if (cell.isMdDataDomain()) {
						// The key must match the status map's format exactly, for example
						// "row:3col:5" for row 3, column 5.
						String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();
						if (map.containsKey(keyMap) && cell.isChangeVal()) {
							List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
							List<String> cellNumbers = new ArrayList<>(10);
							if (memberFromUserObject != null) {
								for (IDimMember m : memberFromUserObject) {
									if (m != null) {
										cellNumbers.add(m.getNumber());
									}
								}
							}
							// Formulas that only evaluate in Excel keep their values and are never
							// cleared here.
							if (cell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(cell.getFormula())) {
								// 如果公式为仅在excel环境下计算的公式
								return;
							}
							// Clearing is queued as a merged update command with a null value
							// instead of being sent at once.
							mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(),
									cell.getCol(), null)));
						}
					}
				}
			};
			// Row bounds come before column bounds here. A null range walks every cell of the
			// effective sheet.
			if (rangeModel != null) {
				getEffectiveSheet().iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(),
						rangeModel.getX_start(), rangeModel.getX_end(), consumer);
			} else {
				getEffectiveSheet().iteratorCells(consumer);
			}
		}
	}

	/**
	 * Checks and resolves a value typed into a cell. If the cell sits in an extended area or has a
	 * float setting, the text is parsed into dimension members. These are attached to the cell, or
	 * the cell is cleared when parsing fails. The front end is then updated and dependent cells
	 * are collected for clearing. Otherwise, only company-floating detail rows get their message
	 * reset.
	 */
	private void handleUpdateValueEvent(Cell cell) {
		// 判断插入的成员是否合法
		boolean isExtArea = false;// 是否为扩展区域
		// Set to false only on the single-dimension extended-area path, which skips the dependency
		// step further down.
		boolean isOnRowOrColSetting = true;
		// 查询区域是行区域
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(this.getSpreadModel(),
				cell.getRow(), cell.getCol());
		// 查询是否为行扩展区域扩展出的浮动成员
		PositionInfo bubbleMemRowExtArea = this.getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
		// Float handling applies either to an extended area with extend info or to a non-empty
		// float setting found for this cell.
		if (bubbleMemRowExtArea != null && bubbleMemRowExtArea.getExtendInfo() != null
				|| innerInfo != null && innerInfo.length != 0) {

			// Any earlier member, float flag and entity are dropped so that a failed parse leaves
			// nothing stale on the cell.
			cell.clearMembersOfUserObject();
			cell.setUserObject("floatmember", false);
			cell.removeUserObject("entity");

			String input = cell.getValue() == null ? "" : cell.getValue().toString();

			boolean isValidate = true;
			// 找过后的返回浮动格式
			PositionInfo.FloatMemDisplayPattern floatMemberDisplay = null;
			if (isOnRowOrColSetting) {
				String[] membArrs = RegexUtils.resolveInput(input);// 提取数据
				// One slot per float-setting line. Recorder lets the extended-area branch replace
				// the whole array with a one-element array.
				Recorder<String[]> entitys = new Recorder<String[]>(new String[innerInfo.length]);
				Recorder<String[]> dimNums = new Recorder<String[]>(new String[innerInfo.length]);
				for (int i = 0; i < innerInfo.length; i++) {
					dimNums.getRecord()[i] = innerInfo[i].getDimension().getNumber();
					entitys.getRecord()[i] = DimEntityNumEnum.getEntieyNumByNumber(innerInfo[i].getDimension().getNumber());
				}
				// 查找成员在取值区域，此时占用的是扩展区域取值区域的一个单元格，需要取扩展区域里面的维度和成员
				if (bubbleMemRowExtArea != null && bubbleMemRowExtArea.getExtendInfo() != null) {
					// For an extended area, the row just above the area holds the extension column
					// number. For example, an area starting at y 10 reads the header at row 9.
					RangeModel rangeModel = new RangeModel(bubbleMemRowExtArea.getAreaRange());
					int headRow = rangeModel.getY_start() - 1;
					String dimNum = this.getEffectiveSheet().getCell(headRow, cell.getCol()).getEXTColNumber();
					MultiF7Results extNumWithDim = TemplateFloatUtil.getExtNumWithDim(getModelId(), dimNum);
					// When the extension column is bound to a dimension, the column number is kept
					// as the key, and the dimension number is used only to find the member entity.
					if (extNumWithDim.getDimDy() != null) { // 该字段设置了维度字段
						String extCol = dimNum;
						dimNum = extNumWithDim.getDimDy().getString("number");
						ExtendInfo extendInfo = bubbleMemRowExtArea.getExtendInfo();
						floatMemberDisplay = extendInfo.getExt2DisplayPattern(extCol);
						dimNums.setRecord(new String[] { extCol });// 保存字段 编码
					}else {
						dimNums.setRecord(new String[] { dimNum });
					}
					entitys.setRecord(
							new String[] { DimEntityNumEnum.getEntieyNumByNumber(dimNum) });
				}
				// Case for a single pattern-matching entry per dimension, where the count of
				// parsed parts equals the count of entities. For example, "Account!1001|Cash"
				// looks up the dimension by the name "Account" and the member by the name "1001".
				if ((entitys.getRecord().length > 0 && membArrs.length > 0)
						&& (entitys.getRecord().length == membArrs.length) && StringUtils.isNotEmpty(input)
						&& RegexUtils.isMatches(input)) {// 单维度时的方式
					int idx = 0;
					for (String entity : entitys.getRecord()) {
						String combine = membArrs[idx];
						idx++;
						isValidate = this.buildDimMemberGroup(
								() -> new QFilter("name", "=", combine.split("!")[0])
										.and(this.getQFilterByModelID()),
								() -> new QFilter("name", "=", combine.split("!")[1].split("\\|")[0])
										.and(this.getQFilterByModelID()),
								entity, cell);
						// Stops at the first part that does not resolve, leaving the cell with its
						// members cleared.
						if (!isValidate) {
							break;
						}
					}

				} else if (entitys.getRecord().length >= 1 && StringUtils.isNotEmpty(input)
						&& !RegexUtils.isMatches(input)) {// 多维度统一填写的方式
					// Accepts one or more "dim!code|name" entries separated by semicolons,
					// optionally wrapped in square brackets.
					String moreDimension = "[\\[]?([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*[;]?)*([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*)+[\\]]?";
					if (entitys.getRecord().length == 1) {
						// With one dimension, only the text before the first "|" is used. For
						// example, "1001|Cash" becomes "1001".
						String inputNumber = input.indexOf("|") != -1 ? input.substring(0, input.indexOf("|")) : input;
						// No float setting means this came from an extended area, so the map-based
						// lookup without a scope is used. The cell is then marked as an
						// extended-area edit.
						if( innerInfo.length > 0) {
							isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result, inScopeMember,
									dimNums.getRecord()[0], inputNumber, cell, getModelId(), innerInfo[0], new ArrayList<>());
						}else {
							isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result,
									dimNums.getRecord()[0], inputNumber, cell, getModelId(), new ArrayList<>());
							isExtArea = true;
							isOnRowOrColSetting = false;
							
						}
					} else if (Pattern.matches(moreDimension, input)) {
						String[] dimEntries = input.split(";");

						// Each entry maps by position to a dimension. For "A!1001|Cash;B!X1",
						// entry 0 searches "1001" by name or number within dimNums[0]. The
						// dimension text before "!" is not used in the lookup.
						if (dimEntries.length == entitys.getRecord().length) {// 格式正确维度个数一致
							for (int i = 0; i < dimEntries.length; i++) {
								String nodimen = dimEntries[i].substring(dimEntries[i].indexOf("!") + 1);
								String temp = nodimen.indexOf("|") != -1 ? nodimen.substring(0, nodimen.indexOf("|"))
										: nodimen;
								// Copies the loop index into a local variable so the lambda can
								// capture it.
								int ii = i;
								isValidate = isValidate && this.buildDimMemberGroup(() -> new QFilter("number", "=", dimNums.getRecord()[ii]).and(this.getQFilterByModelID()),
										() -> new QFilter("name", "=", temp)
												.or(new QFilter("number", "=", temp)).and(this.getQFilterByModelID()),
										entitys.getRecord()[i], cell);
							}
		
						} else {
							isValidate = false;
						}
					} else {
						isValidate = false;
					}
				} else {
					isValidate = false;
				}
			}
			// A rejected entry is blanked both on the server cell and in the front end.
			if (!isValidate) {
				cell.setValue(null);
				this.mergeInvokeUpdateValueCommands(Lists
						.newArrayList(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
			} else {
				// 将选择的浮动成员栏位定义记录到缓存cell中，导出excel也需要
				PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil
						.findFloatDisplayPattern(this.getSpreadModel(), cell.getRow(), cell.getCol());
				if (floatMemberDisplay != null) { // 扩展列的代码维度成员
					pattern = floatMemberDisplay;
				}
				// 0 means no display pattern. Otherwise the pattern's ordinal is shifted by one,
				// so the first constant gives 1.
				int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
				// 为扩展区域或者出现第二次选择扩展区域的浮动成员 才进行值填充
				PositionInfo ps = this.getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
				// The display text is pushed unless this is an extended-area edit whose column has
				// no float dimension info and no extension display pattern.
				if (!isExtArea || this.getSpreadModel().getExtFloatDimInfo(ps).containsKey(cell.getCol()) || floatMemberDisplay != null ) {
					this.mergeInvokeUpdateValueCommands(Lists
							.newArrayList(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.displayDimMsg(ordinal))));
				}
				// 未取到成员时清空单元格值
				if (cell.getMemberFromUserObject() == null && !isExtArea) {
					cell.setValue(null);
				}
			}
			// 为空判断是不是按公式引用指标
			if (cell.getValue() == null && cell.getFormula() != null && !cell.getFormula().startsWith("acct")) {
				cell.setFormula(null);
			}
			if (isOnRowOrColSetting) {// 公式下钻依赖计算
				PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(spread, cell.getRow(), cell.getCol());
				if (bubbleMemRowExtArea != null && bubbleMemRowExtArea.getExtendInfo() != null) {
					// This first call's return value is not used. The second call below passes the
					// extra flags and merges its result into the update commands.
					this.collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(this.getPageCache()),
							bubbleMemRowExtArea, cell.getRow(), cell.getCol());
				} else {
					this.collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(this.getPageCache()), ps, cell.getRow(),
							cell.getCol());
				}
				// 收集浮动信息处理下钻依赖
				this.cacheOrgNum();
				// 设置成alert提示信息
				this.setMsgBack2Cell(cell.getRow(), cell.getCol(), null, false, true);
				// Decides the sixth flag of the clearing call below, which is set only for leaf
				// members.
				boolean unleaf = FloatLogicImpl.checkCellIsUnLeaf(cell, result, null);
				List<Map<String, Object>> delcells;
				if (bubbleMemRowExtArea != null && bubbleMemRowExtArea.getExtendInfo() != null) {
					delcells = this.collectNeedToClearCell(
							FloatLogicImpl.isDirectHoriz(this.getPageCache()),
							bubbleMemRowExtArea, cell.getRow(), cell.getCol(), false, unleaf ? false : true, true);
					mergeInvokeUpdateValueCommands(delcells);
				} else {
					delcells = this.collectNeedToClearCell(
							FloatLogicImpl.isDirectHoriz(this.getPageCache()),
							ps, cell.getRow(), cell.getCol(), false, unleaf ? false : true, true);
					mergeInvokeUpdateValueCommands(delcells);
				}

				// 添加到需要触发公用作业队列
				if (ps != null) {
					// Only cells located inside a float position are queued.
					this.updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(),
							this.getPageCache(),this.updateenumindex);
				}

			}
			// The method body is empty, so this has no effect unless a subclass overrides it.
			this.checkAndInitExtFixValue(cell,bubbleMemRowExtArea,isExtArea);
			return;

		} else { // 处理明细行修改的时候判断填值时候有没有其他的公司维度以外的浮动维度和序时维度，如果有不予填值
			// Detail-row edit inside a base-point area. The base point is looked up by column when
			// the layout is horizontal and by row otherwise.
			if (bubbleMemRowExtArea != null) {
				BasePointInfo basePointInfo = this.getSpreadModel()
						.getInAreaBasePosInfo(isDirectHoriz() != null && isDirectHoriz().booleanValue() ? cell.getCol() : cell.getRow());
				if (basePointInfo != null) {
					boolean isOnlyMCFloat = true;
					for (BasePointInnerLineInfo lineInfo : basePointInfo.getBasePointInnerLineInfo()) {
						if (!DimTypesEnum.MYCOMPANY.getNumber().equals(lineInfo.getDimension().getNumber())) {
							// Any floating dimension other than the company dimension that is not
							// a sequence dimension stops the reset.
							if (lineInfo.isFloated() && !lineInfo.isSeq()) {
								isOnlyMCFloat = false;
							}
						}

					}
					// Only the first company line with a numberfrom value triggers the reset.
					if (isOnlyMCFloat && !cell.isMdDataDomain()) {
						for (BasePointInnerLineInfo lineInfo : basePointInfo.getBasePointInnerLineInfo()) {
							// 公司维度清空数据
							if (DimTypesEnum.MYCOMPANY.getNumber().equals(lineInfo.getDimension().getNumber())
									&& org.apache.commons.lang3.StringUtils.isNotEmpty(lineInfo.getNumberfrom())) {
								TemplateFloatUtil.setMsgBack2Cell(getModelId(), this.getSpreadModel(), cell.getRow(),
										cell.getCol(), null, false, false, bubbleMemRowExtArea,
										basePointInfo, true);
								break;
							}

						}
					}
				}
			}
		}
		isOnRowOrColSetting = false;
		// 单元格值为空时同步到前端
		Variant val = cell.getVariant();
		// Empty values are pushed to the front end here. This point is reached only by the
		// non-float path, because the float path returns earlier.
		if (val.isNull() || val.isEmpty()) {
			this.mergeInvokeUpdateValueCommands(
					Lists.newArrayList(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue())));
		}

	}

	public void checkAndInitExtFixValue(Cell cell, PositionInfo bubbleMemRowExtArea, boolean isExtArea) {

	}

	/**
	 * Loads the dimension, then the member under it. Both must match exactly one row; zero or
	 * several matches clear the cell's members and return false. On success, the member is added
	 * to the cell's user object.
	 */
	private boolean buildDimMemberGroup(Supplier<QFilter> dimFilter, Supplier<QFilter> membFilter, String entityNum, Cell cell) {
		boolean isValidate = true;
		DynamicObject[] dimDyna = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name", new QFilter[]{dimFilter.get()});
		if (dimDyna != null && dimDyna.length == 1) {
			DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name",
					new QFilter[]{membFilter.get(),
							new QFilter("dimension.id", "=", dimDyna[0].get("id"))});
			if (membDyna != null && membDyna.length == 1) {
				IDimension dim = ObjectConvertUtils.toIDimension(dimDyna[0]);
				IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0], dim);
				cell.addDim2UserObject(memb);
			} else {
				isValidate = false;
				cell.clearMembersOfUserObject();
			}
		} else {
			isValidate = false;
			cell.clearMembersOfUserObject();
		}
		return isValidate;
	}

	protected void setMockCreateNewData(boolean isMock) {
		isMockCreateNewData = isMock;
	}

	protected boolean isMockCreateNewData() {
		return isMockCreateNewData;
	}

	/**
	 * Cached in the inherited field until resetModel2Null clears it on a tab switch.
	 */
	@Override
	public TemplateModel getTemplateModel() {
		if (template == null) {
			template = getCurrentTabModel().getTemplateModel();
		}
		return template;
	}

	@Override
	public SpreadManager getSpreadModel() {
		// The spread filter is initialised only when the model is reloaded, not on every call.
		if (spread == null) {
			spread = getCurrentTabModel().getSpreadModel();
			initSpreadFilter(spread);
		}
		return spread;
	}

	protected ReportTabManager getReportTabInfoManager() {
		if (manager != null)
			return manager;

		// Falls back to a new empty manager when none is cached. That manager is stored only once
		// cacherReportTabManager runs.
		manager = getCacheService().getReportTabInfoManager();
		if (manager == null) {
			manager = new ReportTabManager();
		}
		return manager;

	}

	public ReportCacheService getCacheService() {
		return this.cacheService;
	}

	/**
	 * Rebuilds all tabs from the postman's pairs in order. The tabs are cleared first so that none
	 * from an earlier load remain. Tab names come from one batch load of the sort entities.
	 */
	protected void initReportTabInfoByPostman(AbstractReportPostman postman) {
		getReportTabInfoManager().releaseAll();// 释放全部
		Map<Object, DynamicObject> names = collectSortNameByIds(postman);
		int index = 0;
		for (Pair<Object, Object> e : postman.getPairs()) {
			ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e),
					names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2, postman.getTemplatePK(e), getLoadReportModelType());
			// When tabs are not sorted by entity, the tab's entity member is stored as a filter.
			// initEntityMember later reads it back from there.
			if (!postman.isSortByEntity()) {
				tabInfo.putFilter("bcm_entitymembertree", convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
			}
			// Report list ids are matched to pairs by position. Pairs beyond the end of the list
			// get no id.
			if (postman.getReportListId().size() > index) {
				tabInfo.setReportListId(postman.getReportListId().get(index));
			}
			// The same saved page view from the form parameter is applied to every tab.
			if (this.getFormCustomParam("sourcepageselect") != null) {
				String select = (String) this.getFormCustomParam("sourcepageselect");
				if (StringUtils.isNotEmpty(select)) {
					tabInfo.revertPageViewFromString(select);
				}
			}

			index++;
			getReportTabInfoManager().addReportTabInfo(tabInfo);
		}
		cacherReportTabManager();

	}

	@Override
	protected IDimMember initEntityMember(IDimension dim) {
		// Builds a member from the current tab's entity filter, using the name as both id and
		// name. Returns null when the tab has no such filter.
		Map<String, Object> entityMap = getReportTabInfoManager().getCurrSelectReportTabInfo()
				.getFilterVal("bcm_entitymembertree");
		if (entityMap != null) {
			return new DimMember((String) entityMap.get("name"), (String) entityMap.get("number"),
					(String) entityMap.get("name"), dim);
		}
		return null;

	}

	private Map<Object, DynamicObject> collectSortNameByIds(AbstractReportPostman postman) {
		Map<Object, DynamicObject> nameMap = new HashMap<>(16);// 存放ID和名称
		Set<Object> ids = new HashSet<>();
		postman.getPairs().forEach(e -> ids.add(postman.querySortPrimaryPK(e)));
		if (!ids.isEmpty()) {
			String tmplSelector = "id,name,number";
			// Entity members load extra tree fields besides the id, name and number loaded for
			// templates.
			String entitySelector = "id,name,number,isleaf,parent.id,parent.number";
			DynamicObject[] templates = BusinessDataServiceHelper.load(postman.getFormEntityNumber(),
					"bcm_entitymembertree".equals(postman.getFormEntityNumber()) ? entitySelector : tmplSelector,
					new QFilter[]{new QFilter("id", "in", ids)});
			for (DynamicObject d : templates) {
				nameMap.put(d.get("id"), d);
			}
		}
		return nameMap;
	}

	protected void cacherReportTabManager() {
		cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
	}

	protected ReportTabInfo getReportTabInfo(String tabKey) {
		return getReportTabInfoManager().searchTab(tabKey);
	}

	/**
	 * Before loading, a non-template tab whose dynamic or extended report exceeds the threshold is
	 * switched to template mode. The threshold is read from the model parameter "CM064". For
	 * example, 200 rows × 50 columns gives 10000 cells, which is compared against that value.
	 * Errors are logged, and the tab then keeps its type.
	 */
	private void initCurrentTabModel(String tabKey) {
		ReportTabInfo tab = getReportTabInfoManager().searchTab(tabKey);
		try {
			if (ReportModelTypeEnum.TEMPLATE != tab.getModelType()) {
				ReportTabModel ci = new ModelDataProvider().query4Cache(tab, getPageCache());
				Long size = ParamSettingServiceHelper.getInt(getModelId(), "CM064");
				String rptData = ci.getTemplateModel().getRptData();
				SpreadManager sm = JsonSerializerUtil.toSpreadManager(rptData);
				int cellSize = sm.getBook().getSheet(0).getMaxRowCount() * sm.getBook().getSheet(0).getMaxColumnCount();
				TemplateModel model = ci.getTemplateModel();
				if ((TemplateTypeEnum.DYNA.getType() == model.getTemplateType() || sm.isExtReport())
						&& (cellSize >= size)) {
					tab.setModelType(ReportModelTypeEnum.TEMPLATE);
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
		currTabModel = cacheService.getReportTabModel(tab);
		currTabModel.reInitSpreadModel();
	}

	protected ReportTabModel getCurrentTabModel() {
		if (currTabModel == null)
			currTabModel = cacheService.getReportTabModel(getCurrentReportTabInfo());

		// The page cache is refreshed on every call because the cached model may come from an
		// earlier request.
		currTabModel.setPageCache(this.getPageCache());
		return currTabModel;
	}

	protected void resetCurrTabModel() {
		currTabModel = null;
		// Also drops the cached model for the current tab key, so the next getCurrentTabModel
		// rebuilds it.
		cacheService.release(getCurrentReportTabInfo().getTabKey());
	}

	public ReportTabInfo getCurrentReportTabInfo() {
		return getReportTabInfoManager().getCurrSelectReportTabInfo();
	}

	/**
	 * Writes the live spread and template models back into the tab model. Nothing is written
	 * before a tab model has been obtained.
	 */
	protected void cacheCurrentTabModel() {
		if (currTabModel == null) {
			return;
		}
		if (getCurrentReportTabInfo() != null && getSpreadModel() != null) {
			getCurrentTabModel().setSpreadModel(getSpreadModel());
			getCurrentTabModel().setTemplateModel(getTemplateModel());
			cacheService.cacheReportTabModel(getCurrentTabModel());
		}
	}

	/**
	 * The order matters. The outgoing tab's models must be cached while it is still the selected
	 * tab. Only after that is the selection changed and the target model loaded. The template and
	 * spread fields are cleared last so the getters read from the new tab.
	 */
	protected void switchTab(String targTabKey) {

		// Drops the per-thread filter dimension numbers so they are recomputed for the new tab's
		// spread.
		ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
		cacheCurrentTabModel();// 先缓存当前Tab对应模型

		getReportTabInfoManager().setSelectReportTabInfo(targTabKey);// 设置当前Tab

		initCurrentTabModel(targTabKey);// 初始化当前Tab对应模型

		resetModel2Null();// 清空当前表单全局templateModel和spreadModel

		cacherReportTabManager();
	}

	private void resetModel2Null() {
		template = null;
		spread = null;
	}

	/**
	 * The appointed template id is read from the form parameters only the first time. After the
	 * cache flag is set, null is passed to the tab lookup. The found tab is selected, cached and
	 * activated on the "reporttab" control.
	 */
	private void setFirstReportTab2Selected() {
		Object templateId = null;
		if (!this.isTrueFlagInCache("hasHandle_taskList_appoint_templateId")) {// 指定模板只处理一次
			templateId = this.getFormCustomParam("taskList_appoint_templateId");// 优先按模板初始化
			this.cacheTrueOrFalseFlag("hasHandle_taskList_appoint_templateId", true);
		}
		ReportTabInfo tab = getReportTabInfoManager().searchTabByTemplateId(templateId);// 根据模板ID查找页签

		// 设置当前选中
		getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
		cacherReportTabManager();

		// 选中模板
		Tab reporttab = getControl("reporttab");
		reporttab.activeTab(tab.getTabKey());
	}
	/**
	 * 报表页签环境初始化
	 */
	protected void initReportTabEnv(AbstractReportPostman postman) {
		// 重置 model = null
		resetModel2Null();
		// 存储维度信息
		collectCommonDimensionInfo(postman);
		// 获取所有的 页签
		initReportTabInfoByPostman(postman);
		// 第一个页签是选中状态
		setFirstReportTab2Selected();
		// 构建报表页签
		contructReportTab();
		// 缓存显示多页签
		cacheIsRptTabVisible(true);
	}

	/**
	 * Pages are added in the tab manager's iteration order and keyed by tab key, so client tab ids
	 * equal the keys that closeTab and customEvent receive.
	 */
	private void contructReportTab() {
		TabAp tabap = new TabAp();
		tabap.setKey("reporttab");
		tabap.setName(new LocaleString("reporttab"));
		tabap.setGrow(0);
		List<String> keys = new ArrayList<>();
		Iterator<ReportTabInfo> it = getReportTabInfoManager().iterator();
		while (it.hasNext()) {
			ReportTabInfo tab = it.next();
			TabPageAp page = new TabPageAp();
			page.setKey(tab.getTabKey());
			page.setName(new LocaleString(tab.getTabName()));
			keys.add(page.getKey());
			tabap.getItems().add(page);
		}
		// The busy tip is added to the generated feature map before the reporttab metadata is
		// pushed to the client.
		Map<String, Object> features = tabap.createControl();
		Map<String, Object> busyTips = new HashMap<>(1);
		busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20",
				"fi-bcm-formplugin", new Object[0]));
		features.put("busyTip", busyTips);
		this.getView().updateControlMetadata("reporttab", features);
		// 将tabPage设置为可关闭
		Map<String, Object> closeMap = new HashMap<>(2);
		closeMap.put("closable", true);
		// Each page is made closable in a separate update after the container metadata exists,
		// using the page keys collected in the loop.
		keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));
	}

	/**
	 * 监听页签相关事件
	 */
	@Override
	public void customEvent(final CustomEventArgs e) {
		// For closeTab the argument is a single tab key; for closeTabs it is a JSON array of
		// objects whose id field holds a key.
		String name = e.getEventName();
		String key = e.getEventArgs();
		// 1.关闭当前页签
		if ("closeTab".equals(name)) {
			// 仅存在一个报表页签
			if (getReportTabInfoManager().getTabCount() == 1) {
				// With one tab left, only the bcm_multireportprocess entity closes the whole view;
				// other views ignore the request and keep the tab.
				if ("bcm_multireportprocess".equals(this.getView().getEntityId())) {
					this.getView().close();
				}
			} else {
				String selectKey = this.getPageCache().get("tabkey_selected");
				// A tab that is not selected has no pending edits on screen, so it is closed
				// without a save check.
				if (!key.equals(selectKey)) {
					closeTab(key);
				} else {
					// The confirm callback id carries the key after the comma, e.g.
					// "beforeChangeMember_confirmSave_closeTab,tab2", so the confirm handler can
					// close that tab after the user answers.
					if (this.needAutoSave() && isHasPerm() && !(this.isWorkPaperTemplate())) {
						showConfirm(
								ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16",
										"fi-bcm-formplugin", new Object[0]),
								String.format("beforeChangeMember_confirmSave_closeTab,%s", key));
					} else {
						closeTab(key);
					}
				}
			}
		}

		// 2.关闭多个页签
		if ("closeTabs".equals(name)) {
			// 解析待关闭的页签
			JSONArray keyArray = JSONArray.parseArray(key);
			// 关闭所有, 则关闭处理
			if (keyArray.size() == getReportTabInfoManager().getTabCount()) {
				// If the request covers as many keys as there are tabs, the view is closed instead
				// of releasing each tab one by one.
				this.getView().close();
			} else {
				for (Object o : keyArray) {
					// Each element must be a JSON object; any other element type fails this cast.
					JSONObject jsonObject = (JSONObject) o;
					String closeKey = jsonObject.getString("id");
					closeTab(closeKey);
				}
			}
		}
	}

	/**
	 * 根据key 关闭对应的tab
	 *
	 * @param key
	 */
	protected void closeTab(String key) {
		// Null or empty keys are ignored, so nothing is released or sent to the client.
		if (key == null || key.isEmpty()) {
			return;
		}
		// 获取实时的 reportTabInfo管理对象
		ReportTabManager reportTabManager = getReportTabInfoManager();
		// 销毁 此key对应的缓存
		reportTabManager.releaseByKey(key);
		// 销毁 基于此key的 报表公式缓存
		cacheService.release(key);
		// 重新缓存
		cacheService.cacheReportTabInfoManager(reportTabManager);
		// 获取上一个key
		String lastTabKey = reportTabManager.getLastTabKey(key);
		// 关闭的不是当前页签时，保持当前页签选中
		if (getCurrentReportTabInfo() != null) {
			// The current tab is read after the release. If it is a different tab, it stays
			// selected. Example: with tabs A, B, C and B selected, closing A replaces the
			// neighbour of A with B, and since B already equals tabkey_selected, only the client
			// close command is sent.
			String currentTabKey = getCurrentReportTabInfo().getTabKey();
			if (!key.equals(currentTabKey)) {
				lastTabKey = currentTabKey;
			}
		}

		// 获取上一个报表key 并设置为选中状态
		if (lastTabKey != null && !lastTabKey.equals(this.getPageCache().get("tabkey_selected"))) {
			// The cache, the manager's selection and the client tab are updated together so the
			// three agree on the selected key.
			this.getPageCache().put("tabkey_selected", lastTabKey);
			// 设置为选中状态
			reportTabManager.setSelectReportTabInfo(lastTabKey);
			// 重新缓存参数
			cacheService.cacheReportTabInfoManager(reportTabManager);
			// 修改 选中
			Tab tab = (Tab) (Object) this.getControl("reporttab");
			tab.activeTab(lastTabKey);
		}
		// The client removes the tab only after all server-side state has been updated.
		this.getView().executeClientCommand("closeTab", new Object[] { key });
	}


	/*
	 * 获取全局通用公共属性
	 */
	@Override
	public String getCommonFilterDimensionInfo() {
		// Returns null when collectCommonDimensionInfo has not stored anything in the page cache
		// yet.
		if (filterDimensinInfo == null) {
			filterDimensinInfo = this.getPageCache().get("FilterDimensinInfo");
		}
		return filterDimensinInfo;
	}

	@Override
	public String getModelNumber() {
		// The number is looked up through the model id of the current template model.
		return QueryDimensionServiceHelper.getModelNumber(this.getTemplateModel().getModelId());
	}

	@Override
	public long getTemplateId() {
		return this.getTemplateModel().getId();
	}

	/**
	 * 获取模型id
	 *
	 * @return
	 */
	@Override
	public long getModelId() {
		// Lookup order: the parent's value, then the KEY_MODEL_ID page-cache entry (empty or "0"
		// counts as unset), then the current tab's template model, whose id is written back to the
		// cache. The method returns 0 when no tab is current.
		modelId = super.getModelId();
		if (modelId == 0L) {
			if (modelId != 0L) {
				return modelId;
			}
			String modelIdStr = this.getPageCache().get("KEY_MODEL_ID");
			if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
				modelId = Long.parseLong(modelIdStr);
			} else {
				if (getCurrentReportTabInfo() == null) {
					return modelId;
				}
				this.getPageCache().put("KEY_MODEL_ID", String.valueOf(getTemplateModel().getModelId()));
				modelId = getTemplateModel().getModelId();
			}
		}
		return modelId;
	}

	protected void clearCommonDimensionInfo() {
		// Both the cache entry and the memo are cleared, so the next read returns null rather than
		// stale JSON.
		this.getPageCache().remove("FilterDimensinInfo");
		filterDimensinInfo = null;
	}

	protected void collectCommonDimensionInfo(AbstractReportPostman postman) {
		// 组织
		DynamicObject dyEntity = postman.isSortByEntity() ? queryDynamic("bcm_entitymembertree", postman.getEntityPK(null)) :
				( (postman.getPairs() != null && !postman.getPairs().isEmpty()) ? queryDynamic("bcm_entitymembertree",
						((Pair) postman.getPairs().get(0)).p1) : null);
		// 场景
		DynamicObject dyScenario = queryDynamic("bcm_scenemembertree", postman.getScenarioPK());
		// 年度
		DynamicObject dyYear = queryDynamic("bcm_fymembertree", postman.getYearPK());
		// 币别
		DynamicObject dyCurrency = fixBaseCurrency2MembCurrency(postman.getCurrencyPK(), postman.getModelPK());
		// 期间
		DynamicObject dyPeriod = queryDynamic("bcm_periodmembertree", postman.getPeriodPK());
		// The JSON is keyed by member-tree entity number, and each value holds name, number and
		// id.
		JSONObject dimInfoMap = new JSONObject();
		int index = 0;
		for (DynamicObject dimObj : new DynamicObject[] { dyEntity, dyScenario, dyYear, dyCurrency, dyPeriod }) {
			// A missing member is skipped but still advances the index. Example: if no entity is
			// found, the scenario is still stored under bcm_scenemembertree.
			if (dimObj == null) {
				index++;
				continue;
			}
			Map<String, Object> dimItem = new HashMap<>(4);
			dimItem.put("name", dimObj.getString("name"));
			dimItem.put("number", dimObj.getString("number"));
			dimItem.put("id", dimObj.getLong("id"));
			dimInfoMap.put(entityNums[index], dimItem);
			index++;
		}
		// This overwrites the cache entry only; a memo already loaded into filterDimensinInfo is
		// left unchanged.
		this.getPageCache().put("FilterDimensinInfo", dimInfoMap.toJSONString());
	}

	private DynamicObject queryDynamic(String entityNum, Object pk) {
		// queryOne yields null when no row has that id, and the collecting loop then skips that
		// dimension.
		return QueryServiceHelper.queryOne(entityNum, "id,name,number", new QFilter[] { new QFilter("id", "=", LongUtil.toLong(pk)) });
	}

	/**
	 * 基础币别转换为币别成员
	 *
	 * @param baseCurrPk
	 * @param modelPK
	 * @return
	 */
	protected DynamicObject fixBaseCurrency2MembCurrency(Object baseCurrPk, Object modelPK) {
		// Unlike the other dimensions, the currency is not read from a member tree by id; it is
		// mapped from the base currency for the given model by ReportServiceHelper.
		return ReportServiceHelper.loadCurrencyMemberByDBCurrency(baseCurrPk, modelPK);
	}

	/**
	 * 提示报表模型元数据需更新
	 */
	protected void showTipsUpdateTemplate() {

	}

	/**
	 * 底稿处理
	 */
	protected void dealSpreadManagerForWp() {
	};

	protected void loadReport() {
		try {
			this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...",
					"AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
			// The no-entity lock flag is cleared first so that each load decides again whether the
			// sheet must be locked.
			removeCacheWhenLoadReport();
			// 加载工具栏
			initPageViewPanel();
			// 清除过期属性
			clearOutdatedProps();
			// 初始化点位映射工具
			bindCtrlMapping();
			// The ThreadCache flag is visible to code running during initPage only.
			ThreadCache.put("isinitPage", true);
			// 初始化页面
			initPage();
			ThreadCache.remove("isinitPage");
			// 刷新报表模型元数据
			final Map<String, Object> spreadStyle = reloadReportSchema();
			// 底稿处理
			if (isWorkPaperTemplate()) {
				// This hook does nothing in this class.
				this.dealSpreadManagerForWp();
			}
			// 需要显示报表样式时才加载
			if (isReportStyleShow()){
				// Member permissions and button states are prepared only when the report style is
				// shown.
				initOrgMemberPermVersionCache();
				initBtnState();
				// 存在组织时执行取数、计算与刷新，否则锁定sheet
				if (!noEntity()) {
					// 执行取数
					if (!isView() || isCsl()) {
						// Open-time business rules run when the view is editable, and also in view
						// mode for consolidation reports.
						execBizRule(ExecBizRuleActionEnum.OPEN.getValue(), false);
					}
					intWeaveInfo();
					// 公式自动计算
					autoCalculate();
					// 处理分页
					handlePagingFloat(null);
					// 刷新
					refreshReport();
					// 设置单位
					if (getReportUnitInfo()!=0) {
						// The data unit display changes only when the report carries a non-zero
						// unit setting.
						changeDataUnitDisplay();
					}
					// 无报表样式时
					if (spreadStyle == null) {
						// 加载完成
						afterLoadReport4WorkPaper();
						// Without a style map, the work-paper completion hook runs and spread
						// values are pushed without style data.
						updateClientSpreadValues();
					}
					// 设置保存按钮的可用状态
					setSaveBtnEnabe();
					// 控制客户端的样式风格
					callBackControlSpreadStyle(spreadStyle);
					// With a style map, the values are pushed together with that style after the
					// client style callback.
					if (spreadStyle != null) {
						updateClientSpreadValues(spreadStyle);
					}
				}  else {
					// With no entity, no data is fetched; the sheet is locked and the flag below
					// tells later tab refreshes to lock it again.
					SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
					this.getPageCache().put(NOT_UNIT_SHEET_LOCK, "true"); //页签在刷新时，需要发送命令锁定sheet
				}
			}
			// 加载报表完成
			afterLoadReport();
			// 设置sheetName
			SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), "report", getTemplateModel().getName());
		} catch (KDBizException ex) {
			// Business exceptions are logged and rethrown with the message only; other exceptions
			// pass through unchanged, and the finally block always hides the loading mask.
			log.error(ex.getMessage());
			throw new KDBizException(ex.getMessage());
		} finally {
			this.getView().hideLoading();
		}

	}

	private void removeCacheWhenLoadReport() {
		// 清除无单位主体锁定
		this.getPageCache().remove(NOT_UNIT_SHEET_LOCK);
	}

	/**
	 * 判断是否字符串模型
	 *
	 * @return
	 */
	protected boolean isBase64Model() {
		String spreadStr = getCurrentTabModel().getSpreadJson();
		// True when the current tab model's spread JSON starts with the literal prefix base64.
		return spreadStr.startsWith("base64");
	}

	/**
	 * 设置spread公共配置
	 *
	 * @param invoker
	 */
	protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report",
				MapInitHelper.ofMap("isHide", Boolean.valueOf(false)));

		SpreadClientInvoker.invokeLockLockCells((getClientViewProxy()), "report");
		// The worksheet clipboard option is set to 1.
		invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);

		// The platform version only decides whether menu separators are added.
		String platFormVersion = BcmLicenceControl.getPlatFormVersion(); //获取平台版本号
		// Collects formula submenu entries; the parent Formula menu is added only if at least one
		// entry is collected.
		List<Map<String, Object>> formulaSubMenuItems = new ArrayList<>(16);
		// 清除公式不是底稿模板和集团报表 和穿透
		if (!isWorkPaperTemplate() && !isFromQuery() && !isFromEasyWorkBench()) {
			// 添加右键菜单
			SpreadEasyInvoker.addContextSubMenuItem("clearCellFormula",
					ResManager.loadKDString("清除公式", "AbstractMultiReportPlugin_222", "fi-bcm-formplugin", new Object[0]), new String[] { "viewport" },
					formulaSubMenuItems);
		}

		// 判断当前用户是否拥有公式取数锁定列表操作权限
		boolean isLockFormula = this.checkOperationPermission("bcm_report_list", "3CYAFQ517TOG");

		// The lock and unlock entries also need the locksheet cache entry to be absent and the
		// lock-list permission to be granted.
		if (!isWorkPaperTemplate() && !isFromQuery() && getPageCache().get("locksheet") == null && !isFromEasyWorkBench()) {
			// 锁定
			if (isLockFormula) {
				SpreadEasyInvoker.addContextSubMenuItem("lockCalculate",
						ResManager.loadKDString("公式取数锁定", "AbstractMultiReportPlugin_245", "fi-bcm-formplugin", new Object[0]),
						new String[] { "viewport" },
						formulaSubMenuItems);
			}
		}

		if (!isWorkPaperTemplate() && !isFromQuery() && getPageCache().get("locksheet") == null && !isFromEasyWorkBench()) {
			// 解锁
			if (isLockFormula) {
				SpreadEasyInvoker.addContextSubMenuItem("unLockCalculate",
						ResManager.loadKDString("公式取数解锁", "AbstractMultiReportPlugin_246", "fi-bcm-formplugin", new Object[0]),
						new String[] { "viewport" },
						formulaSubMenuItems);
			}
			if(StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase("5.0.011.0") > 0){
				invoker.addContextMenuSeparator();
			}
		}

		// 底稿模板、穿透查询或简易工作台不显示公式菜单
		if (!isWorkPaperTemplate() && !isFromQuery() && !formulaSubMenuItems.isEmpty() && !isFromEasyWorkBench()) {
			invoker.addContextMenuItemAndSubMenu("formulaItems",
					ResManager.loadKDString("公式", "AbstractMultiReportPlugin_283", "fi-bcm-formplugin", new Object[0]), new String[] { "viewport" },
					formulaSubMenuItems);
		}

		// 按维度保存的报表
		if (getTemplateModel().isSaveByDim()) {
			// 计算
			if (this.checkOperationPermission("bcm_mergecontrollist", "4730fc9f000025ae")
					&& !isView() && !isFromEasyWorkBench()) {
				// Calculation requires the control-list permission and an editable view outside
				// the easy workbench.
				invoker.addContextMenuItem("execcalculate",
						ResManager.loadKDString("计算", "AbstractMultiReportPlugin_21", "fi-bcm-formplugin", new Object[0]),
						new String[] { "viewport" });
			}
			// 客户定制菜单
			addSpecialMeniItems1(invoker);
			// Restoring consolidation data also depends on the model's isSaveConInput parameter.
			if(!isWorkPaperTemplate() && ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isSaveConInput")  && !isFromEasyWorkBench()){
				invoker.addContextMenuItem("rollbacktxtdata",
						ResManager.loadKDString("还原合并数据", "AbstractMultiReportPlugin_384", "fi-bcm-formplugin", new Object[0]),
						new String[] { "viewport" });
			}
			if(!isFromQuery() && !isFromEasyWorkBench()) {
				invoker.addContextMenuItem("compareverdata",
						ResManager.loadKDString("对比版本数据", "AbstractMultiReportPlugin_239", "fi-bcm-formplugin", new Object[0]),
						new String[] { "viewport" });
			}
			// 穿透
			if (!isFromEasyWorkBench()) {
				ReportLinkDataTraceHelper.addContextSubMenuItem(this, invoker);
			}
			// 即席分析
			ReportAdHocAnalyticsHelper.addContextSubMenuItem(this, invoker);
			if(StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase("5.0.011.0") > 0){
				invoker.addContextMenuSeparator();
			}

			// 智能合并
			if (ConfigServiceHelper.isHwApp()
					&& this.checkOperationPermission("bcm_mergecontrol",
					"13X5UC=DY6XF") && !isRPT() && !isFromEasyWorkBench()) {
				// Smart merge requires isHwApp, the merge-control permission, a non-RPT report and
				// an entry point other than the easy workbench.
				invoker.addContextMenuItem("onekeymerge",
						ResManager.loadKDString("智能合并", "AbstractMultiReportPlugin_22", "fi-bcm-formplugin", new Object[0]),
						new String[] { "viewport" });
			}

			// 底稿系统穿透
			if (isWorkPaperTemplate() && !isFromEasyWorkBench()) {
				invoker.addContextMenuItem("quickOpenWorkPaper",
						ResManager.loadKDString("快捷底稿查询", "AbstractMultiReportPlugin_393", "fi-bcm-formplugin", new Object[0]),
						new String[] { "viewport" });
			}

			if (!isFromEasyWorkBench()) {
				// 增加获取选中单元格维度及字段信息右键
				invoker.addContextMenuItem("fetchCellInfo",
						ResManager.loadKDString("维度及字段信息", "AbstractMultiReportPlugin_248", "fi-bcm-formplugin", new Object[0]),
						new String[]{"viewport"});
			}

			// Collects data-change entries; the parent menu is added only when at least one entry
			// is collected.
			List<Map<String, Object>> changeSubMenuItems = new ArrayList<>(16);
			if (!isNewTab() && !isWorkPaperTemplate()) {
				SpreadEasyInvoker.addContextSubMenuItem("cellHistoryDataTrace"
                    , ResManager.loadKDString("单元格历史数据跟踪", "AbstractMultiReportPlugin_25", "fi-bcm-formplugin", new Object[0])
                    , new String[] { "viewport" }, changeSubMenuItems);
			}
			// Depends on the global parameter P004 and is hidden on new tabs.
			if (ConfigServiceHelper.getGlobalBoolParam("P004") && !isNewTab()) {
				SpreadEasyInvoker.addContextSubMenuItem("queryOlapOp"
                    , ResManager.loadKDString("多维数据操作记录", "CslReportProcessPlugin_29", "fi-bcm-formplugin", new Object[0])
                    , new String[] { "viewport" }, changeSubMenuItems);
			}
			if (!changeSubMenuItems.isEmpty()) {
				invoker.addContextMenuItemAndSubMenu("dataChangeQuery"
                    , ResManager.loadKDString("数据变动查询", "AbstractMultiReportPlugin_284", "fi-bcm-formplugin", new Object[0])
                    , new String[] { "viewport" }, changeSubMenuItems);
			}
		} else {
			// 穿透
			ReportLinkDataTraceHelper.addContextSubMenuItemWithoutDim(this, invoker);
			// Reports that are not saved by dimension get only the dimensionless trace entries and
			// version comparison.
			if (!isFromQuery() && !isFromEasyWorkBench()) {
                invoker.addContextMenuItem("compareverdata",
                        ResManager.loadKDString("对比版本数据", "AbstractMultiReportPlugin_239", "fi-bcm-formplugin", new Object[0]),
                        new String[] { "viewport" });
			}
		}
		// Runs after all menu entries have been added.
		hideContextMenuItem();
	}

	/**
	 * 根据不同客户需求定制
	 *
	 * @param invoker
	 */
	protected void addSpecialMeniItems1(SpreadEasyInvoker invoker) {

	}

	/**
	 * 根据不同客户需求定制
	 *
	 * @param invoker
	 */
	protected void addSpecialMeniItems2(SpreadEasyInvoker invoker) {

	}

    /**
     * Opens the operation log filtered to the members of the cell at the selector's start row and
     * column. It stops with a tip for big-data reports and for a cell carrying a "p" user object,
     * and stops silently when getCellInfo returns null. checkPerm runs before any cell is read.
     */
    public void queryOlapOp() {
        if (isBigData()) {
            this.getView().showTipNotification(getBigDataTip());
            return;
        }
        checkPerm("queryOlapOp");
        Map<String, Object> cellInfo = getCellInfo();
        if (cellInfo == null) {
            return;
        }
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        // A non-null "p" user object on the cell is shown to the user as a no-permission message
        // rather than opening the log.
        if (cell.getUserObject("p") != null) {
            getView().showTipNotification(ResManager.loadKDString("无可查看的数据：用户无权。", "AbstractMultiReportPlugin_856", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        OlapAuditServiceHelper.LogPageParam logPageParam = new OlapAuditServiceHelper.LogPageParam();
        // The model is passed to the log page as a fixed argument, and its field is hidden on that
        // page.
        logPageParam.setVisibleFalse(Lists.newArrayList("model"));
        boolean isUserNewAuditLog = ClassUtil.isUseNewAuditLog();
        if (isUserNewAuditLog) {
            try {
                // setNewVersion is looked up by reflection; any lookup or invoke failure is
                // rethrown as KDBizException carrying only the original message.
                Method method = OlapAuditServiceHelper.LogPageParam.class.getMethod("setNewVersion", boolean.class);
                method.invoke(logPageParam, true);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new KDBizException(e.getMessage());
            }
            // The new log expects each dimension number to map to a list of member maps, each
            // holding "id" and "number"; here every list holds one entry, e.g. a cell member "E01"
            // with id 123 gives [{id=123, number=E01}].
            Map<String, List<Map<String, Object>>> memberMap = new HashMap<>(16);
            Map<String, String> cellInfoMap = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
            for (Map.Entry<String, String> entry : cellInfoMap.entrySet()) {
                String dimNumber = entry.getKey();
                String memberNumber = entry.getValue();
                Map<String, Object> memberInfoMap = new HashMap<>(16);
                // The model number is resolved from the model id again on each pass, then the
                // member's id is looked up by dimension and member number.
                Long memberId = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), dimNumber, memberNumber).getId();
                memberInfoMap.put("id", memberId);
                memberInfoMap.put("number", memberNumber);
                memberMap.put(dimNumber, Lists.newArrayList(memberInfoMap));
            }
            // Called by class and method name, so the overload taking the list-valued member map
            // is reached through InvokeUtils rather than a direct call.
            InvokeUtils.invokeStaticMethod("kd.epm.epbs.business.log.audit.OlapAuditServiceHelper",
                    "openOpLogPage",
                    new Object[]{getView(), getModelId(), memberMap, logPageParam});
        } else {
            // The old log takes the dimension-number to member-number map exactly as getCellInfo
            // returned it.
            Map<String, String> memberMap = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
            OlapAuditServiceHelper.openOpLogPage(this.getView(), this.getModelId(), memberMap, logPageParam);
        }
    }

    /**
     * Clears formulas only when the report can still be edited. That means it is neither COMPLETE
     * nor COMMIT, its period can be saved, the organization is not flow-committed, flow-archived
     * or stage-archived, and neither the page nor the template is read-only.
     */
    public void clearCellFormula() {
        if (isBigData()) {
            this.getView().showTipNotification(getBigDataTip());
            return;
        }
        String status = this.getCurrentReportStatus();
        ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(status);
        boolean isOnlyRead = this.isOnlyRead();
        OrgFlowArchiveStatus orgCommit2Archive = this.checkECSubmitStatus();
        // The whole condition is negated, so any single blocking state skips the clear without a
        // message.
        if (!(cs == ReportStatusEnum.COMPLETE
                || cs == ReportStatusEnum.COMMIT
                || this.checkPeriodCanNotSave()
                || orgCommit2Archive.isFlowCommit
                || orgCommit2Archive.isFlowArchive
                || orgCommit2Archive.isStageArchive
                || isOnlyRead
                || this.getTemplateModel().getIsOnlyRead())
        ) {
            Sheet sheet = this.getEffectiveSheet();
            SpreadSelector selector = getSpreadSelector();
            List<Map<String, Integer>> selections = selector.getSelections();
            List<Map<String, Object>> cellValues = new ArrayList<>(16);
            // cellValues goes in empty and is read afterwards by row and column, so any entries in
            // it come from judgeNeedClearFormula along with the returned formula commands.
            List<Map<String, Object>> cellFormulas = this.judgeNeedClearFormula(sheet, selector, selections, cellValues);
            if (!cellFormulas.isEmpty()) {
                // Formula commands reach the client first; cell values are then pushed only if
                // some cells need their value updated.
                SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report", cellFormulas);
                // These are the same row and column keys used in the formula commands, and they
                // locate each cell listed in cellValues.
                String row = SpreadProperties.SetFormulaMethod.R.k();
                String col = SpreadProperties.SetFormulaMethod.C.k();
                if (!cellValues.isEmpty()) {
                    cellValues.forEach(e -> {
                        Cell cell = sheet.getCell((Integer) e.get(row), (Integer) e.get(col));
                        handleCurrencyScale(cell);
                    });
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), this.getSpreadKey(), commands);
                }
                // Marking modified, caching the spread model, refreshing the status bar and
                // writing the log all happen only when at least one formula command was produced.
                this.setModified(true);
                this.cacheSpreadModel();
                this.setReportStausBar(null);

                String opName = ResManager.loadKDString("报表编制-清除公式", "AbstractMultiReportPlugin_271", "fi-bcm-formplugin", new Object[0]);
                this.writeOpLog(opName, ResultStatusEnum.SUCCESS.getName(), getModel().getDataEntityType().getName());
            }
        }
    }

    /**
     * 单元格更新痕迹数
     */
    public void cellHistoryDataTrace() {
        // The start cell must have a value, a member list under "KEY_DIM_FLAG" and lie in the
        // multidimensional data domain. Otherwise selectDimCell stays empty and the "select a
        // valid cell" tip is shown.
        if (isBigData()) {
            this.getView().showTipNotification(getBigDataTip());
            return;
        }
        Sheet sheet = this.getEffectiveSheet();
        List<Map<String, Object>> selectDimCell = new ArrayList<>(16);
        int col = getSelectorStartCol();
        int row = getSelectorStartRow();
        Cell cell = sheet.getCell(row, col);
        if (cell.getValue() != null && cell.getUserObject("KEY_DIM_FLAG") != null) {
            if (cell.isMdDataDomain()) {
                try {
                    Map<String, Object> map = new HashMap<>(16);
                    List<DimMember> dims = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
                    for (DimMember mem : dims) {
                        map.put(mem.getDimension().getNumber(), mem.getNumber());
                    }
                    map.put("cellValue", cell.getValue());
                    selectDimCell.add(map);
                } catch (Exception e) {
                    log.error(e);
                }
            }

        }
        Map<String, DimMember> domainMap = this.getDomainMaps(cell);
        if (selectDimCell.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<ComboItem> items = getShortcutSelectItems();
        if ("bcm_cslreportprocess".equals(this.getView().getEntityId()) || "bcm_workbenchreport".equals(this.getView().getEntityId())) {
            Object shortcutSelectValue = this.getModel().getValue("shortcut_select");
            for (ComboItem item : items) {
                if (item.getValue().equals(shortcutSelectValue)) {
                }
            }
        }

        String bizEntityNumber = this.getEntityNumber();
        // The operation log is written only when an entity number exists, but the audit page opens
        // either way.
        if (StringUtils.isNotEmpty(bizEntityNumber)) {
            this.writeOpLog(OpItemEnum.CELLHISTORYDATATRACE.getName(), ResultStatusEnum.SUCCESS.getName(), bizEntityNumber);
        }
        this.openNewAuditLogPage(domainMap);
    }
    /**
     * Opens the log page in audit mode with the history-trace caption. The members come from the
     * domain map, keyed by dimension number, and the start time is the model's creation time.
     */
    private void openNewAuditLogPage(Map<String, DimMember> domainMap) {
        // Collectors.toMap throws IllegalStateException if two domain entries resolve to the same
        // dimension number.
        Map<String, String> memberMap = domainMap.entrySet().stream()
                .collect(Collectors.toMap(
                        e -> e.getValue().getDimension().getNumber(),
                        e -> e.getValue().getNumber()
                ));
        OlapAuditServiceHelper.LogPageParam logPageParam = new OlapAuditServiceHelper.LogPageParam();
        logPageParam.setAudit(true);
        logPageParam.setVisibleFalse(Lists.newArrayList("model"));
        logPageParam.setCaption(OpItemEnum.CELLHISTORYDATATRACE.getName());
        // Using the model's createtime from bcm_model as the start lets the page cover the model's
        // whole lifetime.
        logPageParam.setStartTime(BusinessDataServiceHelper.loadSingle(this.getModelId(), "bcm_model").getDate("createtime"));
        //option 中获取的区分公共维的维度成员字段
        Map<String, String> commonMemberMap = new HashMap<>(16);
        // commonMemberMap receives the page dimension members of the current spread model for
        // this.modelId.
        SpreadMemberUtil.fillPageDimMembers(this.modelId, this.getSpreadModel(), commonMemberMap);
        //获取币种
        if (memberMap.containsKey(SysDimensionEnum.Currency.getNumber())
                && commonMemberMap.containsKey(SysDimensionEnum.Currency.getNumber())){
            memberMap.put(SysDimensionEnum.Currency.getNumber(), commonMemberMap.get(SysDimensionEnum.Currency.getNumber()));
        }

        boolean isUserNewAuditLog = ClassUtil.isUseNewAuditLog();
        // Same conversion as in queryOlapOp: one {id, number} entry per dimension, passed
        // reflectively to openOpLogPage.
        if (isUserNewAuditLog) {
            try {
                Method method = OlapAuditServiceHelper.LogPageParam.class.getMethod("setNewVersion", boolean.class);
                method.invoke(logPageParam, true);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new KDBizException(e.getMessage());
            }
            Map<String, List<Map<String, Object>>> newMemberMap = new HashMap<>(16);
            for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                String dimNumber = entry.getKey();
                String memberNumber = entry.getValue();
                Map<String, Object> memberInfoMap = new HashMap<>(16);
                Long memberId = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), dimNumber, memberNumber).getId();
                memberInfoMap.put("id", memberId);
                memberInfoMap.put("number", memberNumber);
                newMemberMap.put(dimNumber, Lists.newArrayList(memberInfoMap));
            }
            InvokeUtils.invokeStaticMethod("kd.epm.epbs.business.log.audit.OlapAuditServiceHelper",
                    "openOpLogPage",
                    new Object[]{getView(), getModelId(), newMemberMap, logPageParam});
        } else {
            OlapAuditServiceHelper.openOpLogPage(this.getView(), this.getModelId(), memberMap, logPageParam);
        }
    }

    /**
     * 格式为key:维度类型值，value：DimMember
     */
    public Map<String, DimMember> getDomainMaps(Cell selectCell) {
        // Keys are the member tree model name of each dimension. User-defined dimensions share
        // "bcm_userdefinedmembertree", so the lowercased dimension number is appended to keep them
        // apart, e.g. "UD1" gives "bcm_userdefinedmembertree_ud1".
        Map<String, DimMember> domainMap = new HashMap<>(16);
        List<IDimension> dimensions = new ArrayList<>(10);
        dimensions.addAll(selectCell.getDimensions());
        // Order matters: cell, then viewpoint, then page dimensions, so a later put with the same
        // key replaces an earlier one, and page members win over viewpoint and cell ones.
        dimensions.addAll(this.getSpreadModel().getFilter().getViewPointDomain().getDimensions());
        dimensions.addAll(this.getSpreadModel().getFilter().getPageDomain().getDimensions());
        for (IDimension dimension : dimensions) {
            // Dimensions without members are skipped, and only the first member of each dimension
            // is kept.
            if (dimension.getMembers() == null || dimension.getMembers().isEmpty()) {
                continue;
            }
            String number = dimension.getNumber();
            String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(number);
            if ("bcm_userdefinedmembertree".equals(memberTreemodelByNumber)) {
                domainMap.put(memberTreemodelByNumber+"_"+number.toLowerCase(Locale.ENGLISH), (DimMember) dimension.getMembers().get(0));
            }else{
                domainMap.put(memberTreemodelByNumber, (DimMember) dimension.getMembers().get(0));
            }
        }
        String modelnumber = this.getModelNumber();
        // Builds dimension number to (member number to member name) for every dimension of the
        // model, queried from bcm_dimension and read from MemberReader.
        Map<String, Map<String, String>> map = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number", new QFilter[] {qFilter});
        for (DynamicObject dim : dims) {
            Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dim.getString("number"), modelnumber);
            Map<String, String> numMap = new HashMap<>(16);
            for (IDNumberTreeNode node : nodes) {
                numMap.put(node.getNumber(), node.getName());
            }
            map.put(dim.getString("number"), numMap);
        }
        // The cell's own members are applied last, so they override every entry put above under
        // the same key.
        List<IDimMember> dimMembers = (List) selectCell.getUserObject("KEY_DIM_FLAG");
        if (dimMembers != null && !dimMembers.isEmpty()) {
            dimMembers.forEach(dimMember -> {
                String dimNumber = dimMember.getDimension().getNumber();
                String memberTreeModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
                // The name is set on the DimMember object held in the cell's user object, so the
                // cell's member list changes too.
                dimMember.setName(map.get(dimNumber).get(dimMember.getNumber()));
                if ("bcm_userdefinedmembertree".equals(memberTreeModel)) {
                    domainMap.put(memberTreeModel+"_"+dimNumber.toLowerCase(Locale.ENGLISH), (DimMember) dimMember);
                }else{
                    domainMap.put(memberTreeModel, (DimMember) dimMember);
                }
            });
        }
        return domainMap;
    }

    protected void afterLoadReport() {
        // 默认不处理
    }

    protected void afterLoadReport4WorkPaper() {
        // 默认不处理
    }

    /**
     * Sends one list of hide commands to the "report" spread. Filter and sort are always hidden.
     * The row and column hide and unhide items are hidden only when the template saves by
     * dimension. Cell history trace is hidden when auditing is off for the model's cube.
     */
    protected void hideContextMenuItem() {
        List<Map<String, Object>> menuItems = new ArrayList<>(10);
        menuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.filter,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                true));
        menuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.sort,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                true));
        menuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.hideRows,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        menuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.unhideRows,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        menuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.hideColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        menuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.unhideColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        if(!OlapEnhancementHelper.isCubeEnableAudit(getModelNumber())){
            menuItems.add(MapInitHelper.ofMap(
                    SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                    SpreadProperties.ContextMenuItemNamesEnum.cellHistoryDataTrace,
                    SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                    true));
        }
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", menuItems);
    }

    protected boolean isReportStyleShow() {
        return true;
    }

    @Override
    protected void refreshReport() {
        // Without an entity the refresh does nothing at all, not even the base refresh.
        if (noEntity()) return;
        // Dynamic deleted values are cleared before any refresh step, so the refresh does not
        // reuse them.
        clearCacheWhenRefreshReport();
        refreshClientRptValue();
        this.transOrgEcValue();
        // The base refresh runs after client values and organization values are prepared and
        // before the formula and member-group post-processing.
        super.refreshReport();
        ReportFormulaUtil.copyExcel(getSpreadModel(), getView().getService(IClientViewProxy.class), "report");
        ReportFormulaUtil.getMemberGroupCell(getSpreadModel());
        this.calculateNewrptinfoFormulas();
        // Modified is reset after the formula calculation, so the page reads as unmodified after a
        // refresh whatever that step changed.
        setModified(false);
        this.setICMemeberBackgroundColor();


        // Only when a "snapshotModel" entry exists in the thread cache are no-data rows and
        // columns cleared and the sequence column regenerated on the client.
        if (ThreadCache.exists("snapshotModel")) {
            AutoFloatLogicImpl.clearNoDataRC(getSpreadModel(), this);
            AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(getClientViewProxy(), "report"));
        }
        // 系统参数设置为不显示锁定单元格时，关闭锁定单元格显示
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isNotShowLockCell")) {
            SpreadClientInvoker.invokeShowLockCell(getClientViewProxy(), "report", false);
        }
    }

    private void clearCacheWhenRefreshReport() {
        // The area manager can be absent, so the clear is skipped then.
        if (this.getSpreadModel().getAreaManager() != null) {
            this.getSpreadModel().getAreaManager().clearDynaDelVals();
        }
    }
   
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
         cur = MemberReader.findEntityMemberById(this.getModelNumber(), this.getCurrentOrgInfo().p1).getCurrency();
      }
      // DC is translated by process member only when the filter holds a process; otherwise "DC" is
      // returned unchanged.
      if ("DC".equals(cur)) {
         String bp = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
         if (bp != null) {
            cur = TransMemberUtil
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
                     String bpnumber = StringUtils.isNotEmpty(comBpNum) ? comBpNum : c.getMemberFromUserObjectDimNumbers().get(DimTypesEnum.PROCESS.getNumber());
                     Pair<String, String> oac = TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(), entityId, bpnumber, "DC", 0L, 0L);
                     ((DimMember) m).setOriNumber(m.getNumber());
                     // The original DC number is kept through setOriNumber before the member is
                     // given the translated currency; the return ends only this member's lambda,
                     // and iteration continues with the cell's other members.
                     m.setNumber(oac.p2);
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


    /**
     * When the template does not save by dimension, the method returns at once, so neither the EXT
     * status handling nor the CM010 check runs.
     */
    public void abControlSpreadStyleMethod(Map<String, Object> spreadStyle){
        if (! getTemplateModel().isSaveByDim()){
            return;
        }
        getPageCache().put("KEY_MODEL_ID", getModelId() + "");
        String appid = getBizAppId();
        // Only the CM and RPT applications get cell locking and status styling; other applications
        // go straight to the EXT handling below.
        if (ApplicationTypeEnum.CM.getAppnum().equals(appid)|| ApplicationTypeEnum.RPT.getAppnum().equals(appid)) {
            ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
            // A null spreadStyle triggers the full lock evaluation; a non-null map only applies
            // editable styling through statusControl(false).
            if (spreadStyle == null) {
                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                // Once ENTITY is present, YEAR and PERIOD must also be present and numeric,
                // because they are parsed with toString and Long.parseLong.
                if (ids.get(DimTypesEnum.ENTITY) != null) {
                    DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()),
                            Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                    LockSheetLogic lo = new LockSheetLogic(this,ids,orgCurrency,isLeafNodeOfEntity(), isCSTE(), isCWPPortProcess(), isView(), isWithCwp());

                    SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(),getSpreadKey());
                    boolean isSetStyle = false;
                    // Editable path: the sheet is neither read-only by LockSheetLogic nor a source
                    // sheet.
                    if (!lo.checkIsOnlyRead() && !isSource()){
                        // The whole used range is unlocked first, so a previous lock does not
                        // survive when the report becomes editable again.
                        invoker.unlockCell(0, 0, getEffectiveSheet().getMaxRowCount(),getEffectiveSheet().getMaxColumnCount());
                        // 报表为提交或完成状态时锁定整个sheet
                        if (reportStyleHandle.isCommitOrCompleteForReport()) {
                            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
                            getPageCache().put(NOT_UNIT_SHEET_LOCK,"true");
                        } else if (getTemplateModel().isSaveByDim()) {
                            reportStyleHandle.statusControl(false, isWithCwp());
                            isSetStyle = true;
                        }
                        // Clearing "locksheet" tells later code that the sheet is editable. The
                        // read-only branch sets it to "true".
                        getPageCache().remove("locksheet");
                    }else{
                        if(isSource()){
                            // The source marker is stored on the sheet's user object so code that
                            // reads the sheet can tell the sheet came from a source.
                            getEffectiveSheet().getUserObject().put("issource", true);
                        }
                        reportStyleHandle.statusControl(true, isWithCwp());
                        // 锁定数据区域
                        lockDataAreaRange(invoker);
                        isSetStyle = true;
                        getPageCache().put("locksheet", "true");
                    }

                    // Only the committed or completed case leaves isSetStyle false; it gets
                    // read-only styling on top of the sheet lock.
                    if (!isSetStyle){
                        reportStyleHandle.statusControl(true, isWithCwp());

                    }

                }else{
                    reportStyleHandle.statusControl(false, isWithCwp());

                }
            }else{
                reportStyleHandle.statusControl(false, isWithCwp());
            }
        }
        EXTReportStyleHandle handle=new EXTReportStyleHandle(this);
        handle.statusControl();

        // With CM010 on, each cell is scanned for a "phasesubmitlocked" marker that carries a
        // group id.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM010")) {
            List<Long> psLockeds = new ArrayList<>(16);
            Sheet sheet = getEffectiveSheet();
            sheet.iteratorCells(cell -> {
                Object psLocked = cell.getUserObject().get("phasesubmitlocked");
                if (psLocked != null) {
                    Long grpid;
                    // The marker may be an Integer or a Long. An Integer such as 7 is widened to
                    // 7L, and any other type causes a ClassCastException.
                    if (psLocked instanceof Integer) {
                        grpid = (long) (int) ((Integer) psLocked);
                    } else {
                        grpid = (Long) psLocked;
                    }
                    psLockeds.add(grpid);
                }
            });
            // A single marked cell is enough to hide both the clear and copy-history buttons. When
            // no cell is marked, both are shown again.
            if (! psLockeds.isEmpty()) {
                setReportViewVisible(false, "allclean");
                setReportViewVisible(false, "btn_copyhis");
            } else {
                setReportViewVisible(true, "allclean");
                setReportViewVisible(true, "btn_copyhis");
            }
            psLockeds.clear();
        }

    }

    /**
     * 组织版本化只读控制
     */
    public boolean isReadOnlyByOrgVersioning() {
        // Any exception, including a missing scenario, year or period, makes the result false,
        // meaning not read-only.
        try {
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            long orgId = 0L;
            // When the form has no entity field, orgId stays 0 and the cache key becomes
            // "isReadOnlyByOrgVersioning0".
            if (properties.containsKey("bcm_entitymembertree")) {
                Object org = this.getModel().getValue("bcm_entitymembertree");
                if (org == null) {
                    return false;
                }
                orgId = ((DynamicObject)org).getLong("id");
            }

            // ThreadCache keeps one result per organization id per thread. Repeat calls skip the
            // query, the logging and the view update inside the lambda.
            return (Boolean)ThreadCache.get("isReadOnlyByOrgVersioning" + orgId, () -> {
                boolean isReadOnlyByOrgVersioning = false;
                // All four member fields must exist; otherwise the result is false.
                if (properties.containsKey("bcm_entitymembertree") && properties.containsKey("bcm_scenemembertree") && properties.containsKey("bcm_fymembertree") && properties.containsKey("bcm_periodmembertree")) {
                    DynamicObject org = (DynamicObject)this.getModel().getValue("bcm_entitymembertree");
                    if (org == null) {
                        return isReadOnlyByOrgVersioning;
                    } else {
                        // Loads the one selected organization together with its business-change
                        // and name-change records. The filter below works from these records.
                        DynamicObjectCollection orgTree = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf,copyfrom,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate", (new QFBuilder()).add("id", "=", org.getLong("id")).toArray());
                        DynamicObject scenario = (DynamicObject)this.getModel().getValue("bcm_scenemembertree");
                        DynamicObject year = (DynamicObject)this.getModel().getValue("bcm_fymembertree");
                        DynamicObject period = (DynamicObject)this.getModel().getValue("bcm_periodmembertree");
                        FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), scenario.getLong("id"), year.getString("number"), period.getLong("id"));
                        param.setFrom(FilterOrgStructParam.FROM_REPORT_SAME);
                        // The single-row collection is passed to the merge-structure filter. If it
                        // comes back empty, the organization is treated as read-only for this
                        // scenario, year and period.
                        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTree);
                        isReadOnlyByOrgVersioning = orgTree.isEmpty();
                        // A non-empty "num_threadtraceptint" parameter turns on debug logging. Its
                        // integer value is the stack-trace depth, and a non-integer value logs the
                        // parse exception instead.
                        String logPrint = ConfigServiceHelper.getStringParamNoModel("num_threadtraceptint");
                        int level;
                        if (isReadOnlyByOrgVersioning) {
                            if (StringUtils.isNotEmpty(logPrint)) {
                                try {
                                    level = Integer.parseInt(logPrint);
                                    this.log.debug("isReadOnlyByOrgVersioning:true" + org.getLong("id") + "\n" + ThrowableHelper.generateThreadStackTraceMessageInfo(level));
                                } catch (Exception e1) {
                                    this.log.debug("isReadOnlyByOrgVersioning:true\n" + e1);
                                }
                            }
                        } else if (StringUtils.isNotEmpty(logPrint)) {
                            try {
                                level = Integer.parseInt(logPrint);
                                this.log.debug("isReadOnlyByOrgVersioning:false" + org.getLong("id") + "\n" + ThrowableHelper.generateThreadStackTraceMessageInfo(level));
                            } catch (Exception e1) {
                                this.log.debug("isReadOnlyByOrgVersioning:false\n" + e1);
                            }
                        }

                        // The entity name check and the field refresh run only when the cached
                        // value is first computed.
                        this.checkEntityName(org);
                        this.getView().updateView("bcm_entitymembertree");
                        return isReadOnlyByOrgVersioning;
                    }
                } else {
                    return isReadOnlyByOrgVersioning;
                }
            });
        } catch (Exception e) {
            return false;
        }
    }



    protected void initBtnState() {
        // The task type stored in the page cache selects which report record decides the button
        // states.
        execBtnDisplayStrategy(getReportRecord(getPageCache().get("tasktype")));
    }


    /**
     *  按钮显示策略：按报表状态、组织、锁存档、期间参数及阶段状态控制按钮的显示与可用
     */
    private void execBtnDisplayStrategy(DynamicObject report) {
        setRPTEnable(false, "editdescription");
        // A missing report record is treated as unweaved, so the page gets the full editing button
        // set.
        ReportStatusEnum rptStatus = report == null ? ReportStatusEnum.UNWEAVE : ReportStatusEnum.getStatusEnumBy(report.getString("reportstatus"));
        // Read-only and usage-query templates only lose the attachment panel here. Their buttons
        // are still set by the status switch below.
        if(isOnlyReadTemplate() || isUsageQueryTemplate()){
            // 只读模板或使用查询模板禁用附件
            setRPTEnable(false, "attachmentpanelap");
        }else{
            // 其他模板启用操作按钮及附件
            setRPTEnable(true, "btn_complete", "btn_weaving", "btn_commit",
                    "btn_datacollect", "btn_checkupchk", "btn_convert", "attachmentpanelap");
        }

        // Each status shows its own buttons and hides the others explicitly, because buttons shown
        // for an earlier report may still be visible.
        switch (rptStatus) {
            case BACK:
            case WEAVING:
            case UNWEAVE: {
                if (isCsl()) {
                    // For CSL templates that save by dimension, btn_datacollect is simply not
                    // shown; it is not hidden.
                    if(getTemplateModel().isSaveByDim()){
                        visibleBtn("btn_save", "btn_complete",
                                "btn_refresh", "allclean", "btn_allclean", "btn_export", "btn_import");
                    }else{
                        visibleBtn("btn_save", "btn_complete",
                                "btn_refresh", "allclean", "btn_allclean", "btn_export",  "btn_import",
                                "btn_datacollect");
                    }

                }else if (isCSTE()) {
                    visibleBtn("btn_save", "btn_complete",
                            "btn_refresh", "allclean", "btn_allclean", "btn_export",  "btn_import");
                } else {
                    visibleBtn("btn_save", "btn_complete",
                            "btn_calculate", "btn_datacollect", "allclean", "btn_allclean");
                }

                visibleBtn("btn_ybcarried", "btn_copyhis");
                // The extended-merge button follows a global parameter and appears only in the
                // editable states.
                if (ConfigServiceHelper.getGlobalBoolParam("isSupExtMerge")) {
                    visibleBtn("btn_mergeext");
                }else{
                    hideBtn("btn_mergeext");
                }
                // Flow buttons are hidden while the report is still editable.
                hideBtn("btn_weaving", "btn_commit", "btn_back");
            }
            break;
            // A completed report can only be sent back to weaving or committed, so every editing
            // button is hidden.
            case COMPLETE:
                setRPTEnable(false, "attachmentpanelap");
                visibleBtn("btn_weaving", "btn_commit", "btn_export", "btn_import");
                if(isCsl()){
                    hideBtn("btn_save", "btn_complete", "btn_back",
                            "btn_copyhis",  "btn_refresh", "allclean", "btn_allclean",
                            "btn_datacollect",  "btn_ybcarried");
                }else {
                    hideBtn("btn_save", "btn_complete", "btn_back",
                            "btn_calculate", "btn_copyhis", "btn_datacollect",
                            "allclean", "btn_allclean",   "btn_ybcarried");
                }
                hideBtn("btn_mergeext");
                break;
            // A committed report keeps only the back action plus export and import.
            case COMMIT:
                setRPTEnable(false, "attachmentpanelap");
                visibleBtn("btn_back", "btn_export", "btn_import");

                if(isCsl()){
                    hideBtn("btn_save", "btn_weaving", "btn_complete",
                            "btn_commit", "btn_copyhis", "btn_refresh", "allclean", "btn_allclean", "btn_datacollect"
                            ,  "btn_ybcarried");
                }else {
                    hideBtn("btn_save", "btn_weaving", "btn_complete",
                            "btn_commit", "btn_copyhis", "btn_calculate", "btn_datacollect", "allclean", "btn_allclean","btn_ybcarried");
                }

                hideBtn("btn_mergeext");
                break;
            default:
                break;
        }
        // CSL模板或叶子组织显示转换按钮
        boolean isLeafNode = isLeafNodeOfEntity();
        // The convert button is visible for CSL templates or leaf organizations, and hidden
        // otherwise.
        setReportViewVisible(isCsl() || isLeafNode, "btn_convert");
        // 叶子组织隐藏合并汇总按钮
        if (isLeafNode) {
            hideBtn("btn_mergesum");
        }

        // From here on, the checks only hide buttons or disable the attachment panel. Nothing
        // below shows a button again, so a lock found later always wins.
        hideLinkQueryBtn();
        hideBtnByVersionOrg();
        Map<DimTypesEnum, Object> idParam = getCurrentReportCommonParam("id");
        // These casts unbox the map values, so each id must be stored as a Long.
        long yearId = (long) idParam.get(DimTypesEnum.YEAR);
        long periodId = (long) idParam.get(DimTypesEnum.PERIOD);
        long scenarioId = (long) idParam.get(DimTypesEnum.SCENARIO);
        long orgId = (long) idParam.get(DimTypesEnum.ENTITY);
        //判断场景/期间是否锁存档
        boolean lockArchive = StageServiceHelper.isLockArchive(getModelId(), scenarioId, yearId, periodId);
        // A locked archive returns early, which skips the CM012 and currency-stage checks.
        if (lockArchive) {
            setRPTEnable(false, "attachmentpanelap");
            return;
        }

        // 参数CM012为是且期间不可保存时，禁用附件
        if(ConfigServiceHelper.getBoolParam(getModelId(), "CM012") && checkPeriodCanNotSave()) {
            setRPTEnable(false, "attachmentpanelap");
            return;
        }

        //判断报表币种所属的阶段是否处于 提交或者锁定存档状态
        Map<DimTypesEnum, Object> numberParam = getCurrentReportCommonParam("number");
        String currencyNum = (String) numberParam.get(DimTypesEnum.CURRENCY);
        McStatus mcStatus = McStatus.getMcStatus(getModelId(),orgId,scenarioId,yearId,periodId);
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(getModelId(), orgId);
        String orgCurrency = entity.getCurrency();
        Map<String, Long> tmpNum2Stages = ReportServiceHelper.getTmpDisStages(getModelId(),scenarioId, Sets.newHashSet(getTemplateModel().getNumber()));
        Table<String, String, Set<Long>> org2CY2stageIds = ReportServiceHelper.getCommitOrAchiveStages(getModelId(), scenarioId, yearId, periodId, Sets.newHashSet(entity.getNumber()));
        // EC, DC or the organization's own currency is judged by the main flow status; any other
        // currency is judged by the PC flow status.
        if(CurrencyEnum.EC.number.equals(currencyNum)||CurrencyEnum.DC.number.equals(currencyNum)||StringUtil.equals(currencyNum,orgCurrency)){
            if(mcStatus.getFlow().isArchive()||mcStatus.getFlow().isSubmit()){
                setRPTEnable(false, "attachmentpanelap");
            }else{
                // Stage ids are looked up by organization number and organization currency.
                // Editing buttons are hidden when one of them is a stage of this template; for
                // example, committed stages {3,5} and template stage 5 give a match.
                Set<Long> stageIds = org2CY2stageIds.get(entity.getNumber(), orgCurrency);
                if (stageIds != null){
                    //本位币阶段是提交或者锁存档状态
                    boolean isStageDataLock = stageIds.stream().anyMatch(s -> tmpNum2Stages.values().contains(s));
                    if (isStageDataLock){
                        hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit"
                                , "btn_back", "btn_calculate", "btn_datacollect", "allclean", "btn_allclean","btn_ybcarried");
                    }
                }
            }
        }else{
            if(mcStatus.getPcFlow().isArchive()||mcStatus.getPcFlow().isSubmit()){
                setRPTEnable(false, "attachmentpanelap");
            }else{
                // Same stage test as above, but keyed by the report currency instead of the
                // organization currency.
                Set<Long> stageIds = org2CY2stageIds.get(entity.getNumber(), currencyNum);
                if (stageIds != null) {
                    //报表币种阶段是提交或者锁存档状态
                    boolean isStageDataLock = stageIds.stream().anyMatch(s -> tmpNum2Stages.values().contains(s));
                    if (isStageDataLock){
                        hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit"
                                , "btn_back", "btn_calculate", "btn_datacollect", "allclean", "btn_allclean","btn_ybcarried");
                    }
                }
            }
        }
    }

    /**
     * 组织被引用锁定时隐藏编辑类按钮
     */
    private void hideBtnByVersionOrg() {
        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        long yearId = (long) idparam.get(DimTypesEnum.YEAR);
        long periodId = (long) idparam.get(DimTypesEnum.PERIOD);
        long sceneId = (long) idparam.get(DimTypesEnum.SCENARIO);
        long orgId = (long) idparam.get(DimTypesEnum.ENTITY);
        // An organization locked by a quote loses every editing and data-changing button,
        // including convert and copy history.
        boolean isVersionOrg = MergeControlHelper.isQuoteLocked(getModelId(), sceneId, yearId, periodId, orgId);
        if(isVersionOrg) {
            hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit",
                    "btn_calculate", "btn_datacollect", "allclean", "btn_allclean","btn_checkupchk",
                    "btn_ybcarried","btn_convert","btn_copyhis","btn_extdata2olap");
        }
    }


    /**
     * 关联查询按钮的控制
     */
    protected void hideLinkQueryBtn() {
        // 是否支持新的单据关联查询
        if (supportNewLink) {
            // With the new link query supported, the old per-ledger link buttons are hidden;
            // otherwise the combined linkquery button is hidden.
            hideBtn("linkgl", "linkdetailaccount", "linkcashflow");
        } else {
            hideBtn("linkquery");
        }
    }

    protected void hideBtn(String... ctlKeys) {
        // 隐藏保存按钮时标记不可保存
        if(Arrays.stream(ctlKeys).anyMatch(c-> c.equals("btn_save"))){
            // "notSave" marks the page as not savable while btn_save is hidden. Because hide and
            // show calls can alternate, the last call decides the state of the flag.
            getPageCache().put("notSave","0");
        }
        setReportViewVisible(false, ctlKeys);
    }

    protected void visibleBtn(String... ctlKeys) {
        // 显示保存按钮时清除不可保存标记
        if(Arrays.stream(ctlKeys).anyMatch(c-> c.equals("btn_save"))){
            // Showing btn_save removes the "notSave" marker so the page counts as savable again.
            getPageCache().remove("notSave");
        }
        setReportViewVisible(true, ctlKeys);
    }

    /**
     * Always true here, whatever the "notSave" page-cache flag says.
     */
    public boolean isCanSave() {
        return true;
    } // 是否校验报表是否有改变

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Both process-type parameters are read before branching, because resetFormShowParameter
        // needs the earlier saved type to decide whether to restore it.
        Object beforeType =  getView().getFormShowParameter().getCustomParam("before_processtype");
        Object type =  getView().getFormShowParameter().getCustomParam("processtype");
        // The shortcut combo is handled first, so the member-picker branch below never sees this
        // property.
        if ("shortcut_select".equals(e.getProperty().getName())) {
            String newvalue = (String) e.getChangeSet()[0].getNewValue();
            // The access state is adjusted for the new scheme number before the auto-save
            // decision, so it already holds on both paths.
            resetFormShowParameter(beforeType,type,newvalue);
            // When unsaved data must be offered for saving, the scheme is not loaded here. Loading
            // is left to whatever handles the shortcutchgcallback confirmation.
            if (needAutoSave() && !checkPeriodCanNotSave() && !isWorkPaperTemplate()) {// 明细工作底稿 不需要自动保存
                String oldvalue = (String) e.getChangeSet()[0].getOldValue();
                // Stored as "new;old", e.g. new "S1" and old "S2" give "S1;S2", so the callback
                // can either apply or roll back the switch.
                getPageCache().put("shortcutchangevalue", newvalue + ';' + oldvalue);
                this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin",
                    new Object[0]), "shortcutchgcallback");
            } else {
                // Without a pending save, the scheme is applied at once, with a full refresh.
                loadReportDataSelectScheme(newvalue, true);
            }
        } else if (!"spreadf7type".equals(e.getProperty().getName()) && !this.isTrueFlagInCache("isIgnoreChangeSaved") && isModified() && !isWorkPaperTemplate()
                && !"attachmenttype".equals(e.getProperty().getName())) {
            // Reaching this branch means the data is modified and no isIgnoreChangeSaved flag is
            // set. It also means the field is neither spreadf7type nor attachmenttype and the
            // template is not a detail working paper. In that case the page-member handling below
            // does not run.
            if (e.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
                DynamicObject newMember = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newMember == null) {
                    newMember = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    getModel().setValue(e.getProperty().getName(), newMember.get("id"));
                }
            }
        }
        else if (checkControlKeyPrefix(this.getView(), e.getProperty().getName()) && !e.getProperty().getName().endsWith("_id")){
            // Only page-dimension picker controls reach here. Their "_id" companion properties are
            // excluded, so each change is handled once.
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
            String propname = e.getProperty().getName();
            if (member != null) {
                // Marks the control with its own name. loadReportDataSelectScheme skips any
                // control whose ThreadCache entry equals its key, so a scheme applied during this
                // request keeps the member just chosen.
                ThreadCache.put(propname,propname);
                // Page dimensions and the template version are captured before the change, so the
                // version comparison and checkPeriodAndScene later work against the previous
                // state.
                List<IDimension> pageDimensions = this.getSpreadModel().getFilter().getPageDomain().getDimensions(); //当前页面上的维度
                BigDecimal versionNumber = this.getTemplateModel().getVersionNumber();
                // A process or audit-trail member change can switch the access type in the same
                // way a shortcut scheme number does.
                if("bcm_processmembertree".equals(propname) || "bcm_audittrialmembertree".equals(propname)){
                    resetFormShowParameter(beforeType,type,member.getString("number"));
                }
                // A scenario change may move the period to the scenario's first period before the
                // model is rebuilt, so the rebuild sees the matching pair.
                changeSceneAndPeriod(member, propname);
                // 重新构造Model
                if (this.isReportPropertyChanged(propname) || isWorkPaperTemplate()) {
                    boolean result = this.reInitModel();
                    // 重新构造失败时还原原值
                    if (!result) {
                        // A failed rebuild (no usable template, or the same report under checkRep)
                        // writes the old member back through the model.
                        member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                        getModel().setValue(e.getProperty().getName(), member.get("id"));
                    }
                }
                if ("bcm_periodmembertree".equals(propname) || "bcm_fymembertree".equals(propname)) {
                    // Effectiveness is checked against the year, period and scenario ids the
                    // report currently holds, after any rebuild above.
                    boolean isEffect = checkEffivePeriod(); // 检查当前组织在所选期间是否生效
                    if (!isEffect) {
                        if (isWorkPaperTemplate()) { // 底稿模型暂不做处理
                            // A detail working paper keeps the new period without a notice or
                            // restore, and skips the rest of the handling, including
                            // forcePushCache.
                            return ;
                        }
                        this.getView().showTipNotification(
                                ResManager.loadKDString("当前组织在所选财年期间未生效。", "MultiTabWorkPaperPlugin_2", "fi-bcm-formplugin", new Object[0]));
                        member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                        // beginInit/endInit around a direct data-entity write restores the old
                        // member without raising another change event. setDataChanged(false) keeps
                        // the revert from counting as an edit.
                        getModel().beginInit();
                        getModel().setDataChanged(false);
                        getModel().getDataEntity().set(e.getProperty().getName(), member); // 还原值，不会触发事件
                        getView().updateView(propname);
                        getModel().endInit();
                        return;
                    }
                }
                // The view filter is remembered for the member the user picked, before any re-read
                // from the model.
                this.rememberPageViewDimFilter(e.getProperty().getName(), convertDyna2Map(member));
                if(!this.isVarDimension(propname)) {
                    // The member is re-read from the model because a restore or
                    // changeSceneAndPeriod may have altered it. Variable dimensions are not pushed
                    // into the spread filter.
                    member = (DynamicObject)this.getValue(e.getProperty().getName());
                    this.setDynaFilter2SpreadFilter(member);
                }
                // 明细底稿切换期间时不需要重新加载
                if (!isWorkPaperTemplate() && ("bcm_periodmembertree".equals(propname) || "bcm_fymembertree".equals(propname))) {
                    // If the period or year change moved the template to another version, the
                    // report is rebuilt from the postman instead of being refreshed, and the
                    // method returns early.
                    BigDecimal newVersionNumber = this.getTemplateModel().getVersionNumber();
                    if (!newVersionNumber.equals(versionNumber)) {
                        // The postman travels serialized in the form parameters, and a missing one
                        // stops the change with an exception.
                        String postmanSerial = (String) this.getFormCustomParam("reportpostman");
                        if (StringUtils.isEmpty(postmanSerial)) {
                            throw new KDBizException("not found ReportPostman Info!");
                        }
                        AbstractReportPostman postman = (AbstractReportPostman) this.deSerializedBytes(postmanSerial);
                        // After the re-read above, the id is the model's current period or year
                        // member, and it updates only the matching postman key.
                        Long mId = (Long) member.get("id");
                        if ("bcm_periodmembertree".equals(propname)){
                            postman.setPeriodPK(mId);
                        }
                        if ("bcm_fymembertree".equals(propname)){
                            postman.setYearPK(mId);
                        }
                        // The steps run in order (clear, collect from the updated postman, derive
                        // the filter info), so the common dimensions reflect the new period or
                        // year before loading.
                        this.clearCommonDimensionInfo();
                        this.collectCommonDimensionInfo(postman);
                        this.getCommonFilterDimensionInfo();

                        // Throws if the new version's period or scenario picker lacks the member
                        // the page showed before the change.
                        this.checkPeriodAndScene(pageDimensions);

                        this.loadReport();
                        // The updated postman is saved back, so the next change starts from the
                        // new period or year.
                        this.getView().getFormShowParameter().setCustomParam("reportpostman", toByteSerialized(postman));
                        this.destory();

                        return;
                    }
                }
                // For these dimensions the shortcut combo is rebuilt while matchpcscheme is set in
                // ThreadCache. The flag exists only for the duration of that call.
                if ("bcm_processmembertree".equals(propname)|| "bcm_audittrialmembertree".equals(propname) || "bcm_currencymembertree".equals(propname)|| propname.startsWith("bcm_userdefinedmembertree")) {
                    ThreadCache.put("matchpcscheme",true);
                    this.initShortcutSelectCombo();
                    ThreadCache.remove("matchpcscheme");
                }
                // The schema is reloaded only when the report or template may have changed, or for
                // detail working papers.
                if (this.isWorkPaperTemplate() || this.isReportPropertyChanged(propname)) {
                    reloadReportSchema();
                }
                this.refreshReport();
                // Entity, year, period and currency changes reset all buttons. Audit-trail and
                // process changes only affect the save button's writability.
                if("bcm_entitymembertree".equals(propname) || "bcm_fymembertree".equals( propname) ||
                    "bcm_periodmembertree".equals(propname) || "bcm_currencymembertree".equals(propname)) {
                    this.initBtnState();
                } else if("bcm_audittrialmembertree".equals(propname) || "bcm_processmembertree".equals(propname)){
                    this.setSaveBtnEnabe();
                }
                // 批注信息需要更新
                this.intWeaveInfo();

                this.changeDataUnitDisplay();

                // Client values and styles are pushed only when an entity is present. Detail
                // working papers skip the value push.
                if (!this.noEntity()) {
                    if (!this.isWorkPaperTemplate()) {
                        this.updateClientSpreadValues();
                    }
                    this.callBackControlSpreadStyle(null);
                }
                if (DimEntityNumEnum.ENTITY.getEntityNum().equals(propname)) {
                    this.setPageComponentEnable();
                }
            }
            else {
                // A cleared picker is set back to its old member directly on the data entity, with
                // no further processing.
                member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                this.getModel().getDataEntity().set(e.getProperty().getName(), member);
            }
            // The ignore flag is removed only in the member-picker branch.
            removeCache("isIgnoreChangeSaved");
        }
        // Runs on every path except the early returns for an ineffective period and for a version
        // reload.
        this.forcePushCache();
    }

    /**
     * Acts only on a scenario change when the period is on the page. Taking the first sceneperiod
     * entry's fbasedataid id inside beginInit/endInit updates the period without a period change
     * event.
     */
    protected void changeSceneAndPeriod(DynamicObject member, String propname) {
        if ("bcm_scenemembertree".equals(propname)) {
            if (checkPeriodInPage()) {
                this.getModel().beginInit();
                if (member != null && member.get("sceneperiod") instanceof DynamicObjectCollection && (!((DynamicObjectCollection) member.get("sceneperiod")).isEmpty())) {
                    Long periodid = ((DynamicObjectCollection) member.get("sceneperiod")).get(0).getDynamicObject("fbasedataid").getLong("id");
                    this.getModel().setValue("bcm_periodmembertree", periodid);
                    this.getView().updateView("bcm_periodmembertree");
                }
                this.getModel().endInit();
            }
        }
    }

    /**
     * Switches processtype to "cste" for the CSTE/EntityInput combination. Example: the scheme
     * number is "CSTE", the audit-trail member is "EntityInput" and the entity is not a leaf. The
     * first switch saves the previous type in before_processtype. Any other value restores that
     * saved type, which is never cleared here, so every restore uses the first saved type.
     */
    private void resetFormShowParameter(Object beforeType,Object type,String numOrEntity){
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair =
            getCurrentReportCommonParam4Pair();
        // The entity is looked up by the current report entity id and is used only for the leaf
        // test.
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(getModelNumber(),
            currentReportCommonParam4Pair.get(DimTypesEnum.ENTITY.getNumber()).p1);
        DynamicObject audObj = null;
        // Audit-trail and process members count only when the form has that field and the
        // dimension is not on rows or columns. Otherwise they count as an empty number.
        if(this.getModel().getDataEntityType().getProperties().containsKey("bcm_audittrialmembertree")){
            audObj = isOnRowOrColDim(DimTypesEnum.AUDITTRIAL.getNumber()) ? null
                : (DynamicObject) this.getModel().getValue("bcm_audittrialmembertree");
        }
        String audNumber = audObj == null ? "" : audObj.getString("number");
        DynamicObject processObj = isOnRowOrColDim(DimTypesEnum.PROCESS.getNumber()) ?
            null : (DynamicObject) this.getModel().getValue("bcm_processmembertree");
        String processNumber = processObj == null ? "" : processObj.getString("number");
        if("CSTE#EntityInput".equals(numOrEntity) || ("CSTE".equalsIgnoreCase(numOrEntity) && "EntityInput".equals(audNumber) && !entity.isLeaf())
            || ("EntityInput".equalsIgnoreCase(numOrEntity) && "CSTE".equals(processNumber) && !entity.isLeaf())){
            if (beforeType == null) {
                getView().getFormShowParameter().setCustomParam("before_processtype",type);
            }
            getView().getFormShowParameter().setCustomParam("processtype","cste");
        } else {// 非存过程方案时恢复原来的访问状态
            if (beforeType != null) {
                getView().getFormShowParameter().setCustomParam("processtype",beforeType);
            }
        }
        // Stores the changed parameters so they persist for later requests on this view.
        getView().cacheFormShowParameter();
    }

    /**
     * Collects the first member number of the Period and Scenario page dimensions captured before
     * the change. Each template page entry that has members, except year, is then checked against
     * the member numbers its picker now offers. Only a missing period or scenario member throws.
     * Other dimensions are looked up but never rejected.
     */
    private void checkPeriodAndScene(List<IDimension> dimensions){
        Set<String> excludedDims = new HashSet<>();
        excludedDims.add("bcm_fymembertree");
        String period = "Period";
        String scenario = "Scenario";
        Map<String,String> maps = new HashMap<>(16);
        for (IDimension dimension : dimensions) {
            IDimMember dimMember = dimension.getMembers().get(0);
            if (period.equals(dimMember.getDimension().getNumber()) || scenario.equals(dimMember.getDimension().getNumber())) {
                maps.put(dimMember.getDimension().getNumber(),dimMember.getNumber());
            }
        }

        for (PageDimensionEntry e : this.getTemplateModel().getPageDimensionEntries()) {
            List<Member> members = e.getMembers();
            if (members != null && !members.isEmpty()) {
                String entityNum = e.getDimension().getMemberEntityNumber();
                if (excludedDims.contains(entityNum)){
                    continue;
                }
                Member m = members.get(0);
                String oldDimMemberNum = maps.get(m.getDimension().getNumber());
                String ctrlKey = sugarF7Key(entityNum,e.getDimension().getNumber());
                Set<String> allMembers = this.getAllMemberNumbers(ctrlKey);
                if (!allMembers.contains(oldDimMemberNum) && (entityNum.equals("bcm_periodmembertree") || entityNum.equals("bcm_scenemembertree") )) {
                    throw new KDBizException(ResManager.loadKDString("该版本在当前情景或期间不存在。", "AbstractMultiReportPlugin_832",
                            "fi-bcm-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Queries the organisation tree for the report's current model, scheme, scenario, year and
     * period. It returns true only if the current organisation id is a node in that tree. The
     * lambda adds the currency number and name to each node's data.
     */
    protected boolean checkEffivePeriod() {
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        long yearid = (Long) idMap.get(DimTypesEnum.YEAR);
        long periodid = (Long) idMap.get(DimTypesEnum.PERIOD);
        long sceneId = (Long) idMap.get(DimTypesEnum.SCENARIO);
        Map<Long, MemberTreeNode> orgCache = TreeStructureServiceHelper.getOrgInYearAndPeriod(this.getModelId(), this.getSchemeId(), sceneId, yearid, periodid,
                Pair.onePair(() -> "currency.number, currency.name, simplename,", obj -> {
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("currency.name", obj.getString("currency.name"));
                    map.put("currency.number", obj.getString("currency.number"));
                    return map;
                }));
        MemberTreeNode currentOrgNode = orgCache.get(getCurrentOrgInfo().p1);
        if (currentOrgNode == null) {
            return false;
        }
        return true;
    }

    /**
     * 自动加载，快捷选择
     *
     * @param combine 当前快捷选择下的项
     * @param isRefresh 是否需要刷新数据
     */
    protected String loadReportDataSelectScheme(String combine, boolean isRefresh) {
        if ("custom".equals(combine)) {
            return "custom";
        }
        ReportDataSelectScheme rdss = getAndFilterReportDataSelectScheme();
        if (rdss == null) {
            return "custom";
        }
        Map<String, SimpleIDNumberTreeNode> details = null;
        if(StringUtils.isNotEmpty(combine)){
            details = rdss.searchTreeNodeSchemeByNumber(combine);
        } else {
            // 自动匹配并带出多维度
            ReportDataScheme scheme = (ReportDataScheme) rdss.searchSchemeByFilter(getRealOrgInfo().p1, getSpreadModel().getFilter());
            if(scheme != null){
                details = scheme.getTreeNodeSchemeDetails();
                combine = scheme.getNumber();
            }
        }
        if (details != null && !details.isEmpty()) {
            DynamicObject dy = getModel().getDataEntity();
            details.forEach((k, v) -> {
                // Detail keys are mapped to control keys. Controls marked in ThreadCache by
                // propertyChanged, and keys the form does not have, are skipped.
                String realKey = ReportDataSelectScheme.getCtrlKey(k);
                if ((ThreadCache.get(realKey) == null || !ThreadCache.get(realKey).toString().equals(realKey))
                    && dy.getDynamicObjectType().getProperty(realKey) != null) {
                    DynamicObject periodDyo = null;
                    if(getModel().getDataEntityType().getProperties().containsKey("bcm_periodmembertree")
                        && getModel().getValue("bcm_periodmembertree") != null){
                        periodDyo = (DynamicObject)getModel().getValue("bcm_periodmembertree") ;
                    }
                    // The current period member is passed along with each detail, so the spread
                    // filter is set in the context of that period.
                    ReportDataSchemeUtil.setIDNumberTreeNodeFilter2SpreadFilter(getSpreadModel(), v, periodDyo);
                    // Written directly to the data entity, which raises no change event.
                    // updateView then shows the new member.
                    dy.set(realKey, ReportDataScheme.queryDynamicObjectById(v));
                    getView().updateView(realKey);
                    rememberPageViewDimFilter(realKey, ReportDataSchemeUtil.convertDyna2Map(v));
                }
            });
            // A new report or template is picked up once, after all details are applied, and the
            // schema is reloaded only if the rebuild succeeded.
            if (reInitModel()) {
                reloadReportSchema();
            }
            // The cached page member list is reset because several page members may have changed
            // at once.
            getSpreadModel().getFilter().getPageDomain().resetCachedMemberList();
            this.initBtnState();
            this.setSaveBtnEnabe();

            if (isRefresh) {
                refreshReport();
                changeDataUnitDisplay();
                this.updateClientSpreadValues();
                this.callBackControlSpreadStyle(null);
            }
            return combine;
        }
        return combine;
    }

    /**
     * For a normal report with an entity, save is disabled when the audit-trail dimension is on
     * rows or columns and EffectCombChecker says its member cannot be written.
     */
    protected void setSaveBtnEnabe(){
        if (isNormal() && !noEntity()) {
            boolean existAuditTrailDimension = isExistAuditTrailDimension(); // 审计试图维度 是否在行列上
            Map<String, Pair<Long, String>> pageViewMemberMap = this.getPageViewMember();
            String auditTrailMemberNumber = pageViewMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null ?
                    pageViewMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber()).p2 : "";
            EffectCombChecker ecc = new EffectCombChecker(this.getModelId());
            if (!ecc.checkAtCanWrite(auditTrailMemberNumber) && existAuditTrailDimension) {
                this.setRPTEnable(false, "btn_save");
            } else {
                this.setRPTEnable(true, "btn_save");
            }
        }
        // Runs after the audit-trail check and sets btn_save again, together with the other
        // toolbar buttons, from the organisation read-only permission. A read-only template then
        // disables save once more.
        setRPTEnable(!isOnlyRead(), "btn_save", "btn_complete", "btn_checkupchk",
                "btn_convert", "btn_datacollect", "btn_mergesum", "btn_extdata2olap", "execcalculate"); // 底稿工具栏按钮
        if(!isOnlyRead() && this.getTemplateModel().getIsOnlyRead()){ // 模板只读时禁用保存
            setRPTEnable(!this.getTemplateModel().getIsOnlyRead(), "btn_save");
        }
    }

    protected boolean isOnlyRead() {
        boolean isOnlyRead = false;
        // Read-only holds only when orgpermvalue equals the string form of PermEnum.READONLY's
        // value. A missing parameter means editable.
        String orgPermValue = (String) this.getView().getFormShowParameter().getCustomParam("orgpermvalue");
        if (String.valueOf(PermEnum.READONLY.getValue()).equals(orgPermValue)) {
            isOnlyRead = true;
        }
        return isOnlyRead;
    }

    /**
     * 当前底稿模型是不是明细表模式 如果是明细表 比较复杂 需要兼容
     */
    protected boolean isWorkPaperTemplate() {
        // A template with no type is never treated as a detail working paper. Otherwise the type
        // must equal the MSN type.
        if(this.getTemplateModel().getTemplateType() == null){
            return false;
        }
        return this.getTemplateModel().getTemplateType().intValue() == TemplateTypeEnum.MSN.getType();
    }

    @Override
    protected boolean isFromQuery() {
        // Only the processtype value "query" counts. resetFormShowParameter can change that
        // parameter during the session.
        String processType = (String) this.getView().getFormShowParameter().getCustomParam("processtype");
        if ("query".equals(processType)) {
            return true;
        }
        return false;
    }

    protected boolean isFromCHKReport() {
        // Any non-null isFromCHKReport parameter counts, whatever its value.
        return this.getFormCustomParam("isFromCHKReport") != null;
    }

    protected boolean isFromEasyWorkBench() {
        // Always false here. Subclasses can override it to report that origin.
        return false;
    }

    /**
     * Builds a one-member dimension from the picked member. In the page domain it replaces the
     * page dimension. In the filter domain it also sets the member id and a parent_son number,
     * e.g. parent "P1" and number "C1" give "P1_C1". A dimension in neither domain leaves the
     * filter unchanged.
     */
    private void setDynaFilter2SpreadFilter(DynamicObject member) {
        IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
        IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
        dim.addMember(m);
        if (getSpreadModel().getFilter().getPageDomain().containsDimension(dim)) {
            // On a scenario change the current period member is pushed into the page domain first,
            // because changeSceneAndPeriod may have just moved it.
            if(dim.getNumber().equals(DimTypesEnum.SCENARIO.getNumber())
                && getModel().getDataEntityType().getProperties().containsKey("bcm_periodmembertree")
                && getModel().getValue("bcm_periodmembertree") != null){// 切换情景时 期间有变化 需要整合到浏览容器中
                DynamicObject pmember = (DynamicObject) getModel().getValue("bcm_periodmembertree") ;
                IDimension pdim = ObjectConvertUtils.toIDimension(pmember.getDynamicObject("dimension"));
                IDimMember pm = ObjectConvertUtils.toDimMember(pmember, pdim);
                pdim.addMember(pm);
                getSpreadModel().getFilter().changePageDim(pdim);
            }
            getSpreadModel().getFilter().changePageDim(dim);
        }
        else if (getSpreadModel().getFilter().getFilterDomain().containsDimension(dim)) {
            ((DimMember) m).setId(member.getLong("id"));
            if (member.get("parent") != null) {
                ((DimMember) m).setPar_SonNum(member.getString("parent.number") + '_' + member.getString("number"));
            }
            // After the filter dimension changes, LinkReportUtil updates the row and column system
            // values in the spread model.
            getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());
            LinkReportUtil.changeRCSysValue(dim, getSpreadModel());
        }
    }

    /**
     * 根据过渡容器信息重新加载Model
     */
    private boolean reInitModel() {
        // The report record is found from the current common filter. With no record, the report id
        // is cleared and a template is chosen by setRightTempalteId (except for detail working
        // papers), and false is returned if none fits. With a record, its report and template ids
        // are taken.
        DynamicObject report = queryReportRecord(this.commonFilterMap(), "id,template.id");
        ReportTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (report == null) {
            tabInfo.setReportId(null);
            if (!isWorkPaperTemplate()) {// 明细的工作底稿不处理
                boolean result = setRightTempalteId(tabInfo);
                if (!result) {
                    return false;
                }
            }
        } else {
            if (checkRep) {
                if (tabInfo.getReportId() != null && report.getString("id").equals(tabInfo.getReportId().toString())) {
                    return false;
                }
            }
            tabInfo.setReportId(report.getLong("id"));
            tabInfo.setTemplateId(report.getLong("template.id"));
        }

        // Forced lookup of the tab model for the chosen ids, followed by correctModelFilter,
        // before the browsing filter replaces the model's own.
        ReportTabModel tabModel = cacheService.getReportModelByForce(tabInfo);
        correctModelFilter(tabModel);
        // 用当前浏览状态容器替换掉模型容器
        tabModel.getSpreadModel().setFilter(getSpreadModel().getFilter());
        // Each filter dimension is applied again against the new spread model, so its row and
        // column system values match the current members.
        for (IDimension member : getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
            tabModel.getSpreadModel().getFilter().changeFilterDim(member, tabModel.getSpreadModel());
            LinkReportUtil.changeRCSysValue(member, tabModel.getSpreadModel());
        }
        // The template and spread fields are swapped before caching, so the cached tab model and
        // tab manager hold the rebuilt state.
        this.template = tabModel.getTemplateModel();
        this.spread = tabModel.getSpreadModel();
        currTabModel = tabModel;
        cacheCurrentTabModel();
        cacherReportTabManager();
        return true;
    }
	
	/**
	 * 修正模型过滤
	 */
	private void correctModelFilter(ReportTabModel tabModel){
		// Collects the dimension numbers the tab's template declares: page dimensions come from
		// both page entries and page property entries, and viewpoint dimensions from viewpoint
		// entries.
		List<String> pDims = new ArrayList<>(16);
		List<String> vDims = new ArrayList<>(16);
		for(PageDimensionEntry pageDimensionEntry : tabModel.getTemplateModel().getPageDimensionEntries()){
			pDims.add(pageDimensionEntry.getDimension().getNumber());
		}
		for(ViewPointDimensionEntry viewPointDimensionEntry : tabModel.getTemplateModel().getViewPointDimensionEntries()){
			vDims.add(viewPointDimensionEntry.getDimension().getNumber());
		}
		for(PageDimPropEntry pagePropEntry : tabModel.getTemplateModel().getPagePropEntries()){
			pDims.add(pagePropEntry.getDimension().getNumber());
		}
		//系统缓存过滤
		//视点
		List<IDimension> VPDimensions = getSpreadModel().getFilter().getViewPointDomain().getDimensions();
		// Viewpoint dimensions that the template does not list are taken out of the viewpoint
		// domain, but kept in tmp so they can be offered to the page domain below.
		Iterator<IDimension> iterator = VPDimensions.iterator();
		List<IDimension> tmp = new ArrayList<>(32);
		while(iterator.hasNext()){
			IDimension next = iterator.next();
			if(!vDims.contains(next.getNumber())){
				tmp.add(next);
				iterator.remove();
			}
		}
		// Adds each template viewpoint dimension missing from the domain, with its configured
		// member; the contains check relies on how IDimension defines equality.
		for(ViewPointDimensionEntry viewPointDimensionEntry : tabModel.getTemplateModel().getViewPointDimensionEntries()){
			IDimension dim = ObjectConvertUtils.toIDimension(viewPointDimensionEntry.getDimension());
			if(!VPDimensions.contains(dim)){
				IDimMember memer = ObjectConvertUtils.toDimMember(viewPointDimensionEntry.getMember(),
                        dim);
				dim.addMember(memer);
				VPDimensions.add(dim);
			}
		}
		//页面
		List<IDimension> PDDimensions = getSpreadModel().getFilter().getPageDomain().getDimensions();
		// Dimensions moved out of the viewpoint are added here first, and then pass the same pDims
		// filter, so one survives only if the template lists it as a page dimension.
		PDDimensions.addAll(tmp);  //将刚才视点的减掉的维度加进来
		iterator = PDDimensions.iterator();
		while(iterator.hasNext()){
			IDimension next = iterator.next();
			if(!pDims.contains(next.getNumber())){
				iterator.remove();
			}
		}
		IDimension dim = null;
		IDimMember member = null;
		JSONObject dims=new JSONObject();
		//member属性
		for(PageDimensionEntry v : tabModel.getTemplateModel().getPageDimensionEntries()){
			// Page dimensions still missing get one member: an entity tree entry with no members
			// uses initEntityMember, otherwise the first configured member is resolved through
			// getMember.
			dim=ObjectConvertUtils.toIDimension(v.getDimension());
			if(!PDDimensions.contains(dim)){
				String entityNumber = v.getDimension().getMemberEntityNumber();
				if(dims.containsKey(entityNumber)){
					JSONObject item = (JSONObject)dims.get(entityNumber);
					Member m = new Member();
					m.setName(item.getString("name"));
					m.setNumber(item.getString("number"));
					member=ObjectConvertUtils.toDimMember(m, dim);
				}else{
					if(v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)){
						member=initEntityMember(dim);						
					}else{
						Member m = v.getMembers().get(0);
						Object[] obj = getMember(m, dim);
						member = (IDimMember)obj[0];
					}
				}
				
				if(member !=null){
					dim.addMember(member);
				}
				// The dimension is added even when no member was found, so the page domain always
				// holds every template page dimension.
				PDDimensions.add(dim);
			}			
		}	
		//prop
		for(PageDimPropEntry v : template.getPagePropEntries()){
			dim=ObjectConvertUtils.toIDimension(v.getDimension());
			if(!PDDimensions.contains(dim)){
				if(dims.containsKey(v.getDimension().getMemberEntityNumber())){
					JSONObject item = (JSONObject)dims.get(v.getDimension().getMemberEntityNumber());
					Member m = new Member();
					m.setName(item.getString("name"));
					m.setNumber(item.getString("number"));
					member=ObjectConvertUtils.toDimMember(m, dim);
					dim.addMember(member);						
				}else{
					// Property-based page dimensions take the first member that matches the
					// entry's properties; if nothing matches, the dimension is added without a
					// member.
					DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(
							v.getCustomProperties(),
							v.getAllMembProperties(),
							v.getDimension());
					if(members !=null && !members.isEmpty()){
						Member m = new Member();
						m.setName(members.get(0).getString("name"));
						m.setNumber(members.get(0).getString("number"));
						member=ObjectConvertUtils.toDimMember(m, dim);
						dim.addMember(member);
					}
				}
				PDDimensions.add(dim);
			}
		}
		//将缓存的过滤模型刷新
		cacheSpreadModel();
	}

	/**
	 * 适用版本原则下 根据财年期间重新设置页签对应的模板Id
	 */
	protected boolean setRightTempalteId(ReportTabInfo tabInfo) {
		// Year and period come from the common filter values; only the tab's current template id
		// is sent for resolution.
		Map<String, Long> commonFilterMap = commonFilterMap();
		Long yearId = (Long) getFilterVal("bcm_fymembertree", commonFilterMap);
		Long periodId = (Long)getFilterVal("bcm_periodmembertree", commonFilterMap);
		
		Long sourceId = (Long) tabInfo.getTemplateId();
		Set<Long> sourceIds = new HashSet<>();
		sourceIds.add(sourceId);
		
		Map<Long, Long> result = TemplateUtil.getRightTplIdByVersioned(getModelId(), yearId, periodId, sourceIds);
		// Example: the tab holds template 100 and the chosen year and period map to version 105,
		// so the tab gets 105; with no mapping a tip is shown, false is returned and the tab keeps
		// its id.
		Long rightId = result.get(sourceId);
		if (rightId == null) {
			getView().showTipNotification(ResManager.loadKDString("选择的财年期间不存在适用版本的报表，切换失败，请检查模板版本化信息。",
					"AbstractMultiReportPlugin_32", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		tabInfo.setTemplateId(rightId);
		return true;
	}
	
	/**
	 * Entity, year, period, currency and scene changes always count; a process change counts only
	 * for a dynamic report whose selected entity is not a leaf.
	 */
	private boolean isReportPropertyChanged(String propname){
		// 当前报表下 哪个维度被切换了
		if("bcm_entitymembertree".equals(propname)
				||"bcm_fymembertree".equals(propname)
				||"bcm_periodmembertree".equals(propname)
				||"bcm_currencymembertree".equals(propname)
				||"bcm_scenemembertree".equals(propname))	return true;
		// Any other property name gives false.
		return 
		DynamicUtils.isDynamicReport(getSpreadModel())&&
		!isLeafNodeOfEntity()&&
		"bcm_processmembertree".equals(propname);
	}
	
	protected boolean checkPeriodInPage() {
		// Returns true as soon as any member of any page dimension entry belongs to the period
		// tree; an empty page gives false.
		List<PageDimensionEntry> pe = this.getTemplateModel().getPageDimensionEntries();
		for (PageDimensionEntry pey : pe) {
			List<Member> lm = pey.getMembers();
			for (Member member : lm) {
				String entity = member.getDataEntityNumber();
				if (entity.equals("bcm_periodmembertree")) {
					return true;
				}
			}
		}
		return false;
	}
	
	protected Map<String,Object> convertDyna2Map(DynamicObject member){
		// id, name and number are always copied, while isleaf and parent are copied only when the
		// entity type declares them, so entities without those properties are read without error.
		Map<String,Object> cacheItem = new HashMap<>(16);
		cacheItem.put("id",member.get("id"));
		cacheItem.put("name", member.getString("name"));
		cacheItem.put("number",member.get("number"));
		if(member.getDataEntityType().getProperties().containsKey("isleaf"))
			cacheItem.put("isleaf",member.get("isleaf"));
		if(member.getDataEntityType().getProperties().containsKey("parent"))
			cacheItem.put("parent",member.get("parent"));
		return cacheItem;
	}

	@Override
	public void updateClientSpreadValues() {
		// Gathers the sheet's values plus the float-area cells, and converts them for the display
		// unit before sending.
		List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();	
		cellValues.addAll(FloatLogicImpl.getFloatMdCell(getEffectiveSheet()));
		changeCellValueDisplayByUnit(cellValues);
		if (!cellValues.isEmpty()) {
			// When the global parameter is on, the values are split into two parts and sent in
			// order, p1 then p2; otherwise the whole list goes in one call.
			if(ConfigServiceHelper.getGlobalBoolParam("isZipupUpdataValue")){
				Pair<List<Map<String, Object>>,Map<String, Object>> pair=SpreadUtils.zipUpdataValueData(cellValues);
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", pair.p1);
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", pair.p2);
			}else{
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);				
			}
		}
		// 根据模型参数控制是否显示0值
		if (!isWorkPaperTemplate() && ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber())) {
			SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", true);
		} else {
			SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", false);
		}
		
		// The permission and status styling runs once per flag; removing the flag stops a later
		// call in the same thread from repeating it.
		if (ThreadCache.exists("needCheckPerm")) {
			ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
			reportStyleHandle.statusControl(true, isWithCwp());	
			ThreadCache.remove("needCheckPerm");
		}
		
		cacheSpreadModel();
	}
	protected void updateClientSpreadValues(Map<String, Object> spreadStyle) {
		// Instead of calling the client, writes the same cell values into a spread JSON map, so
		// the values arrive together with the schema.
		List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();		
		cellValues.addAll(FloatLogicImpl.getFloatMdCell(getEffectiveSheet()));
		changeCellValueDisplayByUnit(cellValues);
		if (!cellValues.isEmpty()) {
			Map<String,Object> spread = (Map)spreadStyle.get("spread");
			// Accepts either a wrapper holding a "spread" key or the spread map itself.
			if(spread==null)spread = spreadStyle;
			Map<String,Object> sheets = (Map)spread.get("sheets");
			// Every sheet receives the same values, and missing rows and cells are created: a
			// value with r=3, c=5, v=12 ends up as dataTable["3"]["5"]["v"]=12.
			for(Map.Entry<String,Object> entry :sheets.entrySet()) {
				Map<String,Object> sheet = (Map)entry.getValue();
				Map<String,Object> data = (Map)sheet.get("data");
				Map<String,Map<String,Object>> dataTable = (Map<String,Map<String,Object> >)data.get("dataTable");
				for(Map<String, Object> val:cellValues) {
					Map<String,Object> row = dataTable.get(val.get("r").toString());
					if(row==null) {
						row =  new HashMap<>(16);
						dataTable.put(val.get("r").toString(),row);
					}
					Map<String,Object> cell = (Map<String,Object>)row.get(val.get("c").toString());
					if(cell==null) {
						cell =  new HashMap<>(16);
						row.put(val.get("c").toString(),cell);
					}
					cell.put("v", val.get("v"));
				}
			}
		}
	}

	
	protected Map<String,Object> reloadReportSchema() {
		// The reload flag is set before the isinitPage check, so it is recorded even when page
		// setup makes this method return null.
		ThreadCache.put("reloadReportSchema", true);
		Map<String,Object> spreadStyle = null;
		if(ThreadCache.exists("isinitPage")) return null;
		String spreadStr = getCurrentTabModel().getSpreadJson();
		// A base64 schema is passed to the client as a string after the sheet-name hook.
		if(spreadStr.startsWith("base64")) {
			spreadStr = updateWorkPaperSheetName(spreadStr);
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
		}else {
			// A JSON schema that contains "styles" is sent as a map and returned, so the caller
			// can merge values into it; any other schema is sent as raw text and null is returned.
			Map<String, Object> sps = (Map<String, Object>) JSON.parseObject(spreadStr, Map.class);
			if(sps!=null&&sps.containsKey("styles")) {
				spreadStyle = sps;
				SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", sps);
			}else {
				SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
			}		
		}
		//多语言控制
		try{
			getEffectiveSheet().setLanguage(RequestContext.get().getLang().name());
			SpreadLanguageService.buildTempMultiLanguage(getSpreadModel(), getTemplateModel().getId(),getModelId(),"1");
		}catch(Exception e){
			log.error(e);
		}		
		//控制样式
		if (isReportStyleShow()) {
			// The common styles are batched into one client invocation.
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
			invoker.setBatch(true);
			setSpreadCommonStyle(invoker);
			invoker.startToInvoke();
		}
		return spreadStyle;
	}

	/**
	 * Hook for changing sheet names in a base64 schema; here it returns the input unchanged.
	 */
	protected String updateWorkPaperSheetName(String spreadStr) {
		return spreadStr;
	}

	private void initPage() {
		// Members are filled in a set order, each step able to override the one before: template
		// defaults, then the report list, then check-report numbers when present.
		this.setMockCreateNewData(true);
		getModel().createNewData();
		initDefaultFirstMemberFromTemplateModel();
		initMemberFromReportList();

		if (hasNumtoMems()) {
			initMemberFromChkReport();
		}
		
		//处理 流程 . 维度
		if (isReportStyleShow() && !(template.getTemplateType()==TemplateTypeEnum.MSN.getType())) {
			DynamicObject defaultMember = getProcessDefaultMember();
			if(defaultMember == null){
				this.getView().showErrorNotification(ResManager.loadKDString("某些必要的过程成员不存在，请尝试在体系管理页面升级体系。",
						"AbstractMultiReportPlugin_33", "fi-bcm-formplugin", new Object[0]));
				// A missing process default shows an error and returns early, so the component
				// enabling, shortcuts and view refresh below do not run.
				return;
			}
			DynamicObject auditTrialDefaultMember = null;
			DynamicObject processDefaultMember = getProcessDefaultMember();
			// The audit trail default is needed only when the model has that dimension; if it is
			// missing, a message with the "defaultMember_deleted" callback is shown and setup
			// stops.
			if(MemberReader.isExistAuditTrailDimension(getModelId())) {
				auditTrialDefaultMember = getAuditTrialDefaultMember();
				if(auditTrialDefaultMember == null){
					this.getView().showMessage(ResManager.loadKDString("审计线索默认成员不存在。",
							"AbstractMultiReportPlugin_34", "fi-bcm-formplugin", new Object[0]),MessageTypes.Default,
							new ConfirmCallBackListener("defaultMember_deleted"));
					return;
				}
			}
			ReportDataSelectScheme rdss = getAndFilterReportDataSelectScheme();
			// 缓存存在 page过滤 直接使用，不加载模式
			if(!getReportTabInfoManager().getCurrSelectReportTabInfo().hasPageFilterCache() || isCSTE()){
				boolean dafaultFlag = true;
				// A non-empty "all0310" snapshot fills the members, except for CSTE and CWP port
				// processes, which always get the defaults.
				if(!isCSTE() && !isCWPPortProcess() && rdss.getRDataSelectSchemes().containsKey("all0310")&&
						!rdss.getRDataSelectSchemes().get("all0310").isEmpty()){
					//快照中存在 all0310 方案时按方案赋值
					setValueByScheme(rdss);
					dafaultFlag=false;
				}
				if(dafaultFlag) {
					initDimDefaultMember(t ->getModel().getDataEntityType().getProperties()
							.containsKey("bcm_processmembertree"),
							"bcm_processmembertree", PresetConstant.PROCESS_DIM, processDefaultMember);
					// The audit trail call always passes its predicate; the member may be null
					// when the model has no audit trail dimension.
					initDimDefaultMember(t ->true,
							"bcm_audittrialmembertree", PresetConstant.AUDITTRIAL_DIM, auditTrialDefaultMember);
				}
			}
		}
		setPageComponentEnable();
		afterInitPage();
		if(isNewDisplayStyle())
			initShortcutSelectCombo();
		afterInitShortCut();
		
		this.getView().updateView("fieldsetpanelap");
		if(isNewDisplayStyle())
			this.getView().updateView("morefieldsetpanel");

		// The link query button is visible only in the RPT and CM applications.
		setReportViewVisible(ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView())
				|| ApplicationTypeEnum.CM == ModelUtil.queryApp(this.getView()), new String[] { "linkquery" });
		if(isFromQuery())
			hideBtn(new String[] {"btn_analysishelper"});
	}
	//按查询方案快照设置页面维度成员
	private void setValueByScheme(ReportDataSelectScheme rdss) {
		// Only the first scheme saved under "all0310" is applied; its details are keyed by
		// dimension number.
		ReportDataScheme scheme = (ReportDataScheme) rdss.getRDataSelectSchemes().get("all0310").get(0);
		DynamicObject dy = getModel().getDataEntity();
		Map<String, SimpleIDNumberTreeNode> details = scheme.getTreeNodeSchemeDetails();
		
		details.forEach((k, v) -> {
			String realKey = ReportDataSelectScheme.getCtrlKey(k);//维度所属的控件
			IDimension dimension = new Dimension(null, k, null);
			// Looks up the page dimension using a Dimension built from the number alone.
			dimension = this.getSpreadModel().getFilter().getPageDomain().getDimension(dimension);
			if(dimension!=null && dimension.getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
				// For the process dimension the stored number is first mapped through
				// getCorrectBP, with a flag that is true for DC or EC; the resolved member then
				// drives the filter, the form field and the remembered page filter.
				DynamicObject bpDefaultMember = this.getDimMember("bcm_processmembertree",DimTypesEnum.PROCESS.getNumber(),
						ReportDataSelectScheme.getCorrectBP(v.getNumber(),isDC()||isEC()),"id,number,name,dimension,dimension.id,dimension.number,dimension.name");
				SimpleIDNumberTreeNode newV = ReportDataScheme.covert2Simple(BcmThreadCache.findNodeById(this.getModelNumber(),
						dimension.getNumber(), bpDefaultMember.getLong("id")));
				ReportDataSchemeUtil.setIDNumberTreeNodeFilter2SpreadFilter(this.getSpreadModel(), newV, bpDefaultMember);
				dy.set(realKey,ReportDataScheme.queryDynamicObjectById(newV));
				getView().updateView(realKey);
				this.rememberPageViewDimFilter(realKey, ReportDataSchemeUtil.convertDyna2Map(newV));
				
			}else if(dimension ==null || dimension.getNumber().equals(DimTypesEnum.CURRENCY.getNumber())){
				//维度不在页面中或为币种维度时忽略
			}
			else {
				//其他非 BP的维度 都根据从查询方案里面存储的树节点ID 进行值设置
				DynamicObject periodDyo = null;
				// Other dimensions apply the stored tree node directly, with the current period
				// value as context when that field exists and is set.
				if(getModel().getDataEntityType().getProperties().containsKey("bcm_periodmembertree")
						&& getModel().getValue("bcm_periodmembertree") !=null) {
					periodDyo = (DynamicObject) getModel().getValue("bcm_periodmembertree");
				}
				ReportDataSchemeUtil.setIDNumberTreeNodeFilter2SpreadFilter(this.getSpreadModel(), v,periodDyo);
				dy.set(realKey,ReportDataScheme.queryDynamicObjectById(v));
				getView().updateView(realKey);
				this.rememberPageViewDimFilter(realKey, ReportDataSchemeUtil.convertDyna2Map(v));
				
			}
		});
		
	}
	// 新展示样式下初始化快捷选择下拉框
    private void initShortcutSelectCombo() {
		// Runs only in the new display style when not every dimension sits in rows or columns.
		if (isNewDisplayStyle() && !TemplateUtil.isAllDimInRC(getTemplateModel())) {
			ComboEdit combo = this.getView().getControl("shortcut_select");
			List<ComboItem> items = getShortcutSelectItems();
			boolean isBPorATinViewPoint = getSpreadModel().getFilter().getViewPointDomain().getDimensions().stream()
					.anyMatch(d -> d.getNumber().equals(PresetConstant.PROCESS_DIM)
							|| d.getNumber().equals(PresetConstant.AUDITTRIAL_DIM));
			// The combo is hidden when there are no items or when process or audit trail is a
			// viewpoint dimension.
			if (items.isEmpty() || isBPorATinViewPoint) {
				this.setReportViewVisible(false, "shortcut_select");
			} else {
				// Visibility is switched on only outside CWP, but the items and the selected item
				// are set in either case.
				if(!isWithCwp())
					this.setReportViewVisible(true, "shortcut_select");
				combo.setComboItems(items);
				setShortcutSelectItem(items);
			}
		}
	}



    /**
     * setShortcutSelectItem  Description : 设置快捷查询组合
     *
     * @param items
     */
    private void setShortcutSelectItem(List<ComboItem> items) {
        // An existing current scheme number is kept as is; only when it is empty is one derived
        // from the process member below.
        String combine = ReportDataSelectScheme.getCurrentSchemeNum();
        if (StringUtils.isEmpty(combine)) {
            try {
                // Any exception thrown while deriving the value ends in the catch below with
                // "custom", and setRPTEnable is then not reached.
                String process = getModel().getDataEntity().getDynamicObject("bcm_processmembertree").getString("number");
                // For the CWP port process the value is the process number plus "#" plus either
                // the audit-trail member number, when the model has that dimension, or the literal
                // CWP; e.g. process P1 without audit trail gives "P1#CWP".
                if (isCWPPortProcess()) {
                    if (MemberReader.isExistAuditTrailDimension(getModelId())) {
                        String audittrial = getModel().getDataEntity().getDynamicObject("bcm_audittrialmembertree").getString("number");
                        combine = process + "#" + audittrial;
                    } else {
                        if (isCWPPortProcess()) {
                            combine = process + "#CWP";
                        }
                    }
                } else {
                    // Other processes take the value from loadReportDataSelectScheme, called with
                    // null and false.
                    combine = loadReportDataSelectScheme(null, false);
                }
                setRPTEnable(!noEntity(), "shortcut_select");
            } catch (Throwable t) {
                combine = "custom";
            }
        }
        // 校验当前的方案，不在可选项中时恢复为custom
        boolean isContain = false;
        for (ComboItem i : items) {
            if (i.getValue().equals(combine)) {
                isContain = true;
                break;
            }
        }
        // equals on a null combine never matches, so a null value also ends as "custom"; the field
        // is therefore only set to a value that exists among the items.
        if (combine == null || !isContain) {
            combine = "custom";
        }
        // The value is written back only in the new display style, and only if the entity type
        // defines shortcut_select, so entities without that field are left untouched.
        if (isNewDisplayStyle()) {// 新风格
            MainEntityType mainEntityType = getModel().getDataEntityType();
            DataEntityPropertyCollection props = mainEntityType.getProperties();
            if (props.containsKey("shortcut_select")) {
                getModel().getDataEntity().set("shortcut_select", combine);
                getView().updateView("shortcut_select");
            }
        }
    }

    /**
     * getShortcutSelectItems  Description : 获取组合options
     *
     * @return java.util.List<kd.bos.form.field.ComboItem>
     */
    private List<ComboItem> getShortcutSelectItems() {
        List<ComboItem> list = new ArrayList<>();
        // The offered options depend on three flags passed to getComboItems: currency conversion
        // (isPC), whether the current entity is a leaf, and isDC.
        boolean isCvtCurreny = isPC();
        boolean isleaf = isLeafNodeOfEntity();
        ReportDataSelectScheme rdss = getAndFilterReportDataSelectScheme();
        list.addAll(rdss.getComboItems(isCvtCurreny, isleaf, isDC()));
        // "custom" is always appended last, matching the fallback value that setShortcutSelectItem
        // uses when the current scheme is not among the options.
        list.add(new ComboItem(new LocaleString(ResManager.loadKDString("自定义组合", "AbstractMultiReportPlugin_35", "fi-bcm-formplugin", new Object[0])), "custom"));
        return list;
    }

    private ReportDataSelectScheme getAndFilterReportDataSelectScheme() {
        // The scheme is narrowed in three steps: by template model, by whether the current org
        // node is a leaf, and by the org's merge structure for the current scenario, year and
        // period ids.
        ReportDataSelectScheme rdss = getReportDataSelectScheme(getSchemeContext(getModelId(), getTemplateId()), getReportDataSelectSchemeType());
        ReportDataSelectScheme.filterByTemplate(getTemplateModel(), rdss);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelNumber(), getCurrentOrgInfo().p1);
        ReportDataSelectScheme.filterByOrg(orgNode.isLeaf(), rdss);
        Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("id");
        ReportDataSelectScheme.filterByOrgMergeStructure(orgNode.getId(), rdss, getModelId(), params.get(DimTypesEnum.SCENARIO), params.get(DimTypesEnum.YEAR), params.get(DimTypesEnum.PERIOD));
        return rdss;
    }

    /**
     * Type "2" is used in view mode, "1" otherwise.
     */
    protected String getReportDataSelectSchemeType() {
        return isView() ? "2" : "1";
    }

    /**
     * Cached in ThreadCache under a fixed key, so within one thread the first loaded scheme is
     * returned to later calls whatever context or type they pass.
     */
    protected ReportDataSelectScheme getReportDataSelectScheme(final SchemeContext schemeContext, final String type) {
        return ThreadCache.get("getReportDataSelectScheme", () -> ReportDataSchemeUtil.getReportDataSelectScheme(schemeContext, type));
    }

    /**
     * Cached per thread under a key built only from the template id; a later call with the same
     * template id returns the first context even if it passes another model id.
     */
    public SchemeContext getSchemeContext(final Long modelId, final Long tempId) {
        return ThreadCache.get("getSchemeContext" + tempId, () -> new SchemeContext(modelId, tempId));
    }

    /**
     * Empty overrides: this class adds no work after page or shortcut initialisation, and
     * subclasses may override them again.
     */
    @Override
    protected void afterInitPage() {
    }

    @Override
    protected void afterInitShortCut() {
    }

    /**
     * setICMemeberBackgroundColor  Description : 给浮动区域中的白名单内部公司成员着色
     */
    protected void setICMemeberBackgroundColor() {
        // The ThreadCache flag makes colouring run at most once per thread cache; it is set before
        // any other check, so the early returns below also count as a run.
        if (ThreadCache.exists("setICMemeberBackgroundColor")) {
            return;
        }
        ThreadCache.put("setICMemeberBackgroundColor", 1);
        // Colouring needs the report style view and a process dimension among the template's page
        // dimensions.
        if (isReportStyleShow() && TemplateUtil.isProcessInPageDim(getTemplateModel().getPageDimensionEntries())) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            Long orgId = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number,isleaf,longnumber", new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("id", "=", orgId)});
            // Only a non-leaf organisation is coloured, and only when the CM041 switch is on.
            Boolean orgFlag = !(Boolean) org.get("isleaf");
            if (orgFlag.booleanValue()) {
                boolean floatColorConfig = ConfigServiceHelper.getBoolParam(getModelId(), "CM041");
                if (!floatColorConfig) {
                    return;
                }
                Long scenarioId = Long.valueOf(ids.get(DimTypesEnum.SCENARIO).toString());
                Long yearId = Long.valueOf(ids.get(DimTypesEnum.YEAR).toString());
                Long periodId = Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString());
                // Children of the current org, fetched by RangeEnum.VALUE_50 and then cut to the
                // org version valid for the selected year, period and scenario; they are the
                // candidates for the merge colour.
                List<DynamicObject> childrenList = QueryMemberDetailsHelper.queryMemberByRange("bcm_entitymembertree", getCurrentOrgInfo().p1, RangeEnum.VALUE_50.getValue(), String.valueOf(getModelId()), DetailTypeEnum.OTHERS);
                EntityVersioningUtil.filterVersionOrgTree(childrenList, getModelId(), yearId, periodId, scenarioId);
                // Org numbers excluded from merging for this org and period; isMergeTest rejects
                // any child whose number is in this set.
                Set<String> notMergeSet = MergeControlHelper.getallNoMergeOrgWithChildrenByNumber(getModelId(), getModelNumber(), scenarioId, yearId, periodId, org.getString("number"), org.getString("longnumber"));
                Predicate<DynamicObject> isMergeTest = dy -> {
                    if (notMergeSet.contains(dy.getString("number"))) {
                        return false;
                    }
                    return true;
                };
                JSONObject config = ParamSettingServiceHelper.getJSON(getModelId(), "CM041");
                // The three colours are read from the CM041 JSON under "color" plus the IcTypeEnum
                // index: merged white-list, non-merged white-list and outside intercompany.
                String finaliWithMerColor = config.getString("color" + IcTypeEnum.ICTYPE_WHITMERGER.getIndex());
                String finaliWithOutMerColor = config.getString("color" + IcTypeEnum.ICTYPE_WHITOUTMER.getIndex());
                String finalOutIcColor = config.getString("color" + IcTypeEnum.ICTYPE_OUT.getIndex());
                // Recorder holders are used because the lambdas below can only capture effectively
                // final locals, while these flags change when isIgnoreWhite is set. A flag that is
                // true makes cells of that category be skipped rather than coloured.
                Recorder<Boolean> finaliWithMerColorEmpty = new Recorder<>(StringUtils.isEmpty(finaliWithMerColor));
                Recorder<Boolean> finaliWithOutMerColorEmpty = new Recorder<>(StringUtils.isEmpty(finaliWithOutMerColor));
                Recorder<Boolean> outIcColorEmpty = new Recorder<>(StringUtils.isEmpty(finalOutIcColor));
                // With isIgnoreWhite on, a configured "#ffffff" counts the same as an empty
                // colour, so such cells keep their existing background.
                if (ParamSettingServiceHelper.getBoolean(getModelId(), "isIgnoreWhite")) {
                    finaliWithMerColorEmpty.setRecord(finaliWithMerColorEmpty.getRecord() || "#ffffff".equals(finaliWithMerColor));
                    finaliWithOutMerColorEmpty.setRecord(finaliWithOutMerColorEmpty.getRecord() || "#ffffff".equals(finaliWithOutMerColor));
                    outIcColorEmpty.setRecord(outIcColorEmpty.getRecord() || "#ffffff".equals(finalOutIcColor));
                }
                Set<PositionInfo> positionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
                List<FloatReportInternalCompanyInfo> icMembreList = new ArrayList<>();
                // Both invalid lists are fetched once, outside the per-area loop, for the current
                // scenario, year and period.
                List<String> invalidIcNums = this.getInvalidInnerIcNums(scenarioId, yearId, periodId, "ICEntity");
                List<String> invalidOIcNums = this.getInvalidInnerIcNums(scenarioId, yearId, periodId, "ICOEntity");
                for (PositionInfo positionInfo : positionInfoSet) {
                    // The same list is reused for every area, so it must be cleared before that
                    // area's members are collected.
                    icMembreList.clear();
                    this.collectPositionICMemberList(icMembreList, positionInfo);
                    // Member numbers are deduplicated before the tree lookups; a null number from
                    // a cell without a member is looked up here too.
                    Set<String> numberList = new HashSet<>();
                    icMembreList.forEach(e -> numberList.add(e.getMemberNumber()));
                    String cube = this.getModelNumber();
                    List<IDNumberTreeNode> ics = new ArrayList();
                    for (String icNumber : numberList) {
                        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(cube, DimTypesEnum.INTERCOMPANY.getNumber(), icNumber);
                        ics.add(memberByNumber);
                    }
                    Set<String> icEntitySet = new HashSet();
                    for (IDNumberTreeNode ic : ics) {
                        // Members not found in the intercompany dimension, or without a parent,
                        // are skipped.
                        if (ic == IDNumberTreeNode.NotFoundTreeNode || ic.getParent() == null) {
                            continue;
                        }
                        String parentNumber = ic.getParent().getNumber();
                        String number = ic.getNumber();
                        // Direct children of ICEntity count as intercompany entities unless they
                        // are in the ICEntity invalid list.
                        if ("ICEntity".equals(parentNumber) && !invalidIcNums.contains(number)) {
                            icEntitySet.add(number);
                        } else if ("ICOEntity".equals(parentNumber) && invalidOIcNums.contains(number)) {
                            icEntitySet.add(number);
                        }
                    }
                    // remove is the key step: a child that is both merging and an intercompany
                    // entity moves out of icEntitySet into childrenSet. After this filter the two
                    // sets never share a number, so the else-if below sees only non-merging
                    // entities. The filter must run before the colouring lambda for this to hold.
                    Set<String> childrenSet = childrenList.stream().filter(c -> {
                        // 只保留参与合并
                        if (!isMergeTest.test(c)) {
                            return false;
                        }
                        // 同时属于内部公司实体
                        if (icEntitySet.remove(c.getString("number"))) {
                            return true;
                        }
                        return false;
                    }).map(c -> c.getString("number")).collect(Collectors.toSet());
                    String areaRange = positionInfo.getAreaRange();
                    RangeModel areaModel_pos = new RangeModel(areaRange);
                    Stack<BackgroundColorInfo> infoStack = new Stack<>();
                    // Returning from the lambda skips only the current cell. Direct 2 is the
                    // up-down layout: each cell becomes a one-row strip anchored at its column
                    // shifted back by the cell's offset.
                    icMembreList.forEach(t -> {
                        if (t.getDirect() == 2) {
                            int dynaRangeColCount = new RangeModel(t.getDynamicRange()).getColSize();
                            String colorStr;
                            // Colours are chosen in order: merging child, then other intercompany
                            // entity, then the rest; in the last branch a cell with no member
                            // number gets "#ffffff" even when the outside colour is empty.
                            if (childrenSet.contains(t.getMemberNumber())) {
                                if (finaliWithMerColorEmpty.getRecord()) {
                                    return;
                                }
                                colorStr = finaliWithMerColor;
                            } else if (icEntitySet.contains(t.getMemberNumber())) {
                                if (finaliWithOutMerColorEmpty.getRecord()) {
                                    return;
                                }
                                colorStr = finaliWithOutMerColor;
                            } else {
                                if (t.getMemberNumber() == null) {
                                    colorStr = "#ffffff";
                                } else {
                                    if (outIcColorEmpty.getRecord()) {
                                        return;
                                    }
                                    colorStr = finalOutIcColor;
                                }
                            }
                            BackgroundColorInfo colorInfo;
                            // In an extended area the strip width is the dynamic range's column
                            // count alone; there the dynamic range is the area range itself, so an
                            // area 6 columns wide gives width 6. Otherwise it is the area's column
                            // count plus the dynamic range's, e.g. 4 + 3 = 7.
                            if (positionInfo.getExtendInfo() != null) {
                                colorInfo = new BackgroundColorInfo(t.getRow(), t.getCol() - t.getOffset(), 1, dynaRangeColCount, colorStr);
                            } else {
                                colorInfo = new BackgroundColorInfo(t.getRow(), t.getCol() - t.getOffset(), 1, areaModel_pos.getColSize() + dynaRangeColCount, colorStr);
                            }
                            colorInfo.setDynamicRange(t.getDynamicRange());
                            this.pushToColorStack(colorInfo, infoStack, t.getDirect());
                        } else {
                            // Any other direct is treated as left-right: the row is shifted back
                            // by the offset, and the height is the area's row count plus the
                            // dynamic range's row count, e.g. 3 + 2 = 5.
                            int dynaRangeRowCount = new RangeModel(t.getDynamicRange()).getRowSize();
                            String colorStr;
                            if (childrenSet.contains(t.getMemberNumber())) {
                                if (finaliWithMerColorEmpty.getRecord()) {
                                    return;
                                }
                                colorStr = finaliWithMerColor;
                            } else if (icEntitySet.contains(t.getMemberNumber())) {
                                if (finaliWithOutMerColorEmpty.getRecord()) {
                                    return;
                                }
                                colorStr = finaliWithOutMerColor;
                            } else {
                                if (t.getMemberNumber() == null) {
                                    colorStr = "#ffffff";
                                } else {
                                    if (outIcColorEmpty.getRecord()) {
                                        return;
                                    }
                                    colorStr = finalOutIcColor;
                                }
                            }
                            BackgroundColorInfo colorInfo = new BackgroundColorInfo(t.getRow() - t.getOffset(), t.getCol(), areaModel_pos.getRowSize() + dynaRangeRowCount, 1, colorStr);
                            colorInfo.setDynamicRange(t.getDynamicRange());
                            this.pushToColorStack(colorInfo, infoStack, t.getDirect());
                        }
                    });
                    // The client is called once per area, and only when at least one strip was
                    // produced.
                    List<Map<String, Object>> colors = convertColorList(infoStack);
                    if (!colors.isEmpty()) {
                        SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "report", colors);
                    }
                }
            }
        }
    }

    /**
     * Fills icMembreList with one entry per intercompany cell of the area: extended areas read one
     * sheet column row by row, while other areas walk the floated, visible intercompany lines of
     * each base point.
     */
    private void collectPositionICMemberList(List<FloatReportInternalCompanyInfo> icMembreList, PositionInfo positionInfo) {
        // Extended areas take part only when the CM041 JSON holds an isuseinext key set to true; a
        // missing key returns with nothing collected.
        if (positionInfo.getExtendInfo() != null) {// 处理扩展区域的情况
            JSONObject config = ParamSettingServiceHelper.getJSON(getModelId(), "CM041");
            if (!config.containsKey("isuseinext")) {
                return;
            } else {
                boolean isuseinext = config.getBoolean("isuseinext");
                if (!isuseinext) {
                    return;
                }
            }
            Map<Integer, String> index2DimNums = this.getSpreadModel().getExtFloatDimInfo(positionInfo);
            if (index2DimNums.values().contains(DimTypesEnum.INTERCOMPANY.getNumber())) {
                RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                // If several float dimensions are intercompany, the last one iterated wins;
                // icIndex stays -1 only if none is, which the containment check above rules out.
                int icIndex = -1;
                for (Map.Entry<Integer, String> entry : index2DimNums.entrySet()) {
                    if (entry.getValue().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                        icIndex = entry.getKey().intValue();
                    }
                }
                Sheet sheet = getEffectiveSheet();
                // Every extended entry uses direct 2, offset 0 and the area's start column, with
                // the area range as its dynamic range; a cell without members yields a null
                // number, which is later coloured white.
                for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
                    Cell cell = sheet.getCell(i, icIndex);
                    List<IDimMember> icMembs = cell.getNotNullMemberUserObject();
                    if (!icMembs.isEmpty()) {
                        icMembreList.add(new FloatReportInternalCompanyInfo(cell.getRow(), rangeModel.getX_start(), 0, 2, positionInfo.getAreaRange(), icMembs.get(0).getNumber()));
                    } else {
                        icMembreList.add(new FloatReportInternalCompanyInfo(cell.getRow(), rangeModel.getX_start(), 0, 2, positionInfo.getAreaRange(), null));
                    }
                }
            }
            return;
        }
        List<BasePointInfo> basePointInfoList = positionInfo.getBasePoints();
        for (BasePointInfo basePointInfo : basePointInfoList) {
            List<BasePointInnerLineInfo> basePointInnerLineInfoList = basePointInfo.getBasePointInnerLineInfo();
            for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInnerLineInfoList) {
                if (basePointInnerLineInfo.isFloated() && !basePointInnerLineInfo.isIshide()) {
                    if (basePointInnerLineInfo.getDimension().getNumber().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                        String dynaRange = basePointInfo.getDynaRange();
                        // dynaRange is an A1-style range with a colon; the pos2XY results are read
                        // with index 0 as the column and index 1 as the row.
                        String[] range = dynaRange.split(":");
                        int[] startXy = ExcelUtils.pos2XY(range[0]);
                        int[] endXy = ExcelUtils.pos2XY(range[1]);
                        int direct = basePointInfo.getDirect();
                        // For direct 2 the line's offset fixes a column and the rows are walked
                        // from start to end; otherwise the offset fixes a row and the columns are
                        // walked.
                        if (direct == 2) {// 上下结构
                            int c = startXy[0] + basePointInnerLineInfo.getOffset();
                            for (int r = startXy[1]; r <= endXy[1]; r++) {
                                Cell cell = getEffectiveSheet().getCell(r, c);
                                Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
                                icMembreList.add(new FloatReportInternalCompanyInfo(r, c, basePointInnerLineInfo.getOffset(), direct, dynaRange, members.get(DimTypesEnum.INTERCOMPANY.getNumber())));
                            }
                        } else {
                            int r = startXy[1] + basePointInnerLineInfo.getOffset();
                            for (int c = startXy[0]; c <= endXy[0]; c++) {
                                Cell cell = getEffectiveSheet().getCell(r, c);
                                Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
                                icMembreList.add(new FloatReportInternalCompanyInfo(r, c, basePointInnerLineInfo.getOffset(), direct, dynaRange, members.get(DimTypesEnum.INTERCOMPANY.getNumber())));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the stack compact by growing the top strip instead of pushing, when the new strip has
     * the same colour and dynamic range and continues it exactly. For direct 2 the new strip must
     * start at the top's row plus its row length, in the same column and with the same width. E.g.
     * a top at row 5 with length 1, column 2 and width 4, followed by a strip at row 6, column 2,
     * width 4, grows to length 2; a strip at row 8 is pushed as new.
     */
    private void pushToColorStack(BackgroundColorInfo colorInfo, Stack<BackgroundColorInfo> infoStack, int direct) {
        if (infoStack.isEmpty()) {
            infoStack.add(colorInfo);
            return;
        }
        BackgroundColorInfo topEntry = infoStack.peek();
        if (colorInfo.getColor().equals(topEntry.getColor())) {// 相同颜色进行合并处理
            if (direct == 2) {// 上下结构
                if (StringUtil.equals(colorInfo.getDynamicRange(), topEntry.getDynamicRange()) && colorInfo.getRow() == topEntry.getRow() + topEntry.getrLength() && colorInfo.getCol() == topEntry.getCol() && colorInfo.getcLength() == topEntry.getcLength()) {// 向下合并区域
                    BackgroundColorInfo mergeEntry = infoStack.pop();
                    mergeEntry.setrLength(mergeEntry.getrLength() + 1);
                    infoStack.push(mergeEntry);
                    return;
                }
            } else if (direct == 1) {// 左右结构
                // The left-right merge mirrors this: the strip must start at the column after the
                // top's last column, in the same row and with the same height, and the top's
                // column length grows by one.
                if (StringUtil.equals(colorInfo.getDynamicRange(), topEntry.getDynamicRange()) && colorInfo.getCol() == topEntry.getCol() + topEntry.getcLength() && colorInfo.getRow() == topEntry.getRow() && colorInfo.getrLength() == topEntry.getrLength()) {
                    BackgroundColorInfo mergeEntry = infoStack.pop();
                    mergeEntry.setcLength(mergeEntry.getcLength() + 1);
                    infoStack.push(mergeEntry);
                    return;
                }
            }
        }
        infoStack.add(colorInfo);
    }

    /**
     * Pops the stack, so the style maps come out in reverse order of pushing and the stack is
     * empty afterwards.
     */
    private List<Map<String, Object>> convertColorList(Stack<BackgroundColorInfo> infoStack) {
        List<Map<String, Object>> colorList = new ArrayList<>(10);
        while (!infoStack.isEmpty()) {
            BackgroundColorInfo colorInfo = infoStack.pop();
            colorList.add(AdjustModelUtil.packedUpdateCellBackColorMap(colorInfo.getRow(), colorInfo.getCol(), colorInfo.getrLength(), colorInfo.getcLength(), colorInfo.getColor()));
        }
        return colorList;
    }

	/**
	 * Resolves icNum in the "InternalCompany" dimension, builds a range item over bcm_icmembertree
	 * with RangeEnum.VALUE_50, and asks it for the ids that are invalid at the given scenario,
	 * year and period. Each id is then mapped back to its member number.
	 */
	private List<String> getInvalidInnerIcNums(Long scenarioId, Long yearId, Long periodId, String icNum) {
		IDNumberTreeNode icEntity = MemberReader.findMemberByNumber(getModelNumber(), "InternalCompany", icNum);
		MembRangeItem item = new MembRangeItem("bcm_icmembertree", icEntity.getId(), icEntity.getLongNumber(), icNum,
				RangeEnum.VALUE_50.getValue(), false, Long.valueOf(modelId));
		Set<Long> invalidIC = item.getInvalidIC(new VersionParam(modelId, scenarioId, yearId, periodId));
		List<String> invalidIcNums = new ArrayList<>(16);
		// A null or empty id set gives an empty list, never null.
		if (CollectionUtils.isNotEmpty(invalidIC)) {
			for (Long id : invalidIC) {
				IDNumberTreeNode ic = MemberReader.findMemberById(modelId, "bcm_icmembertree", id);
				invalidIcNums.add(ic.getNumber());
			}
		}
		return invalidIcNums;
	}

	/**
	 * Empty by default; a subclass overrides it to enable or disable page components.
	 */
	protected void setPageComponentEnable() {}

	/**
	 * Stores v under key k on the currently selected tab, then re-caches the tab manager so the
	 * stored filter goes with it.
	 */
	protected void rememberPageViewDimFilter(String k, Map<String, Object> v) {
		ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
		tabInfo.putFilter(k, v);
		cacherReportTabManager();
	}

	/**
	 * Only process and audit-trial page dimensions are remembered, keyed by their entity number.
	 * Each is stored as the model's member row whose number matches the dimension's member.
	 */
	protected void rememberPageViewDimFilter() {
		ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
		for(IDimension dimension: getSpreadModel().getFilter().getPageDomain().getDimensions()){
			String entieyNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber());
			if (!entieyNumByNumber.equals("bcm_processmembertree") && !entieyNumByNumber.equals("bcm_audittrialmembertree")) continue;
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", getModelId());
			// Reads only the first member, so each scanned page dimension must hold at least one
			// member.
			qf.add("number", "=", dimension.getMembers().get(0).getNumber());
			DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entieyNumByNumber, qf.toArray());
			// A number with no row in this model is skipped rather than stored as an empty filter.
			if (dy == null) continue;
			tabInfo.putFilter(entieyNumByNumber,convertDyna2Map(dy));
		}
		// Re-caches once after the loop, even when nothing was put.
		cacherReportTabManager();
	}
	
	/**
	 * Runs two passes over the same form properties. It is bracketed by beginInit and endInit. The
	 * common filter JSON is applied first and the tab's remembered filters second, so for the same
	 * key the tab's value is the one left on the form.
	 */
	private void initMemberFromReportList() {
		getModel().beginInit();
		String filterDimensinInfo = getCommonFilterDimensionInfo();
		ORM orm = ORM.create();
		DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
		DimensionMsgCache dms = new DimensionMsgCache(getModelId());
		// A null or empty JSON string skips the first pass entirely.
		if (StringUtils.isNotEmpty(filterDimensinInfo)) {
			JSONObject dims = JSONObject.parseObject(filterDimensinInfo);
			for (Map.Entry<String, Object> entry : dims.entrySet()) {
				String entityNum = entry.getKey();
				// Keys that are not properties of this form are ignored, as are their members.
				if (!props.containsKey(entityNum)) continue;
				JSONObject item = (JSONObject) entry.getValue();
				DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
				// A detached object carrying only id, number and name, built from the JSON values
				// without reading the database.
				DynamicObject dimDyna = new DynamicObject(dataEntiyType, null);
				dimDyna.set("id", item.getLong("id"));
				dimDyna.set("number", item.getString("number"));
				dimDyna.set("name", item.getString("name"));
				if ("bcm_entitymembertree".equals(entityNum)){
					checkEntityName(dimDyna);
				}
				getModel().getDataEntity().set(entityNum, dimDyna);
				// When the entity number maps to no dimension number, only the form field is set
				// and the spread model is left unchanged.
				String number = DimEntityNumEnum.getNumberByEntieyNum(entityNum);
				if (StringUtils.isNotEmpty(number)) {
					IDimension dim = new Dimension(dms.getName(number), number, null);
					IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
					m.setId(dimDyna.getLong("id"));
					dim.addMember(m);
					// Replaces the page member only for a dimension already on the page that is
					// neither a view point nor a filter dimension.
					if (getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null &&
							getSpreadModel().getFilter().getPageDomain().containsDimension(dim) &&
							getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null) {
						getSpreadModel().getFilter().changePageDim(dim);
					}
					// For a filter dimension, the member must pass both the dimension-range and
					// property-range checks on the same status before the filter and the
					// row/column system values change.
					if (getSpreadModel().getFilter().getFilterDomain().getDimension(dim) != null) {
						TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
						TemplateRangeService.handleFilterDimRange(status, DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(),null);
						TemplateRangeService.handleFilterPropRange(status, DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(),null);
						if (status.isInner()){
							getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());
							LinkReportUtil.changeRCSysValue(dim,getSpreadModel());
						}
					}
				}
			}
		}

		// Second pass: the current tab's remembered filters, keyed by form property name.
		Iterator<Map.Entry<String, Map<String, Object>>> it = getReportTabInfoManager().getCurrSelectReportTabInfo().filterIterator();
		while (it.hasNext()){
			Map.Entry<String, Map<String, Object>> entry = it.next();
			// Null entries and keys without a matching form property are skipped.
			if ( entry.getValue() == null || !props.containsKey(entry.getKey()) ) continue;
			DynamicObject dimDyna;
			// User-defined dimensions all use the bcm_userdefinedmembertree type because their
			// property keys differ per dimension.
			if (isUserDefineDimension(entry.getKey())) {
				dimDyna = orm.newDynamicObject("bcm_userdefinedmembertree");
			} else {
				DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entry.getKey());
				dimDyna = new DynamicObject(dataEntiyType, null);
			}
			dimDyna.set("id", entry.getValue().get("id"));
			dimDyna.set("number", entry.getValue().get("number"));
			dimDyna.set("name", entry.getValue().get("name"));
			if ("bcm_entitymembertree".equals(entry.getKey())){
				checkEntityName(dimDyna);
			}
			getModel().getDataEntity().set(entry.getKey(), dimDyna);
			// Replaces the stub with the full cached record, loaded by id from the F7's entity, so
			// its dimension is known. If the record no longer exists, the form keeps the stub but
			// the spread model is not touched.
			dimDyna = BusinessDataServiceHelper.loadSingleFromCache(entry.getValue().get("id"),getEntityNumByF7key(entry.getKey()));
			if (dimDyna == null) continue;
			IDimension dim = ObjectConvertUtils.toIDimension(dimDyna.getDynamicObject("dimension"));
			IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
			m.setId(dimDyna.getLong("id"));
			dim.addMember(m);
			// Unlike the first pass, page membership is not checked, so any dimension outside the
			// view point and filter is passed to changePageDim.
			if (getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null &&
					getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null) {
				getSpreadModel().getFilter().changePageDim(dim);
			}
			if (getSpreadModel().getFilter().getFilterDomain().getDimension(dim) != null) {
				TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
				TemplateRangeService.handleFilterDimRange(status, DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(),null);
				TemplateRangeService.handleFilterPropRange(status, DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(),null);
				if (status.isInner()){
					getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());
					LinkReportUtil.changeRCSysValue(dim,getSpreadModel());
				}
			}
		}

		getModel().endInit();
	}


	/**
	 * True when "numtomems" comes either from the form's custom parameters or from the current
	 * thread's cache.
	 */
	protected boolean hasNumtoMems(){
		return getView().getFormShowParameter().getCustomParams().get("numtomems") != null || ThreadCache.get("numtomems") != null;
	}

	/**
	 * The form parameter wins; ThreadCache is read only when the parameter is absent, so the
	 * result can be null when neither is set.
	 */
	protected Map<String, String> getNumToMems() {
		Map<String,String> numtomems;
		if ( getFormCustomParam("numtomems") == null){
			numtomems = (Map)ThreadCache.get("numtomems");
		}else {
			numtomems = (Map)getFormCustomParam("numtomems");
		}
		return numtomems;
	}

	/**
	 * Applies each dimension-number-to-member-number pair. It resolves the member, writes it to
	 * the form unless it is a view-point or filter dimension, and moves it into the page domain
	 * with a remembered filter. After the loop it loads the data scheme, and it drops the
	 * parameter when "clear" is true.
	 */
	private void initMemberFromChkReport() {
		DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
		// The loop below needs a non-null map, so hasNumtoMems should be true before this is
		// called.
		Map<String,String> numtomems = getNumToMems();
		boolean fromLinkQuery = getView().getFormShowParameter().getCustomParams().get("fromlinkquery") != null;
		for (Map.Entry<String, String> jsonObject : numtomems.entrySet()) {
			String dimNum = jsonObject.getKey();
			// Outside a link query, an entity already fixed by the common query filter is kept and
			// the passed entity member is skipped.
			if ( !fromLinkQuery &&
					DimTypesEnum.ENTITY.getNumber().equals(dimNum) &&
					getCommondQFilter().containsKey("bcm_entitymembertree"))
				continue;
			String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
			// In a link query each user-defined dimension has its own property; for example,
			// dimension number "UD1" becomes "bcm_userdefinedmembertree_ud1". Locale.ENGLISH keeps
			// the lower-casing independent of the server locale.
			if (fromLinkQuery && "bcm_userdefinedmembertree".equals(entityNum)) {
				entityNum = entityNum + "_" + dimNum.toLowerCase(Locale.ENGLISH);
			}
			if (!props.containsKey(entityNum)) continue;
			IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(getModelNumber(), dimNum, numtomems.get(dimNum));
			// The object is created from the unsuffixed entity number even when the property key
			// has a suffix.
			DynamicObject dimDyna = BusinessDataServiceHelper.newDynamicObject(DimEntityNumEnum.getEntieyNumByNumber(dimNum));
			dimDyna.set("id", memberByNumber.getId());
			dimDyna.set("number", memberByNumber.getNumber());
			dimDyna.set("name", memberByNumber.getName());
			if (!getSpreadModel().getFilter().getViewPointDomain().containsDimension(dimNum) &&
					!getSpreadModel().getFilter().getFilterDomain().containsDimension(dimNum)) {
				getModel().getDataEntity().set(entityNum, dimDyna);
			}
			DimensionMsgCache dimCache = new DimensionMsgCache(getModelId());
			if (StringUtils.isNotEmpty(dimNum)) {
				IDimension dim = new Dimension(dimCache.getName(dimNum), dimNum, null);
				IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
				dim.addMember(m);
				// The member is remembered for the tab only when it actually becomes a page-domain
				// member.
				if (getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null &&
						getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null) {
					getSpreadModel().getFilter().changePageDim(dim);
					rememberPageViewDimFilter(entityNum, convertDyna2Map(dimDyna));
				}
			}
		}

		// Loads the data scheme only after every passed member is in place.
		loadReportDataSelectScheme(null,false);
		Object clear = getFormCustomParam("clear");
		// Any value whose text parses as "true", ignoring case, removes "numtomems" and re-caches
		// the show parameter, so a later load does not apply the same members again.
		if (clear != null &&  Boolean.parseBoolean(clear.toString()) ){
			getView().getFormShowParameter().getCustomParams().remove("numtomems");
			getView().cacheFormShowParameter();
		}

	}


	/**
	 * The default process member depends on whether the current entity is a leaf.
	 */
	protected DynamicObject getProcessDefaultMember() {
		return getProcessMemb(isLeafNodeOfEntity());
	}

	/**
	 * Memoized per thread. With a currency dimension on the page, a PC report picks EntityInput
	 * when there is no entity or the currency is off the conversion path, and RptDS otherwise.
	 * Other reports, and pages without a currency dimension, pick ATTotal in view mode and
	 * EntityInput otherwise.
	 */
	protected DynamicObject getAuditTrialDefaultMember() {
		return (DynamicObject) ThreadCache.get("getAuditTrialDefaultMember",() -> {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", getModelId());
			if (getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch(d -> d.getNumber().equals(PresetConstant.CURRENCY_DIM))) {
				if (isPC()) {
                    if(noEntity() || !isInCvtPath()) {
                        qf.add("number", "=", "EntityInput");
                    } else {
                        qf.add("number", "=", "RptDS");
                    }
				} else {
					qf.add("number", "=", isView() ? "ATTotal" : "EntityInput");
				}
			} else {
				qf.add("number", "=", isView() ? "ATTotal" : "EntityInput");
			}
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
					"id,number,name,dimension", qf.toArray());
			// If the chosen number has no member in this model, ATNone is used instead; the result
			// can still be null.
			if (dyna == null){
				QFBuilder range = new QFBuilder("model", "=", getModelId());
				range.and("number", "=",  "ATNone");
				dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
						"id,number,name,dimension", range.toArray());
			}
			return dyna;
		});
	}
	
	/**
	 * A report counts as PC whenever neither the EC test nor the DC test holds.
	 */
	protected boolean isPC() {
		return !isEC() && !isDC();
	}
	
	/**
	 * Returns false for EC. Otherwise it returns true when the selected currency is PC, equals the
	 * parent org's currency while differing from the org's own, or is found in the entity's
	 * conversion path. For example, parent CNY, org USD and selection CNY give true.
	 */
	private boolean isInCvtPath(){
	    // Starts empty so the equals checks below work when the form has no currency field.
	    String selectCurrency = "";
	    DynamicObject currency = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree") ? getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
	    if(currency != null) selectCurrency = currency.getString("number");
	    
	    if(CurrencyEnum.EC.number.equals(selectCurrency))
	        return false;
	    
	    Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
	    // Requires entity, year and period ids in the common parameters; a missing one fails at
	    // toString.
	    Long orgId = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
        Long yearId = Long.valueOf(ids.get(DimTypesEnum.YEAR).toString());
        Long periodId = Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString());
        String parentCurrency = getParentOrgCurrencyNumb(orgId, yearId, periodId);
        DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
	    boolean isPcCurrency = CurrencyEnum.PC.number.equals(selectCurrency)
                || (parentCurrency.equals(selectCurrency) && !selectCurrency.equals(orgCurrency.getString("number"))) 
                || containsInCvtPath(selectCurrency, orgId);
        
	    return isPcCurrency;	    
	}

	public boolean isEC() {
		// Memoized per thread under "isEC"; the first computed answer is reused for the rest of
		// the thread.
		return (Boolean)ThreadCache.get("isEC",isallocate(CurrencyEnum.EC));
	}

	/**
	 * The selected currency comes from the form field, or from the common number parameters when
	 * the field is empty. The result is true if it equals the given enum's number or the entity's
	 * own currency. Both isEC and isDC are therefore true when the selection equals the org
	 * currency.
	 */
	private CacheLoader<Boolean> isallocate(CurrencyEnum ec) {
		return () -> {

			String selectCurrency = null;
			DynamicObject currency = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree") ? getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
			if(currency != null) selectCurrency = currency.getString("number");
			Map<DimTypesEnum, Object> numbs = getCurrentReportCommonParam("number");
			if(StringUtils.isEmpty(selectCurrency)) selectCurrency = (String)numbs.get(DimTypesEnum.CURRENCY);

			Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
			String queryCurrency = null;
			if(ids != null) {
				DynamicObject orgCurrency = null;
				Object entity = ids.get(DimTypesEnum.ENTITY);
				// Without an entity id the org currency stays null, and only the enum match can
				// make the result true.
				if (entity != null) {
					orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(entity.toString()),
							Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
							Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
				}
                if (orgCurrency != null) {
                    queryCurrency = orgCurrency.getString("number");
                }
			}
			return ec.number.equals(selectCurrency) || (selectCurrency != null && selectCurrency.equals(queryCurrency));
		};
	}

	private boolean isDC() {
		return (Boolean)ThreadCache.get("isDC",isallocate(CurrencyEnum.DC));
	}

	/**
	 * pre is tested with null as a gate. The default is then skipped when the tab has a manual
	 * setting (except for consolidation reports) or when dimNum is not on the page. It is applied
	 * only if the page-range, page-property and view-point checks all report it inside the
	 * template range.
	 */
	private void initDimDefaultMember(Predicate<Object> pre,String dimEntityNum,String dimNum,DynamicObject defaultMemb) {
		if( ! pre.test(null)){
			return;
		}
		boolean hasManualSetting = getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey(dimEntityNum);
		/**
		 * 判断如果之前手动设置过该维度（合并报表除外），则进入默认页面的时候不会再设置该维度值
		 */
		if( hasManualSetting && !isCsl()) {
			return;
		}
		//判定页面维度中是否存在该维度
		boolean isExistAssignDim = getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch( d -> d.getNumber().equals(dimNum));
		if (! isExistAssignDim){
			return;
		}
		/**
		 *  判断如果默认成员不在报表模板设置的范围内，报表页面不设置
		 */
		TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
		TemplateRangeService.handlePageDimRange(status,dimEntityNum,getTemplateModel(),defaultMemb.get("id"),null);
		TemplateRangeService.handlePagePropRange(status,dimEntityNum,getTemplateModel(),defaultMemb.get("id"),null);
		TemplateRangeService.handleViewPointRange(status,dimEntityNum,getTemplateModel(),defaultMemb.get("id"),null);
		// An out-of-range default leaves both the page dimension and the form field unchanged.
		if ( !status.isInner()) return;
		IDimension dim = ObjectConvertUtils.toIDimension(defaultMemb.getDynamicObject("dimension"));
		IDimMember m = ObjectConvertUtils.toDimMember(defaultMemb, dim);
		dim.addMember(m);
		getSpreadModel().getFilter().changePageDim(dim);
		getModel().getDataEntity().set(dimEntityNum,defaultMemb);
		// Only process and audit-trial defaults are remembered on the tab.
		if (dimEntityNum.equals("bcm_processmembertree")){
			rememberPageViewDimFilter("bcm_processmembertree",convertDyna2Map(defaultMemb));
		}
		if (dimEntityNum.equals("bcm_audittrialmembertree")){
			rememberPageViewDimFilter("bcm_audittrialmembertree",convertDyna2Map(defaultMemb));
		}
	}
	/**
	 * 缓存方案中实体是否叶子节点
	 */
	protected boolean isLeafNodeOfEntity() {
		// The entity comes from the form when it has an entity field, otherwise from the common id
		// parameter. With no entity found, the result is true.
		boolean isExistEntityOnViewOrPageDim = getModel().getDataEntityType().getProperties().containsKey("bcm_entitymembertree");
		DynamicObject entity = null;
		Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
		if (isExistEntityOnViewOrPageDim) {
			entity = getModel().getDataEntity().getDynamicObject("bcm_entitymembertree");
		} else {
			entity = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", new QFilter[] { new QFilter("id", "=", idparam.get(DimTypesEnum.ENTITY)) });
		}
		if (entity == null) {
			return true;
		} else {
			// Restored from the page cache once per plugin instance, then kept in the field.
			if(entityIsLeafMap == null){
				String serial = getPageCache().get("KEY_entityIsLeafMap");
				if (StringUtils.isNotEmpty(serial)){
					entityIsLeafMap = (Map<Long, Boolean>) deSerializedBytes(serial);
				}else {
					entityIsLeafMap = new HashMap<>(16);
				}
			}

			if (entityIsLeafMap.containsKey(entity.getLong("id"))) {
				return entityIsLeafMap.get(entity.getLong("id")).booleanValue();
			} else {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), entity.getLong("id"));
				entityIsLeafMap.put(entity.getLong("id"), orgNode.isLeaf());
				// The whole map is re-serialized into the page cache each time a new entity is
				// added.
				getPageCache().put("KEY_entityIsLeafMap", toByteSerialized(entityIsLeafMap));
				return orgNode.isLeaf();
			}
		}
	}

	/**
	 * The ThreadCache key does not include isLeaf, so within one thread the first member computed
	 * is returned for later calls whatever isLeaf is.
	 */
	private DynamicObject getProcessMemb(boolean isLeaf) {
		return (DynamicObject) ThreadCache.get("getDefaultProcessNumber",() -> {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", getModelId());
			qf.add("number", "=", getDefaultProcessNumber(isLeaf));
			return BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", qf.toArray());
		});
	}

    
    /**
     * 根据应用类型和当前状态取默认的过程成员编码
     */
    protected String getDefaultProcessNumber(boolean isLeaf) {
        
        // The model's reporttype, read in a single-row query, maps through ApplicationTypeEnum to
        // an application number, and that number drives the choice of default process below.
        Long modelId = this.getModelId();
        QFilter idFilter = new QFilter("id", "=", modelId);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter[] {idFilter});
        String reporttype = model.getString("reporttype");
        String appNum = ApplicationTypeEnum.getEnumByIndex(reporttype).getAppnum();
        String bpNumum = "EIRpt";
        switch (appNum) {
            case "rpt":
                bpNumum = "EIRpt";
                break;
            case "cm":
                // In the cm application a leaf gets EIRpt. A non-leaf gets ERAdj when the form is
                // a view or a CWP port process, and CSTE otherwise.
                if (isLeaf) {
                    bpNumum = "EIRpt";
                } else {
                    if (isView() || isCWPPortProcess()) {
                        bpNumum = "ERAdj";
                    } else {
                        bpNumum = "CSTE";
                    }
                }
                break;

            // Any other application number keeps the initial EIRpt.
            default:
                break;
        }
        // The number is corrected by ReportDataSelectScheme.getCorrectBP only when Process is a
        // page dimension. The flag passed in is true for DC or EC reports.
        if (this.getSpreadModel().getFilter().getPageDomain().containsDimension("Process")) {
            for (IDimension dimension : this.getSpreadModel().getFilter().getPageDomain().getDimensions()) {
                if ("Process".equals(dimension.getNumber())) {
                    bpNumum = ReportDataSelectScheme.getCorrectBP(bpNumum, this.isDC() || this.isEC());
                }
            }
        }
        return bpNumum;
    }
    
    /**
     * Seeds the form's defaults from the template. View-point entries take their fixed member,
     * page entries take their first member, filter entries go through
     * initDefaultFirstFilterDomain, and page-property entries take the first row their property
     * query returns. Each default is a transient DynamicObject holding id, number and name, stored
     * under the sugarF7Key field. Page and page-property defaults are also pushed into the
     * spread's page domain.
     */
    private void initDefaultFirstMemberFromTemplateModel() {
            ORM orm = ORM.create();
            for (ViewPointDimensionEntry e : this.getTemplateModel().getViewPointDimensionEntries()) {
                String entityNum = e.getDimension().getMemberEntityNumber();
                DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                // The object has a null primary key and is never saved. It only carries id, number
                // and name for the F7 field. The name is read from the MemberReader cache by model
                // number, entity and id.
                DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
                memberDyna.set("id", e.getMember().getId());
                memberDyna.set("number", e.getMember().getNumber());
                memberDyna.set("name", MemberReader.findMemberById(this.getModelNumber(), entityNum, e.getMember().getId()).getName());
                this.getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
            }
            for (PageDimensionEntry e : this.getTemplateModel().getPageDimensionEntries()) {
                if (e.getMembers() == null || e.getMembers().isEmpty()) {
                    continue;
                }
                String entityNum = e.getDimension().getMemberEntityNumber();
                DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
                // 取第一个成员作为默认
                Member m = e.getMembers().get(0);

                // getMember returns a pair: index 0 holds the IDimMember and index 1 holds its id
                // as a long. The id, not the member object, is used for the name lookup and the
                // stored id.
                Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));

                IDimMember member = (IDimMember) obj[0];
                long id = (long) obj[1];

                memberDyna.set("id", id);
                memberDyna.set("number", member.getNumber());
                memberDyna.set("name", MemberReader.findMemberById(this.getModelNumber(), entityNum, id).getName());
                // For RPT models memberDyna also goes through ReportForRptUtil.getDefaultValue
                // before it is stored. Whatever that call sets on it is what both the field and
                // the spread receive.
                if (isRPT()) {
                    ReportForRptUtil.getDefaultValue(this.getModelNumber(),e.getDimension().getNumber(),memberDyna);
                }
                this.getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
                // The spread's page domain gets the same member as the field, so the grid query
                // and the displayed selection agree.
                this.getSpreadModel().getFilter().changePageDim(ReportAdapter.DyMemberToFilterDim(e.getDimension(), memberDyna));
    	}

        
        // Filter-dimension defaults are seeded only when the template-style display is off.
        if (!isTemplateStyleShow()) {
            initDefaultFirstFilterDomain(orm);
        }

        // Page-property entries resolve their members through a property query rather than a
        // member list. Unlike the branches above, the name here comes straight from the query row.
        // When the query returns nothing, the field is left unset.
        for (PageDimPropEntry prop : this.getTemplateModel().getPagePropEntries()) {
            if (prop.getAllMembProperties() == null || prop.getAllMembProperties().isEmpty()) {
                // 视点页面维，按成员约束为空,不取第一个成员
                continue;
            }

            DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(prop.getCustomProperties(),
                    prop.getAllMembProperties(), prop.getDimension());
            if (members != null && !members.isEmpty()) {
                String entityNum = prop.getDimension().getMemberEntityNumber();
                DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
                memberDyna.set("id", members.get(0).get("id"));
                memberDyna.set("number", members.get(0).get("number"));
                memberDyna.set("name", members.get(0).get("name"));
                this.getModel().getDataEntity().set(sugarF7Key(entityNum, prop.getDimension().getNumber()),
                        memberDyna);
                this.getSpreadModel().getFilter()
                        .changePageDim((ReportAdapter.DyMemberToFilterDim(prop.getDimension(), memberDyna)));

            }
        }
    }

	/**
	 * Swaps the member's name for the organization name in effect at the selected scenario, year
	 * and period. It does nothing unless entity, scenario, year and period are all in the common
	 * filter. Any exception is logged and the name stays as it was.
	 */
	public void checkEntityName( DynamicObject memberDyna) {
        try {
            SpreadManager sm = getSpreadModel();

            boolean isOrgInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.ENTITY.getNumber());
            boolean isSceneInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.SCENARIO.getNumber());
            boolean isYearInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.YEAR.getNumber());
            boolean isPeriodInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.PERIOD.getNumber());

            boolean isAnalyOrgNames = isOrgInPV && isSceneInPV && isYearInPV && isPeriodInPV;
            if (!isAnalyOrgNames) {
                return;
            }
            String sceneNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());

            // Year and period are looked up by dimension number in the view-point map. The
            // scenario number was taken from the common filter above.
            Map<String, String> pvMap = getMapViewPoint();            
            
			long sceneId = MemberReader
					.findScenaMemberByNum(MemberReader.findModelNumberById(getModelId()), sceneNum)
					.getId();
			long periodId = MemberReader
					.findPeriodMemberByNum(MemberReader.findModelNumberById(getModelId()),
							pvMap.get(DimTypesEnum.PERIOD.getNumber()))
					.getId();
			FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneId,
					pvMap.get(DimTypesEnum.YEAR.getNumber()), periodId);
			// One parameter and one id are passed, so the result holds at most one entry, keyed by
			// that id. A missing entry leaves the current name in place.
			Map<Long, DynamicObject> id2Dys = EntityVersioningUtil
					.getEffectiveOrgNameByPY(Lists.newArrayList(param),
							Lists.newArrayList(memberDyna.getLong("id")));
            
            DynamicObject dy = id2Dys.get(memberDyna.getLong("id"));
            if (dy!=null) {
                memberDyna.set("name",dy.getString("name"));
            }
        } catch (Exception e) {
            log.error(e);
        }
	}

    /**
     * 选择视点过滤条件的第一个成员
     * @param orm
     */
    protected void initDefaultFirstFilterDomain(ORM orm) {
        
        //打开一个初始化模式,知道和endInit成对出现，而且也可以嵌套，这样初始化之后就不算作用户操作了。
        this.getModel().beginInit();
        for (FilterDimensionEntry e : this.getTemplateModel().getFilterDimensionEntries()) {
            if (e.getMembers() == null || e.getMembers().isEmpty()) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
            // 取第一个成员作为默认
            FilterDimMember m = e.getMembers().get(0);
            // Custom filter members are defined by a member property, not a fixed member. Each
            // member's property is queried in order until one returns rows, and the first row
            // becomes the default. If the first member has no property, the whole entry is
            // skipped.
            if (m.isCustom()) {
                MembProperty prop = m.getMembProperty();
                if (prop == null) {
                    continue;
                }
                DynamicObjectCollection members = null;
                for (FilterDimMember member : e.getMembers()) {
                    prop = member.getMembProperty();
                    members = SpreadUtils.queryMemberByMembProperty(Collections.singletonList(prop.getCustomProperty()),
                            Lists.newArrayList(prop), m.getDimension());
                    if (members != null && !members.isEmpty()) {
                        break;
                    }
                }
                if (members == null || members.isEmpty()) {
                    continue;
                }
                entityNum = m.getDimension().getMemberEntityNumber();
                memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
                memberDyna.set("id", members.get(0).get("id"));
                memberDyna.set("number", members.get(0).get("number"));
                memberDyna.set("name",
                        MemberReader.findMemberById(this.getModelNumber(), entityNum, members.get(0).getLong("id")).getName());
                // The form field is written only when the data entity has a property for that key.
                // The spread filter is updated either way, so filter dimensions without a
                // generated F7 still get a default.
                if (this.getModel().getDataEntity().getDataEntityType().getProperties()
                        .containsKey(sugarF7Key(entityNum, e.getDimension().getNumber()))) {
                    this.getModel().getDataEntity().set(sugarF7Key(entityNum, m.getDimension().getNumber()),
                            memberDyna);
                }
                IDimension member = ReportAdapter.dyMemberToFilterDimHasId(m.getDimension(), memberDyna);
                // The same member goes to changeFilterDim and then to
                // LinkReportUtil.changeRCSysValue, keeping the filter and the RC system value in
                // step.
                this.getSpreadModel().getFilter().changeFilterDim(member,getSpreadModel());
                LinkReportUtil.changeRCSysValue(member, getSpreadModel());
                // Skips the fixed-member path below, which would otherwise overwrite the custom
                // default.
                continue;
            }
             
            Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));


            IDimMember member = (IDimMember) obj[0];
            long id = (long) obj[1];

            memberDyna.set("id",id);
            memberDyna.set("number", member.getNumber());
            memberDyna.set("name", MemberReader.findMemberById(this.getModelNumber(), entityNum, id).getName());
            if (isRPT()) {
                ReportForRptUtil.getDefaultValue(this.getModelNumber(),e.getDimension().getNumber(),memberDyna);
            }
            if (this.getModel().getDataEntity().getDataEntityType().getProperties()
                    .containsKey(sugarF7Key(entityNum, e.getDimension().getNumber()))) {
                this.getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()),
                        memberDyna);
            }
			IDimension newVal = ReportAdapter.dyMemberToFilterDimHasId(e.getDimension(), memberDyna);
			//spread设置过滤条件
			this.getSpreadModel().getFilter().changeFilterDim(newVal, getSpreadModel());
			LinkReportUtil.changeRCSysValue(newVal, getSpreadModel());
		}

		// Closes the beginInit opened at the top of the method, so the values set in between are
		// not treated as user edits.
		getModel().endInit();
	}


    /**
     * cache中保存的是RealClient动态一个时刻生成的控件id
     * Rebuild将其重映射
     */
    private void bindCtrlMapping() {
        // The value is the semicolon-joined key list written by initOldStylePageViewPanel or
        // initNewStylePageViewPanel. When it is absent or empty, no F7 was generated and there is
        // nothing to re-add.
        String f7MapFields = getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();

        // The display-sequence map depends on isHwApp. It decides which fields count as
        // default-panel fields when the new style is active.
        if (ConfigServiceHelper.isHwApp()) {
            setPageDimensionView(fields, mainEntityType, props, ShortcutSelectStrategy.displaySequence);
        } else {
            setPageDimensionView(fields, mainEntityType, props, ShortcutSelectStrategy.displaySequenceNoHw);
        }

        // The shortcut_select combo is added only in the new style, and only when the entity does
        // not already have it.
        if (! props.containsKey("shortcut_select") && isNewDisplayStyle()) {
            DataEntityUtils.addComboToMainEntity((Container) this.getControl("fieldsetpanelap"),
                    mainEntityType, "shortcut_select", null, getModel(), this.getView());
        }

    }

    /**
     * Keys the entity already has are skipped, so a repeated call adds no duplicate properties.
     */
    private void setPageDimensionView(String[] fields, MainEntityType mainEntityType,
            DataEntityPropertyCollection props, Map<String, Integer> displaySequenceMap) {
        for (String field : fields) {
            if (props.containsKey(field)) {
                continue;
            }
            // This reads as (in map AND new style) OR old style OR variable dimension. In the old
            // style every field goes to fieldsetpanelap. In the new style, a field listed in the
            // sequence map or a variable dimension goes to the default panel, and any other field
            // goes to morefieldsetpanel.
            if (displaySequenceMap.containsKey(field) && isNewDisplayStyle() || !isNewDisplayStyle() || isVarDimension(field)) {
                DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"),
                        mainEntityType, field, unpackEntityNumber(field), getModel(), getView());
            } else {
				DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("morefieldsetpanel"),
						mainEntityType, field, unpackEntityNumber(field), getModel(), getView());
			}
        }
    }

    /**
     * Removes the controls first and then the properties. doClearOutdatedProps finds the controls
     * to drop by walking the property names, so the properties must still exist when it runs.
     */
    private void clearOutdatedProps() {
        // 绑定时先清空之前RealClient动态生成的视点页面
        doClearOutdatedProps("fieldsetpanelap");
        if (isNewDisplayStyle()) {
            doClearOutdatedProps("morefieldsetpanel");
        }
        DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
        // The loop walks backwards so that removing an item does not shift the indices still to be
        // visited.
        for (int i = props.size() - 1; i >= 0; i--) {
            IDataEntityProperty p = props.get(i);

            if (checkControlKeyPrefix(this.getView(), p.getName())) {
                props.remove(p);
                continue;
            }

            // shortcut_select is removed as well, so bindCtrlMapping can add it again in new-style
            // forms.
            if ("shortcut_select".equals( p.getName() ) ) {
                props.remove(p);
            }

        }

    }

    private void doClearOutdatedProps(String containerKey) {
        DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
        Container targContainer = (Container) this.getControl(containerKey);
        for (int i = props.size() - 1; i >= 0; i--) {
            IDataEntityProperty p = props.get(i);
            // Only generated-prefix property names that do not end in "_id" are matched against
            // the container's item keys.
            if (checkControlKeyPrefix(this.getView(), p.getName())
                    && !p.getName().endsWith("_id")) {
                List<Control> items = targContainer.getItems();
                for (Control item : items) {
                    if (p.getName().equals(item.getKey())) {
                        // The loop breaks right after the removal, so iteration never continues
                        // over the list it has just changed.
                        items.remove(item);
                        break;
                    }
                }
            }
        }
    }

    private String unpackEntityNumber(String f7Key) {
        // Every user-defined dimension key maps to the shared bcm_userdefinedmembertree entity.
        // Any other key is already the entity number.
        return isUserDefineDimension(f7Key)?"bcm_userdefinedmembertree":f7Key;

    }

    private boolean isNewDisplayStyle() {
		// Recomputed on every call from whether the view has a morefieldsetpanel control, which
		// also refreshes the field as a side effect.
		isNewDisplayStyle = this.getControl("morefieldsetpanel") != null;
        return isNewDisplayStyle;
    }

    /**
     * 根据模板初始视点动态生成过滤维、页面维、视点的控件并绑定到model实体上
     */
    private void initPageViewPanel() {
        if (isNewDisplayStyle()) {
            initNewStylePageViewPanel();
        } else {
            initOldStylePageViewPanel();
        }
    }
    
    private void initOldStylePageViewPanel() {
        // Old style: one fieldset panel with page dimensions, page properties and view points, in
        // that order. Only view points pass true to addF7Items, and filter entries are not added
        // here.
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36", "fi-bcm-formplugin", new Object[0])));

        Consumer<EntryFieldAp> consumer = field -> fieldsetpanelap.getItems().add(field);
        addF7Items(this.getTemplateModel().getPageDimensionEntries(), false, consumer);
        addF7Items(this.getTemplateModel().getPagePropEntries(), false, consumer);
        addF7Items(this.getTemplateModel().getViewPointDimensionEntries(), true, consumer);
        // Replaces the panel's runtime metadata so the new F7 items show up on the client.
        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());

        StringBuilder sb = new StringBuilder();
        // Only keys with the generated-control prefix are recorded. For example, items a and b
        // with that prefix are written as "a;b".
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (checkControlKeyPrefix(this.getView(), ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        // Drops the trailing separator, turning "a;b;" into "a;b" so that split(";") yields no
        // empty key.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        this.getPageCache().put("f7MapFields", sb.toString());
    }

    /**
     * 将F7控件按显示顺序添加到默认显示面板或更多信息面板下
     */
    protected void initNewStylePageViewPanel() {
        // New style: two flex panels with visible overflow, one for default fields and one for
        // "more" fields.
        FlexPanelAp fieldsetpanelap = new FlexPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36", "fi-bcm-formplugin", new Object[0])));
		fieldsetpanelap.setOverflow("visible");

		FlexPanelAp morefieldsetpanelap = new FlexPanelAp();
		morefieldsetpanelap.setKey("morefieldsetpanel");
		morefieldsetpanelap.setGrow(0);
		morefieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("更多信息", "AbstractMultiReportPlugin_37", "fi-bcm-formplugin", new Object[0])));
		morefieldsetpanelap.setOverflow("visible");

        // The TreeMap is keyed by display sequence, so default-panel fields follow the sequence
        // map's order, not the template's order. Two fields with the same sequence number keep
        // only the later one.
        TreeMap<Integer, EntryFieldAp> defaultDisplayField = new TreeMap<>();
        Consumer<EntryFieldAp> consumer;
        // Hw apps use displaySequence. Non-Hw apps use displaySequenceWorkPaper for workpaper
        // templates and displaySequenceNoHw otherwise.
        if (ConfigServiceHelper.isHwApp()) {
            consumer = getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, ShortcutSelectStrategy.displaySequence);
        } else {
            if (isWorkPaperTemplate()) {
                consumer = getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, ShortcutSelectStrategy.displaySequenceWorkPaper);
            } else {
                consumer = getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, ShortcutSelectStrategy.displaySequenceNoHw);
            }
        }
		addF7Items(this.getTemplateModel().getPageDimensionEntries(), false, consumer);
		addF7Items(this.getTemplateModel().getPagePropEntries(), false, consumer);
		addF7Items(this.getTemplateModel().getViewPointDimensionEntries(), true, consumer);

		// 添加视点-过滤
		addF7Items(this.getTemplateModel().getFilterDimensionEntries(), false, consumer);

        // The sorted default fields are passed to addF72defaultDisplayField and then to
        // initDefaultDisplay together with the default panel. Only after that are both panels'
        // metadata pushed.
        addF72defaultDisplayField(defaultDisplayField);

		initDefaultDisplay(defaultDisplayField,fieldsetpanelap);

        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
		this.getView().updateControlMetadata("morefieldsetpanel", morefieldsetpanelap.createControl());

        // The "more" panel's visibility comes from the has_display_more cache flag and is written
        // back, so it stays the same across rebuilds.
        boolean isDisplayMore = isTrueFlagInCache("has_display_more");
		this.setReportViewVisible(isDisplayMore,"morefieldsetpanel");
        cacheTrueOrFalseFlag("has_display_more", isDisplayMore);
		// Keys from both panels go into one list, so bindCtrlMapping can re-add every field no
		// matter which panel it sits in.
		StringBuilder sb = new StringBuilder();
		for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
			if (checkControlKeyPrefix(this.getView(), ap.getKey())) {
				sb.append(ap.getKey()).append(';');
			}
		}
		for (ControlAp<?> ap : morefieldsetpanelap.getItems()) {
			if (checkControlKeyPrefix(this.getView(), ap.getKey())) {
				sb.append(ap.getKey()).append(';');
			}
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		this.getPageCache().put("f7MapFields", sb.toString());
	}

    /**
     * Sorts each created F7 into a panel as addF7Items produces it. For example, a key mapped to 3
     * in the sequence map goes into defaultDisplayField at position 3. A key missing from the map
     * is appended to the "more" panel right away, in creation order.
     */
    protected Consumer<EntryFieldAp> getEntryFieldApConsumer(FlexPanelAp morefieldsetpanelap, TreeMap<Integer, EntryFieldAp> defaultDisplayField,
                                                             Map<String, Integer> displaySequenceMap) {
        Consumer<EntryFieldAp> consumer = field -> {
            if (displaySequenceMap.containsKey(field.getKey())) {
                defaultDisplayField.put(displaySequenceMap.get(field.getKey()), field);
            } else {
                morefieldsetpanelap.getItems().add(field);
            }
        };
        return consumer;
    }

	
	/**
	 * Does nothing when every dimension sits on rows or columns. Otherwise it appends the given
	 * fields, then the required shortcut combo, then both detail buttons, and finally hides one of
	 * the two buttons.
	 */
	private void initDefaultDisplay(TreeMap<Integer, EntryFieldAp> defaultDisplay, FlexPanelAp fieldsetpanelap) {
		if (TemplateUtil.isAllDimInRC(getTemplateModel())) {
			return;
		}
		// TreeMap iteration is in ascending key order, so fields appear in the numbering given by
		// addF72defaultDisplayField.
		defaultDisplay.entrySet().forEach(e -> fieldsetpanelap.getItems().add(e.getValue()));
		FieldAp comboEntryField = new FieldAp();
		ComboField comboField = new ComboField();
		comboField.setKey("shortcut_select");
		comboField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_38", "fi-bcm-formplugin", new Object[0])));
		comboField.setMustInput(false);

		comboEntryField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_38", "fi-bcm-formplugin", new Object[0])));
		comboEntryField.setKey("shortcut_select");
		comboEntryField.setField(comboField);
		comboEntryField.setFireUpdEvt(true);
		comboEntryField.setLabelDirection("v");
		// This later call overrides the earlier setMustInput(false), so the combo ends up
		// required.
		comboField.setMustInput(true);
		initEntryFieldStyle(comboEntryField);
		fieldsetpanelap.getItems().add(comboEntryField);

		// One Style instance is shared by both buttons, so changing this margin moves both of
		// them.
		Style style = new Style();
		Margin margin = new Margin();
		margin.setBottom("10px");
		style.setMargin(margin);
		ButtonAp btnMore = new ButtonAp();
		btnMore.setKey("show_more");
		btnMore.setStyle(style);
		btnMore.setName(new LocaleString(
				ResManager.loadKDString("显示详细", "AbstractMultiReportPlugin_39", "fi-bcm-formplugin", new Object[0])));
		btnMore.setForeColor("#0000ff");
		btnMore.setButtonStyle(1);
		fieldsetpanelap.getItems().add(btnMore);

		ButtonAp btnLess = new ButtonAp();
		btnLess.setStyle(style);
		btnLess.setKey("show_less");
		btnLess.setName(new LocaleString(
				ResManager.loadKDString("隐藏详细", "AbstractMultiReportPlugin_40", "fi-bcm-formplugin", new Object[0])));
		btnLess.setForeColor("#0000ff");
		btnLess.setButtonStyle(1);
		fieldsetpanelap.getItems().add(btnLess);

		// With the cached flag set, show_more is hidden and show_less stays visible; without it,
		// the reverse happens. Either way, only one button shows.
		boolean isDisplayMore = isTrueFlagInCache("has_display_more");
		setReportViewVisible(false, isDisplayMore ? "show_more" : "show_less");
	}

	/**
	 * Checks run in a fixed order: no organisation, then an extended-data marker, then an
	 * extended-entity cell, then a cell-level lock, then a sheet-level unlock. The first check
	 * that applies ends the handling.
	 */
	@Override
	public void doubleClickLockedCell(int row, int col) {
		if (noEntity()) {
			getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "AbstractMultiReportPlugin_41", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		Cell cell = getEffectiveSheet().getCell(row, col);
		// A cell carrying the "onceuse" object loads the next page of floating extended data at
		// that position. The spread model is cached afterwards so later requests see the added
		// rows.
		if (cell.getUserObject("onceuse") != null) {
			getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
			//大扩展属性值双击
			ExtReportViewHandle viewHandle = new ExtReportViewHandle(this.getClientViewProxy(), "report", this.getView());
			viewHandle.setPlugin(this);
			String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
			ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, this.getSpreadModel(), this.getTemplateModel(), viewHandle);
			modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()));
			modelHandle.nextPageExtDataFloat(this.getTemplateModel().getIsOnlyRead(), this.getSpreadModel(), row, col, getOrgRelaMembSupplier());
			// 缓存Spread
			this.cacheSpreadModel();
			// 样式渲染
			EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
			// Reapplies status styling to the newly loaded rows before the loading mask is
			// removed.
			handle.statusControl();
			getView().hideLoading();
			return;
		}
		if (TemplateUtil.isExtEntity(this.getSpreadModel(), row, col)) {
			return;
		}
		if (checkAndTipCellLock(cell, true, false)) {
			return;
		}
		// When the page cache holds this key, only the clicked cell is unlocked on the client.
		// Otherwise the whole table counts as locked.
		if (this.getPageCache().get("lockReportCellSize") != null) {
			List<Map<String, Object>> cells = new ArrayList<>();
			Map<String, Object> cellMap = new HashMap<>();
			// Describes a 1×1 range at (row, col), so exactly one cell is unlocked.
			cellMap.put(SpreadProperties.LockCellMethod.R.k(), row);
			cellMap.put(SpreadProperties.LockCellMethod.C.k(), col);
			cellMap.put(SpreadProperties.LockCellMethod.RC.k(), 1);
			cellMap.put(SpreadProperties.LockCellMethod.CC.k(), 1);
			cells.add(cellMap);
			SpreadClientInvoker.invokeUnLockCellMethod(this.getClientViewProxy(), "report", cells);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("表格处于锁定状态，不可编辑，请先解锁或退出重新打开报表。", "AbstractMultiReportPlugin_68", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Returns true when the cell must be treated as read-only. With tableAdj, lockTypes narrows
	 * the lock lookup; without it, null is passed. A cell lock always caches the message, even
	 * when needTip is false. The sheet-level "locksheet" check runs only when a tip is wanted and
	 * tableAdj is false, and its message is not cached.
	 */
	protected boolean checkAndTipCellLock(Cell cell, boolean needTip, boolean tableAdj) {
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		String lockMsg;
		if (tableAdj) {
			lockMsg = reportStyleHandle.getLockMsg(cell, false, true, lockTypes);
		} else {
			lockMsg = reportStyleHandle.getLockMsg(cell, false, true, null);
		}
		if (StringUtils.isNotEmpty(lockMsg)) { // 锁定
			// Drops one trailing full stop so the wrapping format, which supplies its own, does
			// not double it. For example, "Audited." becomes "Audited" before it is inserted.
			if (lockMsg.endsWith("。") || lockMsg.endsWith(".")) {
				lockMsg = lockMsg.substring(0, lockMsg.length() - 1);
			}
			String msg = String.format(ResManager.loadKDString("所选单元格是“只读”状态，%s。", "AbstractMultiReportPlugin_207", "fi-bcm-formplugin", new Object[0]), lockMsg);
			if (needTip) {
				this.getView().showTipNotification(msg); 
			}
			cacheMsg(msg);
			return true; 
		} else if (needTip && !tableAdj && this.getPageCache().get("locksheet") != null) {
			this.getView().showTipNotification(ResManager.loadKDString("当前报表为只读状态。", "AbstractMultiReportPlugin_42", "fi-bcm-formplugin", new Object[0]));
			return true; 
		}
		return false;
	}

	/**
	 * The first message written in a thread wins; later calls in the same thread leave it
	 * unchanged.
	 */
	public static void cacheMsg(String msg) {
		if (ThreadCache.get("adjcheckmsg") == null) {
			ThreadCache.put("adjcheckmsg", msg);
		}
	}

	/**
	 * Applies only when an audit-trail member is in the filter and the template saves by
	 * dimension. The member's id must then be in the set collectCanCalAt returns for modelId.
	 */
	private boolean checkAtIsEntityInput(boolean unCheck) {
		if (unCheck) {
			return true;
		}
		String auditTrialNum = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
		if (auditTrialNum != null && this.getTemplateModel().isSaveByDim()) {
			Set<Long> auditIds = DefaultPageDimSettingUtil.collectCanCalAt(modelId);
			if (!auditIds.contains(MemberReader.findMemberByNumber(this.getCurModelNumber(), "AuditTrail", auditTrialNum).getId())) {
				this.getView().showTipNotification(ResManager.loadKDString("只有审计线索的数据来源为“报表录入”才能执行公式取数，请修改审计线索后重新取数。", "AbstractMultiReportPlugin_196", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}

		return true;
	}

	/**
	 * Blocks fetching only for templates that save by dimension and when automatic conversion is
	 * on for this scenario, year, period and organisation. The page currency passes if it is
	 * absent, "EC", "DC" or equal to the organisation's own currency number. For example, with an
	 * organisation currency of CNY, a page currency of USD is refused and CNY is accepted.
	 */
	private boolean checkAtCurrency(boolean unCheck) {
		if (unCheck) {
			return true;
		}

		if (!this.getTemplateModel().isSaveByDim()) {
			return true;
		}
		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numMap = this.getCurrentReportCommonParam("number");
		Long orgId = (Long) idMap.get(DimTypesEnum.ENTITY);
		String orgNum = (String) numMap.get(DimTypesEnum.ENTITY);

		Long yearId = (Long) idMap.get(DimTypesEnum.YEAR);
		Long periodId = (Long) idMap.get(DimTypesEnum.PERIOD);
		Long sceneId = (Long) idMap.get(DimTypesEnum.SCENARIO);

		String currency = (String) numMap.get(DimTypesEnum.CURRENCY);
		if (!ExchangeQueryHelper.getAutoConvert(getModelId(), sceneId, yearId, periodId, SimpleVo.newOne(orgNum, orgId))) {
			return true;
		}

		// The organisation's own currency is read from its bcm_entitymembertree record.
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
		if (currency != null && !("EC".equals(currency) || "DC".equals(currency))
				&& !currency.equals(dy.getString("currency.number"))) {
			this.getView().showTipNotification(ResManager.loadKDString("折算币不能执行公式取数。", "AbstractMultiReportPlugin_198", "fi-bcm-formplugin", new Object[0]));
			return false;

		}
		return true;
	}

	/**
	 * For dimension-saved templates, a process member in the filter must be exactly "EIRpt". A
	 * missing process member passes.
	 */
	private boolean checkAtProcess(boolean unCheck) {
		if (unCheck) {
			return true;
		}
		String process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
		if (this.getTemplateModel().isSaveByDim() && process != null && !"EIRpt".equals(process)) {
			this.getView().showTipNotification(ResManager.loadKDString("只有过程的成员为EIRpt才能执行公式取数。", "AbstractMultiReportPlugin_199", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * The filter-completeness check runs before the unCheck shortcut, so unCheck never skips it.
	 * The dimensions are then checked in array order, and the first failure stops the loop so only
	 * one tip appears.
	 */
	private boolean checkDimType(DimTypesEnum[] dimTypes, boolean unCheck) {
		if (!checkFilterConditionIsAllFilled()) {
			return false;
		}
		if (unCheck) {
			return true;
		}

		for (DimTypesEnum dimType : dimTypes) {
			if (!checkDim(dimType)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Delegates to the inherited check and exposes it publicly.
	 */
	@Override
	public boolean checkFilterConditionIsAllFilled() {
		return super.checkFilterConditionIsAllFilled();
	}

	/**
	 * A filter member of the given dimension must be a leaf and must not have label storage.
	 * Members that cannot be found pass. The one exception is when parameter CM043 is on and the
	 * MyCompany dimension holds the member numbered "MyCompany": that member passes before the
	 * leaf test.
	 */
	private boolean checkDim(DimTypesEnum dimType) {
		String ds = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), dimType.getNumber());
		if (this.getTemplateModel().isSaveByDim() && ds != null) {
			IDNumberTreeNode member = MemberReader.findMemberByNumber(getModelNumber(), dimType.getNumber(), ds);
			if (ConfigServiceHelper.getBoolParam(modelId, "CM043") && DimTypesEnum.MYCOMPANY == dimType
					&& member != null && "MyCompany".equals(member.getNumber())) {
				return true;
			}
			
			if (member != null && (!member.isLeaf() || StorageTypeEnum.LABEL.getOIndex().equals(member.getStorageType().index))) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("视点页面维中%s为非明细成员或标签类成员，不允许公式取数。", "AbstractMultiReportPlugin_215", "fi-bcm-formplugin", new Object[0]), dimType.getName()));
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks every user-defined dimension number of the model and applies the same
	 * leaf-and-not-label rule to whichever has a member in the filter. The tip does not name the
	 * failing dimension.
	 */
	private boolean checkAtUserDefine(boolean unCheck) {
		if (unCheck) {
			return true;
		}
		Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(getModelId());
		if (this.getTemplateModel().isSaveByDim()) {
			for (String member : userDefines.keySet()) {
				String userDefine = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), member);
				if (userDefine != null) {
					IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), member, userDefine);
					if (node != null && (!node.isLeaf() || StorageTypeEnum.LABEL.getOIndex().equals(node.getStorageType().index))) {
						this.getView().showTipNotification(ResManager.loadKDString("视点页面维中自定义维度为非明细成员或标签类成员，不允许公式取数。", "AbstractMultiReportPlugin_216", "fi-bcm-formplugin", new Object[0]));
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Always false in this class.
	 */
	public boolean isAdjust() {
		return false;
	}

	/**
	 * True when any area range lists the dimension number among its row or column dimension
	 * entries.
	 */
	private boolean isOnRowOrColDim(String dimNum) {
		return this.getTemplateModel().getAreaRangeEntries().stream().anyMatch(p -> p.getRowDimEntries().stream().anyMatch(r -> r.getDimension().getNumber().equals(dimNum)) ||
				p.getColDimEntries().stream().anyMatch(c -> c.getDimension().getNumber().equals(dimNum)));
	}

	/**
	 * Hands the form a clone of the original entity type, so later changes apply to the copy. A
	 * clone failure is rethrown unchecked.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

   
	/**
	 * 加载自定义控件元素据
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
    }

    /**
     * A fresh Style is built on every call, so fields styled through initEntryFieldStyle never
     * share a margin object.
     */
    private Style getDefaultStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("1px");
        margin.setLeft("20px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }

	/**
	 * Every field styled here gets a fixed 200px width, left-aligned text and the default margins.
	 */
	protected void initEntryFieldStyle(FieldAp f7Field) {
		f7Field.setFieldTextAlign("left");
		f7Field.setTextAlign("left");
		f7Field.setAlignSelf("center");
		f7Field.setWidth(new LocaleString("200px"));
		f7Field.setStyle(getDefaultStyle());
	}

    /**
     * Creates one F7 field per entry and passes each to the consumer instead of collecting them.
     * The basedata created before the loop is replaced in every iteration.
     */
    private void addF7Items(List<? extends BaseEntry> entries, boolean locked, Consumer<EntryFieldAp> consumer) {
        BasedataField basedata = new BasedataField();
        for (BaseEntry e : entries) {
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setQuickAddNew(false);
            basedata = new BasedataField();
            basedata.setViewDetail(false);
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            f7Field.setLabelDirection("v");
            f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber()));
            initEntryFieldStyle(f7Field);
            // A locked field is locked in the new, edit and view states.
            if (locked) {
                f7Field.setLock("new,edit,view");
            }
            f7Field.setWidth(new LocaleString("200px"));
            // The label width is 12px per character of the dimension name; for example, a
            // 4-character name gives 48px.
            int labelSize = e.getDimension().getName().length();
            f7Field.setLabelWidth(new LocaleString(12 * labelSize + "px"));
            basedata.setKey(e.getDimension().getMemberEntityNumber());
            basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
            f7Field.setField(basedata);
			consumer.accept(f7Field);
		}
	}

    /**
     * Uses only the first position info in set iteration order that has a variable dimension, then
     * stops. Its key is size()+1 so it sorts after existing entries; for example, with 3 entries
     * present it gets key 4.
     */
    private void addF72defaultDisplayField(TreeMap<Integer, EntryFieldAp> defaultDisplayField) {
        Set<PositionInfo> infos = this.getSpreadModel().getAreaManager().getPostionInfoSet();
		for (PositionInfo positionInfo : infos) {
			if (positionInfo.getVarDimension() != null) {
				defaultDisplayField.put(defaultDisplayField.size() + 1, createVarDim(positionInfo.getVarDimension()));
				break;
			}
		}
	}

    /**
     * Resolves the member entity from the dimension number and stores it under "vardimension" in
     * the page cache for later requests. Unlike the fields from addF7Items, its label is laid out
     * horizontally.
     */
    private EntryFieldAp createVarDim(IDimension dimension) {
        String memberEntity = DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber());
        this.getPageCache().put("vardimension", memberEntity);
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setQuickAddNew(false);
        BasedataField basedata = new BasedataField();
        basedata.setViewDetail(false);
        f7Field.setName(new LocaleString(dimension.getName()));
        f7Field.setLabelDirection("h");
        f7Field.setKey(sugarF7Key(memberEntity, dimension.getNumber()));
        initEntryFieldStyle(f7Field);
        basedata.setKey(memberEntity);
        basedata.setBaseEntityId(memberEntity);
        f7Field.setField(basedata);
        return f7Field;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        // Keys that fail checkControlKeyPrefix, and any key ending in _id, never get a member
        // picker; only the three named keys below get a custom control, and the rest return
        // without one.
        if (!checkControlKeyPrefix(this.getView(), ctrlKey) || ctrlKey.endsWith("_id")) {
            if ("show_more".equals(ctrlKey) || "show_less".equals(ctrlKey)) {
                ButtonAp btnMore = new ButtonAp();
                btnMore.setKey(ctrlKey);
                // 蓝色字体，链接方式
                btnMore.setForeColor("#0000ff");
                btnMore.setButtonStyle(1);
                e.setControl(btnMore.buildRuntimeControl());
            }
            // 快捷选择下拉
            else if ("shortcut_select".equals(ctrlKey)) {
                ComboEdit combo = new ComboEdit();
                combo.setFieldKey("shortcut_select");
                combo.setKey(ctrlKey);
                combo.setModel(this.getModel());
                combo.setView(this.getView());
                combo.setFieldKey(ctrlKey);

                e.setControl(combo);
            }
            return;
        }

        // The intercompany picker is a plain base-data edit filtered by model and range, not a
        // single-member picker, so commonSelect never runs for it.
        if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(ctrlKey)) {
            BasedataEdit bsEdit = getBosF7(ctrlKey);
            bsEdit.addBeforeF7SelectListener(d->{
                // With unsaved edits and auto-save needed, the open is cancelled and the flag is
                // set. On the next try the flag sends control to the else branch, which sets the
                // caption and clears the flag. With edits but no auto-save, neither branch acts.
                if(!this.isTrueFlagInCache("isIgnoreChangeSaved") && this.isModified()) {
                    if (needAutoSave() && !(isWorkPaperTemplate() )){
                        showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "beforeChangeMember_confirmSave");
                        d.setCancel(true);
                        cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
                    }
                }else{
                    d.getFormShowParameter().setCaption(getDimName(ctrlKey));
                    this.removeCache("isIgnoreChangeSaved");
                }
            });
            e.setControl(bsEdit);
            return;
        }

        if (DimEntityNumEnum.CURRENCY.getEntityNum().equals(ctrlKey)) {
            BasedataEdit bsEdit = getBosF7(ctrlKey);
            bsEdit.addBeforeF7SelectListener(d -> {
                FormShowParameter parameter = d.getFormShowParameter();
                // Other entries already in customData are kept; the JSON object is created only
                // when the parameter is absent.
                JSONObject customParamJson = (JSONObject) parameter.getCustomParam("customData");
                if(customParamJson == null) {
                    customParamJson = new JSONObject();
                }
                customParamJson.put("showCurrencyOC", "true");
                parameter.setCustomParam("customData", customParamJson);
            });
            e.setControl(bsEdit);
            return;
        }

        String dimNumber = getDimNumberByCtrlKey(ctrlKey);
        BasedataEdit bsEdit = updateBasedataEdit(ctrlKey, dimNumber);

        e.setControl(bsEdit);

    }




    private BasedataEdit getBosF7(String ctrlKey) {
        BasedataEdit bsEdit = new BasedataEdit();
        bsEdit.setKey(ctrlKey);
        bsEdit.setModel(getModel());
        bsEdit.setView(this.getView());
        bsEdit.setFieldKey(ctrlKey);
        // Members always come from the current model, further limited by the range filter for this
        // control key.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        QFilter rangeFilter = getAllMemberByRange(ctrlKey);
        qFilter.and(rangeFilter);
        bsEdit.setQFilter(qFilter);
        return bsEdit;
    }

    private String getDimNumberByCtrlKey(String ctrlKey) {
        String dimNumber = SysDimensionEnum.getDimNumberByMemberTreefrom(ctrlKey);
        // Keys not known to SysDimensionEnum fall back to the text after the last underscore, so
        // "f7_Account" gives "Account"; a key with no underscore gives lastIndexOf -1 plus 1 = 0,
        // which is the whole key.
        return dimNumber != null ? dimNumber : ctrlKey.substring(ctrlKey.lastIndexOf("_")+1);
    }

    private void commonSelect(BeforeF7SelectEvent e, String ctrlKey) {
        if(!this.isTrueFlagInCache("isIgnoreChangeSaved") && this.isModified()) {
            if (needAutoSave() && !(isWorkPaperTemplate())) {
                this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "beforeChangeMember_confirmSave");
                e.setCancel(true);
                this.cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
            }
        }else{
            e.getFormShowParameter().setCaption(getDimName(ctrlKey));
            this.removeCache("isIgnoreChangeSaved");
        }
        FormShowParameter formShowParameter = e.getFormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("成员选择", "AbstractMultiReportPlugin_70", "fi-bcm-formplugin", new Object[0]));
        // The cast holds because this method is only wired in through updateBasedataEdit, which
        // builds BasedataEditSingleMemberF7 pickers.
        BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) e.getSource();
        QFilter modelFilter = new QFilter("model", "=", bdEdit.getModelId());
        QFilter numberFilter = new QFilter("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(bdEdit.getDimNumber(), bdEdit.getModelId()));
        // If no dimension matches the model and number, the picker keeps its earlier dimension id,
        // value and entity.
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,memberform", new QFilter[]{modelFilter, numberFilter});
        if (dimObj != null) {
            bdEdit.setDimId(dimObj.getLong("id"));
            bdEdit.setF7Value(dimObj.getInt("dseq"));
            bdEdit.setEntity(dimObj.getString("memberform"));
        }

        // Variable dimensions drop every range limit and filter on the model alone.
        if(isVarDimension(ctrlKey)) {
            bdEdit.setQFilter(new QFilter("model", "=", this.getModelId()));
        } else if("bcm_entitymembertree".equals(ctrlKey)) {
            QFilter rangeFilter = getAllMemberByRange(ctrlKey);
            // 如果有通过维度公式设置的过滤器，则不使用根据模板维度集限制范围
            boolean isOrgInFilter = false;
            // An Entity dimension in the spread model's filter domain means the organisation range
            // comes from that formula filter, so the template distribution limit below is skipped.
            if(getSpreadModel().getFilter() != null && getSpreadModel().getFilter().getFilterDomain() != null) {
                for(IDimension dimension : getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
                    if("Entity".equals(dimension.getNumber())) {
                        isOrgInFilter = true;
                    }
                }
            }
            if(!isOrgInFilter) {
                // 只能选择模板选择的组织
                Set<Long> orgIdsByTemplate = TemplateDistributionOrgUtil.getOrgIdsByTemplateDis(this.getTemplateModel().getModelId(), this.getTemplateId());
                rangeFilter.and("id", "in", orgIdsByTemplate);
            }

            // Only members whose isexchangerate is '0' are kept. Under isCSTE, members must also
            // have isleaf '0'.
            QFilter dis = rangeFilter.and(new QFilter("isexchangerate", "=", Character.valueOf('0')));
            if (isCSTE()) {
                dis.and(new QFilter("isleaf", "=", Character.valueOf('0')));
            }
            // These conditions are ANDed onto the model filter that updateBasedataEdit set as the
            // custom filter.
            QFilter customFilter = bdEdit.getCustomFilter();
            customFilter.and(dis);
        } else {
            QFilter rangeFilter = getAllMemberByRange(ctrlKey);
            QFilter customFilter = bdEdit.getCustomFilter();
            customFilter.and(rangeFilter);
            if("bcm_periodmembertree".equals(ctrlKey)) {
                //期间切换特殊处理
                customFilter.and(new QFilter("number", "<>", "CurrentPeriod"));
                customFilter.and(new QFilter("number", "<>", "LastPeriod"));
            } else if("bcm_currencymembertree".equals(ctrlKey)) {
                // 组织层级小于3时，币别PC不显示
                DynamicObject org = getRealOrg();
                // For example, an organisation at level 2 hides PC while one at level 3 shows it.
                // With no organisation, PC stays.
                if(org != null && org.getInt("level") < 3) {
                    customFilter.and(new QFilter("number", "!=", "PC"));
                }
            }
        }
    }

    /**
     * Empty hook that subclasses may override to change list parameters for a control key.
     */
    protected void specialFilter(String ctrlKey, ListShowParameter param) {


    }

    private BasedataEdit updateBasedataEdit(String f7Key,String dimNumber) {
        // Only the Entity dimension opens in CUSTOM mode, and every other dimension opens from its
        // ROOT.
        SingleF7TypeEnum type = DimTypesEnum.ENTITY.getNumber().equals(dimNumber) ? SingleF7TypeEnum.CUSTOM : SingleF7TypeEnum.ROOT;

        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(),this.getModel(),this.getModelId(),dimNumber,f7Key,e -> commonSelect(e,f7Key),false,type);
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        // The same model filter object serves as both the custom filter and the query filter, so
        // commonSelect starts from it.
        f7.setCustomFilter(qFilter);
        f7.setQFilter(qFilter);
        // The entity is first set to the control key; commonSelect may later replace it with the
        // dimension's memberform.
        f7.setEntity(f7Key);
        //不显示CslScheme
        Map<String, Object> customData = f7.getCustomData();
        // A null map is replaced with a new one, so the isShowCslScheme flag always reaches the
        // picker.
        if(null == customData){
            customData = new HashMap<>(1);
            f7.setCustomData(customData);
        }
        customData.put("isShowCslScheme" , Boolean.FALSE.toString());
        f7.addAfterF7SelectListener(new AfterF7SelectListener() {
            @Override
            public void afterF7Select(AfterF7SelectEvent evt) {
               // Runs after every selection made in this picker.
               AbstractMultiReportPlugin.this.destory();
            }
        });

        return f7;
    }


    @Override
    public void click(EventObject evt) {
        String itemKey = ((Control) evt.getSource()).getKey();
        switch (itemKey) {
            // The true argument is passed the same way to both mark-complete and cancel-complete.
            case "taskcomplete": {
                //标记当前报表完成
                this.markTaskComplete(true);
                break;
            }
            case "taskcancelcomplete": {
                //取消标记报表完成
                this.markCancelTaskComplete(true);
                break;
            }
            case "show_more": {
                //展开更多
                this.setReportViewVisible(true, "morefieldsetpanel", "show_less");
                this.setReportViewVisible(false, "show_more");
                // The cached flag and the saved user choice keep the expanded state, so it can be
                // restored later; show_less reverses all three steps.
                this.cacheTrueOrFalseFlag("has_display_more", true);
                saveUserSelect("isShowMore", true);
                break;
            }
            case "show_less": {
                //收起更多
                this.setReportViewVisible(false, "morefieldsetpanel", "show_less");
                this.setReportViewVisible(true, "show_more");
                this.cacheTrueOrFalseFlag("has_display_more", false);
                saveUserSelect("isShowMore", false);
                break;
            }
            default: {
                break;
            }
        }
    }

   /**
    * Empty hook that subclasses may override to push report status to the main page.
    */
   protected void updateReportStatusToMainPage(){

    }

    /**
     * 工具条 事件
     *
     * @param evt
     */

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handler runs first and check-cell marks are cleared for every toolbar key,
        // before any key-specific work.
        super.itemClick(evt);
        clearCellMark4Chk(null);
        String itemKey = evt.getItemKey();

        if (getView().getEntityId().equals("bcm_executetask") && "btn_close".equals(itemKey)) {
            getView().close();
            return;
        }

        // Keys that change report data or status, and so must be blocked when the organisation's
        // data period is closed or not yet open.
        List<String> itemKeys = Lists.newArrayList("btn_commit", "btn_weaving", "btn_complete", "btn_back",
                "btn_allcomplete", "btn_allweaving", "btn_allcommit", "btn_allback", "btn_convert", "btn_datacollect",
                "btn_checkupchk","btn_schemecollec","btn_ybcarried","btn_copyhis");
        if (itemKeys.contains(itemKey)) {
            // The period guard returns before tracing and before the switch, so a blocked click
            // records no trace span.
            if (checkPeriodCanNotSave()) {
                getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                        "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
                return;
            }
        }

        // Both spans are created and closed at once by try-with-resources; they only record that
        // the item was clicked and do not time the action below.
        try (MemSpanTrace span = MemSpanTrace.create("bcm_event_" + itemKey, "itemClick"); TraceSpan ts = Tracer.create("bcm_event_" + itemKey, "itemClick")) {
            ts.addTag("itemClick", itemKey);
        }
        String opName = "";
        // Task type read from the page cache; type "5" switches saving to actionSaveNotFin instead
        // of the normal sync-and-save.
        String tasktype = getPageCache().get("tasktype");

        switch (itemKey) {
            case "btn_save_cwp":
                checkPerm("btn_save", "bcm_cslreportprocess");
                // Big-data reports end the click here, after the permission check but before any
                // save.
                if (isBigData()) {
                   return;
                }
                boolean check = checkCwp(getModelId(), false, true);
                // When checkCwp passes there is no break, so control falls through into the
                // "btn_save" case and performs the normal save.
                if (!check) return;
            case "btn_save": //保存
                if("5".equals(tasktype)){
                	actionSaveNotFin();
                }else{
                	syncDataAndSave();
                }
                break;
            case "btn_calculate":
                // Calculation reloads the report and then reapplies spread styling for all cells
                // (null argument).
                refresh();
                controlSpreadStyle(null);
                break;
            //数据采集
            case "btn_datacollect_merge":
            case "btn_datacollect":
                // Collection runs through a confirm that may first clear data;
                // invokeDataCollectEvent is passed as the action, and "bcm_confirm_getdata" is the
                // close-callback key.
                DataCollectUtil.datacollectWithConfirmClearData(getModelId(), getView(), new CloseCallBack(this, "bcm_confirm_getdata"),
                        () -> invokeDataCollectEvent());
                setReportStausBar(null);
                break;
            case "btn_complete": //编制完成 一 单张
                if (checkSelectTabIsSave()) {
                    //判断报表当前是否新增态 先保存上活动sheet
                    if (getReportRecord(tasktype) == null) {
                        getPageCache().put("afsa_cmp", "true");
                        syncDataAndSave();
                        return;
                    }else {
                        complete();
                    }
                }
                break;
            case "btn_allcomplete": //编制完成 二 全表
                opName = ResManager.loadKDString("批量编制完成", "AbstractMultiReportPlugin_72",
                        "fi-bcm-formplugin");
                getPageCache().put("opName", opName);
                if (checkSelectTabIsSave()) {
                    // Batch completion only moves reports that are in WEAVING or BACK status to
                    // COMPLETE, and only when the selected tab passes checkSelectTabIsSave.
                    actionAllCompleteReport(new ReportStatusEnum[]{ReportStatusEnum.WEAVING, ReportStatusEnum.BACK}, ReportStatusEnum.COMPLETE);
                    setRefreshListFlag();
                }
                break;
            case "btn_weaving": //取消编制完成 一 单张
                opName = ResManager.loadKDString("取消编制完成", "AbstractMultiReportPlugin_73",
                        "fi-bcm-formplugin");
                getPageCache().put("opName", opName);
                actionWeavingReport("btn_weaving", null);
                setRefreshListFlag();
                setReportStausBar(null);
                // After completion is cancelled the sheet is editable again, so the lock flag is
                // cleared and the active sheet is unlocked on the client.
                getPageCache().put(NOT_UNIT_SHEET_LOCK, "false");
                SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report",
                        Collections.singletonList(getEffectiveSheet().getSheetName()));
                controlSpreadStyle(null);
                break;
            case "btn_allweaving": //取消 编制完成 二
                opName = ResManager.loadKDString("批量取消编制完成。", "AbstractMultiReportPlugin_74",
                        "fi-bcm-formplugin");
                getPageCache().put("opName", opName);
                actionAllWeaving(new ReportStatusEnum[]{ReportStatusEnum.COMPLETE}, ReportStatusEnum.WEAVING);
                setRefreshListFlag();
                setReportStausBar(null);
                controlSpreadStyle(null);
                break;
            case "btn_commit": // 上报 一 单张
                // When model parameter "CM037" is true, commit goes through actionCommitOrCallback
                // and skips the opName, refresh flag, status bar and styling steps below.
                if (ConfigServiceHelper.getBoolParam(getModelId(), "CM037")) {
                    actionCommitOrCallback("commit_callback");
                    break;
                }
                opName = ResManager.loadKDString("上报", "AbstractMultiReportPlugin_75",
                        "fi-bcm-formplugin");
                getPageCache().put("opName", opName);
                actionCommitReport("btn_commit", null);
                setRefreshListFlag();
                setReportStausBar(null);
                controlSpreadStyle(null);
                break;
            case "btn_allcommit": // 批量上报 二
                opName = ResManager.loadKDString("批量上报", "AbstractMultiReportPlugin_76",
                        "fi-bcm-formplugin");
                getPageCache().put("opName", opName);
                setRefreshListFlag();
                // Only reports in COMPLETE status are moved to COMMIT; unlike the other batch
                // actions, the refresh flag is set before the action runs.
                actionSetReportCommit(new ReportStatusEnum[]{ReportStatusEnum.COMPLETE}, ReportStatusEnum.COMMIT);
                setReportStausBar(null);
                controlSpreadStyle(null);
                break;
            case "btn_back": //打回 一 单张
                if (ConfigServiceHelper.getBoolParam(getModelId(), "CM037")) {
                    // Member permission is checked in both the "CM037" branch and the normal
                    // branch, so it always runs before any send-back.
                    checkMemberPerm();
                    actionCommitOrCallback("sendback_callback");
                    break;
                }
                checkMemberPerm();
                opName = ResManager.loadKDString("打回", "AbstractMultiReportPlugin_77",
                        "fi-bcm-formplugin");
                getPageCache().put("opName", opName);
                actionBackReport("btn_back", null);
                setRefreshListFlag();
                setReportStausBar(null);
                getPageCache().put(NOT_UNIT_SHEET_LOCK, "false");
                SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report",
                        Collections.singletonList(getEffectiveSheet().getSheetName()));
                controlSpreadStyle(null);
                //打回后重新释放公式取数按钮，允许重新取数
                setRPTEnable(true,"btn_datacollect");
                break;
            case "btn_allback": //批量打回 二
                checkMemberPerm();
                opName = ResManager.loadKDString("批量打回", "AbstractMultiReportPlugin_78",
                        "fi-bcm-formplugin");
                getPageCache().put("opName", opName);
                // Batch send-back moves only COMMIT reports to BACK.
                actionAllBack(new ReportStatusEnum[]{ReportStatusEnum.COMMIT}, ReportStatusEnum.BACK);
                setRefreshListFlag();
                setReportStausBar(null);
                controlSpreadStyle(null);
                break;
            case "btn_checkupchk": // 勾稽检查
                // With unsaved data and permission, the user must confirm (callback
                // "chkcheck_confirm") that results will use the saved history; otherwise the check
                // runs at once.
                if (needAutoSave() && isHasPerm()){
                    this.showConfirm(ResManager.loadKDString("报表数据未保存，将按照历史数据生成勾稽结果，是否继续执行？", "AbstractMultiReportPlugin_267", "fi-bcm-formplugin"), "chkcheck_confirm");
                    return;
                }
                this.actionCheckUpChk(true);
                setRefreshListFlag();
                setReportStausBar(null);
                break;
            case "btn_ybcarried":
                this.actionYbCarried();
                break;
            case "btn_alltaskcompleted":
                TreeView tree0 = (TreeView) this.getControl("tasktree");
                Map<String, Object> focusnode0 = tree0.getTreeState().getFocusNode();
                // Task marking needs a focused tree node whose parentid is not "0", so top-level
                // nodes and an empty focus do nothing.
                if (focusnode0 != null && !"0".equals(focusnode0.get("parentid"))) {
                    markTaskComplete(false);
                }
                break;
            case "btn_alltaskuncompleted":
                TreeView tree1 = (TreeView) this.getControl("tasktree");
                Map<String, Object> focusnode1 = tree1.getTreeState().getFocusNode();
                if (focusnode1 != null && !"0".equals(focusnode1.get("parentid"))) {
                    markCancelTaskComplete(false);
                }
                break;
            case "floatmember":
                floatMemberClickEvent();
                break;
            case "export_pdf":
                invokeExportPDFEvent("exportPDF");
                break;
            case "print_pdf":
                invokeExportPDFEvent("printPDF");
                break;
            case "btn_convert": //货币换算
                // Unsaved changes raise a save prompt whose callback
                // "before_convert_change_confirm" decides what follows; conversion runs directly
                // only when nothing has changed.
                if(isModified()){
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？",
                            "AbstractMultiReportPlugin_82", "fi-bcm-formplugin"),
                            "before_convert_change_confirm");
                    break;
                }
                doConvert();
                break;
            case "allclean":
                actionAllClean();
                break;
            case "btn_unit0":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit7":
            case "btn_unit8":
                // Each unit key ends in its unit size digit, which invokeUnitChangeClickEvent
                // parses from the key.
                invokeUnitChangeClickEvent(itemKey);
                break;
            case "btn_copyhis":
                actionCopyHis();
                break;
            case "linkgl":
            case "linkdetailaccount":
            case "linkcashflow":
                linkData(itemKey);
                break;
            case "linkquery":
                ReportLinkDataTraceHelper.linkData(this);
                break;
            case "bar_txtfloat":
            case "bar_nullzerofloat":
            case "bar_floatarea":
                // The text, null/zero and floating-area filters call hideArea with false, while
                // "bar_allfloat" below passes true.
                FloatLogicImpl.hideArea(getSpreadModel(), itemKey, getClientViewProxy(), false);
                break;
            case "bar_allfloat":
                FloatLogicImpl.hideArea(getSpreadModel(), itemKey, getClientViewProxy(), true);
                // Showing all floating rows resets "isTop" to "0" in both the page cache and the
                // thread cache before the refresh, so the refresh reads the reset value.
                getPageCache().put("isTop", "0");
                ThreadCache.put("isTop", "0");
                itemClickFresh();
                break;
            case "btn_showdim":
                setDimVisible(true);
                // The dimension panel choice is also saved as a user preference under "isShowDim".
                saveUserSelect("isShowDim", true);
                break;
            case "btn_hidedim":
                setDimVisible(false);
                saveUserSelect("isShowDim", false);
                break;
            default:
                break;
        }
    }

    public void invokeDataCollectEvent() {
        // Read once and passed to every check below, so all of them apply the same
        // with-or-without-dimension input setting.
        boolean isConInputWithDim = ConfigServiceHelper.getBoolParam(getModelId(), "isConInputWithOutDim");
        // Each check runs in order and the first failure ends collection without throwing; the
        // archive checks after them throw instead.
        if(isBydimAndNotLeaf()){
            return;
        }
        if(!checkAtIsEntityInput(isConInputWithDim)){ //取数方式
            return;
        }
        if(!checkAtCurrency(isConInputWithDim)){ //币种
            return;
        }
        if (!checkAtProcess(isConInputWithDim)) { //流程
            return;
        }
        if (!checkAtUserDefine(isConInputWithDim)){ //自定义
            return;
        }
        if(!checkDimType(CHECKDIMTYPS, isConInputWithDim)){ //五类维度
            return;
        }

        // 归档不允许公式取数
        OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
        if (orgCommit2Archive.isStageArchive) {
            throw new KDBizException(ResManager.loadKDString("当前情景财年期间已归档，不允许公式取数。", "AbstractMultiReportPlugin_853",
                                                             "fi-bcm-formplugin"));
        }

        //组织流程归档管控
        if (orgCommit2Archive.isFlowCommit || orgCommit2Archive.isFlowArchive) {
            throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许公式取数。", "AbstractMultiReportPlugin_201",
                                                             "fi-bcm-formplugin"));
        }

        //取数时期间管理判断 非会计期间 给提示
        Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("number");
        String error = null;
        try {
            // Ledger-closing is checked only when the template enables it; a thrown KDBizException
            // stops collection with a tip, but a returned error message is only shown and
            // collection goes on.
            if (getTemplateModel().isGlBookClosing()) {
                error = DataCollectUtils.checkGlBookClosing(getModelId(), (String) params.get(DimTypesEnum.ENTITY),
                        (String) params.get(DimTypesEnum.SCENARIO),
                        (String) params.get(DimTypesEnum.YEAR), (String) params.get(DimTypesEnum.PERIOD));
            }
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
            return;
        }
        if (error != null) {
            getView().showTipNotification(error);
        }
        // A collection already running for this report blocks a new one and shows a wait dialog
        // instead.
        if(checkIsExcute()){//检查公式取数在执行中
            String msg = null;
            //当前报表在公式取数菜单中处于执行中状态，不可执行当前操作。%s可尝试重置执行状态后重试。
            List<MessageBoxLink> msgLinkList = new ArrayList<>();
            MessageBoxLink msgLink = new MessageBoxLink();
            //点击此处跳转
            msgLink.setText(ResManager.loadKDString("点击此处跳转","AbstractMultiReportPlugin_208",
                    "fi-bcm-formplugin"));
            msgLink.setValue("clickthis");
            msgLinkList.add(msgLink);
            // "#{0}" is put into the %s slot so the message box can place the "clickthis" link
            // inside the text; the click comes back through the "datacollect_redirect" listener.
            msg = String.format(ResManager.loadKDString("当前报表在公式取数菜单中处于执行中状态，不可执行当前操作。%s可尝试重置执行状态后重试。",
                    "AbstractMultiReportPlugin_209", "fi-bcm-formplugin"), "#{0}");
            getView().showConfirm(msg, msgLinkList, MessageBoxOptions.OK, ConfirmTypes.Wait,
                    new ConfirmCallBackListener("datacollect_redirect", this));
            return;
        }
        //取数前按全部浮动处理浮动区域
        FloatLogicImpl.hideArea(getSpreadModel(),"bar_allfloat",getClientViewProxy(),true);

        actionDataCollect();
    }

    public void invokeUnitChangeClickEvent(String itemKey) {
        // The first eight characters, "btn_unit", are removed, so "btn_unit6" gives 6 and
        // "btn_unit0" gives 0; a key without a trailing number would make parseInt throw.
        int newUnitSize = Integer.parseInt(itemKey.substring(8));
        // The old unit is read before putUserObject replaces it, since the reload path needs both
        // values.
        int oldUnitSize = getReportUnitInfo();

        getEffectiveSheet().putUserObject("dataunit", newUnitSize);
        changeDataUnitDisplay();
        writeDataUnitLog();

        // Without save-by-dimension the old size is cached under "oldunitsize" for
        // invokeUnitChangeEvent to reload values; with it, only the client values are updated in
        // place. Both paths then cache the spread model.
        if (!this.getTemplateModel().isSaveByDim()) {// 按维度存值下，不重载数据
            Map<String, String> cache = new HashMap<>(2);
            cache.put("oldunitsize", oldUnitSize + "");
            getPageCache().put(cache);
            invokeUnitChangeEvent();
            cacheSpreadModel();
        } else {
            updateClientValuesWhenUnitChange();
            cacheSpreadModel();
        }
    }

    public void invokeExportEvent(String bizEntityNum) {
        Map<String, Object> map = new HashMap<>(16);
        // The client exports the "report" spread itself, with the template name as the file name;
        // the server only writes the log using the template number and name.
        map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), getTemplateModel().getName());
        SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), "report", map);

        Object number = getTemplateModel().getNumber();
        Object name = getTemplateModel().getName();
        this.writeLog(ResManager.loadKDString("导出", "AbstractMultiReportPlugin_80",
                "fi-bcm-formplugin"),
                String.format(ResManager.loadKDString("“%1$s %2$s”,导出成功。",
                        "AbstractMultiReportPlugin_81", "fi-bcm-formplugin"), number, name), bizEntityNum);
    }

    public void invokeExportEventAddFormula() {
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        // The invokemethod value names exportExcelTakeFormula, which is the method that receives
        // the spread JSON once the client returns it through "invokeAction".
        params.put("invokemethod", "exportExcelTakeFormula");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(),"report",params);
    }
    /**
     * 导出公式取数的Excel
     * @param spreadJson
     */
    public void exportExcelTakeFormula(String spreadJson) {
        // The first six characters of the payload are skipped, the rest is Base64-decoded and
        // gunzipped, then turned back into a string before being parsed into a workbook.
        spreadJson =  new String( GZIPUtils.uncompress( Base64.getDecoder().decode( spreadJson.substring( 6 ) ) ) );
        Workbook workbook = kd.fi.bcm.spread.util.SpreadUtils.getWorkbook(spreadJson);
        if(workbook==null){
            return;
        }
        //获取表单
        for(IWorksheet worksheet:workbook.getWorksheets()){
            IRange usedRange = worksheet.getUsedRange();
            if(usedRange==null){
                continue;
            }
            // The same i and j index both the worksheet's used range and the effective sheet, so
            // formula cells are matched by position; for each worksheet the formulas come from the
            // effective sheet.
            for (int i = 0; i < usedRange.getRows().getCount() ; i++) {
                for (int j = 0; j < usedRange.getColumns().getCount(); j++) {
                    Cell cell = this.getEffectiveSheet().getCell(i, j);
                    //有公式的才需要
                    if(cell.getFormula()!=null && !cell.getFormula().isEmpty() ){
                        IRange cellWorkbook = usedRange.get(i, j);
                        handleFormulaCell(cell, cellWorkbook);
                    }
                }
            }
        }
        ByteArrayOutputStream spreadJsonOut = kd.fi.bcm.spread.util.SpreadUtils.getByteArrayOutputStream(workbook, SaveFileFormat.Xlsx);
        // The download is skipped without any message if the xlsx stream is empty or the workbook
        // has no first worksheet.
        if(org.apache.commons.lang3.ObjectUtils.isEmpty(spreadJsonOut)
                || org.apache.commons.lang3.ObjectUtils.isEmpty(workbook.getWorksheets())
                || workbook.getWorksheets().get(0)==null){ return;}
        // The temporary file is named after the first worksheet with the xlsx extension, and its
        // URL is handed to downloadFile.
        String pdfURL = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(workbook.getWorksheets().get(0).getName() + "." + XSSFWorkbookType.XLSX.getExtension(),
                        spreadJsonOut.toByteArray(), 5000);
        this.downloadFile(pdfURL,"bcm_report_list","47150e89000000ac");
        Object number = getTemplateModel().getNumber();
        Object name = getTemplateModel().getName();
        this.writeLog(ResManager.loadKDString("导出", "AbstractMultiReportPlugin_508",
                "fi-bcm-formplugin"),
                String.format(ResManager.loadKDString("“%1$s %2$s”,导出成功。",
                        "AbstractMultiReportPlugin_509", "fi-bcm-formplugin"), number, name));
    }
    private void handleFormulaCell(Cell cell, IRange cellWorkbook) {
        // The formula is lowercased with Locale.ENGLISH so the Excel-only check does not depend on
        // the server locale; only formulas that fail that check are replaced with the value of
        // getFormula(cell), and Excel-only formulas keep the formula already in the workbook cell.
        if(!TempFormulaUtil.checkIsOnlyExcel(cell.getFormula().toLowerCase(Locale.ENGLISH))){
            cellWorkbook.setFormula(this.getFormula(cell));
        }
    }

    // Build a MID formula that holds the cell formula text followed by the cell value; formulas of 255 characters or more are split into chunks
    private String getFormula(Cell cell){
        // A null cell yields an empty string, not a formula.
        if(cell == null) {
            return "";
        }
        String formula = cell.getFormula();
        // Inner double quotes become single quotes, so the formula text can sit inside one quoted
        // literal without escaping.
        String newFormula = replaceDoubleQuotesWithSingle(formula);

        // The length is taken before any chunking. The inserted "&" connectors only split the
        // literal, and the concatenated text keeps this length, so the MID start position stays
        // correct.
        int length = newFormula.length();
        if(length >= 255){
            newFormula = insertAmpersands(newFormula);
        }        
        // An empty or null cell value is written as "0".
        String value = org.apache.commons.lang3.ObjectUtils.isNotEmpty(cell.getValue()) ? cell.getValue().toString() : "0";
        String result = escapeDoubleQuotes(value);
        // "formula"&"_@_"&"result"
        String resultField = "MID(\"" + newFormula + "\"&\"_@_\"&\"" + result + "\"," + (length + 4) + "," + result.length() + ")";
        if(isPureDigit(result)) { // purely numeric content is converted to a numeric value
            // Value() turns the extracted text back into a number, so numeric results stay numeric
            // in the sheet.
            resultField = "Value(" + resultField + ")";
        }
        
        return resultField;
    }

    private boolean isPureDigit(String str){
        if(StringUtil.isEmptyString(str)) {
            return false;
        }
        // Accepts an optional leading minus and an optional fraction: "-12.5" and "7" match, while
        // "1e3", ".5" and "1,000" do not.
        String numberRegex = "^-?\\d+(\\.\\d+)?$"; // regular expression for a plain number
        return str.trim().matches(numberRegex);
    }

    // Escape double quotes by doubling them; empty input becomes "0"
    private String escapeDoubleQuotes(String input){
        if(StringUtil.isEmptyString(input)) {
            return "0";
        }
        // Doubling is the spreadsheet way to escape a quote inside a string literal, so a value
        // like a"b is written as a""b.
        return input.replace("\"", "\"\"");
    }

    // Replace double quotes with single quotes
    private String replaceDoubleQuotesWithSingle(String input){
        if(StringUtil.isEmptyString(input)) {
            return "";
        }
        // Only the formula text goes through this method; cell values are escaped instead, because
        // they must keep their exact characters.
        return input.replace("\"", "'");
    }

    // Split a string longer than 200 characters into 200-character chunks joined by the connector "&"
    private String insertAmpersands(String original){
        // Strings of 200 characters or fewer are returned unchanged. Example: 450 characters
        // become the chunks 0-200, 200-400 and 400-450, joined by two connectors.
        if(original != null && original.length() > 200) {
            StringBuilder sb = new StringBuilder();
            int length = original.length();
            int start = 0;

            while(start < length){
                int end = Math.min(start + 200, length);
                sb.append(original.substring(start, end));
                start = end;
                if(start < length){
                    // The connector closes the current literal, concatenates and opens a new one.
                    // It is only added between chunks, never after the last one.
                    sb.append("\"&\"");
                }
            }
            return sb.toString();
        }
        return original;
    }

    private void floatMemberClickEvent(){
        SpreadManager spreadManager = getSpreadModel();
        // The dialog opens only when the spread has a floating dimension that can take new
        // children. Otherwise a localized message is shown and nothing else happens.
        if (checkHaveFloat(spreadManager)){
            FormShowParameter showParameter = new FormShowParameter();

            // Get the cells selected by the mouse
            String selectArea = getSelectorRect();

            // The serialized spread model, the model id and the selected area go to the dialog as
            // custom parameters, so it can work on the current layout.
            String spread = toSerialSpreadModel(spreadManager);
            showParameter.setCustomParam("KEY_SPREAD_MODEL", spread);
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            showParameter.setCustomParam("selectarea", selectArea);
            showParameter.setFormId("bcm_floatmember_maintain");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            // Closing the dialog calls back into this plugin with the action id "dimmemberadd".
            CloseCallBack closeCallBack = new CloseCallBack(this, "dimmemberadd");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCustomParam("model_number", getView().getFormShowParameter().getCustomParam("model_number"));

            this.getView().getFormShowParameter();
            getView().showForm(showParameter);
        }else{
            getView().showMessage(ResManager.loadKDString("当前报表不存在可以新增下级的浮动维度，无需维护浮动成员。", "AbstractMultiReportPlugin_79", "fi-bcm-formplugin", new Object[0]));
        }
    }
    /**
     * Saves a single key/flag pair for the current model and application, with the current user as
     * modifier.
     */
    protected void saveUserSelect(String key, boolean isVisible) {
        UserSelectModel userSelectModel = new UserSelectModel();
        Map<String, Object> configObj = new HashMap<>(2);
        configObj.put(key, isVisible);
        userSelectModel.setConfig(configObj);
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        userSelectModel.setModel(String.valueOf(getModelId()));
        userSelectModel.setOnlyModel(false);
        userSelectModel.setApplication(application);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        UserSelectUtil.savetUserSelect(userSelectModel);

    }

    // Show or hide the dimension filter panels
    public void setDimVisible(boolean isVisible) {
        // The show and hide buttons are driven by opposite flags, so exactly one of them is
        // visible.
        setReportViewVisible(!isVisible,"btn_showdim");
        setReportViewVisible(isVisible,"btn_hidedim");
        setReportViewVisible(isVisible,"fieldsetpanelap");
        // The show_less and show_more toggles follow the saved isShowMore choice and default to
        // collapsed when none is stored.
        setReportViewVisible(isVisible("isShowMore", false), "show_less");
        setReportViewVisible(!isVisible("isShowMore", false), "show_more");
        // The extra panel is always hidden with the main panel. When the main panel is shown, the
        // extra panel reappears only if isShowMore was saved as true.
        if(!isVisible)
            setReportViewVisible(false, "morefieldsetpanel");
        else // restore the saved choice
            setReportViewVisible(isVisible("isShowMore", false), "morefieldsetpanel");
    }

    // Read a visibility flag from the user's saved selection, falling back to isShow
    public boolean isVisible(String key, boolean isShow){
        // The default isShow is returned when there is no saved record, the config is empty, or
        // the key is missing from the config JSON.
        DynamicObject userSelect = queryUserSelect();
        if(userSelect == null)
            return isShow;
        String configJsonStr = userSelect.getString("config");
        if (StringUtils.isNotEmpty(configJsonStr)) {
            final JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
            Object isShowMore = jsonObject.get(key);
            if( null != isShowMore ) {
                return (boolean)isShowMore;
            }
        }
        return isShow;
    }

    /**
     * Loads only the config field of the current user's selection for this model and application.
     */
    public DynamicObject queryUserSelect() {
        String selectFileds = "config";
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        return UserSelectUtil.getUserSelectById(String.valueOf(getModelId()), selectFileds, application);
    }

    /**
     * Opens the report description dialog with the report context serialized to Base64. The given
     * actionId becomes the close-callback id, so the caller's close handler can tell which action
     * finished.
     */
    private void actionCommitOrCallback(String actionId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_rptdescription");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, String> data = getDataMap();
        formShowParameter.setCustomParam("data", SerializationUtils.serializeToBase64(data));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(formShowParameter);

    }

    private Map<String, String> getDataMap() {
        Map<String, String> data = new HashMap<String,String>(8);
        // The entity, scenario, year, period and currency ids must all be present in the current
        // report parameters, because each one is read unconditionally below.
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        // 组装传递参数
        data.put("model", String.valueOf(getModelId()));
        data.put("template", String.valueOf(getTemplateId()));
        data.put("entity", idMap.get(DimTypesEnum.ENTITY).toString());
        data.put("scene", idMap.get(DimTypesEnum.SCENARIO).toString());
        data.put("fyear", idMap.get(DimTypesEnum.YEAR).toString());
        data.put("period", idMap.get(DimTypesEnum.PERIOD).toString());
        DynamicObject currencyObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
            "id, name, number", new QFilter[] { new QFilter("id", "=", idMap.get(DimTypesEnum.CURRENCY)) });
        // The currency member is loaded from cache and resolved against the entity, year and
        // period. The entity, year and period ids must be Long values for these casts.
        Object currency = DimensionUtil.getOrgCurrency(currencyObj, (Long)idMap.get(DimTypesEnum.ENTITY), (Long)idMap.get(DimTypesEnum.YEAR), (Long)idMap.get(DimTypesEnum.PERIOD));
        data.put("currency", currency.toString());
        return data;
    }

    private void writeDataUnitLog() {
        String unitName = "";
        int dataUnit = getReportUnitInfo();
        // The unit is a power-of-ten exponent mapped to a localized label. Exponents not listed
        // leave the label empty.
        switch (dataUnit) {
            case 3:
                unitName = ResManager.loadKDString("千", "AbstractMultiReportPlugin_167", "fi-bcm-formplugin", new Object[0]);
                break;
            case 4:
                unitName = ResManager.loadKDString("万", "AbstractMultiReportPlugin_168", "fi-bcm-formplugin", new Object[0]);
                break;
            case 6:
                unitName = ResManager.loadKDString("百万", "AbstractMultiReportPlugin_169", "fi-bcm-formplugin", new Object[0]);
                break;
            case 7:
                unitName = ResManager.loadKDString("千万", "AbstractMultiReportPlugin_237", "fi-bcm-formplugin", new Object[0]);
                break;
            case 8:
                unitName = ResManager.loadKDString("亿", "AbstractMultiReportPlugin_170", "fi-bcm-formplugin", new Object[0]);
                break;
            case 10:
                unitName = ResManager.loadKDString("百亿", "AbstractMultiReportPlugin_171", "fi-bcm-formplugin", new Object[0]);
                break;
        }
        String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);

        TemplateModel templateModel = this.getTemplateModel();
        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();
        // The log text joins the entity name, template number and name, the change and data-unit
        // item names, the unit label and the success status.
        String logs = String.format("%s %s %s%s%s%s%s", orgName,templateNumber,templateName,OpItemEnum.CHANGE.getName(),unitName,OpItemEnum.DATAUNIT.getName(),ResultStatusEnum.SUCCESS.getName());
        String bizEntityNumber = getEntityNumber();
        // The log is written only when the form maps to a known business entity number.
        if(StringUtils.isNotEmpty(bizEntityNumber))
            OperationLogUtil.writeOperationLog(unitName + OpItemEnum.DATAUNIT.getName(), logs, getModelId(), bizEntityNumber);
    }

    public String getEntityNumber(){
        String formId = getView().getFormShowParameter().getFormId();
        // The isonlyquery check must come before the plain bcm_cslreportprocess check; otherwise
        // query-only forms would be logged as the report list.
        if("bcm_workpaper".equals(formId))//底稿
            return "bcm_workpaper";
        else if("bcm_cslreportprocess".equals(formId) && "true".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("isonlyquery")))//历史报表
            return "bcm_report_search";
        else if("bcm_cslreportprocess".equals(formId))//报表
            return "bcm_report_list";
        else if("bcm_workbenchreport".equals(formId))//工作台
            return "bcm_report_workbenchback";
        // Forms not listed here return null, and callers such as writeDataUnitLog then skip
        // logging.
        return null;
    }
    

    protected void complete() {
        String opName = ResManager.loadKDString("编制完成", "AbstractMultiReportPlugin_83", "fi-bcm-formplugin", new Object[0]);
        // The localized operation name is cached in the page cache before the completion action
        // runs.
        getPageCache().put("opName", opName);

        actionCompleteReport("btn_complete", null);

        // After completion, the list refresh flag is set and the status bar and spread styles are
        // refreshed.
        setRefreshListFlag();
        setReportStausBar(null);
        controlSpreadStyle(null);
    }


    // Permission check
    private void checkMemberPerm(){
        Map<DimTypesEnum, Object> IdMap = getCurrentReportCommonParam("id");
        long modelId = getModelId();
        long orgId = (long) IdMap.get(DimTypesEnum.ENTITY);
        // Loads the current entity member to get its own id and its parent id.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
        long pid = dy.getLong("parent.id");
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        // The CM021 "syncrptcommit" parameter is cached in ThreadCache per model, so repeated
        // checks in one request read the configuration once.
        boolean boolFiledParam = (Boolean) ThreadCache.get("CM021_P1_"+modelId,()->ConfigServiceHelper.getBoolParam(modelId,ConfigEnum.CM021.getNumber(),"syncrptcommit"));

        // When the parameter is on, the parent entity and its permission take part in the check.
        // Otherwise 0L stands in for the parent.
        if (boolFiledParam) {
            MemberPermHelper.checkEntityMemberPerm(pid, dy.getLong("id"), modelId, dimensionId, getOrgMemberPermByVersion(dy.getLong("id")), getOrgMemberPermByVersion(pid));
        }else {
            MemberPermHelper.checkEntityMemberPerm(0L, dy.getLong("id"), modelId, dimensionId, getOrgMemberPermByVersion(dy.getLong("id")), getOrgMemberPermByVersion(0L));
        }
    }

    public void invokeUnitChangeEvent(){
        List<Object> ranges = new ArrayList();
        // The requested range covers the whole effective sheet, starting at row 0, column 0, with
        // its maximum row and column counts.
        Map<String,Object> range = new LinkedHashMap(2);
        range.put("r",0);
        range.put("c",0);
        range.put("rc",this.getEffectiveSheet().getMaxRowCount());
        range.put("cc",this.getEffectiveSheet().getMaxColumnCount());
        Map<String,Object> params = new HashMap(3);
        ranges.add(range);
        params.put("range",ranges);
        // The client answers through invokeAction, which calls hadleUnitChangeEvent with the style
        // list for sheet index 0.
        params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(),"invokeAction");
        params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(),"hadleUnitChangeEvent");
        params.put("si",0);

        List<Object> ls = new ArrayList();
        ls.add(params);
        SpreadClientInvoker.invokeGetRangeStylesMethod(this.getClientViewProxy(),"report",ls);
    }

    public void hadleUnitChangeEvent(Object obj){
        if(obj instanceof List){
            Table<Object,Object,Object> table = HashBasedTable.create();
            // Positions of cells whose client-side formatter is numeric, accounting, currency or
            // general are marked in the table. The table is only filled when the first element of
            // the reply carries a style.
            if (!((List) obj).isEmpty() && ((List) obj).get(0) != null  && ((Map)((List) obj).get(0)).containsKey("style")){
                // 获取前端存储的单元格样式
                for (Object o : (ArrayList)obj) {
                    Map cell = (Map) o;
                    Object styleObj = cell.get("style");
                    if(styleObj != null){
                        Object formatter = ((Map) styleObj).get("formatter");
                        if(isNeedUnitChange(formatter))
                            table.put(cell.get("r"),cell.get("c"),0);
                    }
                }
            }

            // 获取全表单元格
            Sheet activeSheet = getEffectiveSheet();
            List<Map<String,Object>> cellValues = new ArrayList<>();
            int scale = getCurrencyScale();
            int unit = getReportUnitInfo();
            // powSum is 10 raised to the unit exponent; for example, unit 4 gives 10000.
            Variant powSum = new Variant(Math.pow(10d, unit));

            //读取存盘时的前端json数据，获取确定的单元格格式
            JSONObject finalDataTable = getStyleByJson();

            activeSheet.iteratorCells(cell -> {
                //原数据域
                if (cell.isMdDataDomain()) {
                    DataTypeEnum cellDataType = getCellDataType(cell);
                    if (cellDataType == DataTypeEnum.DEFAULT || cellDataType == DataTypeEnum.CURRENCY) {
                        structureValueMap(cell,powSum,cellValues,scale);
                    }
                }
                // 非原数据域
                else {
                    // 判断单元格是否数字并且是金额单位
                    if(cell.getValue() != null &&
                            (cell.getValue() instanceof Number || new Variant(cell.getValue()).isNumeric())){
                        // For other numeric cells, client styles take priority. The saved JSON is
                        // consulted only when the client table is empty.
                        if(table.size() > 0){
                            // 存在前端存储的单元格样式
                            if(table.contains(cell.getRow(),cell.getCol()))
                                structureValueMap(cell,powSum,cellValues,scale);
                        }else{
                            // The saved data table is keyed by the row index as a string, then by
                            // the column index as a string.
                            Object row = finalDataTable.get(cell.getRow()+"");
                            if(row!=null){
                                JSONObject spreadCell = (JSONObject) ((JSONObject) row).get(cell.getCol()+"");
                                if (spreadCell != null) {
                                    Object styleObj = spreadCell.get("style");
                                    if (styleObj != null) {
                                        Object formatter = ((Map) styleObj).get("formatter");
                                        if (isNeedUnitChange(formatter))
                                            structureValueMap(cell, powSum, cellValues, scale);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // 处理浮动维度数据
            for(PositionInfo posinfo : getSpreadModel().getAreaManager().getPostionInfoSet()){
                // Only areas with extend info are scanned. Every row of the area range is checked,
                // inclusive of both ends.
                if(posinfo.getExtendInfo()!=null){
                    RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
                    int startRowIndex = rangeModel.getY_start();
                    int endRowIndex = rangeModel.getY_end();
                    for (int i = startRowIndex; i <= endRowIndex; i++) {
                        for(Cell cell: activeSheet.getRow(i)){
                            // Floating-member cells themselves are skipped; other cells are
                            // rescaled when isChangeUnitType accepts them.
                            if(cell.isFloatMember()==false && isChangeUnitType(cell))
                                structureValueMap(cell,powSum,cellValues,scale);
                        }
                    }
                }
            }

            // Values are pushed to the client and the spread model is cached only when at least
            // one cell changed.
            if(!cellValues.isEmpty()){
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),"report",cellValues);
                cacheSpreadModel();
            }
        }
    }

    private boolean isNeedUnitChange(Object formatter){
        if(formatter != null){
            // The formatter must be a String here.
            String result = (String) formatter;
            // Examples that match: "#,##0.00", "¥#,##0", "0_);(0)" and accounting formats that
            // contain "#,##0". Text and date formats do not match.
            return // 数值、会计格式
                    // 货币 ¥#,##0 ，$#,##0
                    StringUtils.isNumeric(result) || (result.startsWith("_(") && result.endsWith("* \"-\"??_);_(@_)") && result.contains("#,##0")) || result.startsWith("¥#,##0") || result.startsWith("$#,##0")
                            // 常规
                            || result.startsWith("#,##0") || result.equals("0_);(0)") || result.equals("0_);[Red](0)") || result.equals("0;[Red]0");
        }
        return false;
    }

    private JSONObject getStyleByJson(){
        String json = getCurrentTabModel().getSpreadJson();
        // The stored JSON is compressed. It is uncompressed and parsed with key order kept, then
        // the data table of the effective sheet is taken.
        JSONObject object = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(json));
        String sheetname = getEffectiveSheet().getSheetName();
        return DataAndJsonTranslator.getDataTable(object,sheetname);
    }

    private void structureValueMap(Cell cell, Variant powSum, List<Map<String,Object>> cellValues, int currencyScale){
        Variant value = cell.getVariant();
        int unit = getReportUnitInfo();
        // Null values are skipped. Non-numeric values are still added with row and column but no
        // "v" entry.
        if(!value.isNull()){
            Map<String, Object> e = new HashMap(3);
            e.put("r",cell.getRow());
            e.put("c",cell.getCol());
            //若单元值为数字,单位转换
            if(value.isNumeric()){
                Variant newData = value;
                // 判断是数值
                if(value.isNumber())
                    newData = new Variant(value).divide(powSum);
                // The scale grows with the unit so that no precision is lost. Example: 123456 with
                // unit 4 and currency scale 2 becomes 12.345600, at scale 6 with HALF_UP rounding.
                e.put("v",newData.toBigDecimal().setScale(currencyScale + unit, RoundingMode.HALF_UP));
            }
            cellValues.add(e);
        }
    }

    public List<Map<String, Object>> getSelectDimCell(SpreadSelector selector, Sheet sheet) {
        List<Map<String, Object>> selectDimCell = new ArrayList<>(10);
        // Both selector bounds are inclusive.
        for (int r = selector.getStartRow(); r < selector.getEndRow() + 1; r++) {
            for (int c = selector.getStartCol(); c < selector.getEndCol() + 1; c++) {
                Cell cell = sheet.getCell(r, c);
                // Only data-domain cells that carry a dimension list under KEY_DIM_FLAG are used;
                // all others are skipped.
                if(!cell.isMdDataDomain() || cell.getUserObject("KEY_DIM_FLAG") == null)
                    continue;
                Map<String, Object> map = new HashMap<>(16);
                List<DimMember> dims = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
                for (DimMember mem : dims) {
                    // Each entry maps a dimension number to a member number, and the cell value is
                    // added under "cellValue".
                    map.put(mem.getDimension().getNumber(), mem.getNumber());
                }
                map.put("cellValue",cell.getValue());
                selectDimCell.add(map);
            }
        }

        // When nothing qualifies, a localized tip is shown and null is returned, so callers must
        // check for null.
        if(selectDimCell.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        return selectDimCell;
    }

    public Map<String, String> getCommonMemberMap(){
        Map<String, String> commonMemberMap = new HashMap<>(16);
        List<IDimMember> commonMemberList = getSpreadModel().getFilter().getPageDomain().getAllMembers();
        // Viewpoint members are added after the page members, so a viewpoint member overwrites a
        // page member of the same dimension in the map.
        commonMemberList.addAll(getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
        for (IDimMember mem: commonMemberList) {
            commonMemberMap.put(mem.getDimension().getNumber(), mem.getNumber());
        }
        return  commonMemberMap;
    }

    public void writeOpLog(String opName, String status, String bizEntityNumber){
        String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
        Map<DimTypesEnum, Object> commonParam = getCurrentReportCommonParam("number");
        String yearNum = (String)commonParam.get(DimTypesEnum.YEAR);
        String periodNum = (String)commonParam.get(DimTypesEnum.PERIOD);

        TemplateModel templateModel = this.getTemplateModel();
        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();
        // "%1s" sets a minimum width of 1, not an argument position, so the arguments are printed
        // in order: year, period, entity, template number, template name, then the operation and
        // status.
        String logs = String.format("%1s %2s %3s %4s %5s,%6s%7s", yearNum, periodNum, orgName,templateNumber,templateName,opName,status);
        OperationLogUtil.writeOperationLog(opName, logs, getModelId(), bizEntityNumber);
    }

    /**
     * Writes an operation log entry only when the page's entity number is exactly
     * "bcm_report_list"; on any other page, including an empty number, the call does nothing.
     */
    private void writeReportListOpLog(String opname, String status) {

        String bizEntityNumber = this.getEntityNumber();
        if (StringUtils.isNotEmpty(bizEntityNumber) && "bcm_report_list".equals(bizEntityNumber)) {
            writeOpLog(opname, status, bizEntityNumber);
        }
    }

    /**
     * Rewrites the map in place: only a currency member of "DC" or "EC", matched
     * case-insensitively, is replaced by the concrete currency number resolved from the current
     * organization and the map's process member; any other currency is left untouched.
     */
    public void dealCurrency(Map<String, String> map) {

        String currency = map.get(DimTypesEnum.CURRENCY.getNumber());
        if ("DC".equalsIgnoreCase(currency) || "EC".equalsIgnoreCase(currency)) {
            long orgId = getCurrentOrgInfo().p1;
            // This local comes from getModelId(), not from the modelId field.
            long modelId = this.getModelId();
            String processNumber = map.get(DimTypesEnum.PROCESS.getNumber());
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId,orgId, processNumber, currency,0L,0L);
            map.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
        }
    }

    /**
     * Checks run in a fixed order, and earlier checks mask later ones; the permission check throws
     * before any status message can appear, and no data is cleared here.
     */
    protected void actionAllClean() {

        //实际填报组织权限管控
        checkOrgMemberPerm("notice_allclean");

        Map<String, Long> filterMap = commonFilterMap();
        // The report record is read before the period check, but it is used only by the status
        // check that follows.
        DynamicObject reportDy = this.queryReportRecord(filterMap);

        boolean sdate = checkPeriodCanNotSave();
        if (sdate) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。","AbstractMultiReportPlugin_52",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // A missing report record passes this check; an existing one must be in WEAVING or BACK
        // status.
        if (reportDy != null && (!ReportStatusEnum.WEAVING.status().equals(reportDy.getString("reportstatus")) && !ReportStatusEnum.BACK.status().equals(reportDy.getString("reportstatus")))) {
            getView().showTipNotification(ResManager.loadKDString("报表不是编制中或打回状态不允许清除。","AbstractMultiReportPlugin_91", "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }

        // p1 and p2 come from checkAllClean; for templates saved by dimension, clearing is refused
        // when p1 is true and p2 is false.
        Pair<Boolean, Boolean> result = checkAllClean();
        if(this.getTemplateModel().isSaveByDim() && result.p1 && !result.p2){
            getView().showTipNotification(ResManager.loadKDString("当前过程、审计线索成员不可进行整表清除。","AbstractMultiReportPlugin_92","fi-bcm-formplugin",new Object[0]));
            return;
        }

        // 本期已归档的组织不允许整表清除
        OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
        // The archive and lock conditions below throw instead of showing a tip, so the caller's
        // error handling ends the action.
        if(orgCommit2Archive.isStageArchive){
            throw new KDBizException(ResManager.loadKDString("当前情景财年期间已归档，不允许整表清除。","AbstractMultiReportPlugin_854","fi-bcm-formplugin",new Object[0]));
        }

        //本期组织默认币流程已归档的组织不允许整表清除
        if(orgCommit2Archive.isFlowArchive){
            throw new KDBizException(ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许整表清除。","AbstractMultiReportPlugin_932","fi-bcm-formplugin",new Object[0]));
        }

        //本期组织默认币流程已锁定的组织不允许整表清除
        if(orgCommit2Archive.isFlowCommit){
            throw new KDBizException(ResManager.loadKDString("当前组织的智能合并默认币流程已锁定，不允许整表清除。","AbstractMultiReportPlugin_931","fi-bcm-formplugin",new Object[0]));
        }


        // When a flow stage is locked, its display name is looked up among the model's data-lock
        // scenes. Duplicate numbers keep the first name. A stage number with no match is formatted
        // into the message as "null".
        if(orgCommit2Archive.getStageNumber2Status().p2){
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_datalockscene",
                    "number,name", new QFilter[] {new QFilter("model" ,"=",this.getModelId())});
            Map<String,String> num2Names = doc.stream().collect(Collectors.toMap(k->k.getString("number"),v->v.getString("name"),(v1,v2)->v1));
            throw new KDBizException(String.format(ResManager.loadKDString("所选单元格是只读状态，当前组织的智能合并默认币流程“%s”阶段已锁定，相关数据不允许修改。","AbstractMultiReportPlugin_857","fi-bcm-formplugin",new Object[0]),num2Names.get(orgCommit2Archive.getStageNumber2Status().p1)));
        }

        if (!checkCSTECanEdit()) {
            getView().showTipNotification(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可进行整表清除。","AbstractMultiReportPlugin_94","fi-bcm-formplugin",
                    new Object[0]));
            return;
        }

        if (checkIsExcute()) {
            throw new KDBizException(ResManager.loadKDString("当前报表正在取数执行中，不可进行整表清除。","AbstractMultiReportPlugin_837","fi-bcm-formplugin",new Object[0]));
        }
        // Returns without any message or confirm only when a subclass makes both isExtReport and
        // isCanClearExtReport return true; both are false here.
        if (this.isExtReport() && this.isCanClearExtReport()) {
            return;
        }

        if (isOnlyReadTemplate()) {
            getView().showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。","AbstractMultiReportPlugin_47",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        //如果是浮动报表（不包括拓展），需要在Top不是全部的时候提示
        boolean top_not_all = getPageCache().get("isTop")!=null;
        if (TemplateFloatUtil.isNoAllowAllClean(getSpreadModel(), top_not_all)) {
            throw new KDBizException(ResManager.loadKDString("浮动报表（不含拓展）中设置了TOP后，没有显示所有浮动的数据时，不可进行整表清除。","AbstractMultiReportPlugin_844","fi-bcm-formplugin",
                    new Object[0]));
        }

        // The clearing itself happens in the confirm callback registered as "allClean".
        getView().showConfirm(ResManager.loadKDString("确认是否清除数据？","AbstractMultiReportPlugin_95","fi-bcm-formplugin",new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("allClean", this));
    }

    /**
     * 是否可以清除拓展报表,个性化各自实现
     * @return
     */
    protected boolean isCanClearExtReport() {
        return false;
    }

    /**
     * 是否为非叶节点或标签
     *
     * @param dimNumber 维度编号
     * @param memNum 成员编号
     * @return
     */
    public boolean isLeafOrLabel(String dimNumber, String memNum) {

        IDNumberTreeNode member = MemberReader.findMemberByNumber(this.getModelNumber(),
                dimNumber, memNum);
        // Relies on the member existing in the model's member cache for this dimension.
        if (member.isLeaf() && StorageTypeEnum.LABEL != member.getStorageType())
            return false;
        return true;
    }

    protected boolean isExtReport() {
        return false;
    }
    /**
     * Opens the carry confirm dialog for the current scenario, year, period, currency and entity;
     * the carry itself runs from that form, and its close is delivered under "carry_confirm".
     */
    private void actionYbCarried() {
        // A null command makes a missing write permission throw with the collection message.
        checkOrgMemberPerm(null);

        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        long sceneId = (long) idMap.get(DimTypesEnum.SCENARIO);
        long yearId = (Long) idMap.get(DimTypesEnum.YEAR);
        long periodId = (Long) idMap.get(DimTypesEnum.PERIOD);
        long currencyId = (Long) idMap.get(DimTypesEnum.CURRENCY);
        long orgId = (long) idMap.get(DimTypesEnum.ENTITY);
        DynamicObjectCollection lastyeardy = getLastYear(yearId);
        // A year with no previous year in the model cannot be carried forward, so the dialog is
        // not opened.
        if (lastyeardy == null || lastyeardy.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。","AbstractMultiReportPlugin_96", "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_carryconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("bcm_scenemembertree", sceneId);
        formShowParameter.setCustomParam("bcm_fymembertree", yearId);
        formShowParameter.setCustomParam("bcm_periodmembertree", periodId);
        formShowParameter.setCustomParam("bcm_currencymembertree", currencyId);
        // The organization id is passed as a string, while the other member ids are passed as
        // numbers.
        formShowParameter.setCustomParam("orgid", String.valueOf(orgId));
        // Only the first row returned for the previous year is used.
        formShowParameter.setCustomParam("lastyearid", lastyeardy.get(0).getLong("id"));
        formShowParameter.setCustomParam("templateid", this.getTemplateId());
        Map<String, ArrayList<Object>> logMap = this.getlogMessageMap();
        formShowParameter.setCustomParam("logMap", logMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "carry_confirm"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 授权组织是否有权限进行数据操作。
     * @param command
     */
    protected void checkOrgMemberPerm(String command) {

        Long modelid = this.getModelId();

        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(modelid)) {
            return;
        }

        Pair<Long, String> p = this.getCurrentReportCommonParam4Pair().get(SysDimensionEnum.Entity.getNumber());
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension",modelid,DimEntityNumEnum.ENTITY.getNumber());
        Integer orgPerm = getOrgMemberPermByVersion(p.p1);
        // b is true when the user lacks write permission on the current entity.
        boolean b = (orgPerm == null) ?
                !PermissionServiceImpl.getInstance(modelid).hasWritePerm(orgDimId, p.p1) :
                !(orgPerm.intValue() == PermEnum.READWRITE.getValue());
        if(b){
            if(command == null){
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行采集。","CslReportProcessPlugin_14",
                        "fi-bcm-formplugin", new Object[0]));
            }
            if("notice_allclean".equals(command)){
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能整表清除。","CslReportProcessPlugin_22",
                        "fi-bcm-formplugin", new Object[0]));
            }
            if("notice_common".equals(command)){
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，操作失败。","CslReportProcessPlugin_33",
                        "fi-bcm-formplugin", new Object[0]));
            }
            if("notice_collect".equals(command)){
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行采集。","CslReportProcessPlugin_14",
                        "fi-bcm-formplugin", new Object[0]));
            }
        }
    }
    /**
     * Carries prior-period values into the current sheet for accounts paired with qualifying
     * change types, then refreshes the sheet. Stops early on a completed, committed, read-only or
     * query report, or on the model's first year.
     */
    private void actionCopyHis() {
        if (this.checkEntityAndReportStatus()) {
            return;
        }
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        long yearId = (Long) ids.get(DimTypesEnum.YEAR);
        DynamicObjectCollection dyc = getLastYear(yearId);
        if (dyc == null || dyc.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。","AbstractMultiReportPlugin_96", "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        String currency = map.get(DimTypesEnum.CURRENCY).toString();
        // Translation currencies are resolved to a concrete currency with the real organization
        // and the sheet's process member, defaulting to "EIRpt" when the sheet fixes no process.
        if(CurrencyTool.isTransCurrency(currency)){
            String process = SpreadMemberUtil.getDimNumberBySm(getSpreadModel(),DimTypesEnum.PROCESS);
            process = process == null ? "EIRpt":process;
            Pair<String, String> tem = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),getRealOrgInfo().p1,process,currency,0L,0L);
            currency = tem.p2;
        }

        Pair<Long, String> modelPair = Pair.onePair(getModelId(), getModelNumber());
        String entity = map.get(DimTypesEnum.ENTITY).toString();
        String scene = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        Set<String> orgs = new HashSet<>();
        orgs.add(entity);
        Set<String> changetypes = new HashSet<>();
        // Qualifying change types are the model's non-merge members whose data source is set
        // (datafrom not NULL).
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelPair.p1);
        qf.add("ismerge", "=", false);
        qf.add("datafrom", "!=", DataFromEnum.NULL.getValue());
        QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray())
                .forEach(e -> changetypes.add(e.getString("number")));
        if(!changetypes.isEmpty()) {
            Set<String> accounts = new HashSet<>();
            Set<String> cts = new HashSet<>();
            List<Map<String, Set<String>>> scope = SpreadMemUtil.analysisMemberFromSheet(false, getSpreadModel(), getTemplateModel(), new String[] { DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber()});
            // Only sheet areas that contain at least one qualifying change type contribute their
            // accounts and change types.
            scope.forEach(e -> {
                if (e.get(PresetConstant.CHANGETYPE_DIM) != null && e.get(PresetConstant.CHANGETYPE_DIM).stream().anyMatch(m -> changetypes.contains(m))) {
                    accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
                    cts.addAll(e.get(PresetConstant.CHANGETYPE_DIM));
                }
            });
            // Drops the non-qualifying change types gathered alongside them. Example: an area with
            // change types {A, B}, where only A qualifies, contributes its accounts and leaves cts
            // as {A}.
            cts.removeIf(e -> !changetypes.stream().anyMatch(a -> e.equals(a)));
            // The carry runs only when both accounts and change types remain; otherwise the sheet
            // is still refreshed and success is still reported.
            if (!accounts.isEmpty() && !cts.isEmpty()) {
                CarryServiceHelper.carry(new CarryContext(modelPair, entity, scene, year, period, currency, orgs, accounts, cts));
            }
        }
        // The flag is set in the thread cache before the refresh so that the refresh in the same
        // request can read it.
        ThreadCache.put("needCheckPerm", true);
        actionRefresh();
        getView().showSuccessNotification(ResManager.loadKDString("获取历史期间数据成功。","AbstractMultiReportPlugin_97", "fi-bcm-formplugin",
                new Object[0]));
        writeReportListOpLog(OpItemEnum.COPYHIS.getName(), ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * Returns true to tell the caller to stop, after showing the reason. Only two things block: a
     * COMPLETE or COMMIT report status, or a read-only or query-usage template.
     */
    private boolean checkEntityAndReportStatus() {
        String statusCur = getCurrentReportStatus();
        ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(statusCur);
        if (cs == ReportStatusEnum.COMPLETE
                || cs == ReportStatusEnum.COMMIT) {
            getView().showTipNotification(ResManager.loadKDString("编制完成或已上报的报表无法执行此操作。","AbstractMultiReportPlugin_197","fi-bcm-formplugin",
                    new Object[0]));
            return true;
        }

        if(this.isOnlyReadTemplate() || this.isUsageQueryTemplate()){

            getView().showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。","AbstractMultiReportPlugin_47",
                    "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * The permission check throws before convertCurrency is called, so conversion never starts
     * without write permission on the current entity.
     */
    private void doConvert() {

        checkOrgMemberPerm(null);

        convertCurrency();
    }

	protected void refreshTaskTree() {

	}

	/**
	 * 判断区域中是否存在浮动行成员
	 */
	private boolean checkHaveFloat(SpreadManager spreadManager) {
		// Returns true at the first inner line that is floated and has both an add position and a
		// memberAddOf set; a floated line missing either one does not count, and empty position or
		// base-point sets give false.
		MultiAreaPositionsManager pm = spreadManager.getAreaManager();
		Set<PositionInfo> pSet = pm.getPostionInfoSet();
		for (PositionInfo info : pSet) {
			List<BasePointInfo> basePointInfos = info.getBasePoints();
			for (BasePointInfo bInfo : basePointInfos) {
				List<BasePointInnerLineInfo> bininfo = bInfo.getBasePointInnerLineInfo();
				for (BasePointInnerLineInfo xx : bininfo) {
					if (xx.isFloated() && xx.getAddPositionEnum() != null && xx.getMemberAddOf() != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void setRefreshListFlag() {
		// Only sets the "refresh_list" flag in the page cache; whatever reads that key decides
		// when the list is reloaded.
		cacheTrueOrFalseFlag("refresh_list", true);
	}

	/**
	 * 窗口转换币种
	 */
	protected void convertCurrency() {
		// Scenario, year, period and entity come from the current report's common parameters so
		// the conversion form opens on the same member context; a dimension missing from the map
		// is passed on as null.
		Map<DimTypesEnum, Object> param = getCurrentReportCommonParam("id");
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_reportconvert");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setParentFormId(this.getView().getEntityId());
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("bcm_scenemembertree", param.get(DimTypesEnum.SCENARIO));
		formShowParameter.setCustomParam("bcm_fymembertree", param.get(DimTypesEnum.YEAR));
		formShowParameter.setCustomParam("bcm_periodmembertree", param.get(DimTypesEnum.PERIOD));
		formShowParameter.setCustomParam("bcm_entitymembertree", param.get(DimTypesEnum.ENTITY));
		String tip = ResManager.loadKDString("折算选中组织的所有报表，与是否选中报表无关。", "AbstractMultiReportPlugin_226", "fi-bcm-formplugin",
				new Object[0]);
		formShowParameter.setCustomParam("tip", tip);
		formShowParameter.setCustomParam("isShowOrgScope", true);
		// The result of the dialog comes back to this plugin's close callback under the key
		// "convert_confirm".
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 标记取消任务完成
	 * 
	 * @param isOnlyOne 是否是单张报表
	 */
	private void markCancelTaskComplete(boolean isOnlyOne) {
        // Unmarking only needs doTaskCheck to pass; unlike marking, it does not require the
        // selected tab to be saved.
        if (doTaskCheck("itemunmark")) {
        	actionTaskUnCompleted(isOnlyOne);
        }
    }

	/**
	 * 标记任务完成
	 *
	 * @param isOnlyOne 是否是单张报表
	 */
	private void markTaskComplete(boolean isOnlyOne) {
        // Because of &&, the save check runs only after doTaskCheck passes; checkSelectTabIsSave
        // shows its own tip when it fails, so nothing further happens.
        if (doTaskCheck("itemmark") && checkSelectTabIsSave()) {
            String taskType = this.getPageCache().get("tasktype");
            DynamicObject record = this.getReportRecord(taskType);
            // 不是已编制状态时，才点击编制完成
            if (record != null && !ReportStatusEnum.COMMIT.status().equals(record.getString("reportstatus"))) {
            	this.actionCompleteReport("btn_complete", null);
            }
            // The refresh flag, status bar and spread style are updated whether or not the report
            // was moved to complete, before the task itself is marked.
            setRefreshListFlag();
            setReportStausBar(null);
            controlSpreadStyle(null);
            // actionAllTaskCompleted sorts the tabs again; with isOnlyOne set, only the currently
            // selected tab is considered.
            actionAllTaskCompleted(isOnlyOne);
        }
    }

	/**
	 * 设置已提交
	 */
	private void actionSetReportCommit(ReportStatusEnum[] from, ReportStatusEnum to) {
		// The status change and the collection of per-report errors happen in
		// allCompleteUpdateStatus; this method and the next two have identical bodies and differ
		// only in the from/to statuses their callers pass.
		OperationResult operationResult = new OperationResult();
		allCompleteUpdateStatus(operationResult, from, to);
		setOperationLog(operationResult);
	}

	/**
	 * 全部取回
	 */
	private void actionAllBack(ReportStatusEnum[] from, ReportStatusEnum  to) {
		OperationResult operationResult = new OperationResult();
		allCompleteUpdateStatus(operationResult, from, to);
		setOperationLog(operationResult);
	}

	/**
	 * 全部编制中
	 */
	private void actionAllWeaving(ReportStatusEnum[] from, ReportStatusEnum  to) {
		OperationResult operationResult = new OperationResult();
		allCompleteUpdateStatus(operationResult, from, to);
		setOperationLog(operationResult);
	}

	/**
	 * 全部编制完成
	 */
	private void actionAllCompleteReport(ReportStatusEnum[] from, ReportStatusEnum  to) {
		List<Long> saveReportIds = new ArrayList<>(16);
		List<String> notSaveTabName = new ArrayList<>(16);
		differSaveOrUnSave(saveReportIds, notSaveTabName, null);
		// While any tab is unsaved, nothing is updated here: the unsaved names are cached under
		// "unsaveReportNamesAllCompleteReport" and the answer is handled by the
		// "confirm_allcompletereport" callback.
		if(!notSaveTabName.isEmpty()) {
			// 如果存在未保存的表，提示用户
			getPageCache().put("unsaveReportNamesAllCompleteReport", SerializationUtils.toJsonString(notSaveTabName));
			this.getView()
					.showConfirm(ResManager.loadKDString("部分报表未编制，是否确认标记编制完成？", "AbstractMultiReportPlugin_98",
							"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
							new ConfirmCallBackListener("confirm_allcompletereport"));
		} else {
			OperationResult operationResult = new OperationResult();
			allCompleteUpdateStatus(operationResult, from, to);
			setOperationLog(operationResult);
			setReportStausBar(null);
			controlSpreadStyle(null);
		}
	}
	
	/**
	 * 设置日志
	 */
	private void setOperationLog(OperationResult operationResult) {
		List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
		StringBuilder sb = new StringBuilder();
		for (IOperateInfo info : errorInfos) {
			sb.append(info.getMessage());
		}
		// The operation name is read from the page cache key "opName"; its pinyin is passed as the
		// log's alternate name, and a null name leaves that empty.
		String opName = this.getPageCache().get("opName");
		try {
			String opNamePy = "";
			if (opName != null) {
				opNamePy = PinYinUtil.converterToSpell(opName);
			}
			writeMultiLangLog(new OpNameMultiLangEnumBridge(opName, "AbstractMultiReportPlugin_80", "fi-bcm-formplugin",  opNamePy),
					new OPDescMultiLangEnumBridge(
							"%s操作成功。", "AbstractMultiReportPlugin_99", "fi-bcm-formplugin", new String[]{opName}));
		} catch (Exception e) {
			log.error(e);
		}

	}

	/**
	 * 检查当前选中签tab是否已经被保存了，没保存就提示，并且返回false，不再调用后续处理否则返回true
	 */
	private boolean checkSelectTabIsSave() {
		// Fails with the same tip in two cases: no stored record exists for the current task type,
		// or a record exists but the sheet has unsaved edits according to isModified.
		String tasktype = this.getPageCache().get("tasktype");
		DynamicObject record = null;
		record = getReportRecord(tasktype);
		if (record == null) {
			this.getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。",
					"AbstractMultiReportPlugin_100", "fi-bcm-formplugin", new Object[0]));
			return false;
		} else if (isModified()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。",
							"AbstractMultiReportPlugin_100", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 取消任务完成
	 * 
	 * @param isOnlyOne 是否是单张报表
	 */
	private void actionTaskUnCompleted(boolean isOnlyOne) {
		List<Long> reportIds = new ArrayList<>(16);
		List<String> notSaveTabName = new ArrayList<>(16);
		// With isOnlyOne only the selected tab is examined; otherwise every open tab is sorted by
		// differSaveOrUnSave.
		if (isOnlyOne) {
			differOneSaveOrUnSave(reportIds, notSaveTabName, null);
		} else {
			differSaveOrUnSave(reportIds, notSaveTabName, null);
		}
		String showmsg = ResManager.loadKDString("只可取消“编制完成”状态的报表。", "AbstractMultiReportPlugin_101",
				"fi-bcm-formplugin", new Object[0]);
		if (!reportIds.isEmpty()) {
			// TX.required joins or opens a transaction; on any failure it is marked for rollback
			// and the error is rethrown as KDBizException, so the tree, button and log updates
			// below do not run.
			try (TXHandle tx = TX.required()) {
				try {
					MyTaskStatusHelper.completeOrUndo4Report("itemunmark",
							reportIds.toArray(new Long[reportIds.size()]), true);
				} catch (Throwable e) {
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}
			// 重新修改树的结构
			deleteAndNotRefreshTree();
			// 更新按钮的可用不可用
			updatetaskButton("btn_alltaskuncompleted");
			initBtnState();
			// One log entry per report id, with the id filled into the description.
			for (Long l : reportIds) {
				writeMultiLangLog(
						new OpNameMultiLangEnumBridge("取消任务完成", "AbstractMultiReportPlugin_102", "fi-bcm-formplugin", "cancel task end"),
						new OPDescMultiLangEnumBridge("编号%s取消任务完成成功。", "AbstractMultiReportPlugin_388",
								"fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{l + ""}
								)));
			}
		}
		// The unsaved names are emptied before the message is shown, so only the ids and showmsg
		// reach ShowOperationMsgUtil.
		notSaveTabName.clear();
		ShowOperationMsgUtil.showOperationMsg(reportIds, notSaveTabName, showmsg, this.getView());
	}

	/**
	 * Looks only at the selected tab. Without a stored record, its tab name goes to
	 * notSaveTabName. With a null reportstatusenum, any stored record's id is taken; otherwise the
	 * id is taken only when reportstatus equals the enum's status. For example, with a COMMIT
	 * filter and a WEAVING record, the tab name is listed and no id is added.
	 */
	private void differOneSaveOrUnSave(List<Long> reportIds, List<String> notSaveTabName, ReportStatusEnum reportstatusenum){
		String tasktype = this.getPageCache().get("tasktype");
		DynamicObject record = getReportRecord(tasktype);
		if (record == null) {
			notSaveTabName.add(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabName());
		} else {
			if (reportstatusenum == null) {
				reportIds.add(record.getLong("id"));
				return;
			}
			String status = record.getString("reportstatus");
			if (status.equals(reportstatusenum.status())) {
				reportIds.add(record.getLong("id"));
			} else {
				notSaveTabName.add(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabName());
			}
		}
	}


	/**
	 * 任务完成
	 * 
	 * @param isOnlyOne 是否是单张报表
	 */
	private void actionAllTaskCompleted(boolean isOnlyOne) {
		List<Long> reportIds = new ArrayList<>(16);
		List<String> notSaveTabName = new ArrayList<>(16);
		if (isOnlyOne) {
			differOneSaveOrUnSave(reportIds, notSaveTabName, null);
		} else {
			differSaveOrUnSave(reportIds, notSaveTabName, null);
		}
		// Both lists are cached for the "confirm_alltaskcompleted" callback; nothing changes until
		// the user answers.
		if(!notSaveTabName.isEmpty()) {
			// 如果存在未保存的表，提示用户
			getPageCache().put("saveReportIdsTaskCompleted", SerializationUtils.toJsonString(reportIds));
			getPageCache().put("unsaveReportNamesTaskCompleted", SerializationUtils.toJsonString(notSaveTabName));
			this.getView()
					.showConfirm(ResManager.loadKDString("部分报表未编制，是否确认标记任务完成？\n", "AbstractMultiReportPlugin_103",
							"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
							new ConfirmCallBackListener("confirm_alltaskcompleted"));
		}else {
			// 判断是否可以标记任务完成
			OperationResult operationResult = new OperationResult();
			// Reports in any of the four listed statuses are moved to COMPLETE first. If that
			// produced any error or validation info, the method returns before the task is marked,
			// the tree is changed or anything is logged.
			allCompleteUpdateStatus(operationResult, new ReportStatusEnum[] {ReportStatusEnum.COMMIT, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK, ReportStatusEnum.COMPLETE}, ReportStatusEnum.COMPLETE);
			if(!operationResult.getAllErrorOrValidateInfo().isEmpty()) {
				// 如果存在不能全部变为已完成的报表 不支持本次操作
				return;
			}
			try (TXHandle tx = TX.required()) {
				try {
					MyTaskStatusHelper.completeOrUndo4Report("itemmark",
							reportIds.toArray(new Long[reportIds.size()]), false);
				} catch (Throwable e) {
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}
			// 重新修改树的结构
			deleteAndNotRefreshTree();
			// 更新按钮的可用不可用
			updatetaskButton("btn_alltaskcompleted");
			initBtnState();
			for (Long l : reportIds) {
				writeMultiLangLog(
						new OpNameMultiLangEnumBridge("任务完成", "AbstractMultiReportPlugin_104", "fi-bcm-formplugin", "task complete"),
						new OPDescMultiLangEnumBridge("编号%s任务完成成功。", "AbstractMultiReportPlugin_389",
								"fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{l + ""}
								)));
			}
		}
	}

	/**
	 * 任务完成或者取消之后执行，不重新刷新树，做出改变及时更新前端页面展出效果
	 * 
	 */
	private void deleteAndNotRefreshTree() {
		// The in-place tree edit only happens on status tabs other than "status_all"; on that tab
		// only the buttons change, through updatetaskButton.
		Tab statustab = this.getControl("statustab");
		String key = statustab.getCurrentTab();
		if ("status_all".equals(key)) {
			return;
		}
		TreeView tree = this.getControl("tasktree");
		String focusnodeid = tree.getTreeState().getFocusNodeId();
		// The tree model is rebuilt from the page cache, not read from the view, so the two must
		// describe the same nodes; cache2page at the end stores the edited model again.
		TreeModel<TaskTreeNode> treenode = TreeModel.toTreeModel(getPageCache());
		TaskTreeNode focusnode = treenode.searchByNodeId(focusnodeid);
		// When an org or label node has focus, the report node that seekChildIf finds under it
		// becomes the node to remove.
		if (TaskTypeEnum.ORG_DISPLAY == focusnode.getNodetype() || TaskTypeEnum.LABEL == focusnode.getNodetype()) {
			focusnode = treenode.seekChildIf(focusnode.getId(), t -> TaskTypeEnum.REPORT == t.getNodetype());
		}
		// 重新修改树的结构
		List<String> deleteNodeid = new ArrayList<>(16);
		TaskTreeNode nextfocusnode = deleteTree(tree, focusnode.getId(), treenode, deleteNodeid);
		// The number of open report tabs is counted before the next node is clicked; that count is
		// subtracted from the report total shown in the tips.
		Iterator<ReportTabInfo> iter = getReportTabInfoManager().iterator();
		int reportsize = 0;
		while (iter.hasNext()) {
			reportsize = reportsize + 1;
			iter.next();
		}
		tree.deleteNodes(deleteNodeid);
		// A null next node means nothing is left to show, so a blank panel is built; otherwise the
		// next node is expanded to, focused and clicked.
		if (nextfocusnode == null) {
			buildBlankPanel(null);
		} else {
			TreeNode nextFocusNode = new TreeNode(nextfocusnode.getParent().getId(), nextfocusnode.getId(),
					nextfocusnode.getName());
			expandTree(tree, nextfocusnode);
			tree.focusNode(nextFocusNode);
			tree.treeNodeClick(nextFocusNode.getParentid(), nextFocusNode.getId());
		}
		// 需要移除树结构中需要删除的节点
		for (String s : deleteNodeid) {
			TaskTreeNode del = treenode.searchByNodeId(s);
			del.getParent().removeChild(del);
		}
		treenode.cache2page(getPageCache());
		updatetips(reportsize);
	}

	/**
	 * 完成或者取消按钮之后，展出树的效果有变动，保证不论添加还是减少节点，点击焦点节点之后，都能展开到这个焦点节点，因为删除或者增加都是影响子节点，因此需要一直递归展开父节点
	 */
	private void expandTree(TreeView tree, TaskTreeNode nextfocusnode) {
		// Ancestor ids are collected from the node upward, stopping below the root id "0", then
		// expanded top-down. For report R under org O under task T under "0", expandids is [O, T],
		// and T is expanded before O.
		List<String> expandids = new ArrayList<>(16);
		while (nextfocusnode.getParent() != null && !nextfocusnode.getParent().getId().equals("0")) {
			expandids.add(nextfocusnode.getParent().getId());
			nextfocusnode = (TaskTreeNode) nextfocusnode.getParent();
		}
		for (int i = expandids.size() - 1; i >= 0; i--) {
			tree.expand(expandids.get(i));
		}
	}

	/**
	 * 当前状态为全部时操作完成或者取消完成之后，界面左上角按钮的可用不可用状态调整
	 */
	private void updatetaskButton(String key) {
		// Acts only on the "status_all" tab: completing disables complete-all and enables
		// uncomplete-all, and uncompleting does the reverse; any other key changes nothing.
		Tab statustab = this.getControl("statustab");
		String tab = statustab.getCurrentTab();
		if ("status_all".equals(tab)) {
			if ("btn_alltaskcompleted".equals(key)) {
				setRPTEnable(false, "btn_alltaskcompleted");
				setRPTEnable(true, "btn_alltaskuncompleted");
			} else if ("btn_alltaskuncompleted".equals(key)) {
				setRPTEnable(true, "btn_alltaskcompleted");
				setRPTEnable(false, "btn_alltaskuncompleted");
			}
		}
	}

	/**
	 * 操作完成之后更新树顶部的任务数和报表数提示，任务数减一，报表数减去当前页签中的报表数
	 */
	private void updatetips(int reportsize) {
		// If either counter is missing, the label is left as it is. Example: tasknumber "5",
		// reportnumber "20", reportsize 3 gives "(4", the task text, "17", the report text and
		// ")". Writing the new values back lets later operations keep subtracting from them.
		String tasknumber = this.getPageCache().get("tasknumber");
		String reportnumber = this.getPageCache().get("reportnumber");
		if (StringUtils.isEmpty(tasknumber) || StringUtils.isEmpty(reportnumber)) {
			return;
		}
		int taskn = Integer.parseInt(tasknumber) - 1;
		int reportn = Integer.parseInt(reportnumber) - reportsize;
		StringBuilder sb = new StringBuilder();
		sb.append('(').append(taskn)
				.append(ResManager.loadKDString("个任务/", "AbstractMultiReportPlugin_105", "fi-bcm-formplugin", new Object[0]))
				.append(reportn).append(ResManager.loadKDString("张报表)", "AbstractMultiReportPlugin_106",
						"fi-bcm-formplugin", new Object[0]));
		this.getPageCache().put("tasknumber", String.valueOf(taskn));
		this.getPageCache().put("reportnumber", String.valueOf(reportn));
		Label label = this.getControl("label_tips");
		label.setText(sb.toString());
	}

	/**
	 * 操作完成之后把需要删除的节点删除，由于不用重新刷新树，靠的是删除节点Key值，删除的核心逻辑是，找到兄弟节点如果有同级别，那么删掉自己节点之后，还需要显示兄弟节点
	 * 但是如果没有兄弟节点，那么就需要删除父节点及其内的所有子节点，同时还需要展出的是父节点的兄弟节点
	 * 
	 * @return 顺带返回下一个焦点节点
	 */
	private TaskTreeNode deleteTree(TreeView tree, String focusnodeid, TreeModel<TaskTreeNode> treenode,
			List<String> deleteNodeid) {
		TaskTreeNode nextFocusNode = null;
		TaskTreeNode focusnode = treenode.searchByNodeId(focusnodeid);
		TaskTreeNode parentnode = (TaskTreeNode) focusnode.getParent();
		List<ITreeNode<ReportPostmanByEntity>> child = parentnode.getChildren();
		if (child.size() > 1) {// 操作节点有兄弟或者没有子父子关系时，直接当前节点添加被删除的树的keyNodeId
			// num is 3 when the parent's catalog has isIsshowexplain set, else 2. A ROOT-type
			// parent with exactly num children makes the whole branch be removed instead of moving
			// focus to a sibling.
			int num = parentnode.getCatalog().isIsshowexplain() ? 3 : 2;// 树的根目录是否包括父级根目录，显示（x/y）
			if (!((TaskTypeEnum.ROOT == parentnode.getNodetype()) && (child.size() == num))) {// 剩余的兄弟节点大于1，删除当前点，并且显示下一个点，如果是最后一个兄弟节点，那么就显示上一个节点，否则就显示同一层级的下一个兄弟节点
				int j = child.size();
				// The next sibling takes focus, or the previous one if the focused node is last.
				// With children [A,B,C], removing B gives C and removing C gives B; since size is
				// above 1, i-1 is always a valid index here.
				for (int i = 0; i < j; i++) {
					if (focusnodeid.equals(child.get(i).getId())) {
						if (i < j - 1) {
							nextFocusNode = (TaskTreeNode) child.get(i + 1);
							break;
						} else {
							nextFocusNode = (TaskTreeNode) child.get(i - 1);
							break;
						}
					}
				}
			} else {// 没有显示下一个点，那么显示上一级的兄弟节点
				// 那么如果报表只有一个折合计一个叶子节点，那么就删除所有的这个一个叶子节点及其父节点，父子合并，直接返回空
				for (ITreeNode<ReportPostmanByEntity> treechild : child) {
					deleteNodeid.add(treechild.getId());
				}
				deleteNodeid.add(parentnode.getId());
				TaskTreeNode rootpar = (TaskTreeNode) parentnode.getParent();
				List<ITreeNode<ReportPostmanByEntity>> rootparchild = rootpar.getChildren();
				if (rootparchild.size() > 1) {// 层级因为只有两层，所以没有了就是清除树的两层，不需要继续递归了
					TaskTreeNode realroot = null;// 真正的根目录节点
					for (ITreeNode<ReportPostmanByEntity> rootchild : rootparchild) {
						if (!parentnode.getId().equals(rootchild.getId())) {
							realroot = (TaskTreeNode) rootchild;
						}
					}
					if (realroot != null) {
						nextFocusNode = treenode.seekChildIf(realroot.getId(),
								t -> TaskTypeEnum.REPORT == t.getNodetype());
					}
				} else {
					nextFocusNode = null;
				}
			}
			deleteNodeid.add(focusnodeid);
		} else {// 需要删除树，要从删除到无节点，那么就删除到底，节点为顶级节点的直接兄弟节点为止，那么焦点节点和下一个节点都不存在
			deleteNodeid.add(focusnodeid);
			nextFocusNode = deleteTree(tree, parentnode.getId(), treenode, deleteNodeid);
		}
		return nextFocusNode;
	}
	/**
	 * Appends to two lists owned by the caller: the id of one saved bcm_reportentity per tab goes
	 * to reportIds, and the tab name goes to notSaveTabName when no record matches. A null from
	 * skips status filtering.
	 */
	private void differSaveOrUnSave(List<Long> reportIds,List<String> notSaveTabName,ReportStatusEnum[] from){

		Map<String, QFilter> qfilters=new HashMap<>(8);
		Map<String, QFilter> filterMap=this.getCommondQFilter();
		this.getReportTabInfoManager().iterator().forEachRemaining(e->{
			// The 1 = 1 condition is a neutral seed, so every later condition can be attached with
			// and().
			QFilter filter = new QFilter("1", QCP.equals, 1);
			for (Iterator<Entry<String, QFilter>> it = filterMap.entrySet().iterator(); it.hasNext();) {
				Entry<String, QFilter> entry = it.next();
				filter.and(entry.getValue());
			}
			filter.and("template", QCP.equals,e.getTemplateId());
			filter.and("model",QCP.equals,this.getModelId());
			// 新增状态过滤
			if (from != null) {
				QFilter qf1 = new QFilter("reportstatus", QCP.equals, from[0].status());
				if (from.length > 1) {
					for (int i = 1; i < from.length; i++) {
						qf1.or("reportstatus", QCP.equals, from[i].status());
					}
				}
				filter.and(qf1);
			}
			// Keyed by tab name, so two tabs with the same name keep only the later filter and are
			// queried once.
			qfilters.put(e.getTabName(), filter);
		});
		if(!qfilters.isEmpty()){
			for(Iterator<Entry<String, QFilter>> it = qfilters.entrySet().iterator(); it.hasNext();){
				Entry<String, QFilter> entry = it.next();
				QFilter qf = entry.getValue();
				// Only whether a row exists matters; if several rows match, a single id is added.
				DynamicObject dy = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[] { qf });
				if (dy != null) {					
					reportIds.add(dy.getLong("id"));
				}else{
					notSaveTabName.add(entry.getKey());
				}
			}
		}
	}
	/**
	 * Works like differSaveOrUnSave but also runs the check service for every tab while its filter
	 * is built. A saved report whose check result is FAIL goes to checkFailTabName instead of
	 * reportIds; an unsaved one still goes to notSaveTabName.
	 */
	private void differSuccessOrFail(List<Long> reportIds,List<String> notSaveTabName,List<String> checkFailTabName,ReportStatusEnum[] from){
		
		Map<String, QFilter> qfilters=new HashMap<>(8);
		Map<String,CheckResultenum> checkresult=new HashMap<>(16);
		Map<String,QFilter> filterMap=this.getCommondQFilter();
		Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
		QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
		// Maps template id to template number for the whole model, so each tab's check context can
		// name its template.
		DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number", qFilter.toArray());
		Map<Long, String> tempmap = new HashMap<>(16);
		for (DynamicObject dot : templates) {
			tempmap.put(dot.getLong("id"), dot.getString("number"));
		}
		this.getReportTabInfoManager().iterator().forEachRemaining(e->{
			QFilter filter = new QFilter("1", QCP.equals, 1);
			for (Iterator<Entry<String, QFilter>> it = filterMap.entrySet().iterator(); it.hasNext();) {
				Entry<String, QFilter> entry = it.next();
				// For a tab that carries a currency filter key, the currency condition is rebuilt
				// from getFilterVal over commonFilterMap instead of reusing the cached QFilter.
				if(e.containsFilterKey("bcm_currencymembertree") && entry.getKey().equals("bcm_currencymembertree")){
					filter.and(new QFilter(getPropertyName(entry.getKey()), QCP.equals, getFilterVal("bcm_currencymembertree",commonFilterMap())));
				}else{
					filter.and(entry.getValue());
				}
			}
			filter.and("template", QCP.equals,e.getTemplateId());
			filter.and("model",QCP.equals,this.getModelId());			
			// 新增状态过滤
			if (from != null) {
				QFilter qf1 = new QFilter("reportstatus", QCP.equals, from[0].status());
				if (from.length > 1) {
					for (int i = 1; i < from.length; i++) {
						qf1.or("reportstatus", QCP.equals, from[i].status());
					}
				}
				filter.and(qf1);
			}
			qfilters.put(e.getTabName(), filter);
						
			// Entity, year, period, scenario and currency must all be present in the number map,
			// or toString throws a NullPointerException.
			ICalContext ctx = new CalContext(getModelNumber(), 
					map.get(DimTypesEnum.ENTITY).toString(),
					map.get(DimTypesEnum.YEAR).toString(),
					map.get(DimTypesEnum.PERIOD).toString(),
					map.get(DimTypesEnum.SCENARIO).toString(),
					map.get(DimTypesEnum.CURRENCY).toString());
			ctx.setProperty("temp", tempmap.get(e.getTemplateId()));
			// Only when the form was opened as one of these three form ids does the context get
			// the tab's filter members or a report type; otherwise neither property is set.
			if ("bcm_executetask".equals(this.getView().getFormShowParameter().getFormId())||"bcm_cslreportprocess".equals(this.getView().getFormShowParameter().getFormId())||"bcm_workbenchreport".equals(this.getView().getFormShowParameter().getFormId())) {
				Map<String, String> memmap = new HashMap<String,String>(16);
				ReportTabModel reportTabModel = cacheService.getReportTabModel(e);
				reportTabModel.setPageCache(getPageCache());
				if (reportTabModel != null && reportTabModel.getSpreadModel() != null && reportTabModel.getSpreadModel().getFilter()!=null) {
					// Members are keyed by dimension number, and viewpoint members are added after
					// page members, so a viewpoint member replaces a page member of the same
					// dimension.
					reportTabModel.getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(m -> memmap.put(m.getDimension().getNumber(), m.getNumber()));
					reportTabModel.getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(m -> memmap.put(m.getDimension().getNumber(), m.getNumber()));
					ctx.setProperty("filter", memmap);
				}else {
					// When the tab has no spread filter, it is checked as a normal report.
					ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
				}
			}
			CheckResultenum result = ChkCheckServiceHelper.check(ctx);
			checkresult.put(e.getTabName(), result);
			
		});
		if(!qfilters.isEmpty()){
			for(Iterator<Entry<String, QFilter>> it = qfilters.entrySet().iterator(); it.hasNext();){
				Entry<String, QFilter> entry = it.next();
				String tabname = entry.getKey();
				QFilter qf = entry.getValue();
				CheckResultenum result = checkresult.get(tabname);
				DynamicObject dy = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[] { qf});
				if(dy != null){
					// Any result other than FAIL, including a missing result, counts as passed.
					if(CheckResultenum.FAIL != result){
						reportIds.add(dy.getLong("id"));
					}else{
						checkFailTabName.add(tabname);
					}
				}else{
					notSaveTabName.add(tabname);
				}
			}
		}
	}
	
	/**
	 * Returns true for every target status, so this check blocks nothing unless a subclass
	 * overrides it.
	 */
	protected boolean doTaskCheck(String toStatus) {
		return true;
	}

	protected void cacheIsRptTabVisible(Boolean isVisible){
		// The flag is stored as the text of the Boolean because the page cache holds strings; a
		// null argument throws.
		this.getPageCache().put("ISVISIBLE_RPT_TAB",isVisible.toString());
	}
	
	protected void showConfirm(String msg, String callBackId){
		// The callBackId and this plugin are passed to the listener, so the Yes/No answer comes
		// back to this plugin under that id.
		this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId,this));
	}
	/**
	 * Sets the current report to BACK through executeUpdateStatus. The predicate allows a record
	 * only when it exists, verifyBackStatus returns no warning, and no cycle-table report in
	 * COMMIT or COMPLETE status covers the same dimensions.
	 */
	private void actionBackReport(String itemkey,Map<String, String> data){
		
		DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
		DynamicObject yearDy;
		// When the form has the field, the member is read from the model. Otherwise it is loaded
		// by the id in the common filter, which must then exist and hold a Long.
		if (properties.containsKey("bcm_fymembertree")){
			yearDy =(DynamicObject) this.getModel().getValue("bcm_fymembertree");
		}else{
			Long yearId = ((Long) this.getCommondQFilter().get("bcm_fymembertree").getValue());
			yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
		}			
		DynamicObject periodDy;
		if (properties.containsKey("bcm_periodmembertree")){
			periodDy = (DynamicObject) this.getModel().getValue("bcm_periodmembertree");
		}else{
			Long periodId= ((Long) this.getCommondQFilter().get("bcm_periodmembertree").getValue());
			periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
		}
		DynamicObject scenarioDy ;
		if(properties.containsKey("bcm_scenemembertree")){
			scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
		}else{
			Long scenarioId = ((Long) this.getCommondQFilter().get("bcm_scenemembertree").getValue());
			scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
		}
		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
		String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
		Long templateId = this.getTemplateModel().getId();
		String templateNumber = this.getTemplateModel().getNumber();
		
		// Built once and captured by the predicate, so every record is verified against the same
		// entity and template.
		Map<String,Object> temp = getMap(idMap,entityNumber,templateId,templateNumber);

		Predicate<DynamicObject> p = record -> {
			String warning = null;
			if (record == null) {
				warning = ResManager.loadKDString("报表未保存，请先进行保存。",
						"AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
			} else {
				// The currency is taken from the record's own currency id, not from the form.
				DynamicObject currencyDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number",
						new QFilter[] { new QFilter("id", QCP.equals, record.getLong("currency.id")) });
				warning = ReportServiceHelper.verifyBackStatus(temp, record.getString("reportstatus"), this.getModelId(),
						this.getModelNumber(), scenarioDy, yearDy,periodDy, currencyDy,true, null);
			}
			if(StringUtils.isNotEmpty(warning)){
				this.getView().showTipNotification(warning);
				String opName = this.getPageCache().get("opName");
				writeReportListOpLog(opName,ResultStatusEnum.FAIL.getName());
				return false;
			}else{
				// The status is verified again with false and the cycle table name, to build a
				// message that names the blocking cycle table.
				DynamicObject dynamicObject = checkCycleTableStatus(record,Arrays.asList(new String[] { ReportStatusEnum.COMMIT.status(),
						ReportStatusEnum.COMPLETE.status() }));
				if (dynamicObject != null) {
					DynamicObject currencyDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[] { new QFilter("id", QCP.equals, record.getLong("currency.id")) });
					warning = ReportServiceHelper.verifyBackStatus(temp, record.getString("reportstatus"), this.getModelId(),
							this.getModelNumber(), scenarioDy, yearDy,periodDy,  currencyDy,false,dynamicObject.getString("cycletable.name"));
					this.getView().showTipNotification(warning);
					String opName = this.getPageCache().get("opName");
					writeReportListOpLog(opName,ResultStatusEnum.FAIL.getName());
					return false;
				}else{
					return true;
				}
			}
		};
		
		executeUpdateStatus(p,ReportStatusEnum.BACK,itemkey,data);
	}
	/**
	 * Sets the current report to WEAVING. Unlike the back action, the currency is resolved once
	 * from the entity, year and period. A record already in COMPLETE status skips
	 * verifyCancelStatus, and only a COMPLETE cycle-table report blocks the change.
	 */
	private void actionWeavingReport(String itemkey,Map<String, String> data){
		
		DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
		DynamicObject yearDy;
		if (properties.containsKey("bcm_fymembertree")){
			yearDy =(DynamicObject) this.getModel().getValue("bcm_fymembertree");
		}else{
			Long yearId = ((Long) this.getCommondQFilter().get("bcm_fymembertree").getValue());
			yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
		}			
		DynamicObject periodDy;
		if (properties.containsKey("bcm_periodmembertree")){
			periodDy = (DynamicObject) this.getModel().getValue("bcm_periodmembertree");
		}else{
			Long periodId= ((Long) this.getCommondQFilter().get("bcm_periodmembertree").getValue());
			periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
		}
		DynamicObject scenarioDy ;
		if(properties.containsKey("bcm_scenemembertree")){
			scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
		}else{
			Long scenarioId = ((Long) this.getCommondQFilter().get("bcm_scenemembertree").getValue());
			scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
		}
		
		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		// The ENTITY id must already be a Long, and the YEAR and PERIOD ids must parse as long
		// values, or this line throws.
		DynamicObject currencyDy = this.getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
		
		Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
		String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
		Long templateId = this.getTemplateModel().getId();
		String templateNumber = this.getTemplateModel().getNumber();
		
		Map<String,Object> temp = getMap(idMap,entityNumber,templateId,templateNumber); 
		
		Predicate<DynamicObject> p = record -> {
			String warning = null;
			if (record == null) {
				warning = ResManager.loadKDString("报表未保存，请先进行保存。",
						"AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
			} else if (!ReportStatusEnum.COMPLETE.status().equals(record.getString("reportstatus"))){
				warning = ReportServiceHelper.verifyCancelStatus(temp, record.getString("reportstatus"), this.getModelId(),
						this.getModelNumber(), scenarioDy, yearDy,periodDy,  currencyDy,true, null);
			}
			if(StringUtils.isNotEmpty(warning)){
				this.getView().showTipNotification(warning);
				String opName = this.getPageCache().get("opName");
				writeReportListOpLog(opName,ResultStatusEnum.FAIL.getName());
				return false;
			}else{
				DynamicObject dynamicObject = checkCycleTableStatus(record,Collections.singletonList(ReportStatusEnum.COMPLETE.status()));
				if (dynamicObject != null) {
					warning = ReportServiceHelper.verifyCancelStatus(temp, record.getString("reportstatus"), this.getModelId(),
							this.getModelNumber(), scenarioDy, yearDy,periodDy,  currencyDy,false,dynamicObject.getString("cycletable.name"));
					this.getView().showTipNotification(warning);
					String opName = this.getPageCache().get("opName");
					writeReportListOpLog(opName,ResultStatusEnum.FAIL.getName());
					return false;
				}else{
					return true;
				}
			}
		};
		
		executeUpdateStatus(p,ReportStatusEnum.WEAVING,itemkey,data);
	}
	
	/**
	 * Reloads the record's dimensions by id. It then looks in the same model for a cycle-table
	 * report with equal entity, scene, fiscal year, period and currency, an entry for the record's
	 * template, and a status in values. It returns null when the record no longer exists or
	 * nothing matches; a non-null result is what the callers treat as blocking. The record must be
	 * non-null, which the callers guarantee by rejecting null records first.
	 */
	private DynamicObject checkCycleTableStatus(DynamicObject record,List<String> values) {
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_reportentity",
				"entity,scene,fyear,period,template,currency",
				new QFilter("id", QCP.equals,record.getLong("id")).toArray());
		if(dynamicObject == null) {
			return null;
		}
		QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
		qFilter.and("entity", QCP.equals, dynamicObject.getLong("entity"));
		qFilter.and("scene", QCP.equals, dynamicObject.getLong("scene"));
		qFilter.and("fyear", QCP.equals, dynamicObject.getLong("fyear"));
		qFilter.and("period", QCP.equals, dynamicObject.getLong("period"));
		qFilter.and("currency", QCP.equals, dynamicObject.getLong("currency"));
		qFilter.and("report_entry.template.id",QCP.in, Collections.singletonList(dynamicObject.getLong("template")));
		qFilter.and("cycletabstatus",QCP.in, values);
		return QueryServiceHelper.queryOne("bcm_cycletablereport", "id,cycletable,cycletable.name",
				qFilter.toArray());
	}
	/**
	 * Sets the current report to COMPLETE, and can be overridden by subclasses. There is no
	 * cycle-table check here; the consolidation flow status and the verification check decide
	 * instead.
	 */
	protected void actionCompleteReport(final String itemkey,Map<String, String> data){
		
		DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
		DynamicObject yearDy;
		if (properties.containsKey("bcm_fymembertree")){
			yearDy =(DynamicObject) this.getModel().getValue("bcm_fymembertree");
		}else{
			Long yearId = ((Long) this.getCommondQFilter().get("bcm_fymembertree").getValue());
			yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
		}			
		DynamicObject periodDy;
		if (properties.containsKey("bcm_periodmembertree")){
			periodDy = (DynamicObject) this.getModel().getValue("bcm_periodmembertree");
		}else{
			Long periodId= ((Long) this.getCommondQFilter().get("bcm_periodmembertree").getValue());
			periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
		}
		DynamicObject scenarioDy ;
		if(properties.containsKey("bcm_scenemembertree")){
			scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
		}else{
			Long scenarioId = ((Long) this.getCommondQFilter().get("bcm_scenemembertree").getValue());
			scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
		}
		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
		String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
		Long templateId = this.getTemplateModel().getId();
		String templateNumber = this.getTemplateModel().getNumber();
		
		Map<String,Object> temp = getMap(idMap,entityNumber,templateId,templateNumber);
		
		Predicate<DynamicObject> p = record-> {
			String warning = null ;
			if (record == null) {
				warning = ResManager.loadKDString("报表未保存，请先进行保存。",
						"AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
			}else{
				// This warning is kept only if none of the three conditions below applies, because
				// each of them overwrites it.
				warning = ReportServiceHelper.verifyCompeteStatus(temp, record.getString("reportstatus"), this.getModelId(),
						this.getModelNumber(), scenarioDy, yearDy,periodDy,true, null);
				// Both the flow status and the verification check run for every saved record, even
				// when verifyCompeteStatus has already returned a warning.
				OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
				// Only one message is shown, in this order of priority: a failed check first, then
				// a flow that is committed or archived, then an archived stage.
				if(CheckResultenum.FAIL==actionCheckUpChk(false)){
					warning = ResManager.loadKDString("由于校验检查不通过，不能执行编制完成操作。",
							"AbstractMultiReportPlugin_111", "fi-bcm-formplugin", new Object[0]);
				}else if(orgCommit2Archive.isFlowArchive|| orgCommit2Archive.isFlowCommit){
					warning = ResManager.loadKDString("当前记录在智能合并中的流程状态不是处理中，不能执行编制完成操作。",
						"AbstractMultiReportPlugin_112", "fi-bcm-formplugin", new Object[0]);
				}else if(orgCommit2Archive.isStageArchive){
					warning = ResManager.loadKDString("当前情景财年期间已归档，不可执行此操作。",
							"AbstractMultiReportPlugin_851", "fi-bcm-formplugin", new Object[0]);
				}
			}
			if (StringUtils.isNotEmpty(warning)) {
				// The failure is logged before the tip is shown, and the record is left unchanged
				// because the predicate returns false.
				String opName = this.getPageCache().get("opName");
				writeReportListOpLog(opName,ResultStatusEnum.FAIL.getName());
				this.getView().showTipNotification(warning);
				return false;
			}else{
				return true;
			}
		};
		executeUpdateStatus(p,ReportStatusEnum.COMPLETE,itemkey,data);
	}

	/**
	 * Each of year, period and scenario comes from the page model when its entity type declares
	 * that field; otherwise the id in the command filter is loaded from cache. itemkey and data
	 * are passed on unchanged to executeUpdateStatus.
	 */
	protected void actionCommitReport(String itemkey, Map<String, String> data) {
		DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
		DynamicObject yearDy;
		if (properties.containsKey("bcm_fymembertree")) {
			yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
		} else {
			// The filter value must be a Long id, or the cast fails.
			Long yearId = (Long) this.getCommondQFilter().get("bcm_fymembertree").getValue();
			yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
		}
		DynamicObject periodDy;
		if (properties.containsKey("bcm_periodmembertree")) {
			periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
		} else {
			Long periodId = (Long) this.getCommondQFilter().get("bcm_periodmembertree").getValue();
			periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
		}
		DynamicObject scenarioDy;
		if (properties.containsKey("bcm_scenemembertree")) {
			scenarioDy = (DynamicObject) getModel().getValue("bcm_scenemembertree");
		} else {
			Long scenarioId = (Long) this.getCommondQFilter().get("bcm_scenemembertree").getValue();
			scenarioDy = BusinessDataServiceHelper
					.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
		}

		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
		// The entity entry must be present in the number map, since toString is called on it
		// directly.
		String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();

		Long templateId = this.getTemplateModel().getId();
		String templateNumber = this.getTemplateModel().getNumber();

		// The dotted keys of this map are what verifySubmitStatus receives as the entity and
		// template context of the submission.
		Map<String, Object> temp = getMap(idMap, entityNumber, templateId, templateNumber);

		// A null record means the report was never saved. Any non-empty warning shows a tip and
		// writes a failed list log under the page-cached opName. Returning false stops
		// executeUpdateStatus before the transaction.
		Predicate<DynamicObject> p = (record) -> {
			String warning = null;
			if (record == null) {
				warning = ResManager.loadKDString("报表未保存，请先进行保存。",
						"AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);

			} else {
				// 进行校验
				// 根据币种id查询币种
				DynamicObject currencyDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number",
						new QFilter[] { new QFilter("id", "=", record.getLong("currency.id")) });
				// The currency is looked up from the record's currency.id, and the record's
				// current reportstatus is passed in so the helper can judge whether submitting
				// from that status is allowed.
				warning = ReportServiceHelper.verifySubmitStatus(temp, record.getString("reportstatus"), this.getModelId(),
						this.getModelNumber(), scenarioDy, yearDy, periodDy, currencyDy, null, true, null);
			}
			if (StringUtils.isNotEmpty(warning)) {
				this.getView().showTipNotification(warning);
				String opName = getPageCache().get("opName");
				writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
				return false;
			} else {
				return true;
			}
		};

		this.executeUpdateStatus(p, ReportStatusEnum.COMMIT, itemkey, data);
	}

	private Map<String, Object> getMap(Map<DimTypesEnum, Object> idMap, String entityNumber, Long templateId, String templateNumber) {
		Map<String, Object> temp = new HashMap<>(4);
		temp.put("entity.id", idMap.get(DimTypesEnum.ENTITY));
		temp.put("entity.number", entityNumber);
		temp.put("template.id", templateId);
		temp.put("template.number", templateNumber);
		temp.put("template.name", getTemplateModel().getName());

		// 判断单位是否为末级
		DynamicObject dynamicObject = QueryMemberDetailsHelper.queryOrgMemberDateById(idMap.get(DimTypesEnum.ENTITY));
		temp.put("entity.isleaf", dynamicObject.getBoolean("isleaf"));
		return temp;
	}

	/**
	 * 执行更新状态的方法
	 *
	 * @param p
	 *            校验的函数接口
	 * @param status
	 *            校验成功后，执行的目标报表状态
	 */
	private void executeUpdateStatus(Predicate<DynamicObject> p, ReportStatusEnum status, String itemkey, Map<String, String> data) {
		// The page-cached task type decides which report record getReportRecord returns. That
		// record, possibly null, is what the predicate tests.
		String type = this.getPageCache().get("tasktype");
		DynamicObject record = this.getReportRecord(type);
		if (p.test(record)) { // 校验成功
			// 更新报表列表、任务中心状态，两个更新，采用一个事务，保证一致性
			try (TXHandle tx = TX.required()) {
				try {
					if (record != null) {
						ReportServiceHelper.updateReportStatus(status, new Object[] { record.get("id") });
						// Description text is saved only for the submit and return buttons, and
						// only when the caller supplied data.
						if (data != null && (itemkey.equals("btn_commit") || itemkey.equals("btn_back"))) {
							ReportServiceHelper.updateDescription(new Object[] { record.get("id") }, data);
							ReportServiceHelper.saveDescriptionData(this.getModelId(), new Object[] { record.get("id") }, data, itemkey);
						}
					}
					// Task status is synchronised even when record is null, inside the same
					// transaction as the status change.
					MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[] { record }, false);
				} catch (Throwable e) {
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}
			if (record != null) {
				// The in-memory record is updated only after the transaction closes.
				// execBtnDisplayStrategy and the commit follow-up below read the new status from
				// it without reloading.
				record.set("reportstatus", status.status());
			}

			// 更新报表页签状态
			this.getCurrentReportTabInfo().setReportListStatus(status.status());

			// 更新报表页签
			this.cacherReportTabManager();


			// 重新执行按钮显示策略
			execBtnDisplayStrategy(record);

			String opName = getPageCache().get("opName");
			String result = getPageCache().get("chkresult");
			// "REMIND" marks a weak check that failed without blocking the submit. This branch
			// writes a check-completed log built from year, period, entity and template number
			// instead of the list log. It then removes chkresult so a later operation does not
			// repeat the reminder.
			if (result != null && result.equals("REMIND")) {
				this.getView().showTipNotification(ResManager.loadKDString("存在弱校验不通过，不影响上报。",
						"AbstractMultiReportPlugin_190", "fi-bcm-formplugin", new Object[0]));
				Map<String, String> commonMap = this.getCommonMemberMap();
				OperationLogUtil.writeOperationLog(this.getView(),
						ResManager.loadKDString("勾稽检查",
								"AbstractMultiReportPlugin_176", "fi-bcm-formplugin", new Object[0]),
						String.format(
								ResManager.loadKDString("“%1$s”“%2$s”“%3$s”“%4$s”勾稽检查完成。",
										"AbstractMultiReportPlugin_181", "fi-bcm-formplugin", new Object[0]),
								commonMap.get(DimTypesEnum.YEAR.getNumber()), commonMap.get(DimTypesEnum.PERIOD.getNumber()), commonMap.get(DimTypesEnum.ENTITY.getNumber()), this.getTemplateModel().getNumber()),
						getModelId());
				removeCache("chkresult");
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
						"AbstractMultiReportPlugin_90", "fi-bcm-formplugin", new Object[0]));
				this.writeReportListOpLog(opName, ResultStatusEnum.SUCCESS.getName());
			}

			this.updateReportStatusToMainPage();


		}

		// 若为上报，同步报表合并状态并更新报表快照
		if (record != null && ReportStatusEnum.COMMIT == status && ReportStatusEnum.COMMIT.status().equals(record.getString("reportstatus"))) {
			// Merge status is synchronised first, then the version snapshot task is started, both
			// for the single record id.
			ReportServiceHelper.synCommitMergeStatus(getModelId(), Lists.newArrayList(record.getLong("id")), getView());

			//更新报表快照数据
			RptVerSnapshotHelper.doRptVerSnapTask(Lists.newArrayList(record.getLong("id")), getModelId(), this, getView());
		}


	}


	/**
	 * 重新加载单元格
	 */
	protected void refreshCell() {
		// Reloads cell values into the spread model using the organisation and period
		// related-member suppliers.
		new ReportDataRefleshService().reflesh(this.getSpreadModel(), this.getModelNumber(), this.getOrgRelaMembSupplier(),
				(IRelaMembSupplier) this.getPeriodRelaMembSupplier());
	}

	/**
	 * 刷新
	 */
	protected void refresh() {

		// Edited data is checked before anything is reloaded. If CM012 is on and the period cannot
		// be saved, the cells are reloaded, a tip is shown and the method returns before business
		// rules or the full report refresh.
		if (this.isModified()) {
			if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012")
					&& this.checkPeriodCanNotSave()) {
				this.refreshCell();
				this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
						"AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			// Returning after showConfirm leaves the refresh to whatever handles the
			// "change_confirm_refresh" answer. The prompt appears only when saving is allowed, the
			// template is not a work paper, no "extshowzero" thread-cache flag is set and the page
			// is not in compare-period view.
			if (!this.isReadOnlyByOrgVersioning()) {
				// 数据发生变化且只读模式为false 应该提示保存数据
				if (this.isCanSave() && !this.isWorkPaperTemplate() && ThreadCache.get("extshowzero") == null && !this.isInComparePeriodView()) {
					this.showConfirm(
							ResManager.loadKDString("数据已经发生变化,是否进行保存？",
									"AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]),
							"change_confirm_refresh");
					return;
				}
			}
		}

		// Open-action business rules run only outside view mode. The report is then reloaded, unit
		// display reapplied and values pushed to the client, in that order.
		if (!this.isView()) {
			// 业务规则执行
			this.execBizRule(ExecBizRuleActionEnum.OPEN.getValue(), false);
		}
		this.refreshReport();
		this.changeDataUnitDisplay();

		// 重新给客户端下发页面数值
		this.updateClientSpreadValues();

	}

	/**
	 * Compare-period view is recognised only by a "flex_label" entry in the page cache.
	 */
	public boolean isInComparePeriodView() {
		return getPageCache().get("flex_label") != null;
	}


	// 打开进度条并在后台线程执行数据采集
	private void actionDataCollect() {
		// All inputs are read here on the calling thread, so the background DataCollectThread
		// works from these captured values and the spread manager rather than the view.
		Long templateId = this.getTemplateId();
		Long orgId = this.getCurrentOrgInfo().p1;
		String modelnumber = this.getModelNumber();
		Long modelId = this.getModelId();
		Map<String, String> mapViewPoint = this.getMapViewPoint();
		boolean hasdim = this.getTemplateModel().isSaveByDim();
		SpreadManager sm = this.getSpreadModel();
		String pageId = this.getView().getPageId();

		// 打开进度条
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_datacollect_progress");
		param.setCustomParam("ppageId", pageId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "datacollect_callback");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);

		// 确定是否清除数据后采集
		boolean isClearData = false;
		// reData is a JSON map whose isClearData must be a Boolean, since a missing value fails on
		// unboxing. The entry is removed after reading, so the next collection defaults to not
		// clearing.
		if (this.getPageCache().get("reData") != null) {
			Map<String, Object> reData = (Map<String, Object>) SerializationUtils.fromJsonString(this.getPageCache().get("reData"), Map.class);
			isClearData = (Boolean) reData.get("isClearData");
			// 确定完了之后移除缓存
			this.getPageCache().remove("reData");

		}

		DataCollectThread dt = new DataCollectThread(templateId, orgId, modelnumber, modelId, mapViewPoint, hasdim,
				sm, pageId, isClearData);
		// Collection runs on the formula-collect pool; this method returns while the progress form
		// is still open.
		ThreadPoolService.runFormularCollectThread(() -> dt.run());

	}


	/**
	 * View-point members are written first and page members second, so a page member overrides a
	 * view-point member of the same dimension. Year, period, entity, currency and scenario missing
	 * from both are filled from the report's common numbers.
	 */
	private Map<String, String> getMapViewPoint() {
		Map<String, String> mapViewPoint = new HashMap<>(16);
		genTuples(this.getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
		genTuples(this.getSpreadModel().getFilter().getPageDomain(), mapViewPoint);

		Map<String, Object> numbers = this.getCurrentReportCommonParam4StringKey("number");
		if (!mapViewPoint.containsKey(DimTypesEnum.YEAR.getNumber())) {
			mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), numbers.get(DimTypesEnum.YEAR.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.PERIOD.getNumber())) {
			mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), numbers.get(DimTypesEnum.PERIOD.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.ENTITY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.ENTITY.getNumber(), numbers.get(DimTypesEnum.ENTITY.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.CURRENCY.getNumber(),
					numbers.get(DimTypesEnum.CURRENCY.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.SCENARIO.getNumber())) {
			mapViewPoint.put(DimTypesEnum.SCENARIO.getNumber(),
					numbers.get(DimTypesEnum.SCENARIO.getNumber()).toString());
		}

		// Year and period are resolved against the report's own year and period. The get calls
		// throw NoSuchElementException when a conversion yields an empty Optional.
		Optional<String> specificFy = PeriodUtils.trans2SpecificFy(this.getModelNumber(),
				numbers.get(DimTypesEnum.YEAR.getNumber()).toString(),
				mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
		Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(this.getModelNumber(),
				numbers.get(DimTypesEnum.PERIOD.getNumber()).toString(),
				mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()), true);

		// 转为具体的年度和期间
		mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), specificFy.get());
		mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), trans2SpecificPeriod.get());
		return mapViewPoint;
	}

	/**
	 * Builds the same viewpoint map as getMapViewPoint except that scenario is not filled from
	 * common params. It runs the collection synchronously on the calling thread and returns its
	 * context.
	 */
	private OrgDCContext doDataCollect() {
		Map<String, String> mapViewPoint = new HashMap<>(16);
		genTuples(this.getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
		genTuples(this.getSpreadModel().getFilter().getPageDomain(), mapViewPoint);

		Map<String, Object> numbers = this.getCurrentReportCommonParam4StringKey("number");
		if (!mapViewPoint.containsKey(DimTypesEnum.YEAR.getNumber())) {
			mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), numbers.get(DimTypesEnum.YEAR.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.PERIOD.getNumber())) {
			mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), numbers.get(DimTypesEnum.PERIOD.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.ENTITY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.ENTITY.getNumber(), numbers.get(DimTypesEnum.ENTITY.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.CURRENCY.getNumber(),
					numbers.get(DimTypesEnum.CURRENCY.getNumber()).toString());
		}

		Optional<String> specificFy = PeriodUtils.trans2SpecificFy(this.getModelNumber(),
				numbers.get(DimTypesEnum.YEAR.getNumber()).toString(),
				mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
		Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(this.getModelNumber(),
				numbers.get(DimTypesEnum.PERIOD.getNumber()).toString(),
				mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()), true);

		// 转为具体的年度和期间
		mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), specificFy.get());
		mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), trans2SpecificPeriod.get());

		// 确定是否清除数据后采集
		boolean isClearData = false;
		// The same one-shot reData handling as in actionDataCollect: the flag is consumed and the
		// cache entry removed.
		if (this.getPageCache().get("reData") != null) {
			Map<String, Object> reData = (Map<String, Object>) SerializationUtils.fromJsonString(this.getPageCache().get("reData"), Map.class);
			isClearData = (Boolean) reData.get("isClearData");
			// 确定完了之后移除缓存
			this.getPageCache().remove("reData");

		}

		return DataCollectUtil.doCollectWithClearData(this.getTemplateId(),
				this.getCurrentOrgInfo().p1, this.getModelNumber(), this.getModelId(), mapViewPoint,
				this.getTemplateModel().isSaveByDim(), this.getSpreadModel(), isClearData);
	}

	// 获取 多维 维度代表的字段 及维度值
	private static void genTuples(Domain domain, Map<String, String> mapViewPoint) {
		if (domain == null)
			return;
		for (IDimMember m : domain.getAllMembers()) {
			if (m != null)
				mapViewPoint.put(m.getDimension().getNumber(), m.getNumber());
		}
		domain.resetCachedMemberList();
	}

	/**
	 * 检查数据期间是否不可保存
	 */
	protected boolean checkPeriodCanNotSave() {
		// Adjust mode never blocks saving, whatever CM012 or the period status say.
		if (this.isAdjust()) {
			return false;
		}
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		String orgNumber = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p2;
		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		// The id map entries are unboxed to long, so a missing year, period or scenario id fails
		// here.
		long yearid = (long) idMap.get(DimTypesEnum.YEAR);
		long periodid = (long) idMap.get(DimTypesEnum.PERIOD);
		long scenarioid = (long) idMap.get(DimTypesEnum.SCENARIO);
		boolean isEnable = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
		boolean isOpen = PeriodSettingHelper.checkPeriodStatus(this.getModelId(), orgNumber, scenarioid, yearid, periodid , "datastatus");
		// Saving is blocked only when CM012 is enabled and the entity's data period status for
		// this scenario, year and period is not open; with CM012 off the period status does not
		// matter.
		return isEnable && !isOpen;
	}

	/**
	 * When periodCanNotSave is true, the save is skipped and the closed-period tip is shown;
	 * otherwise the save event runs.
	 */
	protected void callBackChangeConfrim(boolean periodCanNotSave) {
		if (periodCanNotSave) {
			this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
					"AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		this.invokeSaveEvent();
	}

    /**
     * Each branch matches an exact callback id, except the close-tab branch, which matches a
     * prefix and carries the tab key after a comma; an id that matches no branch has no effect.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Evaluated before the id is inspected, so it runs for every callback; only the save
        // branches use it, showing the closed-period tip and returning before any save.
        boolean periodCanNotSave = checkPeriodCanNotSave();
        String callBackId = e.getCallBackId();
        // The three change-confirm ids share one branch: Yes always saves first, while a non-Yes
        // answer is handled per id further down.
        if ("change_confirm".equals(callBackId) || "change_confirm_refresh".equals(callBackId) || "quickReportAdjust"
                .equals(callBackId)) {
            // Set only on the Yes path, so the pending page close at the end of this branch
            // happens only when the user did not save.
            boolean isClearChangeStatus = false;
            boolean bigData = isBigData();
            boolean withCwp = isWithCwp();

            if (MessageBoxResult.Yes == e.getResult()) { // 保存后再 刷新
                // With both big data and cwp, the cwp-specific save and refresh replace
                // callBackChangeConfrim; otherwise the normal confirm path runs with the period
                // flag, followed by the cwp refresh if cwp is on.
                if (bigData && withCwp) {
                    actionsave4cwp();
                    exitQuickCwpInitBtn();
                    refresh4cwp();
                } else {
                    callBackChangeConfrim(periodCanNotSave);
                    if (withCwp) {
                        exitQuickCwpInitBtn();
                        refresh4cwp();
                    }
                }
                // Only change_confirm sets notrefresh; change_confirm_refresh and
                // quickReportAdjust leave the cache unchanged.
                if ("change_confirm".equals(callBackId)) {// 设置不刷新标识
                    getPageCache().put("notrefresh", "true");
                }
                isClearChangeStatus = true;
                if ("quickReportAdjust".equals(callBackId)) {
                    quickReportAdjust();
                }
            } else if (withCwp && "change_confirm".equals(callBackId)) {
                exitQuickCwpInitBtn();
                loadReport();
            } else if ("quickReportAdjust".equals(callBackId)) {
                setModified(false);
                quickReportAdjust();
            } else if ("change_confirm_refresh".equals(callBackId)) {
                loadReport();
                if (withCwp) {
                    initQuickCwpBtn(true);
                }
            } else {
                afterSwitchChangeValue(true);
            }
            // When a page close was waiting on this dialog and the user did not save, the cells
            // are marked unchanged before the view is closed.
            if (isTrueFlagInCache("isClosePageConfirm") && !isClearChangeStatus) {
                updateCellValIsNotChangedState();
                getView().close();
            }

        } else if ("beforeChangeMember_confirmSave".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) { // 保存后再切换成员
                if (periodCanNotSave) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                invokeSaveEvent();
            } else {// 缓存标识，忽略未保存的修改
                // The flag stays in the page cache for later reads; on both answers the model is
                // then marked unmodified.
                cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
            }
            setModified(false);
            // f7closeValue holds a serialized Pair of a field key and two values, the first for
            // Yes and the second for No; for example Pair("org", Pair(11L, 7L)) sets org to 11
            // after saving or to 7 when declining. The entry is removed afterwards so it is
            // applied only once.
            String serStr = getPageCache().get("f7closeValue");
            if (serStr != null && !serStr.isEmpty()) {
                Pair<String, Pair<Long, Long>> old2NewV = (Pair<String, Pair<Long, Long>>) deSerializedBytes(serStr);
                if (MessageBoxResult.Yes == e.getResult()) {
                    getModel().setValue(old2NewV.p1, old2NewV.p2.p1);
                } else {
                    getModel().setValue(old2NewV.p1, old2NewV.p2.p2);
                }
                getPageCache().remove("f7closeValue");
            }
        } else if (callBackId.startsWith("beforeChangeMember_confirmSave_closeTab")) {
            // The tab key is the second comma-separated part of the id; for example
            // "beforeChangeMember_confirmSave_closeTab,tab3" gives "tab3".
            String key = callBackId.split(",")[1];
            if (MessageBoxResult.Yes == e.getResult()) { // 关闭标签页，需要保存之前内容
                if (periodCanNotSave) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // On Yes the tab is not closed here; the two cache entries are stored before
                // invokeSaveEvent so they are present during the save. Only the No path closes the
                // tab directly.
                getPageCache().put("is_confirmsave_closetab", "true");
                getPageCache().put("confirmsave_tabkey", key);
                invokeSaveEvent();
            } else {
                cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
                setModified(false);
                closeTab(key);
            }
        } else if ("confirm_allcompletereport".equals(callBackId)) {
            // The names of tabs that had no saved report are read back from JSON in the page
            // cache; SaveNewReport creates those reports in WEAVING status and collects their ids
            // into unsavereports.
            List<String> notSaveTabName = (List<String>) SerializationUtils
                    .fromJsonString(getPageCache().get("unsaveReportNamesAllCompleteReport"), List.class);
            List<Long> unsavereports = new ArrayList<>();
            SaveNewReport(notSaveTabName, unsavereports, ReportStatusEnum.WEAVING);
            OperationResult operationResult = new OperationResult();
            // Each auto-created report gets one Error-level entry naming it, so the operation log
            // shows which reports were generated.
            for (String notsave : notSaveTabName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s :报表未编制，已自动生成报表并执行对应操作。",
                        "AbstractMultiReportPlugin_118", "fi-bcm-formplugin", new Object[]{})
                        , notsave));
                operationResult.addErrorInfo(operateErrorInfo);
            }
            // Reports in UNWEAVE, WEAVING or BACK status are moved to COMPLETE; the status bar and
            // spread style are then refreshed with null arguments.
            allCompleteUpdateStatus(operationResult, new ReportStatusEnum[]{
                    ReportStatusEnum.UNWEAVE, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK,
            }, ReportStatusEnum.COMPLETE);
            setOperationLog(operationResult);
            setReportStausBar(null);
            controlSpreadStyle(null);

        } else if ("confirm_alltaskcompleted".equals(callBackId)) {
            List<String> notSaveTabName = (List<String>) SerializationUtils
                    .fromJsonString(getPageCache().get("unsaveReportNamesTaskCompleted"), List.class);
            // The saveReportIdsTaskCompleted entry may be absent, in which case only the newly
            // created report ids reach task completion.
            String savereports = getPageCache().get("saveReportIdsTaskCompleted");
            List<Long> savereportIds = null;
            if (savereports != null) {
                savereportIds = (List<Long>) SerializationUtils.fromJsonString(savereports, List.class);
            }
            List<Long> unsavereports = new ArrayList<>();
            SaveNewReport(notSaveTabName, unsavereports, ReportStatusEnum.WEAVING);

            OperationResult operationResult = new OperationResult();
            for (String notsave : notSaveTabName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s :报表未编制，已自动生成报表并执行对应操作。",
                        "AbstractMultiReportPlugin_118", "fi-bcm-formplugin", new Object[]{})
                        , notsave));
                operationResult.addErrorInfo(operateErrorInfo);
            }

            // Unlike the previous branch, UNWEAVE is not a source status here and COMPLETE is
            // accepted, so reports that are already complete are included.
            allCompleteUpdateStatus(operationResult, new ReportStatusEnum[]{
                    ReportStatusEnum.WEAVING, ReportStatusEnum.BACK, ReportStatusEnum.COMPLETE
            }, ReportStatusEnum.COMPLETE);
            if (savereportIds != null) {
                unsavereports.addAll(savereportIds);
            }
            // Task completion runs only when the number of error or validation entries equals the
            // number of auto-created reports, meaning allCompleteUpdateStatus added none of its
            // own. For example, 2 generated names and 2 entries proceed, while 3 entries end the
            // branch with nothing further done.
            if (operationResult.getAllErrorOrValidateInfo().size() == notSaveTabName.size()) {
                // The completion call runs inside a required transaction. Any Throwable marks it
                // for rollback and is rethrown as KDBizException with the same message, so the
                // tree, button and log steps below are skipped.
                try (TXHandle tx = TX.required()) {
                    try {
                        MyTaskStatusHelper
                                .completeOrUndo4Report("itemmark", unsavereports.toArray(new Long[unsavereports.size()]),
                                        false);
                    } catch (Throwable e1) {
                        tx.markRollback();
                        throw new KDBizException(e1.getMessage());
                    }
                }
                deleteAndNotRefreshTree();
                updatetaskButton("btn_alltaskcompleted");
                initBtnState();
                // One log entry is written per already saved id; the auto-created reports get no
                // log entry here.
                if (CollectionUtils.isNotEmpty(savereportIds)) {
                    for (Long l : savereportIds) {
                        writeMultiLangLog(new OpNameMultiLangEnumBridge("任务完成", "AbstractMultiReportPlugin_104",
                                        "fi-bcm-formplugin", "task complete"),
                                new OPDescMultiLangEnumBridge("编号%s任务完成成功。",
                                        "AbstractMultiReportPlugin_389", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{String.valueOf(l)})));
                    }
                }
            }
        } else if ("dataCollect_comfirm".equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            actionDataCollect();
        } else if ("datacollectlog".equals(callBackId) && MessageBoxResult.CUSTOM == e.getResult()
                && "clickthis".equals(e.getCustomVaule())) {
            // The main view is used when present, otherwise the parent view; the page id is the
            // fixed prefix plus that view's page id, so each main page addresses a single log
            // page.
            IFormView mainPageView = getView().getMainView();
            if (mainPageView == null) {
                mainPageView = getView().getParentView();
            }
            String pageId = "datacollectlog" + mainPageView.getPageId();
            IFormView childView = mainPageView.getView(pageId);
            // An already open log page is reused. Its year, period and scenario parameters are
            // replaced with the current report's, and its model is recreated between beginInit and
            // endInit before the view is sent to the client.
            if (childView != null) {
                childView.activate();
                childView.getFormShowParameter().setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
                childView.getFormShowParameter().setCustomParam(DimTypesEnum.YEAR.getNumber(),
                        getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
                childView.getFormShowParameter().setCustomParam(DimTypesEnum.PERIOD.getNumber(),
                        getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
                childView.getFormShowParameter().setCustomParam(DimTypesEnum.SCENARIO.getNumber(),
                        getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
                IDataModel imodel = childView.getModel();
                imodel.beginInit();
                imodel.createNewData();
                childView.updateView();
                imodel.endInit();
                getView().sendFormAction(childView);
            } else {
                // Otherwise a new bcm_datacollectlog list is opened in edit status as a new tab of
                // the parent view, with the same model, scenario, year and period parameters.
                ListShowParameter parameter = new ListShowParameter();
                parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
                parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(),
                        getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
                parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(),
                        getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
                parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(),
                        getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
                parameter.setBillFormId("bcm_datacollectlog");
                parameter.setPageId(pageId);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCaption(ResManager.loadKDString("执行日志列表", "DataCollectLogPlugin_0", "fi-bcm-formplugin", new Object[0]));
                IFormView appPageView = getView().getParentView();
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), appPageView, parameter);
                appPageView.showForm(parameter);
                getView().sendFormAction(appPageView);
            }
        } else if ("datacollect_redirect".equals(callBackId) && MessageBoxResult.CUSTOM == e.getResult()
                && "clickthis".equals(e.getCustomVaule())) {
            IFormView mainPageView = getView().getMainView();
            // Here the main view is used without the parent fallback, and a new bcm_datacollection
            // form is always shown instead of reusing an open one.
            String pageId = "datacollect_redirect" + mainPageView.getPageId();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
            parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(),
                    getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
            parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(),
                    getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
            parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(),
                    getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
            parameter.setFormId("bcm_datacollection");
            parameter.setPageId(pageId);
            parameter.setStatus(OperationStatus.EDIT);
            IFormView appPageView = getView().getParentView();
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), appPageView, parameter);
            appPageView.showForm(parameter);
            getView().sendFormAction(appPageView);
        } else if ("allClean".equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            callBackAllClean();
        } else if ("before_convert_change_confirm".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) { // 保存后再转换
                if (periodCanNotSave) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The flag is cached before saving so it is present while the save runs; on No,
                // the conversion runs without saving.
                cacheTrueOrFalseFlag("before_convert_change_confirm", true);
                invokeSaveEvent();
            } else {
                doConvert();
            }

        } else if ("datacollect_callback".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) { // 取数
                // A null context is treated as a timeout, and the branch stops before any refresh
                // or update.
                OrgDCContext msg = doDataCollect();
                if (msg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("取数超时", "AbstractMultiReportPlugin_119", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // 按维度存储值时，执行刷新业务规则
                if (getTemplateModel().isSaveByDim()) {
                    execBizRule(ExecBizRuleActionEnum.REFRESH.getValue(), false);
                    // 刷新报表
                    refreshReport();
                }
                updateClientSpreadValues();
                // The summary is passed as three counts joined by '!'; for example 5 successes, 1
                // failure and 0 tips give "5!1!0".
                showCalculateTips(msg.getSuccessacctSum() + "!" + msg.getFailacctSum() + "!" + msg.getTipLogSum());
                setRefreshListFlag();
                invokeSaveSpreadJsonAfterCalculate();
            }

        } else if ("shortcutchgcallback".equals(callBackId)) {
            // The cached value is split on ';' and its first part names the scheme loaded when
            // changes are discarded; on Yes the cache entry is kept.
            String values = getPageCache().get("shortcutchangevalue");
            String[] value = values.split(";");
            if (MessageBoxResult.Yes == e.getResult()) {
                invokeSaveEvent();
            } else {
                loadReportDataSelectScheme(value[0], true);
                setModified(false);
                getPageCache().remove("shortcutchangevalue");
            }
        } else if ("defaultMember_deleted".equals(callBackId)) {
            // Closes the view whatever button was pressed.
            getView().close();
        } else if ("confirm_continuebizrule".equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            // The context stored earlier as a big object is deserialized, passed to createTask
            // with the argument "3", then removed so it is used only once.
            ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil
                    .deSerializedBytes(getPageCache().getBigObject("covertctx"));
            ReportMergeTaskHelper.createTask(this, ctx, "3");
            getPageCache().removeBigObject("covertctx");
        } else if ("chkcheck_confirm".equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            // Runs only on Yes: the check is run with true, then the list refresh flag is set.
            actionCheckUpChk(true);
            setRefreshListFlag();
        }
    }

	/**
	 * 整表清除的回调函数
	 */
	protected void callBackAllClean() {

		// The organization, year, period and template labels are read before any data changes, so
		// both the failure message and the success log can show them.
		String orgNumber = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
		String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
		String yearName = null;
		String periodName = null;
		String templateNumber = (String) getTemplateModel().get("number");
		String templateName = getTemplateModel().getName();
		// The cached year name may be a plain String or a locale map; a map makes the cast throw,
		// and the catch resolves it with getCommonLocaleName, starting from null.
		try {
			// 可能是 cacher里存的
			yearName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
		} catch (Throwable e) {
			Map yearMap = (Map) getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
			yearName = getCommonLocaleName(yearName, yearMap);
		}

		try {
			// 可能是cacher里存的
			periodName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD);
		} catch (Throwable e) {

			Map periodMap = (Map) getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD);
			periodName = getCommonLocaleName(periodName, periodMap);
		}

		// 清除允许清除的单元格的值
		getEffectiveSheet().iteratorCells(cell -> {
			// Only cells that ReportSpecialVariableUtil allows to be cleared are set to null;
			// every other cell keeps its value in the model that is saved later.
			if (ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {
				cell.setValue(null);
			}
		});

		// Record deletion, extension-data clearing and the save share this transaction; any
		// Throwable marks it for rollback, and finally always closes it.
		TXHandle tx = TX.required();
		try {
			DynamicObject report = queryReportRecord(commonFilterMap(), "id");
			// When no report record matches the current filter, deletion is skipped, but extension
			// data is still cleared and the sheet is still saved.
			if (report != null) {
				// 删除报表记录前的子类处理
				beforeDelReport(report);
				OPDescMultiLangEnumBridge msg = ReportRecordHelper.delReportRecord(report.getLong("id"));
				this.writeMultiLangLog(new OpNameMultiLangEnumBridge("删除", "AbstractMultiReportPlugin_121", "fi-bcm-formplugin",
						"delete"), msg);
			}
			// 整表清除数据区域
			ExtDataHandleService service = new ExtDataHandleService();
			service.clearExtData(this.getSpreadModel(), MemberReader.findModelSNumberById(this.getModelId()), this.getOrgRelaMembSupplier());
			// The message map goes from area names to disabled model names, and each side is
			// joined with "、"; this is only a tip, so the clear continues.
			if (!service.getMessage().isEmpty()) {
				String logs = String.format(
						ResManager.loadKDString("%1$s拓展数据区域所引用的%2$s拓展数据模型已被禁用，不能进行数据修改操作。",
								"AbstractMultiReportPlugin_823", "fi-bcm-formplugin", new Object[0]), String.join("、",
								service.getMessage().keySet()), String.join("、", service.getMessage().values()));
				getView().showTipNotification(logs);
			}
			// Areas that can only be cleared on lower-level single companies stop the flow here.
			// The early return still runs finally, which closes the transaction without rollback,
			// and it skips the rules, the reload and the success message.
			if (!service.getMergeMessage().isEmpty()) {
				String logs = String.format(
						ResManager.loadKDString("%s拓展数据区域的数据只能在下级单体公司上清除。",
								"AbstractMultiReportPlugin_824", "fi-bcm-formplugin", new Object[0]), String.join("、",
								service.getMergeMessage()));
				getView().showTipNotification(logs);
				return;
			}
			// 保存清空后的报表数据
			VerifyResult vr = MDDataHandleService.save(this.getSpreadModel(), this.getModelNumber(), this.getOrgRelaMembSupplier(),
					this.getOrgTranECSupplier(), (IRelaMembSupplier) this.getPeriodRelaMembSupplier(), false);
			// Verification problems from the save are shown as an error but do not roll back the
			// transaction.
			if (vr != null && !vr.isEmpty()) {
				getView().showErrorNotification(vr.toString());
			}
		} catch (Throwable e) {
			tx.markRollback();
			log.error(e);
			throw new KDBizException(String.format(
					ResManager.loadKDString("“%1$s %2$s %3$s %4$s %5$s %6$s”整表清除失败。",
							"AbstractMultiReportPlugin_122", "fi-bcm-formplugin", new Object[0]), orgNumber, orgName, yearName,
					periodName, templateNumber, templateName));
		} finally {
			tx.close();
		}
		// 标记整表清除进行中
		inAllClean = true;
		
		// True only when the page is editable and the PROCESS filter member is "IRpt" or "CS";
		// otherwise merge differences are left alone and the rule runs with false.
		boolean isRemoveDif = false;//是否去除合并差异
		//校验过程是否为合并汇报或合并抵消
		if(!this.isView()) {
			String process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(),DimTypesEnum.PROCESS.getNumber());
			if(StringUtils.isNotEmpty(process) && ("IRpt".equals(process) || "CS".equals(process))){
				isRemoveDif = true;		
			}
		}
		if(isRemoveDif) {
			// 如果是合并截面或合并汇报，去除合并差异的数据，置空
			this.saveCvtData2Null();
		}
		//执行清空之后的规则
		execBizRule(ExecBizRuleActionEnum.ALLCLEAN.getValue(),isRemoveDif);		
		
		// 记录清除前的过滤维度，再重新加载报表
		rememberPageViewDimFilter();
		// Stores the shortcut selection in the thread cache so the reload below can see it.
		if (this.getModel().getValue("shortcut_select") != null) {
			ThreadCache.put("shortcut_select_callclean", this.getModel().getValue("shortcut_select"));
		}
		// The record has been deleted, so the reload rebuilds the sheet from the template rather
		// than from saved report content.
		this.loadSpread();

		// The report record no longer exists, so the tab's list id and modifier are set to 0 and
		// the modify time to null, and then the tab manager is cached again.
		setRefreshListFlag();
		this.getCurrentReportTabInfo().setReportListModifier(0L);
		this.getCurrentReportTabInfo().setReportListModifytime(null);
		this.getCurrentReportTabInfo().setReportListId(0L);
		this.cacherReportTabManager();
		inAllClean = false;

		getView().showSuccessNotification(ResManager.loadKDString("清除成功。", "AbstractMultiReportPlugin_123", "fi-bcm-formplugin",
				new Object[0]));

		// An extra notice appears when the model has the lock measure field, because locked
		// dimension combinations survive the clear.
		if(OlapServiceHelper.checkMeasure(this.getModelNumber(),FacTabFieldDefEnum.FIELD_LOCK.getField())){
			getView().showSuccessNotification(ResManager.loadKDString("当前体系已开启了报表上报数据锁定功能，已锁定的维度组合数据不会被清除。", "AbstractMultiReportPlugin_034_2024", "fi-bcm-formplugin",
					new Object[0]));
		}

		this.writeMultiLangLog(
				new OpNameMultiLangEnumBridge("整表清除", "AbstractMultiReportPlugin_124", "fi-bcm-formplugin",
						"allclean"),
				new OPDescMultiLangEnumBridge(
						"“%1$s %2$s %3$s %4$s %5$s %6$s”整表清除成功。",
						"AbstractMultiReportPlugin_125", "fi-bcm-formplugin",
						new String[] { orgNumber, orgName, yearName, periodName, templateNumber, templateName }));
		// Trace info is tagged with the template number and the main page status is refreshed
		// after logging.
		OlapTraceServiceHelper.setTraceOpInfo(getTemplateModel().getNumber());
		this.updateReportStatusToMainPage();
	}

	/**
	 * Picks the name for the current language. For zh_CN, zh_TW or en_US it first tries the tag as
	 * given, then with "-" replaced by "_", so "zh-CN" is tried and then "zh_CN". A missing key
	 * gives "". If nothing is found, or the language is another one, the default language's
	 * underscore key is used. On any exception, such as a null map, the name passed in is returned
	 * unchanged.
	 */
	protected static String getCommonLocaleName(String name, Map localeMap) {
		try {
			if (Lang.zh_CN.getLangTag().equalsIgnoreCase(Lang.get().getLangTag())) {
				name = localeMap.get(Lang.zh_CN.getLangTag()) != null ? localeMap.get(Lang.zh_CN.getLangTag()).toString() : "";
				if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
					name = localeMap.get(Lang.zh_CN.getLangTag().replace("-", "_")) != null ? localeMap.get(Lang.zh_CN.getLangTag().replace("-", "_")).toString() : "";
				}
			} else if (Lang.zh_TW.getLangTag().equalsIgnoreCase(Lang.get().getLangTag())) {
				name = localeMap.get(Lang.zh_TW.getLangTag()) != null ? localeMap.get(Lang.zh_TW.getLangTag()).toString() : "";
				if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
					name = localeMap.get(Lang.zh_TW.getLangTag().replace("-", "_")) != null ? localeMap.get(Lang.zh_TW.getLangTag().replace("-", "_")).toString() : "";
				}
			} else if (Lang.en_US.getLangTag().equalsIgnoreCase(Lang.get().getLangTag())) {
				name = localeMap.get(Lang.en_US.getLangTag()) != null ? localeMap.get(Lang.en_US.getLangTag()).toString() : "";
				if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
					name = localeMap.get(Lang.en_US.getLangTag().replace("-", "_")) != null ? localeMap.get(Lang.en_US.getLangTag().replace("-", "_")).toString() : "";
				}
			}
			if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
				name = localeMap.get(Lang.defaultLang().getLangTag().replace("-", "_")) != null ? localeMap.get(Lang.defaultLang().getLangTag().replace("-", "_")).toString() : "";
			}
		} catch (Exception e) {
			log.error(e);
		}
		return name;
	}

	/**删除报表记录前的子类扩展点*/
	protected void beforeDelReport(DynamicObject report){};

	/**
	 * Empty hook; subclasses may override.
	 */
	protected void execAggRule2ATTotal(){};
	
	/**子类中执行自己影响的合并结果*/
	protected void saveCvtData2Null(){};

	/**
	 * 不先加载数值单元格
	 * @param r
	 * @param c
	 * @param entitynumber
	 * @return 返回找到和之前不一样的成员时
	 */
	protected boolean setMsgBack2Cell(int r,int c,String entitynumber, boolean noUpdateSeq,boolean isnewMem){
		// Delegates to TemplateFloatUtil with this model's id and sheet, passing null for the two
		// extra arguments and true for the last flag.
		return TemplateFloatUtil.setMsgBack2Cell(this.getModelId(), this.getSpreadModel(), r, c, entitynumber,noUpdateSeq,isnewMem,null,null, true);
	}


	/*当前是否有执行数据采集在执行*/
	private  boolean checkIsExcute() {
		// Builds a data collection context from the current view point, then checks
		// bcm_datacollect for a record with the same model, scenario, year, period, base
		// organization and template whose status is executing or ready.
		Long templateId = this.getTemplateId();
		Long orgId = getCurrentOrgInfo().p1;
		String modelnumber = this.getModelNumber();
		Long modelId = this.getModelId();
		Map<String, String> mapViewPoint = this.getMapViewPoint();
		boolean hasdim = this.getTemplateModel().isSaveByDim();
		SpreadManager sm = this.getSpreadModel();
		QFBuilder qfBuilder = new QFBuilder();
		OrgDCContext _ctx = this.creatOrgDCContext(templateId, orgId, modelnumber, modelId, mapViewPoint, hasdim, sm);
		qfBuilder.add("model", "=", _ctx.getModelId()) ;
		qfBuilder.add("scenario", "=", _ctx.getScenarioId()) ;
		qfBuilder.add("fy", "=", _ctx.getFyId()) ;
		qfBuilder.add("period", "=", _ctx.getPeriodId()) ;
		// Matches on the entity's base member id, which creatOrgDCContext derives from the
		// organization, not on the organization id itself.
		qfBuilder.add("org", "=", _ctx.getBaseOrgId()) ;
		qfBuilder.add("template.id", "=", this.getTemplateId()) ;
		qfBuilder.add("collectstatus", "in", Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index)) ;
		return QueryServiceHelper.exists("bcm_datacollect", qfBuilder.toArray());
	}

	/**
	 * Resolves scenario, year and period by their numbers in the view point, and the organization
	 * by its id. The context covers this single template, with the view point stored under the
	 * template id.
	 */
	private OrgDCContext creatOrgDCContext(Long templateId, Long orgId, String modelnumber, Long modelId, Map<String, String> mapViewPoint, boolean hasdim, SpreadManager sm) {
		IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(modelnumber,  mapViewPoint.get(DimTypesEnum.SCENARIO.getNumber()));
		IDNumberTreeNode fy = MemberReader.findFyMemberByNum(modelnumber, mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
		IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelnumber, mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()));
		IDNumberTreeNode org = MemberReader.findEntityMemberById(modelnumber, orgId);
		OrgDCContext _ctx = new OrgDCContext(SimpleItem.newOne(modelId, modelnumber), SimpleItem.newOne(scenario.getId(), scenario.getNumber()), SimpleItem.newOne(fy.getId(), fy.getNumber()), SimpleItem.newOne(period.getId(), period.getNumber()), SimpleItem.newOne(org.getId(), org.getNumber()));
		_ctx.setBaseOrgId(TreeStructureServiceHelper.getEntityBaseMemberId(orgId));
		_ctx.setHasDim(hasdim);
		_ctx.setSpreadManager(sm);
		Map<Long, Map<String, String>> comMemMaps = new HashMap<>(16);
		comMemMaps.put(templateId, mapViewPoint);
		_ctx.setComMemMaps(comMemMaps);
		_ctx.setAllExcuteTempIds(Collections.singletonList(templateId));
		return _ctx;
	}

	/**
	 * 加载报表数据到SpreadManager模型中；然后再加载到控件中
	 */
	protected void loadSpread() {
		
		// Holds the formula and lock cells from loadMyTemplateFormulasAndLocks, which
		// dealSpreadJson then merges into the JSON.
		List<Cell> cells = new ArrayList<>(16);
		template = this.getCurrentTabModel().getTemplateModel();

		// p1 is the organization and p2 the template id used for the personalized template; orgTmp
		// is null when none exists.
		Pair<Long, Long> individuationOrgAndTemplate = SpecialCalLogic.getIndividuationOrgAndTemplate(template.getModelId(),getCurrentOrgInfo().p1, template.getId());
		long mytempalteOrgId = individuationOrgAndTemplate.p1;
		long mytmpId =  individuationOrgAndTemplate.p2;
		DynamicObject orgTmp = MyTemplateUtil.getMyTemplate(template.getModelId(), mytempalteOrgId, mytmpId);
		// spread is nulled and json starts as null, so both of the next blocks always run, and the
		// base template's data and JSON are the starting point.
		spread = null;
		String json = null;
		if(spread == null) {
			spread = JsonSerializerUtil.toSpreadManager(template.getRptData());
			if(ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate")){
				//添加模板公式和锁定
				cells=SpecialCalLogic.loadMyTemplateFormulasAndLocks(spread,template.getModelId(),mytmpId,mytempalteOrgId,true);
			}

		}
		if(StringUtils.isEmpty(json))
		{
			json = template.getRptSpreadJson();
			if(ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate")){
				//添加模板公式和锁定
				json=TempFormulaUtil.dealSpreadJson(cells,spread.getBook().getSheet(0).getSheetName(),json);
			}
		}

		// 有个性化模板时按个性化模板加载
		if (orgTmp != null) {
			// A personalized template with empty data is rebuilt from the base template plus its
			// formulas and locks, whatever the config flag says. Otherwise its own data and
			// spreadjson are used, and in both cases removeAccFormula is then applied.
			if(StringUtils.isEmpty(orgTmp.getString("data"))){
				SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
				cells=SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm,template.getModelId(),mytmpId,mytempalteOrgId,true);
				json=TempFormulaUtil.dealSpreadJson(cells,sm.getBook().getSheet(0).getSheetName(),template.getRptSpreadJson());
				spread=sm;
			}else {
				json = orgTmp.getString("spreadjson");
				// 根据个性化模板取SpreadManager
				spread = JsonSerializerUtil.toSpreadManager(orgTmp.getString("data"));
			}

			json = TempFormulaUtil.removeAccFormula(spread, json);
		} else {
			// 系统根据模板取SpreadManager
			if (template.isSaveByDim()) {
				SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
				if(ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate")){
					cells=SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm,template.getModelId(),mytmpId,mytempalteOrgId,true);
					json=TempFormulaUtil.dealSpreadJson(cells,sm.getBook().getSheet(0).getSheetName(),template.getRptSpreadJson());
				}
				Table table= TempFormulaUtil.collectFormulas(template,sm,getCurrentOrgInfo().p1);
				if(table!=null){
					Map<String,String> managerAndSpreadJson= TempFormulaUtil.dealSpreadManagerAndSpreadJson(table,sm,template.getRptSpreadJson());
					json=managerAndSpreadJson.get("spreadjson");
					spread = JsonSerializerUtil.toSpreadManager(managerAndSpreadJson.get("data"));
				}
			}
		}

		// 初始化A1过滤成员
		this.initSpreadFilter(spread);
		// 更新模型
		this.cacheSpreadModel(spread);
		// The sheet filter is set before caching. The tab JSON must be set and the tab cached
		// before loadReport pushes everything to the control.
		this.cacheTemplateModel(template);	
		//此处刷当前参数（根据filter变化）的json
		this.getCurrentTabModel().setSpreadJson(json, spread);	
		//再刷当前标签页的json
		this.cacheCurrentTabModel();
		this.loadReport();
	}

	/**
	 * Refreshes the report, applies unit conversion only when the unit info is nonzero, and pushes
	 * values to the client last.
	 */
	protected void actionRefresh() {
		this.refreshReport();

		/** 真实的数据转换单位显示 */
		if (this.getReportUnitInfo() != 0) {
			this.changeDataUnitDisplay();
		}
		updateClientSpreadValues();
	}

    /**
     * Returns false after rolling back when a KDBizException occurs; any other exception is rolled
     * back and rethrown. Logging and notifications run only after the transaction block has closed
     * without a business error.
     */
    public boolean saveData(String action) {
        String message = "";
        // TX.required() either joins the current transaction or opens one; both catch blocks mark
        // it for rollback so neither the cell save nor the extension save is committed alone.
        try (TXHandle tx = TX.required()) {
            try {
                OlapTraceServiceHelper.setTraceOpInfo(getTemplateModel().getNumber());
                // The sheet model is shrunk before saving, so the save services receive the
                // trimmed sheet.
                getEffectiveSheet().shrinkSheetModel(false);

                SpreadManager sm = getSpreadModel();

                // When the template has a viewpoint range on the entity tree, the entity members
                // come from the viewpoint supplier instead of the regular org supplier.
                boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", getTemplateModel());
                //表属性是否含CWP审批
                boolean isWithCwp = isWithCwp();
                VerifyResult vr = null;
                if(isInner){ //发布视角范围处理

                    OrgRelaMembSupplier s = getViewpointOrgRelaMembSupplier();
                    vr = MDDataHandleService.save(sm, getModelNumber(), (IRelaMembSupplier) s, getOrgTranECSupplier(), (IRelaMembSupplier) getPeriodRelaMembSupplier(),isWithCwp);

                }else{

                    vr = MDDataHandleService.save(sm, getModelNumber(), getOrgRelaMembSupplier(), getOrgTranECSupplier(), (IRelaMembSupplier) getPeriodRelaMembSupplier(),isWithCwp);

                }
                // Verification problems are only shown as a tip; the save is not aborted because
                // of them.
                if(vr != null && !vr.isEmpty()){
                    getView().showTipNotification(vr.toString());
                }
                if(sm.isExtReport()){
                    message= saveExtArea(message, sm);
                }
                // Change markers are reset only once every save step above has completed without
                // throwing.
                updateCellValIsNotChangedState();
            }catch(KDBizException e){
                tx.markRollback();
                // On a business failure the cached entry under syncSpreadJsData2SpreadModel is
                // dropped, which the generic exception path below does not do.
                getPageCache().remove("syncSpreadJsData2SpreadModel");
                getView().showTipNotification(e.getMessage());
                return false;
            }catch(Exception e){
                tx.markRollback();
                throw e;
            }
        }
        // Org, year and period numbers are read after commit for the log text; each is cast to
        // String.
        Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
        String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
        String yearNumber = (String) numberMap.get(DimTypesEnum.YEAR);
        String periodNumber = (String) numberMap.get(DimTypesEnum.PERIOD);

        String opNamePy = "";
        String opName = "";
        // A failed pinyin conversion is only logged; opNamePy then stays empty and the log is
        // still written.
        try {
            if(action != null) {
                opNamePy = PinYinUtil.converterToSpell(action);
            }
        } catch (Exception e) {
            log.error(e);
        }
        // CWP saves log a fixed save name against bcm_tableadjustment. Other saves log the action
        // with year, period, org, template number and name.
        if (isWithCwp()) {
            opName = ResManager.loadKDString("保存", "AbstractMultiReportPlugin_142", "fi-bcm-formplugin", new Object[0]);
            writeOpLog(opName, ResultStatusEnum.SUCCESS.getName(), "bcm_tableadjustment");
        } else {
            writeMultiLangLog(new OpNameMultiLangEnumBridge(action, "AbstractMultiReportPlugin_124", "fi-bcm-formplugin", opNamePy),
                new OPDescMultiLangEnumBridge("“%1$s %2$s %3$s %4$s %5$s”报表%6$s成功。", "AbstractMultiReportPlugin_129", "fi-bcm-formplugin", new String[]{yearNumber, periodNumber, orgNumber, getTemplateModel().getNumber(), getTemplateModel().getName(), action}));
        }

        // A message returned by the extension save replaces the success notice. The success notice
        // is also suppressed whenever afsa_cmp exists in the page cache.
        if (!StringUtils.isEmpty(message)) {
            getView().showTipNotification(message);
        } else if (getPageCache().get("afsa_cmp") == null) {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "AbstractMultiReportPlugin_131", "fi-bcm-formplugin",new Object[0]), action));
        }

        return true;
    }

    /**
     * A missing key yields false, and so does any value that Boolean.parseBoolean does not read as
     * "true". The result is written to ThreadCache on every call.
     */
    protected boolean isWithCwp(){
        String isWithCwpStr = getPageCache().get("isWithCwp");
        boolean isCwp = isWithCwpStr != null ? Boolean.parseBoolean(isWithCwpStr) : false;
        ThreadCache.put("isWithCwp", isCwp);
        return isCwp;
    }

    /**
     * Follows the same parsing rule as isWithCwp, applied to the TableAdjCellSize cache entry, but
     * nothing is written to ThreadCache.
     */
    protected boolean isBigData() {
        String adjCellSize=getPageCache().get("TableAdjCellSize");
        return adjCellSize!=null?Boolean.parseBoolean(adjCellSize):false;
    }

    /**
     * Empty hook; here it does nothing.
     */
    public void quickReportAdjust() {

    }

    protected void exitQuickCwpInitBtn() {

    }

    /**
     * Always returns true here.
     */
    protected boolean actionsave4cwp () {
        return true;
    }

    protected void refresh4cwp () {

    }

    /**
     * Shows or hides the buttons in CWP_HIDE_BTN and enables or disables shortcut_select plus one
     * control per page dimension, all with the same status.
     */
    protected void initQuickCwpBtn(boolean status) {

        String[] toolBarID = AbstractMultiReportPlugin.CWP_HIDE_BTN;
        getView().setVisible(status, toolBarID);

        List<IDimension> pageDims = getSpreadModel().getFilter().getPageDomain().getDimensions();
        //CWP 调整；需要放开与调整相关的维度
        List<String> pageDimNums = new ArrayList<String>(16);
        pageDimNums.add("shortcut_select");
        // With no page dimensions, only shortcut_select is toggled.
        if(pageDims!=null){
            for(IDimension pageDim:pageDims){
                String dimNumber=pageDim.getNumber();
                String entityNum=DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
                // User-defined dimensions share one entity number, so their control key gets the
                // lower-cased dimension number appended, e.g. UD1 gives
                // bcm_userdefinedmembertree_ud1.
                if("bcm_userdefinedmembertree".equals(entityNum)){
                    entityNum+="_"+dimNumber.toLowerCase();
                }
                pageDimNums.add(entityNum);
            }
        }

        getView().setEnable(Boolean.valueOf(status), pageDimNums.toArray(new String[0]));
    }

    /**
    *保存扩展区域数据
    * msg信息提示
    * */
    private String saveExtArea(String message, SpreadManager sm) {
        EDFormulaUtil.calExtFormula(getModelNumber(), getSpreadModel());
        ExtDataHandleService service = new ExtDataHandleService();
        String delExtsStr= getPageCache().get("delExts");
        if(!StringUtils.isEmpty(delExtsStr)){
            // delExts holds, as JSON, the rows deleted per original position since the last save;
            // they are handed to the service so it can delete them.
            service.setOriPos2DelRows(SerializationUtils.fromJsonString( delExtsStr, Map.class));
        }

        Map<String,String> dataModelNum2CacheId=new HashMap<>(16);
        String seriaStr = getPageCache().get("datamodel2datasetcacheid");
        if(StringUtils.isNotEmpty(seriaStr)){
            Map<String,Map<String,String>> orgtemp2ModelNum2CacheId =  SerializationUtils.fromJsonString(
                    seriaStr, Map.class);
            // The outer key is the template id directly followed by the main org id, e.g. template
            // 10 and org 25 give "1025". When no entry matches, the map becomes null and nothing
            // is placed in ThreadCache.
            dataModelNum2CacheId = orgtemp2ModelNum2CacheId.get(""+getTemplateModel().getId()+ ""+((OrgRelaMembSupplier)getOrgRelaMembSupplier()).get_mainOrgId());
            if(dataModelNum2CacheId!=null){
                ThreadCache.put("datamodel2datasetcacheid", dataModelNum2CacheId);
            }
        }
        Map<String,String> dataModelNum2zeroCacheId=new HashMap<>(16);
        // Zero-value dataset cache ids are looked up with the same key but are only published
        // through ThreadCache; they are not passed to saveExtData.
        String zeroSeriaStr = getPageCache().get("datamodel2datasetcacheid4zero");
        if(StringUtils.isNotEmpty(zeroSeriaStr)){
            Map<String,Map<String,String>> orgtemp2ModelNum2zeroCacheId =  SerializationUtils.fromJsonString(
                    zeroSeriaStr, Map.class);
            dataModelNum2zeroCacheId = orgtemp2ModelNum2zeroCacheId.get(""+getTemplateModel().getId()+""+((OrgRelaMembSupplier)getOrgRelaMembSupplier()).get_mainOrgId());
            if(dataModelNum2zeroCacheId!=null){
                ThreadCache.put("datamodel2datasetcacheid4zero", dataModelNum2zeroCacheId);
            }
        }

        // 所有锁定区域
        Set<String> lockAreas = new HashSet<>(16);
        Set<String> extModelNums = new HashSet<>(16);
        EXTReportStyleHandle extStyleHandle = new EXTReportStyleHandle(this);
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if(positionInfo.getExtendInfo()!=null){
                // 多个区域引用同一拓展模型时，标记需要重新计算拓展公式
                if(!extModelNums.add(positionInfo.getExtendInfo().getExtModelNumber())){
                    getPageCache().put("calExtVFormula", "1");
                }

                // Locked areas are recorded by their original range, not by their current expanded
                // range.
                if (extStyleHandle.isAreaLock(positionInfo)) {
                    lockAreas.add(positionInfo.getOriginalAreaRange());
                }
            }
        }
        service.putLockAreas(lockAreas);

        ExtReportViewHandle viewHandle = new ExtReportViewHandle(getClientViewProxy(), "report", getView());
        viewHandle.setPlugin(this);
        Pair<String, List<Integer>> lockRow = viewHandle.lockStageLockCols(sm, false);

        // Row indexes locked by the consolidation stage are removed from the changed rows, so
        // their edits are not saved. isRemove later selects the stage-lock message.
        boolean isRemove = sm.getBook().getSheet(0).getChangedRows().removeAll(lockRow.p2);
        service.saveExtData(sm,  MemberReader.findModelSNumberById(getModelId()), getOrgRelaMembSupplier(), dataModelNum2CacheId);
        // 执行一次拓展数据公式,所有拓展数据明细行都进行公式计算
        if (!isWithCwp()) {
            calculateAndSaveAllExtData(sm, service, dataModelNum2CacheId);
        }

        ExtReportModelHandle modelHandle = new ExtReportModelHandle(sm, viewHandle);
        modelHandle.refleshExt(getSpreadModel());
        // delExts is cleared only after the save and refresh, so the same deletions are not sent
        // again.
        getPageCache().remove("delExts");

        // Each key of the service message names an area and each value a disabled model; both are
        // joined into one tip, while the other areas are still saved.
        if (!service.getMessage().isEmpty()) {
            message = String.format(ResManager.loadKDString("%1$s拓展数据区域所引用的%2$s拓展数据模型已被禁用，不能进行数据修改操作，其他区域内容保存成功。",
                    "AbstractMultiReportPlugin_830", "fi-bcm-formplugin", new Object[0]),
                    String.join("、", service.getMessage().keySet()),
                    String.join("、", service.getMessage().values()));
        }

        if (StringUtils.isEmpty(message) && isRemove) {
            message = String.format(ResManager.loadKDString("当前组织的智能合并默认币流程“%s”阶段已锁定，相关数据不允许修改。",
                    "AbstractMultiReportPlugin_858", "fi-bcm-formplugin", new Object[0]),
                    String.join("、", service.getMessage().keySet()),
                    String.join(lockRow.p1, service.getMessage().values()));
        }
        return message;
    }

    /**
     * Runs only when some cell in an extension area has a formula that is not Excel-only. In that
     * case every extension row is loaded into a copy, recalculated, saved and written back to the
     * displayed sheet. The Recorder is needed because the lambda cannot assign a local boolean.
     */
    private void calculateAndSaveAllExtData(SpreadManager sm, ExtDataHandleService service, Map<String, String> dataModelNum2CacheId) {
        Recorder<Boolean> isVFormula = new Recorder<Boolean>(false);
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            if(positionInfo.getExtendInfo()!=null){
                RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                getEffectiveSheet().iteratorRangeCells(rangeModel, c -> {

                    // Once a qualifying formula is found, later cells skip the check.
                    if (StringUtils.isNotEmpty(c.getFormula()) && !isVFormula.getRecord()) {
                        if (!TempFormulaUtil.checkIsOnlyExcel(c.getFormula())) {
                            isVFormula.setRecord(true);
                        }
                    }
                });
            }
        }

        if (isVFormula.getRecord()) {
            // A JSON round trip gives an independent model, so loading all rows does not change
            // the layout of sm shown to the user.
            String smJS = JsonSerializerUtil.toJson(sm);
            SpreadManager copysm = JsonSerializerUtil.toSpreadManager(smJS);
            String modelShowNumber = MemberReader.findModelSNumberById(getModelId());

            ExtReportViewHandle viewHandle = new ExtReportViewHandle(getPageCache());
            ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, copysm, getTemplateModel(), viewHandle);
            // The configured page size is multiplied by 100000, e.g. a setting of 50 becomes
            // 5,000,000. The single call per area below can therefore fetch far more rows than one
            // normal page.
            modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()) * 100000);
            for (PositionInfo positionInfo : copysm.getAreaManager().getPostionInfoSet()) {
                if(positionInfo.getExtendInfo()!=null){
                    RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                    modelHandle.nextPageExtDataFloat(getTemplateModel().getIsOnlyRead(), copysm, rangeModel.getY_start(), rangeModel.getX_start(), getOrgRelaMembSupplier());
                }
            }
            //标记cell
            for (PositionInfo positionInfo : copysm.getAreaManager().getPostionInfoSet()) {
                if(positionInfo.getExtendInfo()!=null){
                    RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                    RangeModel firstColRange = new RangeModel(rangeModel.getX_start(), rangeModel.getX_start(), rangeModel.getY_start(), rangeModel.getY_end());
                    // Every cell in the first column of each area is marked as changed, so the
                    // loaded rows count as changed for the formula run and save that follow.
                    copysm.getBook().getSheet(0).iteratorRangeCells(firstColRange, c -> {
                        c.setChangeVal(true);
                    });
                }
            }

            EDFormulaUtil.calExtFormula(getModelNumber(), copysm);
            service.saveExtData(copysm, MemberReader.findModelSNumberById(getModelId()), getOrgRelaMembSupplier(), dataModelNum2CacheId);

            closeDataSetCache();
            // calExtVFormula is set after the copy is saved; the dataset cache is closed just
            // before this.
            getPageCache().put("calExtVFormula", "1");
            // Maps each extension area's original range to its range in the copy. Collectors.toMap
            // throws if two areas share an original range.
            Map<String, String> posOriRange2Range = copysm.getAreaManager().getPostionInfoSet().stream().filter(f -> f.getExtendInfo() != null).collect(Collectors.toMap(f -> f.getOriginalAreaRange(), v -> v.getAreaRange()));

            Sheet sheet = sm.getBook().getSheet(0);
            Sheet copySheet = copysm.getBook().getSheet(0);
            for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
                if(positionInfo.getExtendInfo()!=null){
                    RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                    RangeModel copyRangeModel = new RangeModel(posOriRange2Range.get(positionInfo.getOriginalAreaRange()));
                    //copy后的启动行就是copyRangeModel的起始行
                    int startIndex = rangeModel.getY_start();
                    int copystartIndex = copyRangeModel.getY_start();
                    for (int r = startIndex; r < rangeModel.getY_end(); r++) {
                        for (int c = rangeModel.getX_start(); c < rangeModel.getX_end(); c++) {
                            Cell cell = sheet.getCell(r, c);
                            // Only cells carrying an extrowSpkid user object receive copied
                            // values; other cells keep their current content.
                            if(cell.getUserObject("extrowSpkid") != null){
                                cell.setValue(copySheet.getCell(copystartIndex, c).getValue());
                            }
                        }
                        copystartIndex++;
                    }
                }
            }
        }
    }

    /**
     * The first value is true when both Process and AuditTrail appear among the filter dimensions.
     * The second is true only when the audit trail and process members both match one of the rules
     * below for the current form.
     */
    private Pair<Boolean, Boolean> checkAllClean() {
        SpreadManager spreadModel = getSpreadModel();
        Map<String, String> dimNumbers = CellDataTypeUtil.getSpreadModelAllFilterDimNumbers(spreadModel);
        boolean dimInPageOrView = false;
        boolean bPmemberRight = false;
        boolean aTmemberRight = false;

        String process=dimNumbers.get("Process");
        String auditTrail=dimNumbers.get("AuditTrail");
        DynamicObjectCollection atDoc = ReportContextProvider.getDataSourceAT(getModelId());
        // Audit-trail numbers whose data source is REPORTENTRY; membership in this list is tested
        // only against the consolidation report forms.
        List<String> inputATNums = atDoc.stream().filter(f->DataSourceEnum.REPORTENTRY.getOIndex().equals(f.getString("datasource"))).map(at->at.getString("number")).collect(Collectors.toList());
        if (process != null && auditTrail != null) {
            dimInPageOrView = true;

            String formID= getView().getEntityId();
            boolean isCslReport = "bcm_cslreportprocess".equals(formID)
                    || "bcm_workbenchreport".equals(formID)
                    || "bcm_workbenchrptcompile".equals(formID);
            boolean isCWPReport = "bcm_cwpportproces".equals(formID);

            // For consolidation forms an entry-type audit trail is accepted, and for the CWP form
            // the CWP audit trail is accepted, each with its own list of allowed process numbers.
            if (inputATNums.contains(auditTrail) && isCslReport) {
                aTmemberRight = true;
                if ("IRpt".equals(process) || "CSTE".equals(process) || "EIRpt".equals(process) ) {
                    bPmemberRight = true;
                }

            } else if ("CWP".equals(auditTrail) && isCWPReport) {
                aTmemberRight = true;
                if ("IRpt".equals(process) || "ERAdj".equals(process) || "CSTE".equals(process) || "CS".equals(process) || "EIRpt".equals(process)) {
                    bPmemberRight = true;
                }
            }

            // This check runs independently of the branches above, so the CWP audit trail on a
            // consolidation form can still set both flags for ERAdj or RAdj.
            if ("CWP".equals(auditTrail) && isCslReport) {
                aTmemberRight = true;
                if ("ERAdj".equals(process) || "RAdj".equals(process)) {
                    bPmemberRight = true;
                }
            }
        }
        // bPmemberRight can only become true within a branch that also sets aTmemberRight.
        return Pair.onePair(dimInPageOrView, bPmemberRight && aTmemberRight);
    }

	/**
	 * Moves reports from the `from` statuses to `to`: differSuccessOrFail splits the tabs into ids
	 * to update, unsaved tab names and tab names that failed checks, and only the collected ids
	 * are changed. The hint text depends on `to`; for any other target it stays null.
	 */
	private void allCompleteUpdateStatus(OperationResult operationResult, ReportStatusEnum[] from,
			ReportStatusEnum to) {

		List<Long> saveReportIds = new ArrayList<>();
		List<String> notSaveTabName = new ArrayList<>();
		List<String> checkFailTabName = new ArrayList<>();
		// differ ids and check
		differSuccessOrFail(saveReportIds, notSaveTabName, checkFailTabName, from);
		// Status update and task-status sync share one transaction: any failure marks it for
		// rollback so neither change is kept, and it is rethrown as KDBizException carrying only
		// the original message.
		try (TXHandle tx = TX.required()) {
			try {
				ReportServiceHelper.updateReportStatus(to, saveReportIds.toArray());
				MyTaskStatusHelper.synchronizeTaskStatusForPK(saveReportIds.toArray(), false);
			} catch (Throwable e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
		// Copies the new status onto the in-memory tabs whose report id was updated; the tab id is
		// compared as a Long parsed from its text, so it must be numeric.
		getReportTabInfoManager().iterator().forEachRemaining(tab -> {

			if (tab.getReportId() != null && saveReportIds.contains(Long.valueOf(tab.getReportId().toString()))) {
				tab.setReportListStatus(to.status());
				if (ReportStatusEnum.COMPLETE == to) {
					// 编制完成单据状态为需要校验
					tab.setReportListInfo("checkresult", 2);
				}
			}
		});
		// Caches the changed tab info before button state is set up again from it.
		cacherReportTabManager();
		initBtnState();
		String showmsg = null;
		if (to == ReportStatusEnum.COMPLETE)
			showmsg = ResManager.loadKDString("只能对状态为“未编制”、“编制中”和“打回”的报表执行编制完成的操作。", "AbstractMultiReportPlugin_132",
					"fi-bcm-formplugin", new Object[0]);
		else if (to == ReportStatusEnum.WEAVING)
			showmsg = ResManager.loadKDString("只能对状态为“编制完成”的报表执行取消编制完成的操作。", "AbstractMultiReportPlugin_133",
					"fi-bcm-formplugin", new Object[0]);
		else if (to == ReportStatusEnum.COMMIT)
			showmsg = ResManager.loadKDString("只能上报“编制完成”状态的报表。", "AbstractMultiReportPlugin_134", "fi-bcm-formplugin",
					new Object[0]);
		else if (to == ReportStatusEnum.BACK)
			showmsg = ResManager.loadKDString("只能打回“已上报”状态的报表。", "AbstractMultiReportPlugin_135", "fi-bcm-formplugin",
					new Object[0]);

		String errmsg = null;
		// errmsg is set only when at least one tab failed its check, and its text always refers to
		// the complete operation, whatever `to` is.
		if (!checkFailTabName.isEmpty()) {
			errmsg = ResManager.loadKDString("校验检查不通过，不能执行编制完成操作。", "AbstractMultiReportPlugin_136",
					"fi-bcm-formplugin", new Object[0]);
		}
		ShowOperationMsgUtil.showOperationMsg(operationResult, saveReportIds, notSaveTabName, checkFailTabName,
				errmsg, showmsg, getView());
	}

	/**
	 * Creates a report record for every tab whose name is in NotSaveTabName, using that tab's
	 * template and the shared entity, scenario, year and period members, and appends the new ids
	 * to unsavereports. Duplicate tab names create one record per match.
	 */
	private void SaveNewReport(List<String> NotSaveTabName, List<Long> unsavereports, ReportStatusEnum status) {
		// list of dimension
		Map<String, Long> filterMap = commonFilterMap();

		for (String ss : NotSaveTabName) {
			this.getReportTabInfoManager().iterator().forEachRemaining(ee -> {
				if(ss.equals(ee.getTabName())) {
					Object currency;
					// A tab's own currency filter takes precedence over the common filter's
					// currency.
					if (ee.containsFilterKey("bcm_currencymembertree")) {
						currency = ee.getFilterVal("bcm_currencymembertree").get("id");
					} else {
						currency = filterMap.get("bcm_currencymembertree");
					}
					// Currency and process numbers come from the current report, not from the
					// matched tab, so an EC or DC current currency replaces the currency of every
					// tab in the loop.
					Object cyNumber  = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
					Object process  = getCurrentReportCommonParam("number").get(DimTypesEnum.PROCESS);
					// EC and DC both become the EC number before conversion; pair.p2 is the
					// resulting currency number, and the id of the model's currency member with
					// that number replaces currency.
					if ( CurrencyEnum.EC.getNumber().equals(cyNumber) || CurrencyEnum.DC.getNumber().equals(cyNumber)) {
						cyNumber = CurrencyEnum.EC.getNumber();
						Object orgId = filterMap.get("bcm_entitymembertree");
						Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long)orgId,
								(String) process, (String) cyNumber, 0L, 0L);
						QFilter numberFilter = new QFilter("number", "=", pair.p2);
						QFilter modelFilter = new QFilter("model.id", "=", Long.valueOf(getModelId()));
						DynamicObject cyDy = BusinessDataServiceHelper.loadSingleFromCache(
								"bcm_currencymembertree", "id, name, number",
								new QFilter[] { numberFilter, modelFilter });
						currency = cyDy.getLong("id");
					}
					// Holds a single template, so each matched tab is saved by its own batch call.
					List<Long> templates = new ArrayList<>(10);
					templates.add(Long.valueOf(ee.getTemplateId().toString()));
					List<Long> saveid = ReportRecordUtil.batchSaveNewReportRecords(templates,
							getModelId(), currency, filterMap.get("bcm_entitymembertree"),
							filterMap.get("bcm_scenemembertree"), filterMap.get("bcm_fymembertree"),
							filterMap.get("bcm_periodmembertree"),
							status, this.isCsl());
					unsavereports.addAll(saveid);
					
				}
			});
		}
	}
	
	/**
	 * @return 规则执行的入参 BizRuleExecParam
	 */
	protected BizRuleExecParam getBizRuleExecParam() {
		return getBizRuleExecParam(null);
	}

	/**
	 * Returns null when the process is set but is not one of the listed numbers, or when the
	 * report has no currency number. A null process falls back to the process member in the spread
	 * filter.
	 */
	protected BizRuleExecParam getBizRuleExecParam(String process) {

		BizRuleExecParam p = new BizRuleExecParam(getModelNumber());
		Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
		Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
		Object currency = map.get(DimTypesEnum.CURRENCY);
		Object orgId = idMap.get(DimTypesEnum.ENTITY);

		if (process == null)
			process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());

		boolean isADJCanEdit = false;

		// isADJCanEdit is true only when an audit-trial member is set in the filter and is one of
		// the model's adjustment members.
		String atNum = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
		List<String> adjNums = DimensionServiceHelper.getAdjATMember(getModelId());
		isADJCanEdit = !StringUtils.isEmpty(atNum) && adjNums.contains(atNum);

		// An empty process adds no process pair, but the build continues, so the parameter then
		// carries no process dimension.
		if (StringUtils.isNotEmpty(process)) {
			if (process.equals("EIRpt") || process.equals("ERAdj") || process.equals("ERpt")
					|| process.equals("CSTE")
					|| (process.equals("RAdj") && isADJCanEdit) || process.equals("IRpt")
					|| process.equals("RAdj") || process.equals("Rpt")) {
				p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM,
						MemberReader.findMemberByNumber(getModelNumber(), PresetConstant.PROCESS_DIM, process).getId(), process);
			} else {
				return null;
			}
		}
		// The currency check comes after the process pair is added, so a null here discards that
		// work.
		if (currency == null) {
			return null;
		}

		// Converts the report currency by entity and process; p2 is the converted currency number,
		// whose member id is looked up next.
		Pair<String, String> OrgAndCurbyOrgId = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long) orgId,
				process, currency.toString(), 0L, 0L);
		IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(getModelNumber(), OrgAndCurbyOrgId.p2);
		// Writes the converted currency into both maps so the currency pair below uses the
		// converted number and its id, not the report's own currency.
		map.put(DimTypesEnum.CURRENCY, OrgAndCurbyOrgId.p2);
		idMap.put(DimTypesEnum.CURRENCY, currencyNode.getId());

		// Entity, year, period and scenario numbers must be present; toString on a missing one
		// throws NullPointerException.
		p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, (Long) orgId, map.get(DimTypesEnum.ENTITY).toString());
		p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, (Long) idMap.get(DimTypesEnum.YEAR), map.get(DimTypesEnum.YEAR).toString());
		p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, (Long) idMap.get(DimTypesEnum.PERIOD), map.get(DimTypesEnum.PERIOD).toString());
		p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, (Long) idMap.get(DimTypesEnum.SCENARIO), map.get(DimTypesEnum.SCENARIO).toString());
		p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, (Long) idMap.get(DimTypesEnum.CURRENCY),
				map.get(DimTypesEnum.CURRENCY).toString());
		return p;
	}

	/**
	 * True when the current report status equals the committed status, in which case execBizRule
	 * runs no rules.
	 */
	protected boolean isCommitNotExcuteRule() {
		return getCurrentReportStatus().equals(ReportStatusEnum.COMMIT.status());
	}

	/**
	 * 执行业务规则
	 * 
	 * @param action         ExecBizRuleActionEnum.action
	 * @param isRemoveDif    一键归零 & 一键还原 单独逻辑判定
	 * @return 业务规则执行结果
	 */
	protected boolean execBizRule(String action, boolean isRemoveDif) {

		// Checks in order: subclass veto, committed report, then parameter build. If any check
		// stops the call, it returns false without running rules.
		if (!this.willExecuteBizRule())
			return false;
		if (this.isCommitNotExcuteRule())
			return false;

		BizRuleExecParam param = getBizRuleExecParam();
		if (param == null)
			return false;

		// 一键还原 一键归零
		if (ExecBizRuleActionEnum.ALLCLEAN.getValue().equals(action)) {
			// ALLCLEAN with isRemoveDif limits the audit-trial dimension to the three listed
			// members. ALLCLEAN always makes one template-save run with the base parameter,
			// whatever the process.
			if (isRemoveDif) {
				List<String> members = new ArrayList<>();
				members.add("EntityInput");
				members.add("EntityInputTraDif");
				members.add("TraDif");
				param.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), members.toArray(new String[0]));
			}
			return BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
					BizRuleExecMethodEnum.TEMP_SAVE, param);
		}
		// 执行规则返回结果
		boolean bizRuleExcResult = false;
		// 取得界面添加字段
		DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
		// 是否存在过程
		boolean isExistProcess = this.getSpreadModel().getFilter().isDimInCommonFilter(DimTypesEnum.PROCESS.getNumber());
		// Process presence is read from the spread's common filter, while currency presence is
		// read from the form's properties.
		boolean isExistCurrency = properties.containsKey("bcm_currencymembertree");
		// 获取过程和币别的id和number
		Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
		Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);

		// A missing dimension gives an empty number, so the member pairs are read only when that
		// dimension exists.
		String processNumber = isExistProcess ? processMemberPair.p2 : "";
		String currencyNumber = isExistCurrency ? currencyMemberPair.p2 : "";

		// 折算币规则执行
		if (ExecBizRuleActionEnum.CALCULATE.getValue().equals(action)) {
			String tip = "";
			// For CALCULATE, a PC form runs IRpt then RAdj with the converted-currency tip;
			// otherwise it runs EIRpt then ERAdj with the base-currency tip.
			if (isPC()) {
				tip = ResManager.loadKDString("折算币规则执行%s，可在规则执行情况中查看日志。", "AbstractMultiReportPlugin_214",
						"fi-bcm-formplugin", new Object[0]);
				bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "IRpt", "RAdj");
			} else {
				tip = ResManager.loadKDString("本位币规则执行%s，可在规则执行情况中查看日志。", "AbstractMultiReportPlugin_213",
						"fi-bcm-formplugin", new Object[0]);
				bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "EIRpt", "ERAdj");
			}
			// A non-null "ruleExecResult" marks a failed calculation. It is removed so later runs
			// on this thread start clear, and the tip's %s gets the failed or success label.
			if (ThreadCache.get("ruleExecResult") != null) {
				ThreadCache.remove("ruleExecResult");
				tip = String.format(tip, BRExecStatusEnum.FAILED.getValue().getLocaleString().getLocaleValue());
				this.getView().showTipNotification(tip);
			} else {
				// 弹出 执行业务规则成功提示
				tip = String.format(tip, BRExecStatusEnum.SUCCESS.getValue().getLocaleString().getLocaleValue());
				this.getView().showSuccessNotification(tip);
			}
			// 折算币规则计算日志记录
			Pair<Long, String> scenarioPair = param.getCommonParam().getDimMemberPair(PresetConstant.SCENE_DIM);
			Pair<Long, String> yearPair = param.getCommonParam().getDimMemberPair(PresetConstant.FY_DIM);
			Pair<Long, String> periodPair = param.getCommonParam().getDimMemberPair(PresetConstant.PERIOD_DIM);
			Pair<Long, String> entityPair = param.getCommonParam().getDimMemberPair(PresetConstant.ENTITY_DIM);
			Object tempNum = getTemplateModel().getNumber();
			Object tempName = getTemplateModel().getName();
			// The calculation log is written whether or not the rules succeeded; missing dimension
			// pairs are logged as null.
			this.writeMultiLangLog(
					new OpNameMultiLangEnumBridge("报表计算", "AbstractMultiReportPlugin_268", "fi-bcm-formplugin", "reportcalculate"),
					new OPDescMultiLangEnumBridge("“%1$s %2$s %3$s %4$s %5$s %6$s”报表计算成功。",
							"AbstractMultiReportPlugin_269", "fi-bcm-formplugin",
							OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] {
									scenarioPair == null ? null : scenarioPair.p2,
									yearPair == null ? null : yearPair.p2, 
									periodPair == null ? null : periodPair.p2,
									entityPair == null ? null : entityPair.p2,
									tempNum, tempName})));
			// The extended-formula flag is set only when some rule run returned true.
			if (bizRuleExcResult) {
				getPageCache().put("calExtVFormula", "1");
			}
			return bizRuleExcResult;
		}

		Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
		// Looks up the entity's own currency for the report year and period; its number is
		// compared below with the parameter's currency.
		DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId(
				(Long) idMap.get(DimTypesEnum.ENTITY),
				Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
				Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));

		// 取组织的父级币别
		IDNumberTreeNode cyNode = OrgCurrencyServiceHelper
				.getParentCurrencyById(LongUtil.toLong(idMap.get(DimTypesEnum.ENTITY)), getModelId());

		// Example: process ERpt with the currency dimension set to the entity's own currency takes
		// the first branch and runs EIRpt then ERAdj. Process IRpt with another currency takes the
		// second branch and runs IRpt then RAdj. CSTE with the entity's currency runs CSTE alone.
		// Otherwise no rule runs and the result stays false.
		boolean isERPT = isExistProcess
				? (processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt"))
				: false;
		boolean isCurrentCurrency = isExistCurrency ? currencyNumber.equals(currencyDynaObj.getString("number"))
				: false;
		boolean isIRPT = isExistProcess
				? (processNumber.equals("IRpt") || processNumber.equals("RAdj") || processNumber.equals("Rpt"))
				: false;
		// Compares the entity's parent currency with its own currency, so IRpt runs even without a
		// currency dimension when the two differ.
		boolean isSameCurrent = cyNode.getNumber().equals(currencyDynaObj.getString("number"));
		boolean isCSTE = isExistProcess ? processNumber.equals("CSTE") : false;

		if ((isERPT && isCurrentCurrency) || (isERPT && !isExistCurrency)
			|| (isCurrentCurrency && !isExistProcess) || (!isExistProcess && !isExistCurrency)) {
			bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "EIRpt", "ERAdj");
		} else if ((isIRPT && (isExistCurrency && !isCurrentCurrency)) || (isIRPT && !isSameCurrent)
				|| (!isExistProcess && !isCurrentCurrency)) {
			bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "IRpt", "RAdj");
		} else if (isCSTE && isCurrentCurrency) {
			bizRuleExcResult = isBizRuleExcResult(action, "CSTE", bizRuleExcResult, param);
		}

		// REFRESH builds the beginning-period carry after the rule branch, even when no rule ran.
		if (ExecBizRuleActionEnum.REFRESH.getValue().equals(action)) {
			// 刷新时生成期初结转
			this.generateBeginPeriodCarry();
		}
		if (bizRuleExcResult) {
			getPageCache().put("calExtVFormula", "1");
		}

		return bizRuleExcResult;
	}

	/**
	 * Hook: a subclass that returns false stops execBizRule before any rule runs.
	 */
	protected boolean willExecuteBizRule() {
		return true;
	}
	

	/**
	 * Runs process1 then process2 and returns true if either run returned true.
	 */
	private boolean executeBizRuleMethod(String processNumber, String action, BizRuleExecParam param, String process1,
			String process2) {
		boolean bizRuleExcResult = false;
		log.info(String.format("===== Report_" + action + "_Special, %s exec =====", processNumber));
		bizRuleExcResult = isBizRuleExcResult(action, process1, bizRuleExcResult, param);
		// For CALCULATE, a failure flag left by the first run skips the second run; other actions
		// always run both.
		if((!ExecBizRuleActionEnum.CALCULATE.getValue().equals(action) || ThreadCache.get("ruleExecResult") == null)) {
			bizRuleExcResult = isBizRuleExcResult(action, process2, bizRuleExcResult, param) || bizRuleExcResult;
		}
		return bizRuleExcResult;
	}

	/**
	 * The parameter is rebuilt for process2, so each run carries that process member. OPEN and
	 * REFRESH use the template-open method, SAVE uses template-save, and CALCULATE passes no
	 * template or method. Any other action returns the incoming result unchanged.
	 */
	private boolean isBizRuleExcResult(String action, String process2, boolean bizRuleExcResult, BizRuleExecParam param) {
		param = getBizRuleExecParam(process2);
		log.info("Report_" + action + ", " + process2 + " exec start");
		switch (ExecBizRuleActionEnum.getEnumByValue(action)) {
			case REFRESH:
			case OPEN:
				bizRuleExcResult = BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
						BizRuleExecMethodEnum.TEMP_OPEN, param);
				break;
			case SAVE:
				bizRuleExcResult = BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
						BizRuleExecMethodEnum.TEMP_SAVE, param);
				break;
			//折算
			case CALCULATE:
				bizRuleExcResult = BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, null,
						null, param);
				break;
			default: break;
		}
		log.info("Report_" + action + ", " + process2 + " exec end");
		return bizRuleExcResult;
	}

    /**
     * 保存前是否需要查询已有报表记录
     *
     * @return
     */
    protected boolean willBeReferenceReportRecord() {
        return true;
    }


    /**
     * Returns true when saving must be blocked: parameter CM012 is enabled and the period status
     * check for the page's entity, scenario, year and period reports "not open". If CM012 is off,
     * the result is false whatever the period state.
     */
    protected boolean checkPageDimPeriod() {
        Map<DimTypesEnum, Object> commonIds = this.getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> commonNums = this.getCurrentReportCommonParam("number");

        boolean isEnable = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");

        // The entity is passed by number and the scenario, year and period by id, so both
        // page-member maps are read; the casts assume those map entries hold String and Long
        // values.
        boolean isOpen = PeriodSettingHelper.checkPeriodStatus(this.getModelId(), (String) commonNums.get(DimTypesEnum.ENTITY),
                (Long) commonIds.get(DimTypesEnum.SCENARIO), (Long) commonIds.get(DimTypesEnum.YEAR), (Long) commonIds.get(DimTypesEnum.PERIOD), "datastatus");

        return isEnable && !isOpen;
    }


    /**
     * Every path that ends a save, whether it fails, is blocked or succeeds, goes through here so
     * that the loading mask is hidden and the report lock held for this page id is released.
     */
    protected void endSave() {
        this.getView().hideLoading();
        BcmDLockUtil.unLockOpenReportWhenSave(this.getView().getPageId());

    }

    protected void actionSave() {

        // beforeSaveCheck returns true when saving must stop, and it has already called endSave on
        // that path.
        if (this.beforeSaveCheck()) return;
        calculateNewrptinfoFormulas();

        // 保存数据
        boolean sucess = saveData(ResManager.loadKDString("保存", "AbstractMultiReportPlugin_142", "fi-bcm-formplugin"));
        // If the cell data is not saved, nothing after this point runs: no rules, no generation,
        // and no spread JSON round trip.
        if (!sucess) {
            endSave();
            return;
        }

        // 更新保存数据的状态
        this.setModified(false);

        // 执行保存规则
        boolean hasExecRule = this.execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);

        // 生成本期或累计数据及期初结转数据
        boolean hasGenData = this.generateDataOfCurrPeriodOrYDT();
        // All three steps always run; their results are only combined afterwards to decide whether
        // a refresh is needed.
        boolean hasGenBeginPeriodData = this.generateBeginPeriodCarry();

        String selectKey = this.getPageCache().get("tabkey_selected");
        String currentKey = this.getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();

        // The refresh is done only when no tab selection is cached or the cached tab is the
        // current one. For example, if the user has already moved to another tab, the report on
        // screen is not reloaded here.
        if (selectKey == null || selectKey.equals(currentKey)) {
            // 规则执行或数据生成后刷新当前页签报表
            if (hasExecRule || hasGenData || hasGenBeginPeriodData) {
                // When the save came from the "confirm save and close tab" flow, the refresh is
                // skipped because the tab is about to close.
                if (!this.isTrueFlagInCache("is_confirmsave_closetab")) {
                    this.refreshReport();
                    // 将模型中的单元格值更新到界面
                    this.updateClientSpreadValues();
                }
            }
        }

        // A conversion that was waiting on a confirm before the save is run now, and its flag is
        // cleared so it runs only once.
        if (this.isTrueFlagInCache("before_convert_change_confirm")) {
            doConvert();
            this.getPageCache().remove("before_convert_change_confirm");
        }
        this.cacheSpreadModel();
        afterSaveReportData();
        // Sends the request to the client; the save ends later in the callback named by
        // getSaveSpreadJsonMethodName.
        this.invokeSaveSpreadJsonEvent();
    }

    /**
     * Returns true to abort the save. Some blocking cases throw KDBizException instead; each
     * blocking path calls endSave first.
     */
    protected boolean beforeSaveCheck() {
        cacheOrgNum();
        if (checkmodelWhenSave()) {

            endSave();
            return true;
        }
        // The "isClose" page-cache flag is set only when the period is closed and is removed on
        // every other path that gets past this check.
        if (checkPageDimPeriod()) {
            endSave();
            this.getView().getPageCache().put("isClose", "true");
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
            return true;
        }
        this.getView().getPageCache().remove("isClose");

        // 只有编制中和打回状态的报表可以保存
        DynamicObject record = null;
        // A report with no stored record may be saved. An existing record must be in WEAVING or
        // BACK status; any other status throws.
        if (this.willBeReferenceReportRecord()) {
            record = this.queryReportRecord(commonFilterMap());
            if (record != null) {
                if (!ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus")) && !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
                    endSave();
                    throw new KDBizException(
                            ResManager.loadKDString("只有编制中或者打回状态的报表才可以保存。", "AbstractMultiReportPlugin_139", "fi-bcm-formplugin"));
                }
            }
        }

        // 判断组织流程状态
        OrgFlowArchiveStatus orgCommit2Archive = this.checkECSubmitStatus();

        // Archiving of the stage is checked before the flow status, so an archived stage shows its
        // own message even when the flow is also committed.
        if (orgCommit2Archive.isStageArchive) {
            endSave();
            this.getView().showTipNotification(ResManager.loadKDString("当前情景财年期间已归档，不允许保存。", "AbstractMultiReportPlugin_855", "fi-bcm-formplugin"));
            return true;
        }
        if (orgCommit2Archive.isFlowCommit || orgCommit2Archive.isFlowArchive) {
            endSave();
            this.getView().showTipNotification(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许保存。", "AbstractMultiReportPlugin_140", "fi-bcm-formplugin"));
            return true;
        }
        if (!this.checkCSTECanEdit()) {
            endSave();
            throw new KDBizException(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可保存。", "AbstractMultiReportPlugin_141", "fi-bcm-formplugin"));
        }
        if (this.checkIsExcute()) {
            endSave();
            throw new KDBizException(ResManager.loadKDString("当前报表正在取数执行中，不允许保存。", "AbstractMultiReportPlugin_206", "fi-bcm-formplugin"));
        }

        return false;
    }

    /**
     * Asks the client spread for its JSON. The client replies through "invokeAction" to the method
     * named here, which subclasses can change by overriding getSaveSpreadJsonMethodName.
     */
    public void invokeSaveSpreadJsonEvent() {
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("callback", "invokeAction");
        params.put("invokemethod", this.getSaveSpreadJsonMethodName());
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
    }

    /**
     * Same request as the save, but the caller picks the callback method, for example exportPDF or
     * printPDF.
     */
    public void invokeExportPDFEvent(String method) {
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("callback", "invokeAction");
        params.put("invokemethod", method);
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
    }

    /**
     * Renders the cleaned spread JSON to PDF bytes, puts them in the temp file cache under the
     * template name, and starts a browser download.
     */
    public void exportPDF(String json) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ByteArrayOutputStream out = null;
        try {

            String spreadjson = correctSpreadJson(json);
            out = kd.fi.bcm.spread.util.SpreadUtils.getByteArrayOutputStream(spreadjson);
            String pdfURL = cache.saveAsUrl(this.getTemplateModel().getName() + ".pdf", out.toByteArray(), 100);
            downloadFile(pdfURL, "bcm_report_list", "47150e89000000ac");
            writeOpLog(OpItemEnum.EXPORTPDF.getName(), ResultStatusEnum.SUCCESS.getName(), this.getEntityNumber());

        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("GcExCel不支持，请联系研发分析。", "AbstractMultiReportPlugin_850", "fi-bcm-formplugin"));

        } finally {
            try {
                if (out != null) {
                    out.close();
                }

            } catch (IOException e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }

        }

    }


    /**
     * The client payload skips its first six characters, then is Base64-decoded and
     * GZIP-uncompressed. The bytes become a String using the platform default charset. A payload
     * shorter than six characters throws here.
     */
    private String correctSpreadJson(String json) {
        String spreadjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(6))));

        // 判断是否清除过滤条件
        if (!ConfigServiceHelper.getBoolParam(this.modelId, "isRemoveFilter") && spreadjson.contains("rowFilter")) {
            // OrderedField keeps the original key order when the JSON is written back.
            JSONObject obj = JSONObject.parseObject(spreadjson, Feature.OrderedField);
            JSONObject sheets = ((JSONObject) obj.get("sheets"));
            Iterator<Map.Entry<String, Object>> it = sheets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> k = it.next();
                JSONObject sheet = (JSONObject) k.getValue();
                sheet.remove("rowFilter");
            }
            spreadjson = obj.toJSONString();
        }
        return spreadjson;
    }

    /**
     * Renders the PDF like exportPDF but, instead of a download, copies it from the temp cache
     * into the attachment file service and opens it in the bcm_printpreview form.
     */
    public void printPDF(String json) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ByteArrayOutputStream out = null;
        try {
            String spreadjson = correctSpreadJson(json);

            out = kd.fi.bcm.spread.util.SpreadUtils.getByteArrayOutputStream(spreadjson);
            String pdfURL = cache.saveAsUrl(this.getTemplateModel().getName() + ".pdf", out.toByteArray(), 100);
            RequestContext rc = RequestContext.getOrCreate();
            InputStream inputStream = cache.getInputStream(pdfURL);
            // A random UUID is appended to the form id so that each preview gets its own export
            // file name.
            String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(),
                    this.getView().getFormShowParameter().getAppId(), this.getView().getFormShowParameter().getFormId() + UUID.randomUUID().toString(), "preview");
            FileService service = FileServiceFactory.getAttachmentFileService();
            pdfURL = service.upload(new FileItem("preview", path + ".pdf", inputStream));

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_printpreview");
            // Opens the preview as a new tab of the main page; the page loads the PDF from the
            // attachment preview URL passed in "src".
            XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
            showParameter.setShowTitle(false);
            showParameter.getCustomParams().put("src", UrlService.getAttachmentPreviewUrl(pdfURL));
            this.getView().showForm(showParameter);

        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("GcExCel不支持，请联系研发分析。", "AbstractMultiReportPlugin_850", "fi-bcm-formplugin"));

        } finally {
            try {
                if (out != null) {
                    out.close();
                }

            } catch (IOException e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }

        }
    }

    public String getSaveSpreadJsonMethodName() {
        return "actionSaveSpreadJson";
    }

    /**
     * Second half of the save, called by the client with the spread JSON. The report record is
     * queried again at this point and is updated or created from the JSON.
     */
    public void actionSaveSpreadJson(String spreadJson) {

        DynamicObject record = null;
        if (this.willBeReferenceReportRecord()) {
            // 查询已有报表记录
            record = this.queryReportRecord(commonFilterMap());
        }

        saveReportRecord(spreadJson, record);
        endSave();
        afterSaveReportData();

        // A close that was waiting on the save confirm is done only now, after the record is
        // stored, and its flag is then cleared.
        if (this.isTrueFlagInCache("isClosePageConfirm")) {
            this.getView().close();
            this.getPageCache().remove("isClosePageConfirm");
        }

    }

    /**
     * Finds duplicate floating rows (or columns) in dynamic reports. A duplicate is two lines of
     * the same base point that have the same members in every floated, visible dimension. The
     * method shows a message and returns true when any are found.
     */
    private boolean checkExistsReappearCross() {

        if (DynamicUtils.isDynamicReport(this.getSpreadModel())) {
            Map<String, Integer> crossDims = new HashMap<>(16);
            StringBuilder sb = new StringBuilder();
            StringBuilder warmMsg = new StringBuilder();
            for (PositionInfo p : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
                if (p.isFloatPosition()) {
                    for (BasePointInfo basePoint : p.getBasePoints()) {
                        SeqLogicImpl sl = new SeqLogicImpl(basePoint);
                        // 配置序号的单元格不做验证
                        if (StringUtils.isNotEmpty(sl.getDimnumber())) continue;
                        // The dynamic range is an "A1:B2" style area; pos2XY gives [column, row]
                        // as 0-based indexes, judging by how the results are used in getCell
                        // below.
                        String[] range = basePoint.getDynaRange().split(":");
                        int[] startXY = ExcelUtils.pos2XY(range[0]);
                        int[] endXY = ExcelUtils.pos2XY(range[1]);
                        // Keys are cleared for each base point, so the same members in two
                        // different base points are not reported.
                        crossDims.clear();
                        List<BasePointInnerLineInfo> baseInfos = basePoint.getBasePointInnerLineInfo();
                        // Mode 2 floats by rows: each row in the range is one line, and a
                        // dimension's cell is offset by column from the range start. Other modes
                        // float by columns.
                        if (this.getSpreadModel().isHorizon() == 2) {
                            for (int r = startXY[1]; r <= endXY[1]; r++) {
                                sb.setLength(0);
                                boolean isFloatAllInput = true;
                                for (BasePointInnerLineInfo line : baseInfos) {
                                    if (!line.isFloated() || line.isIshide()) continue;
                                    Cell cell = this.getEffectiveSheet().getCell(r, startXY[0] + line.getOffset());

                                    // A MYCOMPANY line filled from another field ("numberfrom")
                                    // whose value has changed is left out of the key.
                                    if (DimTypesEnum.MYCOMPANY.getNumber().equals(line.getDimension().getNumber()) &&
                                            org.apache.commons.lang3.StringUtils.isNotEmpty(line.getNumberfrom()) && cell.getUserObject("numberfrom") != null && cell.isChangeVal()) {
                                        continue;
                                    }

                                    // A line whose considered cells all have members gets a key
                                    // joined by "|", for example "1001|CNY|". Any empty cell
                                    // excludes the whole line from the check.
                                    if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty()) {
                                        for (IDimMember m : cell.getMemberFromUserObject()) {
                                            sb.append(m.getNumber()).append("|");
                                        }
                                    } else {
                                        isFloatAllInput = false;
                                    }
                                }
                                if (isFloatAllInput && sb.length() > 0) {
                                    // The map holds the 1-based index of the first line seen with
                                    // each key. For example, 0-based rows 4 and 7 with the same
                                    // key give "row 5 and row 8".
                                    if (crossDims.containsKey(sb.toString())) {
                                        warmMsg.append(String.format(ResManager.loadKDString("第%1$d行与%2$d行浮动项重复。",
                                                        "AbstractMultiReportPlugin_137", "fi-bcm-formplugin"),
                                                crossDims.get(sb.toString()), r + 1));
                                    } else {
                                        crossDims.put(sb.toString(), r + 1);
                                    }
                                }
                            }
                        } else {
                            for (int c = startXY[0]; c <= endXY[0]; c++) {
                                sb.setLength(0);
                                boolean isFloatAllInput = true;
                                for (BasePointInnerLineInfo line : baseInfos) {
                                    if (!line.isFloated() || line.isIshide()) continue;
                                    // Same as the row branch, but columns are the lines and each
                                    // dimension's cell is offset by row.
                                    Cell cell = this.getEffectiveSheet().getCell(startXY[1] + line.getOffset(), c);

                                    if (DimTypesEnum.MYCOMPANY.getNumber().equals(line.getDimension().getNumber()) &&
                                            org.apache.commons.lang3.StringUtils.isNotEmpty(line.getNumberfrom()) && cell.getUserObject("numberfrom") != null && cell.isChangeVal()) {
                                        continue;
                                    }

                                    if (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().isEmpty()) {
                                        isFloatAllInput = false;
                                        continue;
                                    }
                                    for (IDimMember m : cell.getMemberFromUserObject()) {
                                        sb.append(m.getNumber()).append("|");
                                    }
                                }
                                if (isFloatAllInput && sb.length() > 0) {
                                    if (crossDims.containsKey(sb.toString())) {
                                        warmMsg.append(String.format(ResManager.loadKDString("第%1$s列与%2$s列浮动项重复。", "AbstractMultiReportPlugin_827", "fi-bcm-formplugin"), crossDims.get(sb.toString()), c + 1));
                                    } else {
                                        crossDims.put(sb.toString(), c + 1);
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // Removing the sync flag on failure is done on every failing path of the save checks,
            // not only here.
            if (warmMsg.length() > 0) {
                this.getView().showMessage(ResManager.loadKDString("出现重复浮动项填报，请检查。", "AbstractMultiSheetPlugin_22", "fi-bcm-formplugin"), warmMsg.toString(),
                        MessageTypes.Default);
                this.getPageCache().remove("syncSpreadJsData2SpreadModel");
            }
            return warmMsg.length() > 0;
        }
        return false;
    }

    /**
     * 保存时存在的校验
     */
    protected boolean checkmodelWhenSave() {
        boolean isRepeat = false;

        // 只校验一次
        if (this.hascheck) {
            return isRepeat;
        }
        this.hascheck = true;

        // checkAndSaveMember reports its problem by throwing KDBizException; the message is shown
        // and the save is aborted by returning true.
        try {
            FloatSilentMemImpl.checkAndSaveMember(this.getModelId(), this.getSpreadModel());
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            this.getPageCache().remove("syncSpreadJsData2SpreadModel");
            return true;
        }

        // 缓存报表模型
        this.cacheSpreadModel();

        // The sequence helper is built for the whole model, using the page's float direction and
        // the second value of getRealOrgInfo().
        SeqLogicImpl sl = new SeqLogicImpl(this.getSpreadModel(), this.getModelId(),
                FloatLogicImpl.isDirectHoriz(this.getPageCache()),
                this.getRealOrgInfo().p2);

        Boolean haveSeq = true;
        findSeq:
        for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bs : ps.getBasePoints()) {
                for (BasePointInnerLineInfo line : bs.getBasePointInnerLineInfo()) {
                    if (line.isSeq()) {
                        haveSeq = true;
                        break findSeq;
                    }
                }

            }
        }

        isRepeat = this.checkExistsReappearCross();
        // When a sequence dimension is set, sequence numbers are filled back before the duplicate
        // result is acted on. Duplicates are reported before a shortage of sequence numbers.
        if (StringUtils.isNotEmpty(sl.getDimnumber()) && haveSeq) {
            boolean isFix = sl.fillBackSeq();
            if (isRepeat) {
                this.getPageCache().remove("syncSpreadJsData2SpreadModel");
                return isRepeat;
            }
            // fillBackSeq returning false means there are not enough sequence numbers for the
            // floating lines, so the save is aborted.
            if (!isFix) {
                this.getView().showTipNotification(ResManager.loadKDString("序号不足。", "AbstractMultiReportPlugin_143", "fi-bcm-formplugin"));
                this.getPageCache().remove("syncSpreadJsData2SpreadModel");
                return true;
            }
        }
        return isRepeat;
    }

    /**
     * generate begin period carry
     */
    protected boolean generateBeginPeriodCarry() {
        // Both maps are keyed by dimension: one holds member ids and the other member numbers. The
        // id/number pairs below take one value from each map.
        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");

        Long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);
        Long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
        Long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
        Pair<Long, String> period = Pair.onePair((Long) idparam.get(DimTypesEnum.PERIOD), (String) numparam.get(DimTypesEnum.PERIOD));
        Pair<Long, String> model = Pair.onePair(getModelId(), getModelNumber());
        Pair<Long, String> entity = Pair.onePair((Long) idparam.get(DimTypesEnum.ENTITY), (String) numparam.get(DimTypesEnum.ENTITY));
        Pair<Long, String> fy = Pair.onePair((Long) idparam.get(DimTypesEnum.YEAR), (String) numparam.get(DimTypesEnum.YEAR));
        Pair<Long, String> scene = Pair.onePair((Long) idparam.get(DimTypesEnum.SCENARIO), (String) numparam.get(DimTypesEnum.SCENARIO));
        String ocurrency = (String) numparam.get(DimTypesEnum.CURRENCY);
        Pair<Long, String> currency;
        // The currency is resolved to a real member. For "EC" it is the org's currency for this
        // year and period. For "DC" with a process member in the filter, it is the currency
        // derived from the org and process. Otherwise it is the filter's own currency id and
        // number.
        if ("EC".equals(ocurrency)) {
            DynamicObject currencyDyna = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
            currency = Pair.onePair(currencyDyna.getLong("id"), currencyDyna.getString("number"));
        } else if (ocurrency.equals("DC")) {
            String bp = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if (bp != null) {
                // The real org id is used here, not the filter's entity id, to translate the
                // process and "DC" into a currency number.
                Long orgidnumber= getRealOrgInfo().p1;
                Pair<String, String> bpAndOrigncurrency = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgidnumber, bp, ocurrency, 0L, 0L);
                String cyNumber = bpAndOrigncurrency.p2;
                DynamicObject cyObj = OrgCurrencyServiceHelper.getCurrencyDyn(cyNumber, getModelId());

                currency = Pair.onePair(cyObj.getLong("id"), cyObj.getString("number"));
            } else {
                currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
            }
        } else {
            currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
        }

        // The carry is generated only when the template shows a "BOP" change type member and the
        // period is not an init period. A first period also passes even when it is an init period.
        // In any other case nothing is generated and false is returned.
        boolean firstPeriod = PeriodUtils.isFirstPeriod(period.p2);
        if (isExistBeginPeriodOfChangeType() && (!InitPeriodServiceHelper.isInitPeriod(model.p1, entity.p1, scene.p1, fy.p2, period.p1) || firstPeriod)) {
            return ConvertServiceHelper.generateBeginPeriodCarry(getTemplateModel(), model, entity, fy, period, scene,
                    currency);
        }
        return false;
    }

    /**
     * Determine whether the template contains the "BOP" member of the change type dimension <br/>
     *
     * @return true if a "BOP" change type member is found in the filter, page domain or cells
     */
    private boolean isExistBeginPeriodOfChangeType() {
        // If the model has no change type dimension, every check below yields false, so the method
        // returns false.
        boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()));
        // 检查视点、点页域
        boolean isExist = getSpreadModel().getFilter().getViewPointDomain().getAllMembers()
                .stream().anyMatch(m -> {
                            return existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP");
                        }
                );
        // The page domain is scanned only when the view point domain had no match.
        isExist = isExist || getSpreadModel().getFilter().getPageDomain().getAllMembers()
                .stream().anyMatch(m -> {
                            return existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP");
                        }
                );
        // The Recorder holds the cell result because the lambda cannot assign a local variable.
        // Each predicate returns the current finding, so the walk can stop at the first matching
        // cell.
        Recorder<Boolean> r = new Recorder<>(false);
        if (isExist) {
            return isExist;
        }
        // 检查表格
        getEffectiveSheet().iteratorCellsByPredicateBreak(
                cell -> {
                    // Only cells in the multidimensional data domain are tested, against the
                    // members in their user object.
                    r.setRecord(
                            cell.isMdDataDomain() && cell.getMemberFromUserObject().stream()
                                    .anyMatch(m -> {
                                                return existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP");
                                            }
                                    )
                    );
                    return r.getRecord();
                }
        );
        return r.getRecord();
    }

	/**
     * Generate data of the current period or year-to-date.<br/>
	 *
	 * @return returns true if data was pulled successfully, otherwise false
	 */
    protected boolean generateDataOfCurrPeriodOrYDT() {
        // The currency is resolved the same way as for the begin-period carry: the org currency
        // for "EC", and the process-derived currency for "DC" when a process member is set.
        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");

        Pair<Long, String> model = Pair.onePair(getModelId(), getModelNumber());
        Long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);
        Long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
        Long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
        Pair<Long, String> entity = Pair.onePair(orgId, (String) numparam.get(DimTypesEnum.ENTITY));
        Pair<Long, String> fy = Pair.onePair(yearId, (String) numparam.get(DimTypesEnum.YEAR));
        Pair<Long, String> period = Pair.onePair(periodId, (String) numparam.get(DimTypesEnum.PERIOD));
        Pair<Long, String> scene = Pair.onePair((Long) idparam.get(DimTypesEnum.SCENARIO), (String) numparam.get(DimTypesEnum.SCENARIO));

        String ocurrency = (String) numparam.get(DimTypesEnum.CURRENCY);
        Pair<Long, String> currency;
        if ("EC".equals(ocurrency)) {
            DynamicObject currencyDyna = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
            currency = Pair.onePair(currencyDyna.getLong("id"), currencyDyna.getString("number"));
        } else if (ocurrency.equals("DC")) {
            String bp = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if (bp != null) {
                Long ordInfo = getRealOrgInfo().p1;
                Pair<String, String> bpAndOrigncurrency = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), ordInfo, bp, ocurrency, 0L, 0L);
                String origCurrency = bpAndOrigncurrency.p2;
                DynamicObject cyObj = OrgCurrencyServiceHelper.getCurrencyDyn(origCurrency, getModelId());
                currency = Pair.onePair(cyObj.getLong("id"), cyObj.getString("number"));
            } else {
                currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
            }
        } else {
            currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
        }

        // 动态报表提数
        if (DynamicUtils.isDynamicReport(getSpreadModel())) {
            // Dynamic reports are filled through the spread model and the template field. Other
            // reports go through the template model. Both return whether the pull succeeded.
            return ConvertUtils.generateDataOfCurrPeriodOrYDT4Report(template, getSpreadModel(), model, entity, fy, period, scene,
                    currency, true);
        } else {
            return ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(getTemplateModel(), model, entity, fy, period, scene,
                    currency, true);
        }
    }

    /**
     * Always false here.
     */
    public boolean isTemplateStyleShow() {
        return false;
    }

    private void updateCellValIsNotChangedState() {
        // Every cell in the book gets false for its unchanged state. The model is then re-cached
        // so the next request sees the change.
        SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
        cacheSpreadModel();
    }

    /**
     * Synchronize the Spread.js data to the SpreadModel and trigger the save.
     */
    public void syncDataAndSave() {
        // Concurrency control
        BcmDLockUtil.lockOpenReportWhenSave(this.getView().getPageId());
        // The "saveupdate" flag stays in the thread cache until invokeSaveEvent removes it at the
        // start of the save step.
        ThreadCache.put("saveupdate", 1);
        // All float areas are hidden before the grid is read back from the client.
        FloatLogicImpl.hideArea(getSpreadModel(), "bar_allfloat", this.getClientViewProxy(), true);
        // Templates not saved by dimension also ask the client for its full spread json. The
        // client returns it through invokeAction to setSpreadManagerCellFormat, whose body is
        // empty here.
        if (!this.getTemplateModel().isSaveByDim()) {
            Map<String, String> params = new HashMap<>(3);
            params.put("callback", "invokeAction"); // front-end callback
            params.put("invokemethod", "setSpreadManagerCellFormat"); //server-script method
            SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        invoker.syncSpreadJsData2SpreadModel(getSpreadModel());
        // The sheet size at sync time is stored as "rows@columns", for example "40@12" for a 40 by
        // 12 sheet.
        getPageCache().put("syncDataAndSave_rc", getEffectiveSheet().getMaxRowCount() + "@" + getEffectiveSheet().getMaxColumnCount());
        //mark the sync as done
        getPageCache().put("syncSpreadJsData2SpreadModel", "1");
        // The save runs as a callback, after the client has applied the sync, rather than in this
        // request.
        invokeCallBack("invokeSaveEvent");
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "AbstractMultiReportPlugin_144", "fi-bcm-formplugin", new Object[]{})));
    }

    public void invokeSaveEvent() {
        ThreadCache.remove("saveupdate");
        // Float member checks and clearing apply only to dynamic templates. Other template types
        // go straight to actionSave.
        if (TemplateTypeEnum.DYNA.getType() == getTemplateModel().getTemplateType()) {
            // pre-validate the float strategy on save
            List<ReportOPValidator.ValidatorResult> validatorResults = ReportOPValidator.validateFloatMemberInput(getSpreadModel());
            if (!validatorResults.isEmpty()) {
                //interrupt the save
                getPageCache().remove("syncSpreadJsData2SpreadModel");
                // The save is ended before the exception is thrown, so the form does not stay in a
                // saving state.
                endSave();
                List<String> cellPoss = new ArrayList<>(16);
                try {
                    for (ReportOPValidator.ValidatorResult validatorResult : validatorResults) {
                        // Each failing cell's column and row are turned into an Excel-style
                        // position. Any error while doing so is only logged, so the exception
                        // below still lists the positions built before it.
                        String cellPos = ExcelUtils.xy2Pos(validatorResult.getCol(), validatorResult.getRow());
                        cellPoss.add(cellPos);
                    }
                } catch (Exception e) {
                    log.error(e);
                }

                throw new KDBizException(String.format(ResManager.loadKDString("请选择浮动成员，若未选择，数据将无法保存。当前缺失浮动成员的单元格为：%s。",
                        "FloatLogicImpl_3", "fi-bcm-formplugin", new Object[0]), String.join(",", cellPoss)));
            }

            // purge cells that have no float member
            List<Map<String, Object>> cellValues = FloatLogicImpl.getNoMemberCellToClear(getSpreadModel());
            // Cells with no float member are cleared on the client before the save, so their
            // values are not written.
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
        }
        // save after validation passes
        actionSave();
    }

	/**
     * Callback for spread.js, invoked with the spread json from the front end.
     *
	 * @param spreadJson the spread json sent by the client
     */
    public void setSpreadManagerCellFormat(String spreadJson) {}

    /**
     * Same as the three-argument form, with the task status sync turned on.
     */
    private Object[] saveReportRecord(String spreadJson, DynamicObject record) {
        return this.saveReportRecord(spreadJson, record, true);
    }

    /**
     * Save the report entity.
     *
     * @param spreadJson: the spread json
     * @param record the existing record, or null to query or create one
     * @param changeTask : Whether to trigger task status change
     */
    protected Object[] saveReportRecord(String spreadJson, DynamicObject record, boolean changeTask) {
        // Returns null, and writes nothing, when the report does not use a report record.
        if (!willBeReferenceReportRecord()) {
            return null;
        }

        Map<String, Long> filterMap = commonFilterMap();

        // A caller-supplied record skips the query. Whether a record was found decides if this is
        // a new report, which sets the creator fields and the list-refresh flag.
        record = record == null ? queryReportRecord(filterMap) : record;
        boolean isExists = true;
        if (record == null) {
            isExists = false;
        }
        // create a new record, or reload the existing one
        record = record == null ? ReportRecordUtil.getReportRecordDyo(getTemplateId(), getModelId(),
                getCurrentReportCommonParam(), isCsl()) : BusinessDataServiceHelper.loadSingle(record.getLong("id"),
                "bcm_reportentity");
        if (isExists) {
            record.set("creator", record.get("creator"));
            record.set("createtime", record.get("createtime"));
        } else {
            // List markers
            this.setRefreshListFlag();
        }
        // set the common business fields
        fillValue2Record(record, filterMap, isExists, spreadJson);

        Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
        Object process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        // Only "EC" and "DC" are turned into a concrete currency member. Templates not saved by
        // dimension always use "EC" for this lookup. Any other currency keeps the value set from
        // the filter map.
        if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {

            //templates not saved by dimension store EC
            if (!this.getTemplateModel().isSaveByDim()) {
                currency = CurrencyEnum.EC.getNumber();
            }
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            Object orgId = ids.get(DimTypesEnum.ENTITY);

            // The translated pair's second value is the currency number. It is then looked up in
            // this model's currency member tree.
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long) orgId, (String) process, (String) currency, 0L, 0L);
            // query the currency
            final QFilter numberFilter = new QFilter("number", "=", pair.p2);
            final QFilter modelFilter = new QFilter("model.id", "=", getModelId());
            DynamicObject currencyDynaObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number",
                    new QFilter[]{numberFilter, modelFilter});

            record.set("currency", currencyDynaObj.getLong("id"));
        }
        // the reporttype field holds the report mode
        record.set("reporttype", MultiRecordImpl.getReportType(getSpreadModel()));
        if (ReportStatusEnum.COMMIT.status().equals(record.get("reportstatus"))
                && (record.get("completer") == null || record.get("completetime") == null)) {
            throw new KDBizException(ResManager.loadKDString("报表状态已变化，请退出刷新后重试。", "AbstractMultiReportPlugin_863", "fi-bcm-formplugin", new Object[0]));
        }

        Object[] result = null;
        // The write runs inside a required transaction, joining the caller's transaction if one is
        // active.
        try (TXHandle h = TX.required()) {
            result = BusinessDataWriter.save(record.getDataEntityType(), new Object[] { record });
        }

        // The task status is synced only after the record is saved, and only when changeTask is
        // true.
        if (changeTask) {
            MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[]{record}, false);
        }
        // After a save the tab is marked unmodified and its list info is set to the current user,
        // the current time, weaving status and the saved record id. The tab manager and tab model
        // are then re-cached, so a later request sees the saved state.
        setModified(false);
        getCurrentReportTabInfo().setReportListModifier(getUserId());
        getCurrentReportTabInfo().setReportListModifytime(getCurrentSysTime());
        getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
        getCurrentReportTabInfo().setReportListInfo("report", record.getLong("id"));
        getCurrentReportTabInfo().setReportId(record.getString("id"));
        this.cacherReportTabManager();
        setReportStausBar(null);
        getCurrentTabModel().setSpreadJson(spreadJson, getSpreadModel());
        cacheCurrentTabModel();
        return result;
    }

	/**
     * Fill the filter dimension points, status and spread data into the report entity.
	 *
	 * @param record
	 * @param filterMap: filter dimension point information
	 * @param isExists: whether the report already exists
	 */
    private void fillValue2Record(DynamicObject record, Map<String, Long> filterMap, boolean isExists, String spreadJson) {
        // Each filter entry is written to the record field for its entity type. The entity is
        // stored as its base member rather than the filter member.
        filterMap.entrySet().forEach(e -> {
            //entity field: save the base member
            if ("bcm_entitymembertree".equals(e.getKey())) {
                record.set(getPropertyName(e.getKey()), getEntityBaseMemberId(getFilterVal(e.getKey(), filterMap)));
            } else {
                record.set(getPropertyName(e.getKey()), getFilterVal(e.getKey(), filterMap));
            }
        });

		// entity filter: save with the base member
        handleEntityFilter().ifPresent(e -> {
            record.set(getPropertyName("bcm_entitymembertree"), getEntityBaseMemberId(e.getValue()));
        });

        // set the status
        record.set("reportstatus", ReportStatusEnum.WEAVING.status());
        record.set("modifier", getUserId());
        record.set("modifytime", getCurrentSysTime());
        record.set("template", getTemplateId());
        record.set("model", getModelId());

        //the cell count, compared with the model parameter, decides whether the spread data is stored
        Long size = ParamSettingServiceHelper.getInt(getModelId(), "CM064");
        int cellSize = getEffectiveSheet().getMaxRowCount() * getEffectiveSheet().getMaxColumnCount();
        final TemplateModel model = getTemplateModel();
        if ((TemplateTypeEnum.DYNA.getType() != model.getTemplateType()
                && !getSpreadModel().isExtReport()) || cellSize < size) {
            FilterView filterView = getSpreadModel().getFilter();
            // The filter is detached while the model is serialized, so the stored json leaves it
            // out. It is then put back on the live model.
            getSpreadModel().setFilter(null);
            record.set("data", JsonSerializerUtil.toJson(getSpreadModel()));
            getSpreadModel().setFilter(filterView);
            record.set("spreadjson", spreadJson);
        } else {
            record.set("spreadjson", null);
            record.set("data", null);
        }

        // Creator fields are set only for new records. Existing records keep theirs.
        if (!isExists) {
            record.set("creator", getUserId());
            record.set("createtime", getCurrentSysTime());
        }
    }

    protected DynamicObject queryReportRecord(Map<String, Long> filterMap) {
        // Delegates with a null second argument.
        return this.queryReportRecord(filterMap, null);
    }


    /**
     * Returns null when no tab is selected or noEntity() holds. For EC or DC currency it first
     * overwrites the currency entry of the caller's filterMap with the translated currency id, so
     * the map is changed in place. The query result is cached per thread under a key built from
     * the map contents and the select list.
     */
    protected DynamicObject queryReportRecord(Map<String, Long> filterMap, String select) {
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null || noEntity()) {
            return null;
        }
        if (!isForConvert) {
            // 如果是EC/DC,处理查询参数
            Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            Object process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            // Without save-by-dimension, DC is treated as EC. For example, a page currency of DC
            // is replaced by EC before the organisation and process are translated.
            if (CurrencyEnum.EC.getNumber().equals(currency) ||CurrencyEnum.DC.getNumber().equals(currency)) {
                if (!getTemplateModel().isSaveByDim()) {
                    currency = CurrencyEnum.EC.getNumber();
                }
                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                Object orgId = ids.get(DimTypesEnum.ENTITY);
                // The second element of the returned pair is the currency member number, which is
                // then looked up within the current model.
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (long) orgId, (String) process, (String) currency, 0L, 0L);
                QFilter numberFilter = new QFilter("number", "=", pair.p2);
                QFilter modelFilter = new QFilter("model.id", "=", getModelId());
                DynamicObject currencyDynaObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[] {numberFilter, modelFilter});
                filterMap.put("bcm_currencymembertree", currencyDynaObj.getLong("id"));
            }
        }
        // The cache key is built after the currency id has been written into filterMap. Lookups
        // for different organisations or currencies therefore get separate cache entries.
        return (DynamicObject) ThreadCache.get("queryReportRecord" + filterMap.toString() + select, () -> {
            QFBuilder qf = new QFBuilder();
            filterMap.entrySet().forEach(e -> {
                // For the entity, handleViewPointRange decides the source of the id. When it is
                // true, the raw map id is converted to its base member; otherwise getFilterVal
                // picks the value first, so a page field's _id can win over the map.
                if ("bcm_entitymembertree".equals(e.getKey())) {
                    boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", getTemplateModel());
                    if (isInner) {
                        qf.add(getPropertyName(e.getKey()), "=", getEntityBaseMemberId(filterMap.get("bcm_entitymembertree")));
                    } else {
                        qf.add(getPropertyName(e.getKey()), "=", getEntityBaseMemberId(getFilterVal(e.getKey(), filterMap)));
                    }

                } else {
                    qf.add(getPropertyName(e.getKey()), "=", getFilterVal(e.getKey(), filterMap));
                }
            });
            // When the selected tab carries its own entity, a second condition on the same entity
            // property is added with the base member of the tab's entity id.
            handleEntityFilter().ifPresent(e -> {
                qf.add(getPropertyName("bcm_entitymembertree"), "=", getEntityBaseMemberId(e.getValue()));
            });
            qf.add("template.number", "=", getCurrentTabModel().getTemplateModel().getNumber());
            qf.add("model", "=", getModelId());
            qf.add(MultiRecordImpl.getReportTypeFilter(getSpreadModel()));
            // Exactly one row is expected. An empty select falls back to the default field list,
            // which includes spreadjson and currency.id.
            return QueryServiceHelper.queryOne("bcm_reportentity",
                    StringUtils.isEmpty(select)
                    ? "id,creator,createtime,reportstatus,template,spreadjson,currency.id" : select,
                    qf.toArray());
        });
    }


    /**
     * Builds a map from dimension type to the value of property filtField ("id", "number" or
     * "name") for each common filter entry. The tab's entity value replaces the page value only
     * when the entity dimension sits in the page or viewpoint domain and the tab holds an entity
     * filter. Name and parent-son handling then rewrite the entity entry.
     */
    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField, boolean isParentSon) {
        Map<String, Long> filterMap = commonFilterMap();
        Map<DimTypesEnum, Object> commonParam = new HashMap<>(3);
        // Wraps the fixed field name so that getDimNumberFromDynamic and the tab lookup read the
        // same property for every dimension.
        Supplier<String> fieldSupplier = () -> {
            return filtField;
        };
        filterMap.entrySet().forEach(e -> {
             commonParam.put(getDimTypesEnumByPropKey(e.getKey()), getDimNumberFromDynamic(e.getKey(), fieldSupplier));
        });
        // 如果是组织可以在页签上
        if (isCommonFilterInPV("bcm_entitymembertree")) {
            // 页签上选者了视角
            if (getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
                Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
                commonParam.put(DimTypesEnum.ENTITY, map.get(fieldSupplier.get()));
            }
        }
        // 查询父子的组织
        if(commonParam.containsKey(DimTypesEnum.ENTITY)){
            // The id used here always comes from the common filter map and not from the tab, so
            // the name and parent-son text describe the page-level organisation.
            Long orgId = filterMap.get("bcm_entitymembertree");
            //查询组织名称
            if ("name".equals(filtField)) {
                // Year and period prefer the tab's selection and fall back to the map. The
                // organisation name is resolved as effective at that year and period.
                Long yearId = getYearOrPeriodBySign("bcm_fymembertree", filterMap);
                Long periodId = getYearOrPeriodBySign("bcm_periodmembertree", filterMap);
                String orgName = EntityVersioningUtil.getEffOrgNameByOrgId(orgId, getModelId(),yearId,periodId);
                commonParam.put(DimTypesEnum.ENTITY, orgName);
            } else if ("number".equals(filtField) && isParentSon){
                // 查询父子的文本
                IDNumberTreeNode node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getModelId()), PresetConstant.ENTITY_DIM, orgId);
                // The parent-son number replaces the plain number only when the node exists and
                // the text is non-empty; otherwise the ordinary number stays.
                if (node != IDNumberTreeNode.NotFoundTreeNode && StringUtils.isNotEmpty(node.getParent_SonNumber())) {
                    commonParam.put(DimTypesEnum.ENTITY, node.getParent_SonNumber());
                }
            }

        }

        return commonParam;
    }

    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField) {
        return getCurrentReportCommonParam(filtField, false);
    }


    /**
     * Same lookup by id, but keyed by member-tree entity number through DimEntityNumEnum. Every
     * value is cast to Long, so this relies on all id values being Long.
     */
    public Map<String, Long> getCurrentReportCommonParam() {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("id");
        Map<String, Long> result = new HashMap<>(16);
        for (Map.Entry<DimTypesEnum,Object> entry : map.entrySet()) {
            result.put(DimEntityNumEnum.getEntieyNumByNumber(entry.getKey().getNumber()), (Long) entry.getValue());
        }
        return result;
    }


    /**
     * Returns up to two entries, "CurrentYear" and "LastYear", each holding a pair of year number
     * and member name. Each entry is added only if its member is found. With no year in the common
     * params the map is empty.
     */
    public  Map<String, Pair<String, String>> getSpecialYear() {

        Map<DimTypesEnum, Object> commonParam = getCurrentReportCommonParam("number");
        Object year = commonParam.get(DimTypesEnum.YEAR);
        HashMap<String, Pair<String, String>> specialYear = new HashMap<String, Pair<String, String>>(16);
        if(year != null) {
            String yearNum =  year.toString();
            IDNumberTreeNode fyMemberByNum = MemberReader.findFyMemberByNum(this.getCurModelNumber(), yearNum);
            if (IDNumberTreeNode.NotFoundTreeNode != fyMemberByNum) {
                specialYear.put("CurrentYear", new Pair<String, String>(yearNum, fyMemberByNum.getName()));
            }
            String lastYear = PeriodUtils.lastYear(this.getModelNumber(), yearNum);
            IDNumberTreeNode lastYearMem = MemberReader.findFyMemberByNum(this.getCurModelNumber(), lastYear);
            if (IDNumberTreeNode.NotFoundTreeNode != lastYearMem) {
                specialYear.put("LastYear", new Pair<String, String>(lastYear, lastYearMem.getName()));
            }
        }
        return specialYear;
    }


    /**
     * Precedence: the selected tab's value for sign, then the parent map. With no tab selected, or
     * when the tab has no entry for sign, the map's id is returned.
     */
    protected Long getYearOrPeriodBySign(String sign, Map<String, Long> parentCommonFilterMap) {
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (tabInfo == null) {
            return parentCommonFilterMap.get(sign);
        }
        Map<String, Object> filterVal = tabInfo.getFilterVal(sign);
        if (filterVal == null) {
            return parentCommonFilterMap.get(sign);
        }
        return (Long) filterVal.get("id");
    }




    /**
     * Variant keyed by dimension number strings. Unlike getCurrentReportCommonParam, the tab's
     * entity overrides the page value whenever the tab holds one, with no page/viewpoint domain
     * check and no name or parent-son handling.
     */
    protected Map<String, Object> getCurrentReportCommonParam4StringKey(String filtField) {
        Map<String, Long> filterMap = commonFilterMap();
        Map<String, Object> commonParam = new HashMap<>(3);
        Supplier<String> fieldSupplier = () -> {
            return filtField;
        };
        filterMap.entrySet().forEach(e -> {
             commonParam.put(getDimTypesEnumByPropKey(e.getKey()).getNumber(), getDimNumberFromDynamic(e.getKey(), fieldSupplier));
        });
        if ((getReportTabInfoManager().getCurrSelectReportTabInfo() != null)
                && getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY.getNumber(), map.get(fieldSupplier.get()));
        }
        return commonParam;
    }

    /**
     * Builds an id/number pair for each dimension from two separate getDimNumberFromDynamic reads.
     * The tab's entity pair replaces the page pair whenever the tab contains an entity filter.
     */
    protected Map<String, Pair<Long, String>> getCurrentReportCommonParam4Pair() {
        Map<String, Long> filterMap = commonFilterMap();
        Map<String, Pair<Long, String>> commonParam = new HashMap<>(3);
        filterMap.entrySet().forEach(e -> {
             commonParam.put(getDimTypesEnumByPropKey(e.getKey()).getNumber()
                     , Pair.onePair((Long) getDimNumberFromDynamic(e.getKey(), () -> "id"), (String) getDimNumberFromDynamic(e.getKey(), () -> "number")));
        });
        if (getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY.getNumber(), Pair.onePair((Long) map.get("id"), (String) map.get("number")));
        }
        return commonParam;
    }

    /**
     * Resolution order: first the bound page field's object, used only when the field exists, is
     * set, and the dimension is in the page or viewpoint domain. Next a query by the stored _id.
     * Last the default dimension JSON. For example, a dimension missing from both domains goes
     * straight to the JSON.
     */
    protected Object getDimNumberFromDynamic(String ctrlKey, Supplier<String> s) {
        // 优先取页签的维度,
        boolean isCommonFilterInPV = isCommonFilterInPV(ctrlKey);
        Object val = getModel().getDataEntityType().getProperties().containsKey(ctrlKey)
                && getModel().getDataEntity().get(ctrlKey) != null && isCommonFilterInPV
                ? getModel().getDataEntity().getDynamicObject(ctrlKey).get(s.get()) : null;
        if ((val == null)) {
            // 如果不包含公共页面,mainPage可能不全,需要通过维度id动态查.
            if(isCommonFilterInPV && getModel().getDataEntityType().getProperties().containsKey(ctrlKey + "_id")) {
                // Reached when the page field object is empty but its _id property exists. A query
                // miss falls back to the JSON rather than returning null.
                DynamicObject obj = queryDynamic(ctrlKey, getModel().getDataEntity().get(ctrlKey + "_id"));
                if (obj != null) {
                    val = obj.get(s.get());
                } else {
                    val = getDefaultDimInfoProp(ctrlKey, s);
                }
            } else {
                val = getDefaultDimInfoProp(ctrlKey, s);
            }
        }
        return val;
    }

    /**
     * True when the dimension mapped from ctrlKey appears among the page domain dimensions, or
     * else among the viewpoint dimensions. It is false when the spread model has no filter view.
     */
    protected boolean isCommonFilterInPV(String ctrlKey) {
        // Turns the member-tree entity number into the dimension number that the domain dimensions
        // are compared against.
        String dimNum = DimEntityNumEnum.getNumberByEntieyNum(ctrlKey);
        FilterView filter = getSpreadModel().getFilter();
        boolean isCommonFilterInPV = false;
        if (filter == null) {
            return isCommonFilterInPV;
        }
        PageDimDomain pageDomain = filter.getPageDomain();
        ViewPointDimDomain viewPointDomain = filter.getViewPointDomain();
        if (pageDomain != null) {
            for (Object item : pageDomain.getDimensions()) {
                IDimension dimension = (IDimension) item;
                if (dimNum.equals(dimension.getNumber())) {
                    isCommonFilterInPV = true;
                    break;
                }
            }
        }
        if (!isCommonFilterInPV && viewPointDomain != null) {
            for (Object item : viewPointDomain.getDimensions()) {
                IDimension dimension = (IDimension) item;
                if (dimNum.equals(dimension.getNumber())) {
                    isCommonFilterInPV = true;
                    break;
                }
            }
        }
        return isCommonFilterInPV;
    }


    /**
     * 根据key 找到 filterDimensinInfo 中对应维度的属性值.
     *
     * @param ctrlKey 属性名称 eg bcm_entitymembertree
     * @param s       取得属性id/name/...
     */
    private Object getDefaultDimInfoProp(String ctrlKey, Supplier<String> s) {
        // Returns the value stored for ctrlKey in the default dimension JSON. When that entry
        // lacks the requested property, the value is read from table ctrlKey by the entry's id.
        // When no entry matches, null is returned.
        JSONObject defaultDimInfo = getDefaultDimJsonObject();
        if (defaultDimInfo == null) {
            return null;
        }
        for (Map.Entry<String, Object> entry : defaultDimInfo.entrySet()) {
            String entityNum = entry.getKey();
            if (entityNum.equals(ctrlKey)) {
                JSONObject item = (JSONObject) entry.getValue();
                // 缓存中没有该属性时,要查数据库
                if (item.get(s.get()) == null) {
                    // This database read runs only for properties absent from the JSON entry, for
                    // example when only id and number were stored and name is asked for.
                    return QueryServiceHelper.queryOne(ctrlKey, s.get(), new QFilter[] { new QFilter("id", "=",
                            item.get("id")) }).get(s.get());
                }
                return item.get(s.get());

            }
        }
        return null;
    }

    /**
     * The JSON is parsed once and then reused. If the info string is empty the field stays null,
     * and the next call reads the info again.
     */
    private JSONObject getDefaultDimJsonObject() {
        if (defaultDimInfo == null) {
            String filterDimensinInfo = getCommonFilterDimensionInfo();
            if (StringUtils.isNotEmpty(filterDimensinInfo)) {
                defaultDimInfo = JSONObject.parseObject(filterDimensinInfo);
            }
        }
        return defaultDimInfo;
    }




    /**
     * Maps the six supported member-tree entity numbers to their dimension types. Any other key
     * yields null.
     */
    protected DimTypesEnum getDimTypesEnumByPropKey(String key) {
        DimTypesEnum type = null;
        switch (key) {
            case "bcm_entitymembertree": type = DimTypesEnum.ENTITY;break;
            case "bcm_fymembertree": type = DimTypesEnum.YEAR;break;
            case "bcm_periodmembertree": type = DimTypesEnum.PERIOD;break;
            case "bcm_scenemembertree": type = DimTypesEnum.SCENARIO;break;
            case "bcm_currencymembertree": type = DimTypesEnum.CURRENCY;break;
            case "bcm_eb_versionmembertree": type = DimTypesEnum.VERSION;break;
            default:
                break;
        }
        return type;
    }


    /**
     * Holds a filter on the entity property with the selected tab's entity id. It is present only
     * when the entity dimension is in the page or viewpoint domain and the tab carries an entity
     * filter. commonFilterMap uses only the filter's value, as an organisation override.
     */
    private Optional<QFilter> handleEntityFilter() {
        QFilter entityFilter = null;
        // 如果维度组织 等于页签参数
        if (isCommonFilterInPV("bcm_entitymembertree")
                && (getReportTabInfoManager().getCurrSelectReportTabInfo() != null)
                && getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            entityFilter = new QFilter(getPropertyName("bcm_entitymembertree"), "=", map.get("id"));
        }
        return Optional.ofNullable(entityFilter);
    }

    /**
     * Returns the value to compare for key. For currency without conversion, EC (and DC on
     * templates not saved by dimension) becomes the organisation's bound currency. DC with a
     * process member is translated from the real organisation. DC without a process becomes the
     * organisation's own currency. Other cases use the generic rule at the end.
     */
    protected Object getFilterVal(String key, Map<String, Long> filterMap) {
        if ("bcm_currencymembertree".equals(key)) {
            if (isForConvert) {
                return filterMap.get(key);
            }
            Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            if (!getTemplateModel().isSaveByDim() && CurrencyEnum.DC.getNumber().equals(currency)) {
                currency = CurrencyEnum.EC.getNumber();
            }
            if (CurrencyEnum.EC.getNumber().equals(currency)) {
                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                Object orgId = ids.get(DimTypesEnum.ENTITY);
                // Year and period ids are passed along here, but getCurrencyDynaObjByOrgId in this
                // class selects the currency from the organisation alone.
                DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((long) orgId, Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                return currencyDynaObj.getLong("id");
            } else {
                String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
                if (CurrencyEnum.DC.getNumber().equals(currency)) {
                    if (process != null) {
                        String cuDim = TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(), getRealOrgInfo().p1, process, CurrencyEnum.DC.getNumber(), 0L, 0L).p2;
                        long curid = MemberReader.findCurrencyMemberByNum(getModelNumber(), cuDim).getId();
                        return curid;
                    } else {
                        return MemberReader.findCurrencyMemberByNum(getModelNumber(),
                                MemberReader.findEntityMemberById(getModelNumber(), getRealOrgInfo().p1).getCurrency()).getId();
                    }
                }
            }
        }
        // The page field's _id wins only when the page defines the property and the dimension is
        // in the page or viewpoint domain; otherwise the id from the common filter map is used.
        return getModel().getDataEntityType().getProperties().containsKey(key) && isCommonFilterInPV(key)
                ? getModel().getDataEntity().get(key + "_id") : filterMap.get(key);
    }


    /**
     * Builds one equality filter per common filter entry, keyed by entity number, with the value
     * resolved by getFilterVal. Currency entries therefore already carry the EC/DC translation.
     */
    public Map<String, QFilter> getCommondQFilter() {
        Map<String, Long> filterMap = commonFilterMap();
        Map<String, QFilter> filters = new HashMap<>(filterMap.size());
        filterMap.entrySet().forEach(e -> {
            filters.put(e.getKey(), new QFilter(getPropertyName(e.getKey()), "=", getFilterVal(e.getKey(), filterMap)));
        });
        return filters;
    }


    /**
     * Maps member-tree entity numbers to the report entity's field names; unknown keys give null.
     */
    private String getPropertyName(String key) {
        String propName = null;
        switch (key) {
            case "bcm_entitymembertree": propName = "entity";break;
            case "bcm_fymembertree": propName = "fyear";break;
            case "bcm_periodmembertree": propName = "period";break;
            case "bcm_scenemembertree": propName = "scene";break;
            case "bcm_currencymembertree": propName = "currency";break;
            case "bcm_eb_versionmembertree": propName = "version";break;
            default:
                break;
        }
        return propName;
    }


    /**
     * Parses the common filter JSON on every call into entity number → id and remembers the
     * currency number. When that number is DC, the currency id is replaced by a resolved one,
     * using the tab's entity when handleEntityFilter yields one. An empty info string gives an
     * empty map.
     */
    @Deprecated
    public Map<String, Long> commonFilterMap() {
        String filterDimensinInfo = getCommonFilterDimensionInfo();
        Map<String, Long> filterMap = new HashMap<>(3);
        String currencyNumber = "";
        if (StringUtils.isNotEmpty(filterDimensinInfo)) {
            JSONObject dims = JSONObject.parseObject(filterDimensinInfo);
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                String entityNum = entry.getKey();
                JSONObject item = (JSONObject) entry.getValue();
                filterMap.put(entityNum, item.getLong("id"));
                if ("bcm_currencymembertree".equals(entityNum)) {
                    currencyNumber = item.getString("number");
                }
            }
        }
        if (CurrencyEnum.DC.getNumber().equals(currencyNumber)) {
            Long orgId = filterMap.get("bcm_entitymembertree");
            // The lambda can only write to an effectively final holder, so the optional tab entity
            // id is captured through this recorder.
            Recorder<Object> r = new Recorder(null);
            handleEntityFilter().ifPresent(f -> {
                r.setRecord(f.getValue());
            });
            orgId = r.getRecord() == null ? orgId : (Long) r.getRecord();
            Object currency = currencyNumber;
            Object process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            // With no process member, the organisation's bound currency is used. If that lookup
            // returns null, the original DC id stays in the map.
            if (process == null) {
                DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((long) orgId, filterMap.get("bcm_fymembertree"), filterMap.get("bcm_periodmembertree"));
                if (currencyDynaObj != null) {
                    filterMap.put("bcm_currencymembertree", currencyDynaObj.getLong("id"));
                }
            } else {
                // As in queryReportRecord, templates not saved by dimension translate with EC
                // instead of DC.
                if (!getTemplateModel().isSaveByDim()) {
                    currency = CurrencyEnum.EC.getNumber();
                }
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (long) orgId, (String) process, (String) currency, 0L, 0L);
                QFilter numberFilter = new QFilter("number", "=", pair.p2);
                QFilter modelFilter = new QFilter("model.id", "=", getModelId());
                DynamicObject currencyDynaObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[] {numberFilter, modelFilter});
                filterMap.put("bcm_currencymembertree", currencyDynaObj.getLong("id"));
            }
        }
        return filterMap;
    }

    /**
     * The cache key holds only orgId. Within one thread every later call for the same organisation
     * returns the first result, whatever fyearId and periodId are, and those two arguments are not
     * read. The currency is the member of this model whose number equals the organisation's bound
     * currency.
     */
    @Override
    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long fyearId, Long periodId) {
        return (DynamicObject) ThreadCache.get("amrp.getCurrencyDynaObjByOrgId" + orgId, () -> {
            // 完全由组织主体绑定的币别决定
            IDNumberTreeNode org = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), Long.valueOf(orgId));
            QFilter modelFilter = new QFilter("model", "=", getModelId());
            QFilter numberFilter = new QFilter("number", "=", org.getCurrency());
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number",
                    new QFilter[] { modelFilter, numberFilter });
        });

    }


    /**
     * Adds one tab per postman pair, keeps the key of the first tab that was really new, then
     * redraws and activates tabs, applies values carried in from a CHK drill-through, and finally
     * pushes the cache.
     */
    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        // Maps each pair's sort primary key to a row whose name becomes the tab title and, when
        // the sort is not by entity, also the entity filter.
        Map<Object, DynamicObject> names = collectSortNameByIds(postman);
        List<String> newTabSelKey = new ArrayList<>(1);  //需要展现的新增的第一个页签tabkey
        Cell chkReportFixCell = this.getCHKReportFixCell();
        // Starts at 0L and ends up holding the template id of the last processed tab; the check
        // after the loop relies on that value.
        Recorder<Object> switchTabKey = new Recorder<>(0L);
        postman.getPairs().forEach(e -> {
            ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e), names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2,
                    postman.getTemplatePK(e), this.getLoadReportModelType());
            // When tabs are not sorted by entity, each tab gets an entity filter: on the CHK
            // settings form it comes from the org custom parameter, otherwise the sorted row
            // itself is used as the entity member.
            if (!postman.isSortByEntity()) {
                //当是CHK页面时，当前维度为公司时的处理
                if ("bcm_chksettingrpt".equals(this.getView().getFormShowParameter().getFormId())) {
                    if (getFormCustomParam("org") != null) {
                        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(
                                Long.valueOf(getFormCustomParam("org").toString()), "bcm_entitymembertree", "id,name,number,isleaf");
                        tabInfo.putFilter("bcm_entitymembertree", convertDyna2Map(org));
                    }
                } else {
                    tabInfo.putFilter("bcm_entitymembertree", convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
                }
            }
            // Subclass hook runs before the tab is registered, so any changes it makes are stored
            // with the tab.
            dealReportTabInfo(postman, tabInfo);
            switchTabKey.setRecord((Long) tabInfo.getTemplateId());
            //设置选中格
            if (chkReportFixCell != null && !switchTabKey.getRecord().equals(getCurrentReportTabInfo().getTemplateId())) {
                tabInfo.setSelectCell(chkReportFixCell.getRow(), chkReportFixCell.getCol());
            }
            // The manager reports whether the tab was really added, so tabs that already exist
            // never become the tab to activate.
            boolean hasAdd = getReportTabInfoManager().addReportTabInfo4List(tabInfo);
            if (hasAdd && newTabSelKey.isEmpty()) {
                newTabSelKey.add(tabInfo.getTabKey());
            }
        });
        // Uses the last tab's template id: if it matches the current tab, the fixed cell is
        // selected there instead of on a new tab.
        if (chkReportFixCell != null && switchTabKey.getRecord().equals(getCurrentReportTabInfo().getTemplateId())) {
            getCurrentReportTabInfo().setSelectCell(chkReportFixCell.getRow(), chkReportFixCell.getCol());
        }
        //重置当前报表页签管理器
        cacherReportTabManager();

        //构建报表页签界面
        if (!newTabSelKey.isEmpty()) {
            // The tab control is rebuilt only when something was added; then the first new tab is
            // activated.
            contructReportTab();
            //选中第一个新增的页签
            Tab reporttab = this.getControl("reporttab");
            reporttab.activeTab(newTabSelKey.get(0));
        }
        //调整表，或非报表样式展示且没有新增页签时，选中第一个页签
        if (isAdjust() || !isReportStyleShow() && newTabSelKey.isEmpty()) {
            Tab reporttab = this.getControl("reporttab");
            reporttab.activeTab(postman.getTabKey(postman.getPairs().get(0)));
        }
        // isFromChkReport代表是从chk模型单元格联查过来
        if (null != ThreadCache.get("isFromChkReport")) {
            // Tab keys are split on "|" and only the first two segments are compared, e.g. "a|b|x"
            // matches "a|b|y"; each key must have at least two segments.
            String[] selectStrs = postman.getTabKey(postman.getPairs().get(0)).split("\\|");
            // A new service is built over the page cache so the lookup sees the tab list just
            // cached above.
            ReportCacheService cacheService = new ReportCacheService(getView().getService(IPageCache.class));
            for (ReportTabInfo tab : cacheService.getReportTabInfoManager().getTabs()) {
                String[] strs = tab.getTabKey().split("\\|");
                // 找到所点击的单元格展开的页签
                if (selectStrs[0].equals(strs[0]) && selectStrs[1].equals(strs[1])) {
                    if (tab.getTabKey().equals(getCurrentReportTabInfo().getTabKey())) {
                        Map<String, String> numMaps;
                        // Member numbers per dimension come from the form parameter when present,
                        // otherwise from the thread cache.
                        if (getFormCustomParam("numtomems") == null) {
                            numMaps = (Map<String, String>) ThreadCache.get("numtomems");
                        } else {
                            numMaps = (Map<String, String>) getFormCustomParam("numtomems");
                        }
                        List<IDimension> pageDims = this.getSpreadModel().getFilter().getPageDomain().getDimensions();
                        // 跳转过来时要修改的值
                        Map<String, Long> needChangeMap = new LinkedHashMap<>(16);
                        HashMap<String, Integer> sortMap = new HashMap<>(2);
                        sortMap.put(DimTypesEnum.SCENARIO.getNumber(), 1);
                        sortMap.put(DimTypesEnum.PERIOD.getNumber(), 2);
                        // Dimensions not listed get 0, scenario 1 and period 2; List.sort is
                        // stable, so [PERIOD, ENTITY, SCENARIO] becomes [ENTITY, SCENARIO,
                        // PERIOD], and the scenario is checked before the period.
                        Comparator<IDimension> comparator = Comparator.comparingInt(o -> sortMap.getOrDefault(o.getNumber(), 0));
                        pageDims.sort(comparator);
                        boolean isScenChange = false;
                        for (IDimension dim : pageDims) {
                            String dimNumber = dim.getNumber();
                            if (numMaps.containsKey(dimNumber)) {
                                // A dimension is changed only when it has members and its first
                                // member's number differs from the incoming number.
                                if (!dim.getMembers().isEmpty() && !dim.getMembers().get(0).getNumber().equals(numMaps.get(dimNumber))) {
                                    if (DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)) {
                                        isScenChange = true;
                                    }
                                    needChangeMap.put(sugarF7Key(MemberReader.getEntityNumberByDim(getModelNumber(), dimNumber), dimNumber), MemberReader.findMemberByNumber(getModelNumber(), dimNumber, numMaps.get(dimNumber)).getId());
                                }
                                // If the scenario changed, the period is set again even when its
                                // number is the same, so the period value follows the new
                                // scenario.
                                if (DimTypesEnum.PERIOD.getNumber().equals(dimNumber) && isScenChange) {
                                    needChangeMap.put(sugarF7Key(MemberReader.getEntityNumberByDim(getModelNumber(), dimNumber), dimNumber), MemberReader.findMemberByNumber(getModelNumber(), dimNumber, numMaps.get(dimNumber)).getId());
                                }
                            }
                        }
                        // LinkedHashMap keeps insertion order, so values are set scenario before
                        // period, matching the sorted order above.
                        needChangeMap.entrySet().forEach(e -> getModel().setValue(e.getKey(), e.getValue()));
                        this.getView().updateView();
                        fixCellPosition();
                    } else {
                        // When the matched tab is not the current one, it is activated in the
                        // control and also marked as selected in the manager so both agree.
                        Tab tabCtrl = this.getControl("reporttab");
                        tabCtrl.activeTab(tab.getTabKey());
                        getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
                    }
                    break;
                }
            }
        }

        //只有一个页签时，直接选中第一个页签
        if (getReportTabInfoManager().getTabCount() == 1) {
            //如果只有一个页签，则直接选中
            getReportTabInfoManager().getFirstReportTabInfo().setSelected(true);
            //构建当前报表页签信息
            cacheCurrentTabModel();
            //重置当前报表页签管理器
            cacherReportTabManager();
        }
        // Runs on every path, after all tab and cache updates above.
        forcePushCache();
    }

    /**
     * 不需要使用,chk模型重写此方法后使用
     */
    public Cell getCHKReportFixCell() {
        // The default null turns off every fixed-cell selection step in increaseReportTab.
        return null;
    }

    /**
     * 不需要使用,chk模型重写此方法后使用
     */
    public void fixCellPosition() {

    }

    /**
     * 供子类加工新增的报表页签信息
     */
    protected void dealReportTabInfo(AbstractReportPostman postman, ReportTabInfo tabInfo) {
        
    }

    /**
     * 按页签名称激活指定报表页签
     */
    @Override
    public void activeReportTab(String tab) {
        // Matches on the displayed tab name, not the key; the first match wins and an unknown name
        // changes nothing.
        ReportTabManager reportTabManager = getReportTabInfoManager();
        List<ReportTabInfo> tabsInfo = reportTabManager.getTabs();

        for (ReportTabInfo tabInfo : tabsInfo) {
            if (tab.equals(tabInfo.getTabName())) {
                Tab reportTab = this.getControl("reporttab");
                reportTab.activeTab(tabInfo.getTabKey());
                break;
            }
        }
    }

    /**
     * Passed to every ReportTabInfo built in increaseReportTab.
     */
    protected ReportModelTypeEnum getLoadReportModelType() {
        return ReportModelTypeEnum.REPORT;
    }

    protected void showMessageBeoforeColose(BeforeClosedEvent e) {
        // The close is cancelled first and re-allowed only when no save prompt applies; otherwise
        // the answer arrives through the change_confirm callback.
        e.setCancel(true);
        // 已提示过关闭确认, 不再校验
        cacheTrueOrFalseFlag("isClosePageConfirm", true);
        if (isReadOnlyByOrgVersioning() || !isCanSave() || isOrgRead() || !isTipSaveConfirm()) {
            e.setCancel(false);
            return;
        }
        this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractMultiReportPlugin_82", "fi-bcm-formplugin", new Object[]{}),
                "change_confirm");
    }

    public boolean isTipSaveConfirm() {
        return true;
    }

    /**
     * The page is read-only when the orgpermvalue custom parameter equals the string form of the
     * read-only permission value, or when the template is used only for queries.
     */
    public boolean isOrgRead() {
        boolean isOnlyRead = false;
        String orgPermValue = (String) this.getView().getFormShowParameter().getCustomParam("orgpermvalue");
        if (String.valueOf(PermEnum.READONLY.getValue()).equals(orgPermValue) || isUsageQueryTemplate())
            isOnlyRead = true;
        return isOnlyRead;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // A page needing auto-save gets the prompt once and only when the user has permission; a
        // page that does not need saving handles list refresh instead.
        if (needAutoSave()) {
            if (!(this.isTrueFlagInCache("isClosePageConfirm")) && isHasPerm()) {
                showMessageBeoforeColose(e);
            }
        } else {
            String parentFormId = getView().getFormShowParameter().getParentFormId();
            // Pages opened from these two parent forms return early and never send records back.
            if ("bcm_unrefreshreport".equals(parentFormId) || "bcm_report_workbenchback".equals(parentFormId)) {
                return;
            }
            String listPageID = (String) getFormCustomParam("listPageID");
            String hasRefreshList = this.getPageCache().get("hasRefreshList");
            boolean needRefressList = false;
            // Refresh is needed when it has not already been done (flag empty or not true) and
            // refresh_list has been set.
            if ((!StringUtils.isNotEmpty(hasRefreshList) || !Boolean.parseBoolean(hasRefreshList)) && isTrueFlagInCache("refresh_list")) {
                needRefressList = true;
            }
            // The parent page id is pointed at the list page so returned data reaches that list.
            this.getView().getFormShowParameter().setParentPageId(listPageID);

            if (needRefressList) {
                //需要刷新前台列表记录
                Map<Long, Map<String, Object>> refressRecords = new HashMap<>(16);
                this.getReportTabInfoManager().iterator().forEachRemaining(tab -> {
                    // Only tabs whose list record was modified are sent, keyed by the record's id;
                    // an empty map is not returned at all.
                    if (tab.isModifiedReportListRecord()) {
                        refressRecords.put((Long) tab.getListRecordInfo().get("id"), tab.getListRecordInfo());
                    }
                });
                if (refressRecords.size() > 0) {
                    this.getView().returnDataToParent(refressRecords);
                }

            }
            // Marked after every non-returning close attempt so records are sent at most once.
            this.getPageCache().put("hasRefreshList", Boolean.TRUE.toString());
        }

    }


    /**
     * Auto-save applies only when data was modified and can be saved, the page is not a view, an
     * individual adjustment table is still editable, the flow is neither committed nor archived,
     * and the report is neither committed nor complete.
     */
    protected boolean needAutoSave() {
        boolean isModified = isModified();
        if (isModified && isCanSave()) {
            OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
            return !isView() && checkCSTECanEdit() && !orgCommit2Archive.isFlowCommit && !orgCommit2Archive.isFlowArchive && !orgCommit2Archive.isStageArchive && !isCommitOrComplete();
        }
        return false;
    }

    private boolean checkCSTECanEdit() {
        if (isCSTE()) {
            //个别调整表：页面维度齐全且对应报表已提交时不可编辑
            Map<String, Pair<Long/**id**/, String/**number**/>> pageViewMemberMap = getPageViewMember();
            // If any of the five page dimensions is missing, editing is allowed without a lookup.
            if (!pageViewMemberMap.containsKey(DimTypesEnum.SCENARIO.getNumber()) || !pageViewMemberMap.containsKey(DimTypesEnum.YEAR.getNumber())
                    || !pageViewMemberMap.containsKey(DimTypesEnum.PERIOD.getNumber()) || !pageViewMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber())
                    || !pageViewMemberMap.containsKey(DimTypesEnum.CURRENCY.getNumber()))
                return true;
            QFilter model = new QFilter("model", "=", getModelId());
            QFilter org = new QFilter("entity", "=", pageViewMemberMap.get(DimTypesEnum.ENTITY.getNumber()).p1);
            QFilter scenario = new QFilter("scene", "=", pageViewMemberMap.get(DimTypesEnum.SCENARIO.getNumber()).p1);
            QFilter year = new QFilter("fyear", "=", pageViewMemberMap.get(DimTypesEnum.YEAR.getNumber()).p1);
            QFilter period = new QFilter("period", "=", pageViewMemberMap.get(DimTypesEnum.PERIOD.getNumber()).p1);
            QFilter currency = new QFilter("currency", "=", pageViewMemberMap.get(DimTypesEnum.CURRENCY.getNumber()).p1);
            QFilter temfilter = new QFilter("template", "=", getTemplateModel().getId());
            // Looks up the report entry for the same page members, model and template but excludes
            // CSTE entries; no entry or a status other than commit leaves the table editable.
            QFilter type = new QFilter("reporttype", "!=", ReportType.CSTE.index);
            DynamicObject dot = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus", new QFilter[]{org, scenario, year, period, currency, model, temfilter, type});
            return null == dot || !dot.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
        }
        return true;
    }

    private boolean isCommitOrComplete() {
        return new ReportStyleHandle(this).isCommitOrCompleteForReport();
    }

    protected boolean isModified() {
        // Both cache flags must be true and an entity must be present, so an unsaved change with
        // no entity never counts as modified.
        return this.isTrueFlagInCache("ISVISIBLE_RPT_TAB") && this.isTrueFlagInCache("is_modify") && !noEntity();
    }


    protected void setModified(boolean isModified) {
        this.cacheTrueOrFalseFlag("is_modify", isModified);
    }


    public void intWeaveInfo() {
        // Cleared first so unit position and info describe only the sheet scanned now; only a
        // currency cell puts them back.
        getPageCache().remove("positionOfUnit");
        getPageCache().remove("CurrencyUnitInfo");
        Sheet sheet = getEffectiveSheet();
        Map<DimTypesEnum, Object> namemap = getCurrentReportCommonParam("name");
        sheet.iteratorCells(cell -> {
            String formlua;
            String cellvalue;
            if (cell != null) {
                formlua = cell.getFormula();
                // Cells with no formula, an empty formula or the literal text "null" are skipped.
                if (formlua == null || "".equals(formlua) || "null".equals(formlua))
                    return;
                cellvalue = null;
                if (formlua.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                    // Drops the first five characters and the last one of the formula and appends
                    // the entity name.
                    String ss = formlua.substring(5, formlua.length() - 1);
                    cellvalue = ss + " " + namemap.get(DimTypesEnum.ENTITY);
                } else if (formlua.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                    String ss = formlua.substring(5, formlua.length() - 1);
                    cellvalue = ss + " " + namemap.get(DimTypesEnum.YEAR) + namemap.get(DimTypesEnum.PERIOD);
                } else if (formlua.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                    String ss = formlua.substring(9, formlua.length() - 1);
                    String curname = namemap.get(DimTypesEnum.CURRENCY).toString();
                    // When the currency name is the default-currency label, the real currency is
                    // loaded from the entity, year and period ids; if none is found the label
                    // stays.
                    if (ResManager.loadKDString("默认币", "AbstractMultiReportPlugin_145", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
                        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                        DynamicObject cur = getCurrencyDynaObjByOrgId(Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                        if (cur != null) {
                            curname = cur.getString("name");
                        }
                    }
                    if (ResManager.loadKDString("人民币", "AbstractMultiReportPlugin_146", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
                        // The localized RMB name is shown as the yuan unit instead.
                        curname = ResManager.loadKDString("元", "AbstractMultiReportPlugin_147", "fi-bcm-formplugin", new Object[0]);
                    }
                    cellvalue = ss + " " + curname;
                    // Stored as column:row; if several currency cells exist, the last one scanned
                    // wins.
                    getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
                    getPageCache().put("CurrencyUnitInfo", ss + "UNIT-INFO" + curname);
                }
                // The value is written only when it differs, so unchanged cells are not marked as
                // changed.
                if (cellvalue != null && !cellvalue.equals(cell.getValue())) {
                    cell.setChangeVal(true); //批注信息不变更但公式变更时，添加此行解决修改情况
                    cell.setValue(cellvalue);
                }
            }
        });
    }

    private Set<String> getAllMemberNumbers(String ctrlKey) {
        DynamicObjectCollection doc = getAllMemberIdsByRange(ctrlKey);
        // Duplicate numbers collapse into one entry of the set.
        return doc.stream().map(d -> d.getString("number")).collect(Collectors.toSet());
    }

    private DynamicObjectCollection getAllMemberIdsByRange(String ctrlKey) {
        String entityNumber;
        // Every key starting with the user-defined member tree prefix queries that single entity;
        // any other key is used as the entity name itself.
        if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
            entityNumber = "bcm_userdefinedmembertree";
        } else {
            entityNumber = ctrlKey;
        }
        QFilter filter = getAllMemberByRange(ctrlKey);
        return QueryServiceHelper.query(entityNumber, "id,number", new QFilter[]{filter});
    }

	/**
	 * Returns null when no template entry matches ctrlKey; matching entries are ORed together, and
	 * a matched page or filter member whose dimension is null raises the "save template first"
	 * error.
	 */
	private QFilter getAllMemberByRange(String ctrlKey) {
		List<PageDimensionEntry> pe = getTemplateModel().getPageDimensionEntries();
		List<FilterDimensionEntry> fes = getTemplateModel().getFilterDimensionEntries();
		QFilter filter = null;
		long dimensionId = 0;
		for (PageDimensionEntry pey : pe) {
			List<Member> lm = pey.getMembers();
			for (Member member : lm) {
				String entity = member.getDataEntityNumber();
				String memberKey = entity;
				// User-defined trees share one entity, so the key gains the dimension number, e.g.
				// entity bcm_userdefinedmembertree with dimension UD1 gives
				// bcm_userdefinedmembertree_ud1.
				if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
					memberKey = (entity + "_" + member.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
				}
				if (ctrlKey.equals(memberKey)) {
					kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
					if (dim != null) {
						dimensionId = dim.getId();
						// The false flag marks a range built from a member itself; the
						// property-based ranges further down pass true.
						QFilter filterRange = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
								member.getId(), member.getNumber(), member.getScope(), false, getModelId())
										.buildFilterByScope();

						QFilter filterICEntity=SpreadUtils.getFilter_ICEntity(getModelId(), this.getSpreadModel(), member,
								getCurrentReportCommonParam("id"));
						// When an intercompany entity filter exists for this member, it further
						// restricts the member's range rather than widening it.
						filterRange = filterICEntity == null ? filterRange :filterRange.and(filterICEntity);
						// Several matching members in the page entries are combined with OR, so
						// any of their ranges is accepted.
						filter = filter == null ? filterRange : filter.or(filterRange);
					} else {
						throw new KDBizException(
								ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_148", "fi-bcm-formplugin"));
					}
				}
			}
		}
		for (FilterDimensionEntry fe : fes) {
			List<FilterDimMember> members = fe.getMembers();
			for (FilterDimMember member : members) {
				// Non-custom filter members are keyed by their own data entity number; custom ones
				// are keyed by the dimension's member entity number instead.
				if (!member.isCustom()) {
					String entity = member.getDataEntityNumber();
					String memberKey = entity;
					if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
						memberKey = (entity + "_" + member.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
					}
					if (ctrlKey.equals(memberKey)) {
						kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
						if (dim != null) {
							dimensionId = dim.getId();
							Map<DimTypesEnum, Object> commonMap = getCurrentReportCommonParam("number");
							QFilter filterEntity = SpreadUtils.getFilter_Entity(this.getSpreadModel(), member, commonMap, getModelId());
							// The entity filter from the spread is ORed in before this member's
							// range is added, so it widens the result instead of narrowing it.
							filter = filterEntity == null ?  filter: filterEntity.or(filter);
							QFilter filterRange = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
									member.getId(), member.getNumber(), member.getScope(), false, getModelId())
											.buildFilterByScope();

							QFilter filterICEntity=SpreadUtils.getFilter_ICEntity(getModelId(), this.getSpreadModel(), member,
									getCurrentReportCommonParam("id"));
							filterRange = filterICEntity == null ? filterRange :filterRange.and(filterICEntity);
							filter = filter == null ? filterRange : filter.or(filterRange);
						} else {
							throw new KDBizException(ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_148",
									"fi-bcm-formplugin"));
						}
					}
				} else {
					kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
					String entity = dim.getMemberEntityNumber();
					String memberKey = entity;
					if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
						memberKey = (entity + "_" + dim.getNumber()).toLowerCase(Locale.ENGLISH);
					}

					if (ctrlKey.equals(memberKey)) {
						dimensionId = dim.getId();
						MembProperty membPro = member.getMembProperty();
						// For a custom member the range is built with the true flag, the same as
						// for page properties.
						if (filter == null) {
							filter = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
									member.getId(), member.getNumber(), member.getScope(), true, getModelId())
											.buildFilterByScope();
						} else {
							filter.or(new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
									membPro.getId(), membPro.getNumber(), membPro.getScope(), true, getModelId())
											.buildFilterByScope());
						}
					}
				}
			}
		}
		List<PageDimPropEntry> prop = getTemplateModel().getPagePropEntries();
		// Every property of a matching page-property dimension contributes one range, each built
		// with the true flag.
		for (PageDimPropEntry pey : prop) {
			kd.fi.bcm.business.template.model.Dimension dim = pey.getDimension();
			String entity = dim.getMemberEntityNumber();
			String memberKey = entity;
			if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
				memberKey = (entity + "_" + dim.getNumber()).toLowerCase(Locale.ENGLISH);
			}
			if (ctrlKey.equals(memberKey)) {
				dimensionId = dim.getId();
				List<MembProperty> cp = pey.getAllMembProperties();
				for (MembProperty mpy : cp) {
					if (filter == null) {
						filter = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), mpy.getId(),
								mpy.getNumber(), mpy.getScope(), true, getModelId()).buildFilterByScope();
					} else {
						filter.or(new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
								mpy.getId(), mpy.getNumber(), mpy.getScope(), true, getModelId()).buildFilterByScope());
					}
				}
			}
		}
		// No entry matched, so the method returns here without a permission filter.
		if (dimensionId == 0) {
			return filter;
		}
		// dimensionId holds the last matching entry's dimension, so the permission filter follows
		// that dimension.
		String dimNumber = MemberReader.getDimensionNumById(dimensionId);
		QFilter permFilter;
		// For the Entity dimension on the consolidated report process form under the new
		// permission version, only a model restriction is applied in place of member permissions.
		if("Entity".equals(dimNumber) && "bcm_cslreportprocess".equals(getView().getEntityId())
				&& ConfigServiceHelper.getBoolParam(modelId, "isNewPermVersion")) {
			permFilter = new QFilter("model", "=", getModelId());
		} else {
			permFilter = PermissionServiceImpl.getInstance(getModelId()).getReadOrWritePermFilter(dimensionId,
					DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id");
		}
		// Permission is ANDed onto the whole OR of ranges, so a member must be both in range and
		// readable or writable.
		filter = filter != null ? filter.and(permFilter) : permFilter;
		// The period tree is reduced to explicit ids: rows matching the filter are intersected
		// with the scenario's periods, e.g. query ids {1,2,3} and scenario ids {2,3,4} give id in
		// {2,3}.
		if (ctrlKey.equals("bcm_periodmembertree")) {
			Set<Long> pk = getPeriodMemberIds();
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_periodmembertree", "id", new QFilter[]{filter});
			Set<Long> pks = doc.stream().map(d -> (Long) d.getLong("id")).collect(Collectors.toSet());
			pks.retainAll(pk);
			filter = new QFilter("id","in", pks);
		}
		return filter;

	}

	/**
	 * Walks up the parent chain from id through periodMembers, adding each id it finds into
	 * allParent; it stops at a parent.id of 0 or at an id missing from the map, and the map keys
	 * must be Long for get(id) to hit.
	 */
	private Set<Long> getAllParent(Map<Object, DynamicObject> periodMembers, Long id, Set<Long> allParent) {
		DynamicObject period = periodMembers.get(id);
		if (period != null) {
			allParent.add(period.getLong("id"));
			if (period.getLong("parent.id") != 0L) {
				Set<Long> all = getAllParent(periodMembers, period.getLong("parent.id"), allParent);
				// The recursive call fills the same set, so addAll adds nothing new here.
				allParent.addAll(all);
			}
			return allParent;
		} else {
			return allParent;
		}
	}

	/**
	 * Returns the period ids linked to the current scenario, minus adjustment periods of other
	 * years.
	 */
	protected Set<Long> getPeriodMemberIds() {
		Set<Long> pk = new HashSet<>(16);
		DynamicObjectCollection col = null;
		try {
			Object obj = getModel().getValue("bcm_scenemembertree");
			// This exception is caught by the catch below, so an empty scenario control also falls
			// through to loading the scenario by the report's scenario id.
			if (null == obj) {
				throw new KDBizException(
						ResManager.loadKDString("请选择“情景”。", "AbstractMultiReportPlugin_149", "fi-bcm-formplugin"));
			}
			col = (DynamicObjectCollection) ((DynamicObject) obj).get("sceneperiod");
		} catch (Exception e) {
			// The fallback depends on the common report params holding a SCENARIO id; the scenario
			// is loaded to read its sceneperiod collection.
			Long id = LongUtil.toLong(getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
			col = (DynamicObjectCollection) BusinessDataServiceHelper
					.loadSingle("bcm_scenemembertree", "id,sceneperiod", new QFBuilder("id", "=", id).toArray())
					.get("sceneperiod");
		}
				// sceneperiod is a multi-basedata collection; each row's fbasedataid holds the
				// period member.
				col.forEach(item -> {
						pk.add(item.getDynamicObject("fbasedataid").getLong("id"));
				});
		QFilter qFilter = new QFilter("id", "in", pk);
		DynamicObjectCollection coll = QueryServiceHelper.query("bcm_periodmembertree", "id,number,isadjust,useyear", qFilter.toArray());

		// 过滤掉不属于当前年度的调整期
		String year = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR);
		// The match is a substring test on useyear, so an adjustment period stays when its useyear
		// text contains the current year number anywhere.
		if (StringUtils.isNotEmpty(year)) {
			coll.removeIf(m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(year));
		}

		// When no period rows come back, pk keeps the raw scenario ids rather than an empty set.
		if (!coll.isEmpty()) {
			pk.clear();
			coll.forEach(item -> pk.add(item.getLong("id")));
		}

		return pk;
	}


	/**
	 * Returns the display name of the page or page-property dimension behind ctrlKey, or null;
	 * filter entries are not searched.
	 */
	private String getDimName(String ctrlKey) {
		String simp = null;
		if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
			// Offset 26 is the length of bcm_userdefinedmembertree plus the underscore, so
			// bcm_userdefinedmembertree_ud1 yields ud1, compared with the lowercased dimension
			// number.
			simp = ctrlKey.substring(26);
			ctrlKey = "bcm_userdefinedmembertree";
		}
		List<PageDimensionEntry> pe = getTemplateModel().getPageDimensionEntries();
		for (PageDimensionEntry pey : pe) {
			if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
				if (simp == null) {
					return pey.getDimension().getName();
				}
				if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
					return pey.getDimension().getName();
				}
			}
		}
		List<PageDimPropEntry> pageprop = getTemplateModel().getPagePropEntries();
		for (PageDimPropEntry pey : pageprop) {
			if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
				if (simp == null) {
					return pey.getDimension().getName();
				}
				if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
					return pey.getDimension().getName();
				}
			}
		}

		return null;
	}

	protected void actionSaveNotFin() {
		// The postman must already be cached under notFinPostman before this action runs.
		ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(
				getPageCache().get("notFinPostman"));
		saveNotFinReport(pm);
		writeMultiLangLog(
				new OpNameMultiLangEnumBridge("保存", "AbstractMultiReportPlugin_142",
						"fi-bcm-formplugin", "save"),
				new OPDescMultiLangEnumBridge(
						"非财务信息保存成功。", "AbstractMultiReportPlugin_150", "fi-bcm-formplugin", new String[0]));
		getView().showSuccessNotification(
				ResManager.loadKDString("保存成功。", "AbstractMultiReportPlugin_151", "fi-bcm-formplugin"));
	}

	/**
	 * Creates or updates the report record for the postman's dimensions and links it to the saved
	 * non-financial text.
	 */
	private void saveNotFinReport(ReportPostmanByEntity pm) {
		DynamicObject record = queryNonFinReport(pm, false);
		// An existing record can be saved only while in the weaving or back status; any other
		// status shows a tip and saves nothing.
		if (record != null && !ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus"))
				&& !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
			this.getView().showTipNotification(ResManager.loadKDString("只有编制中或者打回状态的报表才可以保存。",
					"AbstractMultiReportPlugin_139", "fi-bcm-formplugin"));
			return;
		}
		boolean isExists = true;
		if (record == null) {
			isExists = false;
		}
		record = record == null ? ORM.create().newDynamicObject("bcm_reportentity") : record;
		record.set("model", pm.getModelPK());
		record.set("fyear", pm.getYearPK());
		record.set("period", pm.getPeriodPK());
		record.set("currency", fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
		record.set("entity", pm.getEntityPK(null));
		record.set("template", pm.getTemplatePK((Pair) pm.getPairs().get(0)));
		// Every save sets the status back to weaving, including records that were in the back
		// status.
		record.set("reportstatus", ReportStatusEnum.WEAVING.status());
		record.set("modifier", getUserId());
		record.set("modifytime", getCurrentSysTime());
		Long notFinRecordId = 0L;
		if (!isExists) {
			record.set("creator", getUserId());
			record.set("createtime", getCurrentSysTime());
		} else {
			// An existing record's linked text id is passed on so the same text row is updated in
			// place.
			notFinRecordId = record.getLong("nofin.id");
		}

		// The text is saved first, in its own transaction, because its id must be set on the
		// record before the record is written.
		notFinRecordId = saveNotFinContent(pm, notFinRecordId);
		record.set("nofin", notFinRecordId);

		// Saving the record and syncing the task status share one transaction; any throwable marks
		// it for rollback and is rethrown as KDBizException with the original message.
		try (TXHandle tx = TX.required()) {
			try {
				BusinessDataWriter.save(record.getDataEntityType(), new Object[]{record});
				//同步汇报任务状态
				MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[]{record}, false);
			} catch (Throwable e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}

	}

	/**
	 * An id of 0 creates a new text row with the report's dimension fields; otherwise the existing
	 * row is loaded and only its text is replaced.
	 */
	private Long saveNotFinContent(ReportPostmanByEntity pm, long notFinRecordId) {
		DynamicObject dot = null;
		if (notFinRecordId == 0L) {
			dot = BusinessDataServiceHelper.newDynamicObject("bcm_nofinancialentity");
			dot.set("model", pm.getModelPK());
			dot.set("year", pm.getYearPK());
			dot.set("period", pm.getPeriodPK());
			dot.set("currency", fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
			dot.set("entity", pm.getEntityPK(null));
			dot.set("template", pm.getTemplatePK((Pair) pm.getPairs().get(0)));
		} else {
			dot = BusinessDataServiceHelper.loadSingle(notFinRecordId, "bcm_nofinancialentity");
		}
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		// The rich text comes from the client view state notfininfo, so the client must have
		// pushed that state before the save.
		String content = (String) proxy.getViewState("notfininfo");
		dot.set("text", content);

		try (TXHandle tx = TX.required()) {
			BusinessDataWriter.save(dot.getDataEntityType(), new Object[]{dot});
		}

		// For a new row the id is read after the save, which is what gives it a value.
		return dot.getLong("id");

	}

	/**
	 * 查询非财务报表
	 */
	private DynamicObject queryNonFinReport(ReportPostmanByEntity pm, boolean isOnlyQueryTextField) {
		QFilter entFilter = new QFilter("entity.id", "=", pm.getEntityPK(null));
		// The currency is converted the same way as on save, so the lookup matches what
		// saveNotFinReport stored.
		QFilter currFilter = new QFilter("currency.id", "=",
				fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
		QFilter yearFilter = new QFilter("fyear.id", "=", pm.getYearPK());
		QFilter periodFilter = new QFilter("period.id", "=", pm.getPeriodPK());
		QFilter modelFilter = new QFilter("model.id", "=", pm.getModelPK());
		QFilter templateFilter = new QFilter("template.id", "=", pm.getTemplatePK((Pair) pm.getPairs().get(0)));

		// queryOne yields a lightweight row with only the id and the linked text; when no report
		// matches it is null.
		DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "id,nofin.text", new QFilter[]{
				entFilter, currFilter, yearFilter, periodFilter, modelFilter, templateFilter });
		// 如果不是只查询非财务更新内容，那么把这个单据对象整个返回
		if (!isOnlyQueryTextField && report != null) {
			// The save path needs a full, writable object, so the report is reloaded by id; the
			// text-only path keeps the lightweight row.
			report = BusinessDataServiceHelper.loadSingle(report.get("id"), "bcm_reportentity");
		}
		return report;
	}

	/**
	 * 与非财务逻辑相关
	 */
	public List<ComponentInfo> getNotFinInfoByPostman(ReportPostmanByEntity pm) {
		// Always returns exactly one rich-text component, filled with an empty string when no
		// report exists yet.
		List<ComponentInfo> components = new ArrayList<ComponentInfo>();
		DynamicObject report = queryNonFinReport(pm, true);
		ComponentInfo component = new ComponentInfo("notfininfo", ResManager.loadKDString("非财务信息", "AbstractMultiReportPlugin_152", "fi-bcm-formplugin"),
				MultiTabReportProcess4TaskPlugin.ComponentType.RICHTXT, report == null ? "" : report.getString("nofin.text"));
		components.add(component);
		return components;
	}

	/**
	 * 超链接事件。
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// Only delegates to the parent handler; nothing is added here.
		super.hyperLinkClick(event);

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Parent handling runs first for every action id, before any case below.
		super.closedCallBack(evt);

		String actionId = evt.getActionId();
		Object data = evt.getReturnData();
		// Stays false for cellF7 and is set true only for pasteFloat, so both cases share
		// f7CallBack and differ only in this flag.
		boolean byrowkey = false;
		String opName = "";
		switch (actionId) {
		case "bcm_confirm": {// 系统数据采集
			Object rdata = evt.getReturnData();
			// A null or empty return only queues the collection: one record is built from the
			// template, the model and the current dimension ids, then saved with status TOEXCUTE,
			// and nothing is recalculated on screen.
			if (rdata == null || !StringUtils.isNotEmpty(String.valueOf(rdata))) {
				List<DynamicObject> dataCollectList = new ArrayList<>();
				Map<String,Object> ids = getCurrentReportCommonParam4StringKey("id");
				dataCollectList.add(DataCollectUtil.assemDataCollect(getTemplateId(), getModelId(),ids,String.valueOf(DataCollectRecordEnum.TOEXCUTE.getIndex())));
				kd.fi.bcm.business.util.DataCollectUtil.saveDataCollects(dataCollectList);
				break;
			}
			// Any other return must be a DataCollectModel, otherwise this cast fails.
			DataCollectModel msg = (DataCollectModel) evt.getReturnData();
			// When the collection involved dimensions, the refresh business rule runs and the
			// whole report is reloaded; otherwise only formula values are patched into the spread
			// model and sent to the client.
			if (msg.isHasDim()) {
				execBizRule(ExecBizRuleActionEnum.REFRESH.getValue(), false);
				this.refreshReport();
				this.updateClientSpreadValues();
			}else{
				DataCollectUtil.updataFormulaValue(this.getSpreadModel(),msg,this.getClientViewProxy(),this.getSpreadKey(),this.getCurrentTabModel().getSpreadJson());
				refreshClientRptValue();
			}
			// Both branches end by showing the returned message and saving the spread JSON.
			this.showCalculateTips(msg.getMsg());
			this.invokeSaveSpreadJsonAfterCalculate();
			break;
		}
		case "convert_confirm": {
			if (data == null) {
				break;
			}

			// Model, entity, year, period and scenario are paired as (id, number) to build the
			// conversion context; id values are cast to Long and number values to String.
			Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id");
			Map<DimTypesEnum, Object> numparam = this.getCurrentReportCommonParam("number");

			Pair<Long, String> model = Pair.onePair(getModelId(), getModelNumber());
			Pair<Long, String> entity = Pair.onePair((Long) idparam.get(DimTypesEnum.ENTITY),
					(String) numparam.get(DimTypesEnum.ENTITY));
			Pair<Long, String> fy = Pair.onePair((Long) idparam.get(DimTypesEnum.YEAR),
					(String) numparam.get(DimTypesEnum.YEAR));
			Pair<Long, String> period = Pair.onePair((Long) idparam.get(DimTypesEnum.PERIOD),
					(String) numparam.get(DimTypesEnum.PERIOD));
			Pair<Long, String> scene = Pair.onePair((Long) idparam.get(DimTypesEnum.SCENARIO),
					(String) numparam.get(DimTypesEnum.SCENARIO));

			ReportConvertParam convertParam = (ReportConvertParam) data;
			List<Pair<Long, String>> cvtPaths = convertParam.getCvtPath();

			// The chosen conversion path is narrowed to the current entity, year and period before
			// use.
			cvtPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, fy.p1, period.p1);

			// A two-step path whose steps carry the same number leaves nothing to convert, so the
			// method returns and also skips the unit display at the end.
			if (cvtPaths.size() == 2 && cvtPaths.get(0).p2.equals(cvtPaths.get(1).p2)) {
				return;
			}
			// Saved for the convertTaskCloseBack case, which reads it once and removes it.
			getPageCache().put("cvtPaths", ObjectSerialUtil.toByteSerialized(cvtPaths));
			ExecuteContext covertCtx = ReportMergeTaskHelper.getReportCovertContext(model, scene, fy, period, entity);
			covertCtx.setNowPaths(cvtPaths);
			covertCtx.setCvtScope(convertParam.getCvtScope());

			// For a single-org conversion with no rate from the source to the target currency, the
			// user is asked to confirm; the context is parked under "covertctx" and no task is
			// created in this case.
			if (ConvertServiceHelper.isSingleOrgConvert(convertParam.getCvtScope())) {
				if (ConvertUtil.checkFromReportAndNoExchange(covertCtx)) {
					this.getView()
							.showConfirm(ResManager.loadKDString("没有维护折算前币种到折算币种的汇率，确认继续执行折算(业务规则)？",
									"ReportConvertPlugin_4", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
									new ConfirmCallBackListener("confirm_continuebizrule", this));
					getPageCache().putBigObject("covertctx", ObjectSerialUtil.toByteSerialized(covertCtx));
					break;
				}
			}

			// In every other case the conversion task is created at once from the prepared
			// context.
			ReportMergeTaskHelper.createTask(this, covertCtx, "2");
			break;
		}
		case "convertTaskCloseBack": {
			if (data == null) {
				break;
			}
			// Read outside the try because the log title below needs the numbers even when the
			// refresh fails.
			Map<DimTypesEnum, Object> numparam1 = this.getCurrentReportCommonParam("number");
			try {
				Map<DimTypesEnum, Object> idparam1 = this.getCurrentReportCommonParam("id");

				// Any failure in this block, including a missing cached path, is logged and shown,
				// and the task result below is still reported.
				List<Pair<Long, String>> cvtPaths = (List<Pair<Long, String>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("cvtPaths"));
				getPageCache().remove("cvtPaths");
				// 当前币种为空，或与折算源币种不同且不是EC时刷新报表
				if (idparam1.get(DimTypesEnum.CURRENCY) == null ||
						(idparam1.get(DimTypesEnum.CURRENCY) != null &&
						!idparam1.get(DimTypesEnum.CURRENCY).equals(cvtPaths.get(0).p1) &&
						!"EC".equals(numparam1.get(DimTypesEnum.CURRENCY)))){
					this.refreshReport();
					this.updateClientSpreadValues();
				}

			} catch (Exception e) {
				log.error(e);
				getView().showMessage(e.getMessage());
			}
			// The task reports back as a JSON string under "taskinfo", whose "data" object carries
			// "success" and "msg".
			String taskInfoJson = (String) ((Map<String, Object>) data).get("taskinfo");
			JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
			String msg = taskInfo.getJSONObject("data").getString("msg");
			// For scenario SC, year FY, period P1 and entity E1 the title reads SC|FY|P1|E1.
			StringBuilder logTitle = new StringBuilder(
					String.format("%1$s|%2$s|%3$s|%4$s", numparam1.get(DimTypesEnum.SCENARIO),
							numparam1.get(DimTypesEnum.YEAR), numparam1.get(DimTypesEnum.PERIOD),
							numparam1.get(DimTypesEnum.ENTITY)));
			// Success shows a notification, failure shows the task message in a dialog, and both
			// write an operation log with the same title.
			if (taskInfo.getJSONObject("data").getBoolean("success")) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("折算成功。", "AbstractMultiReportPlugin_157", "fi-bcm-formplugin"));
				this.writeMultiLangLog(
						new OpNameMultiLangEnumBridge("折算", "AbstractMultiReportPlugin_155", "fi-bcm-formplugin", "convert"),
						new OPDescMultiLangEnumBridge("%s折算成功。", "AbstractMultiReportPlugin_154", "fi-bcm-formplugin",
								new String[] { logTitle.toString() }));

			} else {
				this.getView().showMessage(
						ResManager.loadKDString("折算存在问题", "AbstractMultiReportPlugin_153", "fi-bcm-formplugin"), msg,
						MessageTypes.Default);
				this.writeMultiLangLog(
						new OpNameMultiLangEnumBridge("折算", "AbstractMultiReportPlugin_155", "fi-bcm-formplugin", "convert"),
						new OPDescMultiLangEnumBridge("%s折算失败。", "AbstractMultiReportPlugin_156", "fi-bcm-formplugin",
								new String[] { logTitle.toString() }));
			}
			break;
		}
		case "pasteFloat":
			// The "processing" entry is removed before the paste result is handled as an F7 return
			// with the row-key flag set.
			getPageCache().remove("processing");
			byrowkey = true;
			f7CallBack(evt, byrowkey);
			
			break;
		case "cellF7":
			f7CallBack(evt, byrowkey);
			break;
		case "dimmemberadd":
			// Runs only when user-defined dimensions are flagged in the page cache; if neither the
			// field nor the cache holds the map, the method returns and skips the unit display.
			if (getPageCache().get("userdefineddim") != null) {
				List<String> userdefined = CellDataTypeUtil.getUserDefined(getModelId(),getPageCache());
				if (dimCacheInfo == null) {
					String serial = getPageCache().get("DataTypeAcctCacheKey");
					if (StringUtils.isEmpty(serial)) {
						return;
					}
					dimCacheInfo = (Map<String, DataTypeAcctCacheInfo>) deSerializedBytes(serial);
				}

				for (String dim : userdefined) {
					// Each user-defined dimension's entry is reset to null, and the whole map is
					// serialized back into the page cache.
					dimCacheInfo.put(dim, null);
				}
				getPageCache().put("DataTypeAcctCacheKey", toByteSerialized(dimCacheInfo));
			}
			break;
		case "carry_confirm":
			// 结转特殊处理
			ThreadCache.put("needCheckPerm", true);
			this.refreshReport();
			ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
			reportStyleHandle.statusControl(false, isWithCwp());
			this.updateClientSpreadValues();
			// A returned value is a serialized string, deserialized here into the success message.
			if (evt.getReturnData() != null) {
				getView().showSuccessNotification((String) ObjectSerialUtil.deSerializedBytes(evt.getReturnData().toString()));
			}
			break;
		case "bcm_tempformula_view":
			if (evt.getReturnData() == null) {
				return;
			}
			// The return is a row/column table of formulas; each one is written into the matching
			// cell of the effective sheet, then the model is cached so the change persists.
			@SuppressWarnings("unchecked")
			Table<Integer, Integer, String> formulas = (Table<Integer, Integer, String>) evt.getReturnData();
			formulas.cellSet().forEach(c -> getEffectiveSheet().getCell(c.getRowKey(), c.getColumnKey()).setFormula(c.getValue()));
			cacheSpreadModel();
			break;
		case "datacollect_callback":// 数据采集回调，后台已计算好值并刷到后端模型。1.需要刷新数据；2.保存
			// isCalStaging switches to staging mode: the save rule and
			// generateDataOfCurrPeriodOrYDT are skipped, and afterwards the sheet's staging
			// markers are handled instead of saving the spread JSON.
			boolean isCalStaging = ConfigServiceHelper.getBoolParam(getModelId(), "isCalStaging");
			// Progress is reset to 0 even when the method returns early just below.
			this.getPageCache().put("datacollect_progress", "0");
			if (StringUtil.isEmptyString(this.getPageCache().get("sm"))) {
				return;
			}
			// The background-computed spread model replaces the current one and is removed from
			// the cache so it is applied only once.
			this.spread = JsonSerializerUtil.toSpreadManager(this.getPageCache().get("sm"));
			this.getPageCache().remove("sm");
			if (getTemplateModel().isSaveByDim()) {// 需要保存
				ThreadCache.put("needCheckPerm", true);
				//保存临时数据，无需执行保存相关操作
				if(!isCalStaging){
					execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);
					this.generateDataOfCurrPeriodOrYDT();
				}
			} 
			this.refreshReport();
			this.updateClientSpreadValues();

			String succnums = this.getPageCache().get("succnums");
			String failnums = this.getPageCache().get("failnums");
			String tipnums  = this.getPageCache().get("tipnums");
			// Counts are joined with "!", so 5, 1 and 0 give "5!1!0"; a count absent from the
			// cache appears as "null".
			this.showCalculateTips(succnums + "!" + failnums + "!" + tipnums);
			this.writeDatacollectOpLog(succnums, failnums);
			this.setRefreshListFlag();
			
			if(isCalStaging){
				//写临时数据进缓存
				if(getEffectiveSheet().getUserObject().containsKey("cic")){
					this.setModified(true);
					getEffectiveSheet().getUserObject().remove("cic");
					cacheSpreadModel();
				}
				//临时数据页签显示
				if(getEffectiveSheet().getUserObject().containsKey("cri")){
					long reportid = (long) getEffectiveSheet().getUserObject().get("cri");
					Map<String,Long> filterMap = commonFilterMap();					
					DynamicObject record = queryReportRecord(filterMap, "modifytime");
					if (record != null) {
						this.getCurrentReportTabInfo().setReportListModifier(this.getUserId());
						this.getCurrentReportTabInfo().setReportListModifytime(record.getDate("modifytime"));
						this.getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
						this.getCurrentReportTabInfo().setReportListInfo("report", reportid);
						this.getCurrentReportTabInfo().setReportId(reportid);
						cacherReportTabManager();
					}
					getEffectiveSheet().getUserObject().remove("cri");
					cacheSpreadModel();
				}
				// Staging mode stops here, so invokeSaveSpreadJsonAfterCalculate runs only on the
				// normal path.
				break;
			}
			this.invokeSaveSpreadJsonAfterCalculate();
			break;

		case "bcm_celldifference":// 单元格比较
			if (evt.getReturnData() != null) {
				// The return is a serialized tuple of cell maps with keys r, c and v, a spread
				// manager, and a direction string read from p3.
				Tuple<List<Map<String, Object>>, SpreadManager, String> result = (Tuple<List<Map<String, Object>>, SpreadManager, String>) ObjectSerialUtil
						.deSerializedBytes((String) evt.getReturnData());
				String p3 = result.p3;
				List<Map<String, Object>> maps = result.p1;
				String tips = null;
				// "newentry" writes the values into the server-side cells and clears each cell's
				// change flag; "option" pushes the values to the client under the "report" spread
				// key; any other value shows no tip.
				if ("newentry".equals(p3)) {
					for (Map<String, Object> map : maps) {
						Cell cell = getEffectiveSheet().getCell(Integer.parseInt(map.get("r").toString()), Integer.parseInt(map.get("c").toString()));
						cell.setValue(map.get("v"));
						cell.setChangeVal(false);
					}
					cacheSpreadModel();
					tips = ResManager.loadKDString("单元格值前端同步后台成功。", "MultiViewTemplateProcess_120", "fi-bcm-formplugin");
				}
				if ("option".equals(p3)) {
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),"report",maps);
					tips = ResManager.loadKDString("单元格值后台同步前端成功。", "MultiViewTemplateProcess_119", "fi-bcm-formplugin");
				}
				if (StringUtils.isNotEmpty(tips)) {
					getView().showTipNotification(tips);
				}
			}
			break;
		case "commit_callback":
			if (data != null) {
				// The operation name is cached, then the report is committed, and the list flag,
				// status bar and spread style are refreshed.
				opName = ResManager.loadKDString("上报", "AbstractMultiReportPlugin_75", "fi-bcm-formplugin");
				getPageCache().put("opName", opName);
				actionCommitReport("btn_commit", (Map<String, String>) data);
				setRefreshListFlag();
				setReportStausBar(null);
				controlSpreadStyle(null);
			}
			break;
		case "sendback_callback":
			if (data != null) {
				opName = ResManager.loadKDString("打回", "AbstractMultiReportPlugin_77", "fi-bcm-formplugin");
				getPageCache().put("opName", opName);
				actionBackReport("btn_back", (Map<String, String>) data);
				setRefreshListFlag();
				setReportStausBar(null);
				// Sending back reopens the sheet: the lock flag becomes "false", the effective
				// sheet is unlocked on the client, and the data collect button is enabled.
				getPageCache().put(NOT_UNIT_SHEET_LOCK, "false");
				SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
				controlSpreadStyle(null);
				setRPTEnable(true, "btn_datacollect");
			}
			break;
		case "chkTask":
			try {
				if (data == null) {
					break;
				}
				Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
				Object yearNum = map.get(DimTypesEnum.YEAR);
				Object periodNum = map.get(DimTypesEnum.PERIOD);
				Object orgNum = map.get(DimTypesEnum.ENTITY);
				Object tempNum = this.getTemplateModel().getNumber();
				
				String taskInfoJson = (String) ((Map<String, Object>) data).get("taskinfo");
				JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
				JSONObject custData = taskInfo.getJSONObject("data");
				// An errorMsg in the task data is a serialized string shown as an error, and the
				// method returns without the unit display step.
				if (custData.get("errorMsg") != null) {
					this.getView().showErrorNotification(
							(String) ObjectSerialUtil.deSerializedBytes(custData.getString("errorMsg")));
					return;
				}
				// The result enum is serialized as well; its string form is cached under
				// "chkresult" for later reads.
				CheckResultenum rs = (CheckResultenum) ObjectSerialUtil.deSerializedBytes((String) custData.get("result"));
				this.getPageCache().put("chkresult", rs.toString());
				if (rs == CheckResultenum.SUCCESS) {
					this.getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.SUCCESS.getIndex());
					this.getView().showSuccessNotification(
							ResManager.loadKDString("勾稽检查通过。", "AbstractMultiReportPlugin_175", "fi-bcm-formplugin"), 2000);
					this.writeMultiLangLog(new OpNameMultiLangEnumBridge("勾稽检查", "AbstractMultiReportPlugin_176","fi-bcm-formplugin","check"), 
							new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s 勾稽检查成功。","AbstractMultiReportPlugin_177","fi-bcm-formplugin", 
									OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] {yearNum,periodNum,orgNum,tempNum})));
				} else if (rs == CheckResultenum.FAIL) {
					this.getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.FAIL.getIndex());
					this.getView().showTipNotification(ResManager.loadKDString("勾稽检查不通过，请查看检验报告。","AbstractMultiReportPlugin_178", "fi-bcm-formplugin"), 2000);
					OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"),
							String.format(ResManager.loadKDString("“%1$s %2$s”勾稽检查不通过。","AbstractMultiReportPlugin_179", "fi-bcm-formplugin"), yearNum, periodNum), getModelId());
				} else if(rs == CheckResultenum.REMIND){
					// REMIND stores the SUCCESS index in the list info, matching the tip that
					// weak-check failures do not block reporting.
					this.getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.SUCCESS.getIndex());
					this.getView().showTipNotification(ResManager.loadKDString("存在弱校验不通过，不影响上报。","AbstractMultiReportPlugin_190", "fi-bcm-formplugin"), 2000);
					OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"),
							String.format(ResManager.loadKDString("“%1$s”“%2$s”“%3$s”“%4$s”勾稽检查完成。","AbstractMultiReportPlugin_181", "fi-bcm-formplugin"), yearNum, periodNum,orgNum,tempNum), getModelId());
				} else if(rs == CheckResultenum.NOFORMULA){
					this.getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.NOFORMULA.getIndex());
					this.getView().showTipNotification(ResManager.loadKDString("请设置勾稽检查公式。","AbstractMultiReportPlugin_191", "fi-bcm-formplugin"), 2000);
					OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"),
							String.format(ResManager.loadKDString("“%1$s”“%2$s”“%3$s”“%4$s”勾稽检查完成。","AbstractMultiReportPlugin_181", "fi-bcm-formplugin"), yearNum, periodNum,orgNum,tempNum), getModelId());
				}
			} catch (Exception e) {
				// Any failure in the check callback is only logged, and no message is shown to the
				// user.
				log.error(e);
			}
			break;
		case "bcm_confirm_getdata":
			// Data clearing after the confirm is handed to DataCollectUtil, with
			// invokeDataCollectEvent passed as the follow-up action.
			DataCollectUtil.datacollectAfterConfirmClearData(evt.getReturnData(), getPageCache(), () -> invokeDataCollectEvent());
			break;
		default:
			break;
		}

		// A non-zero report unit triggers the unit display refresh, and the cases that returned
		// early never reach it.
		if (this.getReportUnitInfo() != 0) {
			changeDataUnitDisplay();
		}
	}

	/**
	 * Writes a log only for the bcm_report_list entity; the counts arrive as ready-made strings
	 * and are placed after the year, period, org name and template number and name.
	 */
	public void writeDatacollectOpLog(String succnums, String failnums) {
		String entityNumber = getEntityNumber();
		if (StringUtils.isNotEmpty(entityNumber) && "bcm_report_list".equals(entityNumber)) {


			// 数据采集日志
			String bizEntityNumber = "bcm_report_list";
			// The org name comes from the "name" form of the common parameters and the year and
			// period from the "number" form; each call returns one representation keyed by
			// dimension type.
			String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
			Map<DimTypesEnum, Object> commonParam = getCurrentReportCommonParam("number");
			String yearNum = (String) commonParam.get(DimTypesEnum.YEAR);
			String periodNum = (String) commonParam.get(DimTypesEnum.PERIOD);
			TemplateModel templateModel = this.getTemplateModel();
			String templateNumber = templateModel.getNumber();
			String templateName = templateModel.getName();

			String logs = String.format(
					ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s ,%6$s%7$s%8$s条,%9$s%10$s条", "AbstractMultiReportPlugin_205",
							"fi-bcm-formplugin", new Object[0]),
					yearNum, periodNum, orgName, templateNumber, templateName, OpItemEnum.DATACOLLECT.getName(),
					ResultStatusEnum.SUCCESS.getName(), succnums, ResultStatusEnum.FAIL.getName(), failnums);
			OperationLogUtil.writeOperationLog(OpItemEnum.DATACOLLECT.getName(), logs, Long.valueOf(modelId), bizEntityNumber);
		}
	}

	private void f7CallBack(ClosedCallBackEvent evt, boolean byrowkey) {
		// No return data means the F7 was closed without a choice, so the pending paste position
		// is dropped and cannot steer a later F7.
		if (evt.getReturnData() == null) {
			this.getPageCache().remove("pasteindex");
			return;
		}
		Object result = evt.getReturnData();
		fillF7callBack(byrowkey, result);

	}

	private void fillF7callBack(boolean byrowkey, Object result) {
		// An empty selection is handled the same way as a cancel.
		if ((result instanceof ListSelectedRowCollection) && ((ListSelectedRowCollection) result).isEmpty()) {
			this.getPageCache().remove("pasteindex");
			return;
		}
		// Both handlers return the member numbers a cell held before it was overwritten;
		// controlFloatStyle takes them together with the range the selection covers.
		List<String> numbers = dealExtCellF7CallBack(result, byrowkey);
		numbers.addAll(dealCellF7CallBack(result, byrowkey));

		if (updateenumindex != null) {
			// The enum and style refresh runs only when the F7 cell sits in a float position; if
			// ps is null nothing more is sent to the client.
			PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), this.getF7SelectRow(),
					this.getF7SelectCol());
			if (ps != null) {
				FloatLogicImpl.UpdateEnumByindex(this, updateenumindex, ps.getAreaRange());
				controlFloatStyle(numbers,
						FloatLogicImpl.getRangeForF7Back(getSpreadModel(), getSpreadSelector(), result));
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), getSpreadKey(), commands);
			}
		}

	}

	/**
	 * First half of the save: the client sends its spread JSON back through invokeAction, which
	 * names saveSpreadJsonAfterCalculate as the method to run.
	 */
	public void invokeSaveSpreadJsonAfterCalculate() {
		Map<String, String> params = new HashMap<>(3);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "saveSpreadJsonAfterCalculate");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
	}


	public void saveSpreadJsonAfterCalculate(String json) {
		DynamicObject record = null;
		// An existing report record is looked up only when it will be referenced; otherwise
		// saveReportRecord gets null.
		if (willBeReferenceReportRecord()) {
			record = queryReportRecord(commonFilterMap());
		}
		saveReportRecord(json, record);
		isCacheSpreadModel = true;

		String areaPrefix = "bar_txtfloat";
		// The hide settings for text floats and null-or-zero floats are read per model (default
		// false) and applied again after each save.
		if (TemplateFloatUtil.isTrue("isHideText", false, getApplicationType(), String.valueOf(getModelId()))) {
			FloatLogicImpl.hideArea(this.getSpreadModel(), areaPrefix, this.getClientViewProxy(), false);
		}
		areaPrefix = "bar_nullzerofloat";
		if (TemplateFloatUtil.isTrue("isHideNullOrZero", false, getApplicationType(), String.valueOf(getModelId()))) {
			FloatLogicImpl.hideArea(this.getSpreadModel(), areaPrefix, this.getClientViewProxy(), false);
		}

		updateReportStatusToMainPage();

	}

	protected void showCalculateTips(Object rdata) {
		// rdata reads as "success!fail!tip" counts; "0!0!0" means no fetch rule ran, so only a tip
		// is shown and no dialog.
		if ("0!0!0".equals(String.valueOf(rdata))) {
			this.getView().showTipNotification(ResManager.loadKDString("没有需要进行公式取数的取数规则。", "AbstractMultiReportPlugin_159", "fi-bcm-formplugin", new Object[0]));
		} else {
			List<MessageBoxLink> msgLinkList = new ArrayList<>();
			// The "clickthis" link, together with the "datacollectlog" confirm callback below,
			// lets the user open the collection failure log from the dialog.
			MessageBoxLink msgLink = new MessageBoxLink();
			msgLink.setText(ResManager.loadKDString("点击此处", "AbstractMultiReportPlugin_160", "fi-bcm-formplugin", new Object[0]));
			msgLink.setValue("clickthis");
			msgLinkList.add(msgLink);

			String msg = setCollectTipMessage(rdata);

			ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
			reportStyleHandle.statusControl(false, isWithCwp());

			this.getView().showConfirm(msg, msgLinkList, MessageBoxOptions.OK, ConfirmTypes.Wait,
					new ConfirmCallBackListener("datacollectlog", this));
		}

	}

	/**
	 * Splits rdata on "!", and the tip count may be absent. For example, "0!2!1" gives the error
	 * message with 2 errors and 1 tip; "5!0!0" gives the plain success message; "3!1" gives
	 * success 3, errors 1, tips 0 and falls into the mixed message.
	 */
	private String setCollectTipMessage(Object rdata) {
		String[] split = String.valueOf(rdata).split("!");
		int successSum = Integer.parseInt(split[0]);
		int failSum = Integer.parseInt(split[1]);
		int tipSum = 0;
		if (split.length == 3) {
			tipSum = Integer.parseInt(split[2]);
		}
		String reportName = getTemplateModel().getName();
		String msg = "";
		// Zero successes with any error or tip uses the error form; only successes and nothing
		// else uses the short form; every other mix uses the full count form.
		if (successSum == 0 && (failSum != 0 || tipSum != 0)) {
			msg = String.format(ResManager.loadKDString("%1$s公式取数错误%2$s条，提示信息%3$s条，%4$s查看采集失败日志。", "AbstractMultiReportPlugin_161",
					"fi-bcm-formplugin", new Object[0]), reportName, failSum, tipSum, "#{0}");
		} else if (failSum == 0 && successSum != 0 && tipSum == 0) {
			msg = String.format(
					ResManager.loadKDString("%s公式取数成功。", "AbstractMultiReportPlugin_164", "fi-bcm-formplugin", new Object[0]),
					reportName);
		} else {
			msg = String.format(ResManager.loadKDString("%1$s公式取数成功%2$s条，错误%3$s条，提示信息%4$s条，%5$s查看采集失败日志。",
					"AbstractMultiReportPlugin_165", "fi-bcm-formplugin", new Object[0]), reportName, successSum,
					failSum, tipSum, "#{0}");
		}

		return msg;
	}

	@Override
	protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
	}

	@Override
	protected Pair<Long, String> getCurrentOrgInfo() {
		Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numbers = this.getCurrentReportCommonParam("number");
		return Pair.onePair(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()),
				numbers.get(DimTypesEnum.ENTITY).toString());
	}

	public long getCurrentOrgId() {
		Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
		return Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString());
	}

	@Override
	public Set<Long> unionPermEntityIds() {
		Set<Long> entityIds = new HashSet<>();
		Pair<Long, String> currentOrgInfo = getCurrentOrgInfo();
		entityIds.add(currentOrgInfo.p1);
		return entityIds;
	}

	@Override
	public Pair<Long, String> getRealOrgInfo() {
		return super.getRealOrgInfo();
	}

	protected void buildBlankPanel(String nodeId) {
	}
	
    @Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
        // Intercompany lists are sorted by longnumber. Currency lists get showCurrencyOC added to
        // any customData they already carry, and a new JSON object is made when there is none.
        if(event.getFormShowParameter() instanceof ListShowParameter){
            ListShowParameter la=(ListShowParameter)event.getFormShowParameter();
            if(DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(la.getBillFormId())){
                la.getListFilterParameter().setOrderBy("longnumber");
            }
            else if(DimEntityNumEnum.CURRENCY.getEntityNum().equals(la.getBillFormId())){
            	 JSONObject customParamJson = (JSONObject) la.getCustomParam("customData");
            	 if (customParamJson == null) {
					customParamJson = new JSONObject();
				}
            	 customParamJson.put("showCurrencyOC", "true");
            	 la.setCustomParam("customData",customParamJson);
            }
        }
        
		// Every F7 opened from the report, list or not, returns through the "cellF7" close
		// callback.
		event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "cellF7"));
	}
	
	private List<String> dealCellF7CallBack(Object result, boolean byrowkey) {
		List<String> numbers = new ArrayList<>(10);
		int insertcol = this.getF7SelectCol();
		int insertrow = this.getF7SelectRow();
		// A pending paste index replaces the insert row when the float direction is horizontal, or
		// the insert column otherwise. For example, "12" with horizontal direction gives insertrow
		// 12 and keeps the F7 column.
		String pasteindex = this.getPageCache().get("pasteindex");
		if (pasteindex != null) {
			if (FloatLogicImpl.isDirectHoriz(this.getPageCache())) {
				insertrow = Integer.parseInt(pasteindex);
			} else {
				insertcol = Integer.parseInt(pasteindex);
			}
			this.getPageCache().remove("pasteindex");
		}
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(this.getSpreadModel(),
				insertrow, insertcol);
		PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil.findFloatDisplayPattern(this.getSpreadModel(),
				this.getF7SelectRow(), this.getF7SelectCol());
		// Zero means no display pattern, so pattern constants map to 1, 2 and so on.
		int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
		BasePointInfo baseinfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(this.getSpreadModel(),
				this.getF7SelectRow(), this.getF7SelectCol());
		PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(this.getSpreadModel(), this.getF7SelectRow(),
				this.getF7SelectCol());

		List<Map<String, Object>> cellValues = new ArrayList<>();

		Map<String, Map<String, Map<String, String>>> membMsgResult = null;
		// A single DynamicObject result is wrapped as a one-row collection keyed by its memberid,
		// so both result shapes take the same path below.
		if (result instanceof DynamicObject) {
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			rows.add(new ListSelectedRow(((DynamicObject) result).get("memberid")));
			result = rows;
		}
		if (result == null) {
			return numbers;
		}
		// All selected ids are gathered up front for the bulk member-message lookup further down.
		List<Long> ids = new ArrayList<>();
		((ListSelectedRowCollection) result).forEach(e -> {
			ids.add((Long) e.getPrimaryKeyValue());
		});

		if (result instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
			List<IDimMember> members = new ArrayList<>(10);
			if (coll.isEmpty()) {
				return null;
			}
			if (innerInfo.length == 1) {// 只有一个的明细节点时，可以一个框选择多个值
				BasePointInnerLineInfo info = innerInfo[0];
				int startindex;
				if (baseinfo.isDirectHoriz()) {
					startindex = this.getF7SelectCol();
				} else {
					startindex = this.getF7SelectRow();
				}
				// Makes room for extra members along the float direction. For example, with 4
				// members picked and isRev false, 3 ranks are inserted because the first member
				// reuses the F7 cell; with isRev true, 4 are inserted.
				if (coll.size() > 1) {
					this.insertRank(startindex, coll.size() - (AutoFloatLogicImpl.isRev ? 0 : 1), baseinfo.getDynaRange(),
							baseinfo.isDirectHoriz(), AutoFloatLogicImpl.isRev, false);
				}
				String dimNum = info.getDimension().getNumber();
				// The dimension row is cached in ThreadCache under its number, so repeated fills
				// in the same thread query it once.
				DynamicObject dimendion = (DynamicObject) ThreadCache.get(dimNum,
						() -> QueryServiceHelper.queryOne("bcm_dimension", "name,number",
								new QFilter[] { new QFilter("model", "=", getModelId()),
										new QFilter("number", "=", dimNum) }));
				boolean isOrg = SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNum);

				Map<Long, String> id2Names = new HashMap<>(16);
				if (isOrg) {
					// Fills id2Names, which supplies org display names below in place of the tree
					// node name.
					filterOrgOfColls(coll, id2Names);
				}
				for (int i = 0; i < coll.size(); i++) {
					String idkey = coll.get(i).getPrimaryKeyValue() + "";
					// Rows whose key is 0 are skipped and put nothing in a cell.
					if ("0".equals(idkey)) {
						continue;
					}
					members.clear();
					int row = insertrow;
					int col = insertcol;
					// With byrowkey, the selected row's rowKey is used as the absolute column or
					// row; otherwise member i is placed i steps from the insert position. For
					// example, insertrow 10, vertical direction and i = 2 give row 12.
					if (baseinfo.isDirectHoriz()) {// 横向
						if (byrowkey) {
							col = coll.get(i).getRowKey();
						} else {
							col += i;
						}
					} else {// 纵向
						if (byrowkey) {
							row = coll.get(i).getRowKey();
						} else {
							row += i;
						}
					}
					Cell cell = this.getEffectiveSheet().getCell(row, col);
					// The cell's old member numbers are recorded before it is cleared, so the
					// caller can adjust float style for them.
					List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
					if (memberFromUserObject != null) {
						for (IDimMember m : memberFromUserObject) {
							if (m != null) {
								numbers.add(m.getNumber());
							}
						}
					}
					collectNeedToClearCell(baseinfo.isDirectHoriz(), ps, row, col);// 取消勾选后的清空
					IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
					// 清空单元格原有成员
					cell.clearMembersOfUserObject();
					IDNumberTreeNode node = MemberReader.findMemberById(this.getModelNumber(),
							DimEntityNumEnum.getEntieyNumByNumber(dimNum), (Long) coll.get(i).getPrimaryKeyValue());
					// A member missing from the MemberReader cache is skipped.
					if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
						continue;
					}
					String simpleName = "";
					if (isOrg) {
						// Org simple names come from a thread-scoped map from number to simple
						// name. Other dimensions read a map from dimension number to member number
						// to attributes, filled once per dimension through ThreadCache, and take
						// its "simplename".
						Map<String, String> orgSimpleNameMap = EntityVersioningUtil.getNum2SimpleOnThread();
						if (orgSimpleNameMap != null && orgSimpleNameMap.containsKey(node.getNumber())) {
							simpleName = orgSimpleNameMap.get(node.getNumber());
						}
					} else {// 调用接口获取成员信息
						if (membMsgResult == null) {
							membMsgResult = (Map<String, Map<String, Map<String, String>>>) ThreadCache.get(
									"dealCellF7CallBack_msg" + dimNum,
									() -> FloatLogicImpl.collectMemMsg(dimNum, ids, modelId));
						}
						// 取成员简称
						Map<String, Map<String, String>> mems = membMsgResult.get(dimNum);
						if (mems != null && mems.size() > 0) {
							Map<String, String> membermsg = mems.get(node.getNumber());
							if (membermsg == null) {
								simpleName = "";
							} else {
								simpleName = membermsg.get("simplename");
							}
						}
					}
					// For orgs, the name from id2Names is preferred; the node name is the
					// fallback.
					String name = isOrg && id2Names.get(node.getId()) != null ? id2Names.get(node.getId())
							: node.getName();
					IDimMember member = new DimMember(name, node.getNumber(), simpleName, dimension);
					// Entity members also carry the parent-son number of their node.
					if (DimTypesEnum.ENTITY.getNumber().equals(dimNum) && node.getParent() != null) {
						member.setPar_SonNum(node.getParent_SonNumber());
					}
					members.add(member);
					// members was cleared at the top of the loop, so each cell gets exactly one
					// member here.
					cell.addDims2UserObject(members);
					// The cell value is only queued in cellValues here; it is sent to the client
					// in one batch at the end.
					collectupdateCellValues(row, col, ordinal, cellValues);
					cacheOrgNum();
					setMsgBack2Cell(row, col, null, false, true);
					updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(), this.getPageCache(),
							updateenumindex);
				}
			} else {// 多个维度的成员一起填入同一个单元格
				// Several dimensions fill one cell: selected row i supplies the member for inner
				// line i. Lines that are not seq, hidden or floated are skipped, but i still
				// advances, so the two indexes stay aligned.
				for (int i = 0; i < innerInfo.length; i++) {
					BasePointInnerLineInfo lineInfo = innerInfo[i];
					String dimNum = lineInfo.getDimension().getNumber();
					if (!(lineInfo.isSeq() || lineInfo.isIshide() || lineInfo.isFloated())) {
						continue;
					}
					DynamicObject dimendion = (DynamicObject) ThreadCache.get(dimNum,
							() -> QueryServiceHelper.queryOne("bcm_dimension", "name,number",
									new QFilter[] { new QFilter("model", "=", getModelId()),
											new QFilter("number", "=", dimNum) }));
					IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
					// 填充cell
					IDNumberTreeNode node = MemberReader.findMemberById(this.getModelNumber(),
							DimEntityNumEnum.getEntieyNumByNumber(dimNum), (Long) coll.get(i).getPrimaryKeyValue());
					if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
						continue;
					}
					String simpleName = "";
					boolean isOrg = SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNum);
					Map<Long, String> id2Names = new HashMap<>(16);
					if (isOrg) {
						filterOrgOfColls(coll, id2Names);
						Map<String, String> orgSimpleNameMap = EntityVersioningUtil.getNum2SimpleOnThread();
						if (orgSimpleNameMap != null && orgSimpleNameMap.containsKey(node.getNumber())) {
							simpleName = orgSimpleNameMap.get(node.getNumber());
						}
					} else {// 调用接口获取成员信息
						if (membMsgResult == null) {
							membMsgResult = (Map<String, Map<String, Map<String, String>>>) ThreadCache.get(
									"dealCellF7CallBack_msg" + dimNum,
									() -> FloatLogicImpl.collectMemMsg(dimNum, ids, this.getModelId()));
						}
						// 取成员简称
						Map<String, Map<String, String>> mems = membMsgResult.get(dimension.getNumber());
						if (mems != null && mems.size() > 0) {
							Map<String, String> membermsg = mems.get(node.getNumber());
							if (membermsg == null) {
								simpleName = "";
							} else {
								simpleName = membermsg.get("simplename");
							}
						}
					}
					String name = isOrg && id2Names.get(node.getId()) != null ? id2Names.get(node.getId())
							: node.getName();
					IDimMember member = new DimMember(name, node.getNumber(), simpleName, dimension);
					if (DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber()) && node.getParent() != null) {
						member.setPar_SonNum(node.getParent_SonNumber());
					}
					members.add(member);
				}
				// All collected members replace what the F7 cell held and are sent to the client
				// right away, not through cellValues.
				if (!members.isEmpty()) {
					this.getEffectiveSheet().getCell(this.getF7SelectRow(), this.getF7SelectCol())
							.clearMembersOfUserObject();
					this.getEffectiveSheet().getCell(this.getF7SelectRow(), this.getF7SelectCol())
							.addDims2UserObject(members);
					invokeJsupdateCellValues(this.getF7SelectRow(), this.getF7SelectCol(), ordinal);
					this.setMsgBack2Cell(this.getF7SelectRow(), this.getF7SelectCol(), null, false, false);
					updateenumindex = FloatLogicImpl.addToUpdateEnumindex(this.getF7SelectRow(), this.getF7SelectCol(),
							this.getPageCache(), updateenumindex);
				}
			}

		}
		// The model is cached after the sheet changes, then the queued values go to the client in
		// a single call; in the multi-dimension branch that list stays empty.
		this.cacheSpreadModel();// 更改单元格值后更新缓存
		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report",
				Lists.newArrayList(cellValues));

		return numbers;
	}

    
    /**
     * Loads id, number and name of the selected entity members and keeps only those that pass the
     * merge-structure filter for the report's current scenario, year and period. The survivors go
     * into id2Names; when two rows share an id, the first name is kept. Nothing is queried when no
     * ids remain.
     */
    private void filterOrgOfColls(ListSelectedRowCollection coll, Map<Long, String> id2Names) {
        // Rows whose primary key equals the string "0" are dropped before the id set is built.
        Set<Long> ids = coll.stream().filter(x -> !"0".equals(x.getPrimaryKeyValue())).map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(ids)) {
            QFilter qf = new QFilter("id", "in", ids);
            String selectedFields = "id, number, name";
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", selectedFields, qf.toArray());
            // Scenario, year and period are read as ids from the report's common parameters and
            // give the context for the versioned organisation structure.
            Map<DimTypesEnum, Object> filterMap = getCurrentReportCommonParam("id");
            Long sceneId = (Long) filterMap.get(DimTypesEnum.SCENARIO);
            Long fyId = (Long) filterMap.get(DimTypesEnum.YEAR);
            Long periodId = (Long) filterMap.get(DimTypesEnum.PERIOD);

            FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneId, fyId, periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
            if (orgs.size() > 0) {
                id2Names.putAll(orgs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("name"), (k, v) -> k)));
            }

        }
    }
    
    /**
     * Writes the members chosen in a member-selection dialog into the extended (floating) cells at
     * the selected position and returns the member numbers those cells held before. It returns an
     * empty list when the selected cell is outside every area.
     */
    private List<String> dealExtCellF7CallBack(Object result, boolean byrowkey) {
        List<String> numbers = new ArrayList<>(10);
        int insertcol = getF7SelectCol();
        int insertrow = getF7SelectRow();
        // A cached paste column replaces the selected column once and is then removed, so a later
        // callback uses the real selection again.
        String pasteindex = getPageCache().get("pasteindex");
        PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(insertrow, insertcol);
        if (posInfo == null) {
            return numbers;
        }
        if (posInfo != null && posInfo.getExtendInfo() != null && pasteindex != null) {
            insertcol = Integer.parseInt(pasteindex);
            getPageCache().remove("pasteindex");
        }
        // The position is looked up again because the column may have changed to the paste column.
        posInfo = this.getSpreadModel().getInAreaPositionByRow(insertrow, insertcol);
        if (posInfo.getExtendInfo() != null) {
            String dimNumber = this.getExtColNumber(insertrow, insertcol);
            // Only float dimensions whose number matches the dimension of the column are filled;
            // each match gets its own client update.
            for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {

                if (!floatdim.getDimension().getNumber().equals(dimNumber)) {
                    continue;
                }
                PositionInfo.FloatMemDisplayPattern pattern = floatdim.getFloatMemDisplayPattern();

                // Display-pattern code passed on: 0 when no pattern is set, otherwise the enum
                // ordinal plus one, so the first constant gives 1.
                int ordinal = (pattern == null ? 0 : pattern.ordinal() + 1);
                List<Map<String, Object>> cellValues = collectCellSet(result, posInfo, ordinal, insertcol, insertrow, dimNumber, byrowkey, numbers);
                // The model is cached before the client update so that server state and the
                // browser match.
                cacheSpreadModel();
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
            }
            // When the dimension number maps to a further dimension record, a second pass fills
            // that dimension with the area's ext2 display pattern index.
            DynamicObject dimDy = TemplateFloatUtil.getExtNumWithDim(getModelId(), dimNumber).getDimDy();
            if (dimDy != null) {
                ExtendInfo extendInfo = posInfo.getExtendInfo();

                PositionInfo.FloatMemDisplayPattern ext2DisplayPattern = extendInfo.getExt2DisplayPattern(dimNumber);
                List<Map<String, Object>> cellValues = collectCellSet(result, posInfo, ext2DisplayPattern.getIndex(), insertcol, insertrow, dimDy.getString("number"), byrowkey, numbers);
                cacheSpreadModel();
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
            }
        }
        return numbers;
    }
    
    /**
     * Assigns one selected member per target cell and collects the client updates for them. Old
     * member numbers of each overwritten cell are appended to numbers, which the caller returns.
     */
    private List<Map<String, Object>> collectCellSet(Object result, PositionInfo posInfo, int ordinal, int insertcol, int insertrow, String dimNumber, boolean byrowkey, List<String> numbers) {
        List<Map<String, Object>> cellValues = new ArrayList<>();
        // A single DynamicObject result is wrapped as a one-row selection keyed by its "memberid",
        // so both result shapes follow the same path.
        if (result instanceof DynamicObject) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.add(new ListSelectedRow(((DynamicObject) result).get("memberid")));
            result = rows;
        }
        if (result instanceof ListSelectedRowCollection) {
            // 只有f7 返回集合行才有效
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            List<IDimMember> members = new ArrayList<>(10);
            if (coll.isEmpty()) {
                return Lists.newArrayList();
            }
            int startindex = getF7SelectRow();
            // With n selected members, n-1 extra rows are inserted into the area from the selected
            // row down, so the original row plus the new ones give one row each. For example, 3
            // members starting at row 7 fill rows 7, 8 and 9.
            if (coll.size() > 1) {
                this.insertRank(startindex, coll.size() - 1, posInfo.getAreaRange(), false);
            }
            DynamicObject dimendion = QueryServiceHelper.queryOne("bcm_dimension", "name,number",
                    new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("number", "=", dimNumber) });
            // Member records for every selected key are looked up at once; a key that has no
            // record leaves its cell cleared and only logs an error.
            Map<Long, DynamicObject> resultMap = FloatLogicImpl.getDyObjMapByid(coll, dimNumber, getSpreadModel(), getModelId());
            for (int i = 0; i < coll.size(); i++) {
                String idkey = coll.get(i).getPrimaryKeyValue() + "";
                // A row keyed "0" is skipped, but its index still counts, so with offset placement
                // its target row is left unchanged.
                if ("0".equals(idkey)) {
                    continue;
                }
                members.clear();
                int row = insertrow;
                int col = insertcol;
                // With byrowkey each member goes to the row key of its selection row; otherwise it
                // goes to the selected row plus its index.
                if (byrowkey) {
                    row = coll.get(i).getRowKey();
                } else {
                    row += i;
                }
                Cell cell = this.getEffectiveSheet().getCell(row, col);
                // 记录单元格原有成员的编码
                List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
                if (memberFromUserObject != null) {
                    for (IDimMember m : memberFromUserObject) {
                        if (m != null) {
                            numbers.add(m.getNumber());
                        }
                    }
                }
                IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
                // Existing members are removed before the new one is added, so the cell ends up
                // holding only the chosen member.
                cell.clearMembersOfUserObject();
                DynamicObject dynaObj = resultMap.get(coll.get(i).getPrimaryKeyValue());
                if (dynaObj == null) {
                    log.error("member is null");
                } else {
                    IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
                    members.add(member);
                    cell.addDims2UserObject(members);
                    collectupdateCellValues(row, col, ordinal, cellValues);
                    this.cacheOrgNum();
                    this.setMsgBack2Cell(row, col, null, false, true);
                    // The changed cell is recorded so its enum display can be refreshed later.
                    updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(), this.getPageCache(), updateenumindex);
                }
            }
        }
        return cellValues;
    }
    
    /**
     * 
     * Description: 找出自动浮动时，被清空的公式、值 存入list中
     *
     * @param isH
     *            true：按列扩展，false：按行扩展
     * @param ps
     *            扩展位
     * @param r
     *            往哪个行上几列
     * @param c
     *            往哪个列上几行
     * @return List<Map<String, Object>>
     */
    private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c) {
        // Default variant: clears the data package and checks cell types, but never clears values
        // or sends updates to the client, so the returned list is always empty.
        return collectNeedToClearCell(isH,ps,r,c,true, true, false);
    }
    
    /**
     * 
     * Description: 找出自动浮动时，被清空的公式、值 存入list中
     *
     * @param isH
     *            true：按列扩展，false：按行扩展
     * @param ps
     *            扩展位
     * @param r
     *            往哪个行上几列
     * @param c
     *            往哪个列上几行
     * @param isClearMd
     *            是否要清掉数据包
     * @param checkType
     *            是否判断文本和被锁定的指标
     * @param needUpdata
     *            不必同步到前台数据操作则设为false
     * 
     * @return List<Map<String, Object>>
     */
    private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c,
            boolean isClearMd, boolean checkType, boolean needUpdata) {
        // The data-type map is only needed when types are checked.
        if (checkType && dataTypeMap == null) {
            dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
        }

        String datarange = ps.getAreaRange();
        List<Map<String, Object>> cellValues = new ArrayList<>();
        // rc is the fixed line: the column c when expanding by column (walking the area's rows),
        // otherwise the row r (walking the area's columns).
        int rc = isH ? c : r;
        if (isH) {
            // Area bounds come from the "start:end" range text; both ends are included in the
            // loop.
            int startrow = ExcelUtils.pos2Y(datarange.split(":")[0]);
            int endrow = ExcelUtils.pos2Y(datarange.split(":")[1]);
            for (int j = startrow; j <= endrow; j++) {
                Cell cell = this.getEffectiveSheet().getCell(j, rc);
                collectNeedToClearCellLogic(ps, isClearMd, checkType, needUpdata, cellValues, cell);
            }
        } else {
            int startcol = ExcelUtils.pos2X(datarange.split(":")[0]);
            int endcol = ExcelUtils.pos2X(datarange.split(":")[1]);
            for (int j = startcol; j <= endcol; j++) {
                Cell cell = this.getEffectiveSheet().getCell(rc, j);
                collectNeedToClearCellLogic(ps, isClearMd, checkType, needUpdata, cellValues, cell);
            }
        }
        return cellValues;
    }

    /**
     * Works only on cells in the model data domain. If allowed, it records a dynamic deletion of
     * the cell's data package, then, when needUpdata is true, blanks the cell and adds a null
     * update for the client.
     */
    private void collectNeedToClearCellLogic(PositionInfo ps, boolean isClearMd, boolean checkType, boolean needUpdata,
            List<Map<String, Object>> cellValues, Cell cell) {
        if (cell.isMdDataDomain()) {
            // Cells marked "needseq" and cells that ReportSpecialVariableUtil does not allow to
            // clear keep their data package.
            if (isClearMd && cell.getUserObject("needseq") == null
                    && ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {

                Map<String, String> mem2dim = new HashMap<>(16);
                // Members are keyed by dimension number, so a later member of the same dimension
                // replaces an earlier one.
                cell.getMemberFromUserObject().forEach(member -> mem2dim.put(member.getDimension().getNumber(), member.getNumber()));
                cell.setChangeVal(true);
                SpreadManager sm = this.getSpreadModel();
                // The members are put in the dimension order of the area and then passed through
                // the subclass redirect hook before deletion.
                List<String> newmems = FloatLogicImpl.sortMemByDim(sm, mem2dim, ps);
                newmems = myCompanyRedirect(ps, cell, sm, newmems, false);
                // The delete is recorded only when every dimension resolved to a member; otherwise
                // the cell leaves the data domain.
                if (!newmems.stream().anyMatch(e -> e == null)) {
                    sm.getAreaManager().putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]), null, true);
                } else {
                    cell.setMdDataDomain(false);

                }
            }
            // With type checks on, only cells that are neither text nor date type and whose value
            // is neither numeric nor empty go on to be cleared.
            if (checkType) {
                DataTypeEnum typeEnum = getCellDataType(cell);
                if (DataTypeEnum.TXT == typeEnum || DataTypeEnum.DATETP == typeEnum) {
                    // 文本和日期型单元格不清值
                    return;
                }
                if (cell.getVariant().isNumeric()) {
                    return;
                }
                if (cell.getVariant().isEmpty()) {
                    return;
                }
            }
            if (needUpdata) {
                cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                // 清数据
                cell.setValue(null);
                // The change flag is reset after blanking, because setChangeVal(true) above only
                // served the deletion bookkeeping.
                cell.setChangeVal(false);
            }
        }
    }
    
    /**
     * 
     * Description: 子类扩展使用
     *
     * @return List<String>
     */
    protected List<String> myCompanyRedirect(PositionInfo ps, Cell cell, SpreadManager sm, List<String> newmems,
            boolean isDelRC) {
        // Hook for subclasses to rewrite the sorted member numbers of a cell before its data
        // package is deleted; here it returns the list unchanged.
        return newmems;
    }


    
    /*
     * 浮动报表：浮动
     */
    @Override
    protected void autoFloat() {
        // 收集原始数据包浮动公式
        ReportFormulaUtil.collectOriginFloatFormula(getSpreadModel());
        // The float engine gets the organisation and period member suppliers, the scheme and the
        // current org info before it runs.
        AutoFloatLogicImpl impl = new AutoFloatLogicImpl(this);
        impl.setRelaMembSupplier(this.getOrgRelaMembSupplier());
        impl.setPeriodSupplier((IRelaMembSupplier) this.getPeriodRelaMembSupplier());
        impl.setSchemeId(getSchemeId());
        impl.setCurrentOrgInfo(this.getCurrentOrgInfo());
        impl.autoFloat(isCsl(), this.isBase64Model(), this.getCurrentOrgInfo().p2);
        // 浮动完成后的后续处理
        if (ThreadCache.get("Offset") != null) {
            afterDealFloatData();
        }
        // Model cached last so that the floated layout persists for the page.
        this.cacheSpreadModel();
    }
    
    /**
     * 
     * 更新子模型和js使用
     * 
     *
     */
    public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo) {
        // The sheet model is adjusted before the position info, in the same order insertRank uses.
        SpreadDataModel.adjustSheet(excuteinfo, this.getSpreadModel());
        this.adjustPositonInfo(excuteinfo);
    }
    
    
    protected void afterDealFloatData() {
    }
    
    @Override
    protected void checkDimensionMembers() {
    }

    /**
     * Convenience overload with no reverse and no page-float handling.
     */
    public void insertRank(int start2insert, int num, String range, boolean isCol) {
        this.insertRank(start2insert, num, range, isCol, false, false);
    }

    /*
     * 行列新增，行列删除，新增浮动行列
     * 
     * isCol 是否是列 num：要新增的行列数量 range:扩展信息范围
     */
    public void insertRank(int start2insert, int num, String range, boolean isCol, boolean isrev, boolean isPageFloat) {
        // Inserts num rows or columns for a float area and adjusts the model, area positions and
        // client locks. When the insert point is inside the area, the rows already there up to its
        // end count towards num.
        List<Integer> insertdata = new ArrayList<>();
        boolean ischeck = true;
        if (StringUtils.isNotEmpty(range)) {
            int beginindex = 0;
            int endindex = 0;
            if (isCol) {
                beginindex = ExcelUtils.pos2X(range.split(":")[0]);
                endindex = ExcelUtils.pos2X(range.split(":")[1]);
            } else {
                beginindex = ExcelUtils.pos2Y(range.split(":")[0]);
                endindex = ExcelUtils.pos2Y(range.split(":")[1]);
            }
            // 快照模式
            if (ThreadCache.exists("snapshotModel")) {
                // Example without snapshot or reverse: area rows 3..5, insert at 4, num 5 gives
                // 5-(5-4)=4 new rows; an insert after the area end keeps num. In snapshot mode
                // reverse takes one more off; in reverse non-snapshot mode num is kept.
                num = endindex < start2insert ? num : num - (endindex - start2insert + (isrev ? 1 : 0));

            } else if (isPageFloat) {
                num = endindex < start2insert ? num : num - (endindex - start2insert);

            } else {
                // 当前行在区域中，扩展数量要重新处理
                num = isrev ? num : (endindex < start2insert ? num : num - (endindex - start2insert));
            }
            int colCount = this.getEffectiveSheet().getMaxColumnCount();
            int rowCount = this.getEffectiveSheet().getMaxRowCount();
            int maxSize = this.getEffectiveSheet().getMaxSize();
            // The spare cell capacity is shared across the other axis: with max size 1000, 10
            // columns and 50 rows, 500 cells are left, so at most 50 rows or 20 columns can be
            // added.
            int size2Max = maxSize - (colCount * rowCount);
            int maxInsert = isCol ? (size2Max / rowCount) : (size2Max / colCount);
            // 单元格超过了最大量级，做标记
            if (num > maxInsert) {
                // The overflow is flagged in the thread cache and the count is cut to the cap.
                ThreadCache.put("exceedMax", true);
            }
            num = Math.min(num, maxInsert);

            // At an area edge a one-position insert is matched to the base positions and put in
            // the thread cache; in forward mode an insert at the first line moves one step down,
            // and checking stays on only in reverse mode.
            if (start2insert == beginindex || start2insert == endindex) {
                List<Integer> tem = new ArrayList<>();
                tem.add(start2insert);
                if (!isrev && start2insert == beginindex) {
                    start2insert++;
                }
                AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, tem) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
                ThreadCache.put("matchbaseinfowithrowcol", matchBasePositonWithOperationdata(isCol, excuteinfo));
                ischeck = isrev;
            }

        }
        if (num > 0) {
            int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
            // Inserts past the area end start at the end index; otherwise all of them use the same
            // start index, so the rows stack at one place.
            int startInsertIndex = endindex < start2insert ? endindex : start2insert;
            for (int i = 0; i < num; i++) {
                insertdata.add(startInsertIndex);
            }
        }

        AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        excuteinfo.setCheck(ischeck);
        excuteinfo.setCon(true);
        excuteinfo.setRev(isrev);
        // Forward inserts with a range get their index adjusted against the area.
        if (!isrev && StringUtils.isNotEmpty(range)) {
            adjustInsertIndex(excuteinfo, range);
        }

        // Several inserts at one position become one batch entry (position plus count) and the
        // plain list is cleared, so later steps read the batch.
        if (excuteinfo.getOperationdata().size() > 1) {
            AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
            batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
            excuteinfo.getOperationdata().clear();
            excuteinfo.setBatchOperateData(batch);
        }

        List<Tuple<Integer, PositionInfo, Integer>> opIndex2Poss = this.extendsInsertRowColInfo(excuteinfo.getMethod(), excuteinfo.getOperationdata());
         // Each batch entry is expanded back into repeated positions so that the extended-area
         // info covers every inserted line.
         excuteinfo.getBatchOperationData().forEach(dealdata -> {
            // 自动扩行数据
            List<Integer> opdata = new ArrayList<>(16);
            for (int j = 0; j < dealdata.getSize(); j++) {
                opdata.add(dealdata.getOprtPosition());
            }
            opIndex2Poss.addAll(this.extendsInsertRowColInfo(excuteinfo.getMethod(), opdata));
        });

        // 调整模型数据,调整js中的数据
        SpreadDataModel.adjustSheet(excuteinfo, this.getSpreadModel());
        this.adjustPositonInfo(excuteinfo);
        invokeExtendInsertRowCol(isCol, opIndex2Poss);

        this.cacheSpreadModel();

    }
    
    /**
     * Locks the new lines of float areas: for each insert bound to an area, marks the cells
     * "locked" in the model and sends a lock rectangle. For columns the rectangle is one row tall
     * at p1 and spans the range width from x_start; for rows it is one column wide at p1 and spans
     * the range height from y_start.
     */
    public void invokeExtendInsertRowCol(boolean isCol, List<Tuple<Integer, PositionInfo, Integer>> opIndex2Poss) {
        // 锁住的格子在区域中
        List<Map<String, Object>> cells = new ArrayList<>(16);
        for (Tuple<Integer, PositionInfo, Integer> opIndex2Pos : opIndex2Poss) {
            // Inserts that hit no area are skipped.
            if (opIndex2Pos.p2 == null) {
                continue;
            }
            RangeModel rangeModel = AutoFloatUtil.getFloatRangeModel(opIndex2Pos.p2, opIndex2Pos.p3, !isCol);
            Map<String, Object> cell = new HashMap<>();
            if (isCol) {
                this.getEffectiveSheet().iteratorRangeCells(new RangeModel(rangeModel.getX_start(), rangeModel.getX_end(), opIndex2Pos.p1, opIndex2Pos.p1),
                        true, c -> c.setUserObject("locked", true));

                cell.put(SpreadProperties.LockCellMethod.R.k(), opIndex2Pos.p1);
                cell.put(SpreadProperties.LockCellMethod.C.k(), rangeModel.getX_start());
                cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
                cell.put(SpreadProperties.LockCellMethod.CC.k(), rangeModel.getColSize());
                cells.add(cell);
            } else {

                this.getEffectiveSheet().iteratorRangeCells(new RangeModel(opIndex2Pos.p1,  opIndex2Pos.p1, rangeModel.getY_start(), rangeModel.getY_end()),
                        true, c -> c.setUserObject("locked", true));

                cell.put(SpreadProperties.LockCellMethod.R.k(), rangeModel.getY_start());
                cell.put(SpreadProperties.LockCellMethod.C.k(), opIndex2Pos.p1);
                cell.put(SpreadProperties.LockCellMethod.RC.k(), rangeModel.getRowSize());
                cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                cells.add(cell);
            }

        }
        // All lock rectangles go to the client in one call, even when the list is empty.
        SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "report", cells);
    }

	protected void changeDataUnitDisplay() {
		// The new exponent gives the new caption, and the exponent saved under "oldunit" gives the
		// caption to look for in the cell text.
		int dataUnit = getReportUnitInfo();
		String unitName = getUnitName(dataUnit);
		String oldunit = this.getPageCache().get("oldunit");
		String oldUnitName = "";
		if (oldunit != null) {
			oldUnitName = getUnitName(Integer.parseInt(oldunit));
		}
		String number = this.getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY).toString();
		// Resolves the currency parameter to a concrete currency so that its member name can
		// follow the unit in the caption.
		number = getConcreteCY(number);
		IDNumberTreeNode memberByNum = MemberReader.findCurrencyMemberByNum(this.getModelNumber(), number);
		String curname = memberByNum.getName();

		final String dataUnitName = unitName;
		final List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(10);
		final String finalOldUnitName = oldUnitName;
		// Only two kinds of formula cell are touched: newrptinfo cells that read template.data get
		// their caption text rewritten, and xgetcolsum cells get their number rescaled.
		getEffectiveSheet().iteratorCells(c -> {
			String formula = c.getFormula();
			if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")
					&& formula.contains("template.data")) {
				try {
					String cyName = curname;
					// 人民币的取值为 元
					if (ResManager.loadKDString("人民币","AbstractMultiReportPlugin_146", "fi-bcm-formplugin", new Object[0]).equals(cyName)) {
						cyName = ResManager.loadKDString("元","AbstractMultiReportPlugin_147", "fi-bcm-formplugin", new Object[0]);
					}
					if (c.getValue() != null) {
						Expression exp = ExcelFormulaPaserHelper.parse(formula);
						String finalCyName = cyName;
						ExcelFormulaPaserHelper.walk(exp, (IExpressionHandler) e1 -> {
							if (e1 instanceof FunctionExpr) {
								Object cellValue = c.getValue();
								if(((FunctionExpr) e1).getFuncionName().equalsIgnoreCase("newrptinfo")
										&& ((FunctionExpr) e1).getParameters().get(1).toString().contains("template.data")) {
									// The first function argument, with quotes removed, is the
									// fixed label that comes before the unit, so the old and new
									// strings differ only in the unit name.
									String showText = ((FunctionExpr) e1).getParameters().get(0).toString().replaceAll("\"", "");
									// find 旧单位名称拼接的字符串，replace 为新单位名称拼接的字符串
									String replace = cellValue.toString()
											.replace(showText + finalOldUnitName + finalCyName, showText + dataUnitName + finalCyName);
									c.setValue(replace);
								}
							}

						});
						cellValues.add(packedUpdateCellMap(c.getRow(), c.getCol(), c.getValue()));
						// Removing "oldunit" here does not affect later cells, because the old
						// caption was captured in finalOldUnitName before the loop.
						getPageCache().remove("oldunit");
					}
				} catch (Exception e) {
					// Any failure while parsing or rewriting a caption is reported as one business
					// error, which stops the whole update.
					throw new KDBizException(ResManager.loadKDString("金额单位解析失败。","AbstractMultiReportPlugin_840", "fi-bcm-formplugin", new Object[0]));
				}

			} else if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("xgetcolsum")) {
				Object value = c.getValue();
				if (value instanceof BigDecimal) {

					// Dividing by an exact power of ten never throws. For example, 12345 with
					// exponent 4 becomes 1.2345.
					BigDecimal unit = BigDecimal.TEN.pow(dataUnit);
					BigDecimal cur = BigDecimal.ZERO;
					// A value saved as "oldx" is preferred as the source of the division, so a
					// repeated unit change does not divide an already scaled number again.
					if (c.getUserObject("oldx") == null) {
						cur = ((BigDecimal) value).divide(unit);
					} else if (c.getUserObject("oldx") instanceof BigDecimal) {
						cur = ((BigDecimal) c.getUserObject("oldx")).divide(unit);
					}
					cellValues.add(packedUpdateCellMap(c.getRow(), c.getCol(), cur));
				}

			}

		});
		// All collected cells are sent to the client view named "report" in one call.
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));

		Map<String, Object> language = new HashMap<>(16);
		Map<String, Object> parm = new HashMap<>(16);
		// The unit button caption is set only for the current language tag, written with
		// underscores, for example zh_CN.
		language.put(Lang.get().getLangTag().replace("-", "_"), 
				String.format(ResManager.loadKDString("%s元表","AbstractMultiReportPlugin_172", "fi-bcm-formplugin", new Object[0]),unitName));
		parm.put("text", language);
		this.getView().updateControlMetadata("btn_dataunit", parm);
	}

	/**
	 * Maps an exponent to its localised unit word, for example 4 to ten-thousand and 8 to
	 * hundred-million. Any other value, including 0, gives an empty string, which leaves the
	 * caption without a unit.
	 */
	private String getUnitName(int dataUnit) {
		String unitName = "";
		switch (dataUnit) {
		case 4:
			unitName = ResManager.loadKDString("万","AbstractMultiReportPlugin_168", "fi-bcm-formplugin", new Object[0]);
			break;
		case 3:
			unitName = ResManager.loadKDString("千","AbstractMultiReportPlugin_167", "fi-bcm-formplugin", new Object[0]);
			break;
		case 6:
			unitName = ResManager.loadKDString("百万","AbstractMultiReportPlugin_169", "fi-bcm-formplugin", new Object[0]);
			break;
		case 8:
			unitName = ResManager.loadKDString("亿","AbstractMultiReportPlugin_170", "fi-bcm-formplugin", new Object[0]);
			break;
		case 10:
			unitName = ResManager.loadKDString("百亿","AbstractMultiReportPlugin_171", "fi-bcm-formplugin", new Object[0]);
			break;
		case 7:
			unitName = ResManager.loadKDString("千万","AbstractMultiReportPlugin_237", "fi-bcm-formplugin", new Object[0]);
			break;
		default:
			break;
		}
		return unitName;
	}

	/**
	 * Keeps the page-cache entry "positionOfUnit" (stored as "col:row") pointing at a cell whose
	 * formula starts with the currency weave formula. direct 1 searches the stored column from the
	 * top, and direct 2 searches the stored row from the left.
	 */
	public void findPositionOfUnit(int direct) {
		Sheet activeSheet = getEffectiveSheet();
		String position = this.getPageCache().get("positionOfUnit");
		// Without a stored position there is nothing to relocate.
		if (position == null) {
			return;
		}
		int nowRow = Integer.parseInt(position.split(":")[1]);
		int nowCol = Integer.parseInt(position.split(":")[0]);
		Cell cell = activeSheet.getCell(nowRow, nowCol);
		if(null != cell){
			String formula = cell.getFormula();
			// When the stored cell still holds the unit formula, the position is kept unchanged.
			if(null != formula && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())){
				return;
			}
		}
		if (direct == 1) {
			int maxRow = activeSheet.getMaxRowCount();
			for (int row = 0; row < maxRow; row++) {
				cell = activeSheet.getCell(row, nowCol);
				if(null != cell){
					String formula = cell.getFormula();
					if(null != formula && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())){
						getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
						return;
					}
				}				
			}
		} else if (direct == 2) {
			int maxCol = activeSheet.getMaxColumnCount();
			for (int col = 0; col < maxCol; col++) {
				cell = activeSheet.getCell(nowRow, col);
				if(null != cell){
					String formula = cell.getFormula();
					if(null != formula && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())){
						getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
						return;
					}
				}			
			}
		}
		// When no matching cell is found in the searched line, the entry is overwritten with null.
		getPageCache().put("positionOfUnit", null);
	}
	
	/**
	 * 根据单位显示更新数据
	 * @param e
	 * @return
	 */
	public BigDecimal checkUpdateCellValByUnit(NotifyEvent e){
		// Converts a value typed by the user at the displayed unit back to full size; text and
		// percentage cells are left unchanged.
		Cell cell = (Cell) e.getSource();
		int unit = getReportUnitInfo();
		BigDecimal val = new Variant(e.getParam()).toBigDecimal();
		if (val != null && unit != 0
				&& getCellDataType(cell) == DataTypeEnum.DEFAULT ) {

			// Multiplying by 10^unit appends unit zero digits to the scale, so removing that many
			// places is exact. For example, 1.234567 with exponent 4 gives 12345.670000, whose
			// scale 6 drops to 2, giving 12345.67.
			val = val.multiply(BigDecimal.TEN.pow(unit));
			int nowscale = val.scale();
			// When the scale is smaller than the exponent, for example 12 (scale 0) with exponent
			// 4 giving 120000, the result is set to scale 0 instead of going negative.
			nowscale = nowscale < unit ? 0 : nowscale - unit;
			val = val.setScale(nowscale);
		}
		return val;
	}
	
	public int getReportUnitInfo(){
		Sheet activeSheet = getEffectiveSheet();
		// A sheet with no stored unit is treated as exponent 0, meaning no unit.
		if (null == activeSheet.getUserObject("dataunit")) {
			activeSheet.putUserObject("dataunit", 0);// 无单位
		}
		Integer unit =(Integer) activeSheet.getUserObject("dataunit");
		// A parent view's report display setting with scope "all" overrides the sheet's exponent.
		if (getView().getParentView() != null && StringUtils.isNotEmpty(getView().getParentView().getPageCache().get("rptshowset")) ) {
			ReportShowSetInfo rptShowInfo = (ReportShowSetInfo) deSerializedBytes(
					getView().getParentView().getPageCache().get("rptshowset"));
			if (rptShowInfo != null && ReportShowSetInfo.UnitScopeEnum.all == rptShowInfo.getUnitScope()) {
				// The exponent is parsed from the characters that follow the first eight
				// characters of the unit key.
				int newUnitSize = Integer.parseInt(rptShowInfo.getDataUnit().key.substring(8));
				activeSheet.putUserObject("dataunit", newUnitSize);
			}
		}
		return unit;
	}
	
	public void updateClientValuesWhenUnitChange() {
		Sheet activeSheet = getEffectiveSheet();
		List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
		int unit = getReportUnitInfo();
		// Refreshes dataTypeMap first, because isChangeUnitType and getCellDataType classify cells
		// from it.
		dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(),getSpreadModel(),getTemplateModel());
		int scale = getCurrencyScale();
		activeSheet.iteratorCells(cell -> {
			Variant value = cell.getVariant();
			Cell xSumcell = EDFormulaUtil.getXSumCellUnitCell(getSpreadModel(), cell);
			// Cells whose user object "p" is set are skipped, so the client keeps its current
			// value for them.
			if ((cell.isMdDataDomain() && !value.isNull()) || xSumcell != null) {
				if (null != cell.getUserObject("p")) {
					return;
				}
				Map<String, Object> e = new HashMap<String, Object>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				// Because of operator precedence, a cell linked to an xsum unit cell of a
				// changeable type qualifies even when its own value is not numeric.
				if (value != null &&value.isNumeric() && isChangeUnitType(cell) ||(xSumcell != null &&isChangeUnitType(xSumcell))
						) {

					Variant right = Variant.getTenPow(unit);
					Variant newData = value.isNumber() ? new Variant(value).divide(right) : value;
					// Dividing moves digits right, so the result keeps currency scale plus
					// exponent places. For example, with scale 2 and exponent 4, 12345678.9
					// becomes 1234.567890.
					e.put("v", newData.toBigDecimal().setScale(scale + unit, RoundingMode.HALF_UP));
				} else {
					e.put("v", value.getValue());
				}
				cellValues.add(e);
			}	
		});
		
		// Number of 10^unit handed to structureValueMap for the rows of extended areas.
		Variant powSum = new Variant(Math.pow(10, unit));
		
		// Only areas that carry extend information are rescanned, covering every row between the
		// area's start and end rows. Float member cells are excluded.
		for(PositionInfo posinfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if(posinfo.getExtendInfo() == null) {
				continue;
			}
			RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
			
			int startRowIndex = rangeModel.getY_start();
			int endRowIndex = rangeModel.getY_end();
			for(int i = startRowIndex; i <= endRowIndex; i++ ) {	
				for(Cell cell : activeSheet.getRow(i)) {
					Variant value = cell.getVariant();
					if(!cell.isFloatMember() && value.isNumeric() && isChangeUnitType(cell)) {
						structureValueMap(cell, powSum, cellValues, scale);
					}
				}
			}
		}
		
		if (!cellValues.isEmpty()){
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
			// Users who are not model managers have cell styles and edit status re-applied after
			// the values change, and the spread model is cached again.
			if(!MemberPermHelper.isModelManager(getModelId())){
				ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
				reportStyleHandle.statusControl(true, isWithCwp());
				cacheSpreadModel();
			}
			
		}
		// Zero values are hidden only when configuration CM015 is on and the report is not a
		// work-paper template; otherwise hiding is switched off explicitly.
		if (!isWorkPaperTemplate() && ConfigServiceHelper.getBoolParam(this.getModelId(), ConfigEnum.CM015.getNumber())) {
			SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report",true);
		} else {
			SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report",false);
		}
	}
	
	/**
	 * 根据单位切换改变单元格值
	 * @param cellsUpdate
	 */
	
	public void changeCellValueDisplayByUnit(List<Map<String, Object>> cellsUpdate) {
		Sheet activeSheet = getEffectiveSheet();
		int unitSize =  getReportUnitInfo();
		if(unitSize == 0){
			return;
		}
		BigDecimal unit = BigDecimal.TEN.pow(unitSize);
		dataTypeMap = FloatLogicImpl.getAllDataType(this.getPageCache(),this.getSpreadModel(),getTemplateModel());
		boolean saveByDim = getTemplateModel().isSaveByDim();
		// The style JSON, read by row and then by column, is needed only for templates that are
		// not saved by dimension.
		JSONObject finalDataTable = saveByDim ? new JSONObject() : this.getStyleByJson();
		for (Map<String, Object> cellData : cellsUpdate) {
			Object value = cellData.get("v");
			int row = (int) cellData.get("r");
			int col = (int) cellData.get("c");
			Cell cell = activeSheet.getCell(row, col);
			Cell xSumcell = EDFormulaUtil.getXSumCellUnitCell(getSpreadModel(), cell);
			// A cell qualifies when it is a non-float numeric default or currency cell, or when it
			// is linked to a changeable xsum unit cell. Only non-empty values are divided.
			if (value != null &&!cell.isFloatMember() && 
					(getCellDataType(cell) == DataTypeEnum.DEFAULT||getCellDataType(cell) == DataTypeEnum.CURRENCY)
					&& new Variant(value.toString()).isNumeric() && org.apache.commons.lang3.StringUtils.isNotEmpty(value.toString()) || 
						value != null && ( xSumcell != null &&isChangeUnitType(xSumcell) )){
				    if(value instanceof String){
						 cellData.put("v", new BigDecimal(value.toString()).divide(unit));
					 }else{
						cellData.put("v", ((BigDecimal) value).divide(unit));
					 }
			}
			// Cells whose number format itself requires unit scaling are divided as well. The
			// division starts again from the original value, so a cell matched by both checks is
			// still divided only once.
			if(!saveByDim && value instanceof Number){
				Object rowObj = finalDataTable.get(cell.getRow() + "");
				if(rowObj != null){
					JSONObject spreadCell = (JSONObject) ((JSONObject) rowObj).get(cell.getCol() + "");
					if(null != spreadCell){
						Object styleObj = spreadCell.get("style");
						Object formatter;
						if(null != styleObj &&  isNeedUnitChange(formatter = ((Map)styleObj).get("formatter"))){
							cellData.put("v", ((BigDecimal) value).divide(unit));
						}
					}
				}

			}
		}
	}
	

	
	/**
	 * Classifies a cell without detail handling.
	 */
	protected DataTypeEnum getCellDataType(Cell cell) {
		return getCellDataType(cell, false);
	}

	protected DataTypeEnum getCellDataType(Cell cell, boolean isDetail) {
		// Data-domain cells are reduced to five numeric or typed kinds, with currency counted as
		// default. Every other kind becomes text, and as a side effect the cell's value is stored
		// as its string form.
		if(cell.isMdDataDomain()){
			DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), dataTypeMap, isDetail);
			if (DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType) 
				return DataTypeEnum.DEFAULT;
			if (DataTypeEnum.PROPORTION == dataType) 
				return DataTypeEnum.PROPORTION;
			if (DataTypeEnum.UNCURRENCY == dataType) 
				return DataTypeEnum.UNCURRENCY;
			if (DataTypeEnum.ENUMTP == dataType) 
				return DataTypeEnum.ENUMTP;
			if (DataTypeEnum.DATETP == dataType)
				return DataTypeEnum.DATETP;
			
			
			//其他返回 DataTypeEnum.TXT
			if(cell.getValue() != null){
				cell.setValue(String.valueOf(cell.getValue()));//处理数字类型。
			}
			return DataTypeEnum.TXT;
			
		}
		
		// Cells outside the data domain keep whatever type the utility reports.
		return CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), dataTypeMap);
	}

	/**
	 * 更新指定单元格的显示值
	 *
	 * @param r
	 * @param c
	 * @param ordinal
	 *            -1: 本期 0: 期初 1: 期末 否则当前期间的年初
	 */
	protected void invokeJsupdateCellValues(int r, int c, int ordinal){
		// Writes the period description text into the server cell as well, so the server sheet and
		// the client show the same text.
		String msg = getEffectiveSheet().getCell(r,c).displayDimMsg(ordinal);
		getEffectiveSheet().getCell(r, c).setValue(msg);
		List<Map<String, Object>> cellValues = new ArrayList<>();
		cellValues.add(packedUpdateCellMap(r, c, msg));
		invokeSpreadUpdateValueMethod(cellValues);
	}

	/**
	 * 更新指定单元格的显示值 ，添加到列表,不刷新
	 *   @param r
	 *  @param c
	 * @param ordinal -1: 本期 0: 期初 1: 期末 否则当前期间的年初
	 * @param cellValues
	 */
	protected void collectupdateCellValues(int r, int c, int ordinal,List<Map<String, Object>> cellValues){
		// Same as invokeJsupdateCellValues, except that the map is only added to cellValues and
		// the caller must send it to the client.
		String msg = getEffectiveSheet().getCell(r,c).displayDimMsg(ordinal);
		getEffectiveSheet().getCell(r, c).setValue(msg);
		cellValues.add(packedUpdateCellMap(r, c, msg));
	}

	protected String getConvertInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append(createConvertInfoFromEntity());
		return sb.toString();
	}

	/**
	 * Builds the text "orgNumber(ownCurrency->parentCurrency)" for the real organisation.
	 * Organisations below level 3 give an empty string.
	 */
	private String createConvertInfoFromEntity() {
		Map<String, Object> map = this.getCurrentReportCommonParam4StringKey("id");
		long orgId = Long.parseLong(map.get("Entity").toString());
		long yearId = Long.parseLong(map.get("Year").toString());
		long periodId = Long.parseLong(map.get("Period").toString());
		StringBuilder sb = new StringBuilder();
		DynamicObject org = getRealOrg();
		// The Entity id from the report parameters is replaced by the real organisation's id; only
		// year and period come from the parameters.
		orgId = org.getLong("id");
		if(org.getInt("level") < 3){
			return sb.toString();
		}
		DynamicObject before = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId,yearId,periodId);
		// 获取上级组织的货币
		IDNumberTreeNode cyNode = OrgCurrencyServiceHelper.getParentCurrencyById(orgId,getModelId());
		sb.append(org.getString("number")).append('(').append(before.getString("name")).append("->").append(cyNode.getName()).append(')');
		return sb.toString();
	}

	private DynamicObject getRealOrg() {
		// Looks up the organisation id held in the first element of getRealOrgInfo() in the entity
		// member tree, reading its number, level and parent currency.
		QFilter qFilter = new QFilter("id","=", getRealOrgInfo().p1);
		StringBuilder selectFields = new StringBuilder("id, number, parent.currency.number, model, level");
		return QueryServiceHelper.queryOne("bcm_entitymembertree", selectFields.toString(),new QFilter[]{qFilter});
	}

	private String getParentOrgCurrencyNumb(Long orgId, Long yearId, Long periodId) {
		// Checks the field, then the page cache, then the database. Organisations below level 3
		// store the text "NULL", so the cached entry is never empty and the query is not repeated.
		if (parentCurrency == null) {
			// 从缓存拿
			parentCurrency = getPageCache().get("parentCurrency");
			if (StringUtils.isEmpty(parentCurrency)) {
				DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(orgId, yearId, periodId);
				if (org.getInt("level") < 3) {
					parentCurrency = "NULL";
				} else {
					parentCurrency = org.getString("currency.number");
				}
				getPageCache().put("parentCurrency", parentCurrency);
			}
		}
		return parentCurrency;
	}

	private boolean containsInCvtPath(String currency, Object orgId){
		// The path is loaded once per plugin instance. It comes from the page cache entry keyed by
		// "pathNodes" plus orgId, or else from the entity's conversion path for the current
		// scenario, year and period.
		if (pathNodes == null){
			String serial = getPageCache().get("pathNodes"+orgId);
			if (StringUtils.isEmpty(serial)){
				Map<DimTypesEnum,Object> idparam = getCurrentReportCommonParam("id");
				Long modelId = getModelId();
				LongUtil.toLong(orgId.toString());
				Long sceneid = LongUtil.toLong(idparam.get(DimTypesEnum.SCENARIO));
				Long fyid = LongUtil.toLong(idparam.get(DimTypesEnum.YEAR));
				Long periodid = LongUtil.toLong(idparam.get(DimTypesEnum.PERIOD));
				BaseData baseData = new BaseData(modelId,sceneid,fyid,periodid);
				PairList<Long,String> cvtPath = ConvertSchemeServiceHelper.getOrgConvertPath(baseData,LongUtil.toLong(idparam.get(DimTypesEnum.ENTITY)));
				// Keeps only the string half of each path pair, in a mutable list so that the
				// first node can be removed.
				pathNodes = new ArrayList<>(Lists.transform(cvtPath.toList(), pair -> (String) ((Pair) pair).p2));
				if (!pathNodes.isEmpty()){
					// The first node of the path is excluded, so that currency never counts as
					// being on the path.
					pathNodes.remove(0);
				}
				getPageCache().put("pathNodes"+orgId,toByteSerialized(pathNodes));
			}else {
				pathNodes = (List<String>) deSerializedBytes(serial);
			}
		}
		return pathNodes.contains(currency);
	}

    @Deprecated
    protected void invokeSetDisplayCenterTextMethod(String text) {
        // Sends a single text to the center area of the "report" control, unlike
        // invokeSetDisplayContentMethod, which sends the whole status bar model.
        SpreadClientInvoker.invokeSetDisplayCenterText(this.getClientViewProxy(), "report", text);
    }

    protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
        // The only output path of setReportStausBar: every status field reaches the client in this
        // one call.
        SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), "report", statusBarModel);
    }

    protected void setReportStausBar(NotifyEvent e) {
        // When both conditions hold, the method does nothing at all, so the client keeps whatever
        // status bar it last showed.
        if (isBigData() && isWithCwp()) {
            // 大数据量且带批注时不刷新状态栏
        } else {
            StatusBarModel statusBarModel = new StatusBarModel();

            // Any cached value under "lockReportCellSize" switches to the blank branch below; only
            // a missing key builds real content.
            if (getPageCache().get("lockReportCellSize") == null) {
                statusBarModel.setCellNameStr(getAreaCellMessage(e));

                statusBarModel.setCellFormulaStatus(getAreaCellFormulaMessage());

                statusBarModel.setCellFormulaLock(getAreaCellFormulaLockStatus());

                // Stage lookup is keyed by model, template number and the scenario id of the
                // current report; only the first returned row's name is used, and with no rows the
                // stage is left unset.
                QFilter qFilter = new QFilter("model", "=", this.getModelId());
                qFilter.and("templatenum", "=", this.getTemplateModel().getNumber());
                Object scene = getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO);
                qFilter.and("stage.scenario", "=", scene);
                DynamicObject[] stage = BusinessDataServiceHelper.load("bcm_distributionstage",
                        "stage.stage,stage.name",
                        qFilter.toArray());
                if (stage != null && stage.length > 0) {
                    ILocaleString localeString = stage[0].getLocaleString("stage.name");
                    statusBarModel.setStage(localeString.getLocaleValue());
                }
                // Report status, conversion status and data source are filled only when report
                // style is shown; otherwise those fields stay at the model's defaults.
                if (isReportStyleShow()) {
                    // 报表状态
                    String reportStatus = getCurrentReportStatus();
                    String statusStr = ReportStatusEnum.getStatusEnumBy(reportStatus).text();
                    statusBarModel.setStatus(statusStr);

                    // 转换状态
                    StringBuilder info = new StringBuilder();
                    Object tabKey = getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
                    // Conversion info is cached per entity number, e.g. entity "E01" uses key
                    // "ConvertInfoE01", so getConvertInfo runs once per entity; an empty result
                    // fails isNotEmpty and is recomputed on every refresh.
                    if (StringUtils.isNotEmpty(getPageCache().get("ConvertInfo" + tabKey))) {
                        info.append(getPageCache().get("ConvertInfo" + tabKey));
                    } else {
                        String convertInfo = getConvertInfo();
                        getPageCache().put("ConvertInfo" + tabKey, convertInfo);
                        info.append(convertInfo);
                    }
                    statusBarModel.setConvertStatus(info.toString());

                    // 数据来源
                    Map<String, String> sourcecombo = getCellDimMemberMap(
                            getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()), true);
                    // The source is derived from the model number and the dimension members of the
                    // selector's start cell, then turned into a display name through
                    // OlapSourceEnum.
                    statusBarModel.setSource(OlapSourceEnum.getName(ReportSourceUtil.getSource(
                            MemberReader.findModelNumberById(modelId), sourcecombo)));
                }
            } else {
                // Fields are set to empty strings and the lock to true, rather than left unset, so
                // the client replaces any earlier content.
                statusBarModel.setCellNameStr("");
                statusBarModel.setCellFormulaStatus("");
                statusBarModel.setCellFormulaLock(true);
                statusBarModel.setStage("");
                statusBarModel.setStatus("");
                statusBarModel.setConvertStatus("");
                statusBarModel.setSource("");
            }
            this.invokeSetDisplayContentMethod(statusBarModel);
        }
    }

    /**
     * 获取单前报表
     */
    private DynamicObject getReportRecord(String tasktype) {
        DynamicObject record;
        // Only task type "5" reads the report through the postman deserialized from
        // "notFinPostman"; a null or any other type uses the common filter map.
        if ("5".equals(tasktype)) {
            ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(
                    getPageCache().get("notFinPostman"));
            record = queryNonFinReport(pm, false);
        } else {
            record = queryReportRecord(commonFilterMap());
        }
        return record;
    }

    /**
     * 看报表的状态
     */
    public String getCurrentReportStatus() {
        String curReportStatus;
        String tasktype = getPageCache().get("tasktype");
        DynamicObject record = getReportRecord(tasktype);
        // A missing record is reported as status "A". The tab's report id is overwritten on every
        // call, including with null, so callers reading it afterwards see the latest lookup.
        curReportStatus = record == null ? "A" : record.getString("reportstatus");
        getCurrentReportTabInfo().setReportId(record == null ? null : record.getString("id"));
        return curReportStatus;
    }

    protected void checkAndFixHideMember(Cell cell, boolean addMem) {
        // Passes the model id and spread model so HideLogicImpl can check the cell's hidden
        // members; addMem is forwarded unchanged.
        HideLogicImpl.checkAndFixHideMember(getModelId(), getSpreadModel(), cell, addMem);
    }

    /**
     * 获取区域中单元格的维度成员信息
     */
    protected String getAreaCellMessage(NotifyEvent e) {
        // A start row or column of -1 means nothing is selected; only the start cell is described,
        // even for a range.
        if (getSpreadSelector().getStartRow() != -1 && getSpreadSelector().getStartCol() != -1) {
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            // Cells outside the multidimensional data area have no members to describe.
            if (!cell.isMdDataDomain()) {
                return "";
            }
            // Hidden members are checked only when called from an event; the null-event path skips
            // it.
            if (e != null) {
                checkAndFixHideMember(cell, false);
            }
            StringBuilder sb = new StringBuilder();

            StringBuilder str = new StringBuilder();
            boolean isOrgInRanks = isOrgInRanks();
            if (cell.getMemberFromUserObject() != null) {
                for (IDimMember dimMember : cell.getMemberFromUserObject()) {
                    if (dimMember != null) {
                        // Each member is followed by a full-width comma, e.g. two members give
                        // "A，B，" before trimming.
                        str.append(analysisEPC(dimMember, isOrgInRanks)).append('，');
                    }
                }
                if (str.length() > 0) {
                    // Drops the final separator, turning "A，B，" into "A，B"; an empty builder is
                    // skipped to avoid a negative length.
                    sb.append(str, 0, str.length() - 1);
                }
            }

            return sb.toString();
        }

        return "";
    }

    private String getAreaCellFormulaMessage() {
        if (getSpreadSelector().getStartRow() != -1 && getSpreadSelector().getStartCol() != -1) {
            int startRow = getSpreadSelector().getStartRow();
            int startCol = getSpreadSelector().getStartCol();
            int endRow = getSpreadSelector().getEndRow();
            int endCol = getSpreadSelector().getEndCol();
            // A formula is shown only for a single-cell selection with no extra selections; e.g.
            // start (2,3) and end (2,4) gives endCol-startCol = 1, so the result is "".
            if ((endRow - startRow < 1) && (endCol - startCol < 1) && (getSpreadSelector().getSelections() == null
                    || getSpreadSelector().getSelections().isEmpty())) {
                Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(),
                        getSpreadSelector().getStartCol());

                StringBuilder sb = new StringBuilder();

                if (cell.hasFormula()) {
                    sb.append(cell.getFormula());
                }
                return sb.toString();
            }
            return "";
        }
        return "";
    }

    private boolean getAreaCellFormulaLockStatus() {
        if (getSpreadSelector().getStartRow() != -1 && getSpreadSelector().getStartCol() != -1) {
            int startRow = getSpreadSelector().getStartRow();
            int startCol = getSpreadSelector().getStartCol();
            int endRow = getSpreadSelector().getEndRow();
            int endCol = getSpreadSelector().getEndCol();
            if ((endRow - startRow < 1) && (endCol - startCol < 1) && (getSpreadSelector().getSelections() == null
                    || getSpreadSelector().getSelections().isEmpty())) {
                Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(),
                        getSpreadSelector().getStartCol());
                // The lock flag is true whenever the cell carries any "lockFormula" user object,
                // whatever its value.
                return cell.getUserObject("lockFormula") != null;
            }
            return false;
        }
        return false;
    }

    /**
     * 解析EC和PC的特殊业务维成员
     */
    private String analysisEPC(IDimMember dimMember, boolean isOrgInRanks) {
        if (dimMember == null) {
            return "";
        }
        // 替换为原始的货币
        if (StringUtil.equals(SysDimensionEnum.Currency.getNumber(), dimMember.getDimension().getNumber())
                && !isOrgInRanks) {
            String[] currency = null;
            // Only the PC and EC members are replaced; any other currency member keeps its own
            // number and name.
            if (StringUtil.equals(CurrencyEnum.PC.getNumber(), dimMember.getNumber()) || StringUtil.equals(CurrencyEnum.EC.getNumber(), dimMember.getNumber())) {
                currency = getECPCByNumber(dimMember.getNumber());
            }
            if (currency != null) {
                // getECPCByNumber's result is read as number at index 0 and name at index 1. The
                // member and its dimension are updated in place rather than copied here.
                dimMember.setNumber(currency[0]);
                dimMember.setName(currency[1]);
                dimMember.getDimension().setName(CurrencyEnum.CURRENCY.getName());
            }
        }
        return getCellMemberName(dimMember);
    }

    /**
     * 格式化cell dimMember
     */
    private String getCellMemberName(IDimMember dimMember) {
        // Temporary members skip the database lookup and are formatted as dimension name and
        // member name with a localized marker.
        if (dimMember.isTemp()) {
            return String.format(ResManager.loadKDString("%1$s:(临时)%2$s", "AbstractMultiReportPlugin_833",
                    "fi-bcm-formplugin", new Object[0]), dimMember.getDimension().getName(), dimMember.getName());
        }
        if ((dimMember == null) || (dimMember.getDimension() == null)) {
            return "";
        }
        String dimNum = dimMember.getDimension().getNumber();
        // The entity to query is chosen from the dimension number, and the member is searched by
        // model, dimension number and member number.
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", getModelId());
        qfBuilder.add("dimension.number", "=", dimNum);
        String memberNum = dimMember.getNumber();
        // Entity members numbered as parent_child are looked up by the part after the first
        // underscore, e.g. "P01_E02" queries "E02".
        if (dimMember.getNumber() != null && dimMember.getNumber().contains("_") && dimNum.equals("Entity")) {
            memberNum = memberNum.split("_")[1];
        }
        qfBuilder.add("number", "=", memberNum);

        DynamicObject dy = BusinessDataServiceHelper.loadSingle(entity,
                "dimension.name,number,name", qfBuilder.toArray());
        if (dy != null) {
            // Entity tree members are shown with an effective org name for the current year and
            // period, or getCorrectOrgName for work-paper templates.
            if ("bcm_entitymembertree".equals(entity)) {
                String name = "";
                try {
                    Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("id");
                    long periodId = (long) params.get(DimTypesEnum.PERIOD);
                    long yearId = (long) params.get(DimTypesEnum.YEAR);
                    if (isWorkPaperTemplate()) {
                        // 工作底稿模板时取组织名称
                        name = getCorrectOrgName(dimMember, periodId, yearId);
                    } else {
                        name = EntityVersioningUtil.getEffOrgName(dy, getModelId(), yearId, periodId);
                    }
                } catch (Exception e) {
                    name = dy.getString("name");
                }
                String number = dimMember.getNumber();
                // Without a stored parent_child number, the parent is prefixed from the member
                // tree, e.g. parent "P01" and member "E02" show as "P01_E02"; a root member keeps
                // its plain number.
                if (dimMember.getPar_SonNum() == null) {
                    IDNumberTreeNode on = MemberReader.findEntityMemberByNum(getModelNumber(), number);
                    if (on.getParent() != null) {
                        number = on.getParent().getNumber() + '_' + number;
                    }
                } else {
                    number = dimMember.getPar_SonNum();
                }
                return dy.getString("dimension.name") + "：" + number + " " + name;
            }
            return dy.getString("dimension.name") + "：" + dy.getString("number") + " " + dy.getString("name");
        }
        // A member whose record is not found, but which has a dimension, is shown with a localized
        // fallback message instead of an empty string.
        if (dimMember.getDimension() != null) {
            return ResManager.loadKDString("未分配序号", "AbstractMultiReportPlugin_174", "fi-bcm-formplugin",
                    new Object[0]);
        }
        return "";
    }

    protected String getCorrectOrgName(IDimMember dimMember, long periodId, long yearId) {
        // Returns an empty name in this class; being protected, it can be overridden to supply the
        // work-paper org name.
        return "";
    }


    /**
     * 数据校验
     */
    public CheckResultenum actionCheckUpChk(boolean isClickChk) {
        CheckResultenum rs = null;
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        // The context is built from the current report's number values, so entity, year, period,
        // scenario and currency must all be present or toString fails.
        CalContext ctx = new CalContext(getModelNumber(), map.get(DimTypesEnum.ENTITY).toString(),
                map.get(DimTypesEnum.YEAR).toString(),
                map.get(DimTypesEnum.PERIOD).toString(), map.get(DimTypesEnum.SCENARIO).toString(),
                map.get(DimTypesEnum.CURRENCY).toString());
        long orgId = (Long) idMap.get(DimTypesEnum.ENTITY);
        ctx.setProperty("temp", getTemplateModel().getNumber());
        ctx.setProperty("originalOrgId", orgId);
        Map<String, String> memmap = new HashMap<>(16);
        // Page members are collected first and viewpoint members second, so a viewpoint member
        // overwrites a page member of the same dimension.
        getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e -> {
            memmap.put(e.getDimension().getNumber(), e.getNumber());
        });
        getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(e -> {
            memmap.put(e.getDimension().getNumber(), e.getNumber());
        });
        ctx.setProperty("filter", memmap);
        try {
            // The currency comparison runs only for the direct check, not when a task is created
            // from a click.
            if (!isClickChk) {
                String[] ecAndPc = ChkCheckServiceHelper.getEcCcyAndPcCcy(ctx, getModelId());
                String ecCurrency = ecAndPc[0];
                String pcCurrency = ecAndPc[1];
                // An empty PC currency counts as equal to EC, so the process member is replaced in
                // that case too.
                boolean pcEqEC = StringUtils.isEmpty(pcCurrency) ? true : pcCurrency.equals(ecCurrency);
                if (pcEqEC && memmap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
                    // PC与EC相同时替换过程成员
                    memmap.put(DimTypesEnum.PROCESS.getNumber(),
                            SysMembConstant.transBPMap.get(DimTypesEnum.PROCESS.getNumber()));
                }
            }
        } catch (Exception e) {
            // A failure while comparing currencies is only logged; the check still runs with the
            // unchanged filter map.
            log.error(e);
        }
        // A click queues a check task and returns null; otherwise the check runs immediately and
        // its result is cached under "chkresult".
        if (isClickChk) {
            ChkCheckTaskHelper.createTask(getPlugin(), Collections.singletonList(ctx), 1);
        } else {
            rs = ChkCheckServiceHelper.check(ctx);
            this.getPageCache().put("chkresult", rs.toString());
        }

        Tab t = this.getControl("annotatetab");
        // The check tab is activated and selected only if the page has an "annotatetab" control.
        if (t != null) {
            t.activeTab("checkkreport");
            t.selectTab("checkkreport");
        }
        return rs;
    }


    /**
     * 数据校验
     */
    protected void chkNote(NotifyEvent e) {

    }


    /**
     * 保存后按需关闭页签并更新主页面报表状态
     */
    protected void afterSaveReportData() {
        // The tab is closed only when the save asked for it. The flag is removed afterwards so
        // later saves leave tabs open, but "confirmsave_tabkey" stays in the cache.
        if ("true".equals(getPageCache().get("is_confirmsave_closetab"))) {
            String key = this.getPageCache().get("confirmsave_tabkey");
            this.closeTab(key);
            this.getPageCache().remove("is_confirmsave_closetab");
        }
        // The main page's report status is refreshed after every save, whether or not a tab was
        // closed.
        this.updateReportStatusToMainPage();
    }


    /**
     * 追溯
     */
    public void sourcereport() {
        // The permission check runs before the big-data check, so a user without permission is
        // stopped even on large reports.
        super.checkPerm("btnok", "bcm_templatetargetlist");
        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        ReportLinkDataTraceHelper.sourcereport(this);
    }

    /**
     * 穿透数据
     */
    public void linkData() {
        // Like every action below, this shows a tip and returns in big-data mode instead of
        // opening the view.
        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        ReportLinkDataTraceHelper.linkData(this);
    }

    /**
     * 穿透数据追踪
     */
    public void newLinkData() {
        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        ReportLinkDataTraceHelper.openLinkDataTrace(this);
    }

    /**
     * 数据来源追踪明细
     */
    public void linkDataSource() {
        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        ReportLinkDataTraceHelper.linkDataSource(this);
    }

    /**
     * 查看校验记录
     */
    public void linkCheckRecord() {
        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        // false selects the normal check records; linkAdjustCheckRecord passes true for the
        // adjustment records.
        ReportLinkDataTraceHelper.linkCheckRecord(this, false);

    }

    /**
     * 查看调整校验记录
     */
    public void linkAdjustCheckRecord() {
        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        // Same guard as linkCheckRecord; only the flag differs.
        ReportLinkDataTraceHelper.linkCheckRecord(this, true);
    }

    /**
     * 连查
     *
     * @param itemKey itemKey
     */
    private void linkData(String itemKey) {
        // Link query is allowed only in the RPT and CM applications. Any other application gets a
        // tip naming it, and nothing else runs.
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        boolean isValidataApp = app == ApplicationTypeEnum.RPT || ApplicationTypeEnum.CM == app;
        if (!isValidataApp) {
            getView().showTipNotification(String.format(ResManager.loadKDString("该功能在当前应用[%s]下暂不支持。", "AbstractMultiReportPlugin_182", "fi-bcm-formplugin", new Object[0]), app.getName()));
            return;
        }
        String express = null;
        // Only the top-left cell of the current selection is examined, even when the user selected
        // a range.
        if (this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()) != null) {
            express = this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getFormula();
        }
        // A blank formula, or one containing "@", is rebuilt from the spread model by
        // TemplateFloatUtil at the same row and column for this model and template. If the rebuilt
        // formula is still blank, the user is told there is nothing to link.
        if (StringUtils.isEmpty(express) || (express != null && express.contains("@"))) {
            express = TemplateFloatUtil.fillMemberToFloatFormula(getSpreadModel(), getSelectorStartRow(),
                    getSelectorStartCol(), getModelId(),
                    getTemplateId());
        }
        if (StringUtils.isEmpty(express)) {
            getView().showTipNotification(ResManager.loadKDString("不存在联查公式。", "AbstractMultiReportPlugin_183", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 解析公式
        List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(express);
        // 快速填充默认值
        Long orgId = getCurrentOrgInfo().p1;
        StringBuilder result = new StringBuilder();
        DynamicObject yearDy;
        // 取公式中的会计年
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        // The year comes from the form field when the data entity has that property. Otherwise its
        // id is read from the common filter value and the member is loaded from cache. Period uses
        // the same fallback below.
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        DynamicObject periodDy;
        // 取公式中的期间
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }
        // Each function must be ACCT or ACCTCF (case-insensitive) with at least six parameters,
        // otherwise a business exception stops the link. The check for a blank parameter strips
        // the quotes first, so both an empty value and "" count as blank. Positions 0 and 1 are
        // filled from the current org and the default book type. Positions 4 and 5 are filled from
        // the year and period members, and a literal 0 there also counts as blank.
        lstFormula.forEach(item -> {
            if (!item.getFuncionName().equalsIgnoreCase("acct") && !item.getFuncionName().equalsIgnoreCase("acctcf")) {
                throw new KDBizException(ResManager.loadKDString("该公式暂不支持联查。", "AbstractMultiReportPlugin_185", "fi-bcm-formplugin", new Object[0]));
            }
            if (item.getParameters().size() < 6) {
                throw new KDBizException(ResManager.loadKDString("无效的取数公式。", "AbstractMultiReportPlugin_184", "fi-bcm-formplugin", new Object[0]));
            }
            if (item.getParameters().get(0).toString().replaceAll("\"", "").length() == 0) {
                item.getParameters().set(0, FormulaAnalyze.setOrgDefaultValue(orgId));
            }
            if (item.getParameters().get(1).toString().replaceAll("\"", "").length() == 0) {
                item.getParameters().set(1, FormulaAnalyze.setBookTypeDefaultValue());
            }
            if (item.getParameters().get(4).toString().equals("0") || item.getParameters().get(4).toString().replaceAll("\"", "").length() == 0) {
                item.getParameters().set(4, FormulaAnalyze.setFYOrPeriodDefaultValue(yearDy));
            }
            if (item.getParameters().get(5).toString().equals("0") || item.getParameters().get(5).toString().replaceAll("\"", "").length() == 0) {
                item.getParameters().set(5, FormulaAnalyze.setFYOrPeriodDefaultValue(periodDy));
            }
            // The completed functions are joined with a trailing "+". For two calls the builder
            // holds "A+B+", and the last character is cut off before the string goes to openForm.
            result.append(String.format("%s+", item.toString()));
        });
        // An empty parse result leaves the loop idle and reaches this throw. It comes after the
        // loop, so a bad function in a non-empty list is reported first.
        if (lstFormula.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("公式无效。", "AbstractMultiReportPlugin_186", "fi-bcm-formplugin", new Object[0]));
        }
        // With more than one function no single target can be chosen, so the user picks from a
        // floating list that receives every completed formula.
        if (lstFormula.size() > 1) {
            openForm(itemKey, result.substring(0, result.length() - 1));
            return;
        }

        // 构造参数，打开相应联查界面
        String formId = getFormId(itemKey, lstFormula.get(0).getParameters().get(2).toString());
        FunctionExpr expr = lstFormula.get(0);
        // The formula definition is looked up by the lower-cased function name. Missing trailing
        // arguments are padded with empty strings so that generalledgerQueryParams pairs each
        // declared parameter with a value. For example, 6 declared and 5 given adds one "". If
        // more are given than declared, size is negative and nothing is added.
        Formula formula = ResourcesLoaderUtil.getFormulaByNumber(expr.getFuncionName().toLowerCase(Locale.ENGLISH));
        int size = formula.getParam().size() - lstFormula.get(0).getParameters().size();
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                lstFormula.get(0).getParameters().add("");
            }
        }
        Map<String, Object> param = FormulaAnalyze.generalledgerQueryParams(formula.getParam(), expr.getParameters());
        // The buffer now holds only the single function's text. A "linkcashflow" request is
        // accepted only when that text starts with "ACCTCF"; any other menu item rejects an ACCTCF
        // formula. An ACCT call does not match, because "ACCT(" does not start with "ACCTCF".
        if ("linkcashflow".equals(itemKey)) {
            if (result.toString().startsWith("ACCTCF")) {
                new LinkQueryShowForm(getView(), formId, param).getCashflowReportShowParameter(true);
            } else {
                throw new KDBizException(ResManager.loadKDString("不是acctcf公式，不支持联查现金流量表。", "AbstractMultiReportPlugin_187", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            if (result.toString().startsWith("ACCTCF")) {
                throw new KDBizException(ResManager.loadKDString("不是acct公式，不支持联查总账、明细账和凭证。", "AbstractMultiReportPlugin_188", "fi-bcm-formplugin", new Object[0]));
            }
            // The voucher form is opened through the three-argument constructor. Every other
            // target passes true and null as extra arguments.
            if (formId.equals("gl_voucher")) {
                new LinkQueryShowForm(getView(), formId, param).showForm();
            } else {
                new LinkQueryShowForm(getView(), formId, param, true, null).showForm();
            }
        }
    }

    /**
     * 打开连查选择列表
     *
     * @param itemKey  itemKey
     * @param formulas formulas
     */
    private void openForm(String itemKey, String formulas) {
        // Only the menu item key and the "+"-joined formula text are passed on. The list form
        // receives no org or period context from here.
        FormShowParameter params = new FormShowParameter();
        params.setFormId("bcm_rptlinkquerylist");
        params.setCustomParam("itemKey", itemKey);
        params.setCustomParam("formulas", formulas);
        params.getOpenStyle().setShowType(ShowType.Floating);
        getView().showForm(params);
    }

    /**
     * 根据itemKey和帐号科目或辅助项获取表单Id
     *
     * @param itemKey
     * @param number
     * @return String
     */
    private String getFormId(String itemKey, String number) {
        // For the general ledger and detail ledger items, a number that splits into more than one
        // account or assist-type number chooses the assist-total or subsidiary-ledger form.
        // Otherwise the plain ledger form is used. An unknown key returns an empty string.
        switch (itemKey) {
            case "linkgl":
                if (FormulaAnalyze.getAccountOrAsstactTypeNumbers(number).length > 1) {
                    return "gl_assisttotal";
                }
                return "gl_rpt_generalledger";
            case "linkdetailaccount":
                if (FormulaAnalyze.getAccountOrAsstactTypeNumbers(number).length > 1) {
                    return "gl_rpt_subsidiaryledger";
                }
                return "gl_rpt_subledger";
            case "linkvoucher":
                return "gl_voucher";
            case "linkcashflow":
                return "gl_rpt_cashflow";
        }
        return "";
    }

    /**
     * 清除首个sheet中以指定前缀开头的公式
     *
     */
    private void clearFormula(IClientViewProxy clientViewProxy, SpreadManager spreadManager, String spreadKey, List<String> prefixList) {
        // Only the first sheet is scanned. Each formula is lower-cased before the prefix test, so
        // a prefix matches only if it is written in lower case. Every match becomes a row, column
        // and null-formula entry. The client call is made even when no cell matched.
        List<Map<String, Object>> formulas = new ArrayList<>();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        if (sheet != null) {
            sheet.iteratorCells(cell -> {
                if (StringUtils.isNotEmpty(cell.getFormula()) && prefixList.stream().anyMatch(item -> cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(item))) {
                    Map<String, Object> formula = new HashMap<>(3);
                    formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                    formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                    formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                    formulas.add(formula);
                }
            });
        }
        SpreadClientInvoker.invokeSetFormulaMethod(clientViewProxy, spreadKey, formulas);
    }


    /**
     * 通过后台获取报表计算后的值刷新前端
     */
    protected void refreshClientRptValue() {
        // The client-side report formulas are cleared first, so the client no longer holds them
        // when the server values are written to the same cells. The data-unit display is refreshed
        // last, after the values are in place.
        clearFormula(getClientViewProxy(), getSpreadModel(), "report", RptFormulaUtil.rptformulas);
        List<Map<String, Object>> cellValues = createClientValuesConfig(getEffectiveSheet());
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
        }
        changeDataUnitDisplay();
    }

    /**
     * 批量创建客户端值配置
     *
     * @param sheet 电子表对象
     * @return 客户端配置对象
     */
    private List<Map<String, Object>> createClientValuesConfig(Sheet sheet) {
        List<Map<String, Object>> cellValues = new ArrayList<>();
        // 移除报表单位相关缓存
        getPageCache().remove("positionOfNewrptUnit");
        getPageCache().remove("CurrencyNewrptUnitInfo");

        sheet.iteratorCells(cell -> {
            // Cells whose formula starts with "rpt" are evaluated on the server with the template
            // of the selected report tab and the form's "groupId" custom parameter. A null result
            // for a formula mentioning modifier.name is replaced by the current user's name. The
            // cell is then marked as not changed.
            if (cell.getFormula() != null && cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt")) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(), (Long) getReportTabInfoManager().getCurrSelectReportTabInfo().getTemplateId(), (String) getView().getFormShowParameter().getCustomParam("groupId"));
                Object result = fcontext.getResult();
                e.put("v", (result == null && cell.getFormula().contains("modifier.name")) ? RequestContext.get().getUserName() : result);
                cellValues.add(e);
                cell.setChangeVal(false);
            }

            // 需要更新状态的公式
            if (cell.getFormula() != null && (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")
                    || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr")
                    || cell.getFormula().toLowerCase(Locale.ENGLISH).contains("getjlentry")
            ) && cell.getValue() != null
            ) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                e.put("v", cell.getValue().toString().equals("0") ? null : cell.getValue());
                cellValues.add(e);
            }
        });
        return cellValues;
    }

    /**
     * 检查是否有提交状态和归档状态
     *
     * @return the flag
     */
    public OrgFlowArchiveStatus checkECSubmitStatus() {
        // The common-filter dimension text is a JSON object keyed by dimension. Each entry holds
        // an id and a number and becomes a Pair here. Blank text leaves the map empty.
        Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
        String commonFilterDimensionInfo = getCommonFilterDimensionInfo();
        JSONObject dims = new JSONObject();
        if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
            dims = JSONObject.parseObject(commonFilterDimensionInfo);
        }
        Map<String, Pair<Long, String>> commonFilterMap = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : dims.entrySet()) {
            JSONObject item = (JSONObject) entry.getValue();
            commonFilterMap.put(entry.getKey(), Pair.onePair(item.getLong("id"), item.getString("number")));
        }
        long orgId = getMemberId(pageViewMemberMap, DimTypesEnum.ENTITY.getNumber(), commonFilterMap);
        long scenarioId = getMemberId(pageViewMemberMap, DimTypesEnum.SCENARIO.getNumber(), commonFilterMap);
        long yearId = getMemberId(pageViewMemberMap, DimTypesEnum.YEAR.getNumber(), commonFilterMap);
        long periodId = getMemberId(pageViewMemberMap, DimTypesEnum.PERIOD.getNumber(), commonFilterMap);
        String currencyNum = getMmeberNumber(pageViewMemberMap, DimTypesEnum.CURRENCY.getNumber(), commonFilterMap);

        // If any of currency, year, period, org or scenario could not be resolved (an id of 0 or a
        // blank currency), every flag is false and no status lookup is made.
        if (StringUtils.isEmpty(currencyNum) || yearId == 0 || periodId == 0 || orgId == 0 || scenarioId == 0) {
            return new OrgFlowArchiveStatus(false, false, false);
        }
        String sceneNum = MemberReader.findScenaMemberById(getModelId(), scenarioId).getNumber();
        String yearNum = MemberReader.findFyMemberById(getModelId(), yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(getModelId(), periodId).getNumber();
        boolean hasExtArea = getSpreadModel().hasExtArea();
        // This branch runs only when the page view carries a process member. The DC and EC
        // currency members are first resolved to a concrete currency number through that process.
        if (pageViewMemberMap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
            String processNum = pageViewMemberMap.get(DimTypesEnum.PROCESS.getNumber()).p2;
            boolean isArchive = LockScopeServiceHelper.isExistArchiving(getModelId(), sceneNum, yearNum, periodNum);

            if ("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNum, currencyNum, yearId, periodId);
                currencyNum = pair.p2;
            }
            DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
            String orgCurrencyNum = orgCurrency.getString("number");
            // When the currency equals the org's own currency for the year and period, the org's
            // flow status supplies the submit and archive flags.
            if (currencyNum.equals(orgCurrencyNum)) {
                Pair<String, Boolean> stageNumber2Status = getStageNumber2Status(orgId, scenarioId, yearId, periodId, currencyNum, hasExtArea);
                Status flow = DataFlowControlStatusAccess.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId).getFlow();
                OrgFlowArchiveStatus orgFlowArchiveStatus = new OrgFlowArchiveStatus(flow.isSubmit(), flow.isArchive(), isArchive);
                orgFlowArchiveStatus.setStageNumber2Status(stageNumber2Status);
                return orgFlowArchiveStatus;
            }
            // The parent org is looked up from getCurrentOrgId(), not from the org id resolved
            // above. Its currency is compared only when its level is 3 or higher, and a match
            // switches to the PC flow status.
            DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(getCurrentOrgId(), yearId, periodId);
            if (org.getInt("level") >= 3) {
                String parentCurrencyNum = org.getString("currency.number");
                if (parentCurrencyNum.equals(currencyNum)) {
                    Pair<String, Boolean> stageNumber2Status = getStageNumber2Status(orgId, scenarioId, yearId, periodId, currencyNum, hasExtArea);
                    Status flow = DataFlowControlStatusAccess.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId).getPcFlow();
                    OrgFlowArchiveStatus orgFlowArchiveStatus = new OrgFlowArchiveStatus(flow.isSubmit(), flow.isArchive(), isArchive);
                    orgFlowArchiveStatus.setStageNumber2Status(stageNumber2Status);
                    return orgFlowArchiveStatus;
                }
            }
            // In both returns below the submit and archive flags are false. Only the archiving
            // flag of the scope is carried in the result.
            if (isArchive) {
                return new OrgFlowArchiveStatus(false, false, isArchive);
            }
            return new OrgFlowArchiveStatus(false, false, false);
        }
        // When there is no process member, the flow is looked up with the currency included. The
        // PC flow replaces it when the currency is neither DC, EC nor the org's own currency. For
        // example, org currency CNY with USD selected reads the PC flow, while CNY or DC keeps the
        // plain flow.
        DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
        String orgCurrencyNum = orgCurrency.getString("number");
        Status flow = DataFlowControlStatusAccess.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId, currencyNum).getFlow();
        if (!"DC".equals(currencyNum) && !"EC".equals(currencyNum) && !currencyNum.equals(orgCurrencyNum)) {
            flow = DataFlowControlStatusAccess.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId, currencyNum)
                    .getPcFlow();
        }
        boolean existArchiving = LockScopeServiceHelper.isExistArchiving(getModelId(), sceneNum, yearNum, periodNum);
        OrgFlowArchiveStatus orgFlowArchiveStatus = new OrgFlowArchiveStatus(flow.isSubmit(), flow.isArchive(), existArchiving);
        Pair<String, Boolean> stageNumber2Status = getStageNumber2Status(orgId, scenarioId, yearId, periodId, currencyNum, hasExtArea);
        orgFlowArchiveStatus.setStageNumber2Status(stageNumber2Status);
        return orgFlowArchiveStatus;

    }

    /**
     * Returns a stage number with true for the first stage, in the map's iteration order, that the
     * merge-control status reports as submitted. The default ("", false) is returned when year,
     * period or scenario is 0, when the spread has no extended area, or when no stage is
     * submitted.
     */
    private Pair<String, Boolean> getStageNumber2Status(long orgId, long scenarioId, long yearId, long periodId,
                                                        String currencyNum, boolean hasExtArea) {
        Pair<String, Boolean> stageNumber2Status = Pair.onePair("", false);
        if (yearId == 0 || periodId == 0 || scenarioId == 0) {
            return stageNumber2Status;
        }
        if (hasExtArea) {
            MergeControlStatus status = MergeStatusHelper.getMergeControlStatus(getModelId(), orgId, scenarioId, yearId, periodId, currencyNum);
            Map<String, String> stageStatus = status.getStageMergeStatusMapForNumber();
            Optional<Map.Entry<String, String>> firstCommitStatus = stageStatus.entrySet().stream()
                    .filter(v -> status.isSubmitByStageNumber(v.getKey())).findFirst();
            if (firstCommitStatus.isPresent()) {
                stageNumber2Status = Pair.onePair(firstCommitStatus.get().getKey(), true);
            }
        }
        return stageNumber2Status;
    }

	/**
	 * Returns true only when the page view has a process dimension, the entity, scenario, year,
	 * period and currency all resolve, and then either the flow is submitted or an archive exists;
	 * every other path returns false.
	 */
	public boolean checkECSubmitStatus_allCY() {
		Map<String, Pair<Long, String>> pageViewMemberMap = this.getPageViewMember();
		// Without a process member on the page view no check is made and the result is false.
		if(pageViewMemberMap.containsKey(DimTypesEnum.PROCESS.getNumber())){
			String commonFilterDimensionInfo = this.getCommonFilterDimensionInfo();
			JSONObject dims = new JSONObject();
			// The common filter is a JSON object keyed by member entity number, each value an
			// object with "id" and "number"; an empty string leaves the map empty.
			if(StringUtils.isNotEmpty(commonFilterDimensionInfo)){
				dims = JSONObject.parseObject(commonFilterDimensionInfo);
			}
			Map<String, Pair<Long, String>> commonFilterMap = new HashMap<>(16);
			for(Map.Entry<String, Object> entry : dims.entrySet()){
				JSONObject item = (JSONObject)entry.getValue();
				commonFilterMap.put(entry.getKey(), Pair.onePair(item.getLong("id"), item.getString("number")));
			}

			// Each dimension is taken from the page view first and only otherwise from the common
			// filter.
			long orgId = getMemberId(pageViewMemberMap,DimTypesEnum.ENTITY.getNumber(),commonFilterMap);
			long scenarioId = this.getMemberId(pageViewMemberMap,DimTypesEnum.SCENARIO.getNumber(),commonFilterMap);
			long yearId = this.getMemberId(pageViewMemberMap,DimTypesEnum.YEAR.getNumber(),commonFilterMap);
			long periodId = getMemberId(pageViewMemberMap,DimTypesEnum.PERIOD.getNumber(),commonFilterMap);
			String currencyNum = getMmeberNumber(pageViewMemberMap,DimTypesEnum.CURRENCY.getNumber(),commonFilterMap);
			// A zero id or an empty currency number means the combination is incomplete, so the
			// answer is false; the currency is only checked here and is not used afterwards.
			if(StringUtils.isEmpty(currencyNum) || yearId == 0 || periodId== 0 || orgId == 0 || scenarioId == 0){
				return false;
			}

			//判断是否提交或者归档
			Status flow = McStatus.getMcStatus(getModelId(),orgId,scenarioId,yearId,periodId).getFlow();
			// The archive lookup takes member numbers, so the three ids are turned back into
			// numbers through the member cache.
			String sceneNum = MemberReader.findScenaMemberById(this.getModelId(),scenarioId).getNumber();
			String yearNum = MemberReader.findFyMemberById(this.getModelId(),yearId).getNumber();
			String periodNum = MemberReader.findPeriodMemberById(this.getModelId(),periodId).getNumber();
			boolean isArchive = LockScopeServiceHelper.isExistArchiving(getModelId(),sceneNum,yearNum,periodNum);
			if(flow.isSubmit() || isArchive){
				return true;
			}else{
				return false;
			}

		}
		return false;
	}

	/**
	 * 根据维度number从pageViewMemberMap或者commonFilterMap获取MemberId
	 */
	public long getMemberId(Map<String, Pair<Long, String>> pageViewMemberMap,String dimNum,Map<String, Pair<Long, String>> commonFilterMap){
		long id = 0;
		if(pageViewMemberMap.containsKey(dimNum)){
			id = pageViewMemberMap.get(dimNum).p1;
		}else{
			dimNum = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
			id = commonFilterMap.get(dimNum).p1;
		}
		return id;
	}

	/**
	 * 根据维度number从pageViewMemberMap或commonFilterMap获取MeberNumber
	 */
	public String getMmeberNumber(Map<String, Pair<Long, String>> pageViewMemberMap,String dimNum,Map<String, Pair<Long, String>> commonFilterMap){
		String number = "";
		if(pageViewMemberMap.containsKey(dimNum)){
			number = pageViewMemberMap.get(dimNum).p2;
		}else{
			dimNum = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
			number = commonFilterMap.get(dimNum).p2;
		}
		return number;
	}

	@Override
	public void cacheSpreadModel() {
		this.cacheSpreadModel(getSpreadModel());
	}

	@Override
	public void cacheSpreadModel(SpreadManager spread) {
		isCacheSpreadModel = true;
		getCurrentTabModel().setSpreadModel(getSpreadModel());
	}

	@Override
	protected void beforeDestroy() {
		if(isCacheSpreadModel) {
			getCurrentTabModel().cache();
		}
		isCacheSpreadModel = false;
	}

	/**
	 * The page cache entry "vardimension" names the variable dimension; the argument must not be
	 * null because equals is called on it, and a missing entry gives false.
	 */
	protected boolean isVarDimension(String dimension) {
		return dimension.equals(getPageCache().get("vardimension"));
	}

	/**
	 * The analytics methods below differ only in the QuickQueryOpEnum number they pass, which sets
	 * the mode in which the helper opens the analytics page for this plugin.
	 */
	public void analyticsCurrentYearByPeriod(){
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.Period.getNumber());
	}

	public void analyticsCurrentPeriodByYear(){
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.Year.getNumber());
	}

	public void analyticsOrgCurrentYearByPeriod(){
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.ORG_PERIOD.getNumber());
	}

	public void analyticsOrgCurrentPeriodByYear(){
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.ORG_YEAR.getNumber());
	}

	public void analyticsCurrentOrgByYearPeriod() {
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.YEAR_PERIOD.getNumber());
	}

	public void analyticsByOrgYearPeriod() {
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.ORG_YEAR_PERIOD.getNumber());
	}

	public void analyticsByOrgCurrentYearCurrentPeriod() {
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.ORG.getNumber());
	}

	public void analyticsCurrentOrgYearPeriod() {
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.CURRENT.getNumber());
	}

	/**
	 * The form custom parameter "cslscheme" takes precedence over the show parameter "schemeId";
	 * if both are absent the result is 0.
	 */
	public long getSchemeId() {
		long schemeId = 0;
		if(getFormCustomParam("cslscheme")!=null) {
			schemeId = LongUtil.toLong(getFormCustomParam("cslscheme").toString());
		}else if(getView().getFormShowParameter().getCustomParam("schemeId")!=null) {
			schemeId =LongUtil.toLong(getView().getFormShowParameter().getCustomParam("schemeId").toString());
		}
		return schemeId;
	}

	private Map<String, ArrayList<Object>> getlogMessageMap(){
		Map<String, ArrayList<Object>> result = new HashMap<>(16);
		ArrayList<Object> list = new ArrayList<>();
		list.add(this.getCurrentOrgInfo().p2);
		list.add(this.getTemplateModel().getNumber());
		list.add(this.getTemplateModel().getName());
		result.put(this.getClass().getName(),list);
		return result;
	}

	protected boolean noEntity(){
		return false;
	}

	private DynamicObjectCollection getLastYear(long yearId) {
		QFilter modelqfilter = new QFilter("model","=",getModelId());
		DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[] {new QFilter("id","=",yearId)});
		QFilter seqfilter = new QFilter("dseq","<",yearobj.get("dseq"));
		QFilter numberqf = new QFilter("number","like","FY%");
		return QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[] {seqfilter,modelqfilter,numberqf}, "dseq desc", 1);
	}

	public String getF7Key(String memberEntityNumber, String dimNumber) {
		return sugarF7Key(memberEntityNumber, dimNumber);
	}

	public Pair<Long,String> getCurrentOrg() {
		return getCurrentOrgInfo();
	}

	protected void itemClickFresh() {

	}


	protected boolean checkCwp(long modelId,boolean checkOnlyNoPerm,boolean needTip) {
		return true;
	}

	/**
	 * If no cell info is available nothing happens; otherwise the cell's dimension-number to
	 * member-number map drives the merge calculation for this model.
	 */
	public void onekeymerge() {
		Map<String, Object> cellInfo = this.getCellInfo();
		if (cellInfo == null) {
			return;
		}
		Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
		MergeUtil.calcAllMergeResult(getModelId(), dimNumber2MembNumber, this.getView());
	}

	/**
	 * The big-data guard runs first and only shows a tip. Otherwise the cell's "infoText" is shown
	 * in a modal dimension-info form whose parent is this page.
	 */
	public void fetchCellInfo() {
		if (isBigData()) {
			this.getView().showTipNotification(getBigDataTip());
			return;
		}
		Map<String, Object> cellInfo = this.getCellInfo(false, true);
		if (cellInfo == null) {
			return;
		}
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("bcm_crossdiminfo");
		formparam.setCaption(ResManager.loadKDString("维度及字段信息", "AbstractMultiReportPlugin_248", "fi-bcm-formplugin", new Object[0]));
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.Modal);
		formparam.setCustomParam("showMessage", cellInfo.get("infoText").toString());
		this.getView().showForm(formparam);
	}

	protected void afterSwitchChangeValue(boolean addTabListener) {

	}

	private void cacheOrgNum() {
		if (!ThreadCache.exists("orgnum")) {
			ThreadCache.put("orgnum", this.getRealOrgInfo().p2);
		}
	}

	/**
	 * Produces "year,period,org,templateNumber templateName", for example "yr,per,org,tpl Name",
	 * from the current report's common member numbers.
	 */
	protected String getReportMsgForLog() {
		Map<DimTypesEnum, Object> commonNumParams = getCurrentReportCommonParam("number");
		String yearNum = (String) commonNumParams.get(DimTypesEnum.YEAR);
		String periodNum = (String)commonNumParams.get(DimTypesEnum.PERIOD);
		String orgNum = (String)commonNumParams.get(DimTypesEnum.ENTITY);
		return String.format("%1$s,%2$s,%3$s,%4$s %5$s", yearNum,periodNum,orgNum,getTemplateModel().getNumber(),getTemplateModel().getName());
	}

	@Override
	protected void afterRefreshData() {
		super.afterRefreshData();
		convertDateTypeCell();
	}

	/**
	 * Only data-domain cells whose data type (asked with the flag true) is date are touched, and
	 * values already containing "OADate" are skipped. Parsed dates become "yyyy-MM-dd" text when
	 * the cell's plain data type is enum, and OA date values otherwise; a value that fails to
	 * parse is left unchanged.
	 */
	protected void convertDateTypeCell() {
		getEffectiveSheet().iteratorCells(cell ->{
			if(cell.isMdDataDomain()) {
				Object cellVlue = cell.getValue();
				DataTypeEnum cellDataType = getCellDataType(cell,true);
				if(cellVlue != null && DataTypeEnum.DATETP == cellDataType ) {
					if(!(cellVlue.toString().contains("OADate"))) {
						try {
							Date date = DateTimeUtils.parseStrDate(cellVlue.toString());
							DataTypeEnum oricelltype = getCellDataType(cell);
							if(DataTypeEnum.ENUMTP == oricelltype) {
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
								cellVlue = dateFormat.format(date);
							}else {
								cellVlue = DateTimeUtils.convertToOADate(date);
							}
							cell.setValue(cellVlue);
						}catch(Exception ex) {}
					}
				}
			}
		});
	}

	/**
	 * Looks up one member of the given entity form by model, dimension number and member number,
	 * returning only the requested fields.
	 */
	protected DynamicObject getDimMember(String formNumber, String dimNum, String membNum, String fields) {
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", getModelId());
		qf.add("dimension.number", "=", dimNum);
		qf.add("number", "=", membNum);
		return QueryServiceHelper.queryOne(formNumber, fields, qf.toArray());
	}

	@Override
	protected PeriodRelaMembSupplier getPeriodRelaMembSupplier() {
		Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
		return new PeriodRelaMembSupplier(getModelNumber(), map.get(DimTypesEnum.YEAR).toString(), map.get(DimTypesEnum.PERIOD).toString(), map.get(DimTypesEnum.SCENARIO).toString());
	}

	/**
	 * Sends a "setEnable" client action with an empty policy, the enable flag and the control
	 * keys; nothing changes on the server side.
	 */
	public void setRPTEnable(Boolean value, String... ctlKeys) {

		Map<String, Object> enableMap = new HashMap<>();
		enableMap.put("policy", "");
		enableMap.put("enable", value);
		enableMap.put("keys",  ctlKeys);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.addAction("setEnable", enableMap);

	}

	protected Integer getOrgMemberPermByVersion(Long orgId) {
		return null;
	}

	protected void initOrgMemberPermVersionCache() {}

	/**
	 * The three flags are fixed by the constructor; the stage pair starts as ("", false) and is
	 * replaced only through its setter.
	 */
	public static class OrgFlowArchiveStatus{

		/**
		 * 是否流程已提交
		 */
		public boolean isFlowCommit = false;

		/**
		 * 是否流程已归档
		 */
		public boolean isFlowArchive = false;

		/**
		 * 是否操作阶段已归档
		 */
		public boolean isStageArchive = false;

		/**
		 * 阶段锁定描述
		 */
		public Pair<String, Boolean> stageNumber2Status = Pair.onePair("",false);


		public OrgFlowArchiveStatus(boolean isFlowCommit, boolean isFlowArchive, boolean isStageArchive){
			this.isFlowCommit = isFlowCommit;
			this.isFlowArchive = isFlowArchive;
			this.isStageArchive = isStageArchive;
		}

		public Pair<String, Boolean> getStageNumber2Status() {
			return stageNumber2Status;
		}

		public void setStageNumber2Status(Pair<String, Boolean> stageNumber2Status) {
			this.stageNumber2Status = stageNumber2Status;
		}

	}

	private static class ClickOnFloatRecord{

		private Boolean ison = false;

	}
	/**
	 * Serializable holder for matching a float area: its position, an optional base point,
	 * optional analysis float-area info and a list of row or column indexes.
	 */
	public static class MatchBaseInfo implements Serializable{

		private static final long serialVersionUID = 1L;


		private BasePointInfo basepoint;
		private AnalyFloatAreaInfo analyFloatInfo;
		private PositionInfo positioninfo;


		/**
		 * The empty default is replaced by the list each constructor receives.
		 */
		private List<Integer> rowOrcols = new ArrayList<>();
		//浮点列是否只有一个字段
		private boolean isOnlyOneRowCol = false;

		public MatchBaseInfo(PositionInfo positioninfo, BasePointInfo basepoint, List<Integer> rowOrcols) {
			super();
			this.positioninfo = positioninfo;
			this.setBasepoint(basepoint);
			this.rowOrcols = rowOrcols;
		}

		/**
		 * Use this constructor when there is no base point; the base point stays null.
		 */
		public MatchBaseInfo(PositionInfo positioninfo, List<Integer> rowOrcols) {
			super();
			this.positioninfo = positioninfo;
			this.setBasepoint(null);
			this.rowOrcols = rowOrcols;
		}

		public AnalyFloatAreaInfo getAnalyFloatInfo() {
			return analyFloatInfo;
		}

		public void setAnalyFloatInfo(AnalyFloatAreaInfo analyFloatInfo) {
			this.analyFloatInfo = analyFloatInfo;
		}

		public PositionInfo getPositioninfo() {
			return positioninfo;
		}

		public void setPositioninfo(PositionInfo positioninfo) {
			this.positioninfo = positioninfo;
		}

		public BasePointInfo getBasepoint() {
			return basepoint;
		}

		/**
		 * Final because both constructors call it, so a subclass cannot override it while the
		 * object is still being built.
		 */
		public final void setBasepoint(BasePointInfo basepoint) {
			this.basepoint = basepoint;
		}

		public List<Integer> getRowOrcols() {
			return rowOrcols;
		}

		public void setRowOrcols(List<Integer> rowOrcols) {
			this.rowOrcols = rowOrcols;
		}

		public boolean isOnlyOneRowCol() {
			return isOnlyOneRowCol;
		}

		public void setOnlyOneRowCol(boolean isOnlyOneRowCol) {
			this.isOnlyOneRowCol = isOnlyOneRowCol;
		}
	}
}
