package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.localserver.LocalServer_Content
import com.norrelix.plugin.videoplayer.Common_Utils
import java.io.File
import java.net.URL
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.sync.withLock

// Tags that belong to one media segment; a cut drops them together with the segment's URI line.
private val s_segmentTags = listOf(
    "#EXTINF", "#EXT-X-BYTERANGE", "#EXT-X-PROGRAM-DATE-TIME", "#EXT-X-GAP", "#EXT-X-BITRATE"
)
/**
 * Matches a quoted URI attribute anywhere in a tag line. The cut uses it to point keys, init
 * sections and similar URIs at their absolute URL.
 */
private val s_uriAttribute = Regex("URI=\"([^\"]*)\"")

/**
 * Parses the downloaded m3u8 of urlInfo (again when isReload, or when the file changed since the
 * last parse) and writes its local-server copy for [starttime, endtime] (0.0 = no bound), which
 * getStream then serves. Master playlists give their variant and rendition playlists as children,
 * media playlists their segments with EXTINF durations and EXT-X-PROGRAM-DATE-TIME; a media
 * playlist without EXT-X-ENDLIST is live. A failure sets the status Failure, so callers waiting on
 * the download are released and the next request downloads again.
 */
suspend fun parsePlaylistTask(
    urlInfo: UrlInfo,
    downloadWorker: DownloadWorker,
    isReload: Boolean,
    starttime: Double,
    endtime: Double,
    isOffline: Boolean
): Boolean
{
    val logHeader = Common_Utils.createLogHeader(UrlInfo.s_ClassName, "parsePlaylistTask")
    Log.d(logHeader, "start - [${Thread.currentThread().name}] url[${urlInfo.m_url}] [$starttime - $endtime] reload[$isReload] offline[$isOffline]")
    var ret = false
    try
    {
        // The parse and the cut run under one lock per playlist, so a cut always reads
        // m_playlistLines and m_parseCollections from the same parse.
        ret = urlInfo.m_parseMutex.withLock {
            // download() and setExistFile() clear m_parsePlaylist, so a newly stored file is
            // always parsed again before it is cut.
            if (!urlInfo.m_parsePlaylist || isReload)
            {
                if (!urlInfo.parsePlaylistFile(downloadWorker))
                {
                    return@withLock false
                }
            }
            // This also runs when the parse was skipped; a cut already on disk for the same range
            // and mode returns at once.
            urlInfo.createTimeCutPlaylist(downloadWorker, starttime, endtime, isOffline)
        }
    }
    catch (e: Exception)
    {
        Log.e(logHeader, "Exception : $e")
        ret = false
    }
    finally
    {
        // Failure completes the wait of any waitDownloading() caller with Failure, so nobody keeps
        // waiting on a playlist that could not be parsed.
        if (!ret)
        {
            urlInfo.setStatus(UrlInfo.Status.Failure)
        }
        Log.d(logHeader, "end [$ret] url[${urlInfo.m_url}]")
    }
    return ret
}

/**
 * EXT-X-PROGRAM-DATE-TIME value to ms since the epoch; a value without an offset is read as UTC.
 */
private fun parseProgramDateTime(value: String): Long?
{
    val format = Common_Utils.getTimestampFormat()
    try
    {
        // A value with an offset is tried first, then the same format without an offset, read as
        // UTC; if neither parses, the segment has no date.
        return OffsetDateTime.parse(value, format).toInstant().toEpochMilli()
    }
    catch (e: Exception)
    {
    }
    try
    {
        return LocalDateTime.parse(value, format).toInstant(ZoneOffset.UTC).toEpochMilli()
    }
    catch (e: Exception)
    {
    }
    return null
}

/**
 * The value of attribute name in an attribute list (NAME=value,NAME="quoted value").
 */
private fun attributeValue(attributes: String, name: String): String?
{
    // The name must start the list or follow a comma, so URI does not match inside a longer
    // attribute name. A quoted value may hold commas: TYPE=AUDIO,URI="a,b.m3u8" gives a,b.m3u8.
    val match = Regex("(?:^|,)" + Regex.escape(name) + "=(\"[^\"]*\"|[^,]*)").find(attributes) ?: return null
    return match.groupValues[1].trim('"')
}

/**
 * Reads the playlist file into m_playlistLines and m_parseCollections and rebuilds the children.
 */
internal fun UrlInfo.parsePlaylistFile(downloadWorker: DownloadWorker): Boolean
{
    val logHeader = Common_Utils.createLogHeader(UrlInfo.s_ClassName, "parsePlaylistFile")
    val stream = openPlaylistFile() ?: run {
        Log.e(logHeader, "error : no file [$m_url]")
        return false
    }
    val lines = stream.bufferedReader(Charsets.UTF_8).use { it.readLines() }
    // Only the first non-blank line is checked; a file that does not start with #EXTM3U fails
    // without touching the previous parse.
    if (lines.firstOrNull { it.isNotBlank() }?.trim()?.startsWith("#EXTM3U") != true)
    {
        Log.e(logHeader, "error : not m3u8 [$m_url]")
        return false
    }

    val baseUrl = URL(m_url)
    val collections = mutableListOf<DownloadWorker.PlaylistParseCollection>()
    val children = mutableListOf<UrlInfo>()
    val childMap = linkedMapOf<String, UrlInfo>()
    var isMaster = false
    var isEndList = false
    var targetDuration = 0.0
    // state of the entry being read
    var entryStart = -1
    var segmentTime = 0.0
    var programDateTime: String? = null
    var streamInf: String? = null

    fun addEntry(startLine: Int, line: Int, uri: String, tagType: UrlInfo.PlayListTagType, time: Double, dateTime: String?, frameRate: Double?): Boolean
    {
        // A relative URI is resolved against the playlist's own URL; an absolute one stays as it
        // is.
        val fullUrl = URL(baseUrl, uri).toString()
        val fileType =
            if (tagType == UrlInfo.PlayListTagType.ExtInf) Common_Utils.checkMovieType(fullUrl) else UrlInfo.FileType.PlayList
        val child = downloadWorker.getUrlInfo(fullUrl, m_signature, isSignatureCheck = true, isOldType = m_isOldType, noLog = true)
        // One child that cannot be created fails the whole parse. The state is only stored after
        // the loop, so the previous parse stays in force.
        if (child == null)
        {
            Log.e(logHeader, "error : UrlInfo [$fullUrl]")
            return false
        }
        if (tagType == UrlInfo.PlayListTagType.ExtInf)
        {
            child.m_movietime = time
            child.m_programDateTime = dateTime?.let { parseProgramDateTime(it) }
        }
        else if (frameRate != null)
        {
            child.m_framerate = frameRate
        }
        // For a Media entry the tag line is the start, end and change line. For the others the URI
        // line is the end and change line, and startLine is the first tag of the entry.
        collections.add(
            DownloadWorker.PlaylistParseCollection(
                startLine, line, line, child.fileName, uri, fullUrl, time, dateTime, tagType, fileType
            )
        )
        children.add(child)
        childMap[fullUrl] = child
        return true
    }

    for ((index, rawLine) in lines.withIndex())
    {
        val line = rawLine.trim()
        when
        {
            line.isEmpty() -> {}
            line.startsWith("#EXT-X-STREAM-INF:") ->
            {
                isMaster = true
                streamInf = line.substringAfter(':')
                // The first tag of an entry is remembered, so a cut can drop the tags before the
                // segment's URI line together with it.
                if (entryStart < 0) entryStart = index
            }
            line.startsWith("#EXT-X-MEDIA:") ->
            {
                isMaster = true
                val uri = attributeValue(line.substringAfter(':'), "URI")
                if (uri != null && !addEntry(index, index, uri, UrlInfo.PlayListTagType.Media, 0.0, null, null))
                {
                    return false
                }
            }
            line.startsWith("#EXTINF:") ->
            {
                // "#EXTINF:9.97,title" gives 9.97. A duration that does not parse counts as 0.0
                // seconds.
                segmentTime = line.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                if (entryStart < 0) entryStart = index
            }
            line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") ->
            {
                programDateTime = line.substringAfter(':').trim()
                if (entryStart < 0) entryStart = index
            }
            line.startsWith("#EXT-X-ENDLIST") -> isEndList = true
            line.startsWith("#EXT-X-TARGETDURATION:") ->
                targetDuration = line.substringAfter(':').trim().toDoubleOrNull() ?: 0.0
            // A discontinuity belongs to the segment after it, so a cut drops it together with
            // that segment.
            s_segmentTags.any { line.startsWith(it) } || line == "#EXT-X-DISCONTINUITY" ->
            {
                if (entryStart < 0) entryStart = index
            }
            // Other tags (keys, maps, etc.) start no entry and are never dropped by a cut, because
            // they may apply to later segments too.
            line.startsWith("#") -> {}
            else ->
            {
                // A URI line after EXT-X-STREAM-INF is a variant playlist; any other URI line is a
                // media segment.
                val inf = streamInf
                val ok = if (inf != null)
                {
                    addEntry(if (entryStart < 0) index else entryStart, index, line, UrlInfo.PlayListTagType.StreamInf,
                        0.0, null, attributeValue(inf, "FRAME-RATE")?.toDoubleOrNull())
                }
                else
                {
                    addEntry(if (entryStart < 0) index else entryStart, index, line, UrlInfo.PlayListTagType.ExtInf,
                        segmentTime, programDateTime, null)
                }
                if (!ok)
                {
                    return false
                }
                // Per-entry state is reset, so the tags of one entry never leak into the next.
                entryStart = -1
                segmentTime = 0.0
                programDateTime = null
                streamInf = null
            }
        }
    }

    // The parse state is stored only here, once the whole file has been read.
    m_playlistLines = lines
    m_parseCollections = collections
    m_childPlayList = children
    m_childPlayList2 = childMap
    // Old time-cut copies refer to line numbers of the old file. Clearing them forces every range
    // to be written again.
    m_timeCutPlaylistList = mutableListOf()
    m_PlaylistType = if (isMaster) UrlInfo.PlayListType.MasterPlaylist else UrlInfo.PlayListType.MediaPlaylist
    m_targetDuration = targetDuration
    // A master playlist is never live; a media playlist is live until it carries EXT-X-ENDLIST.
    m_isLive = !isMaster && !isEndList
    if (m_isLive)
    {
        m_wasLive = true
    }
    // A master playlist has no own duration; callers get it through segmentedPlaylist.
    m_movietime = if (isMaster) 0.0 else children.sumOf { it.m_movietime }
    m_lastChilePlaylistCount = children.size
    m_parsePlaylist = true
    Log.d(logHeader, "parsed [${m_PlaylistType}] children [${children.size}] live [$m_isLive] time [$m_movietime] [$m_url]")
    return true
}

/**
 * The downloaded file itself (getStream gives the local-server copy of a playlist).
 */
private fun UrlInfo.openPlaylistFile(): java.io.InputStream?
{
    val file = fileControl ?: return null
    return if (file.exists()) file.inputStream() else null
}

/**
 * Writes the copy of the parsed playlist that the player gets from the local server: entries
 * point at the local server by file name (child playlists with the same time range, isReload
 * when online, isoffline when offline), other URI attributes (keys, init sections) at their
 * absolute URL, and a media playlist keeps only the segments that overlap [starttime, endtime].
 * A live playlist cut that already reaches endtime is ended with EXT-X-ENDLIST.
 */
internal fun UrlInfo.createTimeCutPlaylist(
    downloadWorker: DownloadWorker,
    starttime: Double,
    endtime: Double,
    isOffline: Boolean
): Boolean
{
    val logHeader = Common_Utils.createLogHeader(UrlInfo.s_ClassName, "createTimeCutPlaylist")
    // A cut is written again when its file has gone, even if it is still listed.
    val existing = m_timeCutPlaylistList.lastOrNull {
        it.m_starttime == starttime && it.m_endtime == endtime && it.m_isOffline == isOffline
    }
    if (existing != null && File(existing.m_filePath).exists())
    {
        return true
    }

    val lines = m_playlistLines
    val collections = m_parseCollections
    // Only a media playlist is cut. A master copy keeps every entry and passes the range to its
    // children in their query.
    val isCut = m_PlaylistType == UrlInfo.PlayListType.MediaPlaylist && (starttime > 0.0 || endtime > 0.0)

    // which segments stay
    val changeLines = HashMap<Int, DownloadWorker.PlaylistParseCollection>()
    val dropLines = HashSet<Int>()
    var time = 0.0
    var playlistStartTime: Double? = null
    var playlistEndTime = 0.0
    // Counts the segments dropped before the first kept one. For 10 s segments and [15, 25], the
    // segment [0,10) is dropped, so the count is 1.
    var leadingDrop = 0
    for (collection in collections)
    {
        if (collection.m_tagType != UrlInfo.PlayListTagType.ExtInf)
        {
            changeLines[collection.m_changeLineNum] = collection
            continue
        }
        val segmentEnd = time + collection.m_time
        // A segment stays if it overlaps the range. For 10 s segments and [15, 25], [10,20) and
        // [20,30) stay, so playlistStartTime is 10 and playlistEndTime is 30.
        val isKeep = !isCut || (segmentEnd > starttime && (endtime <= 0.0 || time < endtime))
        if (isKeep)
        {
            if (playlistStartTime == null)
            {
                playlistStartTime = time
            }
            playlistEndTime = segmentEnd
            changeLines[collection.m_changeLineNum] = collection
        }
        else
        {
            if (playlistStartTime == null)
            {
                leadingDrop++
            }
            // Only the URI line and segment tags of a dropped entry are removed. Other tags inside
            // its line range stay.
            for (index in collection.m_startLineNum..collection.m_EndLineNum)
            {
                val line = lines[index].trim()
                if (index == collection.m_changeLineNum || s_segmentTags.any { line.startsWith(it) } || line == "#EXT-X-DISCONTINUITY")
                {
                    dropLines.add(index)
                }
            }
        }
        time = segmentEnd
    }

    val output = StringBuilder()
    var hasEndList = false
    for ((index, rawLine) in lines.withIndex())
    {
        if (dropLines.contains(index))
        {
            continue
        }
        val line = rawLine.trim()
        val collection = changeLines[index]
        val newLine = when
        {
            collection != null ->
            {
                val reference = localReference(collection, starttime, endtime, isOffline)
                if (collection.m_tagType == UrlInfo.PlayListTagType.Media)
                {
                    // Only the quoted URI inside the EXT-X-MEDIA line changes; its other
                    // attributes stay as they are.
                    line.replace("URI=\"" + collection.m_defaultUrl + "\"", "URI=\"" + reference + "\"")
                }
                else
                {
                    reference
                }
            }
            // The player fetches these directly from the original server, so they must not stay
            // relative to the local copy.
            line.startsWith("#") && s_uriAttribute.containsMatchIn(line) ->
                // resolved against the original URL, not the local server
                s_uriAttribute.replace(line) { "URI=\"" + absoluteUrl(m_url, it.groupValues[1]) + "\"" }
            // The sequence is raised by the dropped leading segments, so the kept segments keep
            // their original sequence numbers.
            line.startsWith("#EXT-X-MEDIA-SEQUENCE:") && leadingDrop > 0 ->
                "#EXT-X-MEDIA-SEQUENCE:" + ((line.substringAfter(':').trim().toLongOrNull() ?: 0L) + leadingDrop)
            else -> rawLine
        }
        if (line.startsWith("#EXT-X-ENDLIST"))
        {
            hasEndList = true
        }
        output.append(newLine).append('\n')
    }
    // A live list whose kept segments already reach endtime gets no more segments the range needs.
    // ENDLIST stops the player reloading it: with endtime 25 and playlistEndTime 30 it is added.
    if (isCut && m_isLive && !hasEndList && endtime > 0.0 && playlistEndTime >= endtime)
    {
        output.append("#EXT-X-ENDLIST\n")
    }

    // A name-based UUID gives the same name for the same file name, so a cut for the same range
    // and mode overwrites its earlier file.
    val name = UUID.nameUUIDFromBytes(fileName.toByteArray()).toString() +
            "_" + starttime + "_" + endtime + (if (isOffline) "_offline" else "") + ".m3u8"
    val file = File(downloadWorker.m_parentFileService.m_cacheDir, name)
    file.parentFile?.mkdirs()
    file.writeText(output.toString(), Charsets.UTF_8)

    val timeCut = UrlInfo.TimeCutPlaylist(
        file.path, starttime, endtime, playlistStartTime ?: 0.0, if (playlistStartTime == null) 0.0 else playlistEndTime, isOffline
    )
    // A new list is published rather than changing the one getStream() may be reading; only one
    // entry is kept per range and mode.
    val list = m_timeCutPlaylistList.filter {
        !(it.m_starttime == starttime && it.m_endtime == endtime && it.m_isOffline == isOffline)
    }.toMutableList()
    list.add(timeCut)
    m_timeCutPlaylistList = list
    Log.d(logHeader, "write [${file.path}] [${timeCut.m_playlistStartTime} - ${timeCut.m_playlistEndTime}] [$m_url]")
    return true
}

/**
 * uri resolved against base; a URI of a scheme java.net.URL does not know stays as it is.
 */
private fun absoluteUrl(base: String, uri: String): String
{
    return try
    {
        // An absolute uri wins over base; a URI whose scheme cannot be handled throws, and uri is
        // returned as it is.
        URL(URL(base), uri).toString()
    }
    catch (e: Exception)
    {
        uri
    }
}

/**
 * An entry as the local server is asked for it: the child's file name, with the query the
 * request needs.
 */
private fun localReference(
    collection: DownloadWorker.PlaylistParseCollection,
    starttime: Double,
    endtime: Double,
    isOffline: Boolean
): String
{
    val query = mutableListOf<String>()
    if (collection.m_fileType == UrlInfo.FileType.PlayList)
    {
        // A child playlist gets the same range, so its own cut is made when it is requested;
        // segments get no range.
        if (starttime > 0.0) query.add(LocalServer_Content.Query.starttime.toString() + "=" + starttime)
        if (endtime > 0.0) query.add(LocalServer_Content.Query.endtime.toString() + "=" + endtime)
        // a live child playlist is fetched again on every player reload
        if (!isOffline) query.add(LocalServer_Content.Query.isReload.toString() + "=true")
    }
    // The offline flag goes on every entry, segments included.
    if (isOffline) query.add(LocalServer_Content.Query.isoffline.toString() + "=true")
    return collection.m_changeLineString + (if (query.isEmpty()) "" else "?" + query.joinToString("&"))
}
