/*
 * Shows a list of channels as RecyclerView rows driven by a TV remote's directional pad, with a
 * logo, number, group, favourite badge and now-playing marker on each row. Callers swap the data
 * with updateList, the favourites with updateFavs and the highlighted row with setNowPlaying, and
 * each of these asks for the affected rows to be redrawn. Every bind attaches focus, key and click
 * listeners that report back through the constructor callbacks.
 */
package com.example.movieapp

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class ChannelAdapter(
    private var channels: List<Channel>,
    private val onClick: (Channel) -> Unit,
    private val onFocus: ((Channel) -> Unit)? = null,
    private val onNavigateRight: (() -> Unit)? = null
) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    /**
     * Position of the highlighted row in the current list, or -1 for none; it is matched against
     * the bound position, not against a channel.
     */
    private var nowPlayingPosition: Int = -1
    /**
     * A row shows its favourite badge when its channel.url is in this set.
     */
    private var favUrls = emptySet<String>()

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val logo: ImageView = view.findViewById(R.id.imgChannelLogo)
        val name: TextView = view.findViewById(R.id.tvChannelName)
        val number: TextView = view.findViewById(R.id.tvChannelNumber)
        val group: TextView = view.findViewById(R.id.tvChannelGroup)
        val favBadge: TextView = view.findViewById(R.id.tvFavBadge)
        val nowPlayingBadge: TextView = view.findViewById(R.id.tvNowPlayingBadge)
        val nowPlayingBar: View = view.findViewById(R.id.viewNowPlayingBar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = channels[position]
        val isNowPlaying = position == nowPlayingPosition

        holder.name.text = channel.name
        // For example, chNumber "7" shows "Ch 7", and an empty number shows blank text.
        holder.number.text = if (channel.chNumber.isNotEmpty()) "Ch ${channel.chNumber}" else ""
        holder.group.text = channel.group.ifEmpty { "IPTV" }

        if (channel.logo.isNotEmpty()) {
            Glide.with(holder.itemView.context)
                .load(channel.logo)
                .placeholder(android.R.drawable.ic_media_play)
                .into(holder.logo)
        } else {
            // Setting the icon here also replaces any logo left over from the row this recycled
            // holder showed before.
            holder.logo.setImageResource(android.R.drawable.ic_media_play)
        }

        // Show favourite badge
        holder.favBadge.visibility = if (favUrls.contains(channel.url)) View.VISIBLE else View.GONE

        // Show now-playing visual cues
        holder.nowPlayingBadge.visibility = if (isNowPlaying) View.VISIBLE else View.GONE
        holder.nowPlayingBar.visibility = if (isNowPlaying) View.VISIBLE else View.GONE

        // The listeners are set again on each bind, so the channel they capture is always the
        // row's current one.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                onFocus?.invoke(channel)
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
            }
        }

        // D-pad support: center click, left arrow consumed, right-arrow navigation
        holder.itemView.setOnKeyListener { v, keyCode, event ->
            when {
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER &&
                        event.action == KeyEvent.ACTION_DOWN -> {
                    v.performClick()
                    true
                }
                // Left is always consumed, so focus cannot move out of the list to the left.
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> true
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Only key-up fires the callback, so one press calls it once; the key-down
                    // event is still consumed.
                    if (event.action == KeyEvent.ACTION_UP) onNavigateRight?.invoke()
                    true
                }
                else -> false
            }
        }

        holder.itemView.setOnClickListener { onClick(channel) }
    }

    override fun getItemCount() = channels.size

    fun updateList(newChannels: List<Channel>) {
        channels = newChannels
        // Cleared because the old index would point at an unrelated channel in the new list.
        nowPlayingPosition = -1
        notifyDataSetChanged()
    }

    fun updateFavs(newFavUrls: Set<String>) {
        favUrls = newFavUrls
        notifyDataSetChanged()
    }

    /**
     * Both the old and the new row are redrawn; moving from 3 to 5 refreshes rows 3 and 5, and
     * passing -1 only clears the old one.
     */
    fun setNowPlaying(index: Int) {
        val prev = nowPlayingPosition
        nowPlayingPosition = index
        if (prev >= 0) notifyItemChanged(prev)
        if (index >= 0) notifyItemChanged(index)
    }

    fun setSelected(index: Int) = setNowPlaying(index)
}
