/*
 * Shows a log of RedPacket entries as list rows, reusing inflated rows through a ViewHolder kept
 * in the view's tag. Each row shows the add time, a status title whose text color depends on the
 * status code, a line of total count and type title, the remaining count, and either the advert
 * image or a default picture.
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
import com.zentafen.carsmileseller.entity.RedPacket;
import com.zentafen.carsmileseller.util.ImageLoaderUtil;

import java.util.LinkedList;
import java.util.List;

public class RedPacketLogAdapter extends BaseAdapter{
	
	private Context context;
	private List<RedPacket> list;
	
	/**
	 * Keeps a reference to the caller's list; items added to it later are seen by getCount and
	 * getView.
	 */
	public RedPacketLogAdapter(Context context, LinkedList<RedPacket> mMsgList){
		this.context = context;
		list = mMsgList;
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
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		ViewHolder holder;
		if(view == null){
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.red_packet_list_item, null);
			holder.tvState = (TextView) view.findViewById(R.id.tvState);
			holder.tvDate = (TextView) view.findViewById(R.id.tvDate);
			holder.tvGoodsName = (TextView)view.findViewById(R.id.tvGoodsName);
			holder.tvGoodsPrice = (TextView) view.findViewById(R.id.tvGoodsPrice);
			holder.ivGoodsPic = (ImageView) view.findViewById(R.id.ivGoodsPic);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		// Named goods, but it holds the RedPacket for this row.
		RedPacket goods = list.get(position);
		holder.tvDate.setText(goods.getAdd_time());
		String status = goods.getStatus();
		// Status must not be null. "1" or "3" use the titleBack color, "2" uses orange, "4" and "5"
		// grey. Other values leave the current color unchanged.
		if(status.equals("4") || status.equals("5")){
			holder.tvState.setTextColor(context.getResources().getColor(R.color.grey));
		}else{
			if(status.equals("1") || status.equals("3")){
				holder.tvState.setTextColor(context.getResources().getColor(R.color.titleBack));
			}else if(status.equals("2")){
				holder.tvState.setTextColor(context.getResources().getColor(R.color.orange));
			}
		}
		holder.tvState.setText(goods.getStatus_title());
		// Joins the total count and type title with a fixed character between them; for example, a
		// total of 5 and type title T gives "5个T".
		holder.tvGoodsName.setText(goods.getTotal_count()+"个"+goods.getType_title());
		// The remaining count follows a fixed label; for example, 3 left gives "剩余 3".
		holder.tvGoodsPrice.setText("剩余 "+goods.getLeft_count());
		
		// A null or empty URL falls back to the default picture, which also replaces whatever
		// image a recycled row showed before.
		if(!TextUtils.isEmpty(goods.getAdvert_img_url())){
			ImageLoaderUtil.getInstance().displayImage(goods.getAdvert_img_url(),
					holder.ivGoodsPic, true);
		}else{
			holder.ivGoodsPic.setImageDrawable(context.getResources().getDrawable(R.drawable.img_user_pic_default));
		}
		return view;
	}
	
	class ViewHolder{
		TextView tvState;
		TextView tvDate;
		ImageView ivGoodsPic;
		TextView tvGoodsName;
		TextView tvGoodsPrice;
	}

}
