package com.message.util.tools;

import java.util.HashMap;

/**
 * One labelled group of fields of a multi-value address-book property (an address, an IM account).
 */
public class LabelDictionaryValue {
	public String label;
	public HashMap<String, String> value;

	public LabelDictionaryValue(String label, HashMap<String, String> value) {
		this.label = label;
		this.value = value;
	}
}
