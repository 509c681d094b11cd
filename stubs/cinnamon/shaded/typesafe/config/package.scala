// Stand-in for the host's shaded copy of Typesafe Config: the real library under the shaded name.
package cinnamon.shaded.typesafe

package object config {
  type Config = com.typesafe.config.Config
}
