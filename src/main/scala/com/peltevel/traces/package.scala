/*
 * Defines a trace as a tree of timed service calls, plus a flat log record. standardize rebuilds
 * the tree with each level's children sorted by start, end, then span.
 */
package com.peltevel

import java.time.Instant

package object traces {

  case class Trace(id: String, root: Call) extends Ordered[Trace] {
    /**
     * Arguments are swapped, so traces ending later sort first.
     */
    override def compare(that: Trace): Int = that.root.end compareTo root.end
    def standardize(): Trace = Trace(id, root.standardize())
  }

  case class Call(start: Instant,
                  end: Instant,
                  service: String,
                  span: String,
                  calls: IndexedSeq[Call]) extends Ordered[Call] {

    override def compare(that: Call): Int = {
      Ordering
        .Tuple3[Instant, Instant, String]
        .compare((start, end, span), (that.start, that.end, that.span))
    }

    def standardize(): Call = {
      val standardizedCalls = calls.map(_.standardize())
      // Children are standardized before sorting, so the whole subtree ends up ordered.
      Call(start, end, service, span, standardizedCalls.sorted)
    }
  }

  case class LogEntry(start: Instant, end: Instant, trace: String, service: String, clientSpan: String, span: String)

}
