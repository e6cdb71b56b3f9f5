/*
 * Static registry of connected socket channels keyed by ChannelId. Handlers call add when a
 * channel becomes active and remove when it becomes inactive, so it holds only live channels.
 */
package cos.spaceplan.connect.network.domain;

import io.netty.channel.ChannelId;
import io.netty.channel.socket.SocketChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 已连接的长连接通道登记表，以通道 id 为键
 */
public class NettyChannelMap {

    /**
     * A ConcurrentHashMap because channels on different event-loop threads add and remove entries
     * at the same time; adding the same channel twice just overwrites.
     */
    private static final Map<ChannelId, SocketChannel> map = new ConcurrentHashMap<>();

    public static void add(SocketChannel socketChannel) {
        map.put(socketChannel.id(), socketChannel);
    }

    public static void remove(SocketChannel socketChannel) {
        map.remove(socketChannel.id());
    }
}
