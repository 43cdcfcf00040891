/*
 * Carries one user's profile and counters as strings, filled from JSON by Gson. getInfo turns a
 * single JSONObject into a User by handing its text to Gson, which matches JSON keys to the field
 * names as written, so keys such as contact_name or unread_msg_count fill the fields of the same
 * name. getInfoList applies getInfo to each element of a JSONArray and collects the results.
 */
package com.zentafen.carsmileseller.entity;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable{

	/**
	 * A fixed serialization id, so a stored or passed User stays readable as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = -9037211278686900001L;
    private String id;
    private String name;
    private String service;
    private String contact_name;
    private String contact_mobile;
    private String img_url;
    /**
     * Counts and amounts are held as strings exactly as Gson reads them; none is parsed here.
     */
    private String total_income;
    private String today_income;
    private String wait_validate_count;
    private String wait_pay_count;
    private String amount;
    private String cmt_count;
    private String wait_reply_count;
    private String hb_count;
    private String mobile;
    private String unread_msg_count;
	private String phone;
	
	/**
	 * getPhone and setPhone are final, so a subclass cannot override them, unlike the other
	 * accessors.
	 */
	public final String getPhone() {
		return phone;
	}

	public final void setPhone(String phone) {
		this.phone = phone;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getContact_name() {
		return contact_name;
	}


	public void setContact_name(String contact_name) {
		this.contact_name = contact_name;
	}


	public String getContact_mobile() {
		return contact_mobile;
	}


	public void setContact_mobile(String contact_mobile) {
		this.contact_mobile = contact_mobile;
	}


	public String getTotal_income() {
		return total_income;
	}

	public void setTotal_income(String total_income) {
		this.total_income = total_income;
	}

	public String getToday_income() {
		return today_income;
	}

	public void setToday_income(String today_income) {
		this.today_income = today_income;
	}



	public String getWait_validate_count() {
		return wait_validate_count;
	}

	public void setWait_validate_count(String wait_validate_count) {
		this.wait_validate_count = wait_validate_count;
	}

	public String getCmt_count() {
		return cmt_count;
	}

	public void setCmt_count(String cmt_count) {
		this.cmt_count = cmt_count;
	}

	public String getWait_reply_count() {
		return wait_reply_count;
	}

	public void setWait_reply_count(String wait_reply_count) {
		this.wait_reply_count = wait_reply_count;
	}

	public String getHb_count() {
		return hb_count;
	}

	public void setHb_count(String hb_count) {
		this.hb_count = hb_count;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getUnread_msg_count() {
		return unread_msg_count;
	}

	public void setUnread_msg_count(String unread_msg_count) {
		this.unread_msg_count = unread_msg_count;
	}

	public String getWait_pay_count() {
		return wait_pay_count;
	}

	public void setWait_pay_count(String wait_pay_count) {
		this.wait_pay_count = wait_pay_count;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}



	public static User getInfo(JSONObject jsonObject){
        // The object is turned back into its JSON text for Gson to read; a key with no matching
        // field is skipped, and a field with no key stays null.
        String jsonString = jsonObject.toString();
        Gson gson = new Gson();
        User info = gson.fromJson(jsonString, User.class);
        return info;
    }
    public static ArrayList<User> getInfoList(JSONArray jsonArray){
        ArrayList<User> infoList = new ArrayList<User>();
        int count = jsonArray.length();
        for(int i=0;i<count;i++){
            new User();
            try {
                // An element that is not a JSON object throws JSONException, is logged and is left
                // out, so the result can be shorter than the array; for three elements with the
                // second a plain number, two users come back.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                User info = getInfo(jsonObject);
                infoList.add(info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return infoList;
    }

}
