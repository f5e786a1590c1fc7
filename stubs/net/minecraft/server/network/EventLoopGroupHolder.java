// Stand-in for Minecraft's EventLoopGroupHolder (the Netty event loops of connections).
package net.minecraft.server.network;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

public class EventLoopGroupHolder {
    /** The client's connections: NIO sockets, on daemon threads that never keep the game running. */
    public static final EventLoopGroupHolder CLIENT = new EventLoopGroupHolder();

    private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, new DefaultThreadFactory("Netty Client IO", true), NioIoHandler.newFactory());

    public EventLoopGroup eventLoopGroup() { return group; }

    public Class<? extends Channel> channelCls() { return NioSocketChannel.class; }
}
