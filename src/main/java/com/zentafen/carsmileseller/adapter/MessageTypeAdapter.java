/*
 * Shows Message items as rows with a type icon, title, content, post time and an unread dot; read
 * messages are shown in grey. Each row has a drag_handle view. Clicking it slides the row back
 * when the parent is a SlideMenuListView, then passes the row position to the TopListener set
 * through setTopListener. A row is reused only when the recycled view's tag is this adapter's
 * ViewHolder.
 */
package com.zentafen.carsmileseller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.entity.Message;
import com.yobn.baselib.util.DensityUtil;
import com.yobn.baselib.view.pullrefresh.SlideMenuListView;

import java.util.List;

public class MessageTypeAdapter extends ArrayAdapter<Message>{
	private Context mContext = null;
	private List<Message> mDataList = null;
	private TopListener mListener = null;
	public MessageTypeAdapter(Context context, List<Message> mMsgList) {
		// The superclass gets the same list, but the overrides below read mDataList directly.
		super(context, R.layout.adapter_message_type_item, 0, mMsgList);
		this.mContext = context;
		this.mDataList = mMsgList;
	}
	
	public void setTopListener(TopListener listener){
		mListener = listener;
	}
	

	@Override
	public int getCount() {
		// A null list counts as empty, which keeps getView from running, since getView reads
		// mDataList without a check.
		return mDataList != null ? mDataList.size() : 0;
	}

	@Override
	public Message getItem(int position) {
		return mDataList != null ? mDataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder{
		private ImageView mImageLogo;
		private TextView mBookName;
		private TextView mPeopleName;
		private TextView mCreateTime;
		private ImageView mIsModifyImg;
		private ImageView ivRedPonit;
		private View mDragView;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder = null;
		// Because of the instanceof check, a recycled view with some other tag is inflated fresh
		// instead of failing a cast.
		if (null != convertView && convertView.getTag() instanceof ViewHolder){
			holder = (ViewHolder) convertView.getTag();
		} else{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_message_type_item, null);
			holder.mImageLogo = (ImageView)convertView.findViewById(R.id.adapter_contact_book_list_logo);
			holder.mBookName = (TextView)convertView.findViewById(R.id.contact_book_name);
			holder.mPeopleName = (TextView)convertView.findViewById(R.id.contact_book_people_name);
			holder.mCreateTime = (TextView)convertView.findViewById(R.id.contact_book_create_time);
			holder.ivRedPonit=(ImageView)convertView.findViewById(R.id.ivRedPonit);
			holder.mDragView = convertView.findViewById(R.id.drag_handle);
			convertView.setTag(holder);
		}
		
		// A negative right padding of 100dp lets the row content extend past the row's right edge.
		convertView.setPadding(0, 0, -DensityUtil.dip2px(mContext, 100), 0);
		
		final ViewHolder delHolder = holder;
		final ViewGroup parentView = parent;
		// The position is stored on the handle, so at click time the listener reads the row that
		// was bound last, even after the view is reused.
		holder.mDragView.setTag(Integer.valueOf(position));
		holder.mDragView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row slides back before the listener is told to delete; with no listener set,
				// only the slide happens.
				if(parentView != null && parentView instanceof SlideMenuListView){
					((SlideMenuListView) parentView).slideBack();
				}
				final int index = (Integer) v.getTag();
				
				if (mListener != null) {
					mListener.del(index);
				}
			}
		});
		
		Message book = mDataList.get(position);
		int colorVal = mContext.getResources().getColor(R.color.black);
		// Only the exact text "true" counts as read; any other value shows the red dot with black
		// text. getIs_read must not be null.
		if(book.getIs_read().equals("true")) {
			colorVal = mContext.getResources().getColor(R.color.grey);
			delHolder.ivRedPonit.setVisibility(View.GONE);
		} else {
			delHolder.ivRedPonit.setVisibility(View.VISIBLE);
		}
		delHolder.mBookName.setTextColor(colorVal);
		delHolder.mPeopleName.setTextColor(colorVal);
		delHolder.mCreateTime.setTextColor(colorVal);
		delHolder.mBookName.setText(book.getTitle());
	    delHolder.mPeopleName.setText(book.getContent());
	    delHolder.mCreateTime.setText(book.getPost_time());
	    String type = book.getType();
	    // The type must not be null. Values other than the five listed leave the logo unchanged,
	    // so a reused row keeps its previous icon.
	    if(type.equals("1")) {//余额提醒
	    	delHolder.mImageLogo.setImageResource(R.drawable.img_msg_balance);
	    } else if(type.equals("2")) {//红包提醒
	    	delHolder.mImageLogo.setImageResource(R.drawable.img_msg_hb);
	    } else if(type.equals("3")) {//订单提醒
	    	delHolder.mImageLogo.setImageResource(R.drawable.img_msg_order);
	    } else if(type.equals("100")) {//公告提醒
	    	delHolder.mImageLogo.setImageResource(R.drawable.img_msg_notice);
	    } else if(type.equals("101")) {//系统消息
	    	delHolder.mImageLogo.setImageResource(R.drawable.img_msg_system);
	    }
		
		return convertView;
	}
	
	
	/**
	 * 回调监听
	 */
	public interface TopListener{
		/**
		 * Receives the list position whose drag handle was clicked.
		 */
		public void del(int position);
	}

}
