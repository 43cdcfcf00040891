/*
 * Keeps the context it is given and exposes no methods of its own.
 */
package com.zentafen.carsmileseller.entity;

import android.content.Context;

/**
 * The object WebActivity hands to its page as "dbmall".
 */
public class JavaScriptEntity {

	private Context context;

	public JavaScriptEntity(Context context) {
		this.context = context;
	}

}
