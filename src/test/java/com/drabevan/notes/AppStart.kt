package com.drabevan.notes

import com.drabevan.notes.stubs.CloudStub
import com.drabevan.notes.stubs.DeviceStubs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here (README): MainActivity launched from a launcher intent under Robolectric, with the
 * stand-ins from stubs/ going, printing the screen's texts once the UI is idle. `mvn -B test -Dtest=AppStart`
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        TestUi.reset()
        DeviceStubs.install()
        println("cloud stand-in at ${CloudStub.start()}")
        TestUi.launch()
        TestUi.waitUntil("the first screen") { TestUi.texts().isNotEmpty() }
        println("---- screen ----\n" + TestUi.texts().joinToString("\n"))
    }
}
