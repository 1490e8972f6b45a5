/*
 * Checks that Logger.Level prints as a short label, with Warning as W, and that sorting orders the
 * levels from Verbose up to Error.
 */
package io.gallero.sdk.util.log

import io.gallero.sdk.util.log.Logger.Level.Debug
import io.gallero.sdk.util.log.Logger.Level.Error
import io.gallero.sdk.util.log.Logger.Level.Information
import io.gallero.sdk.util.log.Logger.Level.Verbose
import io.gallero.sdk.util.log.Logger.Level.Warning
import org.junit.Assert.assertEquals
import org.junit.Test

class LoggerLevelTest {
    @Test
    fun printsLabelAndOrdersBySeverity() {
        assertEquals("[W] low disk", "[$Warning] low disk")
        assertEquals(listOf(Verbose, Debug, Information, Warning, Error), listOf(Error, Verbose, Warning, Debug, Information).sorted())
    }
}
