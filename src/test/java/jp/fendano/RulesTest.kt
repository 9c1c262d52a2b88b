/*
 * Checks the list adapters and time helpers against small fixed inputs under Robolectric. Each
 * adapter row is inflated fresh through getView, and its enter button's label and background
 * colour are read back. The user and cast adapters take a nextIndex that decides which rows count
 * as ended and which as enterable. Lives whose start time cannot be read still get a row, from
 * which the two time helpers' output formats are pinned. The default time zone is swapped for one
 * test and restored in a finally block.
 */
package jp.fendano

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import java.util.TimeZone
import jp.fendano.response.Live
import jp.fendano.util.formatTime
import jp.fendano.util.getTimeString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The rules the lists and times rest on: nextIndex, unreadable times, getTimeString, formatTime. */
class RulesTest : AppTest() {
    /**
     * Only the id varies between these lives, so any difference between rows comes from position
     * and nextIndex, not from the data.
     */
    private fun live(id: String) = Live(id, id, "2020-01-02 10:00:00", "2020-01-02 11:00:00", "2020-01-01 10:00:00", false, false,
        "60", "1000", "1", 0, 0, "cast", "file:///none.png", "user", "file:///none.png", null)

    private val lives = (1..4).map { live("$it") }

    /**
     * Passing null as convertView inflates every row anew; the ListView parent supplies the layout
     * params that inflation expects.
     */
    private fun buttons(adapter: ArrayAdapter<*>): List<Button> {
        val parent = ListView(RuntimeEnvironment.getApplication())
        return (0 until adapter.count).map { adapter.getView(it, null, parent).findViewById<Button>(R.id.enterLiveButton) }
    }

    private fun texts(adapter: ArrayAdapter<*>) = buttons(adapter).map { it.text.toString() }

    /**
     * The cast fails with ClassCastException if a row's button background is not a plain
     * ColorDrawable.
     */
    private fun colors(adapter: ArrayAdapter<*>) = buttons(adapter).map { (it.background as ColorDrawable).color }

    @Test
    fun nextIndexSplitsEndedFromEnterableRows() {
        val context = RuntimeEnvironment.getApplication()
        val orange = Color.parseColor("#FFA500")
        // With nextIndex 2, positions 0 and 1 come before the index and are drawn ended in light
        // gray, while positions 2 and 3 are enterable in orange.
        val user = UserLiveListAdapter(context, 0, lives, 2)
        assertEquals(listOf("終了", "終了", "入室", "入室"), texts(user))
        assertEquals(listOf(Color.LTGRAY, Color.LTGRAY, orange, orange), colors(user))
        // Index 0 leaves no row before it, so all four are enterable; null on the next call marks
        // every row ended.
        user.updateItems(lives, 0)
        assertEquals(listOf("入室", "入室", "入室", "入室"), texts(user))
        user.updateItems(lives, null)
        assertEquals(listOf("終了", "終了", "終了", "終了"), texts(user))

        val cast = CastLiveListAdapter(context, 0, lives, 2)
        assertEquals(listOf("終了", "終了", "入室", "入室"), texts(cast))
        // The cast adapter gives position 3 of these four rows a second shade rather than orange.
        assertEquals(listOf(Color.LTGRAY, Color.LTGRAY, orange, Color.parseColor("#F7CC7D")), colors(cast))
        cast.updateItems(lives.take(3), null)
        assertEquals(listOf("終了", "終了", "終了"), texts(cast))
    }

    @Test
    fun aLiveWithoutAReadableTimeStillGetsItsRow() {
        val context = RuntimeEnvironment.getApplication()
        val parent = ListView(context)
        fun start(adapter: ArrayAdapter<*>, position: Int) =
            adapter.getView(position, null, parent).findViewById<TextView>(R.id.startTimeTextView).text.toString()
        // Gson leaves absent fields null: the first live has a start_time that is not a date, the
        // second has none, and both show only the duration part.
        val lives = listOf("""{"type":"0","start_time":"未定","duration":"60"}""", """{"type":"1","duration":"60"}""")
            .map { Gson().fromJson(it, Live::class.java) }
        val onSale = OnSellLiveListAdapter(context, 0, lives)
        assertEquals(listOf("〜60分間", "〜60分間"), listOf(start(onSale, 0), start(onSale, 1)))
        val unpublished = UnpublishedLiveListAdapter(context, 0, lives.takeLast(1))
        assertEquals("〜60分間", start(unpublished, 0))
        // With no readable publish time, the label stays with nothing after it.
        assertEquals("販売開始日: ", unpublished.getView(0, null, parent).findViewById<TextView>(R.id.publishTimeTextView).text.toString())
    }

    @Test
    fun getTimeStringShowsSecondsOnlyWhenNeeded() {
        val zone = TimeZone.getDefault()
        // getTimeString formats in the default zone, so the expected strings hold only under this
        // zone; the finally restores the old one for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            // Both seconds are zero, so minutes are enough; a nonzero second anywhere, as 15 in
            // the start or 05 in the end, adds seconds to both times.
            assertEquals("1/2 10:00 - 11:30", getTimeString("2020-01-02 10:00:00", "2020-01-02 11:30:00"))
            assertEquals("1/2 10:00:15 - 11:30:00", getTimeString("2020-01-02 10:00:15", "2020-01-02 11:30:00"))
            // The end shows no date even when it falls on the next day and year.
            assertEquals("12/31 23:30:00 - 00:10:05", getTimeString("2020-12-31 23:30:00", "2021-01-01 00:10:05"))
            // A time without its clock part or an empty end gives null rather than a partial
            // string.
            assertNull(getTimeString("2020-01-02", "2020-01-02 11:30:00"))
            assertNull(getTimeString("2020-01-02 10:00:00", ""))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun formatTimeShowsTheLargestUnits() {
        // 90061 s is 1 day, 1 hour, 1 minute, 1 second; only the two largest units print. 3725
        // gives hours and minutes, 125 gives minutes and seconds, and under a minute gives an
        // empty string.
        assertEquals("1日+1時間", formatTime(90061))
        assertEquals("1時間2分", formatTime(3725))
        assertEquals("2分5秒", formatTime(125))
        assertEquals("", formatTime(59))
        // A zero second unit is left out: 86400 prints days alone, 3600 hours alone.
        assertEquals("1日", formatTime(86400))
        assertEquals("1時間", formatTime(3600))
    }
}
