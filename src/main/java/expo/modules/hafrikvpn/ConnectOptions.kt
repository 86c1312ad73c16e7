package expo.modules.hafrikvpn

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** The options JS passes to connect(). */
class ConnectOptions : Record {
  @Field var allowLocalNetwork: Boolean = false
  @Field var serverId: String? = null
}
