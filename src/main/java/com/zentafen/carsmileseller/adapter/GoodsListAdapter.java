/*
 * Lists Goods entries in rows inflated from activity_goods_list_item. Each row shows the title,
 * sell price, market price, sold count, distance and a picture loaded through ImageLoaderUtil.
 * Rows are reused through a ViewHolder stored in the view tag.
 */
package com.zentafen.carsmileseller.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.entity.Goods;
import com.zentafen.carsmileseller.util.ImageLoaderUtil;
import com.yobn.baselib.util.DensityUtil;

import java.util.List;

public class GoodsListAdapter extends BaseAdapter {

	private Context context;
	private List<Goods> list;

	public GoodsListAdapter(Context context, List<Goods> list) {
		this.context = context;
		this.list = list;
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
		// The goods id goes through Long.valueOf, so it must convert to a long; unlike positions,
		// these ids follow the item.
		return Long.valueOf(list.get(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_goods_list_item, null);
			holder.tvGoodsName = (TextView) convertView.findViewById(R.id.tvGoodsName);
			holder.tvGoodsPrice = (TextView) convertView.findViewById(R.id.tvGoodsPrice);
			holder.tvCashBack = (TextView) convertView.findViewById(R.id.tvCashBack);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
			holder.tvGoodsDesc = (TextView) convertView.findViewById(R.id.tvGoodsDesc);
			holder.ivGoodsPic = (ImageView) convertView.findViewById(R.id.ivGoodsPic);
			holder.tvSaleCount = (TextView) convertView.findViewById(R.id.tvSaleCount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Goods goods = list.get(position);
		holder.tvDistance.setText(goods.getDistance());
		holder.tvGoodsName.setText(goods.getTitle());
		holder.tvGoodsPrice.setText(goods.getSell_price());
		// The market price is shown after a label and a currency sign.
		holder.tvCashBack.setText("门市价:￥"+goods.getMarket_price());
		holder.tvSaleCount.setText("已售"+goods.getSell_count());
		ImageLoaderUtil.getInstance().displayImage(goods.getImg_url(), holder.ivGoodsPic, false);
		// The negative right padding lets the row's content extend 100dp past its right edge.
		convertView.setPadding(0, 0, -DensityUtil.dip2px(context, 100), 0);
		return convertView;
	}

	/**
	 * Returns "0" for an empty or null value, and otherwise formats the string resource id with
	 * value as its argument.
	 */
	private String getStringNumFormat(int id, String value) {
		return TextUtils.isEmpty(value) ? "0" : context.getString(id, value);
	}

	class ViewHolder {
		TextView tvGoodsName;
		TextView tvGoodsPrice;
		TextView tvCashBack;
		TextView tvDistance;
		/**
		 * getView looks this view up but sets no text on it.
		 */
		TextView tvGoodsDesc;
		ImageView ivGoodsPic;
		TextView tvSaleCount;
	}

}
