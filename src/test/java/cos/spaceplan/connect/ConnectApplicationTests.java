/*
 * Integration tests that start the Spring application once with ConnetListener, then reach ports
 * 8091 (app TCP), 8092 (WebSocket) and 8099 (device TCP) through raw sockets or a WebSocket. Each
 * test checks the server's stdout and stderr through CapturedOutput. The helpers connect and
 * awaitPrinted retry for about five seconds, because the servers start and print asynchronously.
 * encode builds Java-serialized payloads for the device port.
 */
package cos.spaceplan.connect;

import cos.spaceplan.connect.network.app.AppTcpLongConnectNettyServer;
import cos.spaceplan.connect.network.app.AppWSLongConnectNettyServer;
import cos.spaceplan.connect.network.device.DeviceTcpLongConnectNettyServer;
import cos.spaceplan.connect.network.listener.ConnetListener;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.serialization.ObjectEncoder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;

import static cos.spaceplan.connect.network.device.enums.DeviceMsgFormat.CRC;
import static cos.spaceplan.connect.network.device.enums.DeviceMsgFormat.HEAD;
import static cos.spaceplan.connect.network.device.enums.DeviceMsgFormat.PING;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatExceptionOfType;

@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectApplicationTests {

    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() {
        SpringApplication springApplication = new SpringApplication(ConnectApplication.class);
        springApplication.addListeners(new ConnetListener());
        context = springApplication.run();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void appTextsArePrinted(CapturedOutput output) throws Exception {
        try (Socket socket = connect(8091)) {
            // The server prints its remoteAddress, which is this socket's local address, so the
            // expected line is built from getLocalSocketAddress.
            String printed = "----客户端地址：" + socket.getLocalSocketAddress() + "----接受信息：";
            socket.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
            awaitPrinted(output, printed + "hello");
            socket.getOutputStream().write("世界".getBytes(StandardCharsets.UTF_8));
            awaitPrinted(output, printed + "世界");
        }
    }

    @Test
    void appWebSocketTextsArePrinted(CapturedOutput output) throws Exception {
        // A throwaway connect waits, through its retry loop, until 8092 accepts before the
        // WebSocket handshake is attempted.
        connect(8092).close();
        WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:8092/ws"), new WebSocket.Listener() {
                }).join();
        webSocket.sendText("hello", true).join();
        webSocket.sendText("世界", true).join();
        awaitPrinted(output, "----接受信息：hello");
        awaitPrinted(output, "----接受信息：世界");
        webSocket.abort();
    }

    @Test
    void deviceArrayIsPrinted(CapturedOutput output) throws Exception {
        try (Socket socket = connect(8099)) {
            String printed = "----客户端地址：" + socket.getLocalSocketAddress() + "----接受信息";
            // Sends a four-element int array serialized by ObjectEncoder; the device handler
            // prints the length, the first two elements joined by a dash, and each element by
            // index.
            socket.getOutputStream().write(encode(new int[]{HEAD.getIndex(), PING.getIndex(), 7, CRC.getIndex()}));
            // The line for the last element is awaited first, so the earlier lines can then be
            // asserted without polling.
            awaitPrinted(output, printed + "--3：221");
            assertThat(output.getOut()).contains(printed + "长度：4", printed + "：165-17",
                    printed + "--0：165", printed + "--1：17", printed + "--2：7");
        }
    }

    @Test
    void deviceRefusesAnotherClassAndCloses(CapturedOutput output) throws Exception {
        try (Socket socket = connect(8099)) {
            socket.setSoTimeout(5000);
            // An Integer is not on the server's allowed classes, so the server closes the
            // connection; read returns -1 at end of stream, within the 5-second timeout.
            socket.getOutputStream().write(encode(7));
            assertThat(socket.getInputStream().read()).isEqualTo(-1);
            // getAll covers stdout and stderr, since the rejection message may be printed to
            // either.
            assertThat(output.getAll()).contains("Class not permitted: java.lang.Integer");
        }
    }

    @Test
    void readerIdleClosesSilentConnections(CapturedOutput output) throws Exception {
        // None of the sockets sends data, so each read blocks until the server's reader-idle
        // close; the 20-second timeout bounds each wait.
        try (Socket app = connect(8091); Socket device = connect(8099); Socket webSocket = connect(8092)) {
            for (Socket socket : new Socket[]{app, device, webSocket}) {
                socket.setSoTimeout(20000);
                assertThat(socket.getInputStream().read()).isEqualTo(-1);
            }
            awaitPrinted(output, "-----" + app.getLocalSocketAddress() + "----断开----");
            awaitPrinted(output, "-----" + device.getLocalSocketAddress() + "----断开----");
        }
    }

    @Test
    void bindFailuresArePrinted(CapturedOutput output) throws Exception {
        for (int port : new int[]{8091, 8092, 8099}) {
            // Connecting first proves all three servers are already bound, so the second start of
            // each must fail to bind.
            connect(port).close();
        }
        new AppTcpLongConnectNettyServer().start();
        new AppWSLongConnectNettyServer().start();
        new DeviceTcpLongConnectNettyServer().start();
        // split with limit -1 gives n+1 parts for n occurrences, so 4 parts means three
        // BindExceptions; polls up to 50 times, 100 ms apart.
        for (int i = 0; i < 50 && output.getErr().split("java.net.BindException", -1).length < 4; i++) {
            Thread.sleep(100);
        }
        assertThat(output.getErr().split("java.net.BindException", -1)).hasSize(4);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void closingTheContextReleasesThePorts(CapturedOutput output) throws Exception {
        // Only output printed after the context closes is checked, starting at this offset.
        int printedBefore = output.getOut().length();
        context.close();
        for (int port : new int[]{8091, 8092, 8099}) {
            // ConnectException on each port shows that closing the context unbound all three
            // servers.
            assertThatExceptionOfType(ConnectException.class).isThrownBy(() -> new Socket("127.0.0.1", port));
        }
        awaitPrinted(output, "关闭线程");
        assertThat(output.getOut().substring(printedBefore)).doesNotContain("启动了");
    }

    /**
     * Tries 51 times, 100 ms apart, and rethrows the last IOException once i reaches 50.
     */
    static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Polls up to about five seconds, then asserts, so a failure reports the whole captured
     * output.
     */
    static void awaitPrinted(CapturedOutput output, String text) throws InterruptedException {
        for (int i = 0; i < 50 && !output.getOut().contains(text); i++) {
            Thread.sleep(100);
        }
        assertThat(output.getOut()).contains(text);
    }

    static byte[] encode(Object msg) {
        // Runs the encoder in an EmbeddedChannel to get the same bytes a Netty client would send.
        EmbeddedChannel channel = new EmbeddedChannel(new ObjectEncoder());
        channel.writeOutbound(msg);
        ByteBuf buf = channel.readOutbound();
        byte[] bytes = ByteBufUtil.getBytes(buf);
        // The bytes are copied out first, so the buffer can be released here.
        buf.release();
        return bytes;
    }
}
