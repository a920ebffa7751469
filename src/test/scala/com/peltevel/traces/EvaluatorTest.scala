/*
 * These tests check the evaluator in two ways: end to end, by starting it as a child JVM against
 * an external program and reading its log, and in-process, by calling its consumer, producer and
 * writer directly. The in-process tests share state held on the Evaluator object, namely the
 * pending map, the produced-trace counter and the start time. The consume helpers serialize traces
 * with the evaluator's own mapper, so the consumer reads exactly the JSON form the evaluator
 * writes.
 */
package com.peltevel.traces

import com.peltevel.util.ScrambledWriter
import org.junit.Assert._
import org.junit.{Before, Test}

import java.io.{ByteArrayInputStream, File, OutputStream, StringWriter}
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.TimeUnit

class EvaluatorTest {

  def at(millis: Long): Instant = Instant.ofEpochMilli(millis)

  /**
   * The pending map, the counter and the start time live on the Evaluator object and outlast each
   * test, so they are reset here to keep one test's leftovers from failing the next.
   */
  @Before def reset(): Unit = {
    Evaluator.pending.clear()
    Evaluator.producedTraces.set(0)
    Evaluator.startTime = Instant.now()
  }

  /** Starts the evaluator as the README does, closes its standard input after `seconds`. */
  def run(program: String, seconds: Int): (Int, String) = {
    // The dependency classpath is read from target/classpath, so that file must exist before these
    // tests run.
    val classpath = "target/classes:" + Files.readString(new File("target/classpath").toPath)
    val log = File.createTempFile("evaluator", ".log")
    // Standard output and standard error both go to one temp file, so the returned log holds
    // everything the child printed.
    val process = new ProcessBuilder("java", "-cp", classpath, "com.peltevel.traces.Evaluator", program)
      .redirectErrorStream(true).redirectOutput(log).start()
    // The evaluator is given `seconds` to run. Closing its standard input afterwards ends its
    // input, and if it is still alive 60 seconds later the test fails.
    process.waitFor(seconds, TimeUnit.SECONDS)
    process.getOutputStream.close()
    assertTrue("evaluator did not finish", process.waitFor(60, TimeUnit.SECONDS))
    (process.exitValue, Files.readString(log.toPath))
  }

  @Test def evaluatesTheStandIn(): Unit = {
    val (exit, log) = run("stubs/trace-assembler", 5)
    assertEquals(log, 0, exit)
    // The pattern is unanchored so it can match anywhere in the log. The pattern binding below
    // throws a MatchError if no recap line exists.
    val recap = "received back (\\d+) traces in PT([\\d.]+)S - speed: (\\d+) traces/s".r.unanchored
    val recap(count, seconds, speed) = log
    // The reported speed must equal count divided by seconds within one trace per second. For
    // example, 500 traces in PT2.5S must report about 200.
    assertEquals(count.toDouble / seconds.toDouble, speed.toDouble, 1.0)
    assertTrue(log, count.toInt > 0 && log.contains("evaluation successful"))
  }

  @Test def failsWhenTheProgramAnswersNoJson(): Unit = {
    // `cat` echoes the evaluator's lines back unchanged, and that output is not trace JSON, so the
    // run must end with exit code 1.
    val (exit, log) = run("cat", 30)
    assertEquals(log, 1, exit)
    assertTrue(log, log.contains("unexpected exception in thread"))
  }

  @Test def requiresTheExecutable(): Unit = {
    val e = assertThrows(classOf[Exception], () => Evaluator.main(Array()))
    assertTrue(e.getMessage.contains("program requires exactly one argument"))
  }

  def consume(traces: Trace*): Unit =
    // Traces are joined with "\n" and the stream has no trailing newline. Calling this with no
    // traces gives an empty stream.
    Evaluator.consumer(new ByteArrayInputStream(traces.map(Evaluator.mapper.writeValueAsString).mkString("\n").getBytes))

  def consumeFails(message: String, traces: Trace*): Unit = {
    val e = assertThrows(classOf[Exception], () => consume(traces: _*))
    assertTrue(e.getMessage, e.getMessage.contains(message))
  }

  @Test def consumerChecksEachTraceAgainstPending(): Unit = {
    var trace = TraceGenerator.generateRandomTrace("abcdefgh", System.currentTimeMillis)
    // The loop regenerates until the root has at least two children, so reversing them really
    // changes the order.
    while (trace.root.calls.size < 2) trace = TraceGenerator.generateRandomTrace("abcdefgh", System.currentTimeMillis)
    val reordered = trace.copy(root = trace.root.copy(calls = trace.root.calls.reverse))
    Evaluator.pending.put(trace.id, trace)
    // The reordered copy is accepted and its pending entry is removed, so the comparison ignores
    // the order of child calls.
    consume(reordered)
    assertTrue(Evaluator.pending.isEmpty)

    consumeFails("unexpected trace", trace)
    Evaluator.pending.put(trace.id, trace)
    // The failed comparison leaves the trace pending, which the following empty consume depends on
    // to report it as not received.
    consumeFails("differs from expected", trace.copy(root = trace.root.copy(service = "other")))
    consumeFails("pending traces not received")
    // This root ended 91 seconds ago, so the consumer must reject it as arriving too late.
    val old = TraceGenerator.generateRandomTrace("old", System.currentTimeMillis - 91000)
    Evaluator.pending.put(old.id, old)
    consumeFails("received trace after", old)
  }

  /**
   * With an overdue trace pending, the producer must throw within 20 seconds rather than keep
   * producing. Its output goes to a null stream.
   */
  @Test(timeout = 20000) def producerFailsOnTracesNotReturnedInTime(): Unit = {
    val old = TraceGenerator.generateRandomTrace("old", System.currentTimeMillis - 91000)
    Evaluator.pending.put(old.id, old)
    Evaluator.producedTraces.set(99999)
    val e = assertThrows(classOf[Exception], () => Evaluator.producer(OutputStream.nullOutputStream()))
    assertTrue(e.getMessage, e.getMessage.contains("trace process time limit exceeded"))
  }

  @Test def writesOneLinePerCallWithItsClientSpan(): Unit = {
    val child = Call(at(1000), at(2000), "service2", "child", IndexedSeq())
    val trace = Trace("trace", Call(at(0), at(3000), "service1", "root",
      IndexedSeq(Call(at(500), at(2500), "service3", "middle", IndexedSeq(child)))))
    val out = new StringWriter
    val writer = new ScrambledWriter(out)
    Evaluator.writeFlattenedTrace(writer, trace)
    writer.close()
    // Each call yields one line of the form "start end trace service client->span", and the root's
    // client span is "null". The lines are compared as a set because the scrambled writer may
    // reorder them.
    assertEquals(Set(
      "1970-01-01T00:00:01Z 1970-01-01T00:00:02Z trace service2 middle->child",
      "1970-01-01T00:00:00.500Z 1970-01-01T00:00:02.500Z trace service3 root->middle",
      "1970-01-01T00:00:00Z 1970-01-01T00:00:03Z trace service1 null->root"),
      out.toString.split(System.lineSeparator).toSet)
  }
}
