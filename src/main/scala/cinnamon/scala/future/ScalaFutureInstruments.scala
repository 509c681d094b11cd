/*
 * Holds the metrics for one future name: rates for created and processed futures, and recorders
 * for completing time, queue depth, scheduling time and processing time. Each stage method takes
 * Timestamp.now, records against the previous stage's timestamp and returns the new one, which the
 * caller stores and hands to the next stage.
 */
package cinnamon.scala.future

import java.util.concurrent.atomic.AtomicLong

import cinnamon.time.Timestamp
import com.calvotor.cinnamon.backend.Backends

object ScalaFutureInstruments {
  def apply(name: String, meta: ScalaFutureMeta, backends: Backends): ScalaFutureInstruments =
    new ScalaFutureInstruments(name, meta, backends)
}

final class ScalaFutureInstruments(name: String, meta: ScalaFutureMeta, backends: Backends) {
  import meta._
  import ScalaFutureDescriptor._

  /**
   * Metrics are registered under the future name combined with the application identity from the
   * backends.
   */
  val identity = ScalaFutureIdentity(name, backends.getCinnamonMeta.getApplicationIdentity)
  private val metrics = backends.metricsFor(identity)

  private val createdFutures = metrics.createRate(CreatedFutures)
  private val completingTime = metrics.createRecorder(CompletingTime)
  private val scheduledFutures = metrics.createRecorder(ScheduledFutures)
  private val schedulingTime = metrics.createRecorder(SchedulingTime)
  private val processedFutures = metrics.createRate(ProcessedFutures)
  private val processingTime = metrics.createRecorder(ProcessingTime)

  /**
   * Counts runs scheduled but not yet started; for example, two scheduled calls followed by one
   * started call record 1, 2, then 1.
   */
  private val currentlyScheduled = new AtomicLong(0L)

  /*
   * Future creation
   */

  def created(): Long = {
    val timestamp = Timestamp.now
    createdFutures.mark()
    timestamp
  }

  /*
   * Future completion
   */

  def completing(created: Long, completed: Long): Unit = {
    // Records the elapsed time between creation and the first successful completion.
    completingTime.record(completed - created)
  }

  /*
   * Future run scheduling
   */

  /**
   * Invoked when a Future execution is scheduled on a thread pool.
   */
  def scheduled(): Long = {
    val timestamp = Timestamp.now
    scheduledFutures.record(currentlyScheduled.incrementAndGet())
    timestamp
  }

  /**
   * Invoked when a Future execution started running on a thread pool.
   */
  def started(scheduled: Long): Long = {
    val timestamp = Timestamp.now
    scheduledFutures.record(currentlyScheduled.decrementAndGet())
    // For example, scheduled at 100 and started at 130 records a scheduling time of 30.
    schedulingTime.record(timestamp - scheduled)
    timestamp
  }

  /**
   * Invoked when a Future execution completed running on a thread pool.
   */
  def processed(started: Long): Long = {
    val timestamp = Timestamp.now
    processedFutures.mark()
    processingTime.record(timestamp - started)
    timestamp
  }

  /**
   * Releases all six metrics created above.
   */
  def destroy(): Unit = {
    createdFutures.destroy()
    completingTime.destroy()
    scheduledFutures.destroy()
    schedulingTime.destroy()
    processedFutures.destroy()
    processingTime.destroy()
  }
}
