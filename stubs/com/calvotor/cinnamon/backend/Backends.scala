// Stand-in for the host's metrics backend: keeps every metric in memory, per identity and
// descriptor key, for the example and the tests to read.
package com.calvotor.cinnamon.backend

import java.util.concurrent.atomic.AtomicLong

import com.calvotor.cinnamon.meta.{ CinnamonMeta, Descriptor, Identity }

import scala.collection.concurrent.TrieMap

final class Backends(applicationName: String) {
  val getCinnamonMeta = new CinnamonMeta(Identity.createFor("application", "application").withName(applicationName).build)
  val metrics: TrieMap[Identity, TrieMap[String, Metric]] = TrieMap.empty

  def metricsFor(identity: Identity): Metrics = new Metrics(metrics.getOrElseUpdate(identity, TrieMap.empty))
}

final class Metrics(held: TrieMap[String, Metric]) {
  def createRate(descriptor: Descriptor): Rate = new Rate(descriptor, held)
  def createRecorder(descriptor: Descriptor): Recorder = new Recorder(descriptor, held)
}

/**
 * A metric is held from its creation until destroy(); one whose descriptor is not enabled records
 * nothing.
 */
sealed abstract class Metric(val descriptor: Descriptor, held: TrieMap[String, Metric]) {
  held.put(descriptor.key, this)
  def destroy(): Unit = held.remove(descriptor.key, this)
}

final class Rate(descriptor: Descriptor, held: TrieMap[String, Metric]) extends Metric(descriptor, held) {
  val count = new AtomicLong(0L)
  def mark(): Unit = if (descriptor.enabled) count.incrementAndGet()
}

final class Recorder(descriptor: Descriptor, held: TrieMap[String, Metric]) extends Metric(descriptor, held) {
  var count, sum = 0L
  var max = Long.MinValue
  def record(value: Long): Unit = if (descriptor.enabled) synchronized { count += 1; sum += value; max = max.max(value) }
}

/**
 * The backend that the host sets; null before.
 */
object GlobalBackends {
  @volatile private var backends: Backends = null
  def get(): Backends = backends
  def set(backends: Backends): Unit = this.backends = backends
}
