/*
 * Loads notifications from the server into a RecyclerView and opens a dialog showing a tapped
 * item's description. onCreate sets up the views and the adapter, then fetches only if the network
 * check passes, otherwise it shows a no-connection message. getNotifications keeps the pending
 * Retrofit call in apiNotif so that onDestroy can cancel it. Its callback hides the progress bar
 * and, on code "200" with result "true" and non-null data, passes the list to the adapter and
 * clears the stored new-notification flag.
 */
package com.galleza.mahadevapp

import android.app.Dialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galleza.mahadevapp.Utils.Boast
import com.galleza.mahadevapp.Utils.SharedPref
import com.galleza.mahadevapp.Utils.keyNewNotif
import com.galleza.mahadevapp.adapters.NotificationAdapter
import com.galleza.mahadevapp.models.NotificationModel
import com.galleza.mahadevapp.retrofitClient.RetrofitClientSingleton
import com.galleza.mahadevapp.retrofitClient.baseUrl
import com.galleza.mahadevapp.retrofitClient.isNetworkAvailable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationsScreen : AppCompatActivity() {

    lateinit var rvNotif: RecyclerView
    lateinit var notifAdapter: NotificationAdapter
    /**
     * Given to the adapter when it is built; later results reach the adapter through
     * setNotificationData, not by filling this list.
     */
    var notifList = ArrayList<NotificationModel.DataBean>()
    var apiNotif: Call<NotificationModel>? = null
    lateinit var pbNotif: ProgressBar
    lateinit var notifDialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        pbNotif = findViewById(R.id.pbNotif)
        rvNotif = findViewById(R.id.rvNotif)

        val dividerItemDecoration = DividerItemDecoration(this, LinearLayoutManager.VERTICAL)
        val drawable = ContextCompat.getDrawable(this, R.drawable.custom_divider)
        // The !! throws if the divider drawable cannot be resolved.
        dividerItemDecoration.setDrawable(drawable!!)
        rvNotif.addItemDecoration(dividerItemDecoration)

        notifAdapter = NotificationAdapter(this,
            notifList,
            object : NotificationAdapter.OnItemClickListener {
                override fun onItemClick(item: NotificationModel.DataBean?) {
                    // The item is forced non-null, and the template turns a null description into
                    // the text "null".
                    showNotifDetail("${item!!.notifDescription}")
                }
            })

        rvNotif.setHasFixedSize(true)
        rvNotif.layoutManager = LinearLayoutManager(this)
        rvNotif.adapter = notifAdapter
        if (isNetworkAvailable(this@NotificationsScreen)) {
            getNotifications()
        } else {
            Boast.makeText(this@NotificationsScreen, R.string.no_conn).show()
        }
    }

    private fun showNotifDetail(notifDesc: String?) {
        notifDialog = Dialog(this)
        notifDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside touches do not close the dialog, so the close icon is the only
        // way out.
        notifDialog.setCancelable(false)
        notifDialog.setContentView(R.layout.dialog_notif_details)

        //initialise layout widget
        val tvNotifDesc = notifDialog.findViewById<TextView>(R.id.tvNotifDesc)
        val ivNotifClose = notifDialog.findViewById<ImageView>(R.id.ivNotifClose)
        tvNotifDesc.text = notifDesc
        ivNotifClose.setOnClickListener { v: View? -> notifDialog.cancel() }
        notifDialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        // Consumes every menu item, but only the home item finishes the activity.
        return true
    }

    override fun onDestroy() {
        // Stops any in-flight request before the activity is torn down.
        apiNotif?.cancel()
        super.onDestroy()
    }

    //function to get notifications
    fun getNotifications() {
        pbNotif.visibility = View.VISIBLE
        apiNotif =
            RetrofitClientSingleton.getInstance(baseUrl).getNotification()
        apiNotif!!.enqueue(object : Callback<NotificationModel> {
            override fun onResponse(call: Call<NotificationModel>, response: Response<NotificationModel>) {
                // Runs for every HTTP response, successful or not, before any checks.
                pbNotif.visibility = View.GONE
                if (response.isSuccessful) {
                    // A successful response with an empty body throws here.
                    val notifModel = response.body()!!
                    val responseCode: String? = notifModel.responseCode
                    val result: String? = notifModel.result
                    val responseMsg: String? = notifModel.responseMsg
                    val data: ArrayList<NotificationModel.DataBean>? = notifModel.data

                    // Both the code and the result are compared as strings. A "200" whose result
                    // is not "true", or whose data is null, leaves the list unchanged without any
                    // message.
                    if (responseCode == "200") {
                        if (result == "true" && data != null) {
                            //change new notification indicator
                            SharedPref.setBooleanValue(this@NotificationsScreen, keyNewNotif, false)
                            notifAdapter.setNotificationData(data)
                            notifAdapter.notifyDataSetChanged()
                        }
                    } else {
                        Boast.makeText(this@NotificationsScreen, responseMsg, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(call: Call<NotificationModel>, t: Throwable) {
                // Network failures only hide the progress bar and show no message.
                pbNotif.visibility = View.GONE
            }
        })
    }
}
