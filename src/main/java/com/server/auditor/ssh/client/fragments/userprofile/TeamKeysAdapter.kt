/*
 * Binds entries of keys into team_key_item rows, building each title from the key's label and
 * owner.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.synchronization.api.models.TeamKeysResponse

/** One row a team member's public key: its label and owner, then the key. */
class TeamKeysAdapter : RecyclerView.Adapter<TeamKeysAdapter.Holder>() {
    /**
     * Filled by callers directly; nothing here notifies the RecyclerView, so whoever changes it
     * must notify.
     */
    val keys: MutableList<TeamKeysResponse.TeamKey> = ArrayList()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.team_key_title)
        val key: TextView = view.findViewById(R.id.team_key_value)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.team_key_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = keys[position]
        // label and owner are the format arguments of team_key_title, in that order.
        holder.title.text = holder.itemView.context.getString(R.string.team_key_title, item.label, item.owner)
        holder.key.text = item.publicKey
    }

    override fun getItemCount() = keys.size
}
