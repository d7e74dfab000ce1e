/*
 * Drives the paging panel for one float area of a report. The main view supplies the chosen base
 * point and a ResultPageManager, and this class stores both as serialized form parameters and
 * reuses them on later requests. Clicks on the first, previous, next and last controls, or edits
 * to the current page and page size fields, work out a target page. The class then sets the
 * matching ResultPage cursor to that page's start offset and sends a refreshPageResult command
 * back to the main view. updateAreaByMainView must run first, through dealMsg or
 * afterCreateNewData, because every paging path reads those stored parameters back.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.EventObject;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 万行数据浮动
 *
 *
 */
public class PageingFloatPlugin  extends AbstractBaseFormPlugin  implements SubPage,IReportConstant {
	
	
	/**
	 * Memoized manager, filled by updateAreaByMainView or lazily from the "resultPageManager" form
	 * parameter; it is null until one of them supplies a value.
	 */
	ResultPageManager resultPageManager = null;
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e); 
		//固定基准点 取消 重选固定
		addClickListeners("pagecountlabel","first_v","before_v","next_v","last_v","notfilter","selected");
	}
	
	
	@Override
	public void dealMsg(CommandParam com) {
		SubPage.super.dealMsg(com);
		 
		//1.子界面主界面点击固定配置
		//2.重新设置选择区域
		if ("updateAreaByMainView".equals(com.getOperation())) {
			// While this marker exists, propertyChanged returns at once, so field values set by
			// the page-control update below are not handled as user edits.
			ThreadCache.put("istrigeerchange", "0");
			// The command must carry the base point at index 0 and the manager at index 1, or
			// these casts fail.
			updateAreaByMainView((BasePointInfo) com.getParam().get(0), (ResultPageManager) com.getParam().get(1));
			return;
		}
		
		
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Both values come from form custom parameters; if either is absent the panel is left as
		// created.
		BasePointInfo  basePos = getCurBasePointInfo();
		ResultPageManager resultPageManager = getResultPageManager();
		if (basePos == null ||  resultPageManager == null) {
			return;
		}
		updateAreaByMainView(basePos, resultPageManager);
		 
	}
	
	
	
	public ResultPageManager getResultPageManager() {
		if (resultPageManager != null) {
			return resultPageManager;
		}
		 
		 
		// An absent or empty parameter returns null and leaves the field unset, so the next call
		// looks again.
		String resultStr = (String) getFormCustomParam("resultPageManager");
		if (StringUtils.isEmpty(resultStr)) {
			return null;
		}
		resultPageManager = (ResultPageManager) ObjectSerialUtil.deSerializedBytes(resultStr);
		return resultPageManager;
	} 
	
	/**
	 * 当前选择的浮动 双击后计算的基点
	 * 
	 * @return
	 */
	public  BasePointInfo getCurBasePointInfo() {
		// Nothing is cached here: each call deserializes a new BasePointInfo from "currentArea",
		// or returns null when it is absent or empty.
		String currentAreaStr = (String) getFormCustomParam("currentArea");
		if (StringUtils.isEmpty(currentAreaStr)) {
			return null;
		}
		return (BasePointInfo) ObjectSerialUtil.deSerializedBytes(currentAreaStr);
	}

	
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		
		
		case "first_v":
		case "before_v":
		case "next_v":
		case "last_v":
			// Only the four navigation keys act; the other registered controls reach default and
			// do nothing.
			refreshDataByVectorap(key);
			break;
		
		default:
			break;
		}
	}

	/**
	 * 重新设置选择区域，
	 * 
	 * @param bPos
	 * @param pageManager
	 */
	public void updateAreaByMainView(BasePointInfo bPos, ResultPageManager pageManager) {
		if (bPos == null) {
			// A null base point leaves nothing to page, so the panel closes itself.
			getView().close();
			return;
		}
		
		if (bPos instanceof BasePointInfo) {
			resultPageManager = pageManager;
			// Both values are written back as serialized custom parameters and the show parameter
			// is cached, so getCurBasePointInfo and getResultPageManager can rebuild them on later
			// requests.
			getView().getFormShowParameter().setCustomParam("currentArea", ObjectSerialUtil.toByteSerialized(bPos));
			getView().getFormShowParameter().setCustomParam("resultPageManager", ObjectSerialUtil.toByteSerialized(pageManager));
			getView().cacheFormShowParameter();
			try {
				// A KDException raised while building the page controls is shown as an error
				// notification instead of propagating.
				PageService.updatePageControl(pageManager, getView());
			} catch (KDException ex) {
				getView().showErrorNotification(ex.getMessage());
			}
		}
	}
	

	private void refreshDataByVectorap(String key) {
		int pageSize = getIntegerValByKey("pagesize");
		int currentPage = getIntegerValByKey("currentpage");
		int totalPages = getResultPageManager().getCurrentBPosResultPageSize();
		int changePage = 0;
		switch (key) {
		case "first_v":
			changePage = 1;
			break;
		case "before_v":
			// Clamped to at least 1: on page 1 this gives max(1, 0) = 1, which equals the current
			// page, so nothing loads.
			changePage = Math.max(1, Math.min(currentPage, currentPage - 1));
			break;
		case "next_v":
			// Clamped to the last page: with 5 pages, on page 5 this gives min(6, 5) = 5 and
			// nothing loads.
			changePage = Math.min(Math.max(currentPage, currentPage + 1), totalPages);
			break;
		case "last_v":
			changePage = totalPages;
			break;
		
		default:
			break;
		}
		// Loads only when the target differs; a target of 0, as with last page when there are no
		// pages, makes loadDataByPageResult only redraw the controls.
		if (currentPage != changePage) {
			loadDataByPageResult(changePage, pageSize);
		}
	}

	private int getIntegerValByKey(String key) {
		// Reads the model value's text as an int; a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(getView().getModel().getValue(key).toString());
	}
	
	private void loadDataByPageResult(int currentPage, int pageSize) {
		if (currentPage == 0) { // 当前固定行 被重新选择后为0
			PageService.updatePageControl(getResultPageManager(), getView());
			return;
		}
		
		// Recomputes the page split for this page size before the range check, so the check uses
		// the new page count.
		getResultPageManager().refreshResultPageManager(pageSize);
		
		// A page beyond the last one is dropped without notice.
		if (getResultPageManager().getCurrentBPosResultPageSize() < currentPage) {
			return;
		}
		
		// Start offset of the page. For page 3 of 50 this is 100.
		int lastPageCurrentIndex = (currentPage - 1 ) * pageSize;
		// The ResultPage is found by the base point's original dynamic range; getNextPageRowMap
		// then starts reading from the offset set here.
		ResultPage resultPage = getResultPageManager().get(getCurBasePointInfo().getOriginalDynaRange());
		resultPage.setCurrentIndex(lastPageCurrentIndex);
		
		//刷新当前主界面浮动区域
		CommandParam com = new CommandParam(
					"bcm_report_paging", 
					"bcm_cslreportprocess",
					"refreshPageResult",
					 getCurBasePointInfo(),
					 getResultPageManager()
					);
		
		sendMsg(getView(), com);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if (ThreadCache.exists("istrigeerchange")) {
			return;
		}
		
		if ("currentpage".equals(name)) {
			// A change with a null old or new value is ignored.
			if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getOldValue() == null) {
				return;
			}
			int pageSize = getIntegerValByKey("pagesize");
			int changePage = Integer.parseInt(e.getChangeSet()[0].getNewValue().toString());
			int oldPage = Integer.parseInt(e.getChangeSet()[0].getOldValue().toString());
			
			//格式不正确 ，数字超过最大范围自动还原
			if (changePage <= 0 || changePage > getResultPageManager().getCurrentBPosResultPageSize()) {
				getModel().beginInit();
			    getModel().setValue("currentpage", oldPage);
				getModel().endInit();
				getView().updateView("currentpage");
				return;
			}
			loadDataByPageResult(changePage, pageSize);
		} else if ("pagesize".equals(name)) {
			
			// A new page size always restarts at page 1, because the old page number may not exist
			// under the new split.
			int pageSize = Integer.parseInt(e.getChangeSet()[0].getNewValue().toString());
			
			//刷新当前浮动对象属性 ResultPageManager
			getResultPageManager().refreshResultPageManager(pageSize);
			
			//刷新主界面数据
			loadDataByPageResult(1, pageSize);
		}
	}
	
	@Override
	public IDataModel getModel() {
		return super.getModel();
	}

}
