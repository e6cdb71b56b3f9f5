/*
 * Handles each device TCP connection. It passes the channel to NettyChannelMap.add when the
 * connection opens and to NettyChannelMap.remove when it closes. It closes connections that stay
 * silent past the reader idle time set by the server, and it logs each received int array element
 * by element. Any exception prints its stack trace and closes the connection.
 */
package cos.spaceplan.connect.network.device;

import cos.spaceplan.connect.network.device.enums.DeviceMsgFormat;
import cos.spaceplan.connect.network.domain.NettyChannelMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

public class DeviceLongConnectNettyHandler extends ChannelInboundHandlerAdapter {

    private static final ByteBuf REPLY = Unpooled.unreleasableBuffer(Unpooled.copiedBuffer("reply", CharsetUtil.UTF_8));

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Calling super first keeps the event propagating to any later handlers.
        super.channelActive(ctx);
        System.out.println("-----" + ctx.channel().remoteAddress() + "----链接上----");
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
        // Idle events come from the IdleStateHandler placed earlier in the pipeline; any other
        // user event is forwarded unchanged.
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            switch (state) {
                case WRITER_IDLE:
                    System.out.println("-------------send-heartbeat---------------");
                    break;
                case READER_IDLE:
                    System.out.println("-------------userEventTriggered-------readAndFlush-----------");
                    // Closing here triggers channelInactive, which removes the channel from
                    // NettyChannelMap.
                    ctx.close();
                    break;
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    /**
     * 处理设备端发来的报文（由 ObjectDecoder 解码为 int 数组）
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The cast holds because the server's decoder resolves only int[]. Any other class makes
        // decoding throw, which reaches exceptionCaught and closes the connection.
        int[] array = (int[]) msg;

        dataHandle(array);

        System.out.println("----客户端地址：" + ctx.channel().remoteAddress() + "----接受信息长度：" + array.length);

        System.out.println("----客户端地址：" + ctx.channel().remoteAddress() + "----接受信息：" + array[0] + "-" + array[1]);

        for (int i = 0; i < array.length; i++) {
            System.out.println("----客户端地址：" + ctx.channel().remoteAddress() + "----接受信息--" + i + "：" + array[i]);
        }

        ReferenceCountUtil.release(msg);
    }


    private void dataHandle(int[] data) {

        // For a non-empty array this prints the PING code, 0x11, which shows as 17.
        if (data.length > 0) {
            System.out.println("------" + DeviceMsgFormat.PING.getIndex());
        }

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        System.out.println(" Close the connection when an exception is raised.");
        cause.printStackTrace();
        ctx.close();
    }

}
