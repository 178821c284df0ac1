package com.cyraro.cyraro

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: plays the Dart side against MainActivity. Each input line is `method {json arguments}`,
 * or one of the host steps `createView {json params}` and `disposeView`; every reply is printed.
 * Not a test: it asserts nothing (the README's start command runs it).
 */
@RunWith(RobolectricTestRunner::class)
class CyraroExample {
    @Test
    fun run() {
        val dart = DartSide()
        for (line in File(System.getProperty("example.input")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val name = line.substringBefore(' ')
            val json = line.substringAfter(' ', "").trim()
            val arguments = if (json.isEmpty()) null else JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
            when (name) {
                "createView" -> { dart.createView(arguments); println("$line -> view created") }
                "disposeView" -> { dart.disposeView(); println("$line -> view disposed") }
                else -> println("$line -> ${dart.call(name, arguments) ?: "no reply"}")
            }
        }
    }
}
