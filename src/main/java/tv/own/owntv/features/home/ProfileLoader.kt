package tv.own.owntv.features.home

// Loads home data for the given profile id, falling back to the current
// profile when none is given; does nothing when there is no profile.
internal class ProfileLoader(private val model: HomeViewModel) {
    suspend operator fun invoke(known: Long?) {
        // An explicit id takes priority over the current profile; with neither, nothing loads.
        val pid = known ?: model.currentProfileId()
        if (pid != null) model.loadHomeData(pid)
    }
}
