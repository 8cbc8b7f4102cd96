/*
 * Six fixed row kinds, with ordinals in declaration order and HEADER last.
 */
package com.fenroLix.datamodel

/**
 * Row kind of an Extra.
 */
enum class TYPE {
    LANGUAGE,
    CANCELATION,
    OPTION,
    PASSENGERS,
    TRAVELER,
    HEADER
}
