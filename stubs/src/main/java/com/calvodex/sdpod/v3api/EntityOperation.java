// Stand-in for the vendor's v3 API framework (com.calvodex.sdpod.v3api): the operation of an API call.
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
	GET, ADD, UPDATE, DELETE
}
