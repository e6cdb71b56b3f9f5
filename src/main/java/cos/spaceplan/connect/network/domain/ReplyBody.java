/*
 * An empty serializable reply payload with a fixed serialVersionUID.
 */
package cos.spaceplan.connect.network.domain;

import java.io.Serializable;

public class ReplyBody implements Serializable {
    private static final long serialVersionUID = 1L;
}
