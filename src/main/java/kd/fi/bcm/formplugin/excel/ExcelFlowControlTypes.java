package kd.fi.bcm.formplugin.excel;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;

/**
 * The cell status kinds the Excel add-in asks for when its request names none: the permission and
 * the period, flow, stage and report status controls that decide whether a cell may take data.
 */
public class ExcelFlowControlTypes {

    public static final List<Integer> types = new ArrayList<>(16);

    static {
        types.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.AdjustPeriodControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.DataStageArchiveAccess.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.DataStageStatusAccess.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.ReportStatusControl.getCode());
    }

    private ExcelFlowControlTypes() {
    }
}
