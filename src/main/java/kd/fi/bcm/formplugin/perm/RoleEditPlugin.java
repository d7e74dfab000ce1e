package kd.fi.bcm.formplugin.perm;

import kd.bos.form.events.AfterDoOperationEventArgs;

/**
 * 合并报表角色编辑插件：角色保存后，把新分配和取消的功能权限记入功能权限日志
 */
public class RoleEditPlugin extends CommonRoleEditPlugin {

    /** The role edit page (the host's role form the plugin is registered on). */
    private static final String PAGE_NUMBER = "perm_role";

    @Override
    protected String getPageNumber() {
        return PAGE_NUMBER;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // beforeDoOperation cached the role's permissions; a saved role logs what it gained and lost since then
        if ("save".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            writePermLogs();
        }
    }
}
