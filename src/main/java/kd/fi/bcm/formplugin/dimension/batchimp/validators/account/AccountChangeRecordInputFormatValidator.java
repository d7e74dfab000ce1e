/*
 * Checks a row's list of account change records. Each date, when given, must be a real yyyy-MM-dd
 * date, and each record needs a start. Each record must end after it starts and start after the
 * previous record ends, or after it starts when that record has no end.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.account;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * The account's change records (bizchangerds: bizeffdate, bizexpdate as yyyy-MM-dd) are dated
 * in that form; each ends after it starts and starts after the record before.
 */
public class AccountChangeRecordInputFormatValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Object records = bill.getData().get("bizchangerds");
        if (!(records instanceof JSONArray)) {
            return Optional.empty();
        }
        // A new strict formatter on each call: with lenient parsing off, a month of 13 is an error
        // instead of rolling into the next year.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        Date last = null;
        for (Object record : (JSONArray) records) {
            Date eff;
            Date exp;
            try {
                eff = parse(format, ((Map<?, ?>) record).get("bizeffdate"));
                exp = parse(format, ((Map<?, ?>) record).get("bizexpdate"));
            } catch (ParseException e) {
                return Optional.of(ImportMsgUtils.accountChangeRecordInputFormatError());
            }
            // With days as an example, a record starting on day 5 and ending on day 5 fails, since
            // the end must be strictly later. After a record ending on day 9, a record starting on
            // day 9 fails.
            if (eff == null || (exp != null && !exp.after(eff)) || (last != null && !eff.after(last))) {
                return Optional.of(ImportMsgUtils.accountChangeRecordInputDateError());
            }
            // An open-ended record passes its start on as the bound for the next record.
            last = exp == null ? eff : exp;
        }
        return Optional.empty();
    }

    private static Date parse(SimpleDateFormat format, Object value) throws ParseException {
        // Null or empty text counts as no date.
        return value == null || value.toString().isEmpty() ? null : format.parse(value.toString());
    }
}
