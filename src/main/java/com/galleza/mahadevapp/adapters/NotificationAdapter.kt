/*
 * Shows a RecyclerView of notifications, one row_notif_item row per DataBean, each displaying its
 * notifTitle. Each bind also attaches a click handler to the row. That handler passes the row's
 * current item to the OnItemClickListener given at construction. setNotificationData swaps the
 * list without notifying, so the caller must trigger a refresh.
 */
package com.galleza.mahadevapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galleza.mahadevapp.R
import com.galleza.mahadevapp.models.NotificationModel

class NotificationAdapter(
    var mContext: Context,
    var notifData: ArrayList<NotificationModel.DataBean>,
    listener: OnItemClickListener
): RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    var listener: OnItemClickListener? = listener

    fun setNotificationData(notifList: ArrayList<NotificationModel.DataBean>){
        notifData = notifList
    }

    interface OnItemClickListener {
        fun onItemClick(item: NotificationModel.DataBean?)
    }

    //create viewholder ui matrix
    class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        var tvNotifTitle: TextView

        init {
            tvNotifTitle = view.findViewById(R.id.tvNotifTitle)
        }

        /**
         * A fresh click listener is set on every bind, so a recycled row reports the item it now
         * shows and not one it showed earlier.
         */
        fun bind(item: NotificationModel.DataBean, listener: OnItemClickListener){
            itemView.setOnClickListener {
                //call item clicked method
                listener.onItemClick(item)
            }
        }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_notif_item,viewGroup,false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, pos: Int) {
        viewHolder.tvNotifTitle.text = notifData[pos].notifTitle
        // When listener is null the title is still shown, but no click handler is attached during
        // this bind.
        listener?.apply {
            viewHolder.bind(notifData[pos],this)
        }
    }

    override fun getItemCount(): Int {
        return notifData.size
    }
}
