/*
 * Builds the rows of an edit form from a list of LiveData, one row per entry, picking the row kind
 * by position. Rows 0 and 3 are numeric text fields that write each parsed number into the
 * adapter's own copy and through to the shared point or liveDuration. Rows 4 to 6 are switches
 * bound to castVoiceOnly, userVoiceOnly and isAuction. All other rows show the entry's key and
 * value read-only. Every getView call inflates a new row, so the shared values are read again each
 * time a row is drawn.
 */
package jp.fendano

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Switch
import android.widget.TextView

/**
 * castInfo alone sets the row count and each row's label; rows 0 and 3 to 6 take only the key from
 * it, and the remaining rows also show its value.
 */
class LiveEditAdapter(
    context: Context, resource: Int,
    private var castInfo: List<LiveData>
): ArrayAdapter<List<LiveData>>(context, resource) {

    /**
     * Nullable because the service lookup is cast to LayoutInflater?; each getView dereferences it
     * with !!, which throws NullPointerException if the lookup gave null.
     */
    private var inflater: LayoutInflater?
    private var pointLocal: Int
    /**
     * Like pointLocal, this starts from the shared value in init and follows each accepted edit,
     * so a freshly inflated row shows the last number typed.
     */
    private var liveDurationLocal: Int

    /**
     * point and liveDuration are read only here, so later changes made to them outside this
     * adapter do not show in rows 0 and 3.
     */
    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        pointLocal = point
        liveDurationLocal = liveDuration
    }

    /**
     * Only position 1 reports type 0; every other position, the switch rows included, reports type
     * 1.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 1) {
            return 0
        }
        return 1
    }

    override fun getCount(): Int {
        return castInfo.size
    }

    /**
     * convertView is never reused: each call inflates a fresh row, binds it, tags it with a view
     * holder and returns it, and the branch depends on position alone.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        when(position) {
            0 -> {
                val layout = R.layout.create_live_schedule_cell
                view = inflater!!.inflate(layout, parent, false)
                val editLable = view.findViewById<TextView>(R.id.editLable)
                val editValue = view.findViewById<TextView>(R.id.editValue)
                val viewHolder = LiveDataViewHolder(editLable, editValue)
                view.tag = viewHolder
                viewHolder.editLable.text = castInfo[position].key
                // Shows the adapter's copy rather than castInfo[0].value, so the field reflects
                // the last accepted edit.
                viewHolder.editValue.text = pointLocal.toString()
                // The phone keypad still allows characters such as '-' or '*', which is why the
                // parse below is guarded.
                viewHolder.editValue.inputType = InputType.TYPE_CLASS_PHONE
                viewHolder.editValue.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(p0: Editable?) {
                        println("afterTextChanged")
                        // Empty text returns early and keeps the last value: deleting "150" one
                        // character at a time sets point to 15, then 1, and it stays 1 once the
                        // field is empty.
                        if (p0 == null || p0.toString() == "" || p0.toString() == null) {
                            return
                        }
                        try {
                            // Text that is not a plain integer, such as "1-2", or a number beyond
                            // Int range throws NumberFormatException; it is caught below, so point
                            // keeps its previous value.
                            pointLocal = p0.toString().toInt()
                            // Written through on every parsed keystroke, so code reading point
                            // sees the edit at once.
                            point = pointLocal
                        } catch (e: Exception) {
                            println(e)
                        }
                    }

                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        println("beforeTextChanged")
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        println("onTextChanged")
                    }

                })
                return view
            }
            // Same as row 0, but bound to liveDurationLocal and liveDuration, with identical
            // empty-text and parse handling.
            3 -> {
                val layout = R.layout.create_live_schedule_cell
                view = inflater!!.inflate(layout, parent, false)
                val editLable = view.findViewById<TextView>(R.id.editLable)
                val editValue = view.findViewById<TextView>(R.id.editValue)
                val viewHolder = LiveDataViewHolder(editLable, editValue)
                view.tag = viewHolder
                viewHolder.editLable.text = castInfo[position].key
                viewHolder.editValue.text = liveDurationLocal.toString()
                viewHolder.editValue.inputType = InputType.TYPE_CLASS_PHONE
                viewHolder.editValue.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(p0: Editable?) {
                        if (p0 == null || p0.toString() == "" || p0.toString() == null) {
                            return
                        }
                        try {
                            liveDurationLocal = p0.toString().toInt()
                            // Intermediate input is stored as well: typing "60" briefly sets
                            // liveDuration to 6 before it becomes 60.
                            liveDuration = liveDurationLocal
                        } catch (e: Exception) {
                            println(e)
                        }
                    }

                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }
                })
                return view
            }
            4 -> {
                // Switch rows use their own layout, which holds a label and a Switch instead of a
                // value text view.
                view = inflater!!.inflate(R.layout.create_live_schedule_switch_cell, parent, false)
                val editLable = view.findViewById<TextView>(R.id.editLable)
                val switch = view.findViewById<Switch>(R.id.switchButton)
                val viewHolder = LiveSwitchViewHolder(editLable, switch)
                view.tag = viewHolder
                viewHolder.editLable.text = castInfo[position].key

                // The listener captures position, which is always 4 in this branch, so only
                // castVoiceOnly is set. The switch shows the stored value before the listener is on.
                viewHolder.switch.isChecked = castVoiceOnly
                viewHolder.switch.setOnCheckedChangeListener { _, isChecked ->
                    println("$position isChecked: $isChecked")
                    when (position) {
                        4 -> {
                            // Takes effect on each toggle with no confirm step, so the shared flag
                            // changes as soon as the switch is flipped.
                            castVoiceOnly = isChecked
                        }
                        5 -> {
                            userVoiceOnly = isChecked
                        }
                        6 -> {
                            isAuction = isChecked
                        }
                    }
                }
                return view
            }
            5 -> {
                view = inflater!!.inflate(R.layout.create_live_schedule_switch_cell, parent, false)
                val editLable = view.findViewById<TextView>(R.id.editLable)
                val switch = view.findViewById<Switch>(R.id.switchButton)
                val viewHolder = LiveSwitchViewHolder(editLable, switch)
                view.tag = viewHolder
                viewHolder.editLable.text = castInfo[position].key

                // position is 5 in this branch, so only userVoiceOnly is set. The switch shows the
                // stored value.
                viewHolder.switch.isChecked = userVoiceOnly
                viewHolder.switch.setOnCheckedChangeListener { _, isChecked ->
                    println("$position isChecked: $isChecked")
                    when (position) {
                        4 -> {
                            castVoiceOnly = isChecked
                        }
                        5 -> {
                            userVoiceOnly = isChecked
                        }
                        6 -> {
                            isAuction = isChecked
                        }
                    }
                }
                return view
            }
            6 -> {
                view = inflater!!.inflate(R.layout.create_live_schedule_switch_cell, parent, false)
                val editLable = view.findViewById<TextView>(R.id.editLable)
                val switch = view.findViewById<Switch>(R.id.switchButton)
                val viewHolder = LiveSwitchViewHolder(editLable, switch)
                view.tag = viewHolder
                viewHolder.editLable.text = castInfo[position].key

                // position is 6 in this branch, so only isAuction is set. The switch shows the
                // stored value.
                viewHolder.switch.isChecked = isAuction
                viewHolder.switch.setOnCheckedChangeListener { _, isChecked ->
                    println("$position isChecked: $isChecked")
                    when (position) {
                        4 -> {
                            castVoiceOnly = isChecked
                        }
                        5 -> {
                            userVoiceOnly = isChecked
                        }
                        6 -> {
                            isAuction = isChecked
                        }
                    }
                }
                return view
            }
            else -> {
                // Every position not handled above, namely 1, 2 and any from 7 up, becomes a
                // read-only row with a different layout.
                val layout = R.layout.cast_edit_list_cell
                view = inflater!!.inflate(layout, parent, false)
                val editLable = view.findViewById<TextView>(R.id.editLable)
                val editValue = view.findViewById<TextView>(R.id.editValue)
                val viewHolder = LiveDataViewHolder(editLable, editValue)
                view.tag = viewHolder
                viewHolder.editLable.text = castInfo[position].key
                // value is Any, so its toString decides the text: an Int 30 shows as "30", a
                // Boolean as "true".
                viewHolder.editValue.text = castInfo[position].value.toString()
                return view
            }
        }
    }
}
