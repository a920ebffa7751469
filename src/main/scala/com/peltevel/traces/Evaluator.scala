/*
 * Drives an external executable as a black box: it writes synthetic call logs to the process's
 * stdin and checks the JSON traces the process prints back. A producer thread generates random
 * traces, registers each regular one in the shared pending map and writes every call as one text
 * line, children before their parent. Now and then it writes orphaned child calls or unparsable
 * lines instead, and these must yield no output. A consumer thread parses the returned traces and
 * removes each one that equals its pending entry; it fails on unknown ids, on mismatches and on
 * answers older than the age limit. The main thread stops production when its stdin reaches end of
 * file, then waits for the process to exit.
 */
package com.peltevel.traces

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.peltevel.traces.TraceGenerator.{generateRandomId, generateRandomTrace}
import com.peltevel.util.{ScrambledWriter, Util}
import com.typesafe.scalalogging.StrictLogging

import java.io.{InputStream, OutputStream, OutputStreamWriter}
import java.time.{Duration, Instant}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}
import java.util.concurrent.{ConcurrentHashMap, ThreadLocalRandom}
import scala.jdk.CollectionConverters._
import scala.util.{Random, Using}

object Evaluator extends StrictLogging {

  /**
   * Age limit in seconds, measured from a trace's root end time. Both the producer's periodic
   * sweep and the consumer's per-trace check use it.
   */
  val maxAgeSec = 90
  /**
   * Traces written but not yet returned, keyed by trace id. The producer inserts and the consumer
   * removes, and the map must be empty when the process closes its output.
   */
  val pending = new ConcurrentHashMap[String, Trace]
  val finishWriting = new AtomicBoolean()
  val producedTraces = new AtomicLong()
  val receivedTraces = new AtomicLong()
  /**
   * Set by the producer when it starts writing and read by the consumer to compute throughput.
   */
  var startTime: Instant = _

  val mapper = new ObjectMapper()
  mapper.registerModule(DefaultScalaModule)
  mapper.registerModule(new JavaTimeModule())
  val factory = new JsonFactory()

  def main(args: Array[String]): Unit = {

    if (args.length != 1)
      throw new Exception("program requires exactly one argument: the executable to test")

    val processBuilder = new ProcessBuilder(args(0))
      .redirectError(ProcessBuilder.Redirect.INHERIT)
    val process = processBuilder.start()

    // start the producer thread to generate messages to the test process
    new Thread(() => Util.checkExceptions {
      producer(process.getOutputStream())
    }, "producer").start()
    // and the consumer thread to read the transformed messages back
    new Thread(() => Util.checkExceptions {
      consumer(process.getInputStream())
    }, "consumer").start()

    // Ctrl-D on a terminal gives end of file on stdin, which returns here. Setting the flag then
    // ends the producer loop, so Using.resource closes the writer.
    blockUntilCtrlD()
    finishWriting.set(true)

    logger.info("waiting for the process to finish...")
    val exitValue = process.waitFor()
    if (exitValue != 0)
      throw new Exception(s"program exited with a non-zero status: $exitValue")
    else
      logger.info("process finished")
  }

  def producer(os: OutputStream): Unit = {

    val random = ThreadLocalRandom.current()
    startTime = Instant.now()
    val randomPrintableStream = Random.alphanumeric.iterator

    Using.resource(new ScrambledWriter(new OutputStreamWriter(os))) { writer =>
      while (!finishWriting.get) {

        var traceId = generateRandomId()
        // Ids need only be unique among pending traces, so a fresh id is drawn until it is not a
        // key of the map. Since only this thread inserts, this keeps the assert below true.
        while (pending.containsKey(traceId)) {
          logger.debug("trace id collision, trying again...")
          traceId = generateRandomId()
        }

        val trace = generateRandomTrace(traceId, System.currentTimeMillis)

        // Outcomes 0 and 1 each happen about once in 50000 iterations. Neither adds to pending nor
        // counts as produced, so the process must emit nothing for them, or the consumer throws an
        // unexpected-trace error.
        random.nextInt(50000) match {
          case 0 =>
            // Some child calls reported without the parent.
            trace.root.calls.foreach(writeFlattenedCall(writer, _, traceId, trace.root.span))
          case 1 =>
            // Unparsable lines
            val garbage = (0 to random.nextInt(5))
              .map(_ => randomPrintableStream.take(random.nextInt(100)).mkString)
              .mkString(" ")
            writer.writeLine(garbage)
          case _ =>
            // Regular trace
            val existing = pending.put(trace.id, trace)
            assert(existing == null)
            writeFlattenedTrace(writer, trace)
            producedTraces.incrementAndGet()
        }

        val p = producedTraces.get
        if (p % 10000 == 0)
          logger.info("{} traces produced", p)

        // Sweep every 100000 produced traces. A pending trace whose root ended at second 1000
        // fails once the clock passes second 1090, e.g. at 1091 (91 > 90).
        if (p % 100000 == 0) {
          logger.info("example trace: {}", trace)
          logger.info("checking for traces not returned...")
          val nowEpochSec = System.currentTimeMillis() / 1000
          pending.values().asScala.foreach { pendingTrace =>
            if (nowEpochSec - pendingTrace.root.end.getEpochSecond > maxAgeSec)
              throw new Exception(
                s"trace process time limit exceeded - expected: $pendingTrace - current time: ${Instant.ofEpochSecond(nowEpochSec)}")
          }
        }
      }
    }
  }

  def consumer(is: InputStream): Unit = {

    Using.resource(is) { is =>
      val jsonParser = factory.createParser(is)
      // readValues yields consecutive JSON objects from the one parser until the process closes
      // its output.
      mapper.readValues(jsonParser, classOf[Trace]).asScala.foreach { trace =>

        val received = trace.standardize()

        pending.get(received.id) match {
          case null =>
            // we received a trace with an id we either didn't send, or we already processed (duplicate)
            throw new Exception(s"unexpected trace: ${received.id}")
          // The backticks make this an equality test against the received value rather than a new
          // binding.
          case `received` =>
            // we received the trace we were expecting, let's validate it was in a timely fashion
            val now = System.currentTimeMillis / 1000
            if (now - received.root.end.getEpochSecond > maxAgeSec)
              throw new Exception(
                s"received trace after $maxAgeSec seconds - received: $received - current time: ${Instant.ofEpochSecond(now)}")
            pending.remove(received.id)
            val r = receivedTraces.incrementAndGet()
            if (r % 10000 == 0)
              logger.debug("received {} traces (pending: {})",
                r,
                pending.size)
          case expected =>
            // we received a trace with a known id, but different from expected - so our id is duplicated and we have a bug in the producer
            throw new Exception(
              s"received trace differs from expected - received: $received - expected: $expected")
        }
      }
    }

    logger.info("process has closed output stream, recap")

    if (!pending.isEmpty)
      throw new Exception(s"there are ${pending.size()} pending traces not received")

    val elapsed = Duration.between(startTime, Instant.now)
    val total = producedTraces.get
    // Nanoseconds are converted to seconds; e.g. 1,000,000 traces in 50 s gives 20000 traces/s.
    val speed = total.toDouble / (elapsed.toNanos / 1e9)
    logger.info(f"received back $total traces in $elapsed - speed: $speed%.0f traces/s")
    logger.info("evaluation successful")
  }

  def blockUntilCtrlD(): Unit = {
    while (true) {
      val c = System.in.read()
      // Only end of file ends the wait; any other bytes read are discarded.
      if (c == -1) return
    }
  }

  def writeFlattenedTrace(writer: ScrambledWriter, trace: Trace): Unit =
    // The root has no caller, so its client span is written as the literal text null.
    writeFlattenedCall(writer, trace.root, trace.id, "null")

  def writeFlattenedCall(writer: ScrambledWriter, call: Call, traceId: String, clientSpan: String): Unit = {
    // Children are written before the call's own line, recursively, each naming this call's span
    // as its client. A root A with child B yields the line ending A->B first, then the one ending
    // null->A.
    call.calls.foreach(writeFlattenedCall(writer, _, traceId, call.span))
    val entry = LogEntry(call.start, call.end, traceId, call.service, clientSpan, call.span)
    writer.writeLine(entryToLogLine(entry))
  }

  def entryToLogLine(logEntry: LogEntry): String = {
    s"${logEntry.start} ${logEntry.end} ${logEntry.trace} ${logEntry.service} ${logEntry.clientSpan}->${logEntry.span}"
  }
}
