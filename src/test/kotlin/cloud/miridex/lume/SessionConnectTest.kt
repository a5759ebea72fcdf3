/*
 * Drives a WebRtcSession with no activity against a HelioStandIn running on this machine: it
 * connects by direct address, checks the reported states and the single agent_info diagnostic,
 * sends one key and checks the agent recorded it on input-control, then closes and checks the
 * agent dropped the session. The session's callbacks collect into local lists, so the assertions
 * read what it reported during connect. The agent is stopped in finally, so a failed assertion
 * still shuts its server down.
 */
package cloud.miridex.lume

import cloud.miridex.lume.standin.HelioStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rule test for the session chain (WebRtcSession → SignalingClient → Helio stand-in) until MainActivity lands. */
@RunWith(RobolectricTestRunner::class)
class SessionConnectTest {
    @Test
    fun connectGoesConnectedAndInputReachesTheAgent() {
        val agent = HelioStandIn()
        val base = agent.start()
        try {
            val states = mutableListOf<String>()
            val hdr = mutableListOf<AgentHdrDiagnostic>()
            // As the activity builds it, with the activity's handlers as lambdas.
            val session = WebRtcSession(
                RuntimeEnvironment.getApplication(), { states += it }, {}, false, false,
                { hdr += it }, {}, { emptyList() },
            )
            val target = ConnectionTarget.parse(base.removePrefix("http://"))
            assertTrue(target is ConnectionTarget.DirectIP)

            // connect suspends; runBlocking waits for it and returns the session id the agent
            // assigned, which must then equal currentSessionId.
            val sid = runBlocking {
                session.connect(target!!, SignalingClient(), DeviceProfile(1080, 2400, 2.75, 60, 8))
            }

            assertTrue(session.estConnectee())
            assertEquals(sid, session.currentSessionId)
            assertTrue(states.first(), states.first().startsWith("négociation (h264"))
            assertEquals("connecté", states.last())
            assertEquals("agent_info reached onAgentHdrDiagnostic", 1, hdr.size)

            // A key needs reliable control: it goes on input-control, which input_control_ready v:1 opened.
            val key = """{"type":"key","code":"KeyA","down":true}"""
            assertTrue(session.sendInput(key))
            assertEquals(listOf("input-control" to key), agent.received(sid))

            session.close()
            assertEquals(false, session.estConnectee())
            assertEquals("the agent drops a closed session", emptyList<Pair<String, String>>(), agent.received(sid))
        } finally {
            agent.stop()
        }
    }
}
