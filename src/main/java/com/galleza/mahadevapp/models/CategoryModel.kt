/*
 * Gson-mapped category list response: a status envelope with response code, result and message,
 * holding categories that each carry their own product list. Every field is nullable and starts as
 * null, so a key missing from the JSON leaves null rather than failing.
 */
package com.galleza.mahadevapp.models

import com.google.gson.annotations.SerializedName

class CategoryModel {

    @SerializedName("ResponseCode")
    var responseCode: String? = null

    @SerializedName("Result")
    var result: String? = null

    @SerializedName("ResponseMsg")
    var responseMsg: String? = null

    @SerializedName("data")
    var data: ArrayList<CategoryDataBean>? = null

    class CategoryDataBean {
        @SerializedName("catid")
        var catId: String? = null

        @SerializedName("cattitle")
        var catTitle: String? = null

        /**
         * Kept as the raw string from the JSON and never compared with the size of allProducts
         * here.
         */
        @SerializedName("totalprd")
        var totalProd: String? = null

        @SerializedName("allproducts")
        var allProducts: ArrayList<ProductDataBean>? = null

        class ProductDataBean {
            /**
             * Same "catid" key as the parent category's catId.
             */
            @SerializedName("catid")
            var prodCatId: String? = null

            @SerializedName("pid")
            var prodId: String? = null

            @SerializedName("productname")
            var prodName: String? = null

            /**
             * Price is a string, so any arithmetic on it needs parsing first.
             */
            @SerializedName("productprice")
            var prodPrice: String? = null

            @SerializedName("lastchange")
            var prodLastChange: String? = null
        }
    }
}
