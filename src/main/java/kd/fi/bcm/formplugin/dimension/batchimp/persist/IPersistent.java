package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 * Reads and writes of the members of the dimension being imported (model, dimension and member
 * tree entity of the import on this thread).
 */
public interface IPersistent {

    /** Loads what the import reads before the rows come. */
    void preInitData();

    DynamicObject getById(long id, boolean isForceRefresh);

    boolean existShareMember(String memberNumber, String parentNumber);

    /** The members of the number directly below parents of the parent number. */
    List<DynamicObject> getMemberByParent(String memberNumber, String parentNumber);

    List<DynamicObject> listShareMembers(String memberNumber);

    Optional<DynamicObject> getMemberByParent(String memberNumber, long parentId);

    Collection<DynamicObject> listChildMembers(long parentId);

    Optional<DynamicObject> getNonShareMember(String memberNumber, boolean isForceRefresh);

    Collection<DynamicObject> listAllMembers(boolean isForceRefresh);

    List<DynamicObject> batchGetNonShareMember(Collection<String> memberNumbers);

    List<DynamicObject> listMemberByFilter(Predicate<DynamicObject> customFilter);

    Set<String> listAllNonShareMemberNumbers();

    /** The highest order number below the parent; 0 without children. */
    int getParentMaxSequence(long parentId);

    List<DynamicObject> batchGetMembers(Collection<Long> memberIds);

    /** Stores new base members and the member tree rows. */
    void batchSave(List<PersistEntry> persistEntries);

    void batchSaveOrUpdate(List<DynamicObject> dynamicObjects);

    /** The parents have children now: they are no leaves. */
    void updateParentIsLeafProp(Set<Long> parentIds);

    void batchUpdateMemberProp(Set<Long> memberIds, String propName, Object propValue);

    void deleteByIds(List<Long> ids);
}
