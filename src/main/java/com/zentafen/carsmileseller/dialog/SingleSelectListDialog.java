/*
 * Shows a list of strings in a dialog pinned to the bottom of the screen, sized from the display
 * and dimming what lies behind it. Tapping a row first passes the click to the listener given in
 * the constructor, if there is one, and then dismisses the dialog; tapping the outer layout or
 * outside the window also dismisses it. refreshData swaps the list and, once onCreate has found
 * the ListView, rebuilds the adapter so the new strings show.
 */
package com.zentafen.carsmileseller.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;

import java.util.List;

// 底部弹出类
public class SingleSelectListDialog extends Dialog {


	private ListView lvBook;
	private AdapterView.OnItemClickListener mListener = null;

	private List<String> books;

	/**
	 * style is passed to Dialog as its theme; books is kept by reference and read by the adapter
	 * on every getView.
	 */
	public SingleSelectListDialog(Context context, int style,
								  List<String> books, AdapterView.OnItemClickListener mListener) {
		super(context, style);
		this.books = books;
		this.mListener = mListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_single_select_list);

		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		// Width becomes screen width less 60dp; at 1080 px wide and density 3.0, 60dp is 180 px,
		// so the dialog is 900 px wide. Height is three fifths of the screen, 1152 px on a 1920 px
		// screen.
		wm.getDefaultDisplay().getMetrics(dm);
		// 获取并设置Window属性
		getWindow().getAttributes().width = dm.widthPixels
				- dip2px(getContext(), 60);
		getWindow().getAttributes().height = dm.heightPixels * 3 / 5;
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().setGravity(Gravity.BOTTOM);

		setCancelable(true);
		setCanceledOnTouchOutside(true);

		LinearLayout layDialog = (LinearLayout) findViewById(R.id.layDialog);
		layDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		lvBook = (ListView) findViewById(R.id.lvBook);
		lvBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				if (mListener != null) {
					mListener.onItemClick(parent, view, position, id);
				}
				dismiss();
			}
		});
		lvBook.setAdapter(new MyAdatper());

	}

	private int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel, so 60 × 3.0 gives 180.5, cut to
		// 180.
		return (int) (dpValue * scale + 0.5f);
	}

	public void refreshData(List<String> books) {
		this.books = books;
		// Before onCreate the ListView is still null, so only the list is kept and onCreate builds
		// the adapter from it.
		if (lvBook != null) {
			lvBook.setAdapter(new MyAdatper());
		}
	}

	class MyAdatper extends BaseAdapter {
		@Override
		public int getCount() {
			return books.size();
		}

		@Override
		public Object getItem(int position) {
			return books.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(
					R.layout.dialog_single_select_list_item, null);
			TextView dialog_content = (TextView) view
					.findViewById(R.id.dialog_content);
			dialog_content.setText(books.get(position));

			View vLineH = view.findViewById(R.id.vLineH);
			// Only the second-to-last row shows the divider; with one item getCount() - 2 is -1,
			// so no row shows it.
			if (position == getCount() - 2) {
				vLineH.setVisibility(View.VISIBLE);
			} else {
				vLineH.setVisibility(View.GONE);
			}

			return view;
		}

	}

}
