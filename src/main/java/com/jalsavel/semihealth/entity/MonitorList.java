/*
 * A flat serializable record of a monitoring link's user ids and status.
 */
package com.jalsavel.semihealth.entity;

import java.io.Serializable;

public class MonitorList implements Serializable{
	private static final long serialVersionUID = 1L;
	public String userId;
	public String moStatus;
	public String addUserId;
	public String moUserId;
}
