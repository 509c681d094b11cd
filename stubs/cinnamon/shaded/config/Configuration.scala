// Stand-in for the host's config helpers: reads settings through Typesafe Config.
package cinnamon.shaded.config

import cinnamon.shaded.typesafe.config.Config

import scala.jdk.CollectionConverters._

/**
 * A config together with the full path it was read from.
 */
final class ExtendedConfig(path: String, val getConfig: Config) {
  def subPath(subPath: String): String = s"$path.$subPath"
}

object Configuration {
  def getExtendedRootConfig(config: Config, path: String): ExtendedConfig = new ExtendedConfig(path, config.getConfig(path))

  def getExtendedConfig(config: ExtendedConfig, path: String): ExtendedConfig =
    new ExtendedConfig(config.subPath(path), config.getConfig.getConfig(path))

  def getConfig(config: Config, path: String): Config = config.getConfig(path)

  def getString(config: Config, path: String): String = config.getString(path)

  def getStringList(config: Config, path: String): Seq[String] = config.getStringList(path).asScala.toSeq

  def getStringListDistinct(config: Config, path: String): Seq[String] = getStringList(config, path).distinct

  def getStringMap(config: Config, path: String): Map[String, String] =
    config.getObject(path).unwrapped.asScala.map { case (key, value) ⇒ key -> value.toString }.toMap

  def getBoolean(config: Config, path: String): Boolean = config.getBoolean(path)
}
