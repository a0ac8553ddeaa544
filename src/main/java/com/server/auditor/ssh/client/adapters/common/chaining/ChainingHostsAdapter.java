package com.server.auditor.ssh.client.adapters.common.chaining;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

/** The chained hosts, in order. The list is the caller's own: it changes it and tells the adapter. */
public class ChainingHostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    private List<Host> hosts = new ArrayList<>();

    public ChainingHostsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setHosts(List<Host> hosts) {
        this.hosts = hosts;
        notifyDataSetChanged();
    }

    /** A host put at the head of the list, by the caller or here. */
    public void addHost(Host host) {
        if (hosts.indexOf(host) != 0) {
            hosts.add(0, host);
        }
        notifyItemInserted(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.simple_list_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(hosts.get(position).getReadableHostname());
    }

    @Override
    public int getItemCount() {
        return hosts.size();
    }
}
