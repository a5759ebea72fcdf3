package cloud.miridex.lume

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val WAKE_PORT = 9

// Magic packet: six 0xFF bytes followed by the MAC address repeated 16 times.
internal fun wakeMagicPacket(macAddress: String): ByteArray {
    val clean = macAddress.trim().replace(":", "").replace("-", "")
    require(clean.length == 12 && clean.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
        "invalid wake MAC"
    }
    // Each hex pair becomes one byte, e.g. "a1" gives 0xA1.
    val mac = ByteArray(6) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    // Rejects the all-zero and all-0xFF addresses.
    require(mac.any { it != 0.toByte() } && mac.any { it != 255.toByte() }) {
        "invalid wake destination"
    }
    // A set low bit in the first octet marks a group (multicast) address.
    require(mac[0].toInt() and 1 == 0) { "multicast wake destination" }
    // 6 sync bytes plus 16 × 6 MAC bytes make 102.
    return ByteArray(102).apply {
        fill(255.toByte(), 0, 6)
        repeat(16) { mac.copyInto(this, 6 + it * 6) }
    }
}

// Sends the packet three times to the limited broadcast address and to every
// broadcast address of the active non-loopback interfaces; returns the datagram count.
internal suspend fun sendLocalWakeOnLan(macAddress: String): Int = withContext(Dispatchers.IO) {
    val packet = wakeMagicPacket(macAddress)
    // The set drops broadcast addresses shared by several interfaces; the limited broadcast stays
    // first.
    // While the one setting points the app at this machine, the packet goes to its loopback only.
    val here = apiBaseSetting()?.let { runCatching { InetAddress.getByName(java.net.URI(it).host).isLoopbackAddress }.getOrNull() } == true
    val targets = linkedSetOf(if (here) InetAddress.getLoopbackAddress() else InetAddress.getByName("255.255.255.255"))
    // An interface whose state query throws is skipped.
    if (!here) NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
        .flatMap { it.interfaceAddresses }
        .mapNotNull { it.broadcast }
        .forEach(targets::add)
    var sent = 0
    DatagramSocket().use { socket ->
        socket.broadcast = true
        repeat(3) { pass ->
            for (address in targets) {
                socket.send(DatagramPacket(packet, packet.size, address, WAKE_PORT))
                sent += 1
            }
            // Sleeps only between passes, so two targets give six sends.
            if (pass < 2) Thread.sleep(80)
        }
    }
    sent
}
