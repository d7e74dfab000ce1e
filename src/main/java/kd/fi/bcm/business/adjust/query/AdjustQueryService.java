package kd.fi.bcm.business.adjust.query;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * The query of adjustment data rows of a model: its dimensions, and how the list shows the rows'
 * amounts and the status and nature of their entries.
 */
public class AdjustQueryService {

    private final SchemeContext cxt;

    public AdjustQueryService(long modelId) {
        this.cxt = new SchemeContext(modelId);
    }

    /** The model's dimensions. */
    public SchemeContext getCxt() {
        return cxt;
    }

    /**
     * Shows the cell of the list: amounts with separators and two decimals, the entry's status and
     * nature by their names.
     */
    public void packData(PackageDataEvent e) {
        if (!(e.getSource() instanceof ColumnDesc) || e.getFormatValue() == null) {
            return;
        }
        String key = ((ColumnDesc) e.getSource()).getKey();
        switch (key) {
            case "debit":
            case "credit":
            case "summoney":
                DynUtils.formatNumber(e);
                break;
            case "adjust.status":
                RptAdjustStatusEnum status = RptAdjustStatusEnum.getStatusEnumBy(e.getFormatValue().toString());
                if (status != null) {
                    e.setFormatValue(status.text());
                }
                break;
            case "adjust.journaltype":
                JournalTypeEnum type = JournalTypeEnum.getEumByKey(e.getFormatValue().toString());
                if (type != null) {
                    e.setFormatValue(type.getValue());
                }
                break;
            default:
                break;
        }
    }
}
