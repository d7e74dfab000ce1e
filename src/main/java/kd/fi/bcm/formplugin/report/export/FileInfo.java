/*
 * Tracks the state of one export file: its name, a sheet index counter, counts of each template
 * number and sheet name, the ordered template numbers, and the report data type. The counter is
 * atomic and the maps and list are concurrent or synchronized, so export tasks on the thread pool
 * can update them together.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FileInfo implements Serializable {

	private static final long serialVersionUID = -2228674350296340163L;
	private String fileName;
	/**
	 * Atomic so concurrent sheet builders can read and set the index without losing updates.
	 */
	private AtomicInteger sheetIndex;
	/** 模板编号的出现次数 */
	private Map<String, Integer> num2IndexCounts = new ConcurrentHashMap<>(16);
	/** 报表名称的出现次数 */
	private Map<String, Integer> sheetNameMap = new ConcurrentHashMap<>(16);
	/** sheet排序列表 */
	private List<String> numSeqList = Collections.synchronizedList(new ArrayList<>(16));
	// 报表数据类型
	private String reportDataType;
	
	public FileInfo(String fileName, int sheetIndex) {
		this.fileName = fileName;
		this.sheetIndex = new AtomicInteger(sheetIndex);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getSheetIndex() {
		return sheetIndex.get();
	}

	public void setSheetIndex(int sheetIndex) {
		this.sheetIndex.set(sheetIndex);
	}

	public Map<String, Integer> getNum2IndexCounts() {
		return num2IndexCounts;
	}

	public void setNum2IndexCounts(Map<String, Integer> num2IndexCounts) {
		this.num2IndexCounts = num2IndexCounts;
	}

	public Map<String, Integer> getSheetNameMap() {
		return sheetNameMap;
	}

	public void setSheetNameMap(Map<String, Integer> sheetNameMap) {
		this.sheetNameMap = sheetNameMap;
	}

	public List<String> getNumSeqList() {
		return numSeqList;
	}

	public void setNumSeqList(List<String> numSeqList) {
		this.numSeqList = numSeqList;
	}

	public String getReportDataType() {
		return reportDataType;
	}

	public void setReportDataType(String reportDataType) {
		this.reportDataType = reportDataType;
	}

	
	
}
