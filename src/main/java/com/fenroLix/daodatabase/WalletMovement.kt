package com.fenroLix.daodatabase

/**
 * The Room entity of FenrolixLocalDB: the wallet movement row is the API Movement itself.
 */
typealias WalletMovement = com.fenroLix.datamodel.Movement
