/*
 * Exercises the instrumentation built by CinnamonScalaFutureInstrumentation.create against the
 * in-memory backend. Each test builds an instrumentation from a HOCON string that turns it on and
 * lists the tracked names, creates futures under a thread-local name and drives the hooks by hand.
 * It then reads the counts back per identity name and metric key. JUnit makes a fresh instance,
 * and so a fresh Backends, for each test. Whether a future got a context is checked through the
 * ScalaFutureMetadata that the instrumentation is given at creation.
 */
package cinnamon.scala.future

import cinnamon.instrument.scala.future.{ ScalaFutureEnsemble, ScalaFutureInstrumentation, ScalaFutureMetadata }
import cinnamon.instrument.scala.future.ScalaFutureInstrumentation.{ DisabledException, EMPTY_CONTEXT }
import com.calvotor.cinnamon.backend.{ Backends, GlobalBackends, Rate, Recorder }
import com.calvotor.cinnamon.scala.future.named._
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.{ Before, Test }

import scala.concurrent.{ ExecutionContext, Future, Promise }

class CinnamonScalaFutureInstrumentationTest {
  val backends = new Backends("test")
  val metadata = new ScalaFutureMetadata
  val executor = ExecutionContext.global

  @Before def setUp(): Unit = {
    GlobalBackends.set(backends)
    // Installing null clears whatever an earlier test installed, which
    // getFindsTheInstalledInstrumentations relies on when it expects get() to start as null.
    ScalaFutureInstrumentation.install(null)
  }

  def create(settings: String): ScalaFutureInstrumentation =
    // Settings parsed from the string take precedence over ConfigFactory.load(), so a test can
    // switch the instrumentation on or off while every other value comes from the loaded defaults.
    CinnamonScalaFutureInstrumentation.create(ConfigFactory.parseString(settings).withFallback(ConfigFactory.load()), metadata)

  /**
   * orders is an exact name and billing* a prefix ending in the wildcard; HOCON needs the quotes
   * because * is not allowed unquoted. Extra settings come after this block, so they override or
   * add to it.
   */
  def instrumentation(settings: String = ""): CinnamonScalaFutureInstrumentation = create(
    s"cinnamon.scala.future { instrumentation = on, metrics.names = [orders, \"billing*\"] }, $settings"
  ).asInstanceOf[CinnamonScalaFutureInstrumentation]

  /**
   * The future comes from a promise that is never completed, so only the hooks a test calls touch
   * it; futureCreated runs inside withName so the instrumentation sees the name on the thread.
   */
  def created(inst: ScalaFutureInstrumentation, name: String): Future[Int] = {
    val future = Promise[Int]().future
    FutureNamed.withName(name)(inst.futureCreated(future))
    future
  }

  /** How often the metric of this key was marked or recorded for this future name; None when not held. */
  def count(name: String, key: String): Option[Long] =
    // None when no identity has this name or it holds no metric under the key; a Rate gives its
    // number of marks and a Recorder its number of recorded values.
    backends.metrics.collectFirst { case (identity, metrics) if identity.name == name ⇒ metrics.get(key) }.flatten.map {
      case rate: Rate         ⇒ rate.count.get
      case recorder: Recorder ⇒ recorder.count
    }

  @Test def createNeedsTheSettingOn(): Unit = {
    assertNotNull(instrumentation())
    // The empty string leaves the setting to the loaded defaults, so this case holds only while
    // those defaults keep the instrumentation off.
    for (settings ← Seq("cinnamon.scala.future.instrumentation = off", ""))
      assertThrows(classOf[DisabledException], () ⇒ create(settings))
  }

  @Test def onlyListedNamedFuturesGetAContext(): Unit = {
    val inst = instrumentation()
    // billing-eu is tracked through the billing* prefix, orders by exact match.
    for (name ← Seq("orders", "billing-eu")) {
      assertNotNull(metadata.extractFrom(created(inst, name)))
      assertEquals(Some(1L), count(name, "created-futures"))
    }
    val untracked = Seq(created(inst, null), created(inst, "shipping"))
    // With no global backend even the listed name orders gets no context, and none of the three
    // futures records anything; the backends field still holds the metrics made before.
    GlobalBackends.set(null)
    for (future ← untracked :+ created(inst, "orders")) {
      assertNull(metadata.extractFrom(future))
      inst.futureCompleting(future)
      assertSame(EMPTY_CONTEXT, inst.futureRunnableScheduled(future, executor))
    }
    // Only the two tracked names got an identity; the null name and shipping created none.
    assertEquals(Set("orders", "billing-eu"), backends.metrics.keySet.map(_.name))
    // The orders recorder exists from the first future, but the context-less orders future added
    // nothing to it.
    assertEquals(Some(0L), count("orders", "completing-time"))
  }

  @Test def completingIsRecordedOnce(): Unit = {
    val inst = instrumentation()
    val future = created(inst, "orders")
    inst.futureCompleting(future)
    // A second completing of the same future must not add another sample.
    inst.futureCompleting(future)
    assertEquals(Some(1L), count("orders", "completing-time"))
  }

  @Test def runnableAndCallbackHooksRecordEachPhase(): Unit = {
    val inst = instrumentation()
    val future = created(inst, "orders")
    // Read straight from the backend map because the phase checks need sum and max, which count
    // does not give.
    val scheduledFutures = backends.metrics.find(_._1.name == "orders").get._2("scheduled-futures").asInstanceOf[Recorder]
    // scheduled is a by-value argument, so the scheduled hook has already run before the first
    // check, while started and completed are functions run inside. Trace for the callback run,
    // which follows one runnable run: scheduled-futures holds count 3 and sum 2 before starting,
    // and count 4 and sum 2 after.
    def phases(scheduled: AnyRef, runs: Long, started: AnyRef ⇒ AnyRef, completed: AnyRef ⇒ Unit): Unit = {
      // Each run records 1 when scheduled and 0 when started.
      assertEquals((2 * runs - 1, runs, 1L), (scheduledFutures.count, scheduledFutures.sum, scheduledFutures.max))
      completed(started(scheduled))
      assertEquals((2 * runs, runs), (scheduledFutures.count, scheduledFutures.sum))
      for (key ← Seq("scheduling-time", "processed-futures", "processing-time")) assertEquals(Some(runs), count("orders", key))
    }
    phases(inst.futureRunnableScheduled(future, executor), 1, inst.futureRunnableStarted(future, executor, _),
      inst.futureRunnableCompleted(future, executor, _))
    // The callback context comes from the name on the thread when the callback is added, not from
    // the future's own context.
    val callback = FutureNamed.withName("orders")(inst.futureCallbackAdded(future, executor))
    phases(inst.futureCallbackScheduled(future, executor, callback, EMPTY_CONTEXT), 2, inst.futureCallbackStarted(future, executor, _),
      inst.futureCallbackCompleted(future, executor, _))
    // Added outside withName, the callback gets EMPTY_CONTEXT even though the future has a
    // context, and its three phases record nothing, leaving processed-futures at 2.
    val unnamed = inst.futureCallbackAdded(future, executor)
    assertSame(EMPTY_CONTEXT, unnamed)
    inst.futureCallbackCompleted(future, executor, inst.futureCallbackStarted(future, executor,
      inst.futureCallbackScheduled(future, executor, unnamed, EMPTY_CONTEXT)))
    assertEquals(Some(2L), count("orders", "processed-futures"))
  }

  @Test def getFindsTheInstalledInstrumentations(): Unit = {
    assertNull(CinnamonScalaFutureInstrumentation.get())
    assertEquals(Nil, CinnamonScalaFutureInstrumentation.getAll())
    // Both share the test's metadata and backend; which one is found depends only on what is
    // installed.
    val (first, second) = (instrumentation(), instrumentation())
    ScalaFutureInstrumentation.install(first)
    assertSame(first, CinnamonScalaFutureInstrumentation.get())
    // getAll returns the ensemble's members in the order they were given.
    ScalaFutureInstrumentation.install(new ScalaFutureEnsemble(Seq(first, second)))
    assertEquals(Seq(first, second), CinnamonScalaFutureInstrumentation.getAll())
  }

  @Test def eachNameHasItsOwnInstruments(): Unit = {
    // The created-futures descriptor is turned off, yet its metric is still made: orders reads
    // Some(0) rather than None.
    val inst = instrumentation("cinnamon.scala.future.meta.descriptor.future.created-futures.enabled = false")
    // billing matches billing* by its whole prefix, and the two orders futures share one set of
    // instruments.
    Seq("orders", "orders", "billing").foreach(name ⇒ inst.futureCompleting(created(inst, name)))
    assertEquals(Set("orders", "billing"), inst.futureInstruments.keySet)
    assertEquals((Some(2L), Some(1L)), (count("orders", "completing-time"), count("billing", "completing-time")))
    assertEquals(Some(0L), count("orders", "created-futures"))
    val orders = inst.futureInstruments("orders")
    assertEquals(backends.getCinnamonMeta.getApplicationIdentity, orders.identity.parent)
    // Destroying orders empties its metric map but keeps the identity key, and billing keeps all
    // six of its metrics.
    orders.destroy()
    assertTrue(backends.metrics(orders.identity).isEmpty)
    assertEquals(6, backends.metrics(inst.futureInstruments("billing").identity).size)
  }

  @Test def disableContextDropsTheContext(): Unit = {
    val inst = instrumentation()
    val future = created(inst, "orders")
    // disableContext hands back the same future after dropping its context, so the later
    // completing finds nothing to record.
    assertSame(future, future.disableContext())
    assertNull(metadata.extractFrom(future))
    inst.futureCompleting(future)
    assertEquals(Some(0L), count("orders", "completing-time"))
  }
}
