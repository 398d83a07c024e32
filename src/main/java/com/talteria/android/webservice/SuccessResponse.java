package com.talteria.android.webservice;

/**
 * Reply of calls that only report success, {"success":true}, or an error.
 */
public class SuccessResponse extends ApiResponse {
}
