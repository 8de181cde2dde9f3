/*
 * Turns M3U playlist text into Channel objects and pulls an EPG address from the playlist header.
 * parse reads the lines once and keeps two kinds of state: display attributes from the latest
 * #EXTINF, and DRM license data plus HTTP headers from KODIPROP, EXTHTTP and EXTVLCOPT lines. Each
 * line starting with "http" emits a Channel holding copies of that state, then clears the license
 * and header part. The private helpers fill the maps passed to them in place. extractEpgUrl works
 * separately and reads only the header line.
 */
package com.example.movieapp

import android.util.Base64

object M3UParser {

    fun extractEpgUrl(content: String): String {
        // Takes the first line anywhere in the content that starts with #EXTM3U, not necessarily
        // line one.
        val firstLine = content.lines().firstOrNull { it.startsWith("#EXTM3U") } ?: return ""
        val raw = extractAttr(firstLine, "x-tvg-url").ifEmpty { extractAttr(firstLine, "url-tvg") }
        return raw.split(" ", ",").map { it.trim() }.firstOrNull { it.startsWith("http") } ?: ""
    }

    fun parse(content: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        val lines = content.lines()

        // These values carry over from the last #EXTINF and are only replaced by the next #EXTINF.
        // Keys and headers belong to the next URL line, whether they stand before or after #EXTINF.
        var name = ""; var logo = ""; var group = ""; var chNumber = ""; var tvgId = ""

        var licenseType = ""
        var widevineLicenseUrl = ""
        val clearKeys = mutableMapOf<String, String>()
        val headers = mutableMapOf<String, String>()

        for (rawLine in lines) {
            val line = rawLine.trim()
            when {
                line.startsWith("#EXTINF:") -> {
                    // Splitting at the last comma means a comma inside the title cuts it: a title
                    // of "News, Weather" after the attributes yields "Weather".
                    name = line.substringAfterLast(",").trim()
                    logo = extractAttr(line, "tvg-logo")
                    // Only the part before the first semicolon is kept, so "Sport;HD" becomes
                    // "Sport".
                    group = extractAttr(line, "group-title").split(";").first().trim()
                    chNumber = extractAttr(line, "ch-number")
                    tvgId = extractAttr(line, "tvg-id")
                }
                line.startsWith("#KODIPROP:inputstream.adaptive.license_type=") -> {
                    licenseType = line.removePrefix("#KODIPROP:inputstream.adaptive.license_type=")
                        .trim().lowercase()
                }
                line.startsWith("#KODIPROP:inputstream.adaptive.license_key=") -> {
                    val keyValue = line.removePrefix("#KODIPROP:inputstream.adaptive.license_key=").trim()
                    // A key starting with "http" is a license server URL and replaces the previous
                    // one. Any other key is handed to parseClearKeys, which adds to clearKeys, so
                    // several key lines before one URL accumulate.
                    if (keyValue.startsWith("http")) {
                        widevineLicenseUrl = keyValue
                    } else {
                        parseClearKeys(keyValue, clearKeys)
                    }
                }
                line.startsWith("#KODIPROP:inputstream.adaptive.stream_headers=") -> {
                    val headerStr = line.removePrefix("#KODIPROP:inputstream.adaptive.stream_headers=")
                    parseStreamHeaders(headerStr, headers)
                }
                // EXTHTTP — JSON объект с заголовками
                line.startsWith("#EXTHTTP:") -> {
                    val json = line.removePrefix("#EXTHTTP:").trim()
                    parseExtHttp(json, headers)
                }
                // EXTVLCOPT — стандартные VLC опции
                line.startsWith("#EXTVLCOPT:http-user-agent=") -> {
                    val ua = line.removePrefix("#EXTVLCOPT:http-user-agent=").trim()
                    headers["User-Agent"] = ua
                }
                line.startsWith("#EXTVLCOPT:http-referrer=") -> {
                    val ref = line.removePrefix("#EXTVLCOPT:http-referrer=").trim()
                    headers["Referer"] = ref
                }
                // Blank lines, unknown tags and URLs not starting with "http" fall through and are
                // ignored. A URL seen before any #EXTINF produces no channel but still clears keys
                // and headers.
                line.startsWith("http") -> {
                    if (name.isNotEmpty()) {
                        // toMap makes new maps, so the clear() calls below do not empty the maps
                        // already held by earlier channels.
                        channels.add(Channel(
                            name,
                            line,
                            logo,
                            group,
                            chNumber,
                            clearKeys.toMap(),
                            headers.toMap(),
                            tvgId,
                            widevineLicenseUrl,
                            licenseType,
                        ))
                    }
                    // Keys and headers are reset here. Name and logo persist, so a second URL with
                    // no new #EXTINF becomes another channel with the same name but no keys or
                    // headers.
                    licenseType = ""
                    widevineLicenseUrl = ""
                    clearKeys.clear()
                    headers.clear()
                }
            }
        }
        return channels
    }

    private fun extractAttr(line: String, attr: String): String {
        // The pattern is not anchored at a word start and takes the first match. Values in single
        // quotes or without quotes give "".
        val pattern = Regex("""$attr="([^"]*?)"""")
        return pattern.find(line)?.groupValues?.get(1) ?: ""
    }

    private fun parseClearKeys(keyValue: String, map: MutableMap<String, String>) {
        // JSON form: all "k" and all "kid" values are gathered separately and paired by position.
        // Extra entries in the longer list are dropped. A pair is stored only if both values
        // decode to exactly 16 bytes, and it is saved as hex kid to hex key.
        if (keyValue.startsWith("{")) {
            try {
                val kPattern   = Regex(""""k"\s*:\s*"([^"]+)"""")
                val kidPattern = Regex(""""kid"\s*:\s*"([^"]+)"""")
                val kValues   = kPattern.findAll(keyValue).map { it.groupValues[1] }.toList()
                val kidValues = kidPattern.findAll(keyValue).map { it.groupValues[1] }.toList()
                kidValues.zip(kValues).forEach { (kid, k) ->
                    val kidBytes = base64urlToBytes(kid)
                    val kBytes   = base64urlToBytes(k)
                    if (kidBytes != null && kBytes != null && kidBytes.size == 16 && kBytes.size == 16) {
                        map[bytesToHex(kidBytes)] = bytesToHex(kBytes)
                    }
                }
            } catch (e: Exception) {}
        } else if (keyValue.contains(":") && !keyValue.startsWith("http")) {
            // Plain "kid:key" hex form: it needs exactly one colon and 32 characters on each side.
            // It is stored as written, without changing letter case.
            val parts = keyValue.split(":")
            if (parts.size == 2 && parts[0].trim().length == 32 && parts[1].trim().length == 32) {
                map[parts[0].trim()] = parts[1].trim()
            }
        }
    }

    private fun parseStreamHeaders(headerStr: String, map: MutableMap<String, String>) {
        headerStr.split("&").forEach { pair ->
            val idx = pair.indexOf("=")
            // idx > 0 skips pairs with no "=" or an empty name. Only the first "=" splits, so the
            // value may contain more "=" signs. Values are not URL-decoded.
            if (idx > 0) {
                val key   = pair.substring(0, idx).trim()
                val value = pair.substring(idx + 1).trim()
                map[key] = value
            }
        }
    }

    // Парсит #EXTHTTP:{"User-Agent": "...", "X-Header": "value"}
    private fun parseExtHttp(json: String, map: MutableMap<String, String>) {
        try {
            // Only pairs whose key and value are non-empty quoted strings are taken. Every header
            // source writes into the same map, so the last line that sets a name before the URL
            // wins.
            val pairPattern = Regex(""""([^"]+)"\s*:\s*"([^"]+)"""")
            pairPattern.findAll(json).forEach { match ->
                val k = match.groupValues[1]
                val v = match.groupValues[2]
                map[k] = v
            }
        } catch (e: Exception) {}
    }

    // Возвращает null, если строку не удалось декодировать
    private fun base64urlToBytes(s: String): ByteArray? {
        return try {
            // Base64url → стандартный Base64
            val standard = s.replace("-", "+").replace("_", "/")
            // Добавляем паддинг если его нет
            val padded = when (standard.length % 4) {
                2 -> "$standard=="
                3 -> "$standard="
                else -> standard
            }
            // Base64.decode throws IllegalArgumentException on malformed input, and the catch
            // below turns that into null.
            Base64.decode(padded, Base64.DEFAULT)
        } catch (e: Exception) { null }
    }

    /**
     * %x formats a negative Byte as unsigned, so -1 becomes "ff". Each byte gives two lowercase
     * digits, and 16 bytes give 32 characters.
     */
    private fun bytesToHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }
}
