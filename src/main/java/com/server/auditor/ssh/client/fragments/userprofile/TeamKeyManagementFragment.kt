/*
 * Shows the team members' public keys in a pull-to-refresh list. The list is fetched on every
 * resume and on each swipe: requestMemberPublicKeys makes the call on a one-thread background
 * dispatcher and posts the answer into the view model's memberPublicKeys. The observer set up in
 * onViewCreated then replaces the adapter's contents with that answer. The spinner is switched on
 * before each request and cleared both by the observer and when the request ends. onViewCreated
 * must run before onResume, since both the request and the toolbar setup read the view.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppSettings
import com.server.auditor.ssh.client.callbacks.TeamKeysClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import r.a.a
import java.util.concurrent.Executors

class TeamKeyManagementFragment : Fragment() {
    private lateinit var viewModel: TeamKeyViewModel
    // Parent of every key request, cancelled with the view so that no answer touches a gone view.
    private val job = Job()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.team_key_management_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()
        requestMemberPublicKeys()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        job.cancelChildren()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProvider(this).get(TeamKeyViewModel::class.java)
        setupToolbar()

        val adapter = TeamKeysAdapter()
        view.findViewById<RecyclerView>(R.id.keys_recycler).let {
            it.adapter = adapter
            it.layoutManager = LinearLayoutManager(activity)
        }

        view.findViewById<SwipeRefreshLayout>(R.id.keys_swipe_refresh_layout).setOnRefreshListener { requestMemberPublicKeys() }

        // Values posted from the background thread arrive here on the main thread while the view
        // lifecycle is active, and each one replaces the whole list rather than merging into it.
        viewModel.memberPublicKeys.observe(viewLifecycleOwner, Observer { response ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.keys_swipe_refresh_layout).isRefreshing = false

            adapter.keys.apply {
                clear()
                addAll(response!!.objects)
                adapter.notifyDataSetChanged()
            }
        })
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            setTitle("Team public keys")
            setNavigationIcon(R.drawable.arrow_left_float_light)
        }

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar))
    }

    private fun requestMemberPublicKeys() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.keys_swipe_refresh_layout).isRefreshing = true
        // Each call makes its own single-thread pool, so a second swipe runs alongside the first
        // on a new thread instead of queueing behind it; the pool is closed when that request
        // completes.
        val dispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
        // Joining the dispatcher with the shared job lets onDestroyView cancel every request still
        // running.
        val coroutineScope = CoroutineScope(dispatcher + job)

        val unlockUI: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.keys_swipe_refresh_layout).isRefreshing = false
            }
        }

        coroutineScope.launch {
            val apiKey = AppSettings.getInstance().getApiKey()
            // With no API key, no request is sent and only the spinner is cleared.
            if (apiKey == null) {
                unlockUI()
                return@launch
            }

            val teamKeysClient = TeamKeysClient()
            teamKeysClient.setApiKey(apiKey)

            try {
                val keysResponse = teamKeysClient.getTeamMemberPublicKeys()
                // Uses postValue rather than setValue because this code runs off the main thread.
                viewModel.memberPublicKeys.postValue(keysResponse)

            } catch (t: Exception) {
                a.b(t)

            } finally {
                // Clears the spinner both after a successful fetch and after a caught exception.
                unlockUI()
            }
        }.invokeOnCompletion { dispatcher.close() }
    }
}
