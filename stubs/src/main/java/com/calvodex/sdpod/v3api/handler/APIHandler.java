// Stand-in for the vendor's v3 API framework (com.calvodex.sdpod.v3api.handler): the handler of an
// entity. handleAPICall does the call and sets apiRequest.result.
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

public interface APIHandler {
	void handleAPICall(APIRequest apiRequest) throws Exception;
}
