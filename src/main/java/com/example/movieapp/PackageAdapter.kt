/*
 * Lists packages with their name and price and passes the tapped package to onClick.
 */
package com.example.movieapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PackageAdapter(
    private val packages: List<Package>,
    private val onClick: (Package) -> Unit
) : RecyclerView.Adapter<PackageAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView  = view.findViewById(R.id.tvPackageName)
        val tvPrice: TextView = view.findViewById(R.id.tvPackagePrice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_package, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pkg = packages[position]
        holder.tvName.text  = pkg.name
        // Two decimals after the RM prefix, using the device locale's decimal separator: 9.5 shows
        // as "RM 9.50".
        holder.tvPrice.text = "RM %.2f".format(pkg.price)
        holder.itemView.setOnClickListener { onClick(pkg) }
    }

    override fun getItemCount() = packages.size
}
