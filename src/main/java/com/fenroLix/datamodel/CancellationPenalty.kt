package com.fenroLix.datamodel

/**
 * ServiceDetail reads the same "cancellation_penalty" object that Service reads as Penalty.
 */
typealias CancellationPenalty = Penalty
