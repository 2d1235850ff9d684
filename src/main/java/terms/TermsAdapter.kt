/*
 * Holds the terms to agree to, each with its own checked flag. It shows them as rows with a
 * checkbox, a title marked mandatory or optional, and a button that passes the term's url to
 * onClick. Every change to the flags ends in notifyCheckState, whether it comes from setTerms,
 * setAllChecked or a checkbox. notifyCheckState reports both the mandatory-only state and the
 * all-terms state to the two callbacks.
 */
package terms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrotix.seoulbus.R
import com.zalrotix.seoulbus.model.api.TermContainer
import com.zalrotix.seoulbus.model.api.TermsMeta

/**
 * Check list of the terms still to agree to. onCheckedAll gets whether every mandatory term is
 * checked, onChecked whether every term is checked, and onClick the url of a term to read.
 */
class TermsAdapter(
    private val onCheckedAll: (Boolean) -> Unit,
    private val onChecked: (Boolean) -> Unit,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<TermsAdapter.ViewHolder>() {

    class Item(val term: TermContainer, var isChecked: Boolean)

    var items: List<Item> = emptyList()
        private set

    fun setTerms(terms: List<TermContainer>) {
        // New terms start unchecked, and the callbacks are called at once so the host's buttons
        // match the new list.
        items = terms.map { Item(it, false) }
        notifyDataSetChanged()
        notifyCheckState()
    }

    /** Checks or clears every term; a call that matches the current state changes nothing. */
    fun setAllChecked(checked: Boolean) {
        // An empty list is left alone.
        if (items.isEmpty() || items.all { it.isChecked } == checked) return
        items.forEach { it.isChecked = checked }
        notifyDataSetChanged()
        notifyCheckState()
    }

    private fun notifyCheckState() {
        // all on an empty list is true, so with no mandatory terms onCheckedAll gets true even
        // when nothing is checked. A term with no meta counts as optional here.
        onCheckedAll(items.filter { it.term.termsMeta?.type == TermsMeta.TYPE_MANDATORY }.all { it.isChecked })
        // With no terms at all, onChecked gets false.
        onChecked(items.isNotEmpty() && items.all { it.isChecked })
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_agreement_term, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val mandatory = item.term.termsMeta?.type == TermsMeta.TYPE_MANDATORY
        holder.title.text = holder.itemView.context.getString(
            if (mandatory) R.string.term_mandatory else R.string.term_optional, item.term.getTitle())
        // The old listener is removed first, so that setting the recycled checkbox to this item's
        // state does not write into the previously bound item or fire the callbacks.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = item.isChecked
        holder.checkBox.setOnCheckedChangeListener { _, checked ->
            item.isChecked = checked
            notifyCheckState()
        }
        holder.show.setOnClickListener { onClick(item.term.getUrl()) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = view.findViewById<CheckBox>(R.id.check_box)!!
        val title: TextView = view.findViewById<TextView>(R.id.title)!!
        val show: View = view.findViewById<View>(R.id.show)!!
    }
}
