// Stand-in for the ArcGIS Runtime 10.x class Field: a layer field's name and alias.
package com.esri.core.map;

import java.io.Serializable;

public class Field implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String alias;

	public Field(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	public String getName() {
		return this.name;
	}

	public String getAlias() {
		return this.alias;
	}
}
