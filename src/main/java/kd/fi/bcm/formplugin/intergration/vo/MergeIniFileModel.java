package kd.fi.bcm.formplugin.intergration.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parts of one merged JQ ini file, gathered while the ini file of each exported org is
 * written: the [File] lines, the [Sheet] lines (sheet name to template name) and the cell mapping
 * lines per sheet, each kept in the order added.
 */
public class MergeIniFileModel {

    private final List<String> fileList = new ArrayList<>(16);

    private final Map<String, String> sheetMap = new LinkedHashMap<>(16);

    private final Map<String, String> nexusMap = new LinkedHashMap<>(16);

    public List<String> getFileList() {
        return fileList;
    }

    public Map<String, String> getSheetMap() {
        return sheetMap;
    }

    public Map<String, String> getNexusMap() {
        return nexusMap;
    }
}
