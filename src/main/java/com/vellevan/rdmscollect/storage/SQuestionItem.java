/*
 * Pairs a numeric id with a piece of text, both set in the constructor and exposed through
 * getters.
 */
package com.vellevan.rdmscollect.storage;

public class SQuestionItem {
	private Integer id;
	private CharSequence text;
	
	public SQuestionItem(Integer id, CharSequence text)
	{
		this.id = id;
		this.text = text;
	}
	
	public Integer getId()
	{
		return id;
	}
	
	public CharSequence getText()
	{
		return text;
	}
}
