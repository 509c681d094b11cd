/*
 * Builds metadata for Scala futures from a Typesafe Config: an identity that names a future under
 * an application parent, and six descriptors. Both are read from sections under one meta root. The
 * identity section is read as a plain Config, and the descriptor section as an ExtendedConfig so
 * each descriptor can record its full config path. The nested descriptor object calls
 * descriptorFromShadedConfig once for each descriptor.
 */
package cinnamon.scala.future

import cinnamon.shaded.config.Configuration
import cinnamon.shaded.config.ExtendedConfig
import cinnamon.shaded.typesafe.config.Config
import com.calvotor.cinnamon.meta.{ Descriptor, Identity }

final class ScalaFutureMeta(config: Config) {

  /**
   * Identity settings and the descriptor settings both sit under this root.
   */
  val metaConfig = Configuration.getExtendedRootConfig(config, "cinnamon.scala.future.meta")
  val identityConfig = Configuration.getConfig(metaConfig.getConfig, "identity")
  /**
   * Kept as an ExtendedConfig because descriptorFromShadedConfig needs its subPath to record each
   * descriptor's full config path.
   */
  val descriptorConfig = Configuration.getExtendedConfig(metaConfig, "descriptor")

  /**
   * These nested objects belong to each ScalaFutureMeta and read their config on first access, not
   * at construction.
   */
  object ScalaFutureIdentity {
    val ScalaFutureCategory = Configuration.getString(identityConfig, "future.category")
    val ScalaFutureKey = Configuration.getString(identityConfig, "future.key")
    /**
     * Each call builds a new, non-destroyable identity with the shared category and key, the given
     * name and applicationIdentity as its parent.
     */
    def apply(name: String, applicationIdentity: Identity) = {
      Identity.createFor(ScalaFutureCategory, ScalaFutureKey)
        .withName(name)
        .withParent(applicationIdentity)
        .setDestroyable(false)
        .build
    }
  }

  object ScalaFutureDescriptor {
    /**
     * Every descriptor path must supply key, name, group-name, categories, unit fields, tags,
     * hints and enabled.
     */
    val CreatedFutures = descriptorFromShadedConfig(descriptorConfig, "future.created-futures")
    val CompletingTime = descriptorFromShadedConfig(descriptorConfig, "future.completing-time")
    val ScheduledFutures = descriptorFromShadedConfig(descriptorConfig, "future.scheduled-futures")
    val SchedulingTime = descriptorFromShadedConfig(descriptorConfig, "future.scheduling-time")
    val ProcessedFutures = descriptorFromShadedConfig(descriptorConfig, "future.processed-futures")
    val ProcessingTime = descriptorFromShadedConfig(descriptorConfig, "future.processing-time")
  }

  /**
   * The path is used twice: it is resolved in the plain config to read the fields, and it is
   * joined through subPath to record where they came from, such as future.created-futures under
   * the descriptor section.
   */
  def descriptorFromShadedConfig(rootConfig: ExtendedConfig, path: String) =
  {
    val config = Configuration.getConfig(rootConfig.getConfig, path)
    new Descriptor.Builder()
      .withConfigPath(rootConfig.subPath(path))
      .withKey(Configuration.getString(config, "key"))
      .withName(Configuration.getString(config, "name"))
      .withGroupName(Configuration.getString(config, "group-name"))
      .withCategories(Configuration.getStringList(config, "categories"))
      .withUnitType(Descriptor.UnitType.fromString(Configuration.getString(config, "unit-type")))
      .withUnitSuffix(Configuration.getString(config, "unit-suffix"))
      .withUnitPluralSuffix(Configuration.getString(config, "unit-plural-suffix"))
      .withTags(Configuration.getStringMap(config, "tags"))
      .withHints(Configuration.getStringListDistinct(config, "hints"))
      .setEnabled(Configuration.getBoolean(config, "enabled"))
      .build()
  }
}
