/*
 * Shows the categories passed to setCatData as a searchable grid of names and opens a
 * ProductItemFragment for the tapped category. categoryList keeps every CategoryDataBean, while
 * categoryNameArr holds only the names currently shown. A search narrows categoryNameArr, and an
 * empty search rebuilds it from categoryList; each change is pushed into CategoryAdapter. Two
 * icons open the host activity's rate links in a viewer app, but only after checking them against
 * a URL pattern.
 */
package com.galleza.mahadevapp.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.galleza.mahadevapp.CategoryList
import com.galleza.mahadevapp.R
import com.galleza.mahadevapp.Utils.Boast
import com.galleza.mahadevapp.Utils.SharedPref
import com.galleza.mahadevapp.Utils.keyProdItemPosition
import com.galleza.mahadevapp.adapters.CategoryAdapter
import com.galleza.mahadevapp.models.CategoryModel

import java.util.regex.Pattern

class CategoryFragment : Fragment() {

    lateinit var gvCategory: GridView

    private var catAdapter: CategoryAdapter? = null
    var categoryList = ArrayList<CategoryModel.CategoryDataBean>()
    var categoryNameArr = arrayOf<String>()

    /**
     * Builds the names in categoryList order, so index i matches between the two arrays until a
     * search filters them. A null catTitle throws at the !!.
     */
    fun setCatData(categoryList: ArrayList<CategoryModel.CategoryDataBean>){
        this.categoryList = categoryList
        categoryNameArr = Array(categoryList.size){""}
        var idx = 0
        for(cat in categoryList){
            categoryNameArr[idx] = cat.catTitle!!
            idx++
        }
        // If onCreateView has not run yet, there is no adapter; the array set here is handed to
        // the adapter when it is built.
        if(catAdapter!=null) {
            catAdapter!!.setCategoryData(categoryNameArr)
            catAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_category, container, false)
        val etCategorySearch = v.findViewById<EditText>(R.id.etCategorySearch)
        val btnCategorySearch = v.findViewById<Button>(R.id.btnCategorySearch)
        val ivDownloadPrice = v.findViewById<ImageView>(R.id.ivDownloadPrice)
        val ivWhatsappPrice = v.findViewById<ImageView>(R.id.ivWhatsappPrice)

        val urlRegex = "((http|https)://)(www.)?[a-zA-Z0-9@:%._\\+~#?&//=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%._\\+~#?&//=]*)"
        val urlPattern = Pattern.compile(urlRegex)

        ivWhatsappPrice.setOnClickListener {
            // The link is read from the host at click time, so a value the activity loads later is
            // still used; a host that is not CategoryList makes the cast throw.
            val reqUrl = (requireActivity() as CategoryList).rateWhatsappNo

            if(reqUrl.isNotEmpty()){
                if(urlPattern.matcher(reqUrl).matches()){
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(reqUrl))
                    startActivity(intent)
                } else {
                    Boast.makeText(requireActivity(),"Download link is not valid!").show()
                }
            } else {
                Boast.makeText(requireActivity(),"No list available!").show()
            }
        }

        ivDownloadPrice.setOnClickListener {
            val reqUrl = (requireActivity() as CategoryList).ratePdf

            if(reqUrl.isNotEmpty()){
                if(urlPattern.matcher(reqUrl).matches()){
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(reqUrl))
                    startActivity(intent)
                } else {
                    Boast.makeText(requireActivity(),"Download link is not valid!").show()
                }
            } else {
                Boast.makeText(requireActivity(),"No list available!").show()
            }
        }

        btnCategorySearch.setOnClickListener {
            val searchText = etCategorySearch.text.toString().trim()
            // An empty search restores every name from categoryList, undoing any earlier filter.
            if(searchText.isEmpty()){
                categoryNameArr = Array(categoryList.size){""}
                var idx = 0
                for(cat in categoryList){
                    categoryNameArr[idx] = cat.catTitle!!
                    idx++
                }
                if(catAdapter!=null) {
                    catAdapter!!.setCategoryData(categoryNameArr)
                    catAdapter!!.notifyDataSetChanged()
                }
            } else {
                // filter works on the names currently shown, so successive searches narrow the
                // grid further instead of starting again from the full list.
                filter(searchText)
            }

            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }

        gvCategory = v.findViewById<GridView>(R.id.gvCategory)
        catAdapter = CategoryAdapter(requireActivity(),categoryNameArr)
        gvCategory.adapter = catAdapter
        gvCategory.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Saves the full list's index of the category whose name was tapped under
                // keyProdItemPosition, as a search may have narrowed the grid.
                val catIndex = categoryList.indexOfFirst { it.catTitle == categoryNameArr[position] }
                // If two categories share a title, the first one in categoryList is always chosen.
                SharedPref.setIntValue(requireActivity(), keyProdItemPosition,catIndex)
                val frag = ProductItemFragment()
                // A category with null allProducts still opens a ProductItemFragment, but no
                // product data is passed to it.
                categoryList[catIndex].allProducts?.let {
                    frag.setProductData(it,false)
                }
                val fm = requireActivity().supportFragmentManager
                val ft = fm.beginTransaction()
                // add keeps this fragment underneath, and addToBackStack lets Back remove the
                // product screen.
                ft.add(R.id.flCategory,frag)
                ft.addToBackStack(null)
                ft.commit()
            }
        }

        return v
    }

    /**
     * The match is a case-insensitive substring test, e.g. "ring" keeps both "Earrings" and
     * "RINGS".
     */
    private fun filter(text: String) {
        val filteredResult = ArrayList<String>()
        //looping through existing elements
        for (s in categoryNameArr) {
            //if the existing elements contains the search input
            if (s.toLowerCase().contains(text.toLowerCase())) {
                //adding the element to filtered list
                filteredResult.add(s)
            }
        }

        // With no matches, the shown names are left as they were, so a search never empties the
        // grid.
        if(filteredResult.size>0){
            categoryNameArr = Array(filteredResult.size){""}
            for(idx in 0 until filteredResult.size){
                categoryNameArr[idx] = filteredResult[idx]
            }
            if(catAdapter!=null) {
                catAdapter!!.setCategoryData(categoryNameArr)
                catAdapter!!.notifyDataSetChanged()
            }
        }


    }

}
