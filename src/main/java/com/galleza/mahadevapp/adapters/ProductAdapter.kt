/*
 * Renders a RecyclerView of products, one row_product_item row each, writing prodName and
 * prodPrice into two text views. The ViewHolder looks up both views once when the row is created.
 * setProductList replaces the backing list without notifying, so the caller must trigger a
 * refresh.
 */
package com.galleza.mahadevapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galleza.mahadevapp.R
import com.galleza.mahadevapp.models.CategoryModel

class ProductAdapter(
    var mContext: Context,
    var productData: ArrayList<CategoryModel.CategoryDataBean.ProductDataBean>
): RecyclerView.Adapter<ProductAdapter.ViewHolder>() {

    fun setProductList(productData: ArrayList<CategoryModel.CategoryDataBean.ProductDataBean>){
        this.productData = productData
    }

    /**
     * Holding both text views here means onBindViewHolder does no findViewById on each bind.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var tvProductName: TextView
        var tvProductPrice: TextView

        init {
            tvProductName = view.findViewById(R.id.tvProductName)
            tvProductPrice = view.findViewById(R.id.tvProductPrice)
        }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_product_item,viewGroup,false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, pos: Int) {
        viewHolder.tvProductName.text = productData[pos].prodName
        // prodPrice is shown exactly as stored, with no formatting applied.
        viewHolder.tvProductPrice.text = productData[pos].prodPrice
    }

    override fun getItemCount(): Int {
        return productData.size
    }
}
