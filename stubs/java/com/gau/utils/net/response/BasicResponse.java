// Replacement for the GOMO "gau" net library's response (com.gau.utils.net.response), which can't be had
// here; written from the project's callers (HttpAdapter, DataHttpOperator).
package com.gau.utils.net.response;

public class BasicResponse implements IResponse {
	private final int mType;
	private final Object mResponse;

	public BasicResponse(int type, Object response) {
		mType = type;
		mResponse = response;
	}

	@Override
	public int getResponseType() {
		return mType;
	}

	@Override
	public Object getResponse() {
		return mResponse;
	}
}
