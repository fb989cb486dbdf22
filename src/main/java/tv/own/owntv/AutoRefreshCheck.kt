package tv.own.owntv

import androidx.compose.runtime.State

import tv.own.owntv.features.shell.ShellViewModel

// Trigger auto-refresh only once a real profile is active; a missing profile id counts as -1.
internal fun autoRefreshIfProfileActive(
    viewModel: ShellViewModel,
    activeProfileId: State<Long?>,
) {
    // Zero counts as a real profile, while negative ids never trigger a refresh.
    if ((activeProfileId.value ?: -1L) >= 0L) {
        viewModel.checkAutoRefresh(true)
    }
}
