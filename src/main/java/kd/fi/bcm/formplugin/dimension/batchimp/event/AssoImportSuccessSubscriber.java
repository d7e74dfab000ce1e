/*
 * Links members from a batch import to an associated storage member that finishes importing later
 * on the same thread. addDependCtrlOrgListener records one follower per waiting member in a
 * thread-local list. The Guava @Subscribe handler then takes each ImportFinishEvent. On success it
 * writes the matched associated member into assostoremem for the member and its share members; on
 * any other status it logs a failure for the follower's row. Followers for that number are dropped
 * after the event, and clear discards the thread's whole list.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;

import org.apache.commons.lang3.StringUtils;

public class AssoImportSuccessSubscriber implements IEventSubscriber{
    protected static final Log LOG = LogFactory.getLog(AssoImportSuccessSubscriber.class);
    /**
     * 当前处理线程中，需要等待关联成员导入结果的成员信息
     */
    private static class MemberFollower {
        /**
         * 当前成员id
         */
        private Long memberId;
        /**
         * 当前成员依赖的关联成员编码
         */
        private String assoNumber;

        /**
         * Kept only so a failed associated import can be reported against this member's source
         * row.
         */
        private ImportBillData billData;

        public MemberFollower(Long memberId, String assoNumber, ImportBillData billData) {
            this.memberId = memberId;
            this.assoNumber = assoNumber;
            this.billData = billData;
        }

        public Long getMemberId() {
            return memberId;
        }

        public String getAssoNumber() {
            return assoNumber;
        }

        public ImportBillData getBillData() {
            return billData;
        }
    }

    /**
     * Followers are kept per thread, so handle only sees entries registered on the thread that
     * delivers the event. Entries leave the list when an event with their associated number
     * arrives, and all of them when the import ends.
     */
    private static ThreadLocal<List<MemberFollower>> assoInfos = new ThreadLocal<>();

    /**
     * Forgets the followers of the import on this thread once it is done.
     */
    public static void clear() {
        assoInfos.remove();
    }

    /**
     * 当前导入任务导入成功后，监听被依赖成员是否导入成功、失败
     *
     * @param curMemberId 当前成员id
     * @param assoNumber   关联成员编码
     * @param billData     导入数据对象
     */
    public static void addDependCtrlOrgListener(long curMemberId, String assoNumber, ImportBillData billData) {
        // The list is created lazily, once per thread; 10 is only the starting capacity.
        if (Objects.isNull(assoInfos.get())) {
            assoInfos.set(new ArrayList<>(10));
        }
        // Duplicates are not checked, so a member registered twice for the same number is updated
        // or reported twice.
        assoInfos.get().add(new MemberFollower(curMemberId, assoNumber, billData));
    }

    @Subscribe
    public void handle(ImportFinishEvent event){
        if(Objects.isNull(event)){
            LOG.error("handle null event");
            return;
        }
        // The list is null when nothing was registered on the delivering thread, so events from
        // other threads' imports are ignored here.
        if(Objects.nonNull(assoInfos.get()) && !assoInfos.get().isEmpty()){
            assoInfos.get().stream().filter(x->StringUtils.equals(x.getAssoNumber(), event.getMemberNumber()))
                .forEach(x->{
                    if(ImportFinishEvent.ImportStatus.SUCCESS == event.getStatus()){
                        DynamicObject member = PersistProxy.instance.getById(x.getMemberId(), false);
                        String assoMember = event.getMemberNumber();
                        // The search runs below the waiting member's own longnumber, not across
                        // the whole dimension.
                        DynamicObject dy = filterAssoMember(member.getString("longnumber"), assoMember, member);
                        // When no candidate passes the filters, the member is left unchanged and
                        // no failure is logged.
                        if(dy != null){
                            member.set("assostoremem", dy);
                            // Share members with the same number get the same value, so all copies
                            // point to one associated member and are saved together.
                            List<DynamicObject> shareMembers = PersistProxy.instance.listShareMembers(ImportHelper.getNumber(member));
                            shareMembers.forEach(s->s.set("assostoremem", dy));
                            List<DynamicObject> allMembers = new ArrayList<>(shareMembers.size() + 1);
                            allMembers.add(member);
                            allMembers.addAll(shareMembers);
                            PersistProxy.instance.batchSaveOrUpdate(allMembers);
                            LOG.info("handle event success, update depend assostoremem. Event: " + event);
                        }
                    } else {
                        // Every status other than SUCCESS counts as a failed associated import.
                        ImportEventHelper.sendLogEvent(new FailLogEvent(x.getBillData(), ImportMsgUtils.assoImportFail()));
                    }
                });
            // Removal waits until after the forEach, because removing from the list while its
            // stream runs would throw ConcurrentModificationException.
            assoInfos.get().removeIf(x->StringUtils.equals(x.getAssoNumber(), event.getMemberNumber()));
        }
    }

    /**
     * 关联成员过滤，按编码匹配后再根据以下属性进行过滤：
     * 是否叶子
     * 存储类型
     * 数据类型（含枚举项）
     */
    private DynamicObject filterAssoMember(String longnumber, String assoMember, DynamicObject member) {
        // Appending '!' keeps only strict descendants: for member "A!B", "A!B!C" matches, but
        // "A!BC" and "A!B" itself do not.
        List<DynamicObject> dynamicObjects = PersistProxy.instance.listMemberByFilter(x->{
            String assoLongnumber = x.getString("longnumber");
            return assoLongnumber.startsWith(longnumber + '!');
        });
        List<DynamicObject> assoDys = dynamicObjects.stream()
            .filter(y -> assoMember.equals(y.getString("number")))
            // 只保留叶子成员
            .filter(y -> y.getBoolean("isleaf"))
            .filter(y -> !StorageTypeEnum.LABEL.getOIndex().equals(y.getString("storagetype")))
            // 不判断动态成员
            .filter(y -> !StorageTypeEnum.DYNAMIC.getOIndex().equals(y.getString("storagetype")))
            .collect(Collectors.toList());
        // With no candidate left, the caller skips the update.
        if(assoDys.size() == 0){
            return null;
        }

        // 科目、自定义、变动类型维度还需按数据类型过滤
        DynamicObject dynamicObject = null;
        // The entity type of the first candidate decides which rule applies to the whole list.
        String entityName = assoDys.get(0).getDynamicObjectType().getName();
        if("bcm_accountmembertree".equals(entityName)
            || "bcm_userdefinedmembertree".equals(entityName)
            || "bcm_changetypemembertree".equals(entityName)){
            dynamicObject = filterDatatypeOfMem(assoDys, member);
        } else if(assoDys.size() > 0){
            // Other dimensions take the first candidate in the order listMemberByFilter returned
            // them.
            dynamicObject = assoDys.get(0);
        }
        return dynamicObject;
    }

    /**
     * Returns the first candidate, in list order, whose data type fits the member's; null if none
     * fits.
     */
    private DynamicObject filterDatatypeOfMem(List<DynamicObject> assoMems, DynamicObject member){
        String datatype = member.getString("datatype");
        for(DynamicObject assoMem : assoMems){
            String assoMemDt = assoMem.getString("datatype");
            // 数据类型为 6 时取对应枚举项的数据类型
            if("6".equals(assoMemDt) || "6".equals(datatype)){
                // A candidate's enum item is matched by name, the member's by id; if no enum item
                // matches, the value stays "6".
                String enumName = assoMem.getString("enumitem.name");
                // Queried again for each candidate that involves an enum type, through the
                // cache-backed loader.
                Map<Object, DynamicObject> enumDts = queryAllEnumOfDim();
                if("6".equals(assoMemDt)){
                    Optional<DynamicObject> enumitem = enumDts.values().stream().filter(y -> enumName.equals(y.getString("name"))).findFirst();
                    if(enumitem.isPresent()){
                        assoMemDt = enumitem.get().getString("datatype");
                    }
                }
                if("6".equals(datatype)){
                    long enumItemId = member.getLong("enumitem");
                    Optional<DynamicObject> enumitem = enumDts.values().stream().filter(y -> enumItemId == y.getLong("id")).findFirst();
                    if(enumitem.isPresent()){
                        datatype = enumitem.get().getString("datatype");
                    }
                }
            }
            // 数据类型 0 与 1 视为相互兼容
            boolean dataTmp = ("0".equals(datatype) || "1".equals(datatype))
                && ("0".equals(assoMemDt) || "1".equals(assoMemDt));
            // Example: a member of type "6" whose enum item has datatype "1", against a candidate
            // of type "0", resolves to "1" vs "0". That pair counts as compatible, so the
            // candidate is returned.
            if(dataTmp || datatype.equals(assoMemDt)){
                return assoMem;
            }
        }
        return null;
    }

    /**
     * Reads the model and dimension from ImportContextHolder, so an import context must be set on
     * the current thread before this runs.
     */
    private Map<Object, DynamicObject> queryAllEnumOfDim(){
        String dimNum = ImportContextHolder.getImportContext().getImportDimension().getString("number");
        String modelNum = ImportContextHolder.getImportContext().getImportModel().getString("number");
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("dimension", "=", dimensionId);
        // Only id, name and datatype are loaded, which is all filterDatatypeOfMem reads.
        return BusinessDataServiceHelper.loadFromCache("bcm_enumitem", "id, name, datatype", qf.toArray());
    }

}
