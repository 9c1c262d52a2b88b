/*
 * Binds label and value pairs to the rows of the cast edit list. Recycled row views are reused
 * through a holder kept in each view's tag.
 */
package jp.fendano

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * The ArrayAdapter base is given no items; getCount and getView read castInfo directly instead.
 */
class CastEditAdapter(context: Context, resource: Int, private var castInfo: List<CastDataInfo>) : ArrayAdapter<List<CastDataInfo>>(context, resource) {

    private var inflater: LayoutInflater?

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
    }

    override fun getCount(): Int {
        return castInfo.count()
    }
    
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: CastEditViewHolder

        if (convertView == null) {
            view = inflater!!.inflate(R.layout.cast_edit_list_cell, parent, false)
            val editLable = view.findViewById<TextView>(R.id.editLable)
            val editValue = view.findViewById<TextView>(R.id.editValue)

            holder = CastEditViewHolder(editLable, editValue)
            view.tag = holder
        } else {
            view = convertView
            // A recycled view carries the holder set when it was inflated in the branch above, so
            // the cast matches.
            holder = convertView.tag as CastEditViewHolder
        }

        holder.editLable.text = castInfo[position].key
        holder.editValue.text = castInfo[position].value

        return view
    }
}
