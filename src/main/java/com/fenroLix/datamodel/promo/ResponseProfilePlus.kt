package com.fenroLix.datamodel.promo

/**
 * GET and PUT customer/plus_club return the Plus Club profile itself.
 */
typealias ResponseProfilePlus = PlusClubProfile
