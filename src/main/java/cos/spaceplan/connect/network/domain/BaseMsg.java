/*
 * Abstract serializable message base that holds a MsgType, set only through setType.
 */
package cos.spaceplan.connect.network.domain;

import cos.spaceplan.connect.network.enums.MsgType;

import java.io.Serializable;

public abstract class BaseMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    private MsgType type;

    public void setType(MsgType type) {
        this.type = type;
    }
}
