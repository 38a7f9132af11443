// Replacement for the GOMO "gau" net library's listener (com.gau.utils.net), which can't be had here;
// written from the project's callers (HttpAdapter and its ~50 anonymous listeners).
package com.gau.utils.net;

import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;

/** Callbacks of one request, called on the scheduler's worker thread. */
public interface IConnectListener {
	void onStart(THttpRequest request);

	void onFinish(THttpRequest request, IResponse response);

	void onException(THttpRequest request, int reason);
}
