// Replacement for the GOMO "gau" net library's response (com.gau.utils.net.response), which can't be had
// here; written from the project's callers.
package com.gau.utils.net.response;

/** What a request produced: a type the caller chose and the object. */
public interface IResponse {
	int getResponseType();

	Object getResponse();
}
