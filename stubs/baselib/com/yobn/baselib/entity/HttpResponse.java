// Stand-in for the shop's base library (com.yobn.baselib): the body of an answered request.
package com.yobn.baselib.entity;

public class HttpResponse {

	private String responseBody;

	public HttpResponse(String responseBody) {
		this.responseBody = responseBody;
	}

	public String getResponseBody() {
		return responseBody;
	}
}
