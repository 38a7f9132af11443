package com.message.util.tools;

/**
 * One labelled value of a multi-value address-book property (a phone number, an email, a URL).
 */
public class LabelStringValue {
	public String label;
	public String value;

	public LabelStringValue(String label, String value) {
		this.label = label;
		this.value = value;
	}
}
