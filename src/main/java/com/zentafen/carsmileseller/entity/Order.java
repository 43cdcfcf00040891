/*
 * Maps an order JSON object onto fields of the same names with Gson, and maps a JSON array onto a
 * list. Amounts and counts stay as text. The class is Serializable so an order can be passed to
 * another screen as an intent extra, as CaptureActivity does with the scanned order. The one
 * non-JSON field, isEditState, is transient: Gson skips it when parsing, and Java serialization
 * leaves it out of the extra.
 */
package com.zentafen.carsmileseller.entity;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order as order_list and ticket_detail return it. Every JSON field is a String.
 */
public class Order implements Serializable{

	private static final long serialVersionUID = 1L;

	private String order_no;
	private String status;
	private String status_title;
	private String goods_title;
	private String goods_img_url;
	private String goods_price;
	private String goods_amount;
	private String shop_income;
	private String count;
	private String ticket_count;
	private String add_time;
	private String nick_name;
	private String grade;
	/**
	 * Whether the list shows the row's delete area. Set by the screen, not read from JSON.
	 */
	private transient boolean isEditState;

	public String getOrder_no() {
		return order_no;
	}

	public String getStatus() {
		return status;
	}

	public String getStatus_title() {
		return status_title;
	}

	public String getGoods_title() {
		return goods_title;
	}

	public String getGoods_img_url() {
		return goods_img_url;
	}

	public String getGoods_price() {
		return goods_price;
	}

	public String getGoods_amount() {
		return goods_amount;
	}

	public String getShop_income() {
		return shop_income;
	}

	public String getCount() {
		return count;
	}

	public String getTicket_count() {
		return ticket_count;
	}

	public String getAdd_time() {
		return add_time;
	}

	public String getNick_name() {
		return nick_name;
	}

	public String getGrade() {
		return grade;
	}

	/**
	 * After parsing or after passing through an intent extra this is false, because the field is
	 * transient.
	 */
	public boolean isEditState() {
		return isEditState;
	}

	/**
	 * Changes only this object; the list row has to be redrawn for the change to show.
	 */
	public void setEditState(boolean isEditState) {
		this.isEditState = isEditState;
	}

	/**
	 * Goes through the object's text form so Gson can map it; keys missing from the JSON leave
	 * their fields null.
	 */
	public static Order getInfo(JSONObject jsonObject){
		String jsonString = jsonObject.toString();
		Gson gson = new Gson();
		Order info = gson.fromJson(jsonString, Order.class);
		return info;
	}

	public static ArrayList<Order> getInfoList(JSONArray jsonArray){
		ArrayList<Order> infoList = new ArrayList<Order>();
		int count = jsonArray.length();
		for(int i=0;i<count;i++){
			try {
				// An element that is not an object is logged and skipped, so the list can be
				// shorter than the array.
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Order info = getInfo(jsonObject);
				infoList.add(info);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return infoList;
	}

}
