// Replacement for the GOMO "gau" net library's operator (com.gau.utils.net.operator), which can't be had
// here; written from the project's callers (THttpRequest.setOperator(new DataHttpOperator())).
package com.gau.utils.net.operator;

import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;

import java.io.IOException;

import org.apache.http.HttpResponse;

/** Turns an HTTP 200 reply into the IResponse the listener gets. */
public interface IHttpOperator {
	IResponse operateHttpResponse(THttpRequest request, HttpResponse response) throws IllegalStateException,
			IOException;
}
