/*
 * Adapts a list of genres to rows. getCount reads the list passed to the constructor rather than
 * the ArrayAdapter's own storage. getView inflates a row only when no recycled view is given; it
 * keeps a GenreViewHolder in the view's tag so a reused row skips the view lookup.
 */
package jp.fendano

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import jp.fendano.response.Genre

class GenreListAdapter(context: Context, resource: Int, private var genreList: List<Genre>) : ArrayAdapter<List<Genre>>(context, resource) {
    /**
     * Throws on first use in getView if the inflater service returned null, because of the !!
     * operator.
     */
    private var inflater: LayoutInflater? = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

    override fun getCount(): Int {
        return genreList.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        var holder: GenreViewHolder
        if(convertView == null) {
            view = inflater!!.inflate(R.layout.genre_list_cell, parent, false)
            holder = GenreViewHolder(
                genreLabel = view.findViewById(R.id.genreLabel)
            )
            view.tag = holder
        } else {
            view = convertView
            // A recycled view always carries the holder set when it was inflated.
            holder = (view.tag) as GenreViewHolder
        }
        // Prints each genre name to standard output every time a row is bound.
        println(genreList[position].name)

        holder.genreLabel.text = genreList[position].name

        return view
    }
}
