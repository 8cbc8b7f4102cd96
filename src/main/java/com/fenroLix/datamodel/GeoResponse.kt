package com.fenroLix.datamodel

/**
 * Reply of POST /geocode/reverse. No field of it is read by the app.
 */
class GeoResponse
