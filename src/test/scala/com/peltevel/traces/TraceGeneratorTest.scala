/*
 * Over 200 random traces, the generator must produce a root ending at the requested time, children
 * nested inside their parents, well-formed ids, and children already in standard order.
 */
package com.peltevel.traces

import org.junit.Assert._
import org.junit.Test

import java.time.Duration

class TraceGeneratorTest {

  /**
   * Flattens a call tree in pre-order, root first.
   */
  def calls(call: Call): Seq[Call] = call +: call.calls.flatMap(calls)

  @Test def generatedTracesKeepTheirShape(): Unit = {
    for (_ <- 1 to 200) {
      val trace = TraceGenerator.generateRandomTrace(TraceGenerator.generateRandomId(), 1000000L)
      assertEquals(1000000L, trace.root.end.toEpochMilli)
      val duration = Duration.between(trace.root.start, trace.root.end).toMillis
      assertTrue(duration >= 100 && duration < 10000)
      for (parent <- calls(trace.root); child <- parent.calls)
        // Each child must start no earlier than its parent, end no later than its parent, and not
        // end before it starts.
        assertTrue(!child.start.isBefore(parent.start) && !child.start.isAfter(child.end) && !child.end.isAfter(parent.end))
      for (id <- trace.id +: calls(trace.root).map(_.span))
        assertTrue(id, id.matches("[a-z2-7]{8}"))
      // Generated children must already be in standardized order.
      assertEquals(trace, trace.standardize())
    }
  }
}
