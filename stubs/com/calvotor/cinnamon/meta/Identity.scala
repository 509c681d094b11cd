// Stand-in for the host's metric metadata: identities, descriptors and the application's identity.
package com.calvotor.cinnamon.meta

final case class Identity(category: String, key: String, name: String = null, parent: Identity = null, destroyable: Boolean = true) {
  def withName(name: String): Identity = copy(name = name)
  def withParent(parent: Identity): Identity = copy(parent = parent)
  def setDestroyable(destroyable: Boolean): Identity = copy(destroyable = destroyable)
  def build: Identity = this
}

object Identity {
  def createFor(category: String, key: String): Identity = Identity(category, key)
}

final case class Descriptor(configPath: String, key: String, name: String, groupName: String, categories: Seq[String],
  unitType: Descriptor.UnitType.Value, unitSuffix: String, unitPluralSuffix: String, tags: Map[String, String],
  hints: Seq[String], enabled: Boolean)

object Descriptor {
  object UnitType extends Enumeration {
    val Count = Value("count")
    val Nanoseconds = Value("nanoseconds")
    def fromString(unitType: String): Value = withName(unitType)
  }

  final class Builder {
    private var descriptor = Descriptor(null, null, null, null, Nil, UnitType.Count, null, null, Map.empty, Nil, enabled = true)
    private def set(change: Descriptor ⇒ Descriptor): Builder = { descriptor = change(descriptor); this }

    def withConfigPath(configPath: String): Builder = set(_.copy(configPath = configPath))
    def withKey(key: String): Builder = set(_.copy(key = key))
    def withName(name: String): Builder = set(_.copy(name = name))
    def withGroupName(groupName: String): Builder = set(_.copy(groupName = groupName))
    def withCategories(categories: Seq[String]): Builder = set(_.copy(categories = categories))
    def withUnitType(unitType: UnitType.Value): Builder = set(_.copy(unitType = unitType))
    def withUnitSuffix(unitSuffix: String): Builder = set(_.copy(unitSuffix = unitSuffix))
    def withUnitPluralSuffix(unitPluralSuffix: String): Builder = set(_.copy(unitPluralSuffix = unitPluralSuffix))
    def withTags(tags: Map[String, String]): Builder = set(_.copy(tags = tags))
    def withHints(hints: Seq[String]): Builder = set(_.copy(hints = hints))
    def setEnabled(enabled: Boolean): Builder = set(_.copy(enabled = enabled))
    def build(): Descriptor = descriptor
  }
}

final class CinnamonMeta(val getApplicationIdentity: Identity)
