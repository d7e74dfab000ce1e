package kd.fi.bcm.formplugin.model.transfer.core;

import java.io.Serializable;
import java.util.Objects;

/**
 * The entity a transferred record belongs to: a main entity, or an entry of one. Its identifier
 * (main entity, or main entity#entry) names the record file of a model transfer.
 */
public class EntityName implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ENTRY_SEPARATOR = "#";

    private final String mainEntityName;

    private final String entryName;

    public EntityName(String mainEntityName) {
        this(mainEntityName, null);
    }

    public EntityName(String mainEntityName, String entryName) {
        this.mainEntityName = mainEntityName;
        this.entryName = entryName;
    }

    public static EntityName parseFrom(String identifier) {
        int separator = identifier.indexOf(ENTRY_SEPARATOR);
        return separator < 0 ? new EntityName(identifier)
                : new EntityName(identifier.substring(0, separator), identifier.substring(separator + 1));
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public String getEntryName() {
        return entryName;
    }

    public boolean isBillEntry() {
        return entryName != null && !entryName.isEmpty();
    }

    /**
     * The main entity of an entry, null for a main entity.
     */
    public EntityName getParentEntityName() {
        return isBillEntry() ? new EntityName(mainEntityName) : null;
    }

    public String buildIdentifier() {
        return isBillEntry() ? mainEntityName + ENTRY_SEPARATOR + entryName : mainEntityName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EntityName)) {
            return false;
        }
        EntityName that = (EntityName) other;
        return Objects.equals(mainEntityName, that.mainEntityName) && Objects.equals(entryName, that.entryName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainEntityName, entryName);
    }

    @Override
    public String toString() {
        return buildIdentifier();
    }
}
