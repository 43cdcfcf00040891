/*
 * Binds a list of Order entries to rows of a list view, inflating each row once and reusing it
 * through a ViewHolder stored as the row view's tag. getView fills the order number, status,
 * goods, prices, buyer name and grade icon for the order at a position, then switches the row
 * between two modes by the order's edit state. In edit mode the delete area is shown, and its
 * click reports a cancel or delete operation with the row position to the hosting Context, which
 * must implement IOrderOperateListener. Otherwise the operation area is shown instead. The adapter
 * reads the list it was given directly, so later changes to that list show up on the next count or
 * bind.
 */
package com.zentafen.carsmileseller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.entity.Order;
import com.zentafen.carsmileseller.fragment.OrderFrame;
import com.zentafen.carsmileseller.impl.IOrderOperateListener;
import com.zentafen.carsmileseller.util.ImageLoaderUtil;

import java.util.List;

public class OrderListAdapter extends BaseAdapter {
	
	/**
	 * Used to inflate rows, and also cast to IOrderOperateListener when the delete area is
	 * clicked, so it must be that listener for edit mode to work.
	 */
	private Context mContext = null;
	/**
	 * Held by reference, not copied; must not be null because getCount and getView call it without
	 * a check.
	 */
	private List<Order> mDataList = null;
	
	/**
	 * Caches the child views of one inflated row so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder{
		private ImageView ivGoodsPic;
		private TextView tvOrderState;
		private TextView tvGoodsName;
		private TextView tvCount;
		private TextView tvUnitePrice;
		private TextView tvTotalPrice;
		private LinearLayout layDelOrder;
		private RelativeLayout layOrderOP;
		private Button btnOrderOP;

		private TextView tvOrderId;
		private TextView tvTime;
		private TextView tvUserName;
		private ImageView ivGrade;
		private TextView tvRealPrice;
	}
	
	public OrderListAdapter(Context context, List<Order> mMsgList){
		mContext = context;
		mDataList = mMsgList;
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Order getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if(view == null){
			holder = new ViewHolder();
			// Inflating with a null parent means the root's XML layout params are not applied
			// against the list.
			view = LayoutInflater.from(mContext).inflate(R.layout.adapter_order_list_item, null);
			
			holder.ivGoodsPic = (ImageView)view.findViewById(R.id.ivGoodsPic);
			holder.tvOrderState = (TextView)view.findViewById(R.id.tvOrderState);
			holder.tvGoodsName = (TextView)view.findViewById(R.id.tvGoodsName);
			holder.tvCount = (TextView)view.findViewById(R.id.tvCount);
			holder.tvTotalPrice = (TextView)view.findViewById(R.id.tvTotalPrice);
			holder.layDelOrder = (LinearLayout)view.findViewById(R.id.layDelOrder);
			holder.layOrderOP = (RelativeLayout)view.findViewById(R.id.layOrderOP);
			holder.btnOrderOP = (Button)view.findViewById(R.id.btnOrderOP);
			holder.tvOrderId = (TextView)view.findViewById(R.id.tvOrderId);
			holder.tvUnitePrice = (TextView)view.findViewById(R.id.tvUnitePrice);
			
			holder.tvTime = (TextView)view.findViewById(R.id.tvTime);
			holder.tvUserName = (TextView)view.findViewById(R.id.tvUserName);
			holder.ivGrade = (ImageView)view.findViewById(R.id.ivGrade);
			holder.tvRealPrice = (TextView)view.findViewById(R.id.tvRealPrice);
			// The holder is kept in the tag so the recycle branch below can get it back with
			// getTag.
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		Order order = mDataList.get(position);
		ImageLoaderUtil.getInstance().displayImage(order.getGoods_img_url(),
                holder.ivGoodsPic, false);
		holder.tvOrderId.setText("订单编号["+order.getOrder_no()+"]");
		// Captured as final for the click listeners; since listeners are rebuilt on every bind,
		// the captured state and position always belong to the order now shown in the row.
		final String orderState = order.getStatus();
		holder.tvOrderState.setText(order.getStatus_title());
		holder.tvGoodsName.setText(order.getGoods_title());
		holder.tvCount.setText(order.getCount());
		holder.tvUnitePrice.setText("￥"+order.getGoods_price());
		
		
		holder.tvTime.setText(order.getAdd_time());
		holder.tvUserName.setText(order.getNick_name());
		// Grade is compared as a string and must not be null. Only "1" to "10" set an image here;
		// any other grade shows none.
		holder.ivGrade.setImageDrawable(null);
		// The drawable is cleared first because a recycled row would otherwise keep the previous
		// order's icon; for example, a row that showed grade "3" and is rebound to grade "12" ends
		// up blank. Each check below runs, but at most one can match.
		if(order.getGrade().equals("1"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade1);
		
		if(order.getGrade().equals("2"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade2);
		
		if(order.getGrade().equals("3"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade3);
		
		if(order.getGrade().equals("4"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade4);
		
		if(order.getGrade().equals("5"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade5);
		
		if(order.getGrade().equals("6"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade6);
		
		if(order.getGrade().equals("7"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade7);
		
		if(order.getGrade().equals("8"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade8);
		
		if(order.getGrade().equals("9"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade9);
		
		if(order.getGrade().equals("10"))
			holder.ivGrade.setImageResource(R.drawable.img_user_grade10);
		holder.tvTotalPrice.setText("￥"+order.getGoods_amount());
		holder.tvRealPrice.setText("￥"+order.getShop_income());
		// The button carries the same status title as tvOrderState.
		holder.btnOrderOP.setText(order.getStatus_title());
		if(order.isEditState()){
			holder.layDelOrder.setVisibility(View.VISIBLE);
			holder.layDelOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// State "1" reports a cancel; "3", "9" and "11" report a delete; "2", "8",
					// "10" and any unlisted state do nothing. The position is the row index at
					// bind time.
					if(orderState.equals("1")){
						((IOrderOperateListener)mContext).operateOrder(OrderFrame.ORDER_OP_CANCEL, position);
					}else if(orderState.equals("2")){
						
					}else if(orderState.equals("3")){
						((IOrderOperateListener)mContext).operateOrder(OrderFrame.ORDER_OP_DELETE, position);
					}else if(orderState.equals("9")||orderState.equals("11")){
						((IOrderOperateListener)mContext).operateOrder(OrderFrame.ORDER_OP_DELETE, position);
					}else if(orderState.equals("8")){
						
					}else if(orderState.equals("10")){
						
					}
				}
			});
			// Both listeners below are cleared so a row recycled from normal mode does not keep
			// click handlers from its earlier bind.
			holder.layOrderOP.setVisibility(View.GONE);
			view.setOnClickListener(null);
			holder.btnOrderOP.setOnClickListener(null);
		}else{
			// Mirror of the edit branch: the delete area is hidden and its listener removed so a
			// row recycled from edit mode cannot report a cancel or delete.
			holder.layDelOrder.setVisibility(View.GONE);
			holder.layDelOrder.setOnClickListener(null);
			holder.layOrderOP.setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			holder.btnOrderOP.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(orderState.equals("1") || orderState.equals("2") || orderState.equals("3") || orderState.equals("8") 
							|| orderState.equals("9") || orderState.equals("10") ){
					}else if(orderState.equals("11")){
					}
				}
			});
		}
		return view;
	}

}
