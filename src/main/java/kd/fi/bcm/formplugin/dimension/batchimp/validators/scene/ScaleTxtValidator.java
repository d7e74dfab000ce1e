/*
 * Splits the scene's scale text into currency and scale parts and checks the form of each part. It
 * then checks all currencies at once with one query on the model's currency members and lists
 * those not found.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * The scene's currency scales ("currency number:scale,..."): each part holds a currency and a whole
 * scale, and each currency is a member of the model's currency dimension.
 */
public class ScaleTxtValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        String scaleText = bill.getData().getString("scaletext");
        if (scaleText == null || scaleText.trim().isEmpty()) {
            return Optional.empty();
        }
        List<String> currencies = new ArrayList<>(4);
        // For example, "CNY:2,USD:4" gives the currencies CNY and USD, while "CNY:-1", "CNY:" and
        // "CNY:2:3" fail the form check.
        for (String part : scaleText.split(",")) {
            String[] currencyAndScale = part.trim().split(":");
            // Only digits are allowed as a scale, so no sign, and no range is checked here.
            if (currencyAndScale.length != 2 || currencyAndScale[0].trim().isEmpty() || !currencyAndScale[1].trim().matches("\\d+")) {
                return Optional.of(ImportMsgUtils.scaleTxtNotValid());
            }
            currencies.add(currencyAndScale[0].trim());
        }
        Set<String> known = QueryServiceHelper.query("bcm_currencymembertree", "number",
                new QFilter("model", "=", getModelId()).and("number", "in", currencies).toArray()).stream()
                .map(x -> x.getString("number")).collect(Collectors.toSet());
        // Unknown currencies are named in text order, joined by commas; a repeated unknown
        // currency appears each time it is written.
        List<String> unknown = currencies.stream().filter(x -> !known.contains(x)).collect(Collectors.toList());
        return unknown.isEmpty() ? Optional.empty() : Optional.of(ImportMsgUtils.scaleTxtCurNotSupported(String.join(",", unknown)));
    }
}
