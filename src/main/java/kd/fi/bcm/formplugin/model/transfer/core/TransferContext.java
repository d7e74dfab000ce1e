package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Map;
import java.util.Set;

/**
 * What a model transfer (export, copy or import) works with: the source model, the target model, the
 * kind of transfer, the records chosen and whether the cube data goes along.
 */
public class TransferContext {

    private long modelId;
    private String targetModelShowNumber;
    private String targetModelName;
    private String transferSerializeId;
    private ModelTransferType transferType;
    private Map<String, Set<Long>> transferEntities;
    private boolean transferOLAPData;
    private String filterEntityNums;
    private Map<String, Set<Long>> dim2Ids;
    private Map<String, ?> param;

    private TransferContext() {
    }

    public long getModelId() {
        return modelId;
    }

    public String getTargetModelShowNumber() {
        return targetModelShowNumber;
    }

    public String getTransferSerializeId() {
        return transferSerializeId;
    }

    public ModelTransferType getTransferType() {
        return transferType;
    }

    /**
     * The primary keys to transfer by entity; an entity listed without keys takes all its records
     * of the model.
     */
    public Map<String, Set<Long>> getTransferEntities() {
        return transferEntities;
    }

    public boolean isTransferOLAPData() {
        return transferOLAPData;
    }

    public String getFilterEntityNums() {
        return filterEntityNums;
    }

    public Map<String, Set<Long>> getDim2Ids() {
        return dim2Ids;
    }

    public String getTargetModelName() {
        return targetModelName;
    }

    /** Settings of the caller, e.g. "olapsource": the data source the imported model uses. */
    public Map<String, ?> getParam() {
        return param;
    }

    public static class Builder {

        private final TransferContext context = new TransferContext();

        public Builder setModelId(long modelId) {
            context.modelId = modelId;
            return this;
        }

        public Builder setTargetModelShowNumber(String targetModelShowNumber) {
            context.targetModelShowNumber = targetModelShowNumber;
            return this;
        }

        public Builder setTargetModelName(String targetModelName) {
            context.targetModelName = targetModelName;
            return this;
        }

        public Builder setTransferSerializeId(String transferSerializeId) {
            context.transferSerializeId = transferSerializeId;
            return this;
        }

        public Builder setTransferType(ModelTransferType transferType) {
            context.transferType = transferType;
            return this;
        }

        public Builder setTransferEntities(Map<String, Set<Long>> transferEntities) {
            context.transferEntities = transferEntities;
            return this;
        }

        public Builder setIsTransferOLAPData(boolean transferOLAPData) {
            context.transferOLAPData = transferOLAPData;
            return this;
        }

        public Builder setFilterEntityNums(String filterEntityNums) {
            context.filterEntityNums = filterEntityNums;
            return this;
        }

        public Builder setDim2Ids(Map<String, Set<Long>> dim2Ids) {
            context.dim2Ids = dim2Ids;
            return this;
        }

        public Builder setParam(Map<String, ?> param) {
            context.param = param;
            return this;
        }

        public TransferContext build() {
            return context;
        }
    }
}
