package tv.own.owntv.features.downloads

// Items of a download group carry no content type
internal val downloadGroupItemContentType: (Any?) -> Any? = { null }
