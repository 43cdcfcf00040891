/*
 * Binds balance-log rows, each a string map, to views inflated from balance_log_item, and reuses
 * inflated rows through a ViewHolder kept in the view tag. getView reads the keys "amount",
 * "addTime", "value" and "remark" for the row at the given position. It writes them into four text
 * views and resets visibility, colours and size on every call, so a recycled row carries nothing
 * over.
 */
package com.zentafen.carsmileseller.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.yobn.baselib.util.DensityUtil;

import java.util.List;
import java.util.Map;

public class BalanceLogAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, String>> list;
	private int curAction = 0;

	public BalanceLogAdapter(Context context, List<Map<String, String>> list,int curAction) {
		this.context = context;
		this.list = list;
		this.curAction=curAction;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are just positions, so they do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a fresh row looks up its child views; a reused row gets the holder back from the
		// tag that setTag below stores.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.balance_log_item, null);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			holder.tvValue=(TextView) convertView.findViewById(R.id.tvValue);
			holder.tvName=(TextView) convertView.findViewById(R.id.tvName);
			holder.tvbalance = (TextView) convertView.findViewById(R.id.tvbalance);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> goods = list.get(position);
		holder.tvbalance.setVisibility(View.VISIBLE);
		// The balance line puts a fixed label before the "amount" value; a missing key gives null,
		// which string concatenation prints as "null".
		holder.tvbalance.setText("余额:"+goods.get("amount"));
		holder.tvbalance.setTextColor(context.getResources().getColor(R.color.grey));
		holder.tvValue.setTextColor(context.getResources().getColor(R.color.titleBack));

		// sp2px has already turned 8sp into pixels, so the size is applied in pixel units to avoid
		// scaling it twice.
		holder.tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.sp2px(context, 8));
		holder.tvDate.setTextColor(context.getResources().getColor(R.color.grey));
		holder.tvDate.setText(goods.get("addTime"));
		holder.tvValue.setText(goods.get("value"));
		holder.tvName.setText(goods.get("remark"));
		return convertView;
	}

	class ViewHolder {
		TextView tvDate;
		TextView tvName;
		TextView tvValue;
		TextView tvbalance;
	}
	
}
