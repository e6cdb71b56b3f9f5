/*
 * Ties the three socket servers to the Spring context lifecycle. On refresh it starts the app TCP,
 * device TCP and app WebSocket servers, each on its own background thread. On close it stops them
 * by closing their listening channels.
 */
package cos.spaceplan.connect.network.listener;

import cos.spaceplan.connect.network.app.AppTcpLongConnectNettyServer;
import cos.spaceplan.connect.network.app.AppWSLongConnectNettyServer;
import cos.spaceplan.connect.network.device.DeviceTcpLongConnectNettyServer;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

public class ConnetListener implements ApplicationListener<ApplicationContextEvent> {

    /**
     * The servers are created together with the listener, so stop acts on the same instances that
     * start launched.
     */
    private final AppTcpLongConnectNettyServer appTcpLongConnectNettyServer = new AppTcpLongConnectNettyServer();

    private final DeviceTcpLongConnectNettyServer deviceTcpLongConnectNettyServer = new DeviceTcpLongConnectNettyServer();

    private final AppWSLongConnectNettyServer appWSLongConnectNettyServer = new AppWSLongConnectNettyServer();

    @Override
    public void onApplicationEvent(ApplicationContextEvent applicationContextEvent) {
        if (applicationContextEvent instanceof ContextRefreshedEvent) {
            appTcpLongConnectNettyServer.start();

            deviceTcpLongConnectNettyServer.start();

            appWSLongConnectNettyServer.start();
        } else if (applicationContextEvent instanceof ContextClosedEvent) {
            // stop does not wait for a server thread to finish; it only closes the bound channel,
            // and it skips a server that has not bound yet.
            appTcpLongConnectNettyServer.stop();
            deviceTcpLongConnectNettyServer.stop();
            appWSLongConnectNettyServer.stop();
        }
    }
}
