/*
 * Gives the dimension import one entry point for member reads and writes. Each interface call is
 * forwarded either to the in-memory cached store or to the database store. The choice is made on
 * each call from the import context's dry-run flag, so the same import code serves test runs and
 * real imports. Beyond forwarding, the proxy adds three things: it picks the single editable share
 * member under a parent, it stamps the modify time and records overridden ids before saves, and it
 * recomputes every member's leaf flag from a rebuilt tree inside a transaction.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

import org.apache.commons.lang3.StringUtils;

public class PersistProxy implements IPersistent{
    private final static Log LOG = LogFactory.getLog(PersistProxy.class);
    public static final String KEY_MODIFYTIME = "modifytime";
    private PersistProxy() {
    }

    /**
     * The proxy keeps no per-import fields, and the store is chosen on each call, so one shared
     * instance serves every import.
     */
    public static final PersistProxy instance = new PersistProxy();

    public static PersistProxy getInstance() {
        return instance;
    }

    /**
     * 根据是否dry run 选择接口实现
     */
    private IPersistent route() {
        // This is checked on every call rather than once, so a change to the dry-run flag in the
        // context redirects all later calls.
        return ImportContextHolder.isDryRun() ? CachedStoreImpl.instance : DBStoreImpl.instance;
    }


    @Override
    public void preInitData() {
        route().preInitData();
    }

    @Override
    public DynamicObject getById(long id, boolean isForceRefresh) {
        return route().getById(id, isForceRefresh);
    }

    @Deprecated
    @Override
    public boolean existShareMember(String memberNumber, String parentNumber) {
        return route().existShareMember(memberNumber, parentNumber);
    }

    @Override
    public List<DynamicObject> getMemberByParent(String memberNumber, String parentNumber) {
        return route().getMemberByParent(memberNumber, parentNumber);
    }

    @Override
    public List<DynamicObject> listShareMembers(String memberNumber) {
        return route().listShareMembers(memberNumber);
    }

    /**
     * Returns the member with this number under this parent, optionally narrowed by long number. A
     * candidate is kept only if its own parent loads and is neither a share type nor of unshare
     * storage. An empty Optional means nothing matched.
     */
    public Optional<DynamicObject> getEditableShareMember(String memberNumber, String parentNumber, String longNumber){
        List<DynamicObject> members = route().getMemberByParent(memberNumber, parentNumber);
        // filter right one with long number
        List<DynamicObject> shareMembers = members.stream().filter(x -> {
            // A null or empty long number turns this filter off, so every candidate goes on to the
            // parent checks.
            if(StringUtils.isNotEmpty(longNumber) && !x.getString("longnumber").equals(longNumber)) {
                return false;
            }
            // A candidate whose parent id cannot be read, or whose parent cannot be loaded through
            // the routed store, is dropped instead of raising an error.
            Long parentId = ImportHelper.getBaseDataIdCompatible(x, "parent.id");
            if (Objects.isNull(parentId)){
                return false;
            }
            DynamicObject parent = getInstance().getById(parentId, false);
            if (Objects.isNull(parent)){
                return false;
            }
            // 父节点既不是共享类型，存储类型也不是非共享
            return !ImportHelper.isShareType(parent) && !StorageTypeEnum.UNSHARE.index.equals(parent.getString("storagetype"));
        }).collect(Collectors.toList());
        // Example: if two candidates pass the filters, the error ERROR_DIRTY_DATA is thrown with
        // the member number and the count 2; zero or one match returns empty or that member.
        if(shareMembers.size() > 1){
            throw new KDBizException(DimensionImportContext.ERROR_DIRTY_DATA, memberNumber, shareMembers.size());
        }
        return shareMembers.stream().findFirst();
    }


    @Override
    public Optional<DynamicObject> getMemberByParent(String memberNumber, long parentId) {
        return route().getMemberByParent(memberNumber, parentId);
    }

    @Override
    public Collection<DynamicObject> listChildMembers(long parentId) {
        return route().listChildMembers(parentId);
    }

    @Override
    public Optional<DynamicObject> getNonShareMember(String memberNumber, boolean isForceRefresh) {
        return route().getNonShareMember(memberNumber, isForceRefresh);
    }

    @Override
    public Collection<DynamicObject> listAllMembers(boolean isForceRefresh) {
        return route().listAllMembers(isForceRefresh);
    }

    @Override
    public List<DynamicObject> batchGetNonShareMember(Collection<String> memberNumbers) {
        return route().batchGetNonShareMember(memberNumbers);
    }

    @Override
    public List<DynamicObject> listMemberByFilter(Predicate<DynamicObject> customFilter) {
        return route().listMemberByFilter(customFilter);
    }

    @Override
    public Set<String> listAllNonShareMemberNumbers() {
        return route().listAllNonShareMemberNumbers();
    }

    @Override
    public int getParentMaxSequence(long parentId) {
        return route().getParentMaxSequence(parentId);
    }

    @Override
    public List<DynamicObject> batchGetMembers(Collection<Long> memberIds) {
        return route().batchGetMembers(memberIds);
    }

    @Override
    public void batchSave(List<PersistEntry> persistEntries) {
        route().batchSave(persistEntries);
    }

    @Override
    public void batchSaveOrUpdate(List<DynamicObject> dynamicObjects) {
        // Each object gets a fresh modify time, and its id is registered in the context as
        // overridden. Both steps run before routing, so dry runs record them as well.
        dynamicObjects.stream().forEach(x -> x.set(KEY_MODIFYTIME, new Date()));
        ImportContextHolder.addBatchOverrideMemberIds(dynamicObjects.stream().map(x->x.getLong("id")).collect(Collectors.toList()));
        route().batchSaveOrUpdate(dynamicObjects);
    }

    @Override
    public void updateParentIsLeafProp(Set<Long> parentIds) {
        route().updateParentIsLeafProp(parentIds);
    }

    @Override
    public void batchUpdateMemberProp(Set<Long> memberIds, String propName, Object propValue) {
        route().batchUpdateMemberProp(memberIds, propName, propValue);
    }

    /**
     * Rebuilds the member tree from a forced fresh read of all members. Members without children
     * get isleaf true, and all others get false. An empty dimension returns at once, writes
     * nothing and logs no timing.
     */
    public void syncMemberNodeIsLeaf() {
        long bTick = System.currentTimeMillis();
        try (TXHandle tx = TX.required()) {
            try {

            Collection<DynamicObject> allMembers = route().listAllMembers(true);
            if (allMembers.isEmpty()) {
                return;
            }
            DimensionTree<String, DimensionNode> originMemberTree = DimensionNode.createDimTreeWithShareRef(allMembers.toArray(new DynamicObject[]{}));
            // The initial capacities assume about one third non-leaf and two thirds leaf members;
            // for example, 900 members give 300 and 600. They only size the sets.
            Set<Long> nonLeafIds = new HashSet<>(allMembers.size()/3);
            Set<Long> leafIds = new HashSet<>(allMembers.size()/3*2);
            originMemberTree.dfsPreOrder(x -> {
                if(CollectionUtils.isEmpty(x.getChildren())) {
                    leafIds.add(x.getData().getId());
                } else {
                    nonLeafIds.add(x.getData().getId());
                }
            });
            // Non-leaf ids are written first and leaf ids second, both through the routed store
            // within the same transaction.
            route().batchUpdateMemberProp(nonLeafIds, "isleaf", false);
            route().batchUpdateMemberProp(leafIds, "isleaf", true);
            } catch (Throwable e) {
                // Any failure marks the transaction for rollback and is rethrown as KDBizException
                // carrying only the original message.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        LOG.info("dimension_import:: sync member is leaf cost time: " + (System.currentTimeMillis() - bTick));
    }

    @Override
    public void deleteByIds(List<Long> ids) {
        route().deleteByIds(ids);
    }
}
