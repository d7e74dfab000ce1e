package kd.fi.bcm.business.integration.mapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a member-mapping page maps: the source dimensions and the target dimensions (each a node of number, name,
 * member entity and id), the dimension mapping they belong to, and the kind of mapping. The page keeps it
 * serialized in its page cache.
 */
public class MemAndComVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The kind of mapping: M one source to one target; C1, C2, C3 the combined kinds. */
    public enum VOEnum {
        M, C1, C2, C3
    }

    private final List<Node> sourcePro;
    private final List<Node> targetPro;
    private final VOEnum type;
    private Long dimMapId;

    public MemAndComVO(int sourceCount, int targetCount, VOEnum type) {
        this.sourcePro = new ArrayList<>(sourceCount);
        this.targetPro = new ArrayList<>(targetCount);
        this.type = type;
    }

    public void addSource(String number, String name, String entityName, Long id) {
        sourcePro.add(new Node(number, name, entityName, id));
    }

    public void addTarget(String number, String name, String entityName, Long id) {
        targetPro.add(new Node(number, name, entityName, id));
    }

    public List<Node> getSourcePro() {
        return sourcePro;
    }

    public List<Node> getTargetPro() {
        return targetPro;
    }

    public VOEnum getType() {
        return type;
    }

    public Long getDimMapId() {
        return dimMapId;
    }

    public void setDimMapId(Long dimMapId) {
        this.dimMapId = dimMapId;
    }

    /** A mapped dimension: its number, name, member entity and id. */
    public static class Node implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String number;
        private final String name;
        private final String entityName;
        private final Long id;

        public Node(String number, String name, String entityName, Long id) {
            this.number = number;
            this.name = name;
            this.entityName = entityName;
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getEntityName() {
            return entityName;
        }

        public Long getId() {
            return id;
        }
    }
}
