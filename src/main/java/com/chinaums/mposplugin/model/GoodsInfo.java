/*
 * Holds one goods line that GetGoodsInfoAction.Request carries in its goodsList. The class has
 * setters but no getters, so its private fields can only be read through reflection, such as a
 * JSON serializer working field by field.
 */
package com.chinaums.mposplugin.model;

/**
 * 上送的商品信息
 */
public class GoodsInfo {
    private String goodsId;
    private String goodsName;
    private String quantity;
    private String price;
    private String goodsCategory;
    private String unit;
    private String discount;
    private String body;

    /**
     * Each setter stores its argument as given, including null. Quantity, price and discount are
     * kept as text and are never checked as numbers.
     */
    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setGoodsCategory(String goodsCategory) {
        this.goodsCategory = goodsCategory;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
