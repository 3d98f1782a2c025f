/*
 * Holds one ordered item's product number, count, name, price, description pair, website fields
 * and image URL, as a serializable bean with no logic.
 */
package com.dalmelio.paipaikan.vo;

import java.io.Serializable;

/**
 * Declares no serialVersionUID, so Java computes one from the class structure; adding or changing
 * members changes it and can make previously serialized instances fail to read back.
 */
public class OrderDetailVO implements Serializable{
	
	private String productNum;
	private Integer goodsCount;
	private String goodsName;
	/**
	 * Boxed Double, unlike CartVO's primitive goodsPrice, so it is null until set and unboxing it
	 * then throws NullPointerException.
	 */
	private Double price;
	private String description;
	private String descValue;
	private String webSiteName;
	private String webSiteNum;
	private String webSiteUrl;
	private String imageUrl;
	
	
	/**
	 * Parameter order is productNum, goodsCount, goodsName, price, description, descValue, then
	 * webSiteName before webSiteNum, webSiteUrl, imageUrl; it differs from CartVO's order, and
	 * swapped Strings compile silently.
	 */
	public OrderDetailVO(String productNum, Integer goodsCount, String goodsName,
			Double price, String description, String descValue,
			String webSiteName,String webSiteNum,String webSiteUrl,String imageUrl) {
		super();
		this.productNum = productNum;
		this.goodsCount = goodsCount;
		this.goodsName = goodsName;
		this.price = price;
		this.description = description;
		this.descValue = descValue;
		this.webSiteName = webSiteName;
		this.webSiteNum = webSiteNum;
		this.webSiteUrl = webSiteUrl;
		this.imageUrl = imageUrl;
	}
	/**
	 * Leaves every field null; fill it through the setters.
	 */
	public OrderDetailVO() {
		super();
	}
	public String getProductNum() {
		return productNum;
	}
	public void setProductNum(String productNum) {
		this.productNum = productNum;
	}
	public Integer getGoodsCount() {
		return goodsCount;
	}
	public void setGoodsCount(Integer goodsCount) {
		this.goodsCount = goodsCount;
	}
	public String getGoodsName() {
		return goodsName;
	}
	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}
	public Double getPrice() {
		return price;
	}
	public void setPrice(Double price) {
		this.price = price;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getWebSiteName() {
		return webSiteName;
	}
	public void setWebSiteName(String webSiteName) {
		this.webSiteName = webSiteName;
	}
	public String getWebSiteNum() {
		return webSiteNum;
	}
	public void setWebSiteNum(String webSiteNum) {
		this.webSiteNum = webSiteNum;
	}
	public String getWebSiteUrl() {
		return webSiteUrl;
	}
	public void setWebSiteUrl(String webSiteUrl) {
		this.webSiteUrl = webSiteUrl;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getDescValue() {
		return descValue;
	}
	public void setDescValue(String descValue) {
		this.descValue = descValue;
	}
	
	

}
