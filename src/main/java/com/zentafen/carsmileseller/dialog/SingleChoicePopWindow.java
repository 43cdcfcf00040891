/*
 * Bottom popup that lists the given maps by their "name" value with one row checked at a time. A
 * row tap only stores the new index and redraws the list; the OK button calls the caller's
 * listener, which can read getSelectItem, and then closes the window. The window and its list are
 * built once in the constructor, so the selection and title persist across show(true) and
 * show(false).
 */
package com.zentafen.carsmileseller.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;

import java.util.List;
import java.util.Map;

// 底部弹出单选框
public class SingleChoicePopWindow implements View.OnClickListener {

	private Context mContext;
	private View mParentView;
	private List<Map<String, String>> mList;
	private PopupWindow mPopupWindow;

	private TextView tvTitle;
	private ListView listView;
	private Button btnOK;
	private MyAdapter mAdapter;

	private View.OnClickListener mOkListener = null;
	/**
	 * Index into mList of the checked row; starts at 0, so the first row is checked before any
	 * tap.
	 */
	private int selectItem = 0;

	/**
	 * Each item shows its "name" value as one row.
	 */
	public SingleChoicePopWindow(Context context, View parent, List<Map<String, String>> items) {
		this.mContext = context;
		this.mParentView = parent;
		this.mList = items;

		// Inflated without a parent because the PopupWindow hosts this view.
		View view = LayoutInflater.from(context).inflate(R.layout.popwindow_listview_layout, null);
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		btnOK = (Button) view.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);

		listView = (ListView) view.findViewById(R.id.listView);
		mAdapter = new MyAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setSelectItem(position);
			}
		});

		// The final true makes the window focusable, so it receives key events such as back while
		// shown.
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside close the window.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setOutsideTouchable(true);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	/**
	 * Redrawing the list is what moves the check mark, because getView compares each position with
	 * selectItem.
	 */
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
		mAdapter.notifyDataSetChanged();
	}

	public int getSelectItem() {
		return selectItem;
	}

	public void setOnOKButtonListener(View.OnClickListener listener) {
		this.mOkListener = listener;
	}

	/**
	 * true shows the window at the bottom of the parent view, false closes it.
	 */
	public void show(boolean bShow) {
		if (bShow) {
			mPopupWindow.showAtLocation(mParentView, Gravity.BOTTOM, 0, 0);
		} else {
			mPopupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// The listener runs before dismiss, so it still sees the current selection and the open
		// window.
		if (mOkListener != null) {
			mOkListener.onClick(v);
		}
		mPopupWindow.dismiss();
	}

	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; the text and the check state are set on every call so a reused
			// row shows none of its old values.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.choice_list_item_layout, parent, false);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.textView);
			textView.setText(mList.get(position).get("name"));
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			// Only the row equal to selectItem is ticked; for example, with selectItem 2 every
			// other row is unticked.
			checkBox.setChecked(position == selectItem);
			return convertView;
		}
	}
}
