/*
 * Shows one row per element of data, inflating item_view_layout_template for each holder and
 * setting the same fixed text on every row, whatever the position or element.
 */
package com.telviza.tinytarot.templates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R

class RecyclerAdapterTemplate(private val data: ArrayList<Any>, private val context: Context):
RecyclerView.Adapter<RecyclerAdapterTemplate.ViewHolder>() {

    /**
     * The TextView is looked up once per holder, so rebinding a recycled row skips findViewById.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val templateTextView: TextView = view.findViewById(R.id.template_textView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false for attachToRoot leaves it to the RecyclerView to add the row itself.
        return ViewHolder(LayoutInflater
            .from(context)
            .inflate(R.layout.item_view_layout_template, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.templateTextView.text = "TextView text set by recycler adapter."
    }

    override fun getItemCount(): Int { return data.size }
}
