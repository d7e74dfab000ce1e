/*
 * Holds the rows fetched for one float area, keyed by member group, and hands them out in pages
 * through a cursor. The constructor keeps the key order and splits the rows into cache pages of
 * PAGE_SIZE keys. cacheResultPage stores those pages, the key list and the set of page keys in the
 * app cache. The row maps and key list are transient, so a deserialized instance has them null.
 * The cache-aware getNextPageRowMap refills them from the cache before reading, while the other
 * overload needs the in-memory maps.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.sql.MemberGroupKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ResultPage implements Serializable {

	private static final long serialVersionUID = -392038235856288403L;
	/**
	 * 后台取数服务中，轮询的节点位置
	 */
	int currentIndex = 0;
	/**
	 * 取数服务取出数据大小
	 */
	int size;
	
	transient Map<MemberGroupKey, List<Row>> rowMap;

	transient Map<Integer, Map<MemberGroupKey, List<Row>>> pageRowMap;

	
	/**
	 * Transient, so after Java deserialization this list is null rather than empty; the cache
	 * overload reloads it.
	 */
	transient List<MemberGroupKey> keys = new ArrayList<>(16);


	// 1000条行数据缓存;
	public int PAGE_SIZE = 1000;

	public static final String MEMBERGROUPKEY = "_MemberGroupKey";
	public static final String CACHEKEY = "_cacheKey";

	public ResultPage(Map<MemberGroupKey, List<Row>> rowMap) {
		this.rowMap = rowMap;
		this.size = this.rowMap.size();
		// 行
		keys.addAll(rowMap.keySet());

		pageRowMap = Maps.newLinkedHashMap();
		
		// 缓存页数,分页存储每行的index,随后结果resultpage会分页存入缓存当中
		int sum = keys.size() / PAGE_SIZE + 1;
		
		// 1000 行一页
		for (int cachePageNum = 0; cachePageNum < sum; cachePageNum++) {
			// Example: 2500 keys give sum 3 and pages 0, 1 and 2 of 1000, 1000 and 500 keys; 2000
			// keys also give sum 3, but page 2 never appears because the inner loop breaks before
			// putIfAbsent.
			int startIndex = cachePageNum * PAGE_SIZE;
        	MemberGroupKey groupKey;
			for (int i = 0; i < PAGE_SIZE; i++) { // 迭代最大元素数
				int index = startIndex + i;
				if (index >= keys.size()) {
					break;
				} else {
					groupKey = keys.get(index); // 偏移值
					// A page entry is created only when its first key arrives, so an empty row map
					// leaves pageRowMap empty.
					pageRowMap.putIfAbsent(cachePageNum, Maps.newLinkedHashMap());
					pageRowMap.get(cachePageNum).put(groupKey, rowMap.get(groupKey));
				}
			}
		}
	}

	public void cacheResultPage(String preCacheKey) {
		
		// pageRowMap is transient, so a deserialized instance stores nothing.
		if (pageRowMap == null) {
			return;
		}
		
		Set<String> cacheKeys = new HashSet<>(16);
        
        for (Map.Entry<Integer, Map<MemberGroupKey, List<Row>>> mapEntry : pageRowMap.entrySet()) {
        	// Page n is stored under preCacheKey, an underscore and n, which is the key the cache
        	// overload of getNextPageRowMap reads back; every entry is put with the same 3600
        	// argument.
        	AppCacheServiceHelper.put(preCacheKey + '_' + mapEntry.getKey(), ObjectSerialUtil.toByteSerialized(mapEntry.getValue()), 3600);
        	cacheKeys.add(preCacheKey + '_' + mapEntry.getKey());
        }
        
        AppCacheServiceHelper.put(preCacheKey + MEMBERGROUPKEY, ObjectSerialUtil.toByteSerialized(keys), 3600);
        AppCacheServiceHelper.put(preCacheKey + CACHEKEY, ObjectSerialUtil.toByteSerialized(cacheKeys), 3600);
	}

	public Map<MemberGroupKey, List<Row>> getNextPageRowMap(int pageSize) {

		// Rows not yet handed out; pageSize is cut to this so the read never passes the end.
		int noPopRowsize = size - currentIndex;

		if (pageSize < 0) {
			// A negative page size asks for every key, and is then cut to what remains.
			pageSize = keys.size();
		}

		if (pageSize > noPopRowsize) {
			pageSize = noPopRowsize;
		}

		Map<MemberGroupKey, List<Row>> pageRowMap = new LinkedHashMap<MemberGroupKey, List<Row>>(pageSize);
		MemberGroupKey groupKey;
		
		for (int i = 0; i < pageSize; i++) { // 迭代最大元素数
			groupKey = keys.get(currentIndex + i); // 偏移值
			pageRowMap.put(groupKey, rowMap.get(groupKey));
		}

		// 游标跳跃到下一行的序号
		this.currentIndex += pageSize;

		return pageRowMap;
	}

	public Map<MemberGroupKey, List<Row>> getNextPageRowMap(int pageSize, String preCacheKey) {

		int noPopRowsize = size - currentIndex;

		// An exhausted cursor returns an empty map and leaves currentIndex unchanged.
		if (noPopRowsize <= 0) {
			return new HashMap<>(16);
		}

		if (pageSize < 0) {
			pageSize = keys.size();
		}

		if (pageSize > noPopRowsize) {
			pageSize = noPopRowsize;
		}

		// 开始读取缓存哪一个缓存页已经达到界线，读取下一个缓存页数据
		int startPageNum = currentIndex / PAGE_SIZE;

		// 结束读取缓存哪一个缓存页已经达到界线，直到结束都没有找到界线
		int endPageNum = (currentIndex + pageSize) / PAGE_SIZE + 1;

		// Reloads when the transient map is gone or holds a different number of rows than keys;
		// the rowMap null test short-circuits, so a null keys list is not touched.
		if (rowMap == null || rowMap.size() != keys.size()) {
			
			if (rowMap == null) {
				rowMap = new HashMap<MemberGroupKey, List<Row>>(pageSize * (endPageNum - startPageNum + 1));
			}
			
			// Example: a cursor of 950 and a page size of 100 give start page 0 and end page 1050
			// / 1000 + 1 = 2, so cache pages 0 to 2 are merged; missing pages are skipped.
			for (int i = startPageNum; i <= endPageNum; i++) {
				Object cacheObj = AppCacheServiceHelper.get(preCacheKey + '_' + i);
				if (cacheObj != null) {
					@SuppressWarnings("unchecked")
					Map<MemberGroupKey, List<Row>> splitRowMap = (Map<MemberGroupKey, List<Row>>) ObjectSerialUtil.deSerializedBytes(
							(String) cacheObj);
					rowMap.putAll(splitRowMap);
				}
			}
			
			// The key list is replaced after the pages load, so the next call's size comparison
			// and the loop below use the cached order.
			keys = (List<MemberGroupKey>) ObjectSerialUtil.deSerializedBytes(
					AppCacheServiceHelper.get(preCacheKey + MEMBERGROUPKEY));

		}

		Map<MemberGroupKey, List<Row>> pageRowMap = new LinkedHashMap<MemberGroupKey, List<Row>>(pageSize);
		MemberGroupKey groupKey;
		
		for (int i = 0; i < pageSize; i++) { // 迭代最大元素数
			groupKey = keys.get(currentIndex + i); // 偏移值
			// Rows whose cache page was not found are left out, so the page can hold fewer than
			// pageSize entries while the cursor still moves by pageSize.
			if (rowMap.get(groupKey) != null) {
				pageRowMap.put(groupKey, rowMap.get(groupKey));
			}

		}

		// 游标跳跃到下一行的序号
		this.currentIndex += pageSize;

		return pageRowMap;
	}

	public Map<MemberGroupKey, List<Row>> getRowMap() {
		return rowMap;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public int getSize() {
		return size;
	}
	
}
