/* Stand-in for the Baidu location SDK's fix (com.baidu.location.BDLocation): the place's province, city and district. */
package com.baidu.location;

public class BDLocation {
	private final String[] place;

	BDLocation(String[] place) {
		this.place = place;
	}

	public String getProvince() {
		return part(0);
	}

	public String getCity() {
		return part(1);
	}

	public String getDistrict() {
		return part(2);
	}

	private String part(int k) {
		return k < place.length ? place[k].trim() : null;
	}
}
