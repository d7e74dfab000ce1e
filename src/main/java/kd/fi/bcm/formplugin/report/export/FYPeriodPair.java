/*
 * Pairs a fiscal-year object and a period object under a string key. The export code compares the
 * key with the first two '|' segments of a report key, joined as year|period. Equality of keys is
 * the only comparison the class offers.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class FYPeriodPair implements Serializable {

	private static final long serialVersionUID = 6825116109260218473L;
	private String key;
	/**
	 * 年
	 */
	private DynamicObject fy;
	/**
	 * 期间
	 */
	private DynamicObject period;
	
	@SdkDeprecated
	public FYPeriodPair(String key, DynamicObject fy, DynamicObject period) {
		this.key = key;
		this.fy = fy;
		this.period = period;
	}
	
	/**
	 * Plain string equality. It throws NullPointerException if key is null and returns false for a
	 * null skey.
	 */
	public boolean isCommonPeriod(String skey) {
		return this.key.equals(skey);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public DynamicObject getFy() {
		return fy;
	}

	public void setFy(DynamicObject fy) {
		this.fy = fy;
	}

	public DynamicObject getPeriod() {
		return period;
	}

	public void setPeriod(DynamicObject period) {
		this.period = period;
	}
	
	
}
