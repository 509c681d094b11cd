/*
 * Adds extension methods to any Future that each call one standard Future combinator inside
 * FutureNamed.withName, so the given name sits in the thread-local only while the combinator is
 * being registered on the calling thread, and the earlier name is restored afterward even if
 * registration throws. Every method but flattenNamed passes its implicit executor straight
 * through, and each returns exactly what the wrapped combinator returns. disableContext is the one
 * method that does not set a name.
 */
package com.calvotor.cinnamon.scala.future

import scala.concurrent._
import scala.util._

package object named {

  final implicit class FutureNamedOps[T](private val future: Future[T]) extends AnyVal {

    /**
     * The name is in effect only during this registration call, not when f later runs on the
     * executor; the method returns Unit like onComplete itself.
     */
    def onCompleteNamed[U](name: String)(f: Try[T] => U)(implicit executor: ExecutionContext): Unit =
      FutureNamed.withName(name) {
        future.onComplete(f)(executor)
      }

    def foreachNamed[U](name: String)(f: T => U)(implicit executor: ExecutionContext): Unit =
      FutureNamed.withName(name) {
        future.foreach(f)(executor)
      }

    def transformNamed[S](name: String)(s: T => S, f: Throwable => Throwable)(implicit executor: ExecutionContext): Future[S] =
      FutureNamed.withName(name) {
        future.transform(s, f)(executor)
      }

    def transformTryNamed[S](name: String)(f: Try[T] => Try[S])(implicit executor: ExecutionContext): Future[S] =
      FutureNamed.withName(name) {
        future.transform(f)(executor)
      }

    def transformWithNamed[S](name: String)(f: Try[T] => Future[S])(implicit executor: ExecutionContext): Future[S] =
      FutureNamed.withName(name) {
        future.transformWith(f)(executor)
      }

    def mapNamed[S](name: String)(f: T => S)(implicit executor: ExecutionContext): Future[S] =
      FutureNamed.withName(name) {
        future.map(f)(executor)
      }

    def flatMapNamed[S](name: String)(f: T => Future[S])(implicit executor: ExecutionContext): Future[S] =
      FutureNamed.withName(name) {
        future.flatMap(f)(executor)
      }

    /**
     * Takes no executor because flatten needs none; ev is the evidence that lets a Future whose
     * element is itself a Future be read as Future[S].
     */
    def flattenNamed[S](name: String)(implicit ev: T <:< Future[S]): Future[S] =
      FutureNamed.withName(name) {
        future.flatten(ev)
      }

    def filterNamed(name: String)(p: T => Boolean)(implicit executor: ExecutionContext): Future[T] =
      FutureNamed.withName(name) {
        future.filter(p)(executor)
      }

    def collectNamed[S](name: String)(pf: PartialFunction[T, S])(implicit executor: ExecutionContext): Future[S] =
      FutureNamed.withName(name) {
        future.collect(pf)(executor)
      }

    def recoverNamed[U >: T](name: String)(pf: PartialFunction[Throwable, U])(implicit executor: ExecutionContext): Future[U] =
      FutureNamed.withName(name) {
        future.recover(pf)(executor)
      }

    def recoverWithNamed[U >: T](name: String)(pf: PartialFunction[Throwable, Future[U]])(implicit executor: ExecutionContext): Future[U] =
      FutureNamed.withName(name) {
        future.recoverWith(pf)(executor)
      }

    def zipWithNamed[U, R](name: String)(that: Future[U])(f: (T, U) => R)(implicit executor: ExecutionContext): Future[R] =
      FutureNamed.withName(name) {
        future.zipWith(that)(f)(executor)
      }

    def andThenNamed[U](name: String)(pf: PartialFunction[Try[T], U])(implicit executor: ExecutionContext): Future[T] =
      FutureNamed.withName(name) {
        future.andThen(pf)(executor)
      }
      
    /**
     * Hands the future to the instrumentation's disableContext and returns its result.
     */
    def disableContext(): Future[T] = try {
      cinnamon.instrument.scala.future.ScalaFutureInstrumentation.disableContext(future)  
    } catch {
      // Any Throwable from that call, including errors raised while loading the instrumentation
      // class, is swallowed, and the same future comes back unchanged.
      case e: Throwable => future
    }

  }
}
