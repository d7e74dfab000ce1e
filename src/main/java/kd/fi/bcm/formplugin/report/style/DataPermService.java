/*
 * Works out access rights to dimension members for one model, using two permission cache managers
 * that are created on demand. Callers must run initService, directly or through the model-id
 * constructor, before cycleComparedPermType, because that method uses both managers.
 * cycleComparedPermType folds the rights of several members into one PermTypePack, with
 * comparedPerm choosing the winner at each step. filterNoPermData does not use the managers; it
 * hands the model id to DataCollectUtil.
 */
package kd.fi.bcm.formplugin.report.style;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 
 * <p>数据权限服务<p>
 *
 */
public class DataPermService {
	
	/**
	 * Member-level permission cache; it also supplies the default permission when neither cache
	 * has an entry.
	 */
	private MembPermCacheManager permMng;
	
	/**
	 * Permission cache for member classes, consulted only when the member-level result is not
	 * NOPERM.
	 */
	private MemPermClassCacheManager permClass;
	
	/**
	 * Leaves both managers null, so initService must be called before any permission comparison.
	 */
	public DataPermService() {};
	
	/**
	 * 初始化- 构造方法
	 * @param modelId
	 */
	public DataPermService(long modelId) {
		this.initService(modelId);
	}
	
	/**
	 * 初始化
	 * @param modelId
	 */
	public final void initService(long modelId) {
		// If either manager is already set, the call does nothing, so a later call with a
		// different modelId keeps the managers of the first model.
		if(this.permMng != null || this.permClass != null) {
			return;
		}
		this.permMng = new MembPermCacheManager(modelId);
		this.permClass = new MemPermClassCacheManager(modelId);
	}


    /**
     * <p>对比多层级权限<p>
     *
     * @param membs
     * @param remainPack
     */
    protected void cycleComparedPermType(List<IDimMember> membs, PermTypePack remainPack) {
        // The lambda's return only skips the current member and does not end the loop, so once
        // NOPERM is reached every later member is passed over.
        membs.iterator().forEachRemaining(m-> {
            if (PermEnum.NOPERM == remainPack.permType) {
                return;
            }
            // A null result means the member has no explicit right of its own. This differs from
            // NOPERM, which blocks access at once.
            final PermEnum memPerm = permMng.getMemPermControlTypeAllowNull(m.getDimension().getNumber(), m.getNumber());
            if (PermEnum.NOPERM == memPerm) {
                // 无权限
                remainPack.permType = PermEnum.NOPERM;
            } else {
                // 不是无权限
                final PermEnum classPerm = permClass.getMemPermClassType(m.getDimension().getNumber(), m.getNumber());
                // With no entry in either cache, the member's default permission type is compared
                // instead.
                if (memPerm == null && classPerm == null) {
                    // 都没有权限
                    remainPack.permType = comparedPerm(remainPack.permType,
                            permMng.getMemDefaultPermType(m.getDimension().getNumber(), m.getNumber()));
                } else if (classPerm == null) {
                    // 只有成员权限
                    remainPack.permType = comparedPerm(remainPack.permType, memPerm);
                } else if (memPerm == null) {
                    // 只有成员级次权限
                    remainPack.permType = comparedPerm(remainPack.permType, classPerm);
                } else {
                    // 都是有限的权限
                    remainPack.permType = comparedPerm(remainPack.permType, comparedPerm(memPerm, classPerm));
                }
            }
        });
    }
	
	/**
     * <p>对比权限优先级<p>
     *
	 * @param srcPermType
	 * @param targPermType
	 */
	private PermEnum comparedPerm(PermEnum srcPermType, PermEnum targPermType) {
		// The permission with the larger getValue wins. When the two values are equal, the target
		// is returned.
		return (srcPermType.getValue() - targPermType.getValue()) > 0 ? srcPermType : targPermType;
	}
	
	/**
	 * 根据数据权限取权限数据结果集
	 * 
	 * @param dimNum 维度编码
	 * @param membs  成员编码
	 * @param modelid 模型id
	 */
	public Set<String> filterNoPermData(String dimNum, Set<String> membs, Long modelid) {
		// A null set gives an empty result, while a non-null set, even an empty one, goes to
		// DataCollectUtil.
		if (membs == null)
			return new HashSet<>(16);
        return DataCollectUtil.getReadOrWritePermMembersByNums(modelid, dimNum, membs);
	}
}
