package com.fenroLix.datamodel

/**
 * Reply of POST /geocode/reverse: the address at the point, in the shape of a search result's address.
 */
typealias GeoResponse = Address
