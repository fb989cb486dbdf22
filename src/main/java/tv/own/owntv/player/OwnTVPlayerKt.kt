package tv.own.owntv.player

/** Bitmap-based subtitle codecs. */
internal val BITMAP_SUB_CODECS = setOf(
    "hdmv_pgs_subtitle", "pgssub",
    "dvd_subtitle", "dvdsub", "vobsub",
    "dvb_subtitle", "dvbsub",
    "xsub",
)
