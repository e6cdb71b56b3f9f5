/*
 * Netty inbound handler for app long connections. It records each channel in NettyChannelMap when
 * the channel becomes active and drops it when the channel goes inactive. It prints every received
 * message to stdout without replying. It closes the channel when a reader-idle event arrives or an
 * exception reaches it.
 */
package cos.spaceplan.connect.network.app;

import cos.spaceplan.connect.network.domain.NettyChannelMap;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

public class AppLongConnectNettyHandler extends ChannelInboundHandlerAdapter {

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        System.out.println("-----" + ctx.channel().remoteAddress() + "----链接上----");
        // The cast assumes the pipeline is on a SocketChannel; the map is keyed by channel id, so
        // the same id removes the entry in channelInactive.
        NettyChannelMap.add((SocketChannel) ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        System.out.println("-----" + ctx.channel().remoteAddress() + "----断开----");
        NettyChannelMap.remove((SocketChannel) ctx.channel());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only READER_IDLE closes the channel; writer-idle, all-idle and other user events go on
        // to the next handler through super.
        if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
            System.out.println("-------------userEventTriggered-------readAndFlush-----------");
            ctx.close();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    /**
     * 处理 app 端发来的文本（由 StringDecoder 解码为 String）
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Only logs the decoded text; nothing is written back to the client.
        System.out.println("----客户端地址：" + ctx.channel().remoteAddress() + "----接受信息：" + msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        System.out.println(" Close the connection when an exception is raised.");
        cause.printStackTrace();
        // Closing here fires channelInactive, which also removes the channel from NettyChannelMap.
        ctx.close();
    }

}
