/* Stand-in for the Baidu location SDK's listener (com.baidu.location.BDLocationListener): called with each fix. */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
