// Stand-in for the Baidu Map SDK's MKAddrInfo: the answer of a reverse geocode; this stand-in's MKSearch never builds one.
package com.baidu.mapapi;

public class MKAddrInfo {
	public String strAddr;
	public MKGeocoderAddressComponent addressComponents;
}
