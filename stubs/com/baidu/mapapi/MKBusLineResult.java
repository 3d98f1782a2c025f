// Stand-in for the Baidu Map SDK's MKBusLineResult: only a callback parameter type here.
package com.baidu.mapapi;

public class MKBusLineResult {
}
