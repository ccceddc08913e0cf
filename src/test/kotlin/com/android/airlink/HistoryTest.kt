/*
 * Tests transfer history from storage to screen. Records are written through HistoryRepositoryImpl
 * into the same Room database file that the app opens. The History screen, reached from discovery,
 * is then checked for totals, filters, row numbers, survival across a relaunch and clearing. Each
 * UI test stores its records before starting the activity. Two tests skip the UI: one calls
 * groupByDay directly, and one shows that an unknown stored status makes the history flow fail.
 */
package com.android.airlink

import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import com.android.airlink.core.storage.db.AirLinkDatabase
import com.android.airlink.core.storage.db.TransferEntity
import com.android.airlink.data.repository.HistoryRepositoryImpl
import com.android.airlink.domain.model.TransferDirection
import com.android.airlink.domain.model.TransferRecord
import com.android.airlink.domain.model.TransferStatus
import com.android.airlink.feature.history.groupByDay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class HistoryTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Builds a successful record whose id and name are both [name]. The timestamp defaults to now,
     * so the record falls under Today.
     */
    private fun record(name: String, size: Long, direction: TransferDirection, timestamp: Long = System.currentTimeMillis()) =
        TransferRecord(name, name, size, direction, TransferStatus.SUCCESS, "peer", "Den Tablet", timestamp, 10, 1.0, "file:///$name")

    /** Stores records through the app's own repository, in the database file the app opens. */
    private fun store(vararg records: TransferRecord) {
        // allowMainThreadQueries lets the blocking inserts run on the test thread. The database is
        // closed again once the inserts finish.
        val db = Room.databaseBuilder(app, AirLinkDatabase::class.java, "airlink.db").allowMainThreadQueries().build()
        runBlocking { records.forEach { HistoryRepositoryImpl(db.airLinkDao()).insertRecord(it) } }
        db.close()
    }

    private fun openHistory() {
        rule.onNodeWithContentDescription("History").performClick()
        // Room reads on its own thread; the day header shows once the records are in.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Today").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun historyCountsFiltersSurvivesRestartAndClears() {
        store(
            record("a-sent.txt", 1024, TransferDirection.SENT),
            record("b-received.txt", 2048, TransferDirection.RECEIVED),
            record("c-received.txt", 3072, TransferDirection.RECEIVED),
        )
        rule.startOnDiscovery().use {
            openHistory()
            // The summary counts 1 sent and 2 received, and the sizes add to 1024 + 2048 + 3072 =
            // 6144 bytes, shown as 6.0 KB.
            rule.onNodeWithText("1").assertExists()
            rule.onNodeWithText("2").assertExists()
            rule.onNodeWithText("6.0 KB").assertExists()
            // "Sent" can appear more than once on screen, so filterToOne with a click action picks
            // the chip.
            rule.onAllNodesWithText("Sent").filterToOne(hasClickAction()).performClick()
            rule.onNodeWithText("a-sent.txt").assertExists()
            rule.onNodeWithText("b-received.txt").assertDoesNotExist()
        }
        // The second launch reads the same database file, which is why the records are still there
        // after the restart.
        ActivityScenario.launch(MainActivity::class.java).use {
            openHistory()
            rule.onNodeWithText("c-received.txt").assertExists()
            rule.onNodeWithContentDescription("Clear history").performClick()
            // This Clear is the confirming button of the dialog that Clear history opened.
            rule.onNodeWithText("Clear").performClick()
            // The delete and the re-query run on Room's thread, so the empty state comes a little later.
            rule.waitUntil(5_000) { rule.shown("No transfers yet") }
        }
    }

    @Test
    fun filterWithNoMatchSaysSoAndKeepsTheChips() {
        store(record("a-sent.txt", 1024, TransferDirection.SENT))
        rule.startOnDiscovery().use {
            openHistory()
            // With only a sent record stored, the Received filter matches nothing, yet the All
            // chip must still be offered as a way back.
            rule.onAllNodesWithText("Received").filterToOne(hasClickAction()).performClick()
            rule.onNodeWithText("No transfers in this category").assertExists()
            rule.onAllNodesWithText("All").filterToOne(hasClickAction()).assertExists()
        }
    }

    @Test
    fun rowsKeepTheirNumbersWhenScrolledAwayAndBack() {
        val now = System.currentTimeMillis()
        // Makes twenty records, r00 to r19, each one second older than the one before, so r00 is
        // the newest and r19 the oldest.
        store(*Array(20) { record("r%02d".format(it), 1, TransferDirection.SENT, now - it * 1000L) })
        rule.startOnDiscovery().use {
            openHistory()
            val list = rule.onNode(hasScrollToNodeAction())
            // Rows are numbered by list position, newest first: r19 is row 20 and r00 is row 1,
            // and the numbers must hold after scrolling away and back.
            list.performScrollToNode(hasText("r19"))
            rule.onNodeWithContentDescription("Delete 20").assertExists()
            list.performScrollToNode(hasText("r00"))
            rule.onNodeWithContentDescription("Delete 1").assertExists()
        }
    }

    @Test
    fun recordsGroupUnderOneLabelPerDayNewestFirst() {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        val groups = groupByDay(
            listOf(
                record("old", 1, TransferDirection.SENT, now - 3 * day),
                record("today-early", 1, TransferDirection.SENT, now - 1000),
                record("yesterday", 1, TransferDirection.SENT, now - day),
                record("today-late", 1, TransferDirection.SENT, now),
            ),
            now,
        )
        // Groups come newest day first, so the four inputs give Today, Yesterday, then the day of
        // "old".
        assertEquals(listOf("Today", "Yesterday"), groups.take(2).map { it.first })
        // Within Today the order is newest first, so "now" comes before "now - 1000" even though
        // the input lists them the other way round.
        assertEquals(listOf("today-late", "today-early"), groups[0].second.map { it.id })
        assertEquals(listOf("old"), groups[2].second.map { it.id })
    }

    @Test
    fun storedRowWithUnknownStatusFailsTheHistoryList() {
        // An in-memory database keeps this bad row out of the app's database file.
        val db = Room.inMemoryDatabaseBuilder(app, AirLinkDatabase::class.java).allowMainThreadQueries().build()
        runBlocking {
            // The status string ARCHIVED has no TransferStatus to map to, and the test expects the
            // read to throw IllegalArgumentException.
            db.airLinkDao().insertTransfer(TransferEntity("x", "x", 1, "SENT", "ARCHIVED", "d", "d", 0, 0, 0.0, ""))
            // The inner runBlocking is needed because assertThrows takes a plain lambda, not a
            // suspending one.
            assertThrows(IllegalArgumentException::class.java) { runBlocking { HistoryRepositoryImpl(db.airLinkDao()).getHistory().first() } }
        }
        db.close()
    }
}
