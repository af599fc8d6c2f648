/*
 * Checks conversions used by the pages: hex text to bytes, the hex-only input filter, ISO date
 * formatting and tracer RTC counts to dates. The default time zone is held at UTC during each test
 * because the date results depend on it.
 */
package com.example.ins_tracer_cell_client

import android.text.SpannedString
import com.example.ins_tracer_cell_client.helper.API
import com.example.ins_tracer_cell_client.helper.Helper
import com.example.ins_tracer_cell_client.page.Location
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Read when JUnit builds the instance for each test, before utc() runs, so restoreZone puts
     * back the JVM's own zone.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun hexStringToByteArrayTakesTwoDigitsAByteAndRefusesAnOddLength() {
        // Digits of either case are accepted, and ff gives the signed byte -1.
        assertArrayEquals(byteArrayOf(0x0A, -1, 0x7f), Helper.hexStringToByteArray("0Aff7F"))
        assertThrows(IllegalArgumentException::class.java) { Helper.hexStringToByteArray("0AF") }
    }

    @Test
    fun hexadecimalInputFilterKeepsHexDigitsOfTheFirstCharactersOnly() {
        val filter = Helper.Companion.HexadecimalInputFilter(6)
        val empty = SpannedString("")
        assertEquals("12aB", filter.filter("1x2yaB", 0, 6, empty, 0, 0))
        // At most six characters get through, so 12345678 keeps 123456; in the case above, the
        // non-hex characters of 1x2yaB are dropped.
        assertEquals("123456", filter.filter("12345678", 0, 8, empty, 0, 0))
        assertEquals("", filter.filter("xyz", 0, 3, empty, 0, 0))
        // An empty source, as a deletion gives, yields null, which InputFilter takes as accepting
        // the change as typed.
        assertNull(filter.filter("", 0, 0, SpannedString("12"), 1, 2))
    }

    @Test
    fun formatDateReadsAnIsoTimeAsUtcAndDropsItsOffset() {
        assertEquals("01/12/2026 08:30:00", API.formatDate("2026-12-01T08:30:00Z"))
        // The +02:00 offset is dropped, not applied: the 08:30 wall-clock time is kept.
        assertEquals("01/12/2026 08:30:00", API.formatDate("2026-12-01T08:30:00+02:00"))
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        // With no offset the time is read as UTC and shown in the default zone: Paris is UTC+1 in
        // December, so 08:30 shows as 09:30.
        assertEquals("01/12/2026 09:30:00", API.formatDate("2026-12-01T08:30:00"))
        assertThrows(Exception::class.java) { API.formatDate("01/12/2026 08:30:00") }
    }

    @Test
    fun rtcToDateCountsHexSecondsFrom2010() {
        val location = Location()
        // Hex 0E10 is 3600 seconds, so the result is one hour past the start of the count.
        assertEquals("01/01/2010 01:00:00", location.rtcToDate("00000E10"))
        assertThrows(NumberFormatException::class.java) { location.rtcToDate("0000ZZ10") }
    }
}
