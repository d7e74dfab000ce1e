/*
 * Lets the user pick measures from a grid and keeps a selected-items list control in step with the
 * grid's row selection. The "measure" custom parameter (a list of number/name maps) fills the
 * rows. The "selectedmeasure" parameter (lowercase numbers) pre-selects rows once the data is
 * bound. Removing items from the selected list deselects the matching grid rows, and changing the
 * grid selection repopulates the list. On "btn_ok" the selected numbers are returned in lowercase,
 * which is the form that "selectedmeasure" is compared against.
 */
package kd.fi.bcm.formplugin.template.analytemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.list.F7SelectedList;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class MeasureSelectPlugin extends AbstractBaseFormPlugin {
	public static final String ENTRYENTITY = "entryentity";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		F7SelectedList fs = this.getControl("f7selectedlistap");
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		IDataModel model = this.getModel();
		addClickListeners("btn_ok");
		fs.addF7SelectedListRemoveListener(evt -> {
			DynamicObjectCollection doc = model.getEntryEntity(ENTRYENTITY);
			int[] selectRows = entryGrid.getSelectRows();
			int length = selectRows.length;
			// With at most one row selected, the whole selection is cleared without checking
			// numbers.
			if (length < 2) {
				entryGrid.selectRows(new int[] {}, -1);
				return;
			}
			// The new array keeps only the selected rows that do not carry the removed number.
			// The first remaining row becomes the focus row.
			int[] selNewRows = new int[length];
			int index = 0;
			for (int i = 0; i < selectRows.length; i++) {
				if (!doc.get(selectRows[i]).getString("number").equals(evt.getParam())) {
					selNewRows[index] = selectRows[i];
					index++;
				}
			}
			selNewRows = Arrays.copyOf(selNewRows, index);
			entryGrid.selectRows(selNewRows, index > 0 ? selNewRows[0] : -1);
		});
		// Removing all items clears the grid selection.
		fs.addF7SelectedListRemoveAllListener(e1 -> entryGrid.selectRows(new int[] {}, -1));
		entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
			@Override
			public void selectRowsChange(SelectRowsEvent evt) {
				// Each selected row is passed to the list as an item, with the number as value and
				// the name as text.
				int[] selRows = ((EntryGrid) evt.getSource()).getSelectRows();
				List<ValueTextItem> listValue = new ArrayList<>(10);
				for (int selectedRow : selRows) {
					DynamicObject dy = getModel().getEntryRowEntity(ENTRYENTITY, selectedRow);
					listValue.add(new ValueTextItem(dy.getString("number"), dy.getString("name")));
				}
				fs.addItems(listValue);
			}
		});
		entryGrid.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowClick(RowClickEvent evt) {
				// A row click rebuilds the list items in the same way as a selection change.
				int[] selRows = ((EntryGrid) evt.getSource()).getSelectRows();
				List<ValueTextItem> listValue = new ArrayList<>(10);
				for (int selectedRow : selRows) {
					DynamicObject dy = getModel().getEntryRowEntity(ENTRYENTITY, selectedRow);
					listValue.add(new ValueTextItem(dy.getString("number"), dy.getString("name")));
				}
				fs.addItems(listValue);
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		List<Map<String, Object>> maps = (List<Map<String, Object>>) this.getFormCustomParam("measure");
		List<String> selMeasures = (List<String>) this.getFormCustomParam("selectedmeasure");
		IDataModel model = this.getModel();
		// Existing rows are deleted first, so the grid holds exactly one row per map, in list
		// order.
		model.deleteEntryData(ENTRYENTITY);
		model.batchCreateNewEntryRow(ENTRYENTITY, maps.size());
		for (int i = 0; i < maps.size(); i++) {
			Map<String, Object> rowData = maps.get(i);
			model.setValue("number", rowData.get("number"), i);
			model.setValue("name", rowData.get("name"), i);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		List<Map<String, Object>> maps = (List<Map<String, Object>>) this.getFormCustomParam("measure");
		List<String> selMeasures =
				(List<String>) this.getFormCustomParam("selectedmeasure");
		// Numbers are compared in lowercase, so "selectedmeasure" must hold lowercase values, as
		// btn_ok returns them.
		Set<String> measureNums = maps.stream()
				.map(m -> m.get("number").toString().toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet());
		// This mutates the parameter list, dropping selections that no longer match a measure, so
		// selRows is sized to the matches. For example, numbers "Amt" and "Qty" with selected
		// ["amt", "x"] leave ["amt"] and select row 0.
		selMeasures.removeIf(c -> !measureNums.contains(c));
		int[] selRows = new int[selMeasures.size()];
		int index = 0;
		IDataModel model = this.getModel();
		for (int i = 0; i < maps.size(); i++) {
			Map<String, Object> rowData = maps.get(i);
			model.setValue("number", rowData.get("number"), i);
			model.setValue("name", rowData.get("name"), i);
			if (selMeasures.contains(rowData.get("number").toString().toLowerCase(Locale.ENGLISH))) {
				selRows[index++] = i;
			}
		}
		if (!selMeasures.isEmpty()) {
			// The first matched row becomes the focus row, and the selected list is filled to
			// match the grid.
			entryGrid.selectRows(selRows, selRows[0]);
			F7SelectedList fs = this.getControl("f7selectedlistap");
			List<ValueTextItem> listValue = new ArrayList<>(16);
			for (int selectedRow : selRows) {
				DynamicObject dy = getModel().getEntryRowEntity(ENTRYENTITY, selectedRow);
				listValue.add(new ValueTextItem(dy.getString("number"), dy.getString("name")));
			}
			fs.addItems(listValue);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btn_ok".equals(key)) {
			DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRYENTITY);
			EntryGrid entryGrid = this.getControl(ENTRYENTITY);
			int[] selRows = entryGrid.getSelectRows();
			// Without a selected row, a tip is shown and the form stays open.
			if (selRows == null || selRows.length < 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择度量字段。", "MeasureSelectPlugin_1", "fi-bcm-formplugin",
								new Object[0])); // $NON-NLS-1$
				return;
			}
			List<String> selNums = new ArrayList<>(16);
			for (int selRow : selRows) {
				// Numbers are returned lowercase and in the grid's selection order.
				selNums.add(doc.get(selRow).getString("number").toLowerCase(Locale.ENGLISH));
			}
			this.getView().returnDataToParent(selNums);
			this.getView().close();
		}
	}
}
