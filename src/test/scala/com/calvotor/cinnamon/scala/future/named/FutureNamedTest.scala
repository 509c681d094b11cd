/*
 * Checks that FutureNamed puts a name on the thread while a future is built or scheduled. The
 * executor records FutureNamed.currentName at each execute and then runs the task at once. Since
 * nothing runs asynchronously, every future here is complete when the call returns, results are
 * read straight from value, and seen holds the names in execute order.
 */
package com.calvotor.cinnamon.scala.future.named

import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable
import scala.concurrent.{ ExecutionContext, Future, Promise }
import scala.util.{ Success, Try }

class FutureNamedTest {
  /** The future name on the thread at each execute; runs the task at once. */
  val seen = mutable.Buffer.empty[String]
  implicit val executor: ExecutionContext = new ExecutionContext {
    def execute(runnable: Runnable): Unit = { seen += FutureNamed.currentName; runnable.run() }
    def reportFailure(cause: Throwable): Unit = ()
  }

  @Test def futureNamedSetsTheNameWhileTheFutureIsCreated(): Unit = {
    assertEquals(Some(Success(1)), FutureNamed("created")(1).value)
    // delegate also goes through the executor once under its own name, as the second entry of seen
    // shows.
    assertEquals(Some(Success(2)), FutureNamed.delegate("delegated")(Future.successful(2)).value)
    assertEquals(Seq("created", "delegated"), seen)
    FutureNamed.withName("outer") {
      FutureNamed.withName("inner")(assertEquals("inner", FutureNamed.currentName))
      // An exception from the body propagates out of withName and still restores the outer name.
      assertThrows(classOf[IllegalStateException], () ⇒ FutureNamed.withName("thrown")(throw new IllegalStateException))
      assertEquals("outer", FutureNamed.currentName)
    }
    // Outside every withName the name is null.
    assertNull(FutureNamed.currentName)
  }

  @Test def namedOperationsMatchTheirPlainCounterparts(): Unit = {
    val ok = Future.successful(3)
    val failed = Future.failed[Int](new IllegalStateException("failed"))
    val recovery: PartialFunction[Throwable, Int] = { case _ ⇒ 0 }
    // onComplete and foreach return Unit, so their result is captured by completing a promise from
    // the callback.
    def completed[T](register: Promise[T] ⇒ Unit): Future[T] = { val promise = Promise[T](); register(promise); promise.future }
    // The plain futures are built here, eagerly, through the same recording executor, which is why
    // seen is cleared before each named call. onComplete's expected value is Success(Success(3))
    // because its callback receives the Try.
    val cases: Seq[(String, String ⇒ Future[Any], Future[Any])] = Seq(
      ("onComplete", name ⇒ completed[Try[Int]](p ⇒ ok.onCompleteNamed(name)(p.success)), Future.successful(Success(3))),
      ("foreach", name ⇒ completed[Int](p ⇒ ok.foreachNamed(name)(p.success)), ok),
      ("transform", ok.transformNamed(_)(_ + 1, identity), ok.transform(_ + 1, identity)),
      ("transformTry", ok.transformTryNamed(_)(_.map(_ * 2)), ok.transform(_.map(_ * 2))),
      ("transformWith", ok.transformWithNamed(_)(Future.fromTry), ok.transformWith(Future.fromTry)),
      ("map", ok.mapNamed(_)(_ + 1), ok.map(_ + 1)),
      ("flatMap", ok.flatMapNamed(_)(x ⇒ Future.successful(x * 2)), ok.flatMap(x ⇒ Future.successful(x * 2))),
      ("filter", ok.filterNamed(_)(_ > 5), ok.filter(_ > 5)),
      ("collect", ok.collectNamed(_) { case 3 ⇒ "three" }, ok.collect { case 3 ⇒ "three" }),
      ("recover", failed.recoverNamed(_)(recovery), failed.recover(recovery)),
      ("recoverWith", failed.recoverWithNamed(_)(recovery.andThen(Future.successful(_))), failed.recoverWith(recovery.andThen(Future.successful(_)))),
      ("zipWith", ok.zipWithNamed(_)(Future.successful(4))(_ * _), ok.zipWith(Future.successful(4))(_ * _)),
      ("andThen", ok.andThenNamed(_) { case _ ⇒ }, ok.andThen { case _ ⇒ }))
    for ((name, named, plain) ← cases) {
      seen.clear()
      val result = named(name).value
      // Results are compared as strings because failed futures hold distinct exception instances:
      // filter on 3 fails with NoSuchElementException on both sides, and those are not equal under
      // ==.
      assertEquals(name, plain.value.map(_.toString), result.map(_.toString))
      // An operation may execute more than once, so distinct checks that every execute during it
      // saw the given name.
      assertEquals(name, Seq(name), seen.distinct)
    }
    // Flattening a future of a future gives the inner Success(3); the names seen are not checked
    // here.
    assertEquals(Some(Success(3)), Future.successful(ok).flattenNamed("flatten").value)
  }
}
