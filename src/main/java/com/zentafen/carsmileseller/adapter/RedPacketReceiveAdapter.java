/*
 * Shows who received red packets, one row per map of string fields keyed "open_time", "price",
 * "nick_name", "grade" and "img_url". Inflated rows are reused through a ViewHolder in the view's
 * tag. getView fills the receive time, the amount, the nickname, a grade icon for grades "1" to
 * "10", and the receiver's picture or a default one.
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
import com.zentafen.carsmileseller.util.ImageLoaderUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RedPacketReceiveAdapter extends BaseAdapter{
	
	private Context context;
	private List<Map<String, String>> list;
	
	/**
	 * Stores the caller's list by reference; each map is read by key at bind time, not parsed in
	 * advance.
	 */
	public RedPacketReceiveAdapter(Context context, LinkedList<Map<String, String>> mMsgList){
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
			view = LayoutInflater.from(context).inflate(R.layout.red_packet_receive_list_item, null);
			holder.tvState = (TextView) view.findViewById(R.id.tvState);
			holder.tvDate = (TextView) view.findViewById(R.id.tvDate);
			holder.tvGoodsName = (TextView)view.findViewById(R.id.tvGoodsName);
			holder.ivGoodsPic = (ImageView) view.findViewById(R.id.ivGoodsPic);
			holder.ivGrade = (ImageView) view.findViewById(R.id.ivGrade);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		Map<String, String> goods = list.get(position);
		// Java string concatenation turns a missing key into the text "null", so a map without
		// "open_time" shows the label followed by "null".
		holder.tvDate.setText("领取时间:"+goods.get("open_time"));
		// The price text has a fixed unit character appended; for example, "2.50" is shown as
		// "2.50元".
		holder.tvState.setText(goods.get("price")+"元");
		holder.tvGoodsName.setText(goods.get("nick_name"));
		
		// The "grade" key must be present, since a null grade makes equals throw. Values outside
		// "1" to "10" set no image and leave whatever the view already showed.
		String grade = goods.get("grade");
		if(grade.equals("1"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade1);
		
		if(grade.equals("2"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade2);
		
		if(grade.equals("3"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade3);
		
		if(grade.equals("4"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade4);
		
		if(grade.equals("5"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade5);
		
		if(grade.equals("6"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade6);
		
		if(grade.equals("7"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade7);
		
		if(grade.equals("8"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade8);
		
		if(grade.equals("9"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade9);
		
		if(grade.equals("10"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade10);
		
		
		
		
		// A missing or empty "img_url" shows the default picture instead, so a recycled row never
		// keeps the previous receiver's picture.
		if(!TextUtils.isEmpty(goods.get("img_url"))){
			ImageLoaderUtil.getInstance().displayImage(goods.get("img_url"),
					holder.ivGoodsPic, true);
		}else{
			holder.ivGoodsPic.setImageDrawable(context.getResources().getDrawable(R.drawable.img_user_pic_default));
		}
		return view;
	}
	
	/**
	 * Holds the row's child views so rebinding a recycled row needs no new lookups.
	 */
	class ViewHolder{
		TextView tvState;
		TextView tvDate;
		ImageView ivGoodsPic;
		TextView tvGoodsName;
		ImageView ivGrade;
	}

}
