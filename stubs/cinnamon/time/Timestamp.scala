// Stand-in for the host's clock: a monotonic clock in nanoseconds.
package cinnamon.time

object Timestamp {
  def now: Long = System.nanoTime
}
