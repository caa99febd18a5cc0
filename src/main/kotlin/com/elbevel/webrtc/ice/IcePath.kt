/*
 * Path state: no nominated pair yet, a nominated pair, or a restart that keeps the previous pair.
 */
package com.elbevel.webrtc.ice

sealed interface IcePath {
    data object Unnominated : IcePath
    data class Nominated(
        val pair: CandidatePair,
    ) : IcePath
    data class Restarting(
        val previous: CandidatePair,
    ) : IcePath
}
