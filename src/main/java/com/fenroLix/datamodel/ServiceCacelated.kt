package com.fenroLix.datamodel

/**
 * Reply of PUT /service/{id}/cancel. Only the HTTP status matters; no field is read.
 */
class ServiceCacelated
