/*
 * Unit checks, run under Robolectric without a server, on pieces the job tests rely on. They cover
 * AuthManager's stored session and device id, and M3UParser's EPG URL and entry parsing. They also
 * cover MainActivity's private formatDate, reached by reflection on an activity that is built but
 * never created.
 */
package com.example.movieapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: stored session, playlist parsing, date display. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test fun authManagerTreatsEmptyTokenAsLoggedOutAndKeepsDeviceOnLogout() {
        // Initialised with the application before any other AuthManager call.
        AuthManager.init(RuntimeEnvironment.getApplication())
        // Read first, so its survival across logout can be compared at the end.
        val device = AuthManager.getDeviceId(RuntimeEnvironment.getApplication())
        // An empty token counts as logged out even with a name and a subscription.
        AuthManager.saveAuth("", "Ali", true)
        assertFalse(AuthManager.isLoggedIn())
        AuthManager.saveAuth("t1", "Ali", true)
        AuthManager.updateSubscription(true, null)
        assertTrue(AuthManager.isLoggedIn())
        // A null end date reads back as an empty string.
        assertEquals("", AuthManager.getSubEndDate())
        // Logout clears name and subscription but keeps the device id.
        AuthManager.logout()
        assertFalse(AuthManager.hasSubscription())
        assertEquals("", AuthManager.getUserName())
        assertEquals(device, AuthManager.getDeviceId(RuntimeEnvironment.getApplication()))
    }

    @Test fun epgUrlIsFirstHttpAddressOfEitherAttribute() {
        // In a comma- or space-separated list, the ftp entry is skipped and the first http address
        // wins.
        assertEquals("http://b/epg.xml", M3UParser.extractEpgUrl("#EXTM3U x-tvg-url=\"ftp://a, http://b/epg.xml http://c\"\n"))
        // url-tvg works as well as x-tvg-url.
        assertEquals("http://d/g.xml", M3UParser.extractEpgUrl("#EXTM3U url-tvg=\"http://d/g.xml\""))
        // Text without an #EXTM3U header gives an empty string.
        assertEquals("", M3UParser.extractEpgUrl("#EXTINF:-1,A\nhttp://a"))
    }

    @Test fun parserReadsKeysAndHeadersPerUrlWhetherBeforeOrAfterTheInfoLine() {
        // A URL before any #EXTINF line is dropped. Tag lines gathered since the previous URL
        // apply to the next URL, whether they sit before or after its info line.
        val list = M3UParser.parse("""
            http://before/entry
            #EXTINF:-1 tvg-id="x" group-title="A;B" ch-number="7",Saluran, Satu
            #KODIPROP:inputstream.adaptive.license_type=ClearKey
            #KODIPROP:inputstream.adaptive.license_key={"keys":[{"kty":"oct","k":"_-7dzLuqmYh3ZlVEMyIRAA","kid":"ABEiM0RVZneImaq7zN3u_w"}]}
            #KODIPROP:inputstream.adaptive.stream_headers=Referer=http://r/?a=b&Origin=http://o
            #EXTHTTP:{"User-Agent": "UA/1", "X-Token": "t"}
            http://one
            http://two
            #EXTVLCOPT:http-user-agent=UA/2
            #EXTINF:-1,Dua
            #KODIPROP:inputstream.adaptive.license_key=00112233445566778899AABBCCDDEEFF:ffeeddccbbaa99887766554433221100
            http://three
            #KODIPROP:inputstream.adaptive.license_key=http://licence
            #EXTINF:-1,Tiga
            http://four
        """.trimIndent())
        assertEquals(listOf("http://one", "http://two", "http://three", "http://four"), list.map { it.url })
        val one = list[0]
        // The name is the text after the last comma. The group is the first of a semicolon list,
        // and the licence type is lowercased.
        assertEquals(listOf("Satu", "A", "7", "x", "clearkey"), listOf(one.name, one.group, one.chNumber, one.tvgId, one.licenseType))
        assertEquals(mapOf("00112233445566778899aabbccddeeff" to "ffeeddccbbaa99887766554433221100"), one.clearKeys)
        // stream_headers splits on & into pairs at the first =, so ?a=b stays in Referer. The
        // #EXTHTTP JSON headers are merged into the same map.
        assertEquals(mapOf("Referer" to "http://r/?a=b", "Origin" to "http://o", "User-Agent" to "UA/1", "X-Token" to "t"), one.headers)
        // The second URL gets no headers or keys, since the first URL consumed them.
        assertEquals(emptyMap<String, String>(), list[1].headers)
        assertEquals(emptyMap<String, String>(), list[1].clearKeys)
        // The colon form keeps the key id's case as written.
        assertEquals(mapOf("00112233445566778899AABBCCDDEEFF" to "ffeeddccbbaa99887766554433221100"), list[2].clearKeys)
        assertEquals(mapOf("User-Agent" to "UA/2"), list[2].headers)
        // A license_key that is an http address becomes the Widevine licence URL, not a clear key.
        assertEquals("http://licence", list[3].widevineLicenseUrl)
        assertEquals(emptyMap<String, String>(), list[3].clearKeys)
    }

    @Test fun formatDateShowsMalayMonthAndPassesOtherTextThrough() {
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        val format = MainActivity::class.java.getDeclaredMethod("formatDate", String::class.java).apply { isAccessible = true }
        // The month shows as a Malay short name and the day keeps two digits.
        assertEquals("05 Ogo 2026", format.invoke(main, "2026-08-05"))
        // Null gives a dash, and text that is not a date passes through unchanged.
        assertEquals("-", format.invoke(main, null))
        assertEquals("esok", format.invoke(main, "esok"))
    }
}
