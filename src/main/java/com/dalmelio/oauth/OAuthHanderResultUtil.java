/*
 * Splits a URL-encoded style reply of "&"-separated name=value pairs into a map; main only runs it
 * on a sample string and ignores the result.
 */
package com.dalmelio.oauth;

import java.util.HashMap;
import java.util.Map;

public class OAuthHanderResultUtil
{
	public static Map<String, String> handlerTokenRes(String res)
	{
		Map<String, String> result = new HashMap<String, String>();
		// A reply lacking either "&" or "=" gives an empty map, so a lone pair like "a=b" is
		// dropped; pairs like "a=" or "a=b=c" split into other than two parts and are skipped, and
		// a repeated name keeps its last value.
		if (res.contains("&") && res.contains("="))
		{
			String[] strs = res.split("&");
			for (String sub : strs)
			{
				String[] item = sub.split("=");
				if (item.length == 2)
				{
					result.put(item[0], item[1]);
				}
			}
		}
		return result;
	}

	public static void main(String[] args)
	{
		String tokenRes = "oauth_token=YOUR_OAUTH_TOKEN&oauth_token_secret=YOUR_OAUTH_TOKEN_SECRET&user_id=YOUR_USER_ID&UserToken=YOUR_USER_TOKEN";
		handlerTokenRes(tokenRes);
	}
}
