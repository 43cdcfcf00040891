/*
 * Maps one goods JSON object onto fields of the same names with Gson, and maps a JSON array onto a
 * list. Prices, counts and distance stay as text, exactly as the server sends them.
 */
package com.zentafen.carsmileseller.entity;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the shop's goods as the goods action returns it.
 */
public class Goods {

	private String id;
	private String title;
	private String img_url;
	private String sell_price;
	private String market_price;
	private String sell_count;
	private String distance;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getImg_url() {
		return img_url;
	}

	public String getSell_price() {
		return sell_price;
	}

	public String getMarket_price() {
		return market_price;
	}

	public String getSell_count() {
		return sell_count;
	}

	public String getDistance() {
		return distance;
	}

	/**
	 * The object is turned back into text so Gson can read it; keys missing from the JSON leave
	 * their fields null.
	 */
	public static Goods getInfo(JSONObject jsonObject){
		String jsonString = jsonObject.toString();
		Gson gson = new Gson();
		Goods info = gson.fromJson(jsonString, Goods.class);
		return info;
	}

	public static ArrayList<Goods> getInfoList(JSONArray jsonArray){
		ArrayList<Goods> infoList = new ArrayList<Goods>();
		int count = jsonArray.length();
		for(int i=0;i<count;i++){
			try {
				// An element that is not an object is logged and skipped, so the list can be
				// shorter than the array.
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Goods info = getInfo(jsonObject);
				infoList.add(info);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return infoList;
	}

}
