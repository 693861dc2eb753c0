// Stand-in for the vendor's v3 API framework (com.calvodex.sdpod.v3api): the entity part of a
// result (APIResult.er); it carries the ETag of a single entity's data, null otherwise.
package com.calvodex.sdpod.v3api;

public class EntityResult {
	private String etag;

	public String getETag() {
		return etag;
	}

	void setETag(String etag) {
		this.etag = etag;
	}
}
