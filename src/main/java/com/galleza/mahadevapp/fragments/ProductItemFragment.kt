/*
 * Shows a vertical list of products, separated by a custom divider, and pops the back stack when
 * the home icon is tapped. Products come in through setProductData, which keeps the list and, if
 * refresh is true, pushes it into the adapter and redraws. Call order matters: refresh may only be
 * true after onCreateView has set the lateinit adapter. A call with refresh false before the view
 * exists just sets the list that onCreateView builds the adapter from.
 */
package com.galleza.mahadevapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galleza.mahadevapp.R
import com.galleza.mahadevapp.adapters.ProductAdapter
import com.galleza.mahadevapp.models.CategoryModel

class ProductItemFragment : Fragment() {

    lateinit var rvProduct: RecyclerView
    lateinit var productAdapter: ProductAdapter
    private var productData = ArrayList<CategoryModel.CategoryDataBean.ProductDataBean>()
    private var productList = ArrayList<CategoryModel.CategoryDataBean.ProductDataBean>()

    fun setProductData(
        productList: ArrayList<CategoryModel.CategoryDataBean.ProductDataBean>,
        refresh: Boolean
    ) {

        // The caller's list is kept by reference, so a later onCreateView builds the adapter from
        // that same list.
        productData = productList

        if (refresh) {

            productAdapter.setProductList(productData)
            productAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.fragment_product, container, false)

        root.findViewById<ImageView>(R.id.icHomeProduct).setOnClickListener {

            requireActivity().supportFragmentManager.popBackStack()
        }

        rvProduct = root.findViewById(R.id.rvProduct)
        rvProduct.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(context!!, R.drawable.custom_divider)!!)
        })

        // Built from productData as it stands now, so data set earlier without refresh shows on
        // first display.
        productAdapter = ProductAdapter(requireContext(), productData)
        rvProduct.setHasFixedSize(true)
        rvProduct.layoutManager = LinearLayoutManager(requireContext())
        rvProduct.adapter = productAdapter

        return root
    }
}
