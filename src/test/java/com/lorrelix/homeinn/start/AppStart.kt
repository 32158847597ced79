package com.lorrelix.homeinn.start

import org.junit.runner.JUnitCore
import java.io.File
import kotlin.system.exitProcess

/**
 * The program's start (README): runs StartTest's tour through Robolectric, the app's host here,
 * saving each screen as a picture in the folder given as the first argument and printing what it
 * shows. Ends with 0 when every step went through, else 1 and the step that did not.
 */
object AppStart {
    @JvmStatic
    fun main(args: Array<String>) {
        val pictures = File(args.firstOrNull() ?: "target/start")
        pictures.deleteRecursively()
        System.setProperty("homeinn.start.pictures", pictures.path)
        val result = JUnitCore().run(StartTest::class.java)
        for (failure in result.failures) {
            System.err.println("The start stopped: ${failure.message ?: failure.exception}")
            failure.exception.stackTrace.firstOrNull { it.className.startsWith("com.lorrelix") }?.let { System.err.println("  at $it") }
        }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
