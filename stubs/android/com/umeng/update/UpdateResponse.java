/*
 * Stand-in for the Umeng update SDK's check answer (com.umeng.update.UpdateResponse). The
 * stand-in's check never finds a newer version, so an answer carries nothing more.
 */
package com.umeng.update;

public class UpdateResponse {
	UpdateResponse() {
	}
}
