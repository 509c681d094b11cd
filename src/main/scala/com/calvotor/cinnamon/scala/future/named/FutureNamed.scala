package com.calvotor.cinnamon.scala.future
package named

import scala.concurrent._

object FutureNamed {
  private[this] val localName = new ThreadLocal[String]
  
  /**
   * Returns null when no withName call is active on this thread.
   */
  def currentName: String = localName.get

  /**
   * Restoring the previous value in finally lets calls nest, and keeps a throwing f from leaving
   * its name on the thread.
   */
  def withName[F](futureName: String)(f: => F): F = {
    val restore = localName.get
    localName.set(futureName)
    try {
      f
    } finally {
      localName.set(restore)
    }
  }

  def apply[T](name: String)(body: => T)(implicit executor: ExecutionContext): Future[T] = {
    // make sure the Future companion is initialized before the name is set
    val forceInitFutureObjectFirst = Future
    withName(name) {
      Future(body)(executor)
    }
  }

  def delegate[T](name: String)(body: => Future[T])(implicit executor: ExecutionContext): Future[T] = {
    // make sure the Future companion is initialized before the name is set
    val forceInitFutureObjectFirst = Future
    withName(name) {
      Future.delegate(body)(executor)
    }
  }

}
