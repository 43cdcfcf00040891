/*
 * Maps a message JSON object onto fields of the same names with Gson, and maps a JSON array onto a
 * list. Unlike the other entities, every field here has a setter, so an instance can also be built
 * field by field instead of from JSON. All values, is_read and post_time included, are held as
 * text.
 */
package com.zentafen.carsmileseller.entity;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message as the messages action returns it and MsgDBAdmin stores it. is_read holds the text
 * "true" or "false".
 */
public class Message {

	private String id;
	private String type;
	private String value;
	private String title;
	private String content;
	private String is_read;
	private String post_time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIs_read() {
		return is_read;
	}

	public void setIs_read(String is_read) {
		this.is_read = is_read;
	}

	public String getPost_time() {
		return post_time;
	}

	public void setPost_time(String post_time) {
		this.post_time = post_time;
	}

	/**
	 * Goes through the object's text form so Gson can map it; keys missing from the JSON leave
	 * their fields null.
	 */
	public static Message getInfo(JSONObject jsonObject){
		String jsonString = jsonObject.toString();
		Gson gson = new Gson();
		Message info = gson.fromJson(jsonString, Message.class);
		return info;
	}

	/**
	 * Never returns null; an empty array gives an empty list.
	 */
	public static ArrayList<Message> getInfoList(JSONArray jsonArray){
		ArrayList<Message> infoList = new ArrayList<Message>();
		int count = jsonArray.length();
		for(int i=0;i<count;i++){
			try {
				// A non-object element throws here; it is logged and skipped, so the list can be
				// shorter than the array.
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Message info = getInfo(jsonObject);
				infoList.add(info);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return infoList;
	}

}
