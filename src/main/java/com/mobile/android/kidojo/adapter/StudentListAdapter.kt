/*
 * Backs a list of student rows for a BaseAdapter view, drawing each student's name, profile
 * picture or initial, attendance bubble and selection check mark. getView builds each row by
 * finding the student's StudentResponses in sectionResponse by studentId, tinting the bubble from
 * that response, and applying the picture and check mark. Selection state is kept in
 * selectedItems, keyed by list position. Tapping a row's icon container calls toggleSelection,
 * which redraws only that row's check mark. clearSelections empties the state and redraws every
 * row, and getSelectedItems reports the selected positions.
 */
package com.mobile.android.kidojo.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.Log
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.mobile.android.kidojo.FirebaseDatabaseHelper
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.SectionResponse
import com.mobile.android.kidojo.models.Student
import com.mobile.android.kidojo.models.StudentResponses

import io.reactivex.disposables.Disposable

class StudentListAdapter(val context: Context?, var studentList: MutableList<Student>, var sectionResponse: SectionResponse?, val firebaseDatabaseHelper: FirebaseDatabaseHelper)
    : BaseAdapter() {
    private var reverseAllAnimations = false
    /**
     * Holds only true entries, because toggleSelection deletes a key rather than storing false.
     * Its size therefore equals the number of selected rows.
     */
    private val selectedItems: SparseBooleanArray by lazy { SparseBooleanArray() }
    private val animationItemsIndex: SparseBooleanArray by lazy { SparseBooleanArray() }
    /**
     * Set by toggleSelection and put back to -1 by applyCheckMark once that position's mark has
     * been drawn.
     */
    private var currentSelectedIndex = -1
    private var disposable: Disposable? = null


    /**
     * convertView is never used, so every call inflates a new row and builds a new Holder.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.layout_students_list, parent, false)

        Log.d("student List adapter", "getview")
        val holder = Holder(view)
        var response: StudentResponses? = null

        val uid: String? = studentList[position].studentId

        // Does a linear search, and the first response whose studentId equals uid wins. Because
        // Kotlin == is null-aware, a null uid matches a response with a null studentId.
        if (sectionResponse?.studentResponses != null) {
            for (it in sectionResponse?.studentResponses as MutableList<StudentResponses>) {
                if (it.studentId == uid) {
                    response = it
                    break
                }
            }
        }


        // A student with no StudentResponses in sectionResponse (or no sectionResponse at all) has
        // no attendance mark.
        val colorFilter = response?.let { getBubbleColor(it) } ?: Color.TRANSPARENT
        Log.d("studentListAdater", ":$colorFilter")
        holder.attendanceMark.setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY)
        holder.bind(studentList[position])
        holder.itemView.isActivated = selectedItems[position, false]
        applyClickEvents(view, position)
        // The first character of firstName is read, so firstName must not be empty.
        applyProfilePicture(holder, studentList[position].firstName[0], studentList[position].profileImageUrl)
        // A selected student keeps the check mark when the row is drawn again.
        applyCheckMark(view, position)
        return view
    }

    private fun getBubbleColor(studentResponse: StudentResponses): Int {
        // Absent takes precedence over checkOut, which takes precedence over checkIn. For example,
        // checkIn "Y" with checkOut "Y" gives GRAY. Only the exact string "Y" counts, so "y" falls
        // through to TRANSPARENT.
        val colorFilter =
                when {
                    studentResponse.attendance.absent == "Y" -> {
                        // color야 checkin,checkout,absent 아무것도 선택안했을 때 색은
                        // Color.GREEN, Color.GRAY, Color.RED, Color.TRANSPARENT 순서대로 색을
                        // 정해주는 것이다.
                        Color.RED
                    }
                    studentResponse.attendance.checkOut == "Y" -> {
                        Color.GRAY
                    }
                    studentResponse.attendance.checkIn == "Y" -> {
                        Color.GREEN
                    }
                    else -> {
                        Color.TRANSPARENT
                    }
                }
        return colorFilter
    }

    override fun getItem(position: Int): Student {
        return studentList[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is the position itself, so ids move with the rows whenever studentList changes.
        return position.toLong()
    }

    override fun getCount(): Int {
        return studentList.size
    }

    private fun setStudentName(studentName: String): String {
        // Keeps the first 11 characters. For example, "Alexandra Smith" (15) drops 4 and shows
        // "Alexandra S".
        if (studentName.length > 11){
            return studentName.dropLast(studentName.length - 11)
        }
        else{
            return studentName
        }

    }

    /**
     * Used only to gather a row's child views for one getView call; it is not stored on the view
     * for reuse.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconContainer: RelativeLayout = itemView.findViewById(R.id.icon_container)
        val iconText: TextView = itemView.findViewById(R.id.icon_text)
        val imgProfile: ImageView = itemView.findViewById(R.id.icon_profile)
        val check: ImageView = itemView.findViewById(R.id.check)
        val attendanceMark: ImageView = itemView.findViewById(R.id.bubble)
        fun bind(item: Student) {
            itemView.findViewById<AppCompatTextView>(R.id.studentName).text = setStudentName(item.firstName + " " + item.lastName)
        }
    }

    fun applyClickEvents(view: View, position: Int) {
        val icon: RelativeLayout = view.findViewById(R.id.icon_container)
        icon.setOnClickListener { toggleSelection(view, position) }
    }

    private fun applyProfilePicture(holder: Holder, c: Char, imageUrl: String?) {
        // Hidden first so that applyCheckMark, which runs after this, decides whether the mark
        // shows.
        holder.check.visibility = View.GONE
        val storageRef = firebaseDatabaseHelper.storageReference.child("profileImages/$imageUrl")
        // With an image name, Glide loads it from Firebase storage under profileImages, cropped to
        // a circle. Without one, the circle is tinted a random color and shows the uppercased
        // initial, so the color can change each time the row is redrawn.
        if (imageUrl != null) {
            GlideApp.with(context!!).load(storageRef).circleCrop().placeholder(R.drawable.bg_circle)
                    .into(holder.imgProfile)
        } else {
            holder.imgProfile.setImageResource(R.drawable.bg_circle)
            holder.imgProfile.setColorFilter(getRandomMaterialColor("400"))
            holder.iconText.text = c.toUpperCase().toString()
            holder.iconText.visibility = View.VISIBLE
        }
    }

    private fun applyCheckMark(view: View, position: Int) {
        val check = view.findViewById<ImageView>(R.id.check)
        // Either branch clears currentSelectedIndex when it points at this position.
        if (selectedItems[position, false]) {
            check.visibility = View.VISIBLE
            check.background = context?.getDrawable(R.drawable.transparent_circle_background)
            if (currentSelectedIndex == position) resetCurrentIndex()
        } else {
            check.visibility = View.GONE
            if (currentSelectedIndex == position) resetCurrentIndex()
        }
    }

    private fun resetIconYAxis(view: View) {
        // Puts a flipped view back to face front; the view is left untouched when it is already at
        // 0.
        if (view.rotationY != 0f) {
            view.rotationY = 0f
        }
    }

    fun resetAnimationIndex() {
        reverseAllAnimations = false
        animationItemsIndex.clear()
    }

    private fun getRandomMaterialColor(typeColor: String): Int {
        var returnColor = Color.GRAY
        val arrayId = context?.getResources()?.getIdentifier("mdcolor_$typeColor", "array", context?.packageName)
        // getIdentifier returns 0 when no array named mdcolor_400 exists, in which case GRAY is
        // kept.
        if (arrayId != 0) {
            val colors = context?.resources?.obtainTypedArray(arrayId!!)
            // Math.random() is below 1, so the index stays within 0 until the length; a 10-color
            // array gives 0 to 9. The typed array is recycled after reading.
            val index = (Math.random() * colors?.length()!!).toInt()
            returnColor = colors.getColor(index, Color.GRAY)
            colors.recycle()
        }
        return returnColor
    }

    /**
     * Changes only the tapped row's check mark in place, without notifyDataSetChanged.
     */
    fun toggleSelection(view: View, pos: Int) {
        currentSelectedIndex = pos
        if (selectedItems[pos, false]) {
            selectedItems.delete(pos)
            animationItemsIndex.delete(pos)
        } else {
            selectedItems.put(pos, true)
            animationItemsIndex.put(pos, true)
        }
        applyCheckMark(view, pos)
    }

    fun clearSelections() {
        reverseAllAnimations = true
        selectedItems.clear()
        // Redraws all rows so every check mark disappears. animationItemsIndex is left as is;
        // resetAnimationIndex clears it.
        notifyDataSetChanged()
    }

    fun getSelectedItemCount(): Int {
        return selectedItems.size()
    }

    fun getSelectedItems(): List<Int> {
        val items: MutableList<Int> = ArrayList()
        // SparseBooleanArray keeps its keys sorted, so positions come out in ascending order.
        for (i in 0 until selectedItems.size()) {
            items.add(selectedItems.keyAt(i))
        }
        return items
    }

    private fun resetCurrentIndex() {
        currentSelectedIndex = -1
    }
}
