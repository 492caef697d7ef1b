/*
 * A simple response holding a status code, message and string result.
 */
package com.jalsavel.semihealth.entity;

public class ResultInfo {
	public String msg;
	public String result;
	public int statusCode;
}
