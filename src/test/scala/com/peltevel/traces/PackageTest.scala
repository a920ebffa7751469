/*
 * These tests cover the two orderings defined on traces. standardize puts every level of child
 * calls into a canonical order, and sorting traces puts them by root end, latest first.
 */
package com.peltevel.traces

import org.junit.Assert._
import org.junit.Test

import java.time.Instant

class PackageTest {

  def at(millis: Long): Instant = Instant.ofEpochMilli(millis)

  @Test def standardizeSortsChildrenRecursivelyByStartEndAndSpan(): Unit = {
    val leaf1 = Call(at(1), at(2), "service1", "b", IndexedSeq())
    val leaf2 = Call(at(1), at(2), "service2", "a", IndexedSeq())
    val leaf3 = Call(at(1), at(3), "service3", "c", IndexedSeq())
    val inner = Call(at(0), at(4), "service4", "d", IndexedSeq(leaf3, leaf1, leaf2))
    val late = Call(at(5), at(6), "service5", "e", IndexedSeq())
    val one = Trace("t", Call(at(0), at(9), "service6", "f", IndexedSeq(late, inner)))
    val other = Trace("t", Call(at(0), at(9), "service6", "f",
      IndexedSeq(inner.copy(calls = IndexedSeq(leaf2, leaf3, leaf1)), late)))
    assertNotEquals(one, other)
    assertEquals(one.standardize(), other.standardize())
    // leaf2 and leaf1 share start 1 and end 2, so the span breaks the tie and "a" comes before
    // "b". leaf3 ends at 3 and comes last. inner starts at 0, so it comes before late, which
    // starts at 5.
    assertEquals(IndexedSeq(inner.copy(calls = IndexedSeq(leaf2, leaf1, leaf3)), late), one.standardize().root.calls)
  }

  @Test def tracesSortByRootEndLatestFirst(): Unit = {
    val early = Trace("early", Call(at(0), at(1), "service1", "a", IndexedSeq()))
    val late = Trace("late", Call(at(0), at(2), "service1", "b", IndexedSeq()))
    // Sorting uses the implicit Ordering on Trace. late ends at 2 and early at 1, so late comes
    // first.
    assertEquals(Seq(late, early), Seq(early, late).sorted)
  }
}
