/*
 * Rejects a dimension import row whose required fields are missing or malformed, returning the
 * first failing message: number present and well formed, name present, parent number present
 * except in the currency tree, and storage type filled unless the import type is NEW. It also
 * rewrites the row's name in place, as a LocaleString for map values or as trimmed text.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 数据校验：数据不存在校验
 */
public class CheckFieldNullValidator extends AbstractDimensionImportValidator {

	private static volatile Predicate<Object> notNull = x -> Objects.nonNull(x);
	private static Pattern pattern = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9._-]*");



	@Override
	public Optional<String> validate(ImportBillData billData) {
		Map<String, Object> data = billData.getData();
		if (!notNull.test(data.get("number"))){
			return Optional.of(ResManager.loadKDString("请输入“编码”。","CheckFieldNullValidator_0","fi-bcm-formplugin",new Object[0]));
		}
		// An empty string passes the null test but fails here, because the pattern needs at least
		// one character.
		if(!formatYes(data.get("number").toString())){
			return Optional.of(ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点和连接符以外的字符，不可以半角小数点和连接符开头，小数点之间必须有其他字符，请修改后重试。","CheckFieldNullValidator_1","fi-bcm-formplugin",new Object[0]));
		}
		Object name = data.get("name");
		if (!notNull.test(data.get("name"))){
			return Optional.of(ResManager.loadKDString("请输入“名称”。","CheckFieldNullValidator_2","fi-bcm-formplugin",new Object[0]));
		}
		if(name instanceof Map){
			data.put("name", LocaleString.fromMap((Map)name));
		}else{
			data.put("name", name.toString().trim());
		}
		// The parent value is parsed as JSON into a map, and its number key must be non-null.
		if (!ImportContextHolder.getEntityName().equals("bcm_currencymembertree") && (data.get("parent") == null || !notNull
				.test(SilentJSONUtils.cast(data
						.get("parent")
						.toString(), LinkedHashMap.class)
						.get("number")))){
			return Optional.of(ResManager.loadKDString("直接上级编码为空。","CheckFieldNullValidator_3","fi-bcm-formplugin",new Object[0]));
		}
		if (ImportOperateType.NEW != ImportContextHolder.getImportType()) {
			Object storageType = data.get("storagetype");
			if (!notNull.test(storageType) || storageType.toString().isEmpty()) {
				return Optional.of(ResManager.loadKDString("必录项不能为空。", "CheckFieldNullValidator_4", "fi-bcm-formplugin", new Object[0]));
			}
		}
		return Optional.empty();
	}

	/**
	 * 编码字段格式校验
	 * @param number
	 * @return
	 */
	private boolean formatYes(String number) {
		// matches() needs the whole number to fit: a letter or digit first, then letters, digits,
		// '.', '_' or '-'. E.g. 'A.B' passes, 'A..B' fails the '..' check and '-A' fails the
		// pattern.
		Matcher matcher = pattern.matcher(number);
		if(!matcher.matches()){
			return false;
		}
		if(number.contains("..") || number.startsWith(".")){
			return false;
		}
		return true;
	}
}
