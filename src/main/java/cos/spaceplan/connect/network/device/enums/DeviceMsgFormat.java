/*
 * Numeric codes for parts of a device message, each constant holding one byte value, for example
 * HEAD 0xA5 and CRC 0xDD.
 */
package cos.spaceplan.connect.network.device.enums;

public enum DeviceMsgFormat {

    HEAD(0xA5),
    PING(0x11),
    ASK(0x22),
    REPLY(0x33),
    LOGIN(0x44),
    CRC(0xDD);


    private int value = 0;

    private DeviceMsgFormat(int index) {
        this.value = index;
    }

    public int getIndex() {
        return this.value;
    }

    /**
     * Enum constants are shared singletons, so this changes the code for every user of that
     * constant.
     */
    public void setIndex(int index) {
        this.value = index;
    }
}
