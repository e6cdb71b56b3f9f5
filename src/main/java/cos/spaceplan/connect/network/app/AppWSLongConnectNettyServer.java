package cos.spaceplan.connect.network.app;

import cos.spaceplan.connect.network.LongConnectServer;

public class AppWSLongConnectNettyServer implements LongConnectServer {


    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

}
