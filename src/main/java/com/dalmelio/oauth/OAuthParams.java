/*
 * Holds one parameter name/value pair whose equality and ordering both use the two fields, name
 * first and value as the tie-breaker.
 */
package com.dalmelio.oauth;

public class OAuthParams implements Comparable<OAuthParams>
{
	private String mName;
	private String mValue;

	public OAuthParams(String pName, String pValue)
	{
		this.mName = pName;
		this.mValue = pValue;
	}

	public String getmName()
	{
		return mName;
	}

	public void setmName(String mName)
	{
		this.mName = mName;
	}

	public String getmValue()
	{
		return mValue;
	}

	public void setmValue(String mValue)
	{
		this.mValue = mValue;
	}

	/**
	 * Comparing two distinct instances reads both fields of this object, so a null name or value
	 * here throws NullPointerException.
	 */
	public boolean equals(Object other)
	{
		boolean result;
		if (other == null)
		{
			result = false;
		} 
		else if (this == other)
		{
			result = true;
		} 
		else if (other instanceof OAuthParams)
		{
			OAuthParams param = (OAuthParams) other;
			result = ((this.mName.equals(param.mName)) && (this.mValue
					.equals(param.mValue)));
		} else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Orders by name, then value, using String code-unit order: ("a","2") sorts before ("b","1"),
	 * and ("a","1") before ("a","2"). The result is 0 exactly when equals is true.
	 */
	public int compareTo(OAuthParams param)
	{
		int result;
		result = this.mName.compareTo(param.mName);
		if (result == 0)
		{
			result = this.mValue.compareTo(param.mValue);
		}
		return result;
	}
}
