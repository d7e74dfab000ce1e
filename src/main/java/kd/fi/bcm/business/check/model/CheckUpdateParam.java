/*
 * Holds one unit of an update run: a merge node and a template, each an (id, number) pair, plus
 * the mutable sets of company-pair keys and record ids it covers; equality by the two ids gives a
 * set of these one entry per node and template.
 */
package kd.fi.bcm.business.check.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * What an update of reconciliation records covers for one merge node and template: the company pairs (keys of
 * EntityKey) and the records.
 */
public class CheckUpdateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Pair<Long, String> entity;
    private final Pair<Long, String> checkTmpl;
    /**
     * Both sets start empty, and the getters return these same set objects, so callers can fill
     * them in place or swap them through the setters.
     */
    private Set<String> entityKeys = new HashSet<>(0);
    private Set<Long> checkRecordIds = new HashSet<>(0);

    public CheckUpdateParam(Pair<Long, String> entity, Pair<Long, String> checkTmpl) {
        this.entity = entity;
        this.checkTmpl = checkTmpl;
    }

    public Pair<Long, String> getEntity() {
        return entity;
    }

    public Pair<Long, String> getCheckTmpl() {
        return checkTmpl;
    }

    public Set<String> getEntityKeys() {
        return entityKeys;
    }

    public void setEntityKeys(Set<String> entityKeys) {
        this.entityKeys = entityKeys;
    }

    public Set<Long> getCheckRecordIds() {
        return checkRecordIds;
    }

    public void setCheckRecordIds(Set<Long> checkRecordIds) {
        this.checkRecordIds = checkRecordIds;
    }

    /**
     * Only the two ids (p1) count, so params for node 5 and template 9 match even when their
     * numbers, keys or record ids differ.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CheckUpdateParam)) {
            return false;
        }
        CheckUpdateParam other = (CheckUpdateParam) o;
        return Objects.equals(entity.p1, other.entity.p1) && Objects.equals(checkTmpl.p1, other.checkTmpl.p1);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entity.p1, checkTmpl.p1);
    }
}
