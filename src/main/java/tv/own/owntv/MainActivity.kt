package tv.own.owntv

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onSizeChanged
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoin
import androidx.activity.compose.BackHandler
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.features.profiles.ProfileGate
import tv.own.owntv.features.profiles.ProfileGateSessionViewModel
import tv.own.owntv.features.profiles.ProfileLoadState
import tv.own.owntv.features.profiles.ProfilesViewModel
import tv.own.owntv.features.profiles.profileGateRequired
import tv.own.owntv.features.profiles.shellMayCompose
import org.koin.android.ext.android.inject
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.theme.AnimationLevel
import tv.own.owntv.core.theme.BackgroundConfig
import tv.own.owntv.features.recovery.DatabaseRecoveryScreen
import tv.own.owntv.features.setup.SetupWizard
import tv.own.owntv.features.shell.OwnTVShell
import tv.own.owntv.core.sports.MatchAlertHost
import tv.own.owntv.features.shell.PendingShellRequest
import tv.own.owntv.player.PlaybackSession
import tv.own.owntv.ui.theme.BlurredBackdrop
import tv.own.owntv.ui.theme.OwnTVTheme

/**
 * The launcher activity; each launcher icon's alias host extends it. It probes the database first:
 * the shell is shown over the chosen background once it opens, the recovery screen when it can't.
 */
open class MainActivity : ComponentActivity() {
    /** Set once the first destination is on screen ([markDestinationReady]). */
    var contentReady = false

    private val settings: SettingsRepository by inject()
    private val playbackSession: PlaybackSession by inject()
    private val shell by lazy(ShellViewModelLookup(this))
    private val localeStore by lazy(LocaleStoreLookup(this))
    private val askNotificationPermission = { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyLocale()
        setContent { OwnTVTheme(settings) { Root() } }
        // A home-screen row or a match alert names what to open; the shell opens it once it shows.
        if (savedInstanceState == null) PendingShellRequest.intent.value = intent
        // Match alerts turned on in Settings ask for the notification permission through this activity.
        MatchAlertHost.requestNotificationPermission = askNotificationPermission
        // A language chosen later reaches this activity at once: its views redraw in it.
        lifecycleScope.launch {
            localeStore.currentTag.drop(1).collect {
                applyLocale()
                window.decorView.dispatchConfigurationChanged(resources.configuration)
            }
        }
    }

    /** The remote's recall key, unhandled by the screens, takes the previous-channel action the shell sets while live plays. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val previous = playbackSession.livePrevious.takeIf { keyCode == KeyEvent.KEYCODE_LAST_CHANNEL }
        if (previous == null) return super.onKeyDown(keyCode, event)
        previous()
        return true
    }

    override fun onDestroy() {
        if (MatchAlertHost.requestNotificationPermission === askNotificationPermission) MatchAlertHost.requestNotificationPermission = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        PendingShellRequest.intent.value = intent
    }

    /** The app language (the device's while none is chosen) for this activity's resources, dates and numbers. */
    @Suppress("DEPRECATION")
    private fun applyLocale() {
        val tag = localeStore.currentTag.value
        val locale = if (tag.isEmpty()) Resources.getSystem().configuration.locales[0] else Locale.forLanguageTag(tag)
        val config = Configuration(resources.configuration).apply { setLocale(locale) }
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    @Composable
    private fun Root() {
        // null while the probe runs; a failure carries the reason the recovery screen shows.
        var probe by remember { mutableStateOf<Result<Unit>?>(null) }
        var attempt by remember { mutableIntStateOf(0) }
        LaunchedEffect(attempt) {
            probe = null
            probe = runCatching { probeDatabaseWorker() }
        }
        val background by settings.background.collectAsState(BackgroundConfig())
        val animationLevel = settings.animationLevel.collectAsState(AnimationLevel.FULL)
        // The starting window of the next launch follows the animation level.
        LaunchedEffect(animationLevel.value) { applySplashScreenTheme(animationLevel) }
        val rootSizePx = remember { mutableStateOf(Size.Zero) }
        val bgImagePath = remember { derivedStateOf { background.imagePath } }
        val blurred by produceState<BlurredBackdrop?>(null, background.showsPicture, rootSizePx.value, bgImagePath.value) {
            produceBlurredBackdropState(background.showsPicture, true, rootSizePx, bgImagePath)
        }
        Box(Modifier.fillMaxSize().onSizeChanged { rootSizePx.value = Size(it.width.toFloat(), it.height.toFloat()) }) {
            BackgroundLayer(background, blurred)
            val result = probe
            when {
                result == null -> Unit
                result.isFailure -> DatabaseRecoveryScreen(
                    message = result.exceptionOrNull()?.message,
                    onRetry = { attempt++ },
                    onResetData = {
                        resetDatabase()
                        attempt++
                    },
                )
                else -> {
                    markDestinationReady(true)
                    // With several profiles (or a locked one) the gate asks who is watching; the shell's switcher asks again.
                    val profiles: ProfilesViewModel = koinViewModel()
                    val gateSession: ProfileGateSessionViewModel = koinViewModel()
                    val profileState by profiles.profileState.collectAsState()
                    val activeProfileId = profiles.activeProfileId.collectAsState()
                    val authenticated by gateSession.authenticatedProfileId.collectAsState()
                    var switching by remember { mutableStateOf(false) }
                    val loaded = profileState is ProfileLoadState.Loaded
                    LaunchedEffect(loaded) { stampProfilesLoaded(loaded) }
                    LaunchedEffect(activeProfileId.value) {
                        stampProfileIdLoaded(activeProfileId.value)
                        invalidateGateSession(gateSession, activeProfileId.value)
                    }
                    val gateRequired = switching || (profileState as? ProfileLoadState.Loaded)?.profiles?.let(::profileGateRequired) == true
                    // With no gate to pass the active profile is this session's, so a profile added later asks no one.
                    LaunchedEffect(loaded, gateRequired, activeProfileId.value) {
                        if (loaded && !gateRequired) gateSession.authenticate(activeProfileId.value)
                    }
                    // A fresh install has no playlist yet: the first-run wizard adds one.
                    val playlists by produceState<List<SourceEntity>?>(null, activeProfileId.value) {
                        shell.sourceRepository.observeSources(shell.settings.activeProfileIdNow()).collect { value = it }
                    }
                    // The wizard stays until it finishes, though its import saves the playlist first; skipped, the shell opens.
                    var inWizard by remember { mutableStateOf(false) }
                    var wizardSkipped by remember(activeProfileId.value) { mutableStateOf(false) }
                    val section by shell.selectedSection.collectAsState()
                    when {
                        !shellMayCompose(profileState, activeProfileId.value, authenticated, gateRequired) -> if (loaded) {
                            ProfileGate(profiles, gateSession)
                            BackHandler(switching) { gateSession.authenticate(activeProfileId.value) }
                        }
                        inWizard || (playlists?.isEmpty() == true && !wizardSkipped) -> {
                            LaunchedEffect(Unit) { inWizard = true }
                            // A profile made later has its language, size and profile done: it starts at the playlist step.
                            val firstRun = (profileState as? ProfileLoadState.Loaded)?.profiles.isNullOrEmpty()
                            SetupWizard(onFinished = {
                                inWizard = false
                                wizardSkipped = true
                                shell.checkAutoRefresh(true)
                            }, firstRun = firstRun)
                        }
                        playlists != null -> {
                            // Playlists due a refresh sync as the shell opens, and again for each profile switched to.
                            LaunchedEffect(activeProfileId.value) { autoRefreshIfProfileActive(shell, activeProfileId) }
                            OwnTVShell(
                                section, SelectSectionRef(shell), onExit = { finish() },
                                onSwitchProfile = { switching = true; gateSession.invalidateIfNotProfile(null) },
                                onSetAvatar = SetAvatarRef(shell), onClearCustomAvatar = ClearCustomAvatarRef(shell),
                                onSetActivePlaylist = SetActivePlaylistRef(shell),
                            )
                        }
                    }
                }
            }
        }
    }

    /** Drops the database that can't open: the file goes and the next probe builds a new one. */
    private fun resetDatabase() {
        val koin = getKoin()
        runCatching { koin.get<OwnTVDatabase>().close() }
        deleteDatabase(DATABASE_NAME)
        koin.unloadModules(listOf(databaseModule))
        koin.loadModules(listOf(databaseModule))
    }

    private companion object {
        const val DATABASE_NAME = "owntv.db"
    }
}
