// Stand-in for the host's collection converters: hands on to scala.jdk.CollectionConverters.
package cinnamon.compat

object CollectionConverters extends scala.collection.convert.AsScalaExtensions
