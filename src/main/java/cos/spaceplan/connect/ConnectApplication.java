/*
 * Boots the Spring application and registers the listener that starts the socket servers when the
 * context is refreshed and stops them when it closes.
 */
package cos.spaceplan.connect;

import cos.spaceplan.connect.network.listener.ConnetListener;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ConnectApplication {
    public static void main(String[] args) {
        SpringApplication springApplication = new SpringApplication(ConnectApplication.class);
        springApplication.addListeners(new ConnetListener());
        springApplication.run(args);
    }
}
