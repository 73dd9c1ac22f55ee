/*
 * Fills a grid or list with one row per string in an array, setting each row's tvCatName text to
 * the string at that position. The layout inflater is fetched on the first getView and reused
 * after that. Recycled row views are reused rather than inflated again. setCategoryData swaps the
 * array, and the caller must then call notifyDataSetChanged so the grid redraws.
 */
package com.galleza.mahadevapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.galleza.mahadevapp.R

class CategoryAdapter(private val context: Context, private var catList: Array<String>): BaseAdapter() {

    private var layoutInflater: LayoutInflater? = null
    private var tvCatName: TextView? = null

    /**
     * Replaces the backing array only; CategoryFragment follows each call with
     * notifyDataSetChanged.
     */
    fun setCategoryData(catNames: Array<String>){
        catList = catNames
    }

    override fun getCount(): Int {
        return catList.size
    }

    override fun getItem(p0: Int): Any? {
        return null
    }

    override fun getItemId(p0: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView: View? = convertView
        if(layoutInflater==null)
            layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if(convertView==null)
            convertView = layoutInflater!!.inflate(R.layout.row_category,null)

        tvCatName = convertView!!.findViewById(R.id.tvCatName)
        tvCatName!!.text = catList[position]

        return convertView
    }

}
