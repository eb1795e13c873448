/*
 * One lookup entry: a name to show and match, plus optional detail.
 */
package com.vellevan.collectlibrary.controls;

public class LookupItem {

	String itemName;
	String itemDetail;
	
	public LookupItem(String name, String detail) {
		itemName = name;
		itemDetail = detail;
	}
	
}
