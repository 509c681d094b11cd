// Stand-in for the host agent's hook API for Future: the agent weaves calls to these hooks into
// Future and keeps one context per future; here the caller installs and calls them by hand.
package cinnamon.instrument.scala.future

import java.util.{ Collections, WeakHashMap }

import scala.concurrent.{ ExecutionContext, Future }
import scala.jdk.CollectionConverters._

abstract class ScalaFutureInstrumentation {
  def futureCreated(future: Future[_]): Unit
  def futureCompleting(future: Future[_]): AnyRef
  def futureRunnableScheduled(future: Future[_], executor: ExecutionContext): AnyRef
  def futureRunnableStarted(future: Future[_], executor: ExecutionContext, scheduledContext: AnyRef): AnyRef
  def futureRunnableCompleted(future: Future[_], executor: ExecutionContext, startedContext: AnyRef): Unit
  def futureCallbackAdded(future: Future[_], executor: ExecutionContext): AnyRef
  def futureCallbackScheduled(future: Future[_], executor: ExecutionContext, callbackContext: AnyRef, completingContext: AnyRef): AnyRef
  def futureCallbackStarted(future: Future[_], executor: ExecutionContext, scheduledContext: AnyRef): AnyRef
  def futureCallbackCompleted(future: Future[_], executor: ExecutionContext, startedContext: AnyRef): Unit
}

object ScalaFutureInstrumentation {
  final class DisabledException(message: String) extends RuntimeException(message)

  val EMPTY_CONTEXT: AnyRef = new AnyRef

  @volatile private var installed: AnyRef = null

  /**
   * Installs an instrumentation, or an ensemble of them; null uninstalls.
   */
  def install(instrumentation: AnyRef): Unit = installed = instrumentation

  def access[T](cls: Class[T]): T = installed match {
    case found if cls.isInstance(found) ⇒ cls.cast(found)
    case _                              ⇒ null.asInstanceOf[T]
  }

  def disableContext[T](future: Future[T]): Future[T] = {
    ScalaFutureMetadata.contexts.remove(future)
    future
  }
}

/**
 * One context per future, held weakly, as a field woven into the future would hold it.
 */
class ScalaFutureMetadata {
  def attachTo(future: Future[_], context: AnyRef): Unit = ScalaFutureMetadata.contexts.put(future, context)

  def extractFrom(future: Future[_]): AnyRef = ScalaFutureMetadata.contexts.get(future)
}

object ScalaFutureMetadata {
  private[future] val contexts = Collections.synchronizedMap(new WeakHashMap[Future[_], AnyRef])
}

/**
 * The host's holder of several instrumentations.
 */
final class ScalaFutureEnsemble(instrumentations: Seq[ScalaFutureInstrumentation]) {
  def getAll[T](cls: Class[T]): java.util.List[T] = instrumentations.collect { case i if cls.isInstance(i) ⇒ cls.cast(i) }.asJava
}
