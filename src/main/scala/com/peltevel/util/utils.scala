/*
 * Helpers for writing lines out in scrambled order, timing a computation, and logging any
 * throwable and then exiting. ScrambledWriter holds lines in batches of ten and writes a batch out
 * when the tenth line arrives, on flush, or on close.
 */
package com.peltevel.util

import java.io.{BufferedWriter, Closeable, Writer}
import java.time.Duration
import java.util.concurrent.ThreadLocalRandom

import com.typesafe.scalalogging.StrictLogging

import scala.collection.mutable

class ScrambledWriter(out: Writer) extends Closeable {
  private val writer = new BufferedWriter(out)
  private var buffer = mutable.ArrayDeque.empty[String]
  def writeLine(s: String): Unit = {
    buffer += s
    // After the tenth writeLine, all ten lines are written and the buffer is empty again.
    if (buffer.length == 10) { clearBuffer() }
  }
  def clearBuffer(): Unit = {
    val random = ThreadLocalRandom.current()
    while (buffer.nonEmpty) {
      // Each step takes the oldest or newest remaining line at random, so the order within a batch
      // is mixed but each line is written once.
      if (random.nextBoolean()) {
        writer.write(buffer.removeHead())
      } else {
        writer.write(buffer.removeLast())
      }
      writer.newLine()
    }
  }
  def flush(): Unit = {
    clearBuffer()
    writer.flush()
  }
  def close(): Unit = {
    flush()
    writer.close()
  }
}

object Timer {
  def time[A](thunk: => A): (A, Duration) = {
    val start  = System.nanoTime()
    // The by-name thunk runs once, between the two clock reads.
    val res    = thunk
    val time   = Duration.ofNanos(System.nanoTime() - start)
    (res, time)
  }

  def time[A](thunk: => Unit): Duration = {
    val start  = System.nanoTime()
    thunk
    Duration.ofNanos(System.nanoTime() - start)
  }
}

object Util extends StrictLogging{
  /** Execute thunk.
    *
    * If any exception or error is thrown, log it, sleep for a short time and crash the program.
    */
  def checkExceptions(thunk: => Unit): Unit = {
    try {
      thunk
    } catch {
      case t: Throwable => {
        logger.error("unexpected exception in thread", t)
        // The process exits with status 1 after a 100 ms pause, so the throwable never reaches the
        // caller.
        Thread.sleep(100)
        System.exit(1)
      }
    }
  }
}
