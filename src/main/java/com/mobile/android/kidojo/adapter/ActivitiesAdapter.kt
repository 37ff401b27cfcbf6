/*
 * Binds a list of Activity records to feed rows in a RecyclerView, where each row is inflated from
 * one layout and its views are cached in a Holder. For each row, the bind step picks an icon, a
 * tint and a title from the activity type, formats the creation time, and loads any attached image
 * from Firebase Storage through Glide. Depending on the teacher and my-posts flags, a row shows a
 * status switch that writes back through FirebaseDatabaseHelper.updateActivity, or a delete button
 * that asks for confirmation before calling the helper's deleteActivity. The list, helper and
 * flags are set at construction, and only studentName is rewritten while binding.
 */
package com.mobile.android.kidojo.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.storage.StorageReference
import com.mobile.android.kidojo.FirebaseDatabaseHelper
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.activities.fullImageIntent
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.ActionType
import com.mobile.android.kidojo.models.ActionType.*
import com.mobile.android.kidojo.models.Activity
import com.mobile.android.kidojo.util.ActionListner
import com.mobile.android.kidojo.util.DeleteListner
import java.text.SimpleDateFormat
import java.util.Date

/**
 * activity is used only as the confirmation dialog's context, while context drives drawables,
 * colours, Glide and toasts. studentName is the name put into titles, and it is overwritten on
 * each bind when isTeacher is true.
 */
class ActivitiesAdapter(
        var activity: AppCompatActivity?,
        val context: Context?,
        private var activitiesList: List<Activity>,
        private val firebaseDatabaseHelper: FirebaseDatabaseHelper,
        private var studentName: String = "",
        private val isTeacher: Boolean,
        private val isFromMyPosts: Boolean
) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.activity_feed, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int {
        return activitiesList.size
    }

    /**
     * Sets every part of the row again, because a recycled Holder still shows its previous item's
     * image visibility, switch and delete state; holders of any other type are left untouched.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is Holder) {
            val activity = activitiesList[position]

            holder.avatarImage.setImageDrawable(
                    context?.getDrawable(getIconDrawable(activity.activityType))
            )
            // A null context throws here, which lets the following lines use context as non-null
            // without further checks.
            holder.avatarImage.background =
                    ContextCompat.getDrawable(
                            context ?: throw NullPointerException(),
                            R.drawable.round_circle
                    )
            holder.avatarImage.backgroundTintList =
                    ColorStateList.valueOf(
                            ContextCompat.getColor(
                                    context,
                                    getIconBackgroundColor(activity.activityType)
                            )
                    )
            // For teachers the title names every student tagged on the activity, joined with the
            // default ", " separator, so values x and y give "x, y". The result is stored in the
            // studentName field, and getTitleText reads it for this row.
            if (isTeacher) {
                val names = activity.studentIds.values
                studentName = names.joinToString { it }
            }

            holder.authorName.text = getTitleText(activity, studentName)
            holder.createDateText.text = convertLongToTime(activity.createDate)
            // With an empty activityText only the notes show; otherwise, for example, "Math" and
            // "page 4" become "Math - page 4".
            holder.description.text =
                    if (activity.activityText.isEmpty()) activity.notes else activity.activityText + " - " + activity.notes
            // imagePath only decides whether the row has an image; the file itself is looked up by
            // imageKey under images/.
            if (context != null && activity.imagePath.isNotEmpty()) {
                val imageStorageReference: StorageReference =
                        firebaseDatabaseHelper.storageReference.child(
                                "images/${activity.imageKey}"
                        )
                holder.emptyView.visibility = View.GONE
                holder.mediaImage.visibility = View.VISIBLE
                // A spinning progress circle is shown as the placeholder until Glide finishes
                // loading.
                val circularProgressDrawable =
                        CircularProgressDrawable(context).apply {
                            strokeWidth = 5f
                            centerRadius = 30f
                            start()
                        }
                // thumbnail(0.5f) first shows the same image at half size, and
                // DiskCacheStrategy.ALL keeps both the source and the decoded data on disk.
                GlideApp.with(context)
                        .load(imageStorageReference)
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(circularProgressDrawable)
                        .into(holder.mediaImage)
                // The full-screen screen receives the storage reference in its string form rather
                // than a downloaded file.
                holder.mediaImage.setOnClickListener {
                    it.context.startActivity(
                            context.fullImageIntent(imageStorageReference.toString())
                    )
                }
            } else {
                // Rows without an image show emptyView in the image's place.
                holder.emptyView.visibility = View.VISIBLE
                holder.mediaImage.visibility = View.GONE
            }

            // Drop the listener of a recycled row so setting the state does not update its old item
            holder.switch.setOnCheckedChangeListener(null)
            // Only non-teachers get the switch, and only on assignments and events; its checked
            // state mirrors activity.status, and the label depends on the type.
            if (activity.activityType == ASSIGNMENT || activity.activityType == EVENT) {
                if (isTeacher) {
                    holder.switch.visibility = View.GONE
                } else {
                    holder.switch.visibility = View.VISIBLE
                    holder.switch.isChecked = activity.status
                    holder.switch.text = if (activity.activityType == ASSIGNMENT) "Done?" else "Joining?"
                }
            } else {
                holder.switch.visibility = View.GONE
            }

            // The delete button appears only in the my-posts list, and its listener captures this
            // row's activity id.
            if (isFromMyPosts) {
                holder.delete.visibility = View.VISIBLE
                holder.delete.setOnClickListener {
                    deleteActivity(activity.id)
                }
            } else {
                holder.delete.visibility = View.GONE
            }

            // Set after the checked state above, so restoring a recycled row never fires an
            // update. Only turning the switch on acts: status becomes true locally before the
            // write, and false again if the write fails; turning it off changes nothing.
            holder.switch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    activity.status = true
                    firebaseDatabaseHelper.updateActivity(
                            activity,
                            object : ActionListner {
                                override fun onSuccess(activity: Activity) {
                                    // Redraws the row at the position captured when this bind ran.
                                    notifyItemChanged(position)
                                    Log.d("ActivitiesAdapter", "activity update success")
                                }

                                override fun onFailure() {
                                   Log.d("ActivitiesAdapter", "activity update failed")
                                    // Not saved: the switch goes back off.
                                    activity.status = false
                                    buttonView.isChecked = false
                                }
                            }
                    )
                }
            }
        }
    }

    /**
     * Looks up each view once per inflated row, so binding does not repeat findViewById.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatarImage: ImageView = itemView.findViewById(R.id.avatar_image)
        var authorName: TextView = itemView.findViewById(R.id.authorName)
        var createDateText: TextView = itemView.findViewById(R.id.createdDate)
        var mediaImage: ImageView = itemView.findViewById(R.id.media_image)
        var description: TextView = itemView.findViewById(R.id.description)
        /**
         * Shown in place of mediaImage when the activity has no image.
         */
        var emptyView: View = itemView.findViewById(R.id.view)
        var switch: SwitchMaterial = itemView.findViewById(R.id.switchWidget)
        var delete: ImageButton = itemView.findViewById(R.id.delete)
    }

    /**
     * Asks for confirmation in a dialog that cannot be cancelled, so only Yes or No closes it. Yes
     * calls the helper's deleteActivity, and either outcome shows a toast and dismisses the
     * dialog. The adapter's own list is not changed here.
     */
    private fun deleteActivity(id: String) {
        MaterialAlertDialogBuilder(activity as Context, R.style.AlertDialogTheme)
            .setTitle("Are you sure you want to delete this Activity?")
            .setPositiveButton("Yes") { di, _ ->
                firebaseDatabaseHelper.deleteActivity(
                    id,
                    object : DeleteListner {
                        override fun onSuccess() {
                            Toast.makeText(context, "Activity deleted successfully.", Toast.LENGTH_SHORT)
                                .show()
                            di?.dismiss()
                        }
                        override fun onFailure() {
                            Toast.makeText(context, "Failed to delete Activity.", Toast.LENGTH_SHORT).show()
                            di?.dismiss()
                        }
                    }
                )
            }.setNegativeButton("No") { di, _ ->
                di?.dismiss()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Builds the row title from the type. Attendance puts the name before activityText, so "x" and
     * "checked in" give "x checked in". Assignments use activityText as the subject, notices and
     * events ignore the name, and the other types embed studentName.
     */
    private fun getTitleText(activity: Activity, studentName: String): String {
        return when (activity.activityType) {
            ATTENDANCE -> studentName + " " + activity.activityText
            PHOTO -> "School shared ${studentName}'s photo."
            FOOD -> "$studentName had food."
            LEARNING -> "$studentName had learning Activities session."
            NOTES -> "School added notes for $studentName"
            NAP -> "$studentName had a Nap."
            POTTY -> "$studentName did Potty/Diaper change."
            ASSIGNMENT -> "Assignment on ${activity.activityText}"
            NOTICE -> "School added a notice."
            EVENT -> "School added a event."
        }
    }

    /**
     * The when has no else branch, so adding an ActionType fails to compile until that type is
     * also mapped here, in getIconBackgroundColor and in getTitleText. LEARNING, ASSIGNMENT and
     * NOTICE share one icon.
     */
    private fun getIconDrawable(activityType: ActionType): Int {
        return when (activityType) {
            ATTENDANCE -> R.drawable.ic_notifications_black_24dp
            PHOTO -> R.drawable.ic_photo_camera_black_24dp
            FOOD -> R.drawable.ic_restaurant_black_24dp
            LEARNING -> R.drawable.ic_assignment_black_24dp
            NOTES -> R.drawable.ic_event_note_black_24dp
            NAP -> R.drawable.ic_nap_black_24dp
            POTTY -> R.drawable.ic_potty_black_24dp
            ASSIGNMENT -> R.drawable.ic_assignment_black_24dp
            NOTICE -> R.drawable.ic_assignment_black_24dp
            EVENT -> R.drawable.ic_event_black_24dp
        }
    }

    /**
     * Returns a colour resource id, which onBindViewHolder resolves and applies as the avatar's
     * background tint; ATTENDANCE and NOTICE share colorNotice.
     */
    private fun getIconBackgroundColor(activityType: ActionType): Int {
        return when (activityType) {
            ATTENDANCE -> R.color.colorNotice
            PHOTO -> R.color.colorPhoto
            FOOD -> R.color.colorFood
            LEARNING -> R.color.colorLearning
            NOTES -> R.color.colorNotes
            NAP -> R.color.colorNap
            POTTY -> R.color.colorPotty
            ASSIGNMENT -> R.color.colorAssignment
            NOTICE -> R.color.colorNotice
            EVENT -> R.color.colorEvent
        }
    }

    /**
     * Treats time as epoch milliseconds and formats it in the device's default time zone and
     * locale: two-digit day, short month name, four-digit year, then a 12-hour hh:mm with an AM/PM
     * marker. A new formatter is built on each call.
     */
    private fun convertLongToTime(time: Long): String {
        val date = Date(time)
        val format = SimpleDateFormat("dd MMM yyyy hh:mm a")
        return format.format(date)
    }
}
