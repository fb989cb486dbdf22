/*
 * Tests SettingsViewModel and nearby settings logic against a Koin built for each test from the
 * core, network, database, sync, work, metadata, backup, customize, settings and companion
 * modules. Network checks use loopback servers made here: a UDP DNS responder built with dnsjava,
 * and a raw-socket HTTP proxy that records each request line and its Proxy-Authorization. Other
 * tests save through the view model and read back from SettingsRepository, or start
 * PlaybackStartup on a background scope and watch its audio state. Values that outlive a test are
 * put back in finally blocks.
 */
package tv.own.owntv.features.settings

import tv.own.owntv.drainStores
import tv.own.owntv.until
import androidx.lifecycle.viewModelScope
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import okhttp3.Credentials
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import tv.own.owntv.player.AudioOutputPolicy
import tv.own.owntv.player.PlaybackStartup
import tv.own.owntv.core.player.SurroundMode
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import tv.own.owntv.core.menu.applyMenuOrder
import tv.own.owntv.core.menu.catalogue
import tv.own.owntv.core.model.ContentMenu
import tv.own.owntv.core.settings.GuideWidthShares
import standin.provider.ProviderServer
import tv.own.owntv.core.database.dao.PlaybackPrefsDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.companion.companionModule
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.di.coreModule
import org.koin.dsl.module
import tv.own.owntv.core.network.DnsConfig
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.network.networkModule
import tv.own.owntv.core.sync.syncModule
import tv.own.owntv.core.sync.work.workModule
import tv.own.owntv.core.metadata.metadataModule
import tv.own.owntv.core.player.MiniPlayerPosition
import tv.own.owntv.core.backup.backupModule
import tv.own.owntv.core.customize.customizeModule

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    /**
     * Made in setUp() and stopped in tearDown(), so each test gets a fresh Koin graph.
     */
    private lateinit var koin: Koin

    @Before
    fun setUp() {
        koin = startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            // No app module registers HttpClient yet; the sync module needs one.
            modules(coreModule, networkModule, databaseModule, syncModule, workModule, metadataModule, backupModule, customizeModule, settingsModule, companionModule, module { single { HttpClient(get()) } })
        }.koin
    }

    @After
    fun tearDown() {
        // The stores are drained first, then Koin is stopped, so the next setUp() can start it
        // again.
        drainStores()
        stopKoin()
    }

    /** Runs the main looper until [done], as the app's main thread would. */
    private fun <T> SettingsViewModel.watch(flow: StateFlow<T>) = viewModelScope.launch { flow.collect {} }

    /** A DNS answer for every A query: [address], or no records when null. */
    private fun answer(query: ByteArray, address: String?): ByteArray {
        // The raw query bytes are parsed into a dnsjava Message.
        val request = Message(query)
        // The reply reuses the query's id, which a resolver uses to match the answer to its
        // request.
        val reply = Message(request.header.id).apply {
            // QR marks the message as a response rather than a query.
            header.setFlag(Flags.QR.toInt())
            // The question is echoed back in the reply, as resolvers expect.
            addRecord(request.question, Section.QUESTION)
            // Only A queries get a record; a null address or any other query type leaves a reply
            // with the question alone, which reads as no addresses.
            if (address != null && request.question.type == Type.A) {
                // The record answers for the asked name in class IN with a 60-second TTL.
                addRecord(ARecord(request.question.name, DClass.IN, 60, InetAddress.getByName(address)), Section.ANSWER)
            }
        }
        // toWire() gives the bytes sent back over UDP.
        return reply.toWire()
    }

    /** A classic DNS server on loopback answering every A query with [address] (none when null). */
    private fun dnsServer(address: String?): DatagramSocket {
        // Port 0 lets the system pick a free port on loopback; callers read it from localPort.
        val server = DatagramSocket(0, InetAddress.getLoopbackAddress())
        // The responder runs on its own thread and answers one datagram at a time.
        Thread {
            // 512 bytes is the classic size limit of a DNS message over UDP.
            val buf = ByteArray(512)
            // Once close() is called, receive() throws, and runCatching ends the loop and the
            // thread without an error.
            runCatching {
                while (true) {
                    val packet = DatagramPacket(buf, buf.size)
                    server.receive(packet)
                    // Only the received length is passed on, since the buffer is reused and may
                    // hold older bytes past it.
                    val reply = answer(packet.data.copyOf(packet.length), address)
                    // The reply goes back to the sender's address and port taken from the packet.
                    server.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            }
        }.start()
        return server
    }

    @Test
    fun dnsServerIsSavedAndTestedWithoutSaving() {
        val server = dnsServer("203.0.113.7")
        try {
            val vm = koin.get<SettingsViewModel>()
            // Collecting the flow keeps its value following the store while the test polls it.
            vm.watch(vm.dnsConfig)
            vm.saveDns(true, "127.0.0.1", server.localPort, "")
            until(300, 0) { vm.dnsConfig.value.host == "127.0.0.1" }
            // The saved config equals exactly what was passed in, port included.
            assertEquals(DnsConfig(true, "127.0.0.1", server.localPort, ""), vm.dnsConfig.value)

            // testDns takes its values as arguments, so it is checked apart from what was saved.
            vm.testDns(true, "127.0.0.1", server.localPort, "")
            until(300, 0) { vm.dnsTest.value !is SettingsViewModel.DnsTestState.Testing }
            // The state's text is the assertion message, so a failure shows which state was
            // reached.
            assertTrue(vm.dnsTest.value.toString(), vm.dnsTest.value is SettingsViewModel.DnsTestState.Ok)
        } finally {
            // The settings outlive the test in the JVM: later tests resolve names as usual again.
            runBlocking { koin.get<SettingsRepository>().saveDns(false, "", 0, "") }
            // Closing the socket also ends the responder thread.
            server.close()
        }
    }

    @Test
    fun dnsTestFailuresAreNamed() {
        val vm = koin.get<SettingsViewModel>()
        // A blank server fails at once: the state is already Fail on the next line, with no wait.
        vm.testDns(true, " ", 53, "")
        assertEquals(SettingsViewModel.DnsTestState.Fail(SettingsViewModel.DnsTestFailure.ServerRequired), vm.dnsTest.value)

        // A classic server on loopback that knows no address for the name.
        val server = dnsServer(null)
        try {
            // This server answers with no records, which testDns reports as NoAddresses for
            // DNS_TEST_HOST.
            vm.testDns(true, "127.0.0.1", server.localPort, "")
            until(300, 0) { vm.dnsTest.value !is SettingsViewModel.DnsTestState.Testing }
            assertEquals(
                SettingsViewModel.DnsTestState.Fail(SettingsViewModel.DnsTestFailure.NoAddresses(SettingsViewModel.DNS_TEST_HOST)),
                vm.dnsTest.value,
            )
            // resetDnsTest takes the state back to Idle.
            vm.resetDnsTest()
            assertEquals(SettingsViewModel.DnsTestState.Idle, vm.dnsTest.value)
        } finally {
            server.close()
        }
    }

    @Test
    fun proxyIsProbedOnlyThroughTheGivenProxyWithItsCredentials() {
        // A stand-in HTTP proxy on loopback: it notes each request and its credentials, and answers
        // Bad Gateway rather than reach the probed host outside.
        val seen = mutableListOf<String>()
        // Loopback only, a backlog of 5, and a port the system picks.
        val proxy = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        Thread {
            runCatching {
                // Each connection is read up to the blank line that ends the headers, recorded,
                // answered 502 and closed by use.
                while (true) proxy.accept().use { socket ->
                    val lines = socket.getInputStream().bufferedReader().let { r -> generateSequence { r.readLine() }.takeWhile { it.isNotEmpty() }.toList() }
                    // substringAfter(": ") keeps only the header's value, the "Basic …"
                    // credential.
                    val auth = lines.firstOrNull { it.startsWith("Proxy-Authorization:") }?.substringAfter(": ")
                    // The list is shared with the test thread, so both sides lock on it.
                    synchronized(seen) { seen += "${lines.first()} $auth" }
                    socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
                }
            }
        }.start()
        try {
            val vm = koin.get<SettingsViewModel>()
            // testProxy suspends and returns a Result; runBlocking waits for it here.
            val result = runBlocking { vm.testProxy("127.0.0.1", proxy.localPort, "ann", "pw") }
            assertTrue(result.exceptionOrNull()?.message.orEmpty(), result.exceptionOrNull()?.message.orEmpty().contains("502"))
            // Exactly one request reached the proxy, a CONNECT tunnel to port 443 with the basic
            // credentials that Credentials.basic builds for the same user and password.
            assertEquals(listOf("CONNECT www.gstatic.com:443 HTTP/1.1 ${Credentials.basic("ann", "pw")}"), synchronized(seen) { seen.toList() })
        } finally {
            proxy.close()
        }
    }

    @Test
    fun playlistsAreListedWithTheirAccountExpiryAndOneIsMadeDefault() {
        // Port 0 lets the system pick a free port; its base URL goes into the source below.
        val provider = ProviderServer.start(0, File("stubs/standin/provider/data"))
        try {
            // The source is added before the view model is created, and the block returns its id
            // for the checks below.
            val id = runBlocking {
                val profile = koin.get<ProfileDao>().insert(ProfileEntity(name = "Ann"))
                koin.get<SettingsRepository>().setActiveProfile(profile)
                val source = SourceEntity(name = "x", type = SourceType.XTREAM, url = provider.baseUrl() + "/", username = "demo", password = "secret")
                koin.get<SourceRepository>().addSource(source, profile)
            }
            val vm = koin.get<SettingsViewModel>()
            // Both flows are collected so their values follow the store while they are polled.
            vm.watch(vm.expiries)
            vm.watch(vm.defaultSourceId)
            until(300, 0) { vm.expiries.value.isNotEmpty() }
            assertEquals(listOf("x"), vm.sources.value.map { it.name })
            // The expected text comes from formatExpiry itself, the same formatting the view model
            // applies to the account's expiry.
            assertEquals(mapOf(id to SettingsViewModel.formatExpiry(1893456000000L)), vm.expiries.value)

            vm.setDefaultSource(id)
            until(300, 0) { vm.defaultSourceId.value == id }

            // Deleting takes the playlist off the list, and it shows as deleting only meanwhile; a zoom saved for its channel goes too.
            runBlocking { koin.get<PlaybackPrefsDao>().setZoom(1L, "$id:LIVE:101", "FILL") }
            val app = RuntimeEnvironment.getApplication()
            // Initialised only if no earlier test in the process did so, because a second
            // initialize throws.
            if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
            vm.delete(vm.sources.value.single())
            // Both lists empty means the delete finished and its in-progress mark was cleared.
            until(300, 0) { vm.sources.value.isEmpty() && vm.deletingSourceIds.value.isEmpty() }
            assertEquals(null, runBlocking { koin.get<SourceDao>().getById(id) })
            // The zoom saved under a key with this playlist's id is gone with the playlist.
            assertEquals(emptyList<Any>(), runBlocking { koin.get<PlaybackPrefsDao>().getAllOnce() })
        } finally {
            provider.stop()
        }
    }

    @Test
    fun androidTvHomeChannelIsRefreshedAndSwitchedOff() {
        val vm = koin.get<SettingsViewModel>()
        vm.watch(vm.androidTvHomeEnabled)
        // The refresh reports DONE through tvHomeRefresh once it finishes.
        vm.refreshAndroidTvHome()
        until(300, 0) { vm.tvHomeRefresh.value == SettingsViewModel.TvHomeRefresh.DONE }
        vm.setAndroidTvHomeEnabled(false)
        until(300, 0) { !vm.androidTvHomeEnabled.value }
        // The settings store outlives one test in this process: leave the switch as the app starts.
        vm.setAndroidTvHomeEnabled(true)
        // Waits for the switch to read on again before the test ends.
        until(300, 0) { vm.androidTvHomeEnabled.value }
    }

    @Test
    fun settingGroupsAreSavedWhereTheAppReadsThem() {
        val vm = koin.get<SettingsViewModel>()
        val settings = koin.get<SettingsRepository>()
        vm.setRememberLastLive(false)
        vm.setGuideWidths(true, GuideWidthShares(30, 70))
        vm.setWeatherLocation("Lisbon")
        vm.setMiniPlayerSize(40)
        vm.setMiniPlayerPosition(MiniPlayerPosition.TOP_START)
        vm.setMetadataLanguage("pt")
        // The LIVE menu's catalogue keys, reversed, give an order that differs from the
        // catalogue's own.
        val keys = catalogue(ContentMenu.LIVE).map { it.key }.reversed()
        vm.setMenuOrder(ContentMenu.LIVE, keys)
        // Only the last setter, the menu order, is polled; the assertions below expect the earlier
        // saves to have landed by then.
        until(300, 0) { runBlocking { settings.menuOrder(ContentMenu.LIVE).first() } == keys }
        runBlocking {
            assertEquals(false, settings.rememberLastLive.first())
            assertEquals(GuideWidthShares(30, 70), settings.guideWidths.first())
            assertEquals(true, settings.guideWidthEnabled.first())
            assertEquals("Lisbon", settings.weatherLocation.first())
            assertEquals(40, settings.miniPlayerSizePct.first())
            // The position is stored by name and turned back into the enum with fromName.
            assertEquals(MiniPlayerPosition.TOP_START, MiniPlayerPosition.fromName(settings.miniPlayerPosition.first()))
            assertEquals("pt", settings.metadataLanguage.first())
        }
    }

    @Test
    fun theSoundDelaySetForTheAudioOutputInUseAndAudioSyncReachThePlayersAudioClock() {
        val vm = koin.get<SettingsViewModel>()
        // Off the main thread, as the app's scope is: a settings edit queued on the main looper would hold up the test's own.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // PlaybackStartup runs on this background scope, which is cancelled in finally.
        PlaybackStartup.start(RuntimeEnvironment.getApplication(), scope, koin.get())
        var shown = 0
        // shown mirrors the delay the view model exposes for the output in use.
        vm.viewModelScope.launch { vm.outputAudioDelayMs.collect { shown = it } }
        try {
            runBlocking { vm.setOutputAudioDelay(150) }
            // An output delay of 150 with an audio sync of 0 gives a clock delay of 150.
            until(300) { shown == 150 && PlaybackStartup.audioDelay.delayMs == 150 }
            runBlocking { vm.settings.setAudioDelayMs(-50) }
            // The two delays add up: 150 for the output plus −50 for audio sync gives 100.
            until(300) { PlaybackStartup.audioDelay.delayMs == 100 }
        } finally {
            // Both are set back to 0, and the wait below checks the clock follows, so later tests
            // start with no delay.
            runBlocking { vm.setOutputAudioDelay(0); vm.settings.setAudioDelayMs(0) }
            until(300) { PlaybackStartup.audioDelay.delayMs == 0 }
            scope.cancel()
        }
    }

    @Test
    fun choosingASurroundModeLiftsTheStereoLatchOfAnAudioFailure() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        PlaybackStartup.start(RuntimeEnvironment.getApplication(), scope, koin.get())
        try {
            // Latches stereo output as an audio failure would, with its reason text.
            AudioOutputPolicy.latchStereo("audio output produced no sound")
            runBlocking { koin.get<SettingsRepository>().setSurroundMode(SurroundMode.SURROUND) }
            // Saving a surround mode must lift the latch on its own, with no other call.
            until(300) { !AudioOutputPolicy.stereoLatched }
        } finally {
            // The mode is set back to STEREO after the test.
            runBlocking { koin.get<SettingsRepository>().setSurroundMode(SurroundMode.STEREO) }
            scope.cancel()
        }
    }

    @Test
    fun menuOrderPutsSavedKeysFirstDropsUnknownOnesAndAppendsTheRest() {
        val items = listOf("play", "favourite", "info", "hide")
        // Saved [info, gone, play, info]: info comes first, the unknown gone is dropped, play
        // follows, the repeated info is ignored, then favourite and hide are appended in their
        // given order, giving [info, play, favourite, hide].
        assertEquals(listOf("info", "play", "favourite", "hide"), applyMenuOrder(items, listOf("info", "gone", "play", "info")) { it })
        // An empty saved order leaves the items as given.
        assertEquals(items, applyMenuOrder(items, emptyList()) { it })
    }

    @Test
    fun appLanguageIsChosenAndAppliedThroughItsViewModel() {
        val vm = koin.get<LanguageSettingsViewModel>()
        assertTrue(vm.pickerRows.any { it.languageTag == "de" })
        vm.setLocale("de")
        assertEquals("de", vm.currentTag.value)
        // setLocale also changes the JVM's default Locale, not only the view model's state.
        assertEquals("de", Locale.getDefault().language)
        // An empty tag clears the choice again, which also leaves later tests without a chosen
        // language.
        vm.setLocale("")
        assertEquals("", vm.currentTag.value)
    }
}
