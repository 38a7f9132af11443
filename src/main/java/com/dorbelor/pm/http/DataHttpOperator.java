package com.dorbelor.pm.http;

import com.gau.utils.net.operator.IHttpOperator;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.BasicResponse;
import com.gau.utils.net.response.IResponse;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a volunteer API reply (JSON, possibly gzipped) into the response the listeners read:
 * type 2 with the whole JSONObject, as HttpAdapter.request(url, formdata) gives; null for an empty reply.
 */
public class DataHttpOperator implements IHttpOperator {

	@Override
	public IResponse operateHttpResponse(THttpRequest request, HttpResponse response) throws IllegalStateException,
			IOException {
		byte[] body = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
		try {
			JSONObject json = HttpUtil.toJson(body);
			return json == null ? null : new BasicResponse(2, json);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
