package com.dorbelor.pm.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The fields of a form posted by AppClient, in the order they were added.
 */
public class FormData {
	private List<NameValuePair> nvps = new ArrayList<NameValuePair>();

	public void addParam(String name, String value) {
		nvps.add(new BasicNameValuePair(name, value));
	}

	public List<NameValuePair> getNvps() {
		return nvps;
	}
}
