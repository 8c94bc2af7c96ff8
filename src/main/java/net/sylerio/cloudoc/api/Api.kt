/*
 * Creates one shared top-level ServerApi instance, parameterised with WithAdapter, as CDApi.
 */
package net.sylerio.cloudoc.api

import net.sylerio.parsec3.WithAdapter

val CDApi = ServerApi<WithAdapter>()
