package com.huaban.bizhi.model;

/**
 * A tab of the main screen: the type of list it shows and its title.
 */
public class BiZhiTab {

	private final String _type;
	private final String _name;

	public BiZhiTab(String type, String name) {
		_type = type;
		_name = name;
	}

	public String getType() {
		return _type;
	}

	public String getName() {
		return _name;
	}
}
