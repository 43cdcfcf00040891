/*
 * Shows menu entries from string maps, each with a title, an icon and an optional count badge.
 * Rows are inflated from frame_mine_item and reused through a ViewHolder kept in the view tag.
 */
package com.zentafen.carsmileseller.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.yobn.baselib.util.StringUtils;

import java.util.List;
import java.util.Map;

public class MineAdapter extends BaseAdapter{

	private Context mContext = null;
	private List<Map<String,String>> mDataList = null;

	public MineAdapter(Context mContext, List<Map<String, String>> mGoodsList) {
		this.mContext = mContext;
		this.mDataList = mGoodsList;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Map<String, String> getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.frame_mine_item, null);
			holder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.layPoint = (FrameLayout) convertView.findViewById(R.id.layPoint);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String,String> goods = mDataList.get(position);
		
		// The badge is hidden when the count, after emptyStrToZero, equals "0".
		if(StringUtils.emptyStrToZero(goods.get("count")).equals("0")){
			holder.layPoint.setVisibility(View.GONE);
		}else{
			holder.layPoint.setVisibility(View.VISIBLE);
			// Counts above 99 show "99+" at 7sp, others at 10sp. The count must be integer text, or
			// NumberFormatException is thrown.
			if(Integer.valueOf(StringUtils.emptyStrToZero(goods.get("count")))>99){
				holder.tvCount.setText("99+");
				holder.tvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
			}else{
				// The raw count text is shown, for example "42" at 10sp; exactly "99" still shows
				// as itself.
				holder.tvCount.setText(goods.get("count"));
				holder.tvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			}
		}

		holder.tvTitle.setText(goods.get("title"));
		// "imgUrl" holds a drawable resource id as decimal text, not a URL, so it must parse as an
		// integer.
		holder.ivPic.setImageResource(Integer.valueOf(goods.get("imgUrl")));
		return convertView;
	}

	/**
	 * Holds the four child views of one inflated row.
	 */
	private class ViewHolder{
		public TextView tvCount;
		public TextView tvTitle;
		private ImageView ivPic;
		private FrameLayout layPoint;
	}
}
