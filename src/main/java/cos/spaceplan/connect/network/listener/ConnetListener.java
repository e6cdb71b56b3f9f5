package cos.spaceplan.connect.network.listener;

import cos.spaceplan.connect.network.app.AppTcpLongConnectNettyServer;
import cos.spaceplan.connect.network.device.DeviceTcpLongConnectNettyServer;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;

public class ConnetListener implements ApplicationListener<ApplicationContextEvent> {

    @Override
    public void onApplicationEvent(ApplicationContextEvent applicationContextEvent) {
        AppTcpLongConnectNettyServer appTcpLongConnectNettyServer = new AppTcpLongConnectNettyServer();
        appTcpLongConnectNettyServer.start();

        DeviceTcpLongConnectNettyServer deviceTcpLongConnectNettyServer = new DeviceTcpLongConnectNettyServer();
        deviceTcpLongConnectNettyServer.start();
    }
}
