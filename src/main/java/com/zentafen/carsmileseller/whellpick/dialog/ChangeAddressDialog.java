/*
 * Bottom dialog with three linked number pickers for province, city and area, filled from the
 * static provinceList tree. onCreate selects the names given to setAddressByName, falling back to
 * the first entry when a name is not found. Afterwards, turning the province picker reloads the
 * cities and areas, and turning the city picker reloads the areas, both resetting to the first
 * entry. The sure button reports the chosen names and ids; both buttons close the dialog.
 */
package com.zentafen.carsmileseller.whellpick.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.zentafen.carsmileseller.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 省市区选择框
 *
 */
@SuppressWarnings("unchecked")
public class ChangeAddressDialog extends Dialog implements View.OnClickListener {

	/**
	 * Province maps {"id", "name", name: city list}, city maps {"id", "name", name: area list}, area
	 * maps {"id", "name"}. Set by the caller before show().
	 */
	public static List<Object> provinceList;

	private NumberPicker wvProvince, wvCity, wvArea;
	/**
	 * The child lists currently shown in the city and area pickers; the change listeners replace
	 * them, and onClick reads the chosen ids from them.
	 */
	private List<Object> cityList, areaList;

	/**
	 * Empty by default, which matches no name, so the first entry of each list is selected.
	 */
	private String strProvince = "", strCity = "", strArea = "";
	private OnAddressCListener onAddressCListener;

	public ChangeAddressDialog(Context context) {
		super(context, R.style.dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_myinfo_changeaddress);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		wvProvince = (NumberPicker) findViewById(R.id.wv_address_province);
		wvCity = (NumberPicker) findViewById(R.id.wv_address_city);
		wvArea = (NumberPicker) findViewById(R.id.wv_address_area);
		findViewById(R.id.btn_myinfo_sure).setOnClickListener(this);
		findViewById(R.id.btn_myinfo_cancel).setOnClickListener(this);

		// Each level is looked up in the list chosen one level above, so a city name only matches
		// within the selected province.
		int provinceIndex = indexOfName(provinceList, strProvince);
		setPicker(wvProvince, provinceList, provinceIndex);
		cityList = getChildren(provinceList, provinceIndex);
		int cityIndex = indexOfName(cityList, strCity);
		setPicker(wvCity, cityList, cityIndex);
		areaList = getChildren(cityList, cityIndex);
		setPicker(wvArea, areaList, indexOfName(areaList, strArea));

		// 省变化时刷新市和区,市变化时刷新区
		wvProvince.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// The new city list always starts at index 0, and the area list follows from that
				// first city.
				cityList = getChildren(provinceList, newVal);
				setPicker(wvCity, cityList, 0);
				areaList = getChildren(cityList, 0);
				setPicker(wvArea, areaList, 0);
			}
		});
		wvCity.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				areaList = getChildren(cityList, newVal);
				setPicker(wvArea, areaList, 0);
			}
		});
	}

	/**
	 * An empty list shows one blank row.
	 */
	private void setPicker(NumberPicker picker, List<Object> list, int index) {
		// At least one slot, so an empty list still gives a valid range: 3 maps give names of
		// length 3 and a range of 0 to 2, and no maps give [""] and a range of 0 to 0.
		String[] names = new String[Math.max(list.size(), 1)];
		// Only matters for an empty list; otherwise the loop overwrites it.
		names[0] = "";
		for (int i = 0; i < list.size(); i++) {
			names[i] = (String) ((Map<String, Object>) list.get(i)).get("name");
		}
		// Blocks focus on the picker's text field so the names cannot be edited by typing.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// The old names are cleared first, as the picker checks them against the new range.
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue(names.length - 1);
		picker.setDisplayedValues(names);
		// The index comes from indexOfName or is 0, so it lies within 0 to names.length - 1.
		picker.setValue(index);
	}

	/**
	 * Compares each entry's "name" with the given text and returns 0 when nothing matches, so a
	 * missing name selects the first entry.
	 */
	private int indexOfName(List<Object> list, String name) {
		for (int i = 0; i < list.size(); i++) {
			if (name.equals(((Map<String, Object>) list.get(i)).get("name"))) {
				return i;
			}
		}
		return 0;
	}

	private List<Object> getChildren(List<Object> list, int index) {
		// An index past the end, as with the blank row of an empty level, gives an empty child
		// list.
		if (index >= list.size()) {
			return new ArrayList<Object>();
		}
		Map<String, Object> map = (Map<String, Object>) list.get(index);
		// A node's child list is stored under its own name as the key; for example, a node
		// {"name": "A", "A": [...]} has the list under "A".
		return (List<Object>) map.get(map.get("name"));
	}

	private String getValue(List<Object> list, int index, String key) {
		// The blank row of an empty level reports "" instead of reading past the list.
		if (index >= list.size()) {
			return "";
		}
		return (String) ((Map<String, Object>) list.get(index)).get(key);
	}

	/**
	 * Empty strings select the first entry. Kept until onCreate, so it is called before show().
	 */
	public void setAddressByName(String province, String city, String area) {
		this.strProvince = province;
		this.strCity = city;
		this.strArea = area;
	}

	public void setAddresskListener(OnAddressCListener onAddressCListener) {
		this.onAddressCListener = onAddressCListener;
	}

	@Override
	public void onClick(View v) {
		// Only the sure button reports a choice, and only when a listener is set; the three
		// indexes are read from the pickers at the moment of the click.
		if (v.getId() == R.id.btn_myinfo_sure && onAddressCListener != null) {
			int p = wvProvince.getValue();
			int c = wvCity.getValue();
			int a = wvArea.getValue();
			onAddressCListener.onClick(getValue(provinceList, p, "name"), getValue(cityList, c, "name"),
					getValue(areaList, a, "name"), getValue(provinceList, p, "id"), getValue(cityList, c, "id"),
					getValue(areaList, a, "id"));
		}
		// Both buttons close the dialog, so cancel dismisses it without a report.
		dismiss();
	}

	public interface OnAddressCListener {
		void onClick(String province, String city, String area, String provinceId, String cityId, String areaId);
	}
}
