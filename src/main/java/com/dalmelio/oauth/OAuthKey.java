/*
 * Plain holder of public, mutable string fields for OAuth keys, secrets, a callback URL and a
 * verifier; it has no behavior of its own.
 */
package com.dalmelio.oauth;

public class OAuthKey
{
	public String customKey;
	public String customSecrect;
	public String callbackUrl;
	
	public String tokenKey;
	public String tokenSecrect;
	public String verify;
}
