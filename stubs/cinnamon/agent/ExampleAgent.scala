// Stand-in for the host agent: loads the instrumentation and calls its hooks by hand around one
// future a command-line argument, the argument being the future's name, then prints the metrics.
package cinnamon.agent

import cinnamon.instrument.scala.future.{ ScalaFutureInstrumentation, ScalaFutureMetadata }
import cinnamon.instrument.scala.future.ScalaFutureInstrumentation.{ DisabledException, EMPTY_CONTEXT }
import cinnamon.scala.future.CinnamonScalaFutureInstrumentation
import com.calvotor.cinnamon.backend.{ Backends, GlobalBackends, Rate, Recorder }
import com.calvotor.cinnamon.scala.future.named.FutureNamed
import com.typesafe.config.ConfigFactory

import scala.concurrent.{ Await, ExecutionContext, Future, Promise }
import scala.concurrent.duration._

object ExampleAgent {
  def main(args: Array[String]): Unit = {
    val instrumentation = try CinnamonScalaFutureInstrumentation.create(ConfigFactory.load(), new ScalaFutureMetadata) catch {
      case _: DisabledException ⇒
        println(s"The instrumentation is disabled: set ${CinnamonScalaFutureInstrumentation.InstrumentationSetting} = on")
        sys.exit(1)
    }
    ScalaFutureInstrumentation.install(instrumentation)
    val backends = new Backends("example")
    GlobalBackends.set(backends)
    implicit val executor: ExecutionContext = ExecutionContext.global

    // Runs body on the executor between the started and completed hooks of one phase.
    def run(scheduled: AnyRef, started: AnyRef ⇒ AnyRef, completed: AnyRef ⇒ Unit)(body: ⇒ Unit): Unit =
      executor.execute { () ⇒
        val context = started(scheduled)
        try body finally completed(context)
      }

    val callbacksDone = args.toSeq.map { name ⇒
      FutureNamed.withName(name) {
        val promise = Promise[String]()
        val future = promise.future
        instrumentation.futureCreated(future)
        val callback = instrumentation.futureCallbackAdded(future, executor)
        val callbackDone = Promise[Unit]()
        future.onComplete { _ ⇒
          run(instrumentation.futureCallbackScheduled(future, executor, callback, EMPTY_CONTEXT),
            instrumentation.futureCallbackStarted(future, executor, _), instrumentation.futureCallbackCompleted(future, executor, _)) {
            callbackDone.success(())
          }
        }(ExecutionContext.parasitic)
        run(instrumentation.futureRunnableScheduled(future, executor),
          instrumentation.futureRunnableStarted(future, executor, _), instrumentation.futureRunnableCompleted(future, executor, _)) {
          instrumentation.futureCompleting(future)
          promise.success(name)
        }
        callbackDone.future
      }
    }
    Await.ready(Future.sequence(callbacksDone), 10.seconds)

    for ((identity, metrics) ← backends.metrics.toSeq.sortBy(_._1.name)) {
      println(identity.name)
      for (metric ← metrics.values.toSeq.sortBy(_.descriptor.key)) println(metric match {
        case rate: Rate         ⇒ f"  ${metric.descriptor.key}%-18s ${rate.count} ${metric.descriptor.unitPluralSuffix}"
        case recorder: Recorder ⇒ f"  ${metric.descriptor.key}%-18s count ${recorder.count}, sum ${recorder.sum}, max ${recorder.max} ${metric.descriptor.unitPluralSuffix}"
      })
    }
  }
}
