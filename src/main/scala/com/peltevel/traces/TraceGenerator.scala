/*
 * Builds random trees of timed service calls. generateRandomTrace picks a duration of 100 to 9999
 * ms ending at the given epoch, and generateRandomCall fills that interval recursively with
 * children from random services. Each child gets a sub-interval of its parent, fan-out shrinks
 * with depth, and every node is standardized.
 */
package com.peltevel.traces

import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.concurrent.ThreadLocalRandom

import org.apache.commons.codec.binary.Base32

object TraceGenerator {

  val services = Seq("service1", "service2", "service3", "service4", "service5", "service6", "service7", "service8", "service9")

  val base32Encoder = new Base32()

  def generateRandomTrace(traceId: String, startEpochMillis: Long): Trace = {
    val traceDuration = ThreadLocalRandom.current().nextInt(100, 10000)
    val root = generateRandomCall(startEpochMillis - traceDuration, startEpochMillis, 1)

    Trace(traceId, root)
  }

  def generateRandomCall(start: Long, end: Long, level: Int): Call = {
    val spanId = generateRandomId()
    val random = ThreadLocalRandom.current()
    val service = services(random.nextInt(services.size))
    // 5/level scaled by a fraction in [0,1): level 1 yields 0–4 children, level 2 yields 0–2,
    // level 4 yields 0–1, and from level 5 it is always 0, which ends the recursion.
    val numberOfCalls = (1.0 / level * 5 * random.nextDouble()).toInt

    val children = genRandomCalls(start, end, numberOfCalls, level)

    Call(Instant.ofEpochMilli(start), Instant.ofEpochMilli(end), service, spanId, children).standardize()
  }

  private def genRandomCalls(min: Long, max: Long, qtty: Int, level: Int): IndexedSeq[Call] = {

    val random = ThreadLocalRandom.current()
    val neededEpochs = qtty * 2
    // Bounds are inclusive of max. Pairing sorted epochs keeps children inside the parent and
    // non-overlapping, though endpoints may coincide.
    val epochs = for (_ <- 0 until neededEpochs) yield random.nextLong(min, max + 1)
    val sortedEpochs = epochs.sorted
    for {
      i <- 0 until neededEpochs by 2
    } yield generateRandomCall(sortedEpochs(i), sortedEpochs(i + 1), level + 1)
  }

  def generateRandomId(): String = {
    // Five bytes encode to exactly eight Base32 characters with no padding.
    val randomArray = new Array[Byte](5) // Base32 => 8 * 5 bits = 40 bits
    ThreadLocalRandom.current().nextBytes(randomArray)
    val base32 = base32Encoder.encode(randomArray)
    new String(base32, StandardCharsets.US_ASCII).toLowerCase
  }

}
