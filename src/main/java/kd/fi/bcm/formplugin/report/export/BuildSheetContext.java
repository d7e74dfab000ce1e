/*
 * Carries what is needed to build one export sheet: the shared file info, a number, a template
 * object, the fiscal-year and period pair, and the current organization. It is built through the
 * constructor, and the setters let one instance be reused for another sheet. It is Serializable,
 * so every field it holds must be serializable too.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 构建sheet所需的上下文对象
 */
public class BuildSheetContext implements Serializable {

	private static final long serialVersionUID = 1006244655023052574L;
	private FileInfo fileInfo;
	private String number;
	private DynamicObject temp;
	/**
	 * The year and period pair that this sheet is built for, matched by its key.
	 */
	private FYPeriodPair currenctfp;
	
	private DynamicObject currentOrg;
	
	public BuildSheetContext(FileInfo fileInfo, String number, DynamicObject temp, FYPeriodPair currenctfp, DynamicObject currentOrg) {
		this.fileInfo = fileInfo;
		this.number = number;
		this.temp = temp;
		this.currenctfp = currenctfp;
		this.currentOrg = currentOrg;
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public DynamicObject getTemp() {
		return temp;
	}

	public void setTemp(DynamicObject temp) {
		this.temp = temp;
	}

	public FYPeriodPair getCurrenctfp() {
		return currenctfp;
	}

	public void setCurrenctfp(FYPeriodPair currenctfp) {
		this.currenctfp = currenctfp;
	}

	public DynamicObject getCurrentOrg() {
		return currentOrg;
	}

	public void setCurrentOrg(DynamicObject currentOrg) {
		this.currentOrg = currentOrg;
	}

}
