/*
 * Holds the team keys response as LiveData inside a ViewModel, so it outlives configuration
 * changes; null is allowed.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.server.auditor.ssh.client.synchronization.api.models.TeamKeysResponse

class TeamKeyViewModel : ViewModel() {
    val memberPublicKeys = MutableLiveData<TeamKeysResponse?>()
}
