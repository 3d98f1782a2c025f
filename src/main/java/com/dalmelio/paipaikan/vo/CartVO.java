/*
 * Holds one cart item: product number, purchase flag, name, unit price, count, image, a
 * description pair and the website it comes from. It is a plain bean with no logic, so a getter
 * returns whatever its constructor or setter last stored. The two full constructors differ only in
 * whether innerId is given.
 */
package com.dalmelio.paipaikan.vo;

public class CartVO {
	
	/**
	 * Boxed so it can be null: the no-arg constructor and the first full constructor leave it
	 * unset.
	 */
	private Integer innerId;
	private String productNum;
	private boolean isPurchase;
	private String goodsName;
	/**
	 * Primitive, so it reads 0.0 when never set, while goodsCount is boxed and reads null;
	 * unboxing a null count into an int throws NullPointerException.
	 */
	private double goodsPrice;
	private Integer goodsCount;
	private String imageUrl;
	private String description;
	private String descValue;
	private String webSiteNum;
	private String webSiteName;
	private String webSiteUrl;
	
	public CartVO() {

	}
	
	/**
	 * Argument order differs from OrderDetailVO's constructor: here imageUrl precedes description,
	 * and webSiteNum precedes webSiteName. With this many String parameters a swapped pair still
	 * compiles, so match positions carefully.
	 */
	public CartVO(String productNum, boolean isPurchase, String goodsName,
			double goodsPrice, Integer goodsCount, String imageUrl,
			String description, String descValue, String webSiteNum, String webSiteName,
			String webSiteUrl) {
		super();
		this.productNum = productNum;
		this.isPurchase = isPurchase;
		this.goodsName = goodsName;
		this.goodsPrice = goodsPrice;
		this.goodsCount = goodsCount;
		this.imageUrl = imageUrl;
		this.description = description;
		this.descValue = descValue;
		this.webSiteNum = webSiteNum;
		this.webSiteName = webSiteName;
		this.webSiteUrl = webSiteUrl;
	}

	public CartVO(Integer innerId, String productNum, boolean isPurchase,
			String goodsName, double goodsPrice, Integer goodsCount,
			String imageUrl, String description, String descValue, String webSiteNum, String webSiteName,
			String webSiteUrl) {
		super();
		this.innerId = innerId;
		this.productNum = productNum;
		this.isPurchase = isPurchase;
		this.goodsName = goodsName;
		this.goodsPrice = goodsPrice;
		this.goodsCount = goodsCount;
		this.imageUrl = imageUrl;
		this.description = description;
		this.descValue = descValue;
		this.webSiteNum = webSiteNum;
		this.webSiteName = webSiteName;
		this.webSiteUrl = webSiteUrl;
	}

	public Integer getInnerId() {
		return innerId;
	}

	public void setInnerId(Integer innerId) {
		this.innerId = innerId;
	}

	public String getProductNum() {
		return productNum;
	}

	public void setProductNum(String productNum) {
		this.productNum = productNum;
	}

	/**
	 * Named isPurchase/setPurchase in the boolean bean style, so bean-based tools see the property
	 * as purchase rather than isPurchase.
	 */
	public boolean isPurchase() {
		return isPurchase;
	}

	public void setPurchase(boolean isPurchase) {
		this.isPurchase = isPurchase;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public double getGoodsPrice() {
		return goodsPrice;
	}

	public void setGoodsPrice(double goodsPrice) {
		this.goodsPrice = goodsPrice;
	}

	public Integer getGoodsCount() {
		return goodsCount;
	}

	public void setGoodsCount(Integer goodsCount) {
		this.goodsCount = goodsCount;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getWebSiteNum() {
		return webSiteNum;
	}

	public void setWebSiteNum(String webSiteNum) {
		this.webSiteNum = webSiteNum;
	}

	public String getWebSiteName() {
		return webSiteName;
	}

	public void setWebSiteName(String webSiteName) {
		this.webSiteName = webSiteName;
	}

	public String getWebSiteUrl() {
		return webSiteUrl;
	}

	public void setWebSiteUrl(String webSiteUrl) {
		this.webSiteUrl = webSiteUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescValue() {
		return descValue;
	}

	public void setDescValue(String descValue) {
		this.descValue = descValue;
	}

	
	
}
