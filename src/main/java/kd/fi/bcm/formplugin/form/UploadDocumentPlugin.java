/*
 * Backs two dialogs of the document area: one creates or renames a folder record in bcm_docmodel,
 * the other stores uploaded files or hyperlinks as document records under a folder. Opening
 * parameters (actionname, catalogid, KEY_MODEL_ID, isroot and the dimension values) set the form's
 * first state and later decide whether confirm adds, edits or uploads. An upload passes name
 * checks and then reaches saveUploadData, which holds a lock on the catalog id while it may delete
 * same-named records for overwrite, builds new records with consecutive sequence numbers and saves
 * them in one batch. Recipients chosen in the user picker are kept in the page cache, and sendMsg
 * reads them back after a successful upload. Permission classes and an operation log entry are
 * written after folder and upload saves.
 */
package kd.fi.bcm.formplugin.form;

import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.message.MessageBcmServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.DocumentUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Form plugin shared by the folder form and the upload form; click tells the two apart by the
 * entity id of the clicked control's view.
 */
public class UploadDocumentPlugin extends AbstractBaseFormPlugin {

    private static final String ADD_NEW = "addnew";

    private static final String CATALOG_ID = "catalogid";

    private static final String ATTACHMENT_PANEL = "attchment";

    private static final String DOC_ADD = "bcm_docmodel";

    private static final String DOC_UPLOAD = "bcm_doc_uploads";

    /**
     * Dimension fields whose member pickers allow only leaf members; entity is added separately
     * with the common picker type.
     */
    private static final Set<String> dimKeys = Sets.newHashSet(new String[] { "scenario", "year", "period" });

    private static final String FILE = "0";

    private static final String HYPERLINK = "2";

    private static final Log logger = LogFactory.getLog(UploadDocumentPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Builds the field-to-picker-type map, with scenario, year and period as LEAF and entity
        // as COMMON, before the single-member pickers are set up.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        ArrayList<String> keys = new ArrayList<>(dimKeys);
        asMapF7toType(keys, SingleF7TypeEnum.LEAF, map);
        map.put("entity", SingleF7TypeEnum.COMMON);
        this.initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers clicks for the buttons and for the user field, which opens the recipient
        // picker.
        this.addClickListeners("confirm", "cancel", "cover", "user");
        // The permission class picker is filtered by the model id the caller passed in.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit)this.getControl("permclass"),this.getFormCustomParam("KEY_MODEL_ID"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // assemModel fills name and description for an existing folder, then initModel copies the
        // dimension values. The type defaults to "0" (file), so the hyperlink field starts hidden
        // to match.
        this.assemModel();
        this.initModel();
        this.getModel().setValue("type", "0");
        this.getView().setVisible(Boolean.valueOf(false), new String[] { "hyperlink" });
        // The root folder cannot be renamed; only its permission class can be edited.
        if (isRoot())
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "name", "description" });
    }

    private boolean isRoot() {
        // Only a Boolean true counts as root. A missing parameter or any other value means not
        // root.
        Object isroot = getFormCustomParam("isroot");
        return (isroot != null && isroot.equals(Boolean.valueOf(true)));
    }

    private void initModel() {
        // Each dimension is copied only when the caller passed it, so a missing one keeps the form
        // default.
        Object scene = getFormCustomParam("scenario");
        if (scene != null)
            this.getModel().setValue("scenario", scene);
        Object year = getFormCustomParam("year");
        if (year != null)
            this.getModel().setValue("year", year);
        Object period = getFormCustomParam("period");
        if (period != null)
            this.getModel().setValue("period", period);
        Object entity = getFormCustomParam("entity");
        if (entity != null)
            this.getModel().setValue("entity", entity);
    }

    private QFilter getIdQfilter(long id) {
        return new QFilter("id", "=", Long.valueOf(id));
    }

    private void assemModel() {
        String actionName = (String)this.getView().getFormShowParameter().getCustomParam("actionname");
        // Runs only for edit; a new folder starts blank. catalogid arrives as a String and is
        // parsed, so a non-numeric value throws NumberFormatException.
        if (!"addnew".equals(actionName)) {
            long catalogid = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("catalogid"));
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_docmodel", "name,description",
                    new QFilter[] { getIdQfilter(catalogid) });
            // An id with no folder record is shown under the localized root name.
            if (dy != null) {
                this.getModel().setValue("name", dy.getString("name"));
                this.getModel().setValue("description", dy.getString("description"));
            } else {
                this.getModel().setValue("name", ResManager.loadKDString("根", "DocumentManagePlugin_40", "fi-bcm-formplugin", new Object[0]));
            }
            Long modelid = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            // The data entity takes the catalog id before the permission class for that id is
            // loaded into the model.
            getModel().getDataEntity().set("id",getView().getFormShowParameter().getCustomParam("catalogid"));
            PermClassEntityHelper.loadPermClass(getModel(), modelid, false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Clearing the recipient text drops the cached selection, so the picker next opens empty.
        if ("user".equals(name)) {
            Object user = this.getModel().getValue("user");
            if (user == null || StringUtils.isEmpty(user.toString())) {
                this.getView().getPageCache().remove("users");
            }
        }
        if ("sendmsg".equals(name)) {
            // The recipient field can be edited only while send-message is on.
            Boolean send = (Boolean)e.getChangeSet()[0].getNewValue();
            this.getView().setEnable(send, new String[] { "user" });
        }
        if ("type".equals(name)) {
            // Type "2" is a hyperlink, so the hyperlink field replaces the attachment panel; any
            // other type shows the panel.
            Object type = this.getModel().getValue("type");
            this.getView().setVisible(Boolean.valueOf(!"2".equals(type)), new String[] { "attchment" });
            this.getView().setVisible(Boolean.valueOf("2".equals(type)), new String[] { "hyperlink" });
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Both forms share this plugin, so the entity id of the clicked control's view chooses the
        // action.
        String entityId = ((Control)evt.getSource()).getView().getEntityId();
        String key = ((Control)evt.getSource()).getKey();
        if ("confirm".equals(key)) {
            switch (entityId) {
                case "bcm_docmodel":
                    // The root has no folder record to save. Only its permission class is stored
                    // under id 0, a log entry is written, and 0 is returned to the parent.
                    if (isRoot()) {
                        PermClassEntityHelper.savePermClass(getModel(), getModel().getDataEntity().getDataEntityType().getName(), 0L, getFormCustomParam("KEY_MODEL_ID"),OperationStatus.EDIT);
                        String opName = ResManager.loadKDString("编辑文件夹","UploadDocumentPlugin_5", "fi-bcm-formplugin", new Object[0]);
                        OperationLogUtil.writeOperationLog(opName, ResManager.loadKDString("根文件夹编辑成功","UploadDocumentPlugin_19", "fi-bcm-formplugin", new Object[0]), Long.valueOf(getModelId()), "bcm_docmodel");
                        getView().returnDataToParent(Long.valueOf(0L));
                        this.getView().close();
                        break;
                    }
                    handleDocAdd();
                    break;
                case "bcm_doc_uploads":
                    handleDocUpload();
                    break;
            }
        } else if ("cancel".equals(key)) {
            this.getView().close();
        } else if ("user".equals(key)) {
            // Opens the recipient picker modally with the previous selection from the page cache;
            // the result comes back through closedCallBack under the action id user.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_docuser");
            showParameter.setCustomParam("users", this.getView().getPageCache().get("users"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "user"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("user".equals(key)) {
            // The picker returns a pair: p1 maps a type to ids and p2 maps a type to display
            // names, keyed by bos_user and bos_usergroup. Closing without a choice returns null
            // and leaves the state unchanged.
            Pair<Map<String, List<Long>>, Map<String, List<String>>> returnData = (Pair)closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            Map<String, List<Long>> type2ids = (Map)returnData.p1;
            Map<String, List<String>> type2Names = (Map)returnData.p2;
            String boseUser = "";
            String boseGroup = "";
            List<Long> userIds = new ArrayList<>();
            if (type2Names.containsKey("bos_user")) {
                boseUser = String.join(";", type2Names.get("bos_user"));
                userIds.addAll(type2ids.get("bos_user"));
            }
            if (type2Names.containsKey("bos_usergroup")) {
                boseGroup = String.join(";", type2Names.get("bos_usergroup"));
                // Group choices are expanded to their member user ids, so the recipient list holds
                // users from both sources. A user who is in a picked group and also picked
                // directly appears twice.
                DynamicObjectCollection users = UserDistributeServiceHelper.queryAllUsersByGroupIds(type2ids.get("bos_usergroup"));
                List<Long> ids = users.stream().map(user -> Long.valueOf(user.getLong("user"))).collect(Collectors.toList());
                userIds.addAll(ids);
            }
            // Group names come first, with no separator before the user names; for example, groups
            // "A;B" and user "C" give "A;BC".
            this.getModel().setValue("user", boseGroup + boseUser);
            // users keeps the raw selection for reopening the picker; userId, userName and
            // groupname are what sendMsg reads after an upload.
            this.getPageCache().put("users", ObjectSerialUtil.toByteSerialized(type2ids));
            this.getPageCache().put("userId", ObjectSerialUtil.toByteSerialized(userIds));
            this.getPageCache().put("userName", boseUser);
            this.getPageCache().put("groupname", boseGroup);
        }
    }

    /**
     * Saves a new folder or renames an existing one after the name checks, writes its permission
     * class and a log entry, returns the folder id to the parent and closes.
     */
    private void handleDocAdd() {
        String name = String.valueOf(this.getModel().getValue("name"));
        if (StringUtils.isEmpty(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("文件夹名称不能为空。","UploadDocumentPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String actionName = (String)this.getView().getFormShowParameter().getCustomParam("actionname");
        // checkExist also refuses the localized root name.
        if (checkExist(name, actionName)) {
            this.getView().showTipNotification(ResManager.loadKDString("文件夹名称已存在，不能重复。","UploadDocumentPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // For a new folder catalogid is the parent; for an edit it is the folder itself.
        long catalogid = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("catalogid"));
        String editName = "";
        OperationStatus status;
        DynamicObject document;
        if ("addnew".equals(actionName)) {
            // A new folder gets its id, model, type 1 and parent link from assemForAdd before the
            // base info is filled.
            document = BusinessDataServiceHelper.newDynamicObject("bcm_docmodel");
            assemForAdd(document);
            DimensionServiceHelper.initObject4BaseInfo(document);
            status = OperationStatus.ADDNEW;
        } else {
            status = OperationStatus.EDIT;
            document = BusinessDataServiceHelper.loadSingle(Long.valueOf(catalogid), "bcm_docmodel");
            // editName holds old->new for the log; for example, renaming Q1 to Q2 gives "Q1->Q2".
            editName = document.getString("name");
            document.set("name", this.getModel().getValue("name"));
            document.set("description", this.getModel().getValue("description"));
            editName = editName + "->" + this.getModel().getValue("name");
            RequestContext tx = RequestContext.get();
            // Modify time is the current local time in the server's default zone. The modifier is
            // a bos_user object that holds only the current user id.
            LocalDateTime localDateTime = LocalDateTime.now();
            ZoneId zone = ZoneId.systemDefault();
            Instant instant = localDateTime.atZone(zone).toInstant();
            Date createTime = Date.from(instant);
            document.set("modifytime", createTime);
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", tx.getUserId());
            document.set("modifier", user);
        }
        // The folder is written first, so its id exists when the permission class is stored
        // against it with ADDNEW or EDIT.
        BusinessDataWriter.save(document.getDataEntityType(), new Object[] { document });
        PermClassEntityHelper.savePermClass(this.getModel(), this.getModel().getDataEntity().getDataEntityType().getName(), Long.valueOf(document.getLong("id")), this.getFormCustomParam("KEY_MODEL_ID"), status);
        if (document != null) {
            String opName = "";
            String opDescribe = "";
            if ("addnew".equals(actionName)) {
                opName = ResManager.loadKDString("创建文件夹","UploadDocumentPlugin_3", "fi-bcm-formplugin", new Object[0]);
                opDescribe = String.format(ResManager.loadKDString("%s 文件夹创建成功","UploadDocumentPlugin_4", "fi-bcm-formplugin", new Object[0]),
                        document.getLocaleString("name").toString());
            } else {
                opName = ResManager.loadKDString("编辑文件夹","UploadDocumentPlugin_5", "fi-bcm-formplugin", new Object[0]);
                opDescribe = String.format(ResManager.loadKDString("%s 文件夹编辑成功","UploadDocumentPlugin_6", "fi-bcm-formplugin", new Object[0]), editName);
            }
            Long modelId =(Long)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            OperationLogUtil.writeOperationLog(opName, opDescribe, modelId, "bcm_docmodel");
        }
        // The parent receives the folder id for both add and edit.
        this.getView().returnDataToParent(Long.valueOf(document.getLong("id")));
        this.getView().close();
    }

    /**
     * Returns true when the name would clash. The localized root name always clashes; otherwise
     * any folder (type 1) of the same model with that name counts, wherever it sits in the tree.
     * On edit the folder's own id is excluded, so keeping the same name passes.
     */
    private boolean checkExist(String name, String actionName) {
        if (name.equals(ResManager.getLocaleString("根", "UploadDocumentPlugin_7", "fi-bcm-formplugin").toString())) {
            return true;
        }
        long catalogid = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("catalogid"));
        Long modelid = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        QFilter qf = (new QFilter("model", "=", modelid)).and("name", "=", name)
                .and("type", "=", "1");
        if (!"addnew".equals(actionName))
            qf.and("id", "not in", Long.valueOf(catalogid));
        DynamicObjectCollection load = QueryServiceHelper.query("bcm_docmodel", "id,name", new QFilter[] { qf });
        if (CollectionUtils.isEmpty(load))
            return false;
        return true;
    }

    /**
     * Collects the items to upload, either one built from the form for a hyperlink or the
     * attachment panel's entries for files. It checks each name and passes the list to
     * saveUploadData.
     */
    private void handleDocUpload() {
        Object type = this.getModel().getValue("type");
        List<Map<String, Object>> attachmentData = new ArrayList<>(10);
        if ("2".equals(type)) {
            // The hyperlink entry carries only the keys the later steps read, name and address.
            Object name = this.getModel().getValue("name");
            Object address = this.getModel().getValue("address");
            Map<String, Object> attachment = new HashMap<>(10);
            attachment.put("name", name);
            attachment.put("address", address);
            attachmentData.add(attachment);
        } else {
            Control attachmentControl = this.getView().getControl("attchment");
            AttachmentPanel panel = (AttachmentPanel)attachmentControl;
            attachmentData = panel.getAttachmentData();
        }
        // An empty list, for example when no file was added to the panel, stops with a tip.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(attachmentData)) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传文件。","UploadDocumentPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        for (Map<String, Object> attachmentMap : attachmentData) {
            String name = String.valueOf(attachmentMap.get("name"));
            if (!"2".equals(type)) {
                // The extension is the text after the last dot, and a name without a dot is taken
                // whole: "notes" gives "notes". Any extension contained in the text "log", such as
                // "log", is refused.
                String[] split = name.split("\\.");
                String extend = split[split.length - 1];
                if ("log".contains(extend)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("不支持上传扩展名为“%s”的文件。","UploadDocumentPlugin_9", "fi-bcm-formplugin", new Object[0]), extend));
                    return;
                }
            }
            // The limit counts UTF-16 chars, so a 129-char name is refused. The first item that
            // fails a check stops the whole batch.
            if (name.toCharArray().length > 128) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("文件名“%s”长度超过最大字符限制。","UploadDocumentPlugin_10", "fi-bcm-formplugin", new Object[0]), name));
                return;
            }
        }
        saveUploadData(attachmentData, type);
    }

    /**
     * Returns true, after showing a tip, when the batch must not be saved: a name repeats within
     * the batch, or matching records already exist. Records match by model, name, type (2 for
     * hyperlink, 0 otherwise), folder and, when dimension values are set, the dims text. With
     * isCover, a non-admin is checked only against records they cannot write, so only those block
     * an overwrite.
     */
    private boolean checkFileExist(List<Map<String, Object>> attachmentData, boolean isCover, Object type) {
        List<String> names = attachmentData.stream().map(v -> String.valueOf(v.get("name"))).collect(Collectors.toList());
        long count = names.stream().distinct().count();
        // For example, names a, b, a give 2 distinct out of 3, so the batch repeats.
        boolean isRepeat = (count < names.size());
        if (isRepeat) {
            this.getView().showTipNotification(ResManager.loadKDString("上传的文件中存在重复文件，请删除重复文件再上传。","UploadDocumentPlugin_11", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        Long modelid = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Admin means the current user has root permission on the model. When overwriting, admins
        // are never blocked by existing records.
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelid));
        String qfType = "2".equals(type) ? "2" : "0";
        QFilter qf = (new QFilter("model", "=", modelid)).and("name", "in", names).and("type", "=", qfType);
        if (!admin && isCover)
            qf.and("id", "in", DocumentUtils.getPermIds(modelid, DataTypeEnum.NO, DataTypeEnum.READ));
        long catalogid = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("catalogid"));
        // The parent filter is added for any non-zero catalog. For catalog 0 it is added only when
        // a record with id 0 exists; otherwise the query covers the whole model.
        if (!"0".equals(String.valueOf(catalogid)) || QueryServiceHelper.exists("bcm_docmodel", Long.valueOf(catalogid)))
            qf.and("parentid", "=", Long.valueOf(catalogid));
        // getDimFilterBuffer gives the dimension text of the current form. When it is empty, dims
        // is not filtered.
        StringBuffer dimFilterBuffer = DocumentUtils.getDimFilterBuffer(this.getModel());
        boolean hasDimFilter = (dimFilterBuffer.length() > 0);
        if (hasDimFilter)
            qf.and("dims", "=", dimFilterBuffer.toString());
        DynamicObjectCollection load = QueryServiceHelper.query("bcm_docmodel", "id,name", new QFilter[] { qf });
        // No match means no clash. A null result falls through and also returns false.
        if (load != null && load.size() == 0)
            return false;
        if (load != null) {
            String nameList = load.stream().map(v -> v.getString("name")).distinct().collect(Collectors.joining(","));
            // Each listed name belongs to a record this user cannot overwrite.
            if (!admin && isCover) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”存在无权限或只读权限的文件，不允许覆盖。","UploadDocumentPlugin_12", "fi-bcm-formplugin", new Object[0]), nameList));
                return true;
            }
            // Without overwrite, any existing record blocks the upload. An admin who overwrites
            // falls through and gets false.
            if (!isCover) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("文件“%s”已存在。","UploadDocumentPlugin_13", "fi-bcm-formplugin", new Object[0]), nameList));
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one bcm_docmodel record per item under the catalog and saves them in one batch. It
     * then stores permission classes, notifies the chosen recipients, writes a log entry and
     * returns true to the parent. The list must not be empty, which handleDocUpload ensures,
     * because the batch save takes the entity type from the first record.
     */
    protected void saveUploadData(List<Map<String, Object>> attachmentData, Object type) {
        boolean cover = this.getModel().getDataEntity().getBoolean("cover");
        // Without cover, the existence check runs once for the whole batch. With cover, it runs
        // inside the lock before any document is deleted.
        if (!cover &&
                checkFileExist(attachmentData, cover, type))
            return;
        Long modelid = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // One slot per item, filled in order by the loop below.
        DynamicObject[] documents = new DynamicObject[attachmentData.size()];
        // The same dims text is used to match records for overwrite and is stored on every new
        // record.
        StringBuffer dimFilterBuffer = DocumentUtils.getDimFilterBuffer(this.getModel());
        boolean hasDimFilter = (dimFilterBuffer.length() > 0);
        int i = 0;
        long catalogid = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("catalogid"));
        // Uploads into one catalog are serialized by a lock named after the catalog id. If the
        // lock is not obtained within 3000 ms, the upload stops with a tip.
        try (DLock lock = DLock.create(catalogid + "")) {
            if (lock.tryLock(3000L)) {
                try {
                    DynamicObject parent = null;
                    // A non-zero catalog must still exist once the lock is held; catalog 0 needs
                    // no record.
                    if (!"0".equals(String.valueOf(catalogid))) {
                        parent = QueryServiceHelper.queryOne("bcm_docmodel", "id,level", (getIdQfilter(catalogid)).toArray());
                        if (parent == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("目录不存在。","UploadDocumentPlugin_18", "fi-bcm-formplugin", new Object[0]));
                            return;
                        }
                    }
                    // parentIndex is the next free sequence number. For example, a highest fseq of
                    // 5 gives 6, so a batch of three gets 6, 7 and 8.
                    int parentIndex = getLastIndex(parent);
                    int level;
                    // Items in catalog 0 sit at level 1; anywhere else they sit one level below
                    // the parent.
                    if ("0".equals(String.valueOf(catalogid))) {
                        level = 1;
                    } else {
                        level = parent.getInt("level") + 1;
                    }
                    // A clash found here returns before any deletion, and the finally block
                    // releases the lock.
                    if (cover && checkFileExist(attachmentData, cover, type))
                        return;
                    for (Map<String, Object> attachment : attachmentData) {
                        if (cover) {
                            // For overwrite, the lookup finds records with the same name, type,
                            // folder and dims. Non-admins exclude ids they may only read or cannot
                            // access, so only writable records are deleted.
                            boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelid));
                            String typeQf = "2".equals(type) ? "2" : "0";
                            QFilter qf = (new QFilter("model", "=", modelid)).and("name", "=", attachment.get("name")).and("type", "=", typeQf);
                            if (!admin)
                                qf.and("id", "not in", DocumentUtils.getPermIds(modelid, DataTypeEnum.NO, DataTypeEnum.READ));
                            // parent is null only for catalog 0, so both branches filter on the
                            // catalog id.
                            if (parent != null)
                                qf.and("parentid", "=", Long.valueOf(parent.getLong("id")));
                            else
                                qf.and("parentid", "=", Long.valueOf(catalogid));
                            if (hasDimFilter)
                                qf.and("dims", "=", dimFilterBuffer.toString());
                            DynamicObjectCollection load = QueryServiceHelper.query("bcm_docmodel", "id,model,name,dims", new QFilter[] { qf });
                            if (CollectionUtils.isNotEmpty(load)) {

                                for (DynamicObject dynamicObject : load){
                                    String dims = dynamicObject.getString("dims");
                                    // Without a dimension filter the query matches any dims, so
                                    // this test deletes only records with empty dims. With a
                                    // filter the query already matched the dims text, so non-empty
                                    // dims is enough.
                                    if ((hasDimFilter && StringUtils.isNotEmpty(dims)) || (!hasDimFilter && StringUtils.isEmpty(dims)) )
                                        BusinessDataWriter.delete("bcm_docmodel", new QFilter[] { new QFilter("id", "=", Long.valueOf(dynamicObject.getLong("id"))) });
                                }

                            } else if (checkFileExist(attachmentData, cover, type)) {
                                // No deletable record matched this name, so the batch check ran
                                // again, and a protected record with that name stops the upload
                                // here.
                                return;
                            }
                        }
                        // Each record gets a fresh global id, which also forms its number (doc
                        // plus id), the next sequence number and the catalog as its parentid.
                        DynamicObject document = BusinessDataServiceHelper.newDynamicObject("bcm_docmodel");
                        long id = DBServiceHelper.genGlobalLongId();
                        document.set("id", Long.valueOf(id));
                        document.set("dims", dimFilterBuffer.toString());
                        document.set("number", "doc" + id);
                        document.set("fseq", Integer.valueOf(parentIndex++));
                        document.set("level", Integer.valueOf(level));
                        document.set("parentid", Long.valueOf(catalogid));
                        // A hyperlink stores its address as url with type 2; a file is moved to
                        // the file service and stored with type 0.
                        if ("2".equals(type)) {
                            assemForHyperLink(document, attachment);
                        } else {
                            assemForUpload(document, attachment);
                        }
                        DimensionServiceHelper.initObject4BaseInfo(document);
                        documents[i] = document;
                        i++;
                    }
                    // All records are saved in one call. documents is full at this point because
                    // every item passed through the loop.
                    BusinessDataWriter.save(documents[0].getDataEntityType(), documents);
                } catch (Throwable e) {
                    // Any failure is logged and shown as an upload error, and nothing after the
                    // lock block runs.
                    logger.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
                    this.getView().showErrorNotification(ResManager.loadKDString("文档上传失败。","UploadDocumentPlugin_20", "fi-bcm-formplugin", new Object[0]));
                    return;
                } finally {
                    // Unlocking here, before try-with-resources closes the lock, frees the catalog
                    // on every path out of the inner try.
                    lock.unlock();
                }
            } else {
                // The lock was not obtained within the wait because another upload holds this
                // catalog.
                this.getView().showTipNotification(ResManager.loadKDString("目录正在上传文件，请稍后再试。","UploadDocumentPlugin_21", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // Permission classes are stored for each record only after the batch save, using the
        // form's permission class and ADDNEW.
        for (DynamicObject document : documents)
            PermClassEntityHelper.savePermClass(this.getModel(), "bcm_docmodel", Long.valueOf(document.getLong("id")), this.getFormCustomParam("KEY_MODEL_ID"), OperationStatus.ADDNEW);
        List<String> names = Arrays.<DynamicObject>stream(documents).map(e -> e.getString("name")).collect(Collectors.toList());
        // The joined names, for example "a.pdf;b.pdf", go into both the message and the log.
        if (names.size() > 0) {
            String name = String.join(";", names);
            sendMsg(name);
            String opName = ResManager.loadKDString("文档上传","UploadDocumentPlugin_14", "fi-bcm-formplugin", new Object[0]);
            String opDescribe = String.format(ResManager.loadKDString("%s 文档上传成功","UploadDocumentPlugin_15", "fi-bcm-formplugin", new Object[0]), name);
            OperationLogUtil.writeOperationLog(opName, opDescribe, modelid, "bcm_docmodel");
            this.getView().returnDataToParent(Boolean.valueOf(true));
        }
        this.getView().close();
    }

    /**
     * Sends a system message about the uploaded names to the recipients from the user picker.
     * Nothing is sent when no picker result was cached or the expanded recipient list is empty.
     * The content names the groups, the users and the uploaded files.
     */
    protected void sendMsg(String msg) {
        if (this.getPageCache().get("userId") == null)
            return;
        List<Long> userIds = (List<Long>)ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("userId"));
        String userName = this.getPageCache().get("userName");
        String groupName = this.getPageCache().get("groupname");
        String content = String.format(ResManager.loadKDString("用户组：%1s，用户：%2s，上传了“%3s”名称的文件。","UploadDocumentPlugin_16", "fi-bcm-formplugin", new Object[0]), groupName, userName, msg);
        if (userIds.size() > 0)
            MessageBcmServiceHelper.sendSystemMessage(ResManager.loadKDString("文档上传成功。","UploadDocumentPlugin_17", "fi-bcm-formplugin", new Object[0]), content, userIds, null);
    }

    /**
     * Fills a new folder record: a fresh global id, name and description from the form, the model,
     * type 1, number doc plus id, and its place in the tree through relateToParent.
     */
    private void assemForAdd(DynamicObject document) {
        long id = DBServiceHelper.genGlobalLongId();
        document.set("id", Long.valueOf(id));
        document.set("name", this.getModel().getValue("name"));
        document.set("description", this.getModel().getValue("description"));
        Long modelid = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        document.set("model", modelid);
        document.set("type", Byte.valueOf((byte)1));
        document.set("number", "doc" + id);
        relateToParent(document);
    }

    /**
     * Moves the panel's temporary file into the file service under the record's id and name,
     * stores the returned url, and writes a matching bos_attachment row. The record id must
     * already be set, as saveUploadData does before calling this.
     */
    private void assemForUpload(DynamicObject document, Map<String, Object> attachment) {
        String tempUrl = String.valueOf(attachment.get("url"));
        String name = String.valueOf(attachment.get("name"));
        String url = AttachmentServiceHelper.saveTempToFileService(tempUrl, "bcm", "bcm_docmodel",
                Long.valueOf(document.getLong("id")), name);
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_docmodel");
        dy.set("createtime", TimeServiceHelper.now());
        document.set("name", name);
        Long modelid = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        document.set("model", modelid);
        document.set("url", url);
        document.set("description", attachment.get("description"));
        document.set("type", Byte.valueOf((byte)0));
        saveAttachmentData(attachment, document.get("id"), url);
    }

    /**
     * Writes a bos_attachment row that links the stored file url to the document id, copying uid,
     * size, creator and dates from the panel entry.
     */
    private void saveAttachmentData(Map<String, Object> attachment, Object id, String url) {
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        dynObj.set("fBillType", "bcm_document");
        dynObj.set("fnumber", attachment.get("uid"));
        dynObj.set("fInterID", id);
        dynObj.set("fFileId", url);
        Object name = attachment.get("name");
        dynObj.set("fAttachmentName", name);
        String extname = "";
        if (name != null) {
            String nameStr = name.toString();
            if (StringUtils.isNotEmpty(nameStr)) {
                // The extension is the text after the last dot; for example, "a.b.pdf" gives
                // "pdf". A name with no dot, or a null or empty name, leaves it empty.
                int lastIndexOf = nameStr.lastIndexOf(".");
                if (lastIndexOf != -1)
                    extname = nameStr.substring(lastIndexOf + 1, nameStr.length());
            }
        }
        dynObj.set("fExtName", extname);
        dynObj.set("fAttachmentSize", attachment.get("size"));
        dynObj.set("FBillStatus", "A");
        dynObj.set("fCreateMen_Id", attachment.get("creator"));
        dynObj.set("fCreateTime", attachment.get("createdate"));
        dynObj.set("fModifyMen_Id", attachment.get("creator"));
        dynObj.set("fModifyTime", attachment.get("lastModified"));
        dynObj.set("fattachmentpanel", "attachmentpanelap");
        SaveServiceHelper.save(new DynamicObject[] { dynObj });
    }

    /**
     * Fills a hyperlink record: the address goes into url and type is 2, and no file is stored.
     */
    private void assemForHyperLink(DynamicObject document, Map<String, Object> attachment) {
        String address = String.valueOf(attachment.get("address"));
        String name = String.valueOf(attachment.get("name"));
        document.set("name", name);
        Long modelid = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        document.set("model", modelid);
        document.set("url", address);
        document.set("description", attachment.get("description"));
        document.set("type", Byte.valueOf((byte)2));
    }

    /**
     * Places a new folder under catalogid. Catalog 0 means level 1 and parentid 0; otherwise the
     * folder takes the parent's level plus one and the parent's id. fseq is the next free index
     * among the parent's children.
     */
    private void relateToParent(DynamicObject document) {
        long catalogid = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("catalogid"));
        DynamicObject parent = null;
        if ("0".equals(String.valueOf(catalogid))) {
            document.set("level", Integer.valueOf(1));
            document.set("parentid", Integer.valueOf(0));
        } else {
            parent = QueryServiceHelper.queryOne("bcm_docmodel", "id,level", (getIdQfilter(catalogid)).toArray());
            document.set("level", Long.valueOf(parent.getLong("level") + 1L));
            document.set("parentid", Long.valueOf(parent.getLong("id")));
        }
        int parentIndex = getLastIndex(parent);
        document.set("fseq", Integer.valueOf(parentIndex));
    }

    /**
     * Returns one more than the highest fseq among the parent's children in the model, or among
     * records with parentid 0 when parent is null, and 1 when there are none. For example,
     * children with fseq 1, 2 and 4 give 5.
     */
    protected int getLastIndex(DynamicObject parent) {
        Long modelid = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        DynamicObjectCollection docs = null;
        if (null != parent) {
            // Sorting by fseq descending with a limit of 1 fetches only the child with the highest
            // sequence.
            docs = QueryServiceHelper.query("bcm_docmodel", "id,name,fseq", new QFilter[] {
                    new QFilter("parentid", "=", Long.valueOf(parent.getLong("id"))),
                    new QFilter("model", "=", modelid) }, "fseq DESC", 1);
        } else {
            docs = QueryServiceHelper.query("bcm_docmodel", "id,name,fseq", new QFilter[] { new QFilter("parentid", "=", Integer.valueOf(0)),
                    new QFilter("model", "=", modelid) }, "fseq DESC", 1);
        }
        if (CollectionUtils.isEmpty(docs)) {
            return 1;
        }
        return docs.get(0).getInt("fseq") + 1;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getResult() == MessageBoxResult.Yes &&
                "btn_confirm".equals(evt.getCallBackId())) {
            Control attachmentControl = this.getView().getControl("attchment");
            AttachmentPanel panel = (AttachmentPanel)attachmentControl;
            panel.getAttachmentData();
        }
    }
}
