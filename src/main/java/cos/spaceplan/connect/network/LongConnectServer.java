/*
 * Shared start and stop contract, so the listener can drive every socket server the same way.
 */
package cos.spaceplan.connect.network;

/**
 * 开启长连接监听服务接口
 * 根据实现可以对不同协议的长连接监听服务进行统一管理
 */
public interface LongConnectServer {

    public void start();

    public void stop();

}
