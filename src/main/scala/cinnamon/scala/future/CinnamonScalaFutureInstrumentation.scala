/*
 * Records timing metrics for Scala Futures whose current name, taken from FutureNamed, matches the
 * configured name patterns. futureCreated attaches a FutureContext to a matching future through
 * metadata. The completion and run-scheduling hooks extract that context from the future. Callback
 * hooks instead build a fresh context when the callback is added. Each scheduled hook returns the
 * context, which comes back as the started hook's argument and then as the completed hook's
 * argument, so one context carries timestamps across stages. Instruments are cached per name in a
 * TrieMap shared by all hooks, and unmatched or unnamed futures only ever yield EMPTY_CONTEXT.
 */
package cinnamon.scala.future

import java.util.concurrent.atomic.AtomicLong

import cinnamon.datastructure.TrailingWildcardMap
import cinnamon.instrument.scala.future.{ ScalaFutureEnsemble, ScalaFutureInstrumentation, ScalaFutureMetadata }
import cinnamon.instrument.scala.future.ScalaFutureInstrumentation.{DisabledException, EMPTY_CONTEXT}
import cinnamon.shaded.config.Configuration
import cinnamon.shaded.typesafe.config.Config
import cinnamon.time.Timestamp
import com.calvotor.cinnamon.backend.GlobalBackends
import com.calvotor.cinnamon.scala.future.named.FutureNamed

import scala.collection.concurrent.TrieMap
import scala.concurrent.{ExecutionContext, Future}
import cinnamon.compat.CollectionConverters.ListHasAsScala

object CinnamonScalaFutureInstrumentation {
  val InstrumentationSetting = "cinnamon.scala.future.instrumentation"

  def create(config: Config, metadata: ScalaFutureMetadata): ScalaFutureInstrumentation = {
    // A missing key counts as disabled, and a disabled setting aborts construction with
    // DisabledException instead of returning an instance.
    val enabled = config.hasPath(InstrumentationSetting) && config.getBoolean(InstrumentationSetting)
    if (!enabled) throw new DisabledException("")
    new CinnamonScalaFutureInstrumentation(config, metadata)
  }

  /**
   * With an ensemble registered, every instance of this class inside it is returned; otherwise the
   * directly registered instance is returned, or an empty Seq when access yields null.
   */
  def getAll(): Seq[CinnamonScalaFutureInstrumentation] = Option(ScalaFutureInstrumentation.access(classOf[ScalaFutureEnsemble])) match {
    case Some(ensemble) ⇒ ensemble.getAll(classOf[CinnamonScalaFutureInstrumentation]).asScala.toSeq
    case _              ⇒ Option(ScalaFutureInstrumentation.access(classOf[CinnamonScalaFutureInstrumentation])).toSeq
  }

  /**
   * Returns null when no instance is registered.
   */
  def get(): CinnamonScalaFutureInstrumentation = getAll().headOption.orNull

  // The FutureContext tracks the futureCompleting timestamp as the only one that is mutable as
  // the future might get completed more than once. The end timestamp of the futureCompleting phase
  // is defined by the first successful completion as only the first one really succeeds.

  final class FutureContext(instruments: ScalaFutureInstruments) {
    /**
     * These are plain vars: each stage writes its own timestamp, and the next stage reads it
     * (started reads scheduledTimestamp, processed reads startedTimestamp).
     */
    var createdTimestamp: Long = 0L

    var scheduledTimestamp: Long = 0L

    var startedTimestamp: Long = 0L

    var processedTimestamp: Long = 0L

    /**
     * Zero means not yet completed; completing moves it away from zero at most once via
     * compareAndSet.
     */
    val completedTimestamp: AtomicLong = new AtomicLong(0L)

    def created(): FutureContext = {
      createdTimestamp = instruments.created()
      this
    }

    def completing(): FutureContext = {
      // If two threads complete the same future, both read a timestamp, but only the one whose
      // compareAndSet from 0 wins records completing time.
      val timestamp = Timestamp.now
      // The Future might be completed more than once, but only the first completion really succeeds.
      if (completedTimestamp.compareAndSet(0L, timestamp))
        instruments.completing(createdTimestamp, timestamp)
      this
    }

    def scheduled(): FutureContext = {
      scheduledTimestamp = instruments.scheduled()
      this
    }

    def started(): FutureContext = {
      // scheduled() must run on this context first; otherwise scheduledTimestamp is still 0 and
      // the recorded scheduling time becomes the full timestamp.
      startedTimestamp = instruments.started(scheduledTimestamp)
      this
    }

    def processed(): FutureContext = {
      processedTimestamp = instruments.processed(startedTimestamp)
      this
    }
  }
}

class CinnamonScalaFutureInstrumentation(config: Config, metadata: ScalaFutureMetadata) extends ScalaFutureInstrumentation {
  import CinnamonScalaFutureInstrumentation._

  val scalaFutureMeta: ScalaFutureMeta = new ScalaFutureMeta(config)

  /**
   * Only future names matching these configured patterns get instruments; all others are skipped.
   */
  val enabledNames: TrailingWildcardMap = new TrailingWildcardMap(Configuration.getStringList(config, "cinnamon.scala.future.metrics.names"))
  val futureInstruments: TrieMap[String, ScalaFutureInstruments] = TrieMap.empty[String, ScalaFutureInstruments]

  def instrumentsForNamedFuture(): ScalaFutureInstruments = {
    val name = FutureNamed.currentName
    val backends = GlobalBackends.get()
    if (name != null && backends != null && enabledNames.matches(name))
      // One instruments object per name is kept and reused for every later future carrying that
      // name.
      futureInstruments.getOrElseUpdate(name, ScalaFutureInstruments(name, scalaFutureMeta, backends))
    else null
  }

  /*
   * Future creation
   */

  override def futureCreated(future: Future[_]): Unit = {
    val instruments = instrumentsForNamedFuture()
    if (instruments != null)
      // Only matching futures carry a context, so later hooks on other futures find nothing and
      // record nothing.
      metadata.attachTo(future, new FutureContext(instruments).created())
  }

  /*
   * Future completion
   */

  override def futureCompleting(future: Future[_]): AnyRef = {
    metadata.extractFrom(future) match {
      // Completion only records a side effect; the hook always returns EMPTY_CONTEXT.
      case cxt: FutureContext ⇒ cxt.completing()
      case _                  ⇒
    }
    EMPTY_CONTEXT
  }

  /*
   * Future run scheduling
   */

  override def futureRunnableScheduled(future: Future[_], executor: ExecutionContext): AnyRef = {
    metadata.extractFrom(future) match {
      // The same attached context is returned for each scheduling, so a rescheduled run overwrites
      // scheduledTimestamp.
      case cxt: FutureContext ⇒ cxt.scheduled()
      case _                  ⇒ EMPTY_CONTEXT
    }
  }

  override def futureRunnableStarted(future: Future[_], executor: ExecutionContext, scheduledContext: AnyRef): AnyRef = scheduledContext match {
    case cxt: FutureContext ⇒ cxt.started()
    case _                  ⇒ EMPTY_CONTEXT
  }

  override def futureRunnableCompleted(future: Future[_], executor: ExecutionContext, startedContext: AnyRef): Unit = {
    startedContext match {
      case cxt: FutureContext ⇒ cxt.processed()
      case _                  ⇒
    }
  }

  /*
   * Future callback scheduling
   */

  override def futureCallbackAdded(future: Future[_], executor: ExecutionContext): AnyRef = instrumentsForNamedFuture() match {
    // A new context per callback uses the name current when the callback is added; its
    // createdTimestamp stays 0 because created() is not called.
    case inst: ScalaFutureInstruments ⇒ new FutureContext(inst)
    case _                            ⇒ EMPTY_CONTEXT
  }

  override def futureCallbackScheduled(future: Future[_], executor: ExecutionContext, callbackContext: AnyRef, completingContext: AnyRef): AnyRef = callbackContext match {
    // completingContext is ignored; timing relies only on the callback's own context.
    case cxt: FutureContext ⇒ cxt.scheduled()
    case _                  ⇒ EMPTY_CONTEXT
  }

  override def futureCallbackStarted(future: Future[_], executor: ExecutionContext, scheduledContext: AnyRef): AnyRef = scheduledContext match {
    case cxt: FutureContext ⇒ cxt.started()
    case _                  ⇒ EMPTY_CONTEXT
  }

  override def futureCallbackCompleted(future: Future[_], executor: ExecutionContext, startedContext: AnyRef): Unit = {
    startedContext match {
      case cxt: FutureContext ⇒ cxt.processed()
      case _                  ⇒
    }
  }
}
