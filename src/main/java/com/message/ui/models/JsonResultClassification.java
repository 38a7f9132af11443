package com.message.ui.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list of Classification entries, which starts empty.
 */
public class JsonResultClassification {

	/**
	 * The field name is capitalised like its type. In setClassification the bare name therefore
	 * refers to this field, while the lowercase parameter is the new value.
	 */
	private List<Classification> Classification=new ArrayList<Classification>();

	public List<Classification> getClassification() {
		return Classification;
	}

	public void setClassification(List<Classification> classification) {
		Classification = classification;
	}

	@Override
	public String toString() {
		return "JsonClassification [Classification=" + Classification + "]";
	}

}
