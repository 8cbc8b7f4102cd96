package com.fenroLix.datamodel

/**
 * The generic server reply has the same shape as ResponseModel.
 */
typealias Message = ResponseModel
