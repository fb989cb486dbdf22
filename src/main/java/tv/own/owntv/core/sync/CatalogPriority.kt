package tv.own.owntv.core.sync

/** The catalogue sections a screen shows now; the movies and series screens hold it while they are open. */
class CatalogPriority
