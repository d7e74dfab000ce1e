/*
 * Carries out every read of a member store by filtering the full member list that the subclass
 * supplies through listAllMembers. Subclasses decide only where members are kept and how they are
 * written. Most reads go through listMemberByFilter, which asks for that list without a forced
 * refresh. Only getById and getNonShareMember pass a refresh flag on. The two bulk updates read
 * members by id, change them, and write them back through the subclass's batchSaveOrUpdate. Each
 * read scans the whole list, so its cost grows with the size of the dimension.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 * The reads of a member store, worked out from all members of the dimension; the stores differ in
 * where the members are kept and written.
 */
abstract class AbstractMemberStore implements IPersistent {

    @Override
    public DynamicObject getById(long id, boolean isForceRefresh) {
        // Returns null, not an empty Optional, when no member has this id.
        return listAllMembers(isForceRefresh).stream().filter(x -> x.getLong("id") == id).findFirst().orElse(null);
    }

    @Override
    public boolean existShareMember(String memberNumber, String parentNumber) {
        return getMemberByParent(memberNumber, parentNumber).stream().anyMatch(ImportHelper::isShareType);
    }

    @Override
    public List<DynamicObject> getMemberByParent(String memberNumber, String parentNumber) {
        // The parent is matched by number among all members, shares included, so several parent
        // ids may qualify. The member is then accepted under any of them.
        Set<Long> parentIds = listMemberByFilter(x -> Objects.equals(parentNumber, x.getString("number"))).stream()
                .map(x -> x.getLong("id")).collect(Collectors.toSet());
        // Two full scans are made: one finds the parent ids and one finds the matching children.
        return listMemberByFilter(x -> Objects.equals(memberNumber, x.getString("number"))
                && parentIds.contains(ImportHelper.getBaseDataIdCompatible(x, "parent")));
    }

    @Override
    public List<DynamicObject> listShareMembers(String memberNumber) {
        return listMemberByFilter(x -> Objects.equals(memberNumber, x.getString("number")) && ImportHelper.isShareType(x));
    }

    @Override
    public Optional<DynamicObject> getMemberByParent(String memberNumber, long parentId) {
        // If several children share the number, the first in list order is returned.
        return listChildMembers(parentId).stream().filter(x -> Objects.equals(memberNumber, x.getString("number"))).findFirst();
    }

    @Override
    public Collection<DynamicObject> listChildMembers(long parentId) {
        // Matches the children directly under the parent, with no deeper descendants.
        return listMemberByFilter(x -> ImportHelper.getBaseDataIdCompatible(x, "parent") == parentId);
    }

    @Override
    public Optional<DynamicObject> getNonShareMember(String memberNumber, boolean isForceRefresh) {
        // Only a forced refresh here reaches the subclass's reload. Shares with the same number
        // are passed over.
        return listAllMembers(isForceRefresh).stream()
                .filter(x -> Objects.equals(memberNumber, x.getString("number")) && !ImportHelper.isShareType(x)).findFirst();
    }

    @Override
    public List<DynamicObject> batchGetNonShareMember(Collection<String> memberNumbers) {
        // Copied into a set, so duplicate numbers in the input do not matter and each lookup is
        // constant time.
        Set<String> numbers = new HashSet<>(memberNumbers);
        return listMemberByFilter(x -> numbers.contains(x.getString("number")) && !ImportHelper.isShareType(x));
    }

    @Override
    public List<DynamicObject> listMemberByFilter(Predicate<DynamicObject> customFilter) {
        // Always reads without a refresh, so every filtered read sees whatever list the subclass
        // currently holds.
        return listAllMembers(false).stream().filter(customFilter).collect(Collectors.toList());
    }

    @Override
    public Set<String> listAllNonShareMemberNumbers() {
        return listMemberByFilter(x -> !ImportHelper.isShareType(x)).stream().map(x -> x.getString("number"))
                .collect(Collectors.toSet());
    }

    @Override
    public int getParentMaxSequence(long parentId) {
        // Gives the highest dseq among the parent's children, or 0 when it has none. Example:
        // children with dseq 1, 3 and 2 give 3.
        return listChildMembers(parentId).stream().mapToInt(x -> x.getInt("dseq")).max().orElse(0);
    }

    @Override
    public List<DynamicObject> batchGetMembers(Collection<Long> memberIds) {
        Set<Long> ids = new HashSet<>(memberIds);
        return listMemberByFilter(x -> ids.contains(x.getLong("id")));
    }

    @Override
    public void updateParentIsLeafProp(Set<Long> parentIds) {
        // Only parents still flagged as leaves are rewritten. Ids not found, or parents already
        // non-leaves, cause no write.
        Set<Long> leaves = batchGetMembers(parentIds).stream().filter(x -> x.getBoolean("isleaf")).map(x -> x.getLong("id"))
                .collect(Collectors.toSet());
        batchUpdateMemberProp(leaves, "isleaf", false);
    }

    @Override
    public void batchUpdateMemberProp(Set<Long> memberIds, String propName, Object propValue) {
        // The matched members are changed in place before saving. The save runs even when no
        // member matched.
        List<DynamicObject> members = new ArrayList<>(batchGetMembers(memberIds));
        members.forEach(x -> x.set(propName, propValue));
        batchSaveOrUpdate(members);
    }

    /** The member tree rows of the entries (their new base members are stored only in the database). */
    protected static List<DynamicObject> memberTrees(List<PersistEntry> persistEntries) {
        return persistEntries.stream().map(PersistEntry::getMemberTree).collect(Collectors.toList());
    }
}
