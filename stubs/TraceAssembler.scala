// Stand-in for the program under test: assembles the evaluator's log lines back into traces, one
// JSON object a line. Started through stubs/trace-assembler (see README).
package com.peltevel.stubs

import com.peltevel.traces.{Call, Evaluator, LogEntry, Trace}

import java.io.{BufferedWriter, OutputStreamWriter}
import java.time.Instant
import scala.collection.mutable
import scala.io.Source
import scala.util.Try

object TraceAssembler {

  // The evaluator reorders lines within batches of ten and writes a trace's root last, so once
  // ten further lines have been read after a root, the whole trace has arrived.
  val batchSize = 10

  def parse(line: String): Option[LogEntry] = Try {
    val Array(start, end, trace, service, spans) = line.split(' ')
    val Array(clientSpan, span) = spans.split("->")
    LogEntry(Instant.parse(start), Instant.parse(end), trace, service, clientSpan, span)
  }.toOption

  def assemble(entries: Iterable[LogEntry]): Trace = {
    val children = entries.groupBy(_.clientSpan)
    def call(e: LogEntry): Call =
      Call(e.start, e.end, e.service, e.span, children.getOrElse(e.span, Nil).map(call).toIndexedSeq)
    val root = children("null").head
    Trace(root.trace, call(root))
  }

  def main(args: Array[String]): Unit = {
    val entries = mutable.HashMap.empty[String, mutable.ArrayBuffer[LogEntry]]
    val roots = mutable.Queue.empty[(Long, String)] // (line after which the trace is complete, id)
    val out = new BufferedWriter(new OutputStreamWriter(System.out))
    def write(traceId: String): Unit = {
      out.write(Evaluator.mapper.writeValueAsString(assemble(entries.remove(traceId).get)))
      out.newLine()
    }
    var lines = 0L
    for (line <- Source.stdin.getLines()) {
      lines += 1
      parse(line).foreach { e =>
        entries.getOrElseUpdate(e.trace, mutable.ArrayBuffer.empty) += e
        if (e.clientSpan == "null") roots.enqueue((lines + batchSize, e.trace))
      }
      while (roots.headOption.exists(_._1 <= lines)) write(roots.dequeue()._2)
    }
    roots.foreach(r => write(r._2))
    out.flush()
  }
}
