/*
 * Named event carrying flow, product, section, status and step strings as its properties.
 */
package com.mirivan.kyc_plugin.events

data class LivelinessEvent(val event: String, val props: Props) {

    data class Props(
        val flow: String,
        val product: String,
        val section: String,
        val status: String,
        val step: String
    )

}
