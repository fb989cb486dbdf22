package tv.own.owntv.player

/**
 * [PlaybackSession]'in private durumlarının TAMAMI — state tek sahibe
 * (oturuma) ait, oturumun collector'ları buna dokunabiliyor.
 */
internal data class TuneState(
  var stoppingIntentionally: Boolean = false,

  // Son codec hatası ve video decoder bilgisi.
  @Volatile var lastCodecError: String? = null,
  @Volatile var lastVideoDecoder: String? = null,
  @Volatile var lastVideoDecoderHardware: Boolean? = null,

  var hasPlayed: Boolean = false,

  // Otomatik toparlanma sayacı.
  var retryCount: Int = 0,
  var contentFailures: Int = 0,
  var contentBroken: Boolean = false,
  // "Akış ne zamandan beri hatada" ms damgası.
  var failingSinceMs: Long = 0L,
  var decoderRetryDone: Boolean = false,
  var frozenHits: Int = 0,
  var reconnectPending: Boolean = false,
  // Denemeler bittiğinde true.
  var gaveUp: Boolean = false,

  // Kararsız yayın kapısı: pencerenin başlangıcı ve içindeki düşüş sayısı.
  var flapWindowStartMs: Long = 0L,
  var flapCount: Int = 0,
  // Pencere başladığındaki oynatma konumu.
  var flapWindowStartPos: Long = 0L,
  var prerollRetunePending: Boolean = false,

  // HLS: son yanıtın m3u8 olup olmadığı ve ilgili yeniden deneme bayrakları.
  @Volatile var responseWasHls: Boolean = false,
  var forceHlsForCurrentLoad: Boolean = false,
  var redirectedHlsRetryDone: Boolean = false,
  var hlsFromHostLesson: Boolean = false,

  // DASH (MPD) için HLS bayraklarının karşılığı.
  @Volatile var responseWasDash: Boolean = false,
  var forceDashForCurrentLoad: Boolean = false,
  var redirectedDashRetryDone: Boolean = false,

  var directSourceRetryDone: Boolean = false,

  // Playlist günlüğünün oturum başına bir kez yazılması için.
  var playlistLogged: Boolean = false,

  // Oturum limiti yanıtı görüldüğünde true.
  var sessionLimitSeen: Boolean = false,
  var sessionLimitRetryDone: Boolean = false,
  var uaRetryDone: Boolean = false,

  var altFormatRetryDone: Boolean = false,
  var providerBackOffs: Int = 0,

  // Ses ve altyazı izleri ile seçimleri.
  var audioTrackList: List<TrackOption> = emptyList(),
  var audioSelections: List<AudioSel> = emptyList(),
  var textTrackList: List<TrackOption> = emptyList(),
  var textSelections: List<TextSel> = emptyList(),

  var noVideoTriggered: Boolean = false,

  var readySinceMs: Long = 0L,

  var hasAudioTrack: Boolean = false,
  var hasVideoTrack: Boolean = true,

  // Kare sayımı ve donma denetimi durumları.
  var lastFrameCount: Int = 0,
  var everRendered: Boolean = false,
  var firstFrameRendered: Boolean = false,
  var lastProgressPos: Long = -1L,
  var lastProgressWallMs: Long = 0L,
  var frozenChecks: Int = 0,

  @Volatile var playStartedMs: Long = 0L,
)
