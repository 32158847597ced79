/*
 * A serializable place record holding coordinates, address, city, name and phone. The copy
 * constructor copies each field from another instance.
 */
package com.lorrelix.homeinn.model2;

import java.io.Serializable;

public final class PoiInfo implements Serializable {
	// 纬度
	public double latitude;
	// 经度
	public double longitude;
	// 地址
	public String address;
	// 城市
	public String city;
	// 名字
	public String name;
	// 电话
	public String phone;

	public PoiInfo() {
	}

	/**
	 * The source must be non-null; strings are shared by reference.
	 */
	public PoiInfo(PoiInfo other) {
		latitude = other.latitude;
		longitude = other.longitude;
		name = other.name;
		address = other.address;
		phone = other.phone;
		city = other.city;
	}

}
