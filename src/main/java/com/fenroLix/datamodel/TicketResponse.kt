package com.fenroLix.datamodel

/**
 * Reply of POST /support_ticket. Only its presence is checked; no field is read.
 */
class TicketResponse
