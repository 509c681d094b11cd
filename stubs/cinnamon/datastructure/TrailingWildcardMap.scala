// Stand-in for the host's name matcher: entries are names, or prefixes ending in `*`.
package cinnamon.datastructure

final class TrailingWildcardMap(entries: Seq[String]) {
  private val (prefixes, names) = entries.partition(_.endsWith("*"))

  def matches(name: String): Boolean =
    names.contains(name) || prefixes.exists(prefix ⇒ name.startsWith(prefix.dropRight(1)))
}
