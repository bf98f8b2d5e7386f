// Stand-in for the SDK that profiling rules are written with.
package com.pb.spectrum.productsdk.profiling.rule.iometadata;

/** A service output field; only selected ones are used. */
public class Field {
	private String name;
	private String type;
	private boolean selected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
