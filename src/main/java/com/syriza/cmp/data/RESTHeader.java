/*
 * Pairs one request header name with its value. Both are set in the constructor and can only be
 * read afterward, since there are no setters.
 */
package com.syriza.cmp.data;

public class RESTHeader {
    private String mHeaderName;
    private String mHeaderValue;

    public RESTHeader(String headerName, String headerValue) {
        this.mHeaderName = headerName;
        this.mHeaderValue = headerValue;
    }

    public String getHeaderName() {
        return mHeaderName;
    }

    public String getHeaderValue() {
        return mHeaderValue;
    }
}
