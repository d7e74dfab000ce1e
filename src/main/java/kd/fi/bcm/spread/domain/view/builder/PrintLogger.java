package kd.fi.bcm.spread.domain.view.builder;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Writes the member layout of a designed sheet to the log (debug level), one line per cell that
 * carries members, for following a template's areas while it is designed.
 */
public final class PrintLogger {

    private static final Log log = LogFactory.getLog(PrintLogger.class);

    private PrintLogger() {
    }

    public static void outputLogFile(Sheet sheet) {
        if (sheet == null || !log.isDebugEnabled()) {
            return;
        }
        StringBuilder sb = new StringBuilder("sheet ").append(sheet.getSheetName()).append(':');
        sheet.iteratorCells(cell -> {
            if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty()) {
                sb.append('\n').append(cell.getRow()).append(',').append(cell.getCol()).append(' ');
                cell.getMemberFromUserObject().forEach(m -> {
                    if (m != null) {
                        sb.append(m.getDimension() == null ? "" : m.getDimension().getNumber()).append('=').append(m.getNumber()).append(' ');
                    }
                });
            }
        });
        log.debug(sb.toString());
    }
}
