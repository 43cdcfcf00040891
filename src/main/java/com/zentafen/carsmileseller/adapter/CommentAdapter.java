/*
 * Shows customer comments from a list of Comment objects; each row has an avatar, a grade icon,
 * text, date, star rating, goods title, up to five thumbnails and a reply area. Tapping a
 * thumbnail opens MallImageActivity on the comment's image list at the tapped index. For a comment
 * with no reply, tapping the reply area opens showReplyDialog. A confirmed non-empty reply goes to
 * CommentTotalFrame.replyComment when one was passed to the constructor, and to the hosting
 * WaitReplyCommentActivity otherwise. The context must be an Activity, since both screen-width
 * reads cast it.
 */
package com.zentafen.carsmileseller.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.activity.MallImageActivity;
import com.zentafen.carsmileseller.activity.WaitReplyCommentActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.entity.Comment;
import com.zentafen.carsmileseller.fragment.CommentTotalFrame;
import com.zentafen.carsmileseller.util.ImageLoaderUtil;
import com.yobn.baselib.util.DensityUtil;
import com.yobn.baselib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {

	private Context context;
	private List<Comment> list;
	/**
	 * May be null; replies then go to the context, cast to WaitReplyCommentActivity.
	 */
	private CommentTotalFrame commentTotalFrame;

	public CommentAdapter(Context context, List<Comment> mList, CommentTotalFrame commentTotalFrame) {
		this.context = context;
		this.list = mList;
		this.commentTotalFrame=commentTotalFrame;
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
		// Every row reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final Comment comment = list.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.comment_item, null);
			holder.ivUserPic = (ImageView) convertView.findViewById(R.id.ivUserPic);
			holder.ivUserGrade = (ImageView) convertView.findViewById(R.id.ivUserGrade);
			holder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
			holder.tvCommUserName = (TextView) convertView.findViewById(R.id.tvCommUserName);
			holder.tvCommDate = (TextView) convertView.findViewById(R.id.tvCommDate);
			holder.ratBarEvaluate = (RatingBar) convertView.findViewById(R.id.ratBarEvaluate);
			holder.tvGoodsName = (TextView) convertView.findViewById(R.id.tvGoodsName);
			holder.layImgs = (LinearLayout) convertView.findViewById(R.id.layImgs);
			holder.layReply=(LinearLayout) convertView.findViewById(R.id.layReply);
			holder.tvReply=(TextView) convertView.findViewById(R.id.tvReply);
			holder.tvReplyBtn=(TextView) convertView.findViewById(R.id.tvReplyBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if(!TextUtils.isEmpty(comment.getCmt_thumb_url())) {
			// Clearing first stops a reused row from adding new thumbnails on top of the old ones.
			holder.layImgs.removeAllViews();
			holder.layImgs.setVisibility(View.VISIBLE);
			DisplayMetrics metric = new DisplayMetrics();   
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);  
			int width = metric.widthPixels;     // 屏幕宽度（像素） 
			int layPaddingLeft=holder.layImgs.getPaddingLeft();
			int layPaddingRight=holder.layImgs.getPaddingRight();
			// Five images each get a 2dp margin on both sides, so ten margins are taken off before
			// dividing by five. Example: a 1080px screen, 20px padding on each side, and 2dp = 6px
			// at density 3 give (1080 - 40 - 60) / 5 = 196px square images.
			int showWidth=(width-layPaddingLeft-layPaddingRight-DensityUtil.dip2px(context, 2)*10)/5;
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(showWidth, showWidth);
			lp.setMargins(DensityUtil.dip2px(context, 2), 0, DensityUtil.dip2px(context, 2),0);
			// Thumbnail URLs are comma-separated, and only the first five are shown.
			String[] strArray=comment.getCmt_thumb_url().split(",");
			int recelCount=strArray.length;
			if(recelCount>5) recelCount=5;
			for (int i = 0; i < recelCount; i++) {
				ImageView img=new ImageView(context);
				img.setLayoutParams(lp);
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Both indexes are stored as view tags, so the listener reads its comment and its
				// slot when the click happens.
				img.setTag(R.id.position, i);
				img.setTag(R.id.position_parent, position);
				img.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						int index=(Integer) v.getTag(R.id.position);
						int indexParent=(Integer)v.getTag(R.id.position_parent);
						// The viewer's list comes from cmt_img_url, not from the thumbnail list,
						// and the tapped slot is used as the index into it.
						String[] strArray=list.get(indexParent).getCmt_img_url().split(",");
						ArrayList<String> imageUrls = new ArrayList<String>();
						ArrayList<String> imageUrlDescs = new ArrayList<String>();
						for (int i = 0; i < strArray.length; i++) {
							imageUrls.add(strArray[i]);
							// One empty description per URL keeps the two extras the same length.
							imageUrlDescs.add("");
						}
						Intent it=new Intent(context, MallImageActivity.class);
						it.putExtra("imageUrls", imageUrls);
						it.putExtra("imageUrlDescs", imageUrlDescs);
						it.putExtra("imageIndex", index);
						context.startActivity(it);			
					}
				});
				ImageLoaderUtil.getInstance().displayImage(strArray[i], img, false);
				holder.layImgs.addView(img);
			}
		}else{
			holder.layImgs.setVisibility(View.GONE);
		}
		ImageLoaderUtil.getInstance().displayImage(comment.getImg_url(), holder.ivUserPic, true);
		// Only grades "1" to "10" set an icon. Any other grade shows none. getGrade must not be
		// null.
		holder.ivUserGrade.setImageDrawable(null);
		if (comment.getGrade().equals("1")) {
			holder.ivUserGrade.setImageResource(R.drawable.img_user_grade1);
		}
		if (comment.getGrade().equals("2")) {
			holder.ivUserGrade.setImageResource(R.drawable.img_user_grade2);
		}
		if (comment.getGrade().equals("3")) {
			holder.ivUserGrade.setImageResource(R.drawable.img_user_grade3);
		}
		if (comment.getGrade().equals("4")) {
			holder.ivUserGrade.setImageResource(R.drawable.img_user_grade4);
		}
		if (comment.getGrade().equals("5")) {
			holder.ivUserGrade.setImageResource(R.drawable.img_user_grade5);
		}
		if (comment.getGrade().equals("6")) {
			holder.ivUserGrade.setImageResource(R.drawable.img_user_grade6);
		}
		if (comment.getGrade().equals("7")) {
			holder.ivUserGrade.setImageResource(R.drawable.img_user_grade7);
		}
		if (comment.getGrade().equals("8")) {
			holder.ivUserGrade.setImageResource(R.drawable.img_user_grade8);
		}
		if (comment.getGrade().equals("9")) {
			holder.ivUserGrade.setImageResource(R.drawable.img_user_grade9);
		}
		if (comment.getGrade().equals("10")) {
			holder.ivUserGrade.setImageResource(R.drawable.img_user_grade10);
		}
		holder.tvComment.setText(comment.getRemark());
		holder.tvCommUserName.setText(comment.getNick_name());
		holder.tvCommDate.setText(comment.getAdd_time());
		// The score goes through emptyStrToZero before it is parsed as a float, so text that is
		// not numeric throws NumberFormatException.
		holder.ratBarEvaluate.setRating(Float.valueOf(StringUtils.emptyStrToZero(comment.getScore())));
		holder.tvGoodsName.setText(comment.getTitle());
		// A row with no reply opens the reply dialog when tapped. A row that has a reply clears
		// the listener, which a reused row would otherwise keep.
		if(TextUtils.isEmpty(comment.getReply())){		
			holder.layReply.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {					
					showReplyDialog(position);
				}
			});
			holder.tvReply.setText("评价回复");
			holder.tvReplyBtn.setVisibility(View.VISIBLE);
		}else{
			holder.layReply.setOnClickListener(null);
			String addStr="商家回复:";
			ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.rgb(235, 99,99));
			SpannableStringBuilder builder = new SpannableStringBuilder(addStr+" "+comment.getReply());
			// Only the prefix is coloured; the span ends at its length, before the space and the
			// reply text.
			builder.setSpan(redSpan, 0, addStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tvReply.setText(builder);
			holder.tvReplyBtn.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Builds and shows a full-width reply dialog for the comment at position, and passes that list
	 * index straight to the reply handler.
	 */
	private void showReplyDialog(final int position) {
		final Dialog mDialog = new Dialog(context, R.style.dialog);
		mDialog.show();
		Window mWindow = mDialog.getWindow();
		// The dialog opens with the keyboard shown and resizes its window, which keeps the input
		// and buttons above the keyboard.
		mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | 
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mWindow.setContentView(R.layout.dialog_show_message);
		WindowManager m = ((Activity) context).getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = mWindow.getAttributes();
		p.height = WindowManager.LayoutParams.MATCH_PARENT;
		// The width is set to the display width in pixels and the height matches the parent, so
		// the window covers the screen and its outer layout receives taps outside the dialog body.
		p.width = d.getWidth();
		mWindow.setAttributes(p); 
		final EditText etMessage=(EditText) mWindow.findViewById(R.id.etMessage);
		Button btnCancel=(Button)mWindow.findViewById(R.id.btnCancel);
		Button btnConfirm=(Button)mWindow.findViewById(R.id.btnConfirm);
		btnCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				mDialog.dismiss();			
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String string=etMessage.getText().toString().trim();
				// An empty or whitespace-only reply shows an alert and sends nothing; the dismiss
				// below closes the dialog in both cases.
				if(TextUtils.isEmpty(string)){
					AppConfig.alert("回复内容不能为空");
				}
				else{
					if(commentTotalFrame!=null){
						commentTotalFrame.replyComment(position,string);
					}else{
						((WaitReplyCommentActivity)context).replyComment(position,string);
					}
				}
				mDialog.dismiss();			
			}
		});
	
		
		final RelativeLayout layDialog=(RelativeLayout)mWindow.findViewById(R.id.layDialog);
		LinearLayout layMainDialog=(LinearLayout) mWindow.findViewById(R.id.layMainDialog);
		// When the finger lifts outside layDialog's horizontal or vertical bounds, the dialog
		// closes. Returning true consumes every touch on the outer layout.
		layMainDialog.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {  
				int top = layDialog.getTop();  
				int bottom = layDialog.getBottom();  
				int y = (int) event.getY();  
				if (event.getAction() == MotionEvent.ACTION_UP) {  
					if (y < top || y > bottom) {  
						mDialog.dismiss(); 
					}  
				} 				
				int left = layDialog.getLeft();  
				int right = layDialog.getRight();  
				int x = (int) event.getX();  
				if (event.getAction() == MotionEvent.ACTION_UP) {  
					if (x < left || x> right) {  
						mDialog.dismiss(); 
					}  
				}   
				return true;  
			}  
		});  
	}
	

	/**
	 * Caches the child views of one inflated comment_item row.
	 */
	class ViewHolder {
		ImageView ivUserPic;
		ImageView ivUserGrade;
		LinearLayout layImgs;
		TextView tvComment;
		TextView tvCommUserName;
		TextView tvCommDate;
		RatingBar ratBarEvaluate;
		TextView tvGoodsName;
		LinearLayout layReply;
		TextView tvReply;
		TextView tvReplyBtn;
	}

}
