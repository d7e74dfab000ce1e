/*
 * Edits one function button of a report toolbar. beforeBindData either loads an existing
 * bcm_report_funcbutton record, named by the id custom parameter, into the model, or for a new
 * button copies the form and toolbar keys from the parameters. Choosing a permission form refills
 * the permission item combo from a CSV resource, which is parsed once and kept serialized in the
 * page cache. The image field opens a picture selector whose result comes back through
 * closedCallBack. OK builds a FuncButtonDto, saves it through FuncButtonServiceHelper and returns
 * its id to the parent.
 */
package kd.fi.bcm.formplugin.report.easyworkbench;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.easyworkbench.dto.FuncButtonDto;
import kd.fi.bcm.formplugin.report.easyworkbench.service.FuncButtonServiceHelper;

public class WorkFuncButtonPlugin extends AbstractBaseFormPlugin {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, WorkFuncButtonPlugin.class);

    private static final String ID = "id";
    private static final String KEY = "key";
    private static final String NAME = "name";
    private static final String IS_GROUP = "isgroup";
    private static final String FORM_KEY = "formkey";
    private static final String PERM_FORM = "permform";
    private static final String PERM_ITEM = "permitem";
    private static final String IMG = "img";
    private static final String SHOW_BORDER = "showborder";
    private static final String TOOLBAR_KEY = "toolbarkey";

    private static final String IS_SYSTEM = "issystem";
    private static final String BTN_OK = "btnok";
    private static final String BTN_SELECT_PICTURE = "ide_pictureselector";

    /**
     * Classpath resource; each data row gives the entity in the third column, the permission item
     * in the fourth and an optional description in the fifth.
     */
    private static final String PERM_ITEM_LIST_CSV = "perm/permitemlist.csv";

    /**
     * Page cache key for the parsed CSV map in serialized form, so later permission form changes
     * on the same page reuse it instead of rereading the file.
     */
    private static final String PERM_ITEM_LIST_CACHE = "permItemListCache";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long id = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam(ID));
        // An id above zero means editing a stored button; otherwise the form creates a new one.
        if (id > 0) {
            DynamicObject funcButton = BusinessDataServiceHelper.loadSingle(id, "bcm_report_funcbutton");
            this.getModel().setValue(KEY, funcButton.getString(KEY));
            this.getModel().setValue(NAME, funcButton.get(NAME));
            this.getModel().setValue(IS_GROUP, funcButton.getBoolean(IS_GROUP));
            this.getModel().setValue(FORM_KEY, funcButton.getString(FORM_KEY));
            this.getModel().setValue(TOOLBAR_KEY, funcButton.getString(TOOLBAR_KEY));
            this.getModel().setValue(PERM_FORM, funcButton.getDynamicObject(PERM_FORM));
            this.getModel().setValue(PERM_ITEM, funcButton.getString(PERM_ITEM));
            this.getModel().setValue(IMG, funcButton.getString(IMG));
            this.getModel().setValue(SHOW_BORDER, funcButton.getBoolean(SHOW_BORDER));
            // Passing the stored item as the default fills the combo for the loaded permission
            // form and restores the saved selection; if the CSV lists no items for that form, the
            // item is cleared.
            this.setPermItem(funcButton.getDynamicObject(PERM_FORM), funcButton.getString(PERM_ITEM));
            // A system button keeps its key and group flag locked.
            if (funcButton.getBoolean(IS_SYSTEM)) {
                this.getView().setEnable(false, new String[]{KEY, IS_GROUP});
            }
        }else {
            // For a new button only the form and toolbar keys come from the parameters; OK passes
            // them to saveFuncButton along with the dto.
            String formKey = (String)this.getView().getFormShowParameter().getCustomParam(FORM_KEY);
            String toolbarKey = (String)this.getView().getFormShowParameter().getCustomParam(TOOLBAR_KEY);
            this.getModel().setValue(FORM_KEY,formKey);
            this.getModel().setValue(TOOLBAR_KEY,toolbarKey);

        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(new String[]{IMG, BTN_OK});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (PERM_FORM.equals(name)) {
            Object permFormValue = e.getChangeSet()[0].getNewValue();
            // A new permission form always clears the item selection, because null is passed as
            // the default whether or not the new form has items.
            this.setPermItem((DynamicObject)permFormValue, null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // A selector closed without return data leaves the image unchanged; otherwise the "value"
        // entry of the returned map becomes the img field.
        if (BTN_SELECT_PICTURE.equals(event.getActionId()) && event.getReturnData() != null) {
            Map<String, Object> map = (Map<String, Object>)event.getReturnData();
            this.getModel().setValue(IMG, map.get("value"));
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only KDBizException is caught: a business error from saving is shown as a notification,
        // and the dialog stays open because close is never reached.
        try {
            super.click(evt);
            String key = ((Control)evt.getSource()).getKey();
            switch (key) {
                case IMG:
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    fsp.setFormId(BTN_SELECT_PICTURE);
                    fsp.setCloseCallBack(new CloseCallBack(this, BTN_SELECT_PICTURE));
                    this.getView().showForm(fsp);
                    break;

                case BTN_OK:
                    long id = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam(ID));
                    String formKey = (String)this.getModel().getValue(FORM_KEY);
                    String toolbarKey = (String)this.getModel().getValue(TOOLBAR_KEY);
                    // The permission form is stored as its id string, or null when none is chosen.
                    String permForm = this.getModel().getValue(PERM_FORM) == null ? null : ((DynamicObject)this.getModel().getValue(PERM_FORM)).getString("id");
                    FuncButtonDto dto = new FuncButtonDto();
                    dto.setId(id);
                    dto.setKey((String)this.getModel().getValue(KEY));
                    dto.setName(this.getModel().getValue(NAME));
                    dto.setImg((String)this.getModel().getValue(IMG));
                    dto.setGroup((Boolean)this.getModel().getValue(IS_GROUP));
                    dto.setShowBorder((Boolean)this.getModel().getValue(SHOW_BORDER));
                    dto.setPermForm(permForm);
                    dto.setPermItem((String)this.getModel().getValue(PERM_ITEM));
                    FuncButtonServiceHelper.saveFuncButton(formKey, toolbarKey, dto);
                    // The parent receives dto.getId() as read after saveFuncButton has run.
                    this.getView().returnDataToParent(dto.getId());
                    this.getView().close();
                    break;
            }
        }
        catch (KDBizException ee) {
            this.getView().showErrorNotification(ee.getMessage());
        }
    }

    private void setPermItem(DynamicObject permForm, String defaultPermItem) {
        Map<String, List<Pair<String, String>>> cache = this.getOrInitPermCache();
        // With no permission form, or one whose id is empty, permItems is null and the combo is
        // emptied below.
        String permFormKey = permForm == null ? "" : permForm.getString("id");
        List<Pair<String, String>> permItems = StringUtils.isEmpty(permFormKey) ? null : cache.get(permFormKey);
        ComboEdit comboEdit = (ComboEdit)this.getControl(PERM_ITEM);
        if (permItems != null && !permItems.isEmpty()) {
            // A copy of the cached list is sorted by description with a Chinese-locale Collator,
            // so the cached order is untouched.
            Collator chineseCollator = Collator.getInstance(Locale.CHINESE);
            List<Pair<String, String>> sortedItems = new ArrayList<Pair<String, String>>(permItems);
            sortedItems.sort(Comparator.comparing(p -> p.p2,chineseCollator));
            List<ComboItem> comboItems = new ArrayList<ComboItem>(sortedItems.size());
            for (Pair<String, String> item : sortedItems) {
                // For example, item "view" with description "View" shows as "View(view)"; with an
                // empty description it shows just "view". The stored value is always the item
                // itself.
                String caption = StringUtils.isEmpty((CharSequence)item.p2) ? item.p1 : item.p2 + "(" + item.p1 + ")";
                comboItems.add(new ComboItem(new LocaleString(caption), item.p1));
            }
            comboEdit.setComboItems(comboItems);
            this.getModel().setValue(PERM_ITEM, defaultPermItem);
        }else {
            comboEdit.setComboItems(Collections.emptyList());
            this.getModel().setValue(PERM_ITEM, null);
        }
        // Refreshes the combo so its new item list and value are shown.
        this.getView().updateView(PERM_ITEM);
    }

    private Map<String, List<Pair<String, String>>> getOrInitPermCache() {
        String cacheStr = this.getPageCache().get(PERM_ITEM_LIST_CACHE);
        // A non-empty cached string is deserialized and returned without touching the CSV.
        if (StringUtils.isNotEmpty(cacheStr)) {
            return (Map<String, List<Pair<String, String>>>)ObjectSerialUtil.deSerializedBytes(cacheStr);
        }

        Map<String, List<Pair<String, String>>> cache = new LinkedHashMap<>();
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(PERM_ITEM_LIST_CSV)) {
            // A missing resource returns an empty map without caching it, so the next call looks
            // for the file again.
            if (in == null) {
                return cache;
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // the first line is the header
                String line = br.readLine();
                while ((line = br.readLine()) != null) {
                    if ((line = line.trim()).isEmpty()) continue;
                    // The limit of 5 keeps commas inside the description: "a,b,ent,item,x, y"
                    // gives columns[4] = "x, y"; rows with fewer than four columns are skipped.
                    String[] columns = line.split(",", 5);
                    if (columns.length < 4) continue;
                    String entity = columns[2].trim();
                    String permItem = columns[3].trim();
                    String desc = columns.length >= 5 ? columns[4].trim() : "";
                    if (StringUtils.isEmpty(entity) || StringUtils.isEmpty(permItem)) continue;
                    // Items are grouped per entity in file order; a repeated item for the same
                    // entity keeps its first description.
                    cache.computeIfAbsent(entity, k -> new ArrayList());
                    List<Pair<String, String>> list = cache.get(entity);
                    boolean exists = false;
                    for (Pair<String, String> pair : list) {
                        if (!permItem.equals(pair.p1)) continue;
                        exists = true;
                        break;
                    }
                    if (exists) continue;
                    list.add(Pair.onePair(permItem, desc));
                }
            }
        }
        catch (Exception ex) {
            // A read error is logged, and whatever rows were parsed before it are still cached
            // below.
            log.error(ex);
        }
        this.getPageCache().put(PERM_ITEM_LIST_CACHE, ObjectSerialUtil.toByteSerialized(cache));
        return cache;
    }
}
