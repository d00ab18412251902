/*
 * Checks that ApplicationSelectionType.ADAPTER writes MANUAL as the single byte 2 and reads that
 * byte back as MANUAL, and that fromValue(4) gives null.
 */
package com.stripe.bbpos.sdk

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ApplicationSelectionTypeTest {
    @Test
    fun adapterEncodesTheNumberAndDecodesItBack() {
        val bytes = ApplicationSelectionType.ADAPTER.encode(ApplicationSelectionType.MANUAL)
        assertArrayEquals(byteArrayOf(2), bytes)
        assertEquals(ApplicationSelectionType.MANUAL, ApplicationSelectionType.ADAPTER.decode(bytes))
    }

    @Test
    fun unknownNumberGivesNull() {
        assertNull(ApplicationSelectionType.fromValue(4))
    }
}
