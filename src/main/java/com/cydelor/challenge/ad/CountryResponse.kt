/*
 * Body of the country lookup; CountryCallback treats c == 200 as success and d as the code.
 */
package com.cydelor.challenge.ad

import java.io.Serializable

class CountryResponse : Serializable {
    var c = 0
    var d: String? = null
    var m: String? = null

    companion object {
        private const val serialVersionUID = -8829363590825979269L
    }
}
