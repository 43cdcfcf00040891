/*
 * Holds one node of the area tree: its id, display name and child nodes, each another AreaInfo.
 * There are no setters or constructor, so the fields are filled only by deserialization.
 */
package com.zentafen.carsmileseller.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the area tree: a province holds cities, a city holds areas.
 */
public class AreaInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private List<AreaInfo> children;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<AreaInfo> getChildren() {
		return children;
	}

}
