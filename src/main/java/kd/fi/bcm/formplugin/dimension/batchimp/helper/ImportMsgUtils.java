/*
 * Supplies the user-facing messages that the dimension batch import reports, most of them
 * validation failures for a row, a file or a whole import. Each public method is static and calls
 * ResManager.loadKDString with three things: a Chinese default text, a fixed resource key and the
 * resource group fi-bcm-formplugin. The result is then returned as is, has caller values formatted
 * into it with String.format or concatenation, or is wrapped in a new ErrorCode. The class has no
 * fields, so there is no shared state and no required order of calls. The ErrorCode methods give
 * callers a code alongside the text; the other methods return plain strings.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Holder of static factories only; with no fields, each call builds its result from scratch and
 * never depends on an earlier call.
 */
public class ImportMsgUtils {

    /**
     * 系统异常
     */
    public static final ErrorCode getSysErrCode() {
        // Builds a new ErrorCode on every call, with the fixed code "99999" and the text of
        // resource key ImportMsgUtils_0. Unlike dimensionNotExists, the code here is not the
        // resource key, so the two strings have to be kept apart when either one changes.
        return new ErrorCode("99999", ResManager.loadKDString("系统异常", "ImportMsgUtils_0", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * The private constructor blocks instantiation; every other member is static and is reached
     * through the class name.
     */
    private ImportMsgUtils() {
    }

    //当前维度暂时不支持导入共享成员。
    public static String curDimensionNotSupportShareMem() {
        // Pattern for the plain String messages below: the Chinese literal is the default text,
        // the second argument is the resource key, and "fi-bcm-formplugin" is the group that
        // scopes the key. Renaming a key or moving it to another group changes which translation
        // the lookup finds.
        return ResManager.loadKDString("当前维度暂时不支持导入共享成员。", "ImportMsgUtils_1", "fi-bcm-formplugin", new Object[0]);
    }

    //根节点不支持覆盖导入！
    public static String rootNodeNotSupportOverrideImport() {
        // The trailing empty Object array passes no arguments to the lookup. Where a message needs
        // a caller value, this class substitutes it afterwards with String.format or
        // concatenation, as wrongAggAlgorithm and cannotAddNewChild do.
        return ResManager.loadKDString("根节点不支持覆盖导入！", "ImportMsgUtils_2", "fi-bcm-formplugin", new Object[0]);
    }

    //组织仅支持新增、覆盖导入
    public static String orgOnlySupportNewAndOverride() {
        // Takes no argument, so the returned text is the same whichever import mode was rejected
        // for an organization.
        return ResManager.loadKDString("组织仅支持新增、覆盖导入。", "ImportMsgUtils_3", "fi-bcm-formplugin", new Object[0]);
    }

    //维度不存在。
    public static ErrorCode dimensionNotExists() {
        // Here the ErrorCode code and the resource key are the same string, ImportMsgUtils_4, so
        // one identifier serves both a caller comparing codes and a translator looking up the key.
        return new ErrorCode("ImportMsgUtils_4", ResManager.loadKDString("维度不存在。", "ImportMsgUtils_4", "fi-bcm-formplugin", new Object[0]));
    }

    //共享成员对应的源成员不存在或存储类型为不可共享类型。
    public static String sourceMemberNotExistOrNonShareType() {
        // One text covers two conditions, a missing source member and a source whose storage type
        // cannot be shared, so the message does not say which of the two applied.
        return ResManager.loadKDString("共享成员对应的源成员不存在或存储类型为不可共享类型。", "ImportMsgUtils_5", "fi-bcm-formplugin", new Object[0]);
    }


    // 请输入聚合算法
    public static String noSpecificAggAlgorithm() {
        // Covers an aggregation algorithm that was left empty; wrongAggAlgorithm covers one that
        // was given in the wrong format.
        return ResManager.loadKDString("请输入聚合算法。", "ImportMsgUtils_6", "fi-bcm-formplugin", new Object[0]);
    }

    // 聚合算法格式错误：1。
    public static String wrongAggAlgorithm(int aggAlgorithmId) {
        // The int is formatted through %s, so String.format prints its decimal form; for
        // aggAlgorithmId 3 the default text becomes "聚合算法格式错误：3。". Any translation under
        // ImportMsgUtils_7 must keep exactly one placeholder. An extra placeholder with no
        // argument makes String.format throw MissingFormatArgumentException, and a dropped one
        // silently loses the number.
        return String.format(ResManager.loadKDString("聚合算法格式错误：%s。", "ImportMsgUtils_7", "fi-bcm-formplugin", new Object[0]), aggAlgorithmId);
    }

    //上级成员的存储类型为共享类型，不允许更改聚合算法。
    public static String notAllowUpdateAggAlgorithm() {
        return ResManager.loadKDString("上级成员的存储类型为共享类型，不允许更改聚合算法。", "ImportMsgUtils_8", "fi-bcm-formplugin", new Object[0]);
    }

    // 上级编码不存在。
    public static String notExistParentNumber() {
        return ResManager.loadKDString("上级编码不存在。", "ImportMsgUtils_9", "fi-bcm-formplugin", new Object[0]);
    }

    // 数据类型为枚举，无枚举项指定。
    public static String enumTypeError() {
        return ResManager.loadKDString("数据类型为枚举，无枚举项指定。", "ImportMsgUtils_10", "fi-bcm-formplugin", new Object[0]);
    }

    // 数据类型为日期，不允许指定聚合算法（只能为“忽略”）。
    public static String dateTypeError() {
        // The text states that a date-typed member may only use the ignore option (“忽略”) as its
        // aggregation algorithm.
        return ResManager.loadKDString("数据类型为日期，不允许指定聚合算法（只能为“忽略”）。", "ImportMsgUtils_11", "fi-bcm-formplugin", new Object[0]);
    }

    // 枚举项“xxx”在当前体系和维度下不存在。
    public static String invalidEnumError(String enumValue) {
        // A null enumValue is printed as "null" by String.format instead of failing; for "E01" the
        // default text reads "枚举项“E01”在当前体系和维度下不存在。".
        return String.format(ResManager.loadKDString("枚举项“%s”在当前体系和维度下不存在。", "ImportMsgUtils_12", "fi-bcm-formplugin", new Object[0]), enumValue);
    }

    // 动态计算的下级成员的聚合算法为乘、除时不可进行导入。
    public static String canotImportOnDynamicCompute() {
        return ResManager.loadKDString("动态计算的下级成员的聚合算法为乘、除时不可进行导入。", "ImportMsgUtils_13", "fi-bcm-formplugin", new Object[0]);
    }

    // 动态计算参数处于关闭状态时，导入的存储类型应默认为存储。
    public static String storeTypeShouldBeStoreOnDynamicComputeIsClose() {
        // Fixed text under key ImportMsgUtils_14; the rule it states ties the imported storage
        // type to the dynamic-compute parameter being off.
        return ResManager.loadKDString("动态计算参数处于关闭状态时，导入的存储类型应默认为存储。", "ImportMsgUtils_14", "fi-bcm-formplugin", new Object[0]);
    }


    // 编码已存在。
    public static String existNumber() {
        // Takes no argument, so the returned text is identical for every duplicate code and does
        // not name the code itself.
        return ResManager.loadKDString("编码已存在。", "ImportMsgUtils_15", "fi-bcm-formplugin", new Object[0]);
    }
    // 该成员不存在，不支持覆盖。
    public static String notExistOverrideMember() {
        // Words the override case where the member is absent; existNumber words the opposite case,
        // a code that is already present.
        return ResManager.loadKDString("该成员不存在，不支持覆盖。", "ImportMsgUtils_16", "fi-bcm-formplugin", new Object[0]);
    }


    // 体系不存在，请按规范填写模板。
    public static ErrorCode notExistModel() {
        // The code AbstractDimensionImport_0 differs from the resource key ImportMsgUtils_17 that
        // supplies the text, so searching for either string finds only one half of the pair.
        return new ErrorCode("AbstractDimensionImport_0",
                ResManager.loadKDString("体系不存在，请按规范填写模板。", "ImportMsgUtils_17", "fi-bcm-formplugin", new Object[0]));
    }
    //  请先选择数据要导入的体系。
    public static ErrorCode specificModelFirst() {
        // Returns the code AbstractDimensionImport_19, which noEnumItemValid also returns; only
        // the message text tells the two apart.
        return new ErrorCode("AbstractDimensionImport_19",
                ResManager.loadKDString("请先选择数据要导入的体系。", "ImportMsgUtils_18", "fi-bcm-formplugin", new Object[0]));
    }
    //  请先选择数据要导入的维度。
    public static ErrorCode specificDimensionFirst() {
        // Returns the code AbstractDimensionImport_71, which noChoiseCslscheme also returns,
        // paired with a different message.
        return new ErrorCode("AbstractDimensionImport_71",
                ResManager.loadKDString("请先选择数据要导入的维度。", "ImportMsgUtils_19", "fi-bcm-formplugin", new Object[0]));
    }
    //  该体系与导入文件开始记录的不一致，同一个文件只能有一个体系。
    public static String inconsistentModelWithReportHead() {
        // Nothing is compared here; the text states the rule that one import file holds a single
        // system. inconsistentDimensionWithReportHead states the same rule for dimensions.
        return ResManager.loadKDString("该体系与导入文件开始记录的不一致，同一个文件只能有一个体系。", "ImportMsgUtils_20", "fi-bcm-formplugin", new Object[0]);
    }
    //  该维度与导入文件开始记录的不一致，同一个文件只能有一个维度。
    public static String inconsistentDimensionWithReportHead() {
        return ResManager.loadKDString("该维度与导入文件开始记录的不一致，同一个文件只能有一个维度。", "ImportMsgUtils_21", "fi-bcm-formplugin", new Object[0]);
    }
    //  目前仅支持“编码”做为数据替换规则的唯一值，请重新选择数据替换规则。
    public static String onlySupportNumberAsUniqueKey() {
        // The text limits the replacement rule's unique key to the code column (“编码”); no other
        // option is named.
        return ResManager.loadKDString("目前仅支持“编码”做为数据替换规则的唯一值，请重新选择数据替换规则。", "ImportMsgUtils_22", "fi-bcm-formplugin", new Object[0]);
    }



    // 不能【XXX】成员下新增成员。
    public static String cannotAddNewChild(String parentNum) {
        // Builds the message from two separately translated fragments, ImportMsgUtils_23 before
        // and ImportMsgUtils_24 after, with parentNum concatenated between them with no spaces or
        // brackets. For "A01" the defaults give "不能A01成员下新增成员。", and a null parentNum appears as
        // "null". Because parentNum's position is fixed by the concatenation, a translation cannot
        // move it.
        return ResManager.loadKDString("不能", "ImportMsgUtils_23", "fi-bcm-formplugin", new Object[0])
                + parentNum
                + ResManager.loadKDString("成员下新增成员。", "ImportMsgUtils_24", "fi-bcm-formplugin", new Object[0]);
    }

    // 往来组织名称或编码“xxx yyy”重复。
    public static String isTransactionOrgOrNameDuplicate(String name, String number) {
        // Positional specifiers fix the mapping: name fills %1$s and number fills %2$s, separated
        // by one space. For name "HQ" and number "1001" the default text reads "往来组织名称或编码“HQ
        // 1001”重复。". A translation may swap %1$s and %2$s without any change to this call.
        return String.format(ResManager.loadKDString("往来组织名称或编码“%1$s %2$s”重复。", "ImportMsgUtils_25", "fi-bcm-formplugin", new Object[0]),
                name, number);
    }

    // 编码中不允许带下划线。
    public static String prohibitNumberWithUnderline() {
        return ResManager.loadKDString("编码中不允许带下划线。", "ImportMsgUtils_27", "fi-bcm-formplugin", new Object[0]);
    }

    // 无成员xx权限。
    public static String noPermisionTip(String number, String permisionName) {
        // number and permisionName are placed back to back with no separator, so "1001" and "X"
        // give "无成员1001X。". Any spacing has to come from the permission name itself or from the
        // translated template.
        return String.format(ResManager.loadKDString("无成员%1$s%2$s。", "ImportMsgUtils_28", "fi-bcm-formplugin", new Object[0]),
                number, permisionName);
    }

    // 新增失败，请联系开发处理。
    public static String unexpectedInsertFail() {
        // Reports a failed insert with no cause attached; unexpectedOverrideFail is the matching
        // text for a failed override.
        return ResManager.loadKDString("新增失败，请联系开发处理。", "ImportMsgUtils_29", "fi-bcm-formplugin", new Object[0]);
    }

    // 覆盖失败，请联系开发处理。
    public static String unexpectedOverrideFail() {
        return ResManager.loadKDString("覆盖失败，请联系开发处理。", "ImportMsgUtils_30", "fi-bcm-formplugin", new Object[0]);
    }

    // 未知异常：
    public static String unexpectedError() {
        // The default text ends in a colon with nothing after it, so the returned string reads as
        // a prefix for further detail rather than as a complete sentence.
        return ResManager.loadKDString("未知异常：", "ImportMsgUtils_31", "fi-bcm-formplugin", new Object[0]);
    }

    // 该行编码不存在。
    public static String currentNumberNotExists() {
        return ResManager.loadKDString("该行编码不存在。", "ImportMsgUtils_32", "fi-bcm-formplugin", new Object[0]);
    }

    // 维度导入线程执行异常：“【xxxx】”。
    public static String threadExecutionErr(String errMsg) {
        // errMsg fills the quoted %s and a null errMsg prints as "null". Because errMsg is an
        // argument and not the format string, any % signs in it are printed literally.
        return String.format(ResManager.loadKDString("维度导入线程执行异常：“%s”。", "ImportMsgUtils_33", "fi-bcm-formplugin", new Object[0]),
                errMsg);
    }

    // 传入的错误信息作为默认文本加载。
    public static String memberAssignmentPermissionValidatorErr(String errMsg) {
        // The key ImportMsgUtils_82 stays fixed whatever errMsg holds, so every message routed
        // through this method shares a single resource entry.
        return ResManager.loadKDString(errMsg, "ImportMsgUtils_82", "fi-bcm-formplugin", new Object[0]);
    }

    // 该成员导入成功，由于其控股组织导入失败，该控股组织字段未能成功更新，请先解决控股组织导入，再覆盖导入。
    public static String dependCtrlOrgFail() {
        // The text reports a mixed outcome: the member itself was imported, but its
        // controlling-organization field was not updated. It asks for the controlling organization
        // to be fixed first and the member then imported again in override mode.
        return ResManager.loadKDString(
                "该成员导入成功，由于其控股组织导入失败，该控股组织字段未能成功更新，请先解决控股组织导入，再覆盖导入。",
                "ImportMsgUtils_102", "fi-bcm-formplugin", new Object[0]);
    }

    // 该成员导入成功，由于其关联存储成员导入失败，该关联存储字段未能成功更新，请先解决关联存储成员导入，再覆盖导入。
    public static String assoImportFail() {
        // Same mixed outcome as dependCtrlOrgFail, this time for the associated-storage member
        // field, under key ImportMsgUtils_185.
        return ResManager.loadKDString(
                "该成员导入成功，由于其关联存储成员导入失败，该关联存储字段未能成功更新，请先解决关联存储成员导入，再覆盖导入。",
                "ImportMsgUtils_185", "fi-bcm-formplugin", new Object[0]);
    }

    // 预览导入数据正在生成或已经过期，请稍后片刻点击刷新或重新导入。
    public static ErrorCode cacheResultExpired() {
        // Code and key are both ImportMsgUtils_34, as in dimensionNotExists. The text covers two
        // states at once: preview data still being built, or preview data that has expired.
        return new ErrorCode("ImportMsgUtils_34",
                ResManager.loadKDString("预览导入数据正在生成或已经过期，请稍后片刻点击刷新或重新导入。", "ImportMsgUtils_34", "fi-bcm-formplugin", new Object[0]));
    }

    // 组织视图编码为空。
    public static String isNullCslScheme() {
        // Covers an empty organization-view code; notExistCslScheme covers a code that is filled
        // in but not found.
        return ResManager.loadKDString("组织视图编码为空。", "ImportMsgUtils_35", "fi-bcm-formplugin", new Object[0]);
    }

    // 组织视图编码不存在。
    public static String notExistCslScheme() {
        return ResManager.loadKDString("组织视图编码不存在。", "ImportMsgUtils_36", "fi-bcm-formplugin", new Object[0]);
    }
    /**
     * Fixed text under key ImportMsgUtils_114, refusing import for a non-statutory view;
     * notAllowImpWhenSchemeEnabled, under key ImportMsgUtils_115, refuses it while such a view is
     * enabled.
     */
    public static String notLegalNotAllowImp() {
        return ResManager.loadKDString("非法定视图不允许导入。", "ImportMsgUtils_114", "fi-bcm-formplugin", new Object[0]);
    }
    public static String notAllowImpWhenSchemeEnabled() {
        return ResManager.loadKDString("非法定视图启用时不允许导入。", "ImportMsgUtils_115", "fi-bcm-formplugin", new Object[0]);
    }


    // 父成员下已经存在相同编码的成员。
    public static String duplicateNumOnSameParent() {
        // The duplicate check the text describes is scoped to one parent: a code repeated under a
        // different parent falls outside this message.
        return ResManager.loadKDString("父成员下已经存在相同编码的成员。", "ImportMsgUtils_37", "fi-bcm-formplugin", new Object[0]);
    }

    // 本次数据导入产生了异常，无法生成成员预览，请查看导入结果修复数据再重新导入。
    public static String failedPreviewImportMsg() {
        // A run-level message: the text says the preview cannot be built at all and points the
        // user to the import results.
        return ResManager.loadKDString("本次数据导入产生了异常，无法生成成员预览，请查看导入结果修复数据再重新导入。",
                "ImportMsgUtils_38", "fi-bcm-formplugin", new Object[0]);
    }

    // 本次导入数据(成员%1$s - 可能环路径：%2$s)可能会导致成员引用之间形成环。
    public static String existMemberReferCircle(List<String> circlePath) {
        // The last element of circlePath is the member named in the message, so the list must hold
        // at least one element. An empty list makes get(-1) throw IndexOutOfBoundsException, and a
        // null list throws NullPointerException.
        String keyNumber = circlePath.get(circlePath.size() - 1);
        // The whole path, joined with "->", fills %2$s. For ["A", "B", "C", "A"], keyNumber is "A"
        // and the text reads "本次导入数据(成员A - 可能环路径：A->B->C->A)可能会导致成员引用之间形成环。". A null element is
        // joined as "null".
        return String.format(ResManager.loadKDString(
                "本次导入数据(成员%1$s - 可能环路径：%2$s)可能会导致成员引用之间形成环。", "ImportMsgUtils_39",
                "fi-bcm-formplugin", new Object[0]), keyNumber, String.join("->", circlePath));
    }

    // 加入或更新该成员可能导致形成环(冲突成员编码: “%s”)。
    public static String existReferCircle(String conflictNumber) {
        // Names a single conflicting member code rather than a path; existMemberReferCircle is the
        // variant that prints the whole chain.
        return String.format(ResManager.loadKDString("加入或更新该成员可能导致形成环(冲突成员编码: “%s”)。",
                "ImportMsgUtils_40", "fi-bcm-formplugin", new Object[0]), conflictNumber);
    }

    // 独立法人公司不能指定控股组织。
    public static String notPermitCtrlOrgOnDependentOrg() {
        return ResManager.loadKDString("独立法人公司不能指定控股组织。", "ImportMsgUtils_41", "fi-bcm-formplugin", new Object[0]);
    }

    // 当前组织为叶子节点，不能指定控股组织。
    public static String notPermitOnNonDependenLegalButIsLeaf() {
        // The text rejects a controlling organization on a leaf organization, while
        // notPermitCtrlOrgOnDependentOrg rejects one on an independent legal entity.
        return ResManager.loadKDString("当前组织为叶子节点，不能指定控股组织。", "ImportMsgUtils_42", "fi-bcm-formplugin", new Object[0]);
    }

    // 控股组织编码尚不存在。
    public static String notExistForCtrlOrg() {
        return ResManager.loadKDString("控股组织编码尚不存在。", "ImportMsgUtils_44", "fi-bcm-formplugin", new Object[0]);
    }

    // 指定的控股组织不是独立法人。
    public static String notIndependLegalForCtrlOrg() {
        // The text checks the target: a controlling organization must itself be an independent
        // legal entity.
        return ResManager.loadKDString("指定的控股组织不是独立法人。", "ImportMsgUtils_45", "fi-bcm-formplugin", new Object[0]);
    }

    // 导入默认币和币种变更记录不一致。
    public static String notConsistOfCurrency() {
        return ResManager.loadKDString("导入默认币和币种变更记录不一致。", "ImportMsgUtils_46", "fi-bcm-formplugin", new Object[0]);
    }

    // 新增导入仅能是父节点为ICOEntity的外部组织。
    public static String iCOCheck() {
        // The text restricts additions to external organizations whose parent is ICOEntity;
        // iCOParentCheck forbids changing the parent code for intercompany organizations.
        return ResManager.loadKDString("新增导入仅能是父节点为ICOEntity的外部组织。", "ImportMsgUtils_47", "fi-bcm-formplugin", new Object[0]);
    }

    // 往来组织导入不允许修改父级编码。
    public static String iCOParentCheck() {
        return ResManager.loadKDString("往来组织导入不允许修改父级编码。", "ImportMsgUtils_85", "fi-bcm-formplugin", new Object[0]);
    }

    //快速失败
    public static String isFastFail() {
        // The text says the row was stopped because of other data, not because of anything in the
        // row itself, which sets it apart from the row-level checks in this class.
        return ResManager.loadKDString("由于其他数据原因，该数据被终止导入。", "ImportMsgUtils_48", "fi-bcm-formplugin", new Object[0]);
    }

    //当前组织已经是内部往来或外部往来 不允许被覆盖
    public static String notPermitOverrideInnerOrg() {
        return ResManager.loadKDString("当前组织已经是内部往来组织或外部往来组织，不允许被覆盖。", "ImportMsgUtils_49", "fi-bcm-formplugin", new Object[0]);
    }
    //系统预置数据不允许覆盖
    public static String isSysMember() {
        // The default literal, under key ImportMsgUtils_50, refuses override import for
        // system-preset information; notAllowAppendChildForSysMember refuses new children below
        // preset detail members.
        return ResManager.loadKDString("系统预制的信息不允许覆盖导入。", "ImportMsgUtils_50", "fi-bcm-formplugin", new Object[0]);
    }


    //当前维度不允许对系统预置成员的明细节点增加新成员
    public static String notAllowAppendChildForSysMember() {
        return ResManager.loadKDString("当前维度不允许对系统预置成员的明细节点增加新成员。", "ImportMsgUtils_51", "fi-bcm-formplugin", new Object[0]);
    }


    //币种在系统基础资料中不存在，不允许导入
    public static String isNotSystemCurrencyMember() {
        // The text refers to currencies in the system's basic data; scaleTxtCurNotSupported names
        // the specific unsupported currency instead.
        return ResManager.loadKDString("币种在系统基础资料中不存在，不允许导入。", "ImportMsgUtils_52", "fi-bcm-formplugin", new Object[0]);
    }

    //父成员的存储类型为不可共享类型。
    public static String parentMemberIsNonShareType() {
        return ResManager.loadKDString("父成员的存储类型为不可共享类型。", "ImportMsgUtils_53", "fi-bcm-formplugin", new Object[0]);
    }

    //该成员已经被共享，禁止修改其存储类型为不可共享类型。
    public static String noPermitToChangeStoreType() {
        // The text blocks a store-type change to a non-shareable type once the member is already
        // shared; parentMemberIsNonShareType covers the parent side.
        return ResManager.loadKDString("该成员已经被共享，禁止修改其存储类型为不可共享类型。", "ImportMsgUtils_54", "fi-bcm-formplugin", new Object[0]);
    }



    // 请按格式填写科目变更记录的日期。
    public static String accountChangeRecordInputFormatError() {
        // The change-record messages from here to orgChangeRecordCurrDiffInputError cover date
        // format, date order and adjacent-record rules for account, currency, organization
        // business, organization name and organization currency records, each under its own key.
        return ResManager.loadKDString("科目变更记录，日期格式有误（请严格按照输出格式录入）。",
                "ImportMsgUtils_55", "fi-bcm-formplugin", new Object[0]);
    }

    //请检查科目变更失效日期是否大于生效日期，或生效日期是否大于前一条记录的日期。
    public static String accountChangeRecordInputDateError() {
        // The text describes two orderings: the expiry date must come after the effective date,
        // and the effective date after the previous record's date.
        return ResManager.loadKDString("请检查科目变更失效日期是否大于生效日期，或生效日期是否大于前一条记录的日期。",
                "ImportMsgUtils_56", "fi-bcm-formplugin", new Object[0]);
    }
    //请检查币种变更失效日期是否大于生效日期，或生效日期是否大于前一条记录的日期。
    public static String currChangeRecordInputDateError() {
        return ResManager.loadKDString("请检查币种变更失效日期是否大于生效日期，或生效日期是否大于前一条记录的日期。",
                "ImportMsgUtils_103", "fi-bcm-formplugin", new Object[0]);
    }

    // 请按格式填写组织业务变更记录的日期。
    public static String orgChangeRecordDateInputFormatError() {
        return ResManager.loadKDString("组织业务变更记录，日期格式有误（请严格按照输出格式录入）。",
                "ImportMsgUtils_57", "fi-bcm-formplugin", new Object[0]);
    }
    //组织业务变更记录，生效与失效日期设置不合理。
    public static String orgChangeRecordDateInputError() {
        return ResManager.loadKDString("组织业务变更记录，生效与失效日期设置不合理。",
                "ImportMsgUtils_58", "fi-bcm-formplugin", new Object[0]);
    }
    //组织业务变更记录，相邻两行变更类型不能相同。
    public static String orgChangeRecordTypeInputError() {
        // The rule in the text applies to neighbouring rows only: the same change type may appear
        // again if another type lies between them.
        return ResManager.loadKDString("组织业务变更记录，相邻两行变更类型不能相同。",
                "ImportMsgUtils_59", "fi-bcm-formplugin", new Object[0]);
    }

    // 请按格式填写组织名称变更记录的日期。
    public static String orgChangeRecordNameDateFormatInputError() {
        return ResManager.loadKDString("组织名称变更记录，日期格式有误（请严格按照输出格式录入）。",
                "ImportMsgUtils_61", "fi-bcm-formplugin", new Object[0]);
    }
    //组织名称变更记录，生效与失效日期设置不合理。
    public static String orgChangeRecordNameDateInputError() {
        return ResManager.loadKDString("组织名称变更记录，生效与失效日期设置不合理。",
                "ImportMsgUtils_62", "fi-bcm-formplugin", new Object[0]);
    }

    //组织名称变更记录，相邻两条记录的名称不能相同。
    public static String orgChangeRecordNameInputError() {
        return ResManager.loadKDString("组织名称变更记录，相邻两条记录的名称不能相同。",
                "ImportMsgUtils_63", "fi-bcm-formplugin", new Object[0]);
    }
    //组织名称变更记录，最后一条记录的名称需要和组织名称一致。
    public static String orgChangeRecordNameConsistInputError() {
        // The text requires the last name-change record to match the organization's current name.
        return ResManager.loadKDString("组织名称变更记录，最后一条记录的名称需要和组织名称一致。",
                "ImportMsgUtils_64", "fi-bcm-formplugin", new Object[0]);
    }

    //请按格式填写组织币种变更记录的日期。
    public static String orgChangeRecordCurrDateFormatInputError() {
        return ResManager.loadKDString("组织币种变更记录，日期格式有误（请严格按照输出格式录入）。",
                "ImportMsgUtils_65", "fi-bcm-formplugin", new Object[0]);
    }
    //组织币种变更记录，相邻两条记录币种不能相同。
    public static String orgChangeRecordCurrDiffInputError() {
        return ResManager.loadKDString("组织币种变更记录，相邻两条记录币种不能相同。",
                "ImportMsgUtils_66", "fi-bcm-formplugin", new Object[0]);
    }

    //父成员已被其他成员指定为控股组织，不允许新增下级。
    public static String noPermitAddChildOnCtrlOrg() {
        return ResManager.loadKDString("父成员已被其他成员指定为控股组织，不允许新增下级。", "ImportMsgUtils_68", "fi-bcm-formplugin", new Object[0]);
    }

    // 属性“xxx”或属性值“xxx”不存在或属性根节点不能作为属性值。
    public static String noSpecificDefinedPropExists(String propName, String propValue) {
        // propName fills %1$s and propValue fills %2$s. The text covers three conditions at once:
        // a missing property, a missing value, or a root node used as the value.
        return String.format(ResManager.loadKDString(
                "属性“%1$s”或属性值“%2$s”不存在或属性根节点不能作为属性值。", "ImportMsgUtils_69",
                "fi-bcm-formplugin", new Object[0]), propName, propValue);
    }

    //导入的维度与当前选中的不符。
    public static String importDimensionNumberError() {
        return ResManager.loadKDString("导入的维度与当前选中的不符。", "ImportMsgUtils_70", "fi-bcm-formplugin", new Object[0]);
    }

    // 当前体系下，该权限类还未创建，不可导入。
    public static String importInvalidPermClass() {
        return ResManager.loadKDString("当前体系下，该权限类还未创建，不可导入。", "ImportMsgUtils_71", "fi-bcm-formplugin", new Object[0]);
    }

    //该属性值在此属性下父级编码不存在。
    public static String parentNumberNotExist() {
        return ResManager.loadKDString("该属性值在此属性下父级编码不存在。", "ImportMsgUtils_72", "fi-bcm-formplugin", new Object[0]);
    }

    // 生效日期必须大于体系的起始日期。
    public static String dateBigThanModelOpenDate() {
        return ResManager.loadKDString("生效日期必须大于体系的起始日期。", "ImportMsgUtils_73", "fi-bcm-formplugin", new Object[0]);
    }

    // 币种编码未填写。
    public static String orgCurrencyChangeRDEmpty() {
        return ResManager.loadKDString("币种编码未填写。", "ImportMsgUtils_74", "fi-bcm-formplugin", new Object[0]);
    }

    // 格式填写错误，请检查输入格式。
    public static String orgChangeRdFormatError() {
        // The key comes from the OrgChangeRecordInputFormatValidator namespace rather than
        // ImportMsgUtils, so any translation under that key also applies wherever else that key is
        // loaded.
        return ResManager.loadKDString("格式填写错误，请检查输入格式。", "OrgChangeRecordInputFormatValidator_4", "fi-bcm-formplugin", new Object[0]);
    }

    // 父成员已存在多维数据并且为明细成员，不允许新增下级。
    public static String leafNodeAndHasOlapData() {
        // Combines two conditions: the parent must be a detail member and must already hold
        // multidimensional data before this text applies.
        return ResManager.loadKDString("父成员已存在多维数据并且为明细成员，不允许新增下级。", "ImportMsgUtils_76", "fi-bcm-formplugin", new Object[0]);
    }

    // 当前成员已存在多维数据，存储类型不可以设置为标签。
    public static String prohibitSetLabelWhenHasData() {
        return ResManager.loadKDString("当前成员已存在多维数据，存储类型不可以设置为标签。", "ImportMsgUtils_77", "fi-bcm-formplugin", new Object[0]);
    }

    // 当前成员已存在多维数据，不可变更上级。
    public static String prohibitChangeParentWhenHasData() {
        return ResManager.loadKDString("当前成员已存在多维数据，不可变更上级。", "ImportMsgUtils_78", "fi-bcm-formplugin", new Object[0]);
    }

    // 当前组织已被其他组织设置为控股组织，不允许将独立法人公司设置为否。
    public static String notAllowDisableCtrlOrg() {
        // The text protects a member already chosen as a controlling organization elsewhere: its
        // independent-legal-entity flag may not be set to no.
        return ResManager.loadKDString("当前组织已被其他组织设置为控股组织，不允许将独立法人公司设置为否。", "ImportMsgUtils_79", "fi-bcm-formplugin", new Object[0]);
    }

    // 正在锁定…，请稍候。
    public static String lockTips(String lockDesc) {
        // The template is loaded first and formatted afterwards, so its %s survives the lookup.
        // For lockDesc "正在锁定" the default gives "正在锁定, 请稍候。", with an ASCII comma and space before
        // the Chinese text.
        String fullMsg = ResManager.loadKDString("%s, 请稍候。", "ImportMsgUtils_80", "fi-bcm-formplugin", new Object[0]);
        return String.format(fullMsg, lockDesc);
    }

    // 名称重复。
    public static String nameHasExist() {
        return ResManager.loadKDString("名称重复。", "ImportMsgUtils_81", "fi-bcm-formplugin", new Object[0]);
    }

    //币种精度格式不正确,请检查格式再导入。
    public static String scaleTxtNotValid() {
        return ResManager.loadKDString("币种精度格式不正确,请检查格式再导入。", "ImportMsgUtils_106", "fi-bcm-formplugin", new Object[0]);
    }

    //币种"ZTF13"不支持导入，请先在系统中维护对应币种。
    public static String scaleTxtCurNotSupported(String notSupportCur) {
        // The single argument fills the positional %1$s; for "XYZ" the default reads
        // "币种“XYZ”不支持导入，请先在系统中维护对应币种。". A null argument prints as "null".
        return String.format(ResManager.loadKDString("币种“%1$s”不支持导入，请先在系统中维护对应币种。", "ImportMsgUtils_107", "fi-bcm-formplugin", new Object[0]), notSupportCur);
    }

    //系统中不存在导入的期间编码。
    public static String sceneNotValid() {
        return ResManager.loadKDString("系统中不存在导入的期间编码。", "ImportMsgUtils_108", "fi-bcm-formplugin", new Object[0]);
    }

    //版本化为“是”时情景引用不可为空。
    public static String quoteSceneMustInput() {
        // The text makes the scene reference mandatory only when versioning is set to yes.
        return ResManager.loadKDString("版本化为“是”时情景引用不可为空。", "ImportMsgUtils_109", "fi-bcm-formplugin", new Object[0]);
    }
    //系统中不存在被引用的情景编码。
    public static String quoteSceneNotValid() {
        return ResManager.loadKDString("系统中不存在被引用的情景编码。", "ImportMsgUtils_110", "fi-bcm-formplugin", new Object[0]);
    }
    //被引用的情景已经版本化，不能再被引用。
    public static String sceneCannotQuoted() {
        // The text forbids referencing a scene that is itself versioned, so one versioned scene
        // cannot point to another.
        return ResManager.loadKDString("被引用的情景已经版本化，不能再被引用。", "ImportMsgUtils_111", "fi-bcm-formplugin", new Object[0]);
    }
    //该情景成员已存在，并且生成了多维数据，不能修改版本化信息。
    public static String sceneCannotEditVersionInfo() {
        return ResManager.loadKDString("该情景成员已存在，并且生成了多维数据，不能修改版本化信息。", "ImportMsgUtils_112", "fi-bcm-formplugin", new Object[0]);
    }
    //预置的情景不能被版本化。
    public static String presetSceneCannotVersioned() {
        return ResManager.loadKDString("预置的情景不能被版本化。", "ImportMsgUtils_113", "fi-bcm-formplugin", new Object[0]);
    }
    //明细节点的存储类型不可为动态计算。
    public static String leafNodeShouldNotDynamic() {
        return ResManager.loadKDString("明细节点的存储类型不可为动态计算。", "ImportMsgUtils_83", "fi-bcm-formplugin", new Object[0]);
    }

    //覆盖更新组织，变更记录不能为空。
    public static String namechangerdShouldNotNull() {
        return ResManager.loadKDString("覆盖更新组织变更记录不能为空。", "ImportMsgUtils_84", "fi-bcm-formplugin", new Object[0]);
    }

    //科目精度只允许输入[-4,15]范围内的整数。
    public static String scaleValueIllegal() {
        // The bounds -4 and 15, both inclusive, are fixed in the message text only; if the
        // accepted range changes, this default text and its translations have to change with it.
        return ResManager.loadKDString("科目精度只允许输入[-4,15]范围内的整数。", "ImportMsgUtils_86", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The text forbids a scale value on an account whose storage type is label.
     */
    public static String storageTypeIllegal() {
        return ResManager.loadKDString("储存类型为标签的科目不能存入科目精度。", "ImportMsgUtils_87", "fi-bcm-formplugin", new Object[0]);
    }

    //当长编码填写格式不正确
    public static String longnumberFormatIllegal() {
        // The depth limits of 2 to 3 levels exist only in this text; no length or level is checked
        // here.
        return ResManager.loadKDString("长编码格式不正确，层级不能小于2或大于3。", "ImportMsgUtils_88", "fi-bcm-formplugin", new Object[0]);
    }

    //当长编码填写的父级编码与父级编码列不一致
    public static String parentOfLongFormatIllegal() {
        // Compares the long number's parent part with the parent-code column;
        // longnumberOfNumFormatIllegal compares its own code part with the code column.
        return ResManager.loadKDString("长编码包含的父级编码与父级编码列不相同。", "ImportMsgUtils_90", "fi-bcm-formplugin", new Object[0]);
    }

    //bizStoretype:业务分组存储类型只能是标签。
    public static String bizStoreTypeFormatIllegal() {
        return ResManager.loadKDString("业务分组存储类型只能是标签。", "ImportMsgUtils_91", "fi-bcm-formplugin", new Object[0]);
    }

    //bizDatatype:业务分组数据类型只能是文本。
    public static String bizDatatypeFormatIllegal() {
        return ResManager.loadKDString("业务分组数据类型只能是文本。", "ImportMsgUtils_92", "fi-bcm-formplugin", new Object[0]);
    }

    //fieldStorageType:字段成员存储类型只能是存储。
    public static String fieldStoreTypeFormatIllegal() {
        return ResManager.loadKDString("字段成员存储类型只能是存储。", "ImportMsgUtils_93", "fi-bcm-formplugin", new Object[0]);
    }
    // 当前体系下，该枚举项还未创建，不可导入。
    public static String importInvalidEnumItem() {
        return ResManager.loadKDString("当前体系下，该枚举项还未创建，不可导入。", "ImportMsgUtils_94", "fi-bcm-formplugin", new Object[0]);
    }
    // 枚举数据类型存在但枚举项编码为空。
    public static String importInvalidEnumItemValue() {
        return ResManager.loadKDString("当数据类型是枚举时，枚举项不能为空。", "ImportMsgUtils_95", "fi-bcm-formplugin", new Object[0]);
    }
    // 目标业务分组成员数据类型已达到最大值。
    public static String importOverstepMaxLimit() {
        // The key comes from the NewExtSharingTree namespace, shared with the code that loads the
        // same key. importOverstepMaxLimitOfShare uses NewExtSharingTree_2 for the shared-member
        // variant.
        return ResManager.loadKDString("目标业务分组成员数据类型已达到最大值。", "NewExtSharingTree_0",
                "fi-bcm-formplugin", new Object[0]);
    }

    // 目标业务分组成员的共享成员对应分组该数据类型已达到最大值。
    public static String importOverstepMaxLimitOfShare() {
        return ResManager.loadKDString("目标业务分组成员的共享成员对应分组该数据类型已达到最大值。", "NewExtSharingTree_2",
                "fi-bcm-formplugin", new Object[0]);
    }
    //当前成员已存在数据，数据类型不可以修改。
    public static String importInvalidDatatype(){
        return ResManager.loadKDString("当前成员已存在数据，数据类型不可以修改。", "ImportMsgUtils_96", "fi-bcm-formplugin", new Object[0]);
    }

    // 长编码包含的编码与对应编码列不相同。
    public static String longnumberOfNumFormatIllegal() {
        return ResManager.loadKDString("长编码包含的编码与对应编码列不相同。", "ImportMsgUtils_97", "fi-bcm-formplugin", new Object[0]);
    }
    // 长编码包含的父级编码与对应父级编码不相同。
    public static String longnumberOfParNumFormatIllegal() {
        return ResManager.loadKDString("长编码包含的父级编码与对应父级编码不相同。", "ImportMsgUtils_98", "fi-bcm-formplugin", new Object[0]);
    }

    //分组类型不能为空
    public static String groupTypeIllegal() {
        return ResManager.loadKDString("业务分组的分组类型不能为空。", "ImportMsgUtils_99", "fi-bcm-formplugin", new Object[0]);
    }

    //分组类型只支持常规类和权益类
    public static String groupTypeValueIllegal() {
        // The text allows exactly two group types, regular and equity; groupTypeIllegal covers a
        // group type left empty.
        return ResManager.loadKDString("业务分组的分组类型只支持常规类和权益类。", "ImportMsgUtils_100", "fi-bcm-formplugin", new Object[0]);
    }

    //XX'业务变更类型不存在'
    public static String bizChangeTypeNotExist(String bizChangetType) {
        // bizChangetType fills %s, and a null value prints as "null". The text asks for the change
        // type to be maintained for the current system before importing.
        return String.format(
                ResManager.loadKDString("“%s”业务变更类型不存在，请先维护当前体系的业务变更类型。", "ImportMsgUtils_104", "fi-bcm-formplugin", new Object[0]),
                bizChangetType);
    }

    //属性值编码已被系统占用
    public static String existNumberOfSys() {
        return ResManager.loadKDString("该属性值编码已被系统占用。", "ImportMsgUtils_105", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Fixed text, under key ImportMsgUtils_116, saying a pre-mapped field is absent from its data
     * table.
     */
    public static String fieldNameIsNull(){
        return ResManager.loadKDString("预映射字段在对应数据表中不存在。", "ImportMsgUtils_116", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The text, under key ImportMsgUtils_117, refuses importing organizations once a non-statutory
     * view is enabled; notAllowedExportOrg, under ImportMsgUtils_118, refuses it for a
     * non-statutory view at all.
     */
    public static String notAllowedExportEnableOrg(){
        return ResManager.loadKDString("非法定视图已启用不能导入组织。", "ImportMsgUtils_117", "fi-bcm-formplugin", new Object[0]);
    }

    public static String notAllowedExportOrg(){
        return ResManager.loadKDString("非法定视图不能导入组织。", "ImportMsgUtils_118", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The text limits redirection to members whose storage type is dynamic compute;
     * notExistOfAssoMem covers a redirect target that cannot be found.
     */
    public static String onlyDynamicMemInput(){
        return ResManager.loadKDString("只有动态计算类型的成员可以设置重定向。", "ImportMsgUtils_119", "fi-bcm-formplugin", new Object[0]);
    }

    public static String notExistOfAssoMem(){
        return ResManager.loadKDString("该成员设置的关联重定向成员不存在。", "ImportMsgUtils_120", "fi-bcm-formplugin", new Object[0]);
    }

    public static String notExistEnumOfMem(){
        return ResManager.loadKDString("该成员设置的的枚举数据类型不存在。", "ImportMsgUtils_121", "fi-bcm-formplugin", new Object[0]);
    }

    public static String notExistSuitOfAssoMem(){
        return ResManager.loadKDString("未找到符合条件的关联存储成员。", "ImportMsgUtils_122", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The text, under key ImportMsgUtils_123, reports a data-type mismatch between the member and
     * its associated storage member.
     */
    public static String paramNoOpenOfCM043(){
        return ResManager.loadKDString("关联存储成员的数据类型与该成员的数据类型不一致。", "ImportMsgUtils_123", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * A file-level message: the text says the import file lacks the associated-storage-member
     * column and tells the user to switch on that field's import option in the template.
     */
    public static String assostoreMemColNotExists(){
        return ResManager.loadKDString("引入文件缺少关联存储成员列，请打开该维度引入模板的“关联存储成员”字段的“是否导入”选项。", "ImportMsgUtils_186", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The text states no maximum, so the user is not told the allowed length; tooLongOfName has
     * the same form for names.
     */
    public static String tooLongOfNumber() {
        return ResManager.loadKDString("编码长度超出限制", "ImportMsgUtils_131", "fi-bcm-formplugin", new Object[0]);
    }

    public static String tooLongOfName() {
        return ResManager.loadKDString("名称长度超出限制", "ImportMsgUtils_132", "fi-bcm-formplugin", new Object[0]);
    }

    public static String notExistOfDimNum() {
        return ResManager.loadKDString("维度编码在当前体系不存在。", "ImportMsgUtils_133", "fi-bcm-formplugin", new Object[0]);
    }

    public static String notExistMemByLongnumber() {
        return ResManager.loadKDString("根据长编码在当前维度找不到对应成员。", "ImportMsgUtils_134", "fi-bcm-formplugin", new Object[0]);
    }

    public static String notExistStoMemBynumber() {
        return ResManager.loadKDString("根据编码在当前维度找不到对应存储成员。", "ImportMsgUtils_135", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Paired with notExistDefaultValueOfModel. Adding is refused when a default value already
     * exists for the current user, system and menu, and overriding is refused when none exists.
     */
    public static String existDefaultValueOfModel() {
        return ResManager.loadKDString("当前用户在当前体系与选择的功能菜单下已存在对应维度的默认值，不支持新增。", "ImportMsgUtils_136",
                "fi-bcm-formplugin", new Object[0]);
    }

    public static String notExistDefaultValueOfModel() {
        return ResManager.loadKDString("当前用户在当前体系与选择的功能菜单下不存在对应维度的默认值，不支持覆盖。", "ImportMsgUtils_137",
                "fi-bcm-formplugin", new Object[0]);
    }
    public static String noEqualOfLongnumberAndNum() {
        return ResManager.loadKDString("长编码中的编码与默认值编码不符。", "ImportMsgUtils_138",
                "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The five messages from here to noFindDataFromNum word how the merge flag (“是否参与合并”) relates
     * to the two data-source columns. The flag may not be empty. When it is on, the data source
     * must be “无” and the custom data source must be empty. When it is off, the custom data source
     * is required, and the column itself must be present once the parameter is on.
     */
    public static String notNullOfIsMerge() {
        return ResManager.loadKDString("“是否参与合并”不能为空。", "ImportMsgUtils_125",
                "fi-bcm-formplugin", new Object[0]);
    }

    public static String mustWuOfDataFromOpendIsMerge() {
        return ResManager.loadKDString("开启“是否参与合并”后，“数据来源于”必须选择“无”。", "ImportMsgUtils_126",
                "fi-bcm-formplugin", new Object[0]);
    }

    public static String notNullOfDataFromNum() {
        return ResManager.loadKDString("不参与合并时，“数据来源于（自定义）”不能为空。", "ImportMsgUtils_127",
                "fi-bcm-formplugin", new Object[0]);
    }

    public static String mustWuOfDataFromNumOpendIsMerge() {
        return ResManager.loadKDString("参与合并时，“数据来源于（自定义）”必须为空。", "ImportMsgUtils_129",
                "fi-bcm-formplugin", new Object[0]);
    }

    public static String noFindDataFromNum() {
        return ResManager.loadKDString("开启参数后，导入文件中未找到“数据来源于（自定义）”列。", "ImportMsgUtils_130",
                "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The leaf-only rule in the text applies to the adjustment and elimination entry menu and
     * excludes the organization dimension.
     */
    public static String notChoiseNonLeafNode() {
        return ResManager.loadKDString("调整抵销分录菜单非组织维度只能选择叶子节点。", "ImportMsgUtils_139",
                "fi-bcm-formplugin", new Object[0]);
    }

    public static String sceneOfCslNotValid() {
        return ResManager.loadKDString("系统中不存在导入的组织视图编码。", "ImportMsgUtils_140",
                "fi-bcm-formplugin", new Object[0]);
    }

    public static String notExtAssoDim(){
        return ResManager.loadKDString("关联维度编码不存在", "ImportMsgUtils_165", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The text requires the associated dimension and associated member to be set together;
     * notExtAssoDim and notExistMemberOfAssoMem cover each one being unknown.
     */
    public static String notNullAssoMem(){
        return ResManager.loadKDString("关联维度与关联成员未同步设置", "ImportMsgUtils_166", "fi-bcm-formplugin", new Object[0]);
    }

    public static String notExistMemberOfAssoMem(){
        return ResManager.loadKDString("关联成员不存在", "ImportMsgUtils_167", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The text gives the expected cell format as property-category code, a full-width colon, then
     * property-value code.
     */
    public static String formatErrorOfDpro(){
        return ResManager.loadKDString("自定义属性格式错误，请参考“自定义属性分类编码：自定义属性值编码”。", "ImportMsgUtils_168", "fi-bcm-formplugin", new Object[0]);
    }
    public static String notExistDpro(){
        return ResManager.loadKDString("自定义属性分类不存在", "ImportMsgUtils_169", "fi-bcm-formplugin", new Object[0]);
    }
    public static String notExistDproValue() {
        return ResManager.loadKDString("自定义属性值不存在", "ImportMsgUtils_170", "fi-bcm-formplugin", new Object[0]);
    }

    // 枚举项不存在。
    public static ErrorCode noEnumItemValid() {
        // Returns the code AbstractDimensionImport_19, the same code as specificModelFirst, with
        // the text of key ImportMsgUtils_141.
        return new ErrorCode("AbstractDimensionImport_19",
                ResManager.loadKDString("枚举项不存在", "ImportMsgUtils_141", "fi-bcm-formplugin", new Object[0]));
    }

    public static String noNumberOfEnumValue() {
        return ResManager.loadKDString("当前枚举值编码不能为空。", "ImportMsgUtils_142", "fi-bcm-formplugin", new Object[0]);
    }

    public static String noNameOfEnumValue() {
        return ResManager.loadKDString("当前枚举值名称不能为空。", "ImportMsgUtils_143", "fi-bcm-formplugin", new Object[0]);
    }

    public static String noParentNameOfEnumValue() {
        return ResManager.loadKDString("当前枚举值父级名称不存在。", "ImportMsgUtils_144", "fi-bcm-formplugin", new Object[0]);
    }

    public static String noParentNumberOfEnumValue() {
        return ResManager.loadKDString("当前枚举值父级编码不存在。", "ImportMsgUtils_145", "fi-bcm-formplugin", new Object[0]);
    }

    public static String noNumberOfEnumItem() {
        return ResManager.loadKDString("当前枚举项编码不能为空。", "ImportMsgUtils_146", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The digits-and-letters rule appears only in the text; this method performs no character
     * check.
     */
    public static String numberOfEnumValueNumber() {
        return ResManager.loadKDString("编码只能由数字和字母组成。", "ImportMsgUtils_147", "fi-bcm-formplugin", new Object[0]);
    }

    public static String noDatatypeOfEnumValue() {
        return ResManager.loadKDString("当前数据类型不能为空", "ImportMsgUtils_148", "fi-bcm-formplugin", new Object[0]);
    }

    public static String numberExistsOfEnumValue() {
        return ResManager.loadKDString("当前枚举值编码已存在", "ImportMsgUtils_149", "fi-bcm-formplugin", new Object[0]);
    }

    public static String nameExistsOfEnumValue() {
        return ResManager.loadKDString("当前枚举值名称已存在", "ImportMsgUtils_150", "fi-bcm-formplugin", new Object[0]);
    }

    public static String noExistsOfEnumValue() {
        return ResManager.loadKDString("当前枚举值不存在", "ImportMsgUtils_151", "fi-bcm-formplugin", new Object[0]);
    }

    public static String incorrectNumOfEnumItem() {
        return ResManager.loadKDString("当前枚举项编码与所选枚举项编码不一致。", "ImportMsgUtils_152", "fi-bcm-formplugin", new Object[0]);
    }

    public static String incorrectDtOfEnumItem() {
        return ResManager.loadKDString("当前枚举项数据类型与所选枚举项数据类型不一致。", "ImportMsgUtils_153", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The limit of 50 characters for an enumeration value code is stated only in the text;
     * checkLengthOfEnumValueName states 200 for the name.
     */
    public static String checkLengthOfEnumValueNum() {
        return ResManager.loadKDString("当前枚举值编码长度不能超过50。", "ImportMsgUtils_154", "fi-bcm-formplugin", new Object[0]);
    }

    public static String checkLengthOfEnumValueName() {
        return ResManager.loadKDString("当前枚举值名称长度不能超过200。", "ImportMsgUtils_155", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The text covers a parent change on an enumeration value that would close a loop; it carries
     * no path, unlike existMemberReferCircle.
     */
    public static String existCircleRefer() {
        return ResManager.loadKDString("当前枚举更新父级后将形成闭环。", "ImportMsgUtils_156", "fi-bcm-formplugin", new Object[0]);
    }

    public static String isNullOfPNameOfEnumValue() {
        return ResManager.loadKDString("当前枚举值父级名称不能为空。", "ImportMsgUtils_157", "fi-bcm-formplugin", new Object[0]);
    }

    public static String existSameNameOfEnumValue() {
        return ResManager.loadKDString("当前枚举值名称重复", "ImportMsgUtils_158", "fi-bcm-formplugin", new Object[0]);
    }

    public static String existSameNumberOfEnumValue() {
        return ResManager.loadKDString("当前枚举值编码重复", "ImportMsgUtils_159", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The text says the code of an existing enumeration value cannot be changed, even though the
     * method name speaks of name and number not matching.
     */
    public static String notMateNameAndNumberOfEnumValue() {
        return ResManager.loadKDString("当前枚举值的“编码”不能修改。", "ImportMsgUtils_160", "fi-bcm-formplugin", new Object[0]);
    }

    public static String notFoundEnumValue() {
        return ResManager.loadKDString("根据“编码”未找到对应的“枚举值”。", "ImportMsgUtils_161", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Two view checks: the system has no organization view at all, or notExistCslOfScene reports
     * the view named on the member as missing.
     */
    public static String noCslSchemeOfModel() {
        return ResManager.loadKDString("当前体系没有“组织视图”，无法设置“适用视图”属性。", "ImportMsgUtils_162", "fi-bcm-formplugin", new Object[0]);
    }

    public static String notExistCslOfScene() {
        return ResManager.loadKDString("当前成员设置的“适用视图”不存在。", "ImportMsgUtils_163", "fi-bcm-formplugin", new Object[0]);
    }

    public static String unableOverrideSysEnum(){
        return ResManager.loadKDString("拓展维预置枚举值的“名称”不能覆盖。", "ImportMsgUtils_164", "fi-bcm-formplugin", new Object[0]);
    }

    public static String haveDataOfExtMember(){
        return ResManager.loadKDString("该字段成员或其共享成员已有数据，不能修改关联多维成员。", "ImportMsgUtils_171", "fi-bcm-formplugin", new Object[0]);
    }
    /**
     * The six dimensions that cannot be associated are listed in the text itself, so changing that
     * set means changing this text and its translations.
     */
    public static String notAllowedAssoDim(){
        return ResManager.loadKDString("情景、财年、期间、过程、审计线索和币种维度不能被设为关联维度。", "ImportMsgUtils_172", "fi-bcm-formplugin", new Object[0]);
    }

    public static String notPermCslScheme() {
        return ResManager.loadKDString("当前组织视图无权。", "ImportMsgUtils_173", "fi-bcm-formplugin", new Object[0]);
    }
    public static String notExistBelongCslScheme() {
        return ResManager.loadKDString("所属组织视图编码不存在。", "ImportMsgUtils_174", "fi-bcm-formplugin", new Object[0]);
    }
    public static String notPermBelongCslScheme() {
        return ResManager.loadKDString("当前所属组织视图无权。", "ImportMsgUtils_175", "fi-bcm-formplugin", new Object[0]);
    }

    // 请先选择数据要导入的视图。
    public static ErrorCode noChoiseCslscheme() {
        // Returns the code AbstractDimensionImport_71, the same code as specificDimensionFirst,
        // with the text of key ImportMsgUtils_176.
        return new ErrorCode("AbstractDimensionImport_71",
                ResManager.loadKDString("请先选择数据要导入的视图。", "ImportMsgUtils_176", "fi-bcm-formplugin", new Object[0]));
    }
    public static String notCurrentCslScheme() {
        return ResManager.loadKDString("该成员的视图属性与选中的视图不一致。", "ImportMsgUtils_177", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Split by mode: this text refuses an add when the member's owning view differs from the
     * selected one, and notCurrentBelongCslSchemeUpdate refuses a change.
     */
    public static String notCurrentBelongCslSchemeAdd() {
        return ResManager.loadKDString("该成员的所属视图与选中视图不一致，不能新增。", "ImportMsgUtils_178", "fi-bcm-formplugin", new Object[0]);
    }
    public static String notCurrentBelongCslSchemeUpdate() {
        return ResManager.loadKDString("该成员的所属视图与选中视图不一致，不能修改。", "ImportMsgUtils_179", "fi-bcm-formplugin", new Object[0]);
    }
    public static String noneBelongSchemeOfMem() {
        return ResManager.loadKDString("该成员可选的所属视图为空，请联系管理员。", "ImportMsgUtils_180", "fi-bcm-formplugin", new Object[0]);
    }
    /**
     * The text points the user to the owning-view F7 selection on the member's edit page as the
     * list of allowed values.
     */
    public static String notSuitBelongScheme() {
        return ResManager.loadKDString("该成员的所属视图不在可选范围内，请参照该成员编辑页面所属视图F7可选范围进行填写。", "ImportMsgUtils_181", "fi-bcm-formplugin", new Object[0]);
    }
    public static String isNullOfCslScheme(){
        return ResManager.loadKDString("维度视图为空。", "ImportMsgUtils_182", "fi-bcm-formplugin", new Object[0]);
    }
    /**
     * Covers an empty view code, while isNullOfCslScheme covers an empty view.
     */
    public static String isNullOfCslSchemeNum(){
        return ResManager.loadKDString("维度视图编码为空。", "ImportMsgUtils_183", "fi-bcm-formplugin", new Object[0]);
    }


}
