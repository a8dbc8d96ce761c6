// Stand-in for Minecraft's ClientPacketListener: the client end of the connection.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
