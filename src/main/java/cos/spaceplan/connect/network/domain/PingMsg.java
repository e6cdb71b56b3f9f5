/*
 * A message object whose type is set to MsgType.PING when it is constructed.
 */
package cos.spaceplan.connect.network.domain;

import cos.spaceplan.connect.network.enums.MsgType;

public class PingMsg extends BaseMsg {

    public PingMsg() {
        setType(MsgType.PING);
    }

}
