/*
 * Runs the app-facing Netty WebSocket server on port 8092 in a background thread, with the same
 * start and stop flow as the TCP app server. start submits the inner Runnable to a single-thread
 * executor. That thread binds, stores the bound channel in a volatile field and waits for the
 * channel to close, then shuts down its event loop groups. stop closes that channel to end the
 * wait. Each connection first speaks HTTP and upgrades at path /ws. Every text frame is then
 * reduced to a plain String, so AppLongConnectNettyHandler gets the same message type as on the
 * TCP server.
 */
package cos.spaceplan.connect.network.app;

import cos.spaceplan.connect.network.LongConnectServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class AppWSLongConnectNettyServer implements LongConnectServer {

    private final Executor executor = Executors.newSingleThreadExecutor();

    private FutureTask<Void> task = null;

    /**
     * The executor thread writes this after bind and stop reads it from another thread. It is null
     * until bind succeeds, so an early stop is a no-op.
     */
    private volatile Channel channel = null;

    private int inetPort = 8092;

    @Override
    public void start() {
        task = new FutureTask<>(new SampleWSLongConnectNettyServer(), null);
        executor.execute(task);
    }

    @Override
    public void stop() {
        if (channel != null) {
            channel.close().syncUninterruptibly();
        }
    }

    class SampleWSLongConnectNettyServer implements Runnable {

        private void startServer() throws InterruptedException {
            EventLoopGroup bossGroup = new NioEventLoopGroup();
            EventLoopGroup workerGroup = new NioEventLoopGroup();
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup);
            b.channel(NioServerSocketChannel.class);
            b.option(ChannelOption.SO_BACKLOG, 1024);
            b.option(ChannelOption.SO_RCVBUF, 32768);
            b.childOption(ChannelOption.SO_KEEPALIVE, true);
            b.childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel sc) throws Exception {
                    sc.pipeline().addLast(new IdleStateHandler(15, 0, 0, TimeUnit.SECONDS));
                    // Order matters: the HTTP codec must come before the aggregator, and the
                    // aggregator before the WebSocket handler, because the handshake needs one
                    // complete HTTP request.
                    sc.pipeline().addLast(new HttpServerCodec());
                    // Merges HTTP message parts into one full request, accepting at most 65536
                    // bytes of content.
                    sc.pipeline().addLast(new HttpObjectAggregator(65536));
                    // Performs the upgrade handshake for requests to /ws and answers close, ping
                    // and pong frames itself; data frames pass further down the pipeline.
                    sc.pipeline().addLast(new WebSocketServerProtocolHandler("/ws"));
                    sc.pipeline().addLast(new MessageToMessageDecoder<TextWebSocketFrame>() {
                        @Override
                        protected void decode(ChannelHandlerContext ctx, TextWebSocketFrame frame, List<Object> out) {
                            out.add(frame.text());
                        }
                    });
                    sc.pipeline().addLast(new AppLongConnectNettyHandler());
                }
            });
            ChannelFuture future = b.bind(inetPort).sync();
            channel = future.channel();
            System.out.println("------------绑定端口-------------------");
            // Blocks this thread until stop or an error closes the listening channel.
            future.channel().closeFuture().sync();
            System.out.println("------------关闭线程-------------------");
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }

        @Override
        public void run() {
            try {
                System.out.println("------------启动了-------------------");
                startServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
