/*
 * Checks the "data from" fields of an imported row against the "ismerge" flag, with the model
 * parameter isCusConfigDataFromOfCT choosing between two rule sets. When the parameter is on, the
 * row must carry a "datafromnum" column. That value must be empty when ismerge is true and must
 * pass checkFormatOfDataFromNum when ismerge is false. When the parameter is off, a row with a
 * non-null "datafrom" needs ismerge, and merging requires "datafrom" to be the string "0".
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.lang.StringUtils;

public class DataFromValidator extends AbstractDimensionImportValidator {

	@Override
	public Optional<String> validate(ImportBillData billData) {
		JSONObject data = billData.getData();
		Object datafrom = data.get("datafrom");
		Object ismerge = data.get("ismerge");

		if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isCusConfigDataFromOfCT")){
			// This tests whether the key is present, not its value, so a column that is present
			// but empty passes here.
			if (!data.keySet().contains("datafromnum")){
				return Optional.of(ImportMsgUtils.noFindDataFromNum());
			}
			Object datafromnum = data.get("datafromnum");
			if (Objects.isNull(ismerge)) {
				return Optional.of(ImportMsgUtils.notNullOfIsMerge());//是否合并必填
			}
			if ((Boolean) ismerge
					&& (!Objects.isNull(datafromnum))
					&& StringUtils.isNotEmpty(datafromnum.toString())) {
				return Optional.of(ImportMsgUtils.mustWuOfDataFromNumOpendIsMerge());//是合并为空
			}
			if (!(Boolean) ismerge){
				String datafromStr = String.valueOf(datafromnum);
				if (StringUtils.isNotEmpty(datafromStr)){
					String msg = checkFormatOfDataFromNum(datafromStr);
					if (StringUtils.isNotEmpty(msg)){
						return Optional.of(msg);
					}
				}
			}

		}else {
			if(Objects.isNull(datafrom)) {
				return Optional.empty();
			}
			if (Objects.isNull(ismerge)) {
				return Optional.of(ImportMsgUtils.notNullOfIsMerge());//是否合并必填
			}
			if ((Boolean) ismerge
					&& (!"0".equals(datafrom))) {
				return Optional.of(ImportMsgUtils.mustWuOfDataFromOpendIsMerge());//是合并为空
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns an empty string when the value is valid and the localized message otherwise. The
	 * regex admits only letters, digits, "." and "-", and the second test also rejects "..", a
	 * leading "." and a leading "-". For example, "A-1.2" passes, while "1..2", "-A" and "A_1" all
	 * fail.
	 */
	private String checkFormatOfDataFromNum(String datafromnum){
		String message = "";
		String regEx ="^(?!_)[-a-zA-Z0-9.]+$";//校验自定义编码的规则
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(datafromnum);
		if (!matcher.matches()){
			message = ResManager.loadKDString("“数据来源于（自定义）”的值只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。",
					"ImportMsgUtils_128",
					"fi-bcm-formplugin");
		}else if (datafromnum.contains("..")
				||datafromnum.startsWith(".")
				||datafromnum.startsWith("-")){
			message = ResManager.loadKDString("“数据来源于（自定义）”的值只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。",
					"ImportMsgUtils_128",
					"fi-bcm-formplugin");
		}
		return message;
	}

}
