/*
 * These tests check that ScrambledWriter moves lines only inside fixed batches, and that Timer
 * returns both a value and the time it took.
 */
package com.peltevel.util

import org.junit.Assert._
import org.junit.Test

import java.io.StringWriter
import java.time.Duration

class UtilsTest {

  @Test def scrambledWriterReordersOnlyWithinBatchesOfTen(): Unit = {
    val out = new StringWriter
    val lines = (100 until 125).map(_.toString)
    val writer = new ScrambledWriter(out)
    lines.foreach(writer.writeLine)
    writer.close()
    val written = out.toString.split(System.lineSeparator).toSeq
    // The 25 lines split into batches of 10, 10 and 5. Sorting each written batch must give back
    // the input batch, so the final partial batch must also be written by close.
    assertEquals(lines.grouped(10).toSeq, written.grouped(10).map(_.sorted).toSeq)
  }

  @Test def timerTimesValuesAndUnits(): Unit = {
    val (value, took) = Timer.time { Thread.sleep(20); 42 }
    assertEquals(42, value)
    assertTrue(took.toMillis >= 20)
    // With the type parameter given as Unit, time returns only the Duration.
    val tookUnit: Duration = Timer.time[Unit](Thread.sleep(20))
    assertTrue(tookUnit.toMillis >= 20)
  }
}
