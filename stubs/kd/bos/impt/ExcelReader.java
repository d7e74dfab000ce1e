// Stand-in for the host platform's spreadsheet reader (kd.bos): streams an xlsx sheet into a sheet handler.
package kd.bos.impt;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;

public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) throws Exception {
        try (OPCPackage pkg = OPCPackage.open(in)) {
            XSSFReader reader = new XSSFReader(pkg);
            try (InputStream sheet = reader.getSheetsData().next()) {
                SAXParserFactory.newInstance().newSAXParser().parse(sheet, handler);
            }
        }
    }
}
