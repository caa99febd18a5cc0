package com.elbevel.webrtc.example

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.default
import com.elbevel.webrtc.PeerConnection
import com.elbevel.webrtc.sctp.datachannel.DataChannelConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Two peers in one process: the offer, the answer and the candidate lines pass between them in
 * memory. The offerer opens a channel and sends each argument; the answerer prints what arrives.
 */
fun main(args: Array<String>) =
    runBlocking {
        val offerer = PeerConnection(this)
        val answerer = PeerConnection(this)
        val signalling =
            listOf(
                launch { offerer.localCandidates.collect { answerer.addRemoteCandidate(it) } },
                launch { answerer.localCandidates.collect { offerer.addRemoteCandidate(it) } },
            )
        val channel = offerer.createDataChannel(DataChannelConfig(label = "example"))
        answerer.setRemoteDescription(offerer.createOffer())
        offerer.setRemoteDescription(answerer.createAnswer())
        val incoming = answerer.dataChannels.first()
        for (word in args) channel.send(BufferFactory.default.wrap(word.encodeToByteArray()))
        incoming.receive().take(args.size).collect { println("received: ${it.readByteArray(it.remaining()).decodeToString()}") }
        offerer.close()
        answerer.close()
        signalling.forEach { it.cancel() }
    }
