package kd.fi.bcm.webapi.dimension.model;

import java.util.Map;

/**
 * A model as the model list web API hands it on: id, number, name, show number and the name in each language.
 */
public class ModelInfo {

    private final long modelId;

    private final String number;

    private final String name;

    private final String showNumber;

    private final Map<String, String> nameMap;

    public ModelInfo(long modelId, String number, String name, String showNumber, Map<String, String> nameMap) {
        this.modelId = modelId;
        this.number = number;
        this.name = name;
        this.showNumber = showNumber;
        this.nameMap = nameMap;
    }

    public long getModelId() {
        return modelId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public Map<String, String> getNameMap() {
        return nameMap;
    }
}
