/*
 * Kinds of message; PingMsg tags itself with PING.
 */
package cos.spaceplan.connect.network.enums;

public enum MsgType {
    PING,
    ASK,
    REPLY,
    LOGIN
}
