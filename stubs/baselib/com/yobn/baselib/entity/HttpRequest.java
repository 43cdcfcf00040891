// Stand-in for the shop's base library (com.yobn.baselib): a request to post, its URL and form fields.
package com.yobn.baselib.entity;

import java.util.Map;

public class HttpRequest {

	private String url;
	private Map<String, String> params;

	public HttpRequest(String url) {
		this.url = url;
	}

	public HttpRequest(String url, Map<String, String> params) {
		this.url = url;
		this.params = params;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getParams() {
		return params;
	}
}
