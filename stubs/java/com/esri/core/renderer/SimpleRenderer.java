// Stand-in for the ArcGIS Runtime 10.x class SimpleRenderer: draws every feature with one symbol.
package com.esri.core.renderer;

import com.esri.core.symbol.Symbol;

public class SimpleRenderer implements Renderer {
	private static final long serialVersionUID = 1L;

	private final Symbol symbol;
	private String label;
	private String description;

	public SimpleRenderer(Symbol symbol) {
		this.symbol = symbol;
	}

	public SimpleRenderer(Symbol symbol, String label, String description) {
		this(symbol);
		this.label = label;
		this.description = description;
	}

	public String getLabel() {
		return this.label;
	}

	public String getDescription() {
		return this.description;
	}
}
