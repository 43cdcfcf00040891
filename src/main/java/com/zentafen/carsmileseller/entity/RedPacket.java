/*
 * Maps a red packet JSON object onto fields of the same names with Gson, and maps a JSON array
 * onto a list. Nested objects become string maps (age, sex, car_price, pca) or a RedPacketSetting,
 * and all other values stay as text. Because the whole object is passed as an extra, every
 * non-null field value must itself be serializable, RedPacketSetting included. Only id and status
 * have setters, so they are the only values a screen can change after parsing.
 */
package com.zentafen.carsmileseller.entity;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A red packet as hbs and hb_detail return it; passed between screens as an extra.
 */
public class RedPacket implements Serializable{

	private static final long serialVersionUID = 1L;

	private String id;
	private String status;
	private String status_title;
	private String type;
	private String type_title;
	private String name;
	private String greetings;
	private String img_url;
	private String advert_img_url;
	private String total_count;
	private String left_count;
	private String add_time;
	private String address;
	private String mobile;
	private String phone;
	private String send_time;
	private String pause_time;
	/**
	 * The chosen option: {id, name}.
	 */
	private Map<String,String> age;
	/**
	 * Same {id, name} form as age.
	 */
	private Map<String,String> sex;
	/**
	 * Same {id, name} form as age.
	 */
	private Map<String,String> car_price;
	/**
	 * The chosen area: {p_id, c_id, a_id, name}, name holding the three names split by spaces.
	 */
	private Map<String,String> pca;
	/**
	 * The option lists to choose from.
	 */
	private RedPacketSetting settings;

	public String getId() {
		return id;
	}

	/**
	 * Lets a screen give the packet the id the server assigns to it.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Changes only the status code; status_title keeps its parsed text.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus_title() {
		return status_title;
	}

	public String getType() {
		return type;
	}

	public String getType_title() {
		return type_title;
	}

	public String getName() {
		return name;
	}

	public String getGreetings() {
		return greetings;
	}

	public String getImg_url() {
		return img_url;
	}

	public String getAdvert_img_url() {
		return advert_img_url;
	}

	public String getTotal_count() {
		return total_count;
	}

	public String getLeft_count() {
		return left_count;
	}

	public String getAdd_time() {
		return add_time;
	}

	public String getAddress() {
		return address;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPhone() {
		return phone;
	}

	public String getSend_time() {
		return send_time;
	}

	public String getPause_time() {
		return pause_time;
	}

	public Map<String, String> getAge() {
		return age;
	}

	public Map<String, String> getSex() {
		return sex;
	}

	public Map<String, String> getCar_price() {
		return car_price;
	}

	public Map<String, String> getPca() {
		return pca;
	}

	public RedPacketSetting getSettings() {
		return settings;
	}

	/**
	 * Gson builds the nested maps and the settings object from the matching JSON objects; a key
	 * missing from the JSON leaves its field null.
	 */
	public static RedPacket getInfo(JSONObject jsonObject){
		String jsonString = jsonObject.toString();
		Gson gson = new Gson();
		RedPacket info = gson.fromJson(jsonString, RedPacket.class);
		return info;
	}

	public static ArrayList<RedPacket> getInfoList(JSONArray jsonArray){
		ArrayList<RedPacket> infoList = new ArrayList<RedPacket>();
		int count = jsonArray.length();
		for(int i=0;i<count;i++){
			try {
				// An element that is not an object is logged and skipped, so the list can be
				// shorter than the array.
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				RedPacket info = getInfo(jsonObject);
				infoList.add(info);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return infoList;
	}

}
