package com.fenroLix.datamodel

/**
 * Reply of GET /taxis/nearest. No field of it is read by the app.
 */
class NearestTaxi
