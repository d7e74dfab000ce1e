package kd.fi.bcm.formplugin.model.transfer.core.service;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Moves a model's records and cube between environments: writes them to files, gives the records
 * read back new primary keys, saves them, and restores the cube.
 */
public interface IModelTransferService {

    /** Writes the model's records, a file an entity, and the meta file into a directory; returns it. */
    File serializeAllModelData(String requestSerialId, IFormView view);

    /** New primary keys for the old ones of each entity. */
    PKExchanger buildPkExchanger(Map<EntityName, Set<String>> entityPkMap);

    /** Saves the records read back, with their new keys and references. */
    void importModel(Map<EntityName, List<DynamicObjWrap>> transferData, PKExchanger pkExchanger);

    /** Restores the cube of the target model from the file, or sets it up empty without one. */
    void importModelOLAPData(TransferContext context, Optional<File> olapDataFile);

    TransferContext getContext();
}
