/*
 * Maps one comment JSON object onto fields of the same names with Gson, and maps a JSON array onto
 * a list of comments. Keys missing from the JSON leave their fields null. Only reply has a setter,
 * so it is the one value that can change after parsing.
 */
package com.zentafen.carsmileseller.entity;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A customer's comment as comment_list returns it.
 */
public class Comment {

	private String id;
	private String title;
	private String remark;
	private String score;
	private String grade;
	private String nick_name;
	private String img_url;
	private String add_time;
	private String reply;
	/**
	 * Comma-separated thumbnail URLs, in the same order as cmt_img_url.
	 */
	private String cmt_thumb_url;
	/**
	 * Comma-separated full-size picture URLs.
	 */
	private String cmt_img_url;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getRemark() {
		return remark;
	}

	public String getScore() {
		return score;
	}

	public String getGrade() {
		return grade;
	}

	public String getNick_name() {
		return nick_name;
	}

	public String getImg_url() {
		return img_url;
	}

	public String getAdd_time() {
		return add_time;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public String getCmt_thumb_url() {
		return cmt_thumb_url;
	}

	public String getCmt_img_url() {
		return cmt_img_url;
	}

	/**
	 * Goes through the object's text form so Gson can map it; field names must match the JSON keys
	 * exactly, including the underscores.
	 */
	public static Comment getInfo(JSONObject jsonObject){
		String jsonString = jsonObject.toString();
		Gson gson = new Gson();
		Comment info = gson.fromJson(jsonString, Comment.class);
		return info;
	}

	/**
	 * Never returns null; an empty array gives an empty list.
	 */
	public static ArrayList<Comment> getInfoList(JSONArray jsonArray){
		ArrayList<Comment> infoList = new ArrayList<Comment>();
		int count = jsonArray.length();
		for(int i=0;i<count;i++){
			try {
				// getJSONObject throws when an element is not an object. The catch logs the error
				// and moves to the next index, so the list can be shorter than the array; for
				// example, 3 elements with 1 bad one give 2 comments.
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Comment info = getInfo(jsonObject);
				infoList.add(info);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return infoList;
	}

}
