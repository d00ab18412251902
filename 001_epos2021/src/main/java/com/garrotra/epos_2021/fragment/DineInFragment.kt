/*
 * Builds the dine-in pane: a six-column grid of tables loaded off the main thread, plus a toggle
 * that hides or shows the grid and reports the new state.
 */
package com.garrotra.epos_2021.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.R
import com.garrotra.epos_2021.adapters.TablesAdapter
import com.garrotra.epos_2021.base.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The dine-in tables pane of the home screen, with the tables from the database. It expands and
 * collapses, and tells its dismiss listener "Expand" or "Collapse".
 */
class DineInFragment : BaseFragment() {
    /**
     * Starts true, matching the grid's initial visibility.
     */
    private var isExpanded = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_dine_in, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // INVISIBLE rather than GONE keeps the title's space, so the layout is the same with or
        // without it.
        view.requireViewById<TextView>(R.id.tvDineInTitle).visibility =
            if (arguments?.getBoolean("show_title") == true) View.VISIBLE else View.INVISIBLE
        val rvTables = view.requireViewById<RecyclerView>(R.id.rvTables)
        rvTables.layoutManager = GridLayoutManager(context, 6)
        val tvExpand = view.requireViewById<TextView>(R.id.tvExpand)
        tvExpand.setOnClickListener {
            isExpanded = !isExpanded
            rvTables.visibility = if (isExpanded) View.VISIBLE else View.GONE
            tvExpand.setText(if (isExpanded) R.string.collapse else R.string.expand)
            // The listener may be null; then the toggle changes only this pane.
            dialogDismissListener?.onDismiss(if (isExpanded) "Expand" else "Collapse")
        }
        // Tied to the view's lifecycle, so the load is cancelled if the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            // The query runs on the IO dispatcher. The list comes sorted by the numeric value of
            // number, then by its text, so table "2" precedes "10".
            rvTables.adapter = TablesAdapter(withContext(Dispatchers.IO) { appDatabase.tableDao().list() })
        }
    }
}
