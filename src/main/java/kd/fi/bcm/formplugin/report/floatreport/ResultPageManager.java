/*
 * Keeps paged row results for dynamic report areas, one ResultPage per range key, and persists
 * them between requests. A manager is rebuilt from the thread cache or from a serialized string in
 * the app cache, under a key made from the page id and the selected tab. cacheManager writes each
 * page and then the whole map back on a background thread and sets a completion flag, while
 * clearCache removes those entries. setCurrentBPos must run before the current-position size and
 * page queries, which look up the page stored under the original range.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.sql.MemberGroupKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

import org.apache.commons.lang3.StringUtils;

public class ResultPageManager extends HashMap<String, ResultPage> {

	private static final long serialVersionUID = -392038235856288403L;
	public final static String CACHEKEY = "ResultPageManagerCache";
	/**
	 * A value of -1 makes cacheManager skip caching, and 0 makes the current-position queries
	 * return 0.
	 */
	int pageSize;
	/**
	 * Holds the base point's dynamic range, while currentOriBPos holds its original range, which
	 * is the key the size and page queries read.
	 */
	String currentBPos;
	String currentOriBPos;
	
	public ResultPageManager(int pageSize) {
		super();
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * Merges the thread-cache map first and then the app-cache map, so app-cache pages replace
	 * thread-cache pages that have the same key.
	 */
	public void initResultPageManager(IPageCache pageCache) {
		String cacheStr = AppCacheServiceHelper.get(getCacheKey(pageCache), String.class);
		if (ThreadCache.exists(getCacheKey(pageCache))) {
			this.putAll((Map<? extends String, ? extends ResultPage>) ThreadCache.get(getCacheKey(pageCache)));
		}
		
		if (StringUtils.isNotEmpty(cacheStr)) {
			this.putAll((Map<? extends String, ? extends ResultPage>) ObjectSerialUtil.deSerializedBytes(cacheStr));
		} 
	}
	 
	public static boolean exitsCache(IPageCache pageCache) {
		String cacheStr = AppCacheServiceHelper.get(getCacheKey(pageCache), String.class);
		boolean isThreadExit = ThreadCache.exists(getCacheKey(pageCache));
		return StringUtils.isNotEmpty(cacheStr) || isThreadExit;
	}
	
	public static String getCacheKey(IPageCache pageCache) {
		return "ResultPageManager" + (pageCache==null?"":pageCache.getPageId())+ (pageCache==null?"":pageCache.get("tabkey_selected"));
	}
	
	public static String getResultPageCacheKey(IPageCache pageCache, String basePos) {
		return getCacheKey(pageCache) + basePos;
	}
	
	public static ResultPageManager getOrInitResultPageManager(int pageSize, IPageCache pageCache) {
		ResultPageManager resultPageManager = new ResultPageManager(pageSize);
		resultPageManager.initResultPageManager(pageCache);
		return resultPageManager;
	}
	
	/**
	 * A thread-cache hit returns that stored object itself, so it keeps its own page size;
	 * otherwise a deserialized copy or an empty manager with page size 100 is returned.
	 */
	public static ResultPageManager getResultPageManager(IPageCache pageCache) {
		ResultPageManager resultPageManager = new ResultPageManager(100);

		String cacheStr = AppCacheServiceHelper.get(getCacheKey(pageCache), String.class);
		if (ThreadCache.exists(getCacheKey(pageCache))) {
			resultPageManager = (ResultPageManager) ThreadCache.get(getCacheKey(pageCache));
			return resultPageManager;
		}
		if (StringUtils.isNotEmpty(cacheStr)) {
			resultPageManager = (ResultPageManager) ObjectSerialUtil.deSerializedBytes(cacheStr);
		} 
		return resultPageManager;
	}
	

	/**
	 * A new size resets every page's index to 0, because old positions no longer line up with page
	 * boundaries.
	 */
	public void refreshResultPageManager(int pageSize) {
		if (this.getPageSize() == pageSize) {
			return;
		} 
		this.setPageSize(pageSize);
		
		for (Entry<String, ResultPage> pageEntry : entrySet()) {
			ResultPage resultPage = pageEntry.getValue();
			resultPage.setCurrentIndex(0);
		}
	}
	public int getCurrentBPosResultSize() {
		if (this.get(currentOriBPos) == null || pageSize == 0) {
			return 0;
		}
 
		ResultPage page = this.get(currentOriBPos);
		return page.getSize();

	}
	
	public int getCurrentBPosResultPageSize() {
		if (this.get(currentOriBPos) == null || pageSize == 0) {
			return 0;
		} 
	
		ResultPage page = this.get(currentOriBPos);
		int size = page.getSize();
		// Ceiling division: for 250 rows and a page size of 100, 2 + 1 = 3 pages.
		return size/this.pageSize + (size%this.pageSize==0 ? 0 : 1);
	}
	
	public int getCurrentBPosResultPage() {
		if (this.get(currentOriBPos) == null || pageSize == 0) {
			return 0;
		} 
	
		ResultPage page = this.get(currentOriBPos);
		int index = page.getCurrentIndex();
		int currentPage = index/this.pageSize;
		// An index that ends partway into a page counts that page only when it has reached the
		// last row: index 250 of 250 gives 3, but index 150 of 250 gives 1.
		currentPage = index%this.pageSize==0 ? currentPage : (index == getCurrentBPosResultSize() ? currentPage+1 : currentPage);
		
		// An index below one full page, such as 0, is still reported as page 1.
		return currentPage==0?1:currentPage;
	}


	public Map<MemberGroupKey, List<Row>> getNextPageRows(String posKey) {
		ResultPage resultPage = this.get(posKey);
		if (resultPage == null) {
			return new HashMap<>(16);
		}
		return resultPage.getNextPageRowMap(this.pageSize);
	}
	
	public Map<MemberGroupKey, List<Row>> getNextPageRows(String posKey, IPageCache pageCache) {
		ResultPage resultPage = this.get(posKey);
		if (resultPage == null) {
			return new HashMap<>(16);
		}
		// The per-position cache key is the same one cacheManager passes to cacheResultPage.
		return resultPage.getNextPageRowMap(this.pageSize, getResultPageCacheKey(pageCache, posKey));
	}
	
	public Map<MemberGroupKey, List<Row>> getAllRows(String posKey) {
		ResultPage resultPage = this.get(posKey);
		if (resultPage == null) {
			return new HashMap<>(16);
		}
		return resultPage.getRowMap();
	}
	

	public static void clearCache(IPageCache pageCache, SpreadManager sm) {
		if (sm != null) {
			for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
				//针对动态区域的基准点，根据基准点获取对应的数据缓存键，判断并清除缓存
				for (BasePointInfo basePoint : posInfo.getBasePoints()) {
					// Builds the key from the original range, matching the keys written for each
					// page.
					String preCacheKey = ResultPageManager.getResultPageCacheKey(pageCache, basePoint.getOriginalDynaRange());
					AppCacheServiceHelper.remove(preCacheKey + "_MemberGroupKey");
					// This entry holds a serialized set of further cache keys, and each of them is
					// removed as well.
					if(AppCacheServiceHelper.get(preCacheKey + "_cacheKey") != null) {
						Set<String> cacheKeys = (Set<String>) ObjectSerialUtil.deSerializedBytes(String.valueOf((Object) AppCacheServiceHelper.get(preCacheKey + "_cacheKey")));
                        for(String cacheKey : cacheKeys) {
                        	AppCacheServiceHelper.remove(cacheKey);
                        }
					}
				}
			}
		}
		
		AppCacheServiceHelper.remove(getCacheKey(pageCache));
		// The completion flag is cleared too, so no reader takes stale data as finished.
		AppCacheServiceHelper.remove(getCompleteKey(pageCache));
	}

	public void cacheManager(IPageCache pageCache) {
		if(getPageSize() == -1) {
			return;
		}
		// The caller returns before anything is written, so readers should wait for the completion
		// key to be "1".
		ThreadPoolService.runInReportExportThread(() -> {
			for (Entry<String, ResultPage> pageEntry : entrySet()) {
				pageEntry.getValue().cacheResultPage(getResultPageCacheKey(pageCache,pageEntry.getKey()));
			}
			String cacheStr = ObjectSerialUtil.toByteSerialized(this);
			// The manager entry is given an expiry of 3600, while the completion flag below is
			// written without one.
			AppCacheServiceHelper.put(getCacheKey(pageCache), cacheStr, 3600);
			AppCacheServiceHelper.put(getCompleteKey(pageCache), "1");
		});
	}
	
	public static String getCompleteKey(IPageCache pageCache) {
		// Unlike getCacheKey, this key leaves out the selected tab, so every tab of a page shares
		// one flag.
		return "cp-" + ResultPageManager.CACHEKEY + (pageCache==null?"":pageCache.getPageId());
	}

	public void setCurrentBPos(BasePointInfo currentBPos) {
		this.currentBPos = currentBPos.getDynaRange();
		this.currentOriBPos = currentBPos.getOriginalDynaRange();
	}

	public String getCurrentBPos() {
		// Returns "" instead of null before any base point is set.
		if(StringUtils.isEmpty(currentBPos)) {
			return "";
		}
		return currentBPos;
	}
}
