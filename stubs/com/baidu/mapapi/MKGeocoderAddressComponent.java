// Stand-in for the Baidu Map SDK's MKGeocoderAddressComponent: the parts of a geocoded address.
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
	public String city;
}
