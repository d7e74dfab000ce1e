/*
 * Lays out the function buttons of a chosen menu form across three flex panels: enabled top-level
 * buttons, the enabled children of the selected top-level button, and a store panel that lists
 * every button. The working layout is a serialized list of top-level FuncButtonDto objects, each
 * holding its children, kept in the page cache under "buttons". Drops, clicks and edit-form
 * results change that list and rebuild the panels from it. Only save writes it through
 * FuncButtonServiceHelper. Selections live in page-cache entries "bcm1" and "bcm3" as composite
 * keys of the form "bcm<pane>_<buttonKey>". A "hasChanged" flag marks unsaved moves.
 */
package kd.fi.bcm.formplugin.report.easyworkbench;

import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.report.easyworkbench.dto.FuncButtonDto;
import kd.fi.bcm.formplugin.report.easyworkbench.service.FuncButtonServiceHelper;

public class WorkFuncButtonLayoutPlugin extends AbstractBaseFormPlugin implements DynamicPage {

	private static final String CMB_MENU = "cmb_menu";
	private static final String TOOL_BAR = "tool_bar";
	private static final String BTN_SAVE = "btn_save";
	private static final String BTN_RESET = "btn_reset";
	private static final String BTN_ADD = "btn_add";
	private static final String BTN_EDIT = "btn_edit";
	private static final String BTN_DELETE = "btn_delete";
	private static final String PANEL_BTN1 = "panel_btn1";
	private static final String PANEL_BTN2 = "panel_btn2";
	private static final String PANEL_BTN_STORE = "panel_btn_store";
	/**
	 * Page-cache key set to "1" after each drag-and-drop move, and removed by save, reset or a
	 * confirmed menu switch; funcMenuChange asks for confirmation only while it is "1".
	 */
	private static final String HAS_CHANGED = "hasChanged";
	/**
	 * Page-cache key for the serialized working list of top-level buttons and their children;
	 * every panel refresh with fromCache true, and every drop, edit and delete, reads and rewrites
	 * this entry.
	 */
	private static final String CACHE_BUTTONS = "buttons";

	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// When the caller passes a formKey, the menu combo is fixed to it and disabled, so the
		// layout can only be edited for that form; save also uses this parameter to decide whether
		// to return to the parent.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (params.containsKey("formKey")) {
			this.getModel().setValue(CMB_MENU, params.get("formKey"));
			this.getView().setEnable(false, CMB_MENU);
		}

		// The first build loads from the service rather than the cache, and refreshBtnStore seeds
		// CACHE_BUTTONS when it finds no list.
		refreshFuncButton(false);
		// All three panels accept drops so that moveFuncButton can receive a panel key as the drop
		// target, not only a button key.
		this.getControl(PANEL_BTN1).setDroppable(true);
		this.getControl(PANEL_BTN2).setDroppable(true);
		this.getControl(PANEL_BTN_STORE).setDroppable(true);
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String propertyName = e.getProperty().getName();
		if (CMB_MENU.equals(propertyName)) {
			funcMenuChange();
		}
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(TOOL_BAR);
		this.addClickListeners(BTN_SAVE, BTN_RESET, BTN_ADD, BTN_EDIT, BTN_DELETE);
	}

	/**
	 * Dynamic button panels are built with keys starting "bcm" and have no static control behind
	 * them. Supplying a draggable, droppable Button with this plugin as click listener is what
	 * makes their clicks reach click() and their drags raise the "drop" custom event.
	 */
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
		if (ctrlKey.startsWith("bcm")) {
			Button button = new Button();
			button.setKey(ctrlKey);
			button.setView(this.getView());
			button.setModel(this.getModel());
			button.setDraggable(true);
			button.setDroppable(true);
			button.addClickListener(this);

			e.setControl(button);
		}
	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Only toolbar items whose key starts with "bcm0_" are handled; stripping that prefix
		// gives the stored button key, so a click just shows the button's name as a preview.
		if (evt.getItemKey().startsWith("bcm0_")) {
			String formKey = (String) this.getModel().getValue(CMB_MENU);
			String toolbarKey = getToolBarKey(formKey);
			String key = evt.getItemKey().substring("bcm0_".length());
			FuncButtonDto funcButtonDto = FuncButtonServiceHelper.getFuncButton(formKey, toolbarKey, key);
			if (funcButtonDto != null) {
				this.getView().showSuccessNotification(funcButtonDto.getName().toString());
			}
		}
	}

	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Fixed buttons map to their actions. Every other key comes from a dynamic panel and goes
		// to handleDynamicButtonClick, which ignores keys it does not recognise.
		switch (key) {
		case BTN_SAVE:
			save();
			break;
		case BTN_RESET:
			resetLayout();
			break;
		case BTN_ADD:
			showEditForm(true);
			break;
		case BTN_EDIT:
			showEditForm(false);
			break;
		case BTN_DELETE:
			deleteFuncButton();
			break;
		default:
			handleDynamicButtonClick(key);
			break;
		}
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		// Null return data means the edit form was closed without saving, so neither the cache nor
		// the panels change.
		Object data = e.getReturnData();
		if (data == null) {
			return;
		}

		if ("bcm_report_funcbutton".equals(e.getActionId())) {
			// The edit form returns the saved button id. The fresh record is merged into the
			// cached list so unsaved layout moves survive: a matching top-level entry or child
			// entry is updated in place; otherwise the record is appended as a new top-level
			// button.
			long id = LongUtil.toLong(data);
			FuncButtonDto dbButton = FuncButtonServiceHelper.getFuncButtonById(id);
			if (dbButton != null) {
				String buttonsCache = this.getPageCache().get(CACHE_BUTTONS);
				List<FuncButtonDto> cachedButtons;
				if (StringUtils.isNotEmpty(buttonsCache)) {
					cachedButtons = (List<FuncButtonDto>) deSerializedBytes(buttonsCache);
					boolean found = false;
					for (FuncButtonDto cachedButton : cachedButtons) {
						if (cachedButton.getId() == id) {
							updateButtonCacheFields(cachedButton, dbButton);
							found = true;
							break;
						}
						// Children are searched only one level deep, which matches the two-level
						// structure built by the level-1 and level-2 panels.
						List<FuncButtonDto> children = cachedButton.getChildren();
						for (FuncButtonDto child : children) {
							if (child.getId() == id) {
								updateButtonCacheFields(child, dbButton);
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}
					if (!found) {
						cachedButtons.add(dbButton);
					}
				}
				else {
					cachedButtons = new ArrayList<>(1);
					cachedButtons.add(dbButton);
				}
				this.getPageCache().put(CACHE_BUTTONS, toByteSerialized(cachedButtons));
			}
			refreshFuncButton(true);
		}
	}

	/**
	 * Copies only the descriptive fields from the stored record. Id, seq, enable and children stay
	 * as the layout edits left them, so a rename does not undo a move.
	 */
	private void updateButtonCacheFields(FuncButtonDto cached, FuncButtonDto dbButton) {
		cached.setKey(dbButton.getKey());
		cached.setName(dbButton.getNameRaw());
		cached.setGroup(dbButton.isGroup());
		cached.setShowBorder(dbButton.isShowBorder());
		cached.setImg(dbButton.getImg());
		cached.setPermForm(dbButton.getPermForm());
		cached.setPermItem(dbButton.getPermItem());
	}

	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		switch (evt.getCallBackId()) {
		case CMB_MENU:
			if (MessageBoxResult.Yes == evt.getResult()) {
				// Confirming a menu switch drops unsaved edits and both selections before
				// reloading the new menu's buttons from the service.
				this.getPageCache().remove(HAS_CHANGED);
				this.getPageCache().remove(CACHE_BUTTONS);
				this.getPageCache().remove("bcm1");
				this.getPageCache().remove("bcm3");
				refreshFuncButton(false);
			}
			break;
		case BTN_RESET:
			if (MessageBoxResult.Yes == evt.getResult()) {
				reset();
			}
			break;
		case BTN_DELETE:
			if (MessageBoxResult.Yes == evt.getResult()) {
				String formKey = (String) this.getModel().getValue(CMB_MENU);
				String toolbarKey = getToolBarKey(formKey);
				// Deletion targets the button selected in the store pane. The record is removed in
				// the service first, and then the cached list is patched to match.
				FuncButtonDto funcButtonDto = getSelectedFuncButton(formKey, toolbarKey, "bcm3");
				if (funcButtonDto != null) {
					FuncButtonServiceHelper.deleteFuncButton(funcButtonDto.getId());
					String buttonsCache = this.getPageCache().get(CACHE_BUTTONS);
					if (StringUtils.isNotEmpty(buttonsCache)) {
						List<FuncButtonDto> cachedButtons = (List<FuncButtonDto>) deSerializedBytes(buttonsCache);
						long deletedId = funcButtonDto.getId();
						List<FuncButtonDto> orphanChildren = new ArrayList<>(16);
						Iterator<FuncButtonDto> it = cachedButtons.iterator();
						while (it.hasNext()) {
							FuncButtonDto btn = it.next();
							// Removing a top-level button does not delete its children. They are
							// disabled and re-added as top-level entries, so they reappear only in
							// the store. A child id is simply removed from whichever parent holds
							// it.
							if (btn.getId() == deletedId) {
								for (FuncButtonDto child : btn.getChildren()) {
									child.setEnable(false);
									orphanChildren.add(child);
								}
								it.remove();
							}
							else {
								btn.getChildren().removeIf(child -> child.getId() == deletedId);
							}
						}
						cachedButtons.addAll(orphanChildren);
						this.getPageCache().put(CACHE_BUTTONS, toByteSerialized(cachedButtons));
					}
				}
				refreshFuncButton(true);
			}
			break;
		default:
			break;
		}

	}

	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String eventName = e.getEventName();
		// The drop event's argument string is passed unparsed to moveFuncButton, which decodes it
		// with DragUtil.
		if ("drop".equals(eventName)) {
			moveFuncButton(e.getEventArgs());
		}
	}

	private void funcMenuChange() {
		// Switching menus discards the cached layout, so a confirmation is needed only while
		// unsaved moves exist. The answer arrives in confirmCallBack under the CMB_MENU id.
		if ("1".equals(this.getPageCache().get(HAS_CHANGED))) {
			String msg = ResManager.loadKDString("\u672a\u5e94\u7528\u7684\u529f\u80fd\u6309\u94ae\u5e03\u5c40\u5c06\u4e22\u5931\uff0c\u786e\u5b9a\u8981\u5207\u6362\u529f\u80fd\u83dc\u5355\u5417\uff1f",
					"WorkFuncButtonLayoutPlugin_1", "fi-bcm-formplugin", new Object[0]);
			this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(CMB_MENU, this));
		}
		else {
			refreshFuncButton(false);
		}
	}

	/**
	 * Asks for confirmation only. The service reset and the reload run in reset() once
	 * confirmCallBack receives Yes for BTN_RESET.
	 */
	private void resetLayout() {
		String formKey = (String) this.getModel().getValue(CMB_MENU);
		if (StringUtils.isEmpty(formKey)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u529f\u80fd\u83dc\u5355\u3002",
							"WorkFuncButtonLayoutPlugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		String msg = ResManager.loadKDString("\u65b0\u589e\u7684\u6309\u94ae\u548c\u5e03\u5c40\u5c06\u4e22\u5931\uff0c\u786e\u5b9a\u8981\u6062\u590d\u51fa\u5382\u8bbe\u7f6e\u5417\uff1f",
				"WorkFuncButtonLayoutPlugin_2", "fi-bcm-formplugin", new Object[0]);
		this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener(BTN_RESET, this));
	}

	private void showEditForm(boolean isAdd) {
		// An id of 0 tells the edit form to create a new button. Editing requires a selection in
		// the store pane and passes that button's id.
		long id = 0;
		String formKey = (String) this.getModel().getValue(CMB_MENU);
		String toolbarKey = getToolBarKey(formKey);
		if (StringUtils.isEmpty(formKey)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u529f\u80fd\u83dc\u5355\u3002",
							"WorkFuncButtonLayoutPlugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (!isAdd) {
			FuncButtonDto funcButtonDto = getSelectedFuncButton(formKey, toolbarKey, "bcm3");
			if (funcButtonDto == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u4fee\u6539\u7684\u529f\u80fd\u6309\u94ae\u3002",
								"WorkFuncButtonLayoutPlugin_4", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			id = funcButtonDto.getId();
		}
		String caption = isAdd
				? ResManager.loadKDString("\u65b0\u589e\u529f\u80fd\u6309\u94ae", "WorkFuncButtonLayoutPlugin_6",
				"fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("\u4fee\u6539\u529f\u80fd\u6309\u94ae", "WorkFuncButtonLayoutPlugin_7",
				"fi-bcm-formplugin", new Object[0]);
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_report_funcbutton");
		param.setCustomParam("id", id);
		param.setCustomParam("formkey", formKey);
		param.setCustomParam("toolbarkey", toolbarKey);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCaption(caption);
		// The action id "bcm_report_funcbutton" is the one closedCallBack checks before merging
		// the returned id into the cache.
		param.setCloseCallBack(new CloseCallBack(this, "bcm_report_funcbutton"));
		this.getView().showForm(param);
	}

	private void deleteFuncButton() {
		String formKey = (String) this.getModel().getValue(CMB_MENU);
		String toolbarKey = getToolBarKey(formKey);
		if (StringUtils.isEmpty(formKey)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u529f\u80fd\u83dc\u5355\u3002",
							"WorkFuncButtonLayoutPlugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FuncButtonDto funcButtonDto = getSelectedFuncButton(formKey, toolbarKey, "bcm3");
		if (funcButtonDto == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5220\u9664\u7684\u529f\u80fd\u6309\u94ae\u3002",
							"WorkFuncButtonLayoutPlugin_8", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// System buttons are rejected before the confirmation, so the delete in confirmCallBack is
		// reached only for the other buttons.
		if (funcButtonDto.isSystem()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("\u7cfb\u7edf\u9884\u7f6e\u7684\u529f\u80fd\u6309\u94ae\u4e0d\u80fd\u5220\u9664\u3002",
							"WorkFuncButtonLayoutPlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String msg = ResManager.loadKDString("\u786e\u5b9a\u8981\u5220\u9664\u8be5\u529f\u80fd\u6309\u94ae\u201c%s\u201d\u5417\uff1f",
				"WorkFuncButtonLayoutPlugin_10", "fi-bcm-formplugin",
				new Object[] { funcButtonDto.getName() });
		this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener(BTN_DELETE, this));
	}

	/**
	 * Rebuilds the toolbar preview and all three panels. With fromCache false, an empty list is
	 * passed on, so level 1 and the store fetch from the service and refreshBtnStore rewrites
	 * CACHE_BUTTONS. With fromCache true, the cached list drives the toolbar, level 1 and the
	 * store.
	 */
	private void refreshFuncButton(boolean fromCache) {
		String formKey = (String) this.getModel().getValue(CMB_MENU);
		String toolbarKey = getToolBarKey(formKey);

		List<FuncButtonDto> funcButtonList = new ArrayList<>(0);
		if (fromCache) {
			String buttons = this.getPageCache().get(CACHE_BUTTONS);
			if (StringUtils.isNotEmpty(buttons)) {
				funcButtonList = (List<FuncButtonDto>) ObjectSerialUtil.deSerializedBytes(buttons);
			}
		}
		FuncButtonServiceHelper.createToolBar((Toolbar) this.getControl(TOOL_BAR), formKey, toolbarKey,
				this.getPageCache(), funcButtonList, null);

		// Level 1 also rebuilds level 2 for the current "bcm1" selection. Level 2 reads
		// CACHE_BUTTONS directly, as it stands at that moment, instead of the list passed here.
		refreshButtonLevel1(formKey, toolbarKey, funcButtonList);
		refreshBtnStore(formKey, toolbarKey, funcButtonList);
		// the quick report adjust button is always hidden in this layout
		this.getView().setVisible(false, "btn_quickreportadjust");
	}

	/**
	 * Only enabled top-level buttons appear, ordered by seq; disabled ones exist only in the
	 * store. Each built panel key is registered for clicks after the panel metadata is replaced.
	 */
	private void refreshButtonLevel1(String formKey, String toolbarKey, List<FuncButtonDto> cacheButtons) {
		FlexPanelAp panelAp = new FlexPanelAp();
		panelAp.setKey(PANEL_BTN1);
		panelAp.setWrap(true);

		List<FuncButtonDto> funcButtons;
		if (cacheButtons != null && !cacheButtons.isEmpty()) {
			// The cache path filters on enable here; the service path relies on its own third
			// argument.
			funcButtons = cacheButtons.stream().filter((f) -> f.isEnable()).collect(Collectors.toList());
		}
		else {
			funcButtons = FuncButtonServiceHelper.getFuncButtons(formKey, toolbarKey, true);
		}

		List<String> buttonKeys = new ArrayList<>(16);
		if (!funcButtons.isEmpty()) {
			funcButtons.sort(Comparator.comparingInt(FuncButtonDto::getSeq));
			for (FuncButtonDto dto : funcButtons) {
				if ("btn_quickreportadjust".equals(dto.getKey())) {
					continue;
				}

				FlexPanelAp buttonAp = buildButtonByPanel(dto, 1);
				panelAp.getItems().add(buttonAp);
				buttonKeys.add(buttonAp.getKey());
			}
		}
		this.getView().updateControlMetadata(PANEL_BTN1, panelAp.createControl());
		this.addClickListeners(buttonKeys.toArray(new String[0]));

		// A missing or stale selection yields parent id 0, which normally matches no cached
		// button, so the second panel is built empty.
		FuncButtonDto funcButtonDto = getSelectedFuncButton(formKey, toolbarKey, "bcm1");
		refreshButtonLevel2(funcButtonDto == null ? 0 : funcButtonDto.getId());
	}

	/**
	 * Finds the cached top-level button with the given id and shows its enabled children sorted by
	 * seq. An absent parent or an empty cache yields an empty panel, because the emptyList
	 * fallback leads to no children.
	 */
	private void refreshButtonLevel2(long parentId) {
		FlexPanelAp panelAp = new FlexPanelAp();
		panelAp.setKey(PANEL_BTN2);
		panelAp.setWrap(true);

		List<FuncButtonDto> funcButtons;
		List<FuncButtonDto> children = null;
		String buttons = this.getPageCache().get(CACHE_BUTTONS);
		if (StringUtils.isNotEmpty(buttons)) {
			funcButtons = (List<FuncButtonDto>) ObjectSerialUtil.deSerializedBytes(buttons);
			children = funcButtons.stream().filter((f) -> f.getId() == parentId).findFirst().map((f) -> {
				return f.getChildren();
			}).orElseGet(Collections::emptyList).stream().filter(FuncButtonDto::isEnable)
					.collect(Collectors.toList());
		}

		List<String> buttonKeys = new ArrayList<>(16);
		if (children != null && !children.isEmpty()) {
			children.sort(Comparator.comparingInt(FuncButtonDto::getSeq));
			for (FuncButtonDto dto : children) {
				if ("btn_quickreportadjust".equals(dto.getKey())) {
					continue;
				}

				FlexPanelAp buttonAp = buildButtonByPanel(dto, 2);
				panelAp.getItems().add(buttonAp);
				buttonKeys.add(buttonAp.getKey());
			}
		}
		this.getView().updateControlMetadata(PANEL_BTN2, panelAp.createControl());
		this.addClickListeners(buttonKeys.toArray(new String[0]));
	}

	/**
	 * The store lists every cached button, top-level and children alike, flattened and sorted by
	 * display name with a Chinese-locale Collator rather than by seq. An empty or null list
	 * triggers a service load, which also becomes the new CACHE_BUTTONS entry.
	 */
	private void refreshBtnStore(String formKey, String toolbarKey, List<FuncButtonDto> cacheButtons) {
		FlexPanelAp panelAp = new FlexPanelAp();
		panelAp.setKey(PANEL_BTN_STORE);
		panelAp.setWrap(true);

		List<FuncButtonDto> funcButtons = cacheButtons;
		if (cacheButtons == null || cacheButtons.isEmpty()) {
			funcButtons = FuncButtonServiceHelper.getFuncButtons(formKey, toolbarKey, null);
			this.getPageCache().put(CACHE_BUTTONS, toByteSerialized(funcButtons));
		}

		List<String> buttonKeys = new ArrayList<>(16);
		if (!funcButtons.isEmpty()) {
			List<FuncButtonDto> allButtons = new ArrayList<>(funcButtons.size());
			for (FuncButtonDto dto : funcButtons) {
				allButtons.add(dto);
				if (dto.getChildren() != null && !dto.getChildren().isEmpty()) {
					allButtons.addAll(dto.getChildren());
				}
			}
			Collator collator = Collator.getInstance(Locale.CHINA);
			allButtons.sort((a, b) -> collator.compare(a.getName().toString(), b.getName().toString()));
			for (FuncButtonDto dto : allButtons) {
				if ("btn_quickreportadjust".equals(dto.getKey())) {
					continue;
				}

				FlexPanelAp buttonAp = buildButtonByPanel(dto, 3);
				panelAp.getItems().add(buttonAp);
				buttonKeys.add(buttonAp.getKey());
			}
		}
		this.getView().updateControlMetadata(PANEL_BTN_STORE, panelAp.createControl());
		this.addClickListeners(buttonKeys.toArray(new String[0]));
	}

	private FlexPanelAp buildButtonByPanel(FuncButtonDto dto, int paneIndex) {
		// The composite key encodes the pane. For pane 1 and button key "save" it is "bcm1_save".
		// Other code relies on this shape: substring(0, 4) gives the pane prefix and substring(5)
		// gives the stored key.
		String key = "bcm" + paneIndex + "_" + dto.getKey();
		String selectedColor = "#334155";
		String selectedBorderColor = "#cbd5e1";

		// A button is drawn as selected when the page cache for its pane ("bcm1", "bcm2" or
		// "bcm3") holds exactly this composite key.
		String selectedKey = this.getPageCache().get("bcm" + paneIndex);
		if (key.equals(selectedKey)) {
			selectedColor = "#3b82f6";
			selectedBorderColor = "#3b82f6";
		}

		FlexPanelAp panelAp = new FlexPanelAp();
		panelAp.setId(key);
		panelAp.setKey(key);
		panelAp.setAlignItems("center");
		panelAp.setJustifyContent("center");
		panelAp.setBackColor("#f8fafc");
		panelAp.setRadius("6px");
		panelAp.setShrink(0);
		panelAp.setGrow(0);
		panelAp.setClickable(true);

		Border border = new Border();
		Margin margin = new Margin();
		margin.setBottom("10px");
		margin.setRight("10px");
		Padding padding = new Padding();
		padding.setTop("6px");
		padding.setBottom("5px");
		padding.setLeft("12px");
		padding.setRight("12px");
		Style style = new Style();
		style.setBorder(border);
		style.setMargin(margin);
		panelAp.setStyle(style);
		// In the store, enabled buttons are already placed in the layout, so they get a dashed
		// border, reduced opacity via a Base64-encoded custom style and a muted text color unless
		// selected. moveFuncButton also refuses to drag them out of the store.
		if (dto.isEnable() && paneIndex == 3) {
			selectedColor = selectedColor.equals("#3b82f6") ? selectedColor : "#bbbfc8";
			String css = "{\"type\":0,\"content\":\"$ { opacity: .7; cursor: default; }\"}";
			panelAp.setCustomeStyles(Base64.getEncoder().encodeToString(css.getBytes(StandardCharsets.UTF_8)));
			String borderStr = "1.5px_dashed_" + selectedBorderColor;
			border.setTop(borderStr);
			border.setLeft(borderStr);
			border.setBottom(borderStr);
			border.setRight(borderStr);
		}
		else {
			String borderStr = "1.5px_solid_" + selectedBorderColor;
			border.setTop(borderStr);
			border.setLeft(borderStr);
			border.setBottom(borderStr);
			border.setRight(borderStr);
		}

		ImageAp imageAp = getImageAp(dto, key);
		if (imageAp != null) {
			panelAp.getItems().add(imageAp);
		}

		LabelAp labelAp = getLabelAp(dto, key, selectedColor);
		panelAp.getItems().add(labelAp);
		return panelAp;
	}

	/**
	 * Returns null when the button has no image, so the caller adds only the label.
	 */
	private ImageAp getImageAp(FuncButtonDto dto, String key) {
		if (StringUtils.isBlank(dto.getImg())) {
			return null;
		}
		ImageAp imageAp = new ImageAp();
		imageAp.setKey(key + "_img");
		imageAp.setImageKey(dto.getImg());
		imageAp.setWidth(new LocaleString("18px"));
		imageAp.setHeight(new LocaleString("18px"));
		imageAp.setShrink(0);
		Margin marginImg = new Margin();
		marginImg.setLeft("10px");
		marginImg.setRight("-10px");
		Style styleImg = new Style();
		styleImg.setMargin(marginImg);
		imageAp.setStyle(styleImg);
		return imageAp;
	}

	private LabelAp getLabelAp(FuncButtonDto dto, String key, String selectedColor) {
		LabelAp labelAp = new LabelAp();
		// The "_label" suffix matters: handleDynamicButtonClick acts only on keys ending with it
		// and strips its six characters to recover the composite key.
		labelAp.setKey(key + "_label");
		labelAp.setName(dto.getName());
		labelAp.setForeColor(selectedColor);
		labelAp.setClickable(true);
		Padding padding_label = new Padding();
		padding_label.setTop("6px");
		padding_label.setBottom("5px");
		padding_label.setLeft("12px");
		padding_label.setRight("12px");
		Style style_label = new Style();
		style_label.setPadding(padding_label);
		labelAp.setStyle(style_label);
		return labelAp;
	}

	/**
	 * The caller's "toolbar" parameter takes precedence. Otherwise only the workbench form maps to
	 * "toolbarap", and any other form gets an empty toolbar key for the service lookups.
	 */
	private String getToolBarKey(String formKey) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (params.containsKey("toolbar")) {
			return String.valueOf(params.get("toolbar"));
		}
		else if ("bcm_report_workbench".equals(formKey)) {
			return "toolbarap";
		}
		else {
			return "";
		}
	}

	/**
	 * Toggles the selection of a pane 1 or store button. For "bcm3_edit_label", the "_label"
	 * suffix is stripped to "bcm3_edit", the pane is "bcm3" and the stored key is "edit". Clicking
	 * the already selected button clears the pane's selection; clicking another stores its key.
	 */
	private void handleDynamicButtonClick(String key) {
		if (!key.startsWith("bcm1") && !key.startsWith("bcm3")) {
			return;
		}
		if (!key.endsWith("_label")) {
			return;
		}
		String formKey = (String) this.getModel().getValue(CMB_MENU);
		String toolbarKey = getToolBarKey(formKey);
		key = key.endsWith("_label") ? key.substring(0, key.length() - 6) : key;
		String dbKey = key.substring(5);
		FuncButtonDto funcButtonDto = FuncButtonServiceHelper.getFuncButton(formKey, toolbarKey, dbKey);
		// A key that the service no longer knows leaves the selection unchanged and skips the
		// refresh.
		if (funcButtonDto == null) {
			return;
		}

		String pane = key.substring(0, 4);
		FuncButtonDto selectedFuncButton = getSelectedFuncButton(formKey, toolbarKey, pane);
		String selectedKey = selectedFuncButton == null ? "" : (pane + "_" + selectedFuncButton.getKey());
		if (!key.equals(selectedKey)) {
			this.getPageCache().put(pane, key);
		}
		else {
			this.getPageCache().remove(pane);
		}

		refreshFuncButton(true);
	}

	/**
	 * Resolves a pane's selection from its stored composite key through the service. A key the
	 * service cannot find is removed from the cache, so later calls return null at once.
	 */
	private FuncButtonDto getSelectedFuncButton(String formKey, String toolbarKey, String pane) {
		String key = this.getPageCache().get(pane);
		if (StringUtils.isNotEmpty(key)) {
			key = key.substring(5);
			FuncButtonDto funcButtonDto = FuncButtonServiceHelper.getFuncButton(formKey, toolbarKey, key);
			if (funcButtonDto == null) {
				this.getPageCache().remove(pane);
			}
			return funcButtonDto;
		}
		else {
			return null;
		}
	}

	private void moveFuncButton(String paramKey) {
		// Index 0 of the decoded message is the drop target and index 1 is the dragged control's
		// composite key. The target may be a whole panel or a button inside one, and either form
		// selects the target panel.
		String[] msg = DragUtil.translateMessage(paramKey);
		String targetKey = msg[0];
		String sourceKey = msg[1];
		String sourcePrefix = sourceKey.substring(0, 4);
		String sourceBtnKey = sourceKey.substring(5);

		String targetPanel;
		if (PANEL_BTN1.equals(targetKey) || targetKey.startsWith("bcm1_")) {
			targetPanel = PANEL_BTN1;
		}
		else if (PANEL_BTN2.equals(targetKey) || targetKey.startsWith("bcm2_")) {
			targetPanel = PANEL_BTN2;
		}
		else if (PANEL_BTN_STORE.equals(targetKey) || targetKey.startsWith("bcm3_")) {
			targetPanel = PANEL_BTN_STORE;
		}
		else {
			return;
		}

		String buttonsCache = this.getPageCache().get(CACHE_BUTTONS);
		if (StringUtils.isEmpty(buttonsCache)) {
			return;
		}
		List<FuncButtonDto> cachedButtons = (List<FuncButtonDto>) deSerializedBytes(buttonsCache);
		if (cachedButtons == null || cachedButtons.isEmpty()) {
			return;
		}

		// Buttons already enabled in the layout cannot be dragged out of the store, whether they
		// are top-level or children. Only disabled store buttons can be placed.
		if ("bcm3".equals(sourcePrefix)) {
			for (FuncButtonDto btn : cachedButtons) {
				if (sourceBtnKey.equals(btn.getKey()) && btn.isEnable()) {
					this.getView().showTipNotification(ResManager.loadKDString("\u4ed3\u5e93\u4e2d\u5df2\u542f\u7528\u7684\u529f\u80fd\u6309\u94ae\u4e0d\u5141\u8bb8\u79fb\u52a8\u3002",
							"WorkFuncButtonLayoutPlugin_15", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				if (btn.getChildren() != null) {
					for (FuncButtonDto child : btn.getChildren()) {
						if (sourceBtnKey.equals(child.getKey()) && child.isEnable()) {
							this.getView().showTipNotification(ResManager.loadKDString("\u4ed3\u5e93\u4e2d\u5df2\u542f\u7528\u7684\u529f\u80fd\u6309\u94ae\u4e0d\u5141\u8bb8\u79fb\u52a8\u3002",
									"WorkFuncButtonLayoutPlugin_15", "fi-bcm-formplugin", new Object[0]));
							return;
						}
					}
				}
			}
		}

		// A drop onto a button of the same pane is a reorder. reorderButtonSeq changes seq values
		// only for pane 1 and pane 2 lists and returns for the store.
		if (targetKey.startsWith(sourcePrefix + "_")) {
			String targetBtnKey = targetKey.substring(5);
			reorderButtonSeq(cachedButtons, sourcePrefix, sourceBtnKey, targetBtnKey);
		}
		else if (PANEL_BTN_STORE.equals(targetPanel)) {
			// Dropping a level-1 button into the store disables it. Its children are disabled too
			// and become top-level entries, so the button's subtree leaves the layout.
			if ("bcm1".equals(sourcePrefix)) {
				List<FuncButtonDto> childrenToPromote = new ArrayList<>(16);
				for (FuncButtonDto btn : cachedButtons) {
					if (!sourceBtnKey.equals(btn.getKey())) {
						continue;
					}
					btn.setEnable(false);
					if (btn.getChildren() != null && !btn.getChildren().isEmpty()) {
						for (FuncButtonDto child : btn.getChildren()) {
							child.setEnable(false);
						}
						childrenToPromote.addAll(btn.getChildren());
						btn.setChildren(new ArrayList<>(0));
					}
					break;
				}
				cachedButtons.addAll(childrenToPromote);
			}
			else if ("bcm2".equals(sourcePrefix)) {
				for (FuncButtonDto btn : cachedButtons) {
					if (btn.getChildren() == null) {
						continue;
					}
					for (FuncButtonDto child : btn.getChildren()) {
						if (sourceBtnKey.equals(child.getKey())) {
							child.setEnable(false);
							break;
						}
					}
				}
			}
		}
		else if (PANEL_BTN1.equals(targetPanel)) {
			// Moving to level 1 detaches the button wherever it sits, enables it and gives it the
			// next seq after the enabled top-level buttons. For enabled seqs 1, 2 and 3 it gets 4
			// and shows last.
			FuncButtonDto sourceBtn = removeBtnFromCache(cachedButtons, sourceBtnKey);
			if (sourceBtn != null) {
				sourceBtn.setEnable(true);
				int maxSeq = cachedButtons.stream().filter(FuncButtonDto::isEnable)
						.mapToInt(FuncButtonDto::getSeq).max().orElse(0);
				sourceBtn.setSeq(maxSeq + 1);
				cachedButtons.add(sourceBtn);
			}
		}
		else {
			// Dropping into level 2 needs a level-1 selection as the new parent, and the parent
			// itself cannot be moved under itself.
			String formKey = (String) this.getModel().getValue(CMB_MENU);
			String toolbarKey = getToolBarKey(formKey);
			FuncButtonDto selectedParent = getSelectedFuncButton(formKey, toolbarKey, "bcm1");
			if (selectedParent == null) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4e00\u7ea7\u529f\u80fd\u6309\u94ae\u3002",
						"WorkFuncButtonLayoutPlugin_11", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			if (sourceBtnKey.equals(selectedParent.getKey())) {
				this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u628a\u9009\u4e2d\u7684\u4e00\u7ea7\u6309\u94ae\u79fb\u5230\u81ea\u5df1\u4e0b\u7ea7\u3002",
						"WorkFuncButtonLayoutPlugin_14", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			FuncButtonDto sourceBtn = removeBtnFromCache(cachedButtons, sourceBtnKey);
			if (sourceBtn != null) {
				sourceBtn.setEnable(true);
				// Buttons are only two levels deep, so a moved button's own children are disabled
				// and re-added as top-level store entries before it becomes a child.
				if (sourceBtn.getChildren() != null && !sourceBtn.getChildren().isEmpty()) {
					for (FuncButtonDto child : sourceBtn.getChildren()) {
						child.setEnable(false);
					}
					cachedButtons.addAll(sourceBtn.getChildren());
					sourceBtn.setChildren(new ArrayList<>(0));
				}
				for (FuncButtonDto btn : cachedButtons) {
					if (btn.getId() != selectedParent.getId()) {
						continue;
					}
					// The new child gets the next seq after the parent's enabled children. With
					// none it gets 1, because the max defaults to 0.
					int maxSeq = btn.getChildren().stream().filter(FuncButtonDto::isEnable)
							.mapToInt(FuncButtonDto::getSeq).max().orElse(0);
					sourceBtn.setSeq(maxSeq + 1);
					btn.getChildren().add(sourceBtn);
					break;
				}
			}
		}

		// A level-1 button that was selected and has now moved loses that selection. A move into
		// level 1 or the store then selects the moved button there, so the panels highlight it
		// after the refresh.
		if ("bcm1".equals(sourcePrefix)) {
			String selectedKey = this.getPageCache().get(sourcePrefix);
			if (sourceKey.equals(selectedKey)) {
				this.getPageCache().remove(sourcePrefix);
			}
		}
		if (PANEL_BTN1.equals(targetPanel)) {
			this.getPageCache().put("bcm1", "bcm1_" + sourceBtnKey);
		}
		else if (PANEL_BTN_STORE.equals(targetPanel)) {
			this.getPageCache().put("bcm3", "bcm3_" + sourceBtnKey);
		}

		// The edited list is written back and the flag set before the refresh, because
		// refreshFuncButton(true) rebuilds every panel from the cache.
		this.getPageCache().put(CACHE_BUTTONS, toByteSerialized(cachedButtons));
		this.getPageCache().put(HAS_CHANGED, "1");
		refreshFuncButton(true);
	}

	/**
	 * Detaches the first button whose key matches, checking each top-level entry and then its
	 * children one level down, and returns it, or null if none matches. A removed top-level button
	 * keeps its children list, so callers must handle those children.
	 */
	private FuncButtonDto removeBtnFromCache(List<FuncButtonDto> cachedButtons, String btnKey) {
		for (int i = 0; i < cachedButtons.size(); i++) {
			FuncButtonDto btn = cachedButtons.get(i);
			if (btnKey.equals(btn.getKey())) {
				cachedButtons.remove(i);
				return btn;
			}
			if (btn.getChildren() != null) {
				for (int j = 0; j < btn.getChildren().size(); j++) {
					FuncButtonDto child = btn.getChildren().get(j);
					if (btnKey.equals(child.getKey())) {
						btn.getChildren().remove(j);
						return child;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Moves the source before the target within one pane and renumbers that pane from 1. With
	 * enabled seqs A1 B2 C3 D4, dragging A onto C removes A, finds C at index 1 and inserts A
	 * there, giving B1 A2 C3 D4. Only enabled buttons are renumbered, and for pane 2 only the
	 * children list that holds the source.
	 */
	private void reorderButtonSeq(List<FuncButtonDto> cachedButtons, String panelPrefix, String sourceBtnKey,
	                              String targetBtnKey) {
		List<FuncButtonDto> buttons;
		if ("bcm1".equals(panelPrefix)) {
			buttons = cachedButtons.stream().filter(FuncButtonDto::isEnable)
					.sorted(Comparator.comparingInt(FuncButtonDto::getSeq)).collect(Collectors.toList());
		}
		else if ("bcm2".equals(panelPrefix)) {
			buttons = null;
			for (FuncButtonDto btn : cachedButtons) {
				List<FuncButtonDto> children = btn.getChildren();
				if (children != null && children.stream().anyMatch(c -> sourceBtnKey.equals(c.getKey()))) {
					buttons = children.stream().filter(FuncButtonDto::isEnable)
							.sorted(Comparator.comparingInt(FuncButtonDto::getSeq)).collect(Collectors.toList());
					break;
				}
			}
			if (buttons == null) {
				return;
			}
		}
		else {
			return;
		}

		FuncButtonDto sourceBtn = null;
		int targetIndex = -1;
		for (int i = 0; i < buttons.size(); i++) {
			if (sourceBtnKey.equals(buttons.get(i).getKey())) {
				sourceBtn = buttons.get(i);
			}
			if (targetBtnKey.equals(buttons.get(i).getKey())) {
				targetIndex = i;
			}
		}
		if (sourceBtn == null || targetIndex < 0) {
			return;
		}

		// The target index is looked up again after the removal, because removing a source that
		// sat before the target shifts the target down by one.
		buttons.remove(sourceBtn);
		targetIndex = buttons.indexOf(
				buttons.stream().filter(b -> targetBtnKey.equals(b.getKey())).findFirst().orElse(null));
		if (targetIndex < 0) {
			buttons.add(sourceBtn);
		}
		else {
			buttons.add(targetIndex, sourceBtn);
		}

		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).setSeq(i + 1);
		}
	}

	/**
	 * Persists the whole cached list, including seq and enable changes and re-parenting, through
	 * the service. Without a menu or a non-empty cache, it shows a tip and changes nothing.
	 */
	private void save() {
		String formKey = (String) this.getModel().getValue(CMB_MENU);
		if (StringUtils.isEmpty(formKey)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u529f\u80fd\u83dc\u5355\u3002",
							"WorkFuncButtonLayoutPlugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		String buttonsCache = this.getPageCache().get(CACHE_BUTTONS);
		if (StringUtils.isEmpty(buttonsCache)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u53ef\u4fdd\u5b58\u7684\u529f\u80fd\u6309\u94ae\u5e03\u5c40\u3002",
							"WorkFuncButtonLayoutPlugin_12", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		List<FuncButtonDto> cachedButtons = (List<FuncButtonDto>) deSerializedBytes(buttonsCache);
		if (cachedButtons == null || cachedButtons.isEmpty()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u53ef\u4fdd\u5b58\u7684\u529f\u80fd\u6309\u94ae\u5e03\u5c40\u3002",
							"WorkFuncButtonLayoutPlugin_12", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FuncButtonServiceHelper.saveFuncButtonLayout(cachedButtons);
		this.getPageCache().remove(HAS_CHANGED);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// When opened for a given form, a successful save returns true to the parent and closes.
		// Otherwise the layout is reloaded from the service so the panels show what was stored.
		if (params.containsKey("formKey")) {
			this.getView().returnDataToParent(true);
			this.getView().close();
		}
		else {
			refreshFuncButton(false);
			this.getView().showSuccessNotification(ResManager.loadKDString("\u5e94\u7528\u6210\u529f\u3002",
					"WorkFuncButtonLayoutPlugin_16", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Runs only after the reset is confirmed. The service restores the default layout for the menu
	 * and toolbar, then the cached list, flag and both selections are cleared so the reload starts
	 * from the stored state.
	 */
	private void reset() {
		String formKey = (String) this.getModel().getValue(CMB_MENU);
		String toolbarKey = getToolBarKey(formKey);
		FuncButtonServiceHelper.resetFuncButtonLayout(formKey, toolbarKey);
		this.getPageCache().remove(HAS_CHANGED);
		this.getPageCache().remove(CACHE_BUTTONS);
		this.getPageCache().remove("bcm1");
		this.getPageCache().remove("bcm3");
		refreshFuncButton(false);
		this.getView().showSuccessNotification(ResManager.loadKDString("\u91cd\u7f6e\u5e03\u5c40\u6210\u529f\u3002",
				"WorkFuncButtonLayoutPlugin_13", "fi-bcm-formplugin", new Object[0]));
	}

}
