// Stand-in for the Baidu Map SDK's MKSuggestionResult: only a callback parameter type here.
package com.baidu.mapapi;

public class MKSuggestionResult {
}
